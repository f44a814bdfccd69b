/*
 * Builds a call graph of the symbols defined in a Mathematica source file and returns it as an
 * MExpr. computeGraph parses the file into a source model and walks it twice. MExprCallNameVisitor
 * first collects the names of symbols that receive a definition. MExprCallGraphVisitor then
 * records, for each definition, which of those names appear in its body. The result has the shape
 * List[List[names...], List[name -> List[callees...], ...]] built from MString values, and getName
 * and getObject expose the instance as a workbench call.
 */
package com.fenvetra.eclipse.source.refactor;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.launch.IWorkbenchCallProvider;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.language.ScopedVariable;
import com.fenvetra.mexpr.language.ScopingVisitor;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class CallGraph implements IWorkbenchCallProvider {

    /**
     * Last file passed to setFile or computeGraph and the model parsed from it; both methods
     * overwrite these, and setFile leaves fSrcModel null when reading fails.
     */
    IFile               fSrcFile;
    MathematicaSourceModel fSrcModel;
    
    /**
     * Reads the whole file into a string and parses it into a model; a CoreException or
     * IOException is logged and leaves fSrcModel null rather than propagating.
     */
    public void setFile(IFile file) {
        fSrcFile = file;
        try {
            InputStream stream = fSrcFile.getContents();
            String sourceFileContent = Utils.getInputStreamAsString(stream);
            fSrcModel = new MathematicaSourceModel(new StringSourceBufferImpl(sourceFileContent), false);
        } catch (CoreException e) {
            MEETPlugin.log(IStatus.ERROR, "Core Exception", e);
            fSrcModel = null;
        } catch (IOException e) {
            MEETPlugin.log(IStatus.ERROR, "IOException", e);
            fSrcModel = null;
        }
    }
    
    /**
     * Returns the name that will be used for this object's invocation.
     */
    public String getName() {
        return "ComputeCallGraph";
    }

    /**
     * Returns the underlying java object being passed as the argument.
     */
    public Object getObject() {
        return this;
    }
    
    /**
     * Returns information in an MExpr structure that represents the call graph of the
     * symbols defined in the file 
     */
    public MExpr computeGraph(IFile file) {
        // Parses the given file itself rather than relying on an earlier setFile, keeping the
        // model both in fSrcModel and in a local; on a read failure it logs and returns null.
        fSrcFile = file;
        MathematicaSourceModel srcModel;
        try {
            InputStream stream = fSrcFile.getContents();
            String sourceFileContent = Utils.getInputStreamAsString(stream);
            fSrcModel = srcModel = new MathematicaSourceModel(new StringSourceBufferImpl(sourceFileContent), false);
        } catch (CoreException e) {
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            return null;
        } catch (IOException e) {
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            return null;
        }

        // The name pass must run first, because the graph visitor records a caller or callee only
        // if it is in this set, so symbols the file does not define never appear.
        MExprCallNameVisitor visitor1 = new MExprCallNameVisitor();
        srcModel.visitRootExpression(visitor1);
        Set nameSet = visitor1.getNameSet();
        MExprCallGraphVisitor visitor2 = new MExprCallGraphVisitor(nameSet);
        srcModel.visitRootExpression(visitor2);
        Map nameMap = visitor2.getNameMap();
        
        
        // First element of the result: every defined name, in the HashSet's unspecified iteration
        // order.
        MNormal nameList = new MNormal(MExpr.LISTexpr);
        for (Iterator iter = nameSet.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            nameList.append(new MString(name));
        }
        
        // Second element: one rule per caller, e.g. f[x_] := g[x] with g defined in the file
        // yields "f" -> {"g"}; defined names whose bodies use no defined name get no rule, because
        // the visitor creates an entry only when it records a callee.
        MNormal nameMapList = new MNormal(MExpr.LISTexpr);
        for (Iterator iter = nameMap.keySet().iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            Set s = (Set) nameMap.get(name);
            if (s != null) {
                Iterator ruleIter = s.iterator();
                MNormal entry = new MNormal(MExpr.LISTexpr);
                while (ruleIter.hasNext()) {
                    String name1 = (String) ruleIter.next();
                    entry.append(new MString(name1));
                }
                MNormal elem = new MNormal(MExpr.RULEexpr);
                elem.append(new MString(name));
                elem.append(entry);
                nameMapList.append(elem);
            }
        }
        MNormal result = new MNormal(MExpr.LISTexpr);
        result.append(nameList);
        result.append(nameMapList);
        return result;
    }
    
    /**
     * Strips heads until a symbol remains, so the left side f[x_][y_] goes f[x_][y_] -> f[x_] -> f
     * and returns f; a bare symbol is returned as is, and any other atom yields its head cast to
     * MSymbol.
     */
    MSymbol getSymbolHead(MExpr e) {
        if (e instanceof MNormal) {
            return getSymbolHead(e.head());
        }
        if (e instanceof MSymbol) {
            return (MSymbol) e;
        }
        return (MSymbol) e.head();
    }
    
    class MExprCallNameVisitor implements MExprVisitor {

        HashSet fNameSet = new HashSet();
        
        Set getNameSet() {
            return fNameSet;
        }
        public boolean visit(MNormal e) {
            MExpr h = e.head();
            
            // Only SetDelayed and two-argument Set count as definitions; returning false stops
            // descent, so a definition nested in another's body is not collected, while any other
            // expression returns true so its children are visited.
            if (h.sameQ(MExpr.SETDELAYEDexpr) || 
                    (h.sameQ(MExpr.SETexpr) && e.length() == 2 )) {
                // get the symbol
                MExpr arg1 = e.part(1);
                // A MessageName left side such as f::usage = "..." is unwrapped to its first part,
                // so f is recorded rather than MessageName.
                if (arg1.head().sameQ(MExpr.MESSAGENAMEexpr) && arg1.length() > 1) {
                    arg1 = arg1.part(1);
                }
                MSymbol funName = getSymbolHead(arg1);
                fNameSet.add(funName.symbolName());
                return false;
            }
            return true;
        }

        /**
         * Atoms hold no definitions, so the leaf callbacks do nothing.
         */
        public void visit(MSymbol e) {
        }

        public void visit(MInteger e) {
        }

        public void visit(MReal e) {
        }

        public void visit(MString e) {
        }

        public void visit(MTypeset e) {
        }
    }
    
    /**
     * Call-graph pass on the plain visitor interface: while fFunctionName is set, each symbol
     * reached that is in the name set is recorded as a callee, with no local-variable check and
     * with both sides of the definition scanned.
     */
    class MExprCallGraphVisitorOrig  implements MExprVisitor {

        Set fNameSet;
        String fFunctionName;
        HashMap fNameMap;
        
        MExprCallGraphVisitorOrig(Set nameSet) {
            fNameSet = nameSet;
            fFunctionName = null;
            fNameMap = new HashMap();
        }
        
        HashMap getNameMap() {
            return fNameMap;
        }
        
        public boolean visit(MNormal e) {
            // Inside a definition, every subexpression is descended into so each symbol reaches
            // visit(MSymbol).
            if (fFunctionName != null) {
                return true;
            }
            
            MExpr h = e.head();
            
            // On a definition both sides are walked explicitly, then false is returned so the
            // default traversal does not walk them again; clearing the name afterwards keeps later
            // siblings from being credited to it.
            if (h.sameQ(MExpr.SETDELAYEDexpr) || 
                    (h.sameQ(MExpr.SETexpr) && e.length() == 2 )) {
                // get the symbol
                MSymbol funName = getSymbolHead(e.part(1));
                fFunctionName = funName.symbolName();
                
                // visit the LHS
                e.part(1).accept(this);
                
                // visit the RHS
                e.part(2).accept(this);
                fFunctionName = null;
                return false; // don't recurse further
            }
            return true;
        }

        public void visit(MSymbol e) {
            if (fFunctionName == null) {
                return;
            }
            String symName = e.symbolName();
            if (!fNameSet.contains(symName)) {
                return;
            }
            
            if (!fNameSet.contains(fFunctionName)) {
                return;
            }
            
            Set nameSet = (Set) fNameMap.get(fFunctionName);
            if (nameSet == null) {
                nameSet = new HashSet();
                fNameMap.put(fFunctionName, nameSet);
            }
            nameSet.add(symName);
        }

        public void visit(MInteger e) {
            
        }

        public void visit(MReal e) {
            
        }

        public void visit(MString e) {
            
        }

        public void visit(MTypeset e) {
            
        }
    }
    
    /**
     * Second pass used by computeGraph: as a ScopingVisitor it can ask isLocalVariable whether a
     * symbol is bound by an enclosing scope, and such symbols are left out of the graph.
     */
    class MExprCallGraphVisitor  extends ScopingVisitor {

        Set fNameSet;
        String fFunctionName;
        HashMap fNameMap;
        
        MExprCallGraphVisitor(Set nameSet) {
            fNameSet = nameSet;
            fFunctionName = null;
            fNameMap = new HashMap();
        }
        
        HashMap getNameMap() {
            return fNameMap;
        }
        
        
        public void registerVariable(MSymbol msym, String symName) {
        }

        public void unregisterVariable(ScopedVariable data, MExpr e) {
        }

        /**
         * Plain expressions always let traversal reach their children; definitions are recognized
         * in visitScopingConstruct instead.
         */
        public boolean visitNormal(MNormal e) {
            return true;
        }

        public boolean visitScopingConstruct(MExpr body, List vars, MExpr e) {
            // Within a definition, a nested scoping construct only has its body walked, so callees
            // found there are credited to the enclosing definition.
            if (fFunctionName != null) {
                body.accept(this);
                return true;
            }
            
            MExpr h = e.head();
            
            if (h.sameQ(MExpr.SETDELAYEDexpr) || 
                    (h.sameQ(MExpr.SETexpr) && e.length() == 2 )) {
                // get the symbol
                MSymbol funName = getSymbolHead(e.part(1));
                // check if we use a local variable for the name ...
                // i.e. if funName is a local variable, then we are really
                // assigning a rule to the local variable
                if (!isLocalVariable(funName)) {
                    // Only the body is walked under the new name, and the name is reset before
                    // returning false so later siblings are not credited to this definition.
                    fFunctionName = funName.symbolName();
                    
                    // visit body
                    body.accept(this);
                    fFunctionName = null;
                    return false;
                }
            }
            return true;
        }

        /**
         * Records e under the current definition when it is not local and both it and the caller
         * are in the name set; with f and g defined, a body of f that calls g and f itself yields
         * f -> {g, f}, so recursion is kept.
         */
        public void visitSymbol(ScopedVariable locData, String name, MSymbol e) {
            if (fFunctionName == null) {
                return;
            }
            String symName = e.symbolName();
            if (isLocalVariable(e)) {
                // local variables are not recorded in the call graph
                return;
            }
            
            if (!fNameSet.contains(symName)) {
                return;
            }
            
            // A caller outside the name set gets no entry; for f::usage = "..." getSymbolHead here
            // gives MessageName, which the name pass never adds.
            if (!fNameSet.contains(fFunctionName)) {
                return;
            }
            
            // Callee sets are created on first use, so a caller appears in the map only once it
            // has at least one callee.
            Set nameSet = (Set) fNameMap.get(fFunctionName);
            if (nameSet == null) {
                nameSet = new HashSet();
                fNameMap.put(fFunctionName, nameSet);
            }
            nameSet.add(symName);
        }

        public void visit(MInteger e) {
            
        }

        public void visit(MReal e) {
            
        }

        public void visit(MString e) {
            
        }

        public void visit(MTypeset e) {
            
        }
    }
}
