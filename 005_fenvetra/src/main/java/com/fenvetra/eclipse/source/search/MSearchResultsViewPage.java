package com.fenvetra.eclipse.source.search;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.frontend.ShowInFrontEnd;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Base page for showing text search results. Opens editors on matches and
 * navigates to the next or previous match.
 */
public abstract class MSearchResultsViewPage extends AbstractTextSearchViewPage {

	private static String fTextNoMatch = "Next/Previous match page.";
	private static String fTextNoEditor = "No editor is found.";

	private int fCurrentMatch= 0;

	private OpenFileAction fOpenAction;
	private IWorkbenchPage fPage;

	/**
	 * The current tree viewer content provider
	 */
	protected ITreeContentProvider fTreeProvider;

	private ShowInFrontEnd fShowFE = null;

/**
	 * Creates a new <code>AbstractTextSearchViewPage</code> with the flat layout.
	 */
	public MSearchResultsViewPage() {
		super();
	}

	/**
	 * Creates a new <code>AbstractTextSearchViewPage</code> with the given layout.
	 * Is one of {@link AbstractTextSearchViewPage#FLAG_LAYOUT_FLAT} or
	 * {@link AbstractTextSearchViewPage#FLAG_LAYOUT_TREE}.
	 *
	 * @param supportedLayouts  the supported layouts
	 */
	public MSearchResultsViewPage(final int supportedLayouts) 
	{
		super(supportedLayouts);
	}

	/**
	 * Refreshes the current viewer, if there is one.
	 * 
	 * Implements method from AbstractTextSearchViewPage
	 */
	@Override
	protected void clear() {
		StructuredViewer viewer = getViewer();
		if(viewer != null)
			viewer.refresh();
	}


	/**
	 * Initializes the table viewer with an empty content provider and
	 * a label provider that shows no text.
	 *
	 * @param viewer the table viewer to initialize.
	 */
	protected void configureTableViewer(final TableViewer viewer)
	{
		viewer.setContentProvider(
			new IStructuredContentProvider() {
				public Object[] getElements(final Object inputElement)
				{
					return new Object[0];
				}
				public void dispose()
				{
					// nothing to do
				}
				public void inputChanged(final Viewer v, final Object oldInput, final Object newInput)
				{
					// nothing to do
				}
			}
		);
		viewer.setLabelProvider(
			new LabelProvider() {
				@Override
				public String getText(final Object obj) 
				{
					return "";
				}
			}
		);
	}

