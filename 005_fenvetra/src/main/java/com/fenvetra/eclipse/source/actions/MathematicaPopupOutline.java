/*
 * Shows a resizable popup that lists the active editor's source model as a filterable tree and
 * jumps to a chosen element. The constructor calls create(), which calls createContent to build a
 * filter text above a tree viewer fed from the editor's MathematicaSourceModel adapter. Each key
 * released in the text refreshes the tree, and a ViewerFilter reads that same text field on every
 * refresh. Enter or a mouse press on the tree hands the selection to a SourceModelOutlineListener,
 * and a jump, a click or losing focus disposes the popup, which also frees its image cache.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.OutlineExpr;
import com.fenvetra.eclipse.MEET.outline.OutlineExpression;
import com.fenvetra.eclipse.MEET.outline.SourceModelContentProvider;
import com.fenvetra.eclipse.MEET.outline.SourceModelLabelProvider;
import com.fenvetra.eclipse.MEET.outline.SourceModelOutlineListener;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.lang.ref.WeakReference;

import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SearchPattern;

public class MathematicaPopupOutline extends AbstractInformationControl implements IInformationControlExtension2 {

	/**
	 * Held weakly, so get() can return null; createContent checks for that before reading the
	 * source model.
	 */
	WeakReference fEditor;
	
	private TreeViewer fTreeViewer;
	
	private Text fText;
	
	private ImageCache fImageCache;

	/**
	 * Set in createContent and cleared in dispose, so gotoElement needs createContent to have run
	 * and the popup not yet to be disposed.
	 */
	SourceModelOutlineListener fListener;
	
	public MathematicaPopupOutline(Shell parentShell, boolean isResizable, MathematicaSourceEditor editor) {
		super(parentShell, isResizable);
		
		// Location is set before create() and size after it; create() is what runs createContent
		// to build the text and tree.
		setLocation(new Point(300, 300));
		fEditor = new WeakReference(editor);
		create();
		setSize(300, 400);
	}

	public void setFocus()
	{
		// Take the focus right away so the filter text can be typed without clicking on the popup
		getShell().forceFocus();
		// fText stays null until createContent has run.
		if(fText != null)
			fText.setFocus();
	}
	
	protected void createTitleMenuArea() {
		// do nothing
	}
	
	/**
	 * Acts only when the first selected element is an OutlineExpression: its expression goes to
	 * fListener.handleElement, then the popup closes. Any other selection, including an empty one,
	 * leaves the popup open.
	 */
	private void gotoElement() {
		if(fTreeViewer != null) {
			ISelection sel = fTreeViewer.getSelection();
			if(sel instanceof IStructuredSelection) {
				IStructuredSelection selNode = (IStructuredSelection)sel;
				Object firstElement = selNode.getFirstElement();
				if(firstElement instanceof OutlineExpression) {
					OutlineExpression expr = (OutlineExpression)firstElement;
					fListener.handleElement(expr.getExpression());
					this.dispose();
				}
			}
		}
	}
	
	protected void createContent(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight= 0;
		parent.setLayout(layout);
		
		// Created before the tree, so it sits on top in the one-column layout.
		Text text = createText(parent);
		text.setText("");
		text.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Don't care
			}

			// Any key other than Enter reruns the filter, then selects the first top-level item, or
			// its first child when it has children, so Enter can jump right away.
			public void keyReleased(KeyEvent e) {
				// Keeps refresh and selection from running on a disposed tree.
				if(fTreeViewer != null && fTreeViewer.getTree().isDisposed() == false) {
					
					if(e.keyCode == SWT.CR) {
						gotoElement();
					} else {				
						fTreeViewer.refresh();
						if(fTreeViewer.getTree().getItemCount() > 0) {
							TreeItem first = fTreeViewer.getTree().getItem(0);
							TreeItem[] leafs = first.getItems();
							if(leafs != null && leafs.length > 0) {
								first = leafs[0];
							}
							fTreeViewer.getTree().select(first);
						}
					}
				}
			}
			
		});
		// Assigned before setInput and setFilters below, because the filter reads fText whenever
		// the tree refreshes.
		this.fText = text;

		fTreeViewer = new TreeViewer(parent, SWT.NONE);
		fTreeViewer.setContentProvider(new SourceModelContentProvider());
		
		if(fEditor != null) {
			MathematicaSourceEditor editor = (MathematicaSourceEditor)fEditor.get();
			if(editor != null) {
				MathematicaSourceModel model = (MathematicaSourceModel)editor.getAdapter(MathematicaSourceModel.class);
				fTreeViewer.setInput(model);
			}
		}
		fTreeViewer.getTree().addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Don't care
			}

			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.CR) {
					gotoElement();
				}
			}
			
		});
		
		// An element with children always passes, even when none of its leaves match. A leaf
		// passes when SearchPattern matches its text by camel case, wildcard or prefix; typing
		// "pl", for example, keeps "plotData". When the field is empty every element passes, and
		// elements that are not OutlineExpr pass only then.
		fTreeViewer.setFilters(new ViewerFilter[] {
			
			new ViewerFilter() {

				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {

					String textFieldContent = MathematicaPopupOutline.this.fText.getText();
					if(element instanceof OutlineExpr) {
						OutlineExpr expr = (OutlineExpr)element;
						if(expr.hasChildren()) {
							return true;
						}
						
						String elementText = expr.getText();
						SearchPattern sp = new SearchPattern(SearchPattern.RULE_CAMELCASE_MATCH|SearchPattern.RULE_PATTERN_MATCH|SearchPattern.RULE_PREFIX_MATCH);
						sp.setPattern(textFieldContent);
						if(sp.matches(elementText)) {
							return true;
						}
					}
					
					if(textFieldContent.length() < 1)
						return true;
					return false;
				}
				
			}
			
		});
		
		// Receives mouse presses on the tree directly and Enter presses through gotoElement.
		fListener = new SourceModelOutlineListener(null, (MathematicaSourceEditor)fEditor.get());
		fTreeViewer.getTree().addListener(SWT.MouseDown, fListener);

		// Added after fListener, so a press reaches fListener first and then hides and disposes
		// the popup.
		fTreeViewer.getTree().addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				MathematicaPopupOutline.this.setVisible(false);
				MathematicaPopupOutline.this.dispose();
			}
			
		});
		
		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.grabExcessHorizontalSpace = false;
		fTreeViewer.getTree().setLayoutData(data);
		
		fTreeViewer.expandAll();
		
		// Setup the label provider
		fImageCache = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry("/"));
		this.fTreeViewer.setLabelProvider(new SourceModelLabelProvider(fImageCache));
		
		// Losing focus closes the popup, so clicking anywhere outside it dismisses it.
		this.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				MathematicaPopupOutline.this.dispose();
			}
			
		});
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// dispose can be reached from several paths (a jump, a click, focus loss or a key in the
		// text), and nulling the cache makes later calls skip disposing it again.
		if(fImageCache != null) {
			fImageCache.dispose();
			fImageCache = null;
		}
		fListener = null;
	}
	
	/**
	 * Builds the filter field that fills the row width. The arrow keys move focus into the tree so
	 * results can be browsed with the keyboard, and the remaining check closes the popup.
	 */
	private Text createText(Composite parent) {

		Text text = new Text(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
	    data.horizontalAlignment = GridData.FILL;
	    data.verticalAlignment = GridData.CENTER;
		text.setLayoutData(data);
		text.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				if(e.keyCode == 16777218) { /*DOWN Arrow*/
					fTreeViewer.getTree().setFocus();
				}
				if(e.keyCode == 16777217) { /*UP Arrow*/
					fTreeViewer.getTree().setFocus();
				}
				if(e.character == 27) {
					MathematicaPopupOutline.this.dispose();
				}
			}

			public void keyReleased(KeyEvent e) {
			}
			
		});
		
		return text;
		
	}
	
	public boolean hasContents() {
		return true;
	}

	/**
	 * Left empty because the tree takes its input from the editor's source model in createContent.
	 */
	public void setInput(Object input) {
	}
	
}
