/*
 * Walks a parsed resources expression, expected as Resources[Version[1], ...], and collects its
 * settings into lists. Only visit(MNormal) does work: it switches on the head and sets mode to
 * remember the enclosing section. It then recurses with visitChildren and resets mode afterwards,
 * so Directory and File entries are filed by section. Heads it does not know are offered to the
 * contributors, then to the ResourcesGroup, and otherwise kept as unknown arguments. A malformed
 * entry sets the sticky error flag, which stops further child visits.
 */
package com.fenvetra.eclipse.MEET.parsers;

import com.fenvetra.eclipse.MEET.properties.MResourcesFileReader;
import com.fenvetra.eclipse.MEET.properties.ResourceData;
import com.fenvetra.eclipse.MEET.properties.ResourcesGroup;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributor;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceFileVisitor implements MExprVisitor, MResourcesFileReader {

    // the heads recognized when the visitor
    // is not inside any of the other special
    // properties
    MSymbol exprResources;
    MSymbol exprSources;
    MSymbol exprJava;
    MSymbol exprGUI;
    MSymbol exprDirectory;
    MSymbol exprFile;
    MSymbol exprVersion;
    MSymbol exprIndexExcludes;
    MSymbol exprBuildCommand;
    IMResourcesContributor fCurrentContributor;
    /**
     * Collected strings in file order, one list per section and kind of entry.
     */
    LinkedList srcDirList = new LinkedList();
    LinkedList javaDirList = new LinkedList();
    LinkedList guiDirList = new LinkedList();
    LinkedList indexExcludeDirList = new LinkedList();
    LinkedList indexExcludeFileList = new LinkedList();
    String buildCommand = null;
    /**
     * Maps a contributor-chosen name to the expressions passed to putContributorUnknown under that
     * name.
     */
    Map fUnknownContributionsMap = new HashMap();
    int versionNumber;
    IMResourcesContributor[] fResourcesContributors;

    // visiting modes
    static final int INITIAL = 0;
    static final int SOURCES = 1;
    static final int JAVA = 2;
    static final int GUI = 3;
    static final int INDEXEXCLUDES = 4;

    List fUnknownArguments = new ArrayList();
    ResourcesGroup fResources;
    boolean error = false;
    int mode = INITIAL;
    /**
     * Non-null while visiting the children of a head that fResources knows; its Directory entries
     * go to addData, and nested heads skip the top-level dispatch.
     */
    ResourceData fTypeMode;

    /**
     * conts must be non-null because visit reads its length; an empty array sends every unknown
     * head straight to fResources.
     */
    public ResourceFileVisitor(ResourcesGroup resources, IMResourcesContributor[] conts) {
        super();
        exprResources = new MSymbol("Resources");
        // the properties
        exprSources = new MSymbol("Sources");
        exprJava = new MSymbol("Java");
        exprGUI = new MSymbol("GUI");
        exprDirectory = new MSymbol("Directory");
        exprFile = new MSymbol("File");
        exprVersion = new MSymbol("Version");
        exprIndexExcludes = new MSymbol("IndexExcludes");
        exprBuildCommand = new MSymbol("ExecutionBuildCommand");

        fResourcesContributors = conts;
        fCurrentContributor = null;

        this.fResources = resources;
        mode = INITIAL;
        error = false;

    }

    /**
     * Always returns false; recursion is done here through visitChildren. Top-level dispatch runs
     * only in INITIAL mode outside a known property, so sections cannot nest:
     * Sources[Sources[...]] reaches the final else and is an error. Example: Resources[Version[1],
     * Sources[Directory["src"]], Java[File["lib"]]] leaves srcDirList ["src"] and javaDirList
     * ["lib"].
     */
    public boolean visit(MNormal e) {
        MExpr h = e.getHead();
        if (mode == INITIAL && fTypeMode == null) {
            if (h.sameQ(exprResources)) {
                if (!visitVersion(e))
                    return returnError();
                // Starts at 2 to skip the version argument already checked.
                visitChildren(e, 2);
            } else if (h.sameQ(exprSources)) {
                mode = SOURCES;
                visitChildren(e);
                mode = INITIAL;
            } else if (h.sameQ(exprJava)) {
                mode = JAVA;
                visitChildren(e);
                mode = INITIAL;
            } else if (h.sameQ(exprGUI)) {
                mode = GUI;
                visitChildren(e);
                mode = INITIAL;
            } else if (h.sameQ(exprIndexExcludes)) {
                mode = INDEXEXCLUDES;
                visitChildren(e);
                mode = INITIAL;
            } else if (h.sameQ(exprBuildCommand)) {
                getBuildCommand(e);
            } else {
                // Contributors are asked in array order; the first that consumes the head ends
                // this visit, so later contributors and fResources never see it.
                for (int i = 0; i < fResourcesContributors.length; i++) {
                    if (fResourcesContributors[i].consume(h, e, this))
                        return false;
                }

                // check if the resources contribute
                // some properties that it knows
                fTypeMode = fResources.getResourceData(h);

                if (fTypeMode != null) {
                    // this is a property that the resources
                    // know something about
                    visitChildren(e);
                    fTypeMode = null;
                } else {
                    // Kept whole; its children are not visited.
                    fUnknownArguments.add(e);
                }
            }
            return false;
        } else if (h.sameQ(exprFile) && e.length() == 1) {
            MExpr arg = e.getElem(0);
            if (!(arg instanceof MString)) {
                return returnError();
            }
            String data = ((MString) arg).toJavaString();
            if (mode == INDEXEXCLUDES) {
                indexExcludeFileList.add(data);
            } else if (mode == JAVA) {
                javaDirList.add(data);
            } else {
                returnError();
            }
        } else if (h.sameQ(exprDirectory) && e.length() == 1) {
            MExpr arg = e.getElem(0);
            if (!(arg instanceof MString)) {
                return returnError();
            }
            String data = ((MString) arg).toJavaString();

            if (mode == SOURCES) {
                srcDirList.add(data);
            } else if (mode == JAVA) {
                javaDirList.add(data);
            } else if (mode == GUI) {
                guiDirList.add(data);
            } else if (mode == INDEXEXCLUDES) {
                indexExcludeDirList.add(data);
            } else if (fTypeMode != null) {
                fTypeMode.addData(data);
            } else {
                returnError();
            }
        } else {
            // Any other head here, or File or Directory without exactly one argument, is an error.
            return returnError();
        }

        return false;
    }

    /**
     * Accepts one ExecutionBuildCommand with a single string argument; a second occurrence finds
     * buildCommand already set and flags an error.
     */
    void getBuildCommand(MNormal e) {
        if (buildCommand == null && e.length() == 1 && e.part(1) instanceof MString) {
            buildCommand = ((MString) e.part(1)).toJavaString();
        } else {
            returnError();
        }
    }

    public boolean returnError() {
        error = true;
        return false;
    }

    void visitChildren(MNormal e) {
        visitChildren(e, 1);
    }

    /**
     * Visits parts from start through length inclusive, so part indices are 1-based, and stops
     * after the first child that sets error.
     */
    void visitChildren(MNormal e, int start) {
        int len = e.length();
        for (int i = start; i <= len; i++) {
            e.part(i).accept(this);
            if (error)
                return;
        }
    }

    /**
     * Succeeds only when the first argument is a one-argument normal expression holding the
     * integer 1, e.g. Version[1]; any other number fails.
     */
    boolean visitVersion(MNormal e) {
        if (e.length() < 1)
            return false;

        MExpr arg = e.part(1);
        if (!(arg instanceof MNormal))
            return false;

        MNormal vers = (MNormal) arg;
        if (vers.length() != 1)
            return false;

        MExpr a1 = vers.part(1);
        if (a1 instanceof MInteger) {
            MInteger num = (MInteger) a1;
            versionNumber = Integer.parseInt(num.getIntegerData());
            if (versionNumber == 1)
                return true;
            else
                return false;
        }

        return false;
    }

    public Map getUnknownContributionArguments() {
        return fUnknownContributionsMap;
    }

    /**
     * Contributors reach this through the visitor passed to consume; the list for a name is
     * created on first use, and later calls append in order.
     */
    public void putContributorUnknown(String name, MExpr e) {
        List list = (List) fUnknownContributionsMap.get(name);
        if (list == null) {
            list = new ArrayList();
            fUnknownContributionsMap.put(name, list);
        }
        list.add(e);
    }

    // Visitor methods
    public void visit(MSymbol symbol) {
    }

    /**
     * Atoms are ignored, so a bare string or symbol inside a section adds nothing and raises no
     * error.
     */
    public void visit(MTypeset typeset) {
    }

    public void visit(MInteger integer) {
    }

    public void visit(MReal real) {
    }

    public void visit(MString string) {
    }

    public String[] getSourceDirs() {
        return (String[]) srcDirList.toArray(new String[0]);
    }

    public String[] getJavaDirs() {
        return (String[]) javaDirList.toArray(new String[0]);
    }

    public String[] getGUIDirs() {
        return (String[]) guiDirList.toArray(new String[0]);
    }

    public String[] getIndexExcludeDirs() {
        return (String[]) indexExcludeDirList.toArray(new String[0]);
    }

    public String[] getIndexExcludeFiles() {
        return (String[]) indexExcludeFileList.toArray(new String[0]);
    }

    public String getExecutionBuildCommand() {
        if (buildCommand == null)
            return "";
        else
            return buildCommand;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List getUnknownArguments() {
        return fUnknownArguments;
    }

    public boolean getError() {
        return error;
    }

}
