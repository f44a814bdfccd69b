/*
 * Generates Java source for a forwarding class and writes it to the given Writer. run renames the
 * target class through the Renamer, gathers the public instance methods declared by that class,
 * records each package the output will reference, then prints the package line, sorted wildcard
 * imports, a field holding a new target instance, getLegacyTarget and one forwarding method per
 * gathered method. mapType renames non-primitive types outside java.* the same way, so signatures
 * refer to renamed classes. m_pkg, m_packages and m_indent are shared between the steps, so the
 * order of steps in run matters.
 */
package com.fenvetra.remoteservices.util;

import com.fenvetra.remoteservices.io.LegacyDelegator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A DelegatorMaker produces a source text of a class which accepts calls
 * and forwards them to an instance of the original class.  The generated
 * class is named by the supplied Renamer and implements LegacyDelegator.
 *
 * @see LegacyDelegator
 */

public class DelegatorMaker implements Runnable
{
    // ===============================================================
    // ==== Constants ==================================================
    // ===============================================================

    private static final String ARG_PREFIX = "x" ;
    
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private Renamer m_renamer ;
    /**
     * The output declares and constructs m_target using this class's unrenamed simple name, so the
     * target class needs an accessible no-argument constructor for the generated source to
     * compile.
     */
    private Class m_cls ;
    private PrintWriter m_out ;
    /**
     * Package of the renamed class; set in run before any addPackage call, which compares against
     * it.
     */
    private String m_pkg ;
    /**
     * Current indent prefix; each indent appends INDENT_SPACES and each unindent removes that many
     * characters.
     */
    private String m_indent = "" ;
    //
    private static String INDENT_SPACES = "   " ;
    /**
     * Packages to import, filled by declareUse and mapType; a set, so a package used by several
     * types is imported once.
     */
    private HashSet /*< String >*/ m_packages = new HashSet() ;

    // ===============================================================
    // ==== Constructor ================================================
    // ===============================================================

    public DelegatorMaker(Class cls, Renamer renamer, Writer writer)
    {
        m_cls = cls ;
        m_renamer = renamer ;
        m_out = new PrintWriter(writer) ;
    }

    // ===============================================================
    // ==== Runnable Interface =======================================
    // ===============================================================

    public void run()
    {
        // With the renamer in main, com.fenvetra.remoteservices.util.DelegatorMaker becomes
        // ...DelegatorMaker_v23, giving package com.fenvetra.remoteservices.util and simple name
        // DelegatorMaker_v23.
        String name = m_renamer.newNameOf(m_cls.getName()) ;
        m_pkg = packageOf(name) ;
        String simpleName = simpleClassNameOf(name) ;
        // Must run after m_pkg is set, because mapType calls addPackage, which dereferences m_pkg,
        // and before generateImports, so parameter and return type packages are already collected.
        Vector /*< MethodPrototype >*/ methods = getMethods() ;
        //
        { // Make sure we declare a use of the ORIGINAL class
            // Adds the packages of the original class and LegacyDelegator so the field type and
            // the implements clause resolve; either is skipped if it equals m_pkg or java.lang.
            declareUse(m_cls) ;
            declareUse(LegacyDelegator.class) ;
        }

        println("package " + m_pkg + ";") ;
        //
        // produce the cross-package imports:
        generateImports() ;

        // Uses LegacyDelegator's simple name, which resolves through the import registered above.
        println("public class " + simpleName + " implements " +
            simpleClassNameOf(LegacyDelegator.class)) ;
        println("{") ;
        indent() ;
        { // Get new-class name:
            String targetType = simpleClassNameOf(m_cls) ;
            // Emits, for example, "private Foo m_target = new Foo();" with the original, not the
            // renamed, class name.
            println("private " + targetType + " m_target = new " + targetType + "();") ;
        }
        //
        generateMethods(methods) ;
        //
        unindent() ;
        println("}") ;
    }

    // ===============================================================
    // ==== Private ====================================================
    // ===============================================================

    private void generateImports()
    {
        // Sorting a copy gives alphabetical imports independent of HashSet iteration order.
        ArrayList pkgList = new ArrayList(m_packages) ;
        Collections.sort(pkgList) ;
        //
        Iterator it = pkgList.iterator() ;
        while (it.hasNext())
        {
            String pkg = (String) it.next() ;
            println("import " + pkg + ".*;") ;
        }
    }