	/*
	 * @see AbstractTextSearchViewPage#handleOpen(org.eclipse.jface.viewers.OpenEvent)
	 */
	@Override
	protected void handleOpen(final OpenEvent event)
	{
		Object obj= event.getSource();
		if (obj instanceof Viewer)
		{
			Viewer viewer= (Viewer) obj;
			ISelection selection= viewer.getSelection();
			if (!selection.isEmpty() && selection instanceof IStructuredSelection)
			{
				IStructuredSelection treeSel = (IStructuredSelection)selection;
				Object elem= treeSel.getFirstElement();
				try
				{
					if (elem instanceof Match)
					{
						Match match= (Match) elem;
						showMatch(match, match.getOffset(), match.getLength(), true);
						changeSelectedMatch(match);
						return;
					}
					if (elem instanceof IFile)
					{
						IDE.openEditor(fPage, (IFile) elem, true);
						return;
					}
				} 
				catch (PartInitException e)
				{
					MEETPlugin.getDefault().getLog().log(
						new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				}
			}
		}
	}

	/**
	 * Clients may override. Opens an editor on the given match.
	 *
	 * @param match the match to show
	 * @param offset the match offset
	 * @param length the match length
	 * @param activate if <code>true</code> the editor gets activated
	 * @throws PartInitException if opening the editor fails
	 */
	protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException 
	{
		IFile file= (IFile) (match.getElement());
		String ext = file.getFileExtension();
		IEditorPart editor= IDE.openEditor(fPage, file, true);
		// An offset or length of zero stops here, after the file is opened but before any
		// selection, so a match at the very start of a file is never revealed.
		if (offset == 0 || length == 0)
			return;
		if (editor instanceof ITextEditor) {
			ITextEditor textEditor= (ITextEditor) editor;
			textEditor.selectAndReveal(offset, length);
		} else if (editor != null) {
			showWithMarker(editor, file, offset, length);
		}
		else if ("nb".equals(ext) || "nbp".equals(ext))
		{
			// notebooks without an editor are shown in the front end
			if(fShowFE == null)
				fShowFE = new ShowInFrontEnd();
			// Reached only when no editor could be opened for the file; files other than "nb" or
			// "nbp" then just get nothing more. The front end helper is created once and reused.
			fShowFE.doShow(file, offset);
		}
	}

	private void showWithMarker(IEditorPart editor, IFile resource, int offset, int length)throws PartInitException {
		IMarker marker= null;
		try {
			// The marker exists only so the editor can be positioned; the finally block always
			// deletes it, even if setting attributes or going to it fails.
			marker= resource.createMarker("org.eclipse.search.searchmarker");
			HashMap attributes= new HashMap(4);
			attributes.put(IMarker.CHAR_START, new Integer(offset));
			// CHAR_END is exclusive: offset 10 and length 4 give the range 10 to 14.
			attributes.put(IMarker.CHAR_END, new Integer(offset + length));
			marker.setAttributes(attributes);
			IDE.gotoMarker(editor, marker);
		} catch (CoreException e) {
			// Wrapped so callers handle a single exception type, which the safe runner in
			// showMatch turns into an error dialog.
			throw new PartInitException("Error going to marker", e);
		}
		finally {
			if (marker != null) {
				try {
					marker.delete();
				} catch (CoreException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Clients must implement. Initializes the tree viewer.
	 *
	 * @param viewer the tree viewer
	 */
	protected abstract void configureTreeViewer(TreeViewer viewer);

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#elementsChanged(java.lang.Object[])
	 */
	@Override
	protected void elementsChanged(Object[] objects) 
	{
		// No per-element update is done; every change redraws the whole viewer.
		getViewer().refresh(); // must do entire refresh since we don't have individual events!!
	}

	/**
	 * Marks the given <code>Match</code> as the current selection.
	 *
	 * @param match the match to be marked as the current one.
	 */
	protected void changeSelectedMatch(Match match) {
		// Only the index of the match among its own element's displayed matches is kept; if the
		// match is not found the index stays as it was.
		Match[]  matches= getDisplayedMatches(match.getElement());
		if (matches == null)
			return;
		for (int i= 0; i < matches.length; i++) {
			if (match == matches[i]) {
				fCurrentMatch= i;
				return;
			}
		}
	}

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#setViewPart(org.eclipse.search.ui.ISearchResultViewPart)
	 */
	@Override
	public void setViewPart(ISearchResultViewPart part) 
	{
		super.setViewPart(part);
		IWorkbenchPartSite site= part.getSite();
		// fPage and fOpenAction are set only here, so opening and the context menu need
		// setViewPart to have run first.
		fPage= site.getPage();
		fOpenAction= new OpenFileAction(fPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillContextMenu(IMenuManager mgr) 
	{
		super.fillContextMenu(mgr);
		ISelection selection= getViewer().getSelection();
		if (selection instanceof IStructuredSelection) 
		{
			IStructuredSelection structuredSelection= (IStructuredSelection) selection;
			Object o = structuredSelection.getFirstElement();
			if (o instanceof Match)
				o = ((Match) o).getElement();
			fOpenAction.selectionChanged(structuredSelection);
			mgr.appendToGroup("group.open", fOpenAction);
			// The Open With menu is added only when the first selected element, or the element
			// of a selected match, is adaptable.
			if (o instanceof IAdaptable)
			{
				IMenuManager submenu= new MenuManager("Open With");
				submenu.add(new OpenWithMenu(fPage, (IAdaptable)o));
				mgr.appendToGroup("group.open", submenu);
			}
		}
	}

	/**
	 * Goes to the next match.
	 */
	public void gotoNextMatch() {
		// The index is moved first and then checked; when it falls off either end of the current
		// file, progressMatch moves to the neighbouring file.
		fCurrentMatch++;
		Match match= getCurrentMatch();
		if (match == null)
			match= progressMatch(true);
		setSelection(match);
		showCurrentMatch(false);
	}

	/**
	 * Goes to the previous match.
	 */
	public void gotoPreviousMatch() {
		fCurrentMatch--;
		Match match= getCurrentMatch();
		if (match == null)
			match= progressMatch(false);
		setSelection(match);
		showCurrentMatch(false);
	}

	private void showMatch(final Match match, final boolean activateEditor) {
		ISafeRunnable runnable= new ISafeRunnable() {
			public void handleException(Throwable ex) {
				if (ex instanceof PartInitException) {
					PartInitException pie = (PartInitException) ex;
					ErrorDialog.openError(getSite().getShell(), fTextNoMatch, fTextNoEditor, pie.getStatus());
				}
			}

			public void run() throws Exception {
				IRegion location = getCurrentMatchLocation(match);
				showMatch(match, location.getOffset(), location.getLength(), activateEditor);
			}
		};
		
		SafeRunner.run(runnable);
	}
	
	/**
	 * Shows the current match.
	 */
	private boolean showCurrentMatch(boolean activateEditor) {
		Match match= getCurrentMatch();
		if (match != null) {
			showMatch(match, activateEditor);
			return true;
		}
		return false;
	}

	private void setSelection(Match match) {
		if (match != null) {
			// The path is element then match, matching the tree shape where matches are children
			// of their file.
			TreePath path = new TreePath(new Object[]{match.getElement(), match});
			TreeSelection sel= new TreeSelection(path);
			getViewer().setSelection(sel);
		}
	}

	/**
	 * Returns the current match.
	 *
	 * @return the current match
	 */
	public Match getCurrentMatch() {
		Object element= getFirstSelectedElement();
		if (element instanceof Match)
			element= ((Match) element).getElement();
		if (element != null) {
			Match[] matches = getDisplayedMatches(element);
			// An index outside the element's matches is reset to -1 so that progressMatch knows to
			// step to another file.
			if (fCurrentMatch < 0 || fCurrentMatch >= matches.length)
				fCurrentMatch= -1;
			else
				return matches[fCurrentMatch];
		}
		return null;
	}

	private Object getFirstSelectedElement() {
		IStructuredSelection selection= (IStructuredSelection)getViewer().getSelection();
		if (selection.size() > 0)
			return selection.getFirstElement();
		return null;
	}

	/**
	 * Moves to the first (or, going back, the last) match of the next
	 * (or previous) file, wrapping around at the ends of the result.
	 */
	private Match progressMatch(boolean forwardQ) {
		Object element= getFirstSelectedElement();
		if (element == null) {
			return null;
		} else if (element instanceof Match && fCurrentMatch < 0) {
			element= ((Match) element).getElement();
		}
		if (!(element instanceof IFile)) {
			return null;
		}
		AbstractTextSearchResult result= getInput();
		Object[] elems = result.getElements();
		for (int i= 0; i < elems.length; i++) {
			if (element == elems[i]) {
				if (forwardQ) {
					// Wraps around: forward from the last element goes to index 0, backward from
					// index 0 goes to the last element.
					if (i == elems.length-1) {
						i= -1;
					}
					i++;
				} else {
					if (i == 0) {
						i= elems.length;
					}
					i--;
				}
				Match[] matches= result.getMatches(elems[i]);
				// Forward lands on the file's first match, backward on its last; a file with no
				// matches would make this index -1.
				fCurrentMatch= forwardQ ? 0 : matches.length-1;
				return matches[fCurrentMatch];
			}
		}
		return null;
	}
}
