/*
 * Jumps from a JavaNew or LoadJavaClass call in a Mathematica source editor to the Java type it
 * names. find checks the editor and its source model, takes the expression at the selection offset
 * and, if the call's first argument is a string, hands that class name to searchJava. searchJava
 * runs a workspace-wide JDT search whose requestor opens each match. find stores the editor in
 * fEditor before any check, because the requestor needs that editor's site to open binary members.
 */
package com.fenvetra.eclipse.jlink.exts;

import com.fenvetra.eclipse.MEET.actions.IDefinitionFinder;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.actions.OpenAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;

public class JLinkJavaFinder implements IDefinitionFinder {
    
    /**
     * Set on every find call and read by JLinkSearchRequestor, so a search only works after find
     * has stored the current editor.
     */
    IEditorPart fEditor; 
	public JLinkJavaFinder() {
	}

	public boolean find(IEditorPart editor, ITextSelection selection)
	{
	    fEditor = editor;
	    
	    if (selection == null)
	    {
	        return false;
	    }
	    if (!(editor instanceof MathematicaSourceEditor))
	    {
	        return false;
	    }
	    MathematicaSourceModel model = editor.getAdapter(MathematicaSourceModel.class);
		if (model == null)
	    {
	        return false;
	    }
		    
		int offset = selection.getOffset();
	    Expression e = model.getExpressionForOffset(offset); 
	    if (e != null)
	    {
	        // With the caret inside the quoted name, for example in JavaNew["java.awt.Frame"], the
	        // offset yields the string itself, so the parent is taken to reach the call.
	        if (e.stringQ())
	        {
	            e = e.getParent();
	        }
	        String head = e.getHead().toString();
	        if (!("JavaNew".equals(head) || "LoadJavaClass".equals(head)))
	        {
	            return false;
	        }
	        // A call with no arguments has no part 1 to read a class name from.
	        if (e.length() == 0)
	        {
	            return false;
	        }
	        Expression e1 = e.part(1);
	        if (!e1.stringQ())
	        {
	            return false;
	        }
	        // nested class names use '$' in Mathematica but '.' in the Java search
	        String className = e1.toJavaString().replace("$", ".");
	        return searchJava(className);
	    }
	    return false;
	}
	
	boolean searchJava(String className)
	{
	    SearchPattern pattern = 
	        SearchPattern.createPattern(className, 0, 0, 10);
	    IJavaSearchScope scope = SearchEngine.createWorkspaceScope();
	    
	    JLinkSearchRequestor requestor = new JLinkSearchRequestor();
		SearchEngine searchEngine = new SearchEngine();
		try {
		    searchEngine.search(
		        pattern, 
		        new SearchParticipant[] {SearchEngine.getDefaultSearchParticipant()}, 
		        scope, 
		        requestor, 
		        null);
	    }
	    catch (CoreException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    // False when the search threw (the trace is only printed) or when no match could be
	    // opened.
	    return requestor.getResult();
	}
	
	class JLinkSearchRequestor extends SearchRequestor
	{
	    boolean fResult = false;
	    public JLinkSearchRequestor()
	    {
	        super();
	    }
	    public void acceptSearchMatch(SearchMatch match) throws CoreException 
	    {
	        Object element = match.getElement();
	        if (element instanceof IMember)
	        {
	            IMember member = (IMember)element;
                // Binary members have no compilation unit to open, so OpenAction on the editor's
                // site shows them instead.
                if (member.isBinary())
                {
                    OpenAction act = new OpenAction(fEditor.getEditorSite());
                    act.run(new Object[] {member} );
                    fResult = true;
                    return;
                }
	            ICompilationUnit cu = member.getCompilationUnit();
	            IEditorPart javaEditor = JavaUI.openInEditor(cu);
	            // If no Java editor opens, this match is skipped and fResult keeps its earlier
	            // value.
	            if (javaEditor == null)
	            {
	                return;
	            }
	            if (member instanceof IJavaElement)
	            {
	                JavaUI.revealInEditor(javaEditor, (IJavaElement)member);
	                // Every match is handled in turn, and once any is opened the result stays
	                // true.
	                fResult = true;
	            }
	        }
        }
	    
	    boolean getResult()
	    {
	        return fResult;
	    }
	}
}