    private void generateMethods(Vector /*< MethodPrototype >*/ methods)
    {
        /* Generate the methods supplied by the LegacyDelegator */
        generateLegacyDelegatorMethods() ;
        //
        for (int i = 0; i < methods.size(); i++)
        {
            // Return and parameter types are simple names from mapType; e.g. "int add(int, Foo)"
            // becomes "public int add(int x0, Foo_v23 x1)" under the renamer in main.
            MethodPrototype m = (MethodPrototype) methods.get(i) ;
            //
            // Signature (changing the argument names)
            printIndent() ;
            print("public " + m.returnType + " " + m.name + "(") ;
            generateParameters(m) ;
            print(")") ;
            Class [] exceptionTypes = m.method.getExceptionTypes() ;
            for (int exIdx=0; exIdx<exceptionTypes.length; exIdx++)
            {
                // Exception types are written with getName, fully qualified and not renamed, e.g.
                // " throws java.io.IOException, com.a.BadThing".
                print((exIdx == 0 ? " throws " : ", ") + exceptionTypes[exIdx].getName()) ;
            }
            // print adds neither indent nor newline, so the signature line is ended here
            // explicitly.
            print("\n") ;
            //
            println("{") ;
            indent() ;
            {
                printIndent() ;
                // Void methods get a bare call; others return the delegate's result, e.g. "return
                // m_target.add(x0,x1);".
                if (!"void".equals(m.returnType))
                {
                    print("return ") ;
                }
                print("m_target." + m.name + "(") ;
                {
                    Vector args = m.formalArgs ;
                    String separator = "" ;
                    // The separator becomes a comma only after the first argument, so n arguments
                    // yield n-1 commas and zero arguments yield "()".
                    for (int argIdx=0; argIdx<args.size(); argIdx++)
                    {
                        FormalArgument arg = (FormalArgument) args.get(argIdx) ;
                        print(separator + arg.name) ;
                        //
                        // On subsequent passes, print a separator before the name
                        if (argIdx == 0)
                        {
                            separator = "," ;
                        }
                    }
                }
                print(");\n") ;
            }
            unindent() ;
            println("}") ;
        }
    }

    private void generateLegacyDelegatorMethods()
    {
        // Emitted before the forwarding methods; hands back the wrapped original instance.
        println("public Object getLegacyTarget()") ;
        println("{") ;
        indent() ;
        println("return m_target;") ;
        unindent() ;
        println("}") ;
    }

    private void generateParameters(MethodPrototype m)
    {
        String separator = "" ;
        for (int i=0; i<m.formalArgs.size(); i++)
        {
            FormalArgument arg = (FormalArgument) m.formalArgs.get(i) ;
            print(separator + arg.type + " " + arg.name) ;
            //
            // On subsequent passes, print a separator before the name
            if (i == 0)
            {
                // Declarations use ", " while the call in generateMethods uses "," with no space.
                separator = ", " ;
            }
        }
    }

    // ===============================================================
    // ==== Utilities ==================================================
    // ===============================================================

    private String simpleClassNameOf(Class cls)
    {
        String clsname = cls.getName() ;
        String simpleName = simpleClassNameOf(clsname) ;
        return simpleName ;
    }

    private String simpleClassNameOf(String clsname)
    {
        // A name without a dot, such as a primitive like "int", is returned whole; null returns
        // null.
        int lastDot = clsname == null ? -1 : clsname.lastIndexOf('.') ;
        String simpleName = lastDot<0 ? clsname : clsname.substring(lastDot+1) ;
        return simpleName ;
    }

    private String packageOf(String clsname)
    {
        int lastDot = clsname == null ? -1 : clsname.lastIndexOf('.') ;
        if (lastDot < 0)
        {
            // Primitives and classes in no package give an empty string, which addPackage then
            // skips.
            return "" ; // "default" package
        }

        String pkgName = clsname.substring(0, lastDot) ;
        return pkgName ;
    }

    class FormalArgument
    {
        public String name ;
        public String type ;
    }

    class MethodPrototype
    {
        public Method method ;
        public String name ;
        public String returnType ;
        public Class returnTypeClass ;
        public Vector /*< FormalArgument >*/ formalArgs = new Vector() ;

        public void addArg(String name, String type)
        {
            FormalArgument arg = new FormalArgument() ;
            arg.name = name ;
            arg.type = type ;
            formalArgs.add(arg) ;
        }

        int numArgs()
        {
            int sz = formalArgs.size() ;
            return sz ;
        }

        FormalArgument getArg(int i)
        {
            if (i < 0 || i >= formalArgs.size())
            {
                return null ;
            }
            FormalArgument arg = (FormalArgument) formalArgs.get(i) ;
            return arg ;
        }

        /**
         * Matches "getName" but not "get" or "getter", since the fourth character must be upper
         * case, and only with no parameters.
         */
        boolean isGetter()
        {
            Class [] parameterTypes = method.getParameterTypes() ;
            return parameterTypes.length==0 && name.startsWith("get") &&
                            name.length() > 3 && Character.isUpperCase(name.charAt(3)) ;
        }

        /**
         * Same naming rule with the "set" prefix, but requires exactly one parameter.
         */
        boolean isSetter()
        {
            Class [] parameterTypes = method.getParameterTypes() ;
            return parameterTypes.length==1 && name.startsWith("set") &&
                            name.length() > 3 && Character.isUpperCase(name.charAt(3)) ;
        }
    }

    private Vector /*< MethodPrototype >*/ getMethods()
    {
        Vector retval = new Vector() ;
        // getDeclaredMethods covers only methods declared in m_cls itself, so inherited public
        // methods get no forwarder; reflection gives no particular order, so the order of
        // generated methods is not fixed.
        Method [] methods = m_cls.getDeclaredMethods() ;
        for (int i=0; i<methods.length; i++)
        {
            Method m = methods[i] ;
            int modifiers = m.getModifiers() ;

            // We only go on if the method is public and not static.
            // Otherwise, we ignore it.
            if ((modifiers & Modifier.PUBLIC)!=0 &&
                (modifiers & Modifier.STATIC)==0)
            {
                MethodPrototype proto = new MethodPrototype() ;
                proto.method = m ;
                proto.name = m.getName() ;
                proto.returnType = mapType(m.getReturnType()) ;
                proto.returnTypeClass = m.getReturnType() ;
                //
                Class [] argTypes = m.getParameterTypes() ;
                for (int argTypeIdx=0; argTypeIdx<argTypes.length; argTypeIdx++)
                {
                    Class argType = argTypes[argTypeIdx] ;
                    // Parameters are named by position: x0, x1, and so on.
                    String name = ARG_PREFIX+argTypeIdx ;
                    proto.addArg(name, mapType(argType)) ;
                }
                //
                retval.add(proto) ;
            }
        }

        return retval ;
    }

    private String mapType(Class t)
    {
        // For multi-dimensional arrays we need to
        // find the inmost component-type, and then
        // build the final renamed type back up
        Class bottomType = t ;
        // Counts array dimensions; e.g. Foo[][] leaves bottomType as Foo and nestingLevel at 2.
        int nestingLevel = 0;
        while (bottomType.isArray())
        {
            bottomType = bottomType.getComponentType() ;
            nestingLevel++ ;
        }
        String bottomTypeName = bottomType.getName() ;
        String bottomTypeSimpleName = simpleClassNameOf(bottomTypeName) ;
        String originalPkg = packageOf(bottomTypeName) ;
        // Only packages beginning "java." stay unrenamed; e.g. java.util.Vector stays Vector with
        // java.util imported, while a javax type is passed to the Renamer.
        boolean isJava = originalPkg.startsWith("java.") ;

        boolean shouldMapType = !bottomType.isPrimitive() && !isJava ;
        // The full name is passed to the Renamer, so the package for the mapped type comes from
        // what the Renamer returns.
        String newNameForNonArrayType = shouldMapType ? m_renamer.newNameOf(bottomTypeName) : bottomTypeName ;
        String pkg = packageOf(newNameForNonArrayType) ;
        // Registers the package of the possibly renamed type so generateImports covers it.
        addPackage(pkg) ;
        //
        String name = simpleClassNameOf(newNameForNonArrayType) ;
        for (int i=0; i<nestingLevel; i++) {
            // Rebuilds the dimensions: Foo[][] becomes "Foo_v23[][]" under the renamer in main,
            // and int[] stays "int[]".
            name += "[]" ;
        }
        return name ;
    }

    private void declareUse(Class cls)
    {
        String clsname = cls.getName() ;
        String pkg = packageOf(clsname) ;
        addPackage(pkg) ;
    }

    private void addPackage(String pkg)
    {
        // Skips the generated class's own package, the empty package and java.lang, which need no
        // import.
        if (!m_pkg.equals(pkg) && pkg.length() > 0 && !"java.lang".equals(pkg))
        {
            m_packages.add(pkg) ;
        }
    }

    private void print(String src) {
        m_out.print(src) ;
    }

    private void println(String src) {
        printIndent() ;
        m_out.println(src) ;
    }

    private void printIndent() {
        m_out.print(m_indent) ;
    }

    private void indent() {
        m_indent = m_indent + INDENT_SPACES ;
    }

    private void unindent() {
        // Clamped at zero, so an extra unindent leaves an empty indent instead of throwing.
        int newLength = Math.max(0, m_indent.length()-INDENT_SPACES.length()) ;
        m_indent = m_indent.substring(0, newLength) ;
    }

    // ===============================================================
    // ==== main =======================================================
    // ===============================================================

    public static void main(String [] args)
    {
        // Demonstration: generates a delegator for this class itself with a renamer that appends
        // "_v23" and prints the source to standard output.
        Class cls = DelegatorMaker.class ;
        //
        StringWriter w = new StringWriter() ;
        DelegatorMaker regenerator = new DelegatorMaker(cls, new Renamer() {
            public String newNameOf(String originalName) {
                return originalName+"_v23" ;
            }
        }, w) ;
        regenerator.run() ;
        System.out.println(w.toString()) ;
    }
}
