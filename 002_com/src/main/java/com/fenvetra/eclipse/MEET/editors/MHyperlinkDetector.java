/*
 * Finds clickable links in an editor document and opens what they point to. detectHyperlinks looks
 * up the source-model token at the hovered offset. For a type-140 token it tries to read a
 * notebook reference with an optional "#cellID" from the token text and returns a
 * FrontEndHyperlink. Otherwise it returns a SymbolHyperlink over the symbol region at that offset.
 * Both link kinds need the editor's input to be a FileEditorInput, because project lookups and
 * relative paths start from that file. Symbol links try FindDefinition first, then project-model
 * lookups, then a read-only editor built from a matching format source.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.FindDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.mexpr.IMExprToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class MHyperlinkDetector implements IHyperlinkDetector {

	/**
	 * Editor whose input file is the base for relative notebook paths and project lookups. It may
	 * be null here: open() fills it from the active editor, and every later open reuses that
	 * editor.
	 */
	private ITextEditor editor_;

	/**
	 * Link over a notebook reference. open() resolves the name to a file in the project and hands
	 * it to FrontEndLink, moving to a cell when one was given.
	 */
	public class FrontEndHyperlink implements IHyperlink {

		private IRegion symbolRegion_;
		private String fNBname;
		/**
		 * Cell to move to after opening. It is -1 when the reference had no "#digits" suffix or
		 * its digits could not be parsed as an int.
		 */
		private int fCellID;

		public FrontEndHyperlink(ITextViewer textViewer, IRegion symbolRegion, String NBname, int cellID) {
			symbolRegion_ = symbolRegion;
			fNBname = NBname;
			fCellID = cellID;
		}

		@Override
		public IRegion getHyperlinkRegion() {
			return symbolRegion_;
		}

		@Override
		public String getTypeLabel() {
			return "Notebook Link";
		}

		@Override
		public String getHyperlinkText() {
			return "Notebook Link";
		}

		@Override
		public void open() {
			if (editor_ == null)
				editor_ = getActiveTextEditor();
			if (editor_ == null)
				return;
			IEditorInput input = editor_.getEditorInput();
			if (!(input instanceof FileEditorInput))
				return;
			IFile file = ((FileEditorInput) input).getFile();
			IProject proj = file.getProject();
			IFile nbFile;
			// A leading "/" makes the name resolve against the project. Any other name resolves
			// against the folder that holds the edited file.
			if (fNBname.startsWith("/"))
				nbFile = proj.getFile(fNBname);
			else {
				nbFile = file.getParent().getFile(new Path(fNBname));
			}
			// A reference to a file that does not exist does nothing, so a stale link is silently
			// ignored.
			if (!nbFile.exists())
				return;
			// FrontEndLink gets the file's operating-system path, not its workspace path.
			String path = nbFile.getLocation().toOSString();
			// A negative cell ID means open the notebook without moving to a cell.
			if (fCellID < 0) {
				FrontEndLink.openNotebook(proj, path);
			} else {
				FrontEndLink.openNotebookMoveToCellID(proj, path, fCellID);
			}
		}

	}

	/**
	 * Link over a symbol. open() tries wider and wider ways to find where the symbol is defined
	 * and opens the first hit.
	 */
	public class SymbolHyperlink implements IHyperlink {

		private IRegion symbolRegion_;
		private ITextViewer textViewer_;

		public SymbolHyperlink(ITextViewer textViewer, IRegion symbolRegion) {
			textViewer_ = textViewer;
			symbolRegion_ = symbolRegion;
		}

		@Override
		public IRegion getHyperlinkRegion() {
			return symbolRegion_;
		}

		@Override
		public String getTypeLabel() {
			return "MathematicaLink";
		}

		@Override
		public String getHyperlinkText() {
			return "Mathematica Link";
		}

		@Override
		public void open() {
			// A BadLocationException from reading the symbol text is logged as an error. Failures
			// in the format search are caught further in.
			try {
				{
					IFile actionFile = null;
					if (editor_ == null) {
						editor_ = getActiveTextEditor();
					}
					if (editor_ == null)
						return;
					IEditorInput input = editor_.getEditorInput();
					// Only workspace files are handled. Any other input makes the click a no-op,
					// because the project model is reached through the file's project.
					if (input instanceof FileEditorInput) {
							FileEditorInput finput = (FileEditorInput) input;
							actionFile = finput.getFile();
							String selText = textViewer_.getDocument().get(symbolRegion_.getOffset(), symbolRegion_.getLength());
							MathematicaSourceModel sourceModel = getSourceModel();
							IDocument viewerDoc = textViewer_.getDocument();
							boolean openDefSuccessful = false;
							// FindDefinition gets a selection equal to the link region. The
							// project-model lookups run only when it reports failure.
							openDefSuccessful = FindDefinition.findDefinition(editor_, sourceModel, new TextSelection(viewerDoc, symbolRegion_.getOffset(), symbolRegion_.getLength()));
							if (!openDefSuccessful){
								MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(actionFile.getProject());
								Object packageFile = null;
								// With a source model, the lookup gets the document's model as
								// context. Without one, the document is not a MathematicaDocument
								// and the lookup uses the symbol name alone.
								if (sourceModel != null) {
									packageFile = projectModel.getFileHandleForSymbol(sourceModel, selText);
								} else {
									packageFile = projectModel.getFileHandleForSymbol(selText);
								}
								// When no symbol matched, the same text is tried as a package
								// name.
								if (packageFile == null) {
									packageFile = projectModel.getFileHandleForPackageName(selText);
								}
								if (packageFile != null) {
									IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
									// Lookups may return a workspace location (IPath), an IFile or
									// a java.io.File. Each goes to the opener that handles it, and
									// any other type is ignored.
									if ((packageFile instanceof IPath) || (packageFile instanceof IFile)) {
										openIFile(packageFile, wp);
									} else if (packageFile instanceof File) {
										openFile(packageFile, wp);
									}
								} else if ( ExtraPreferencesPage.isProjectDSETurnedOn()){
									IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
									// Check to see whether or not we can look for a a pre-defined format
									if(ExtraPreferencesPage.isProjectDSETurnedOn()) {
										String tempFormatName = "";
										try {
											// Finds the first format whose symbol set contains the
											// selected text. If none matches, tempFormatName stays "".
											Map formatsToSymbols = FilenameToSymbols.getSymbolsOfDSEsInFile(actionFile.getFullPath().toOSString());
											// When several formats contain the symbol, the
											// iteration order of the map's key set decides which
											// one wins.
											Iterator formatIterator = formatsToSymbols.keySet().iterator();
											formatLoop:
											while(formatIterator.hasNext()) {
												String currFormatName = formatIterator.next().toString(); 
												Set dseSymbols = (Set) formatsToSymbols.get(currFormatName);
												
												Iterator iterator = dseSymbols.iterator();
												// Interate through the value set.
												while(iterator.hasNext()) {
													String currSymbol = iterator.next().toString();
													
													if(currSymbol.equals(selText)) {
														tempFormatName = currFormatName;
														// The labelled break leaves both loops at the first
														// match.
														break formatLoop;
													}																										
												}									
											}
											final String formatName = tempFormatName;
											// The source is looked up by the matched format name.
											// A null result leaves the method without opening
											// anything.
											Object sourceByName = FilenameToSymbols.getDSESourceByName(formatName);
											
											if(sourceByName != null) {
												// Editor input backed by a string held in memory, so
												// the format source opens without any file. Its name
												// is the format name, and its storage streams the
												// bytes of fSource in the platform default charset.
												class ReadonlyInput implements IEditorInput, ILocationProvider, IStorageEditorInput {
													
													String fSource;
													
													public ReadonlyInput(String source) {
														fSource = source;
													}
													
													public boolean exists() {
														return true;
													}
													public ImageDescriptor getImageDescriptor() {
														return ImageDescriptor.getMissingImageDescriptor();
													}
													public String getName() {
														return formatName;
													}
													public IPersistableElement getPersistable() {
														return null;
													}
													public String getToolTipText() {
														return "Readonly DSE format - 'Save As' to edit";
													}
													/**
													 * Asking for Object yields the format name. Any type
													 * that ILocationProvider can be assigned to,
													 * ILocationProvider included, yields this input.
													 * Anything else yields null.
													 */
													public Object getAdapter(Class adapter) {
														if (adapter.equals(Object.class)) {
															return formatName;
														} else if (adapter.isAssignableFrom(ILocationProvider.class)) {
															return this;
														} else {
															return null;
														}
													}
													/**
													 * No path is given for any element, so the input has
													 * no location on disk.
													 */
													public IPath getPath(Object element) {
														return null;
													}
													public IStorage getStorage() throws CoreException {
														return new IStorage() {
															public InputStream getContents() throws CoreException {
																// Each call builds a new stream over the bytes, so
																// the contents can be read more than once.
																ByteArrayInputStream bais = new ByteArrayInputStream(fSource.getBytes());
																return bais;
															}
															public IPath getFullPath() {
																return null;
															}
															public String getName() {
																return "Foo";
															}
															public boolean isReadOnly() {
																return false;
															}
															public Object getAdapter(Class adapter) {
																return null;
															}
														};
													}
												}

												IEditorInput ip = new ReadonlyInput(sourceByName.toString());
												IDE.openEditor(wp, ip, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
												
												return;
											}
										} 
										catch(Exception e) {
											// Any exception in the format search is logged and
											// swallowed, so the click then has no visible effect.
											MEETPlugin.log(e);
										}
									}
								}
							}
					}
				}
			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

		/**
		 * Opens a file outside the workspace through ExternalFileEditorInput. Files no longer on
		 * disk are skipped, and failures to open the editor are logged rather than thrown.
		 */
		private void openFile(Object packageFile, IWorkbenchPage wp) {
			if (packageFile instanceof File) {
				File file = ((File) packageFile);
				if (file.exists()) {
					IEditorInput inp = new ExternalFileEditorInput(file);
					try {
						IDE.openEditor(wp, inp, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
					} catch (PartInitException e) {
						MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
					}
				}
			}
		}

		/**
		 * Opens a package file given as an IPath (workspace location) or an
		 * IFile in the Mathematica source editor.
		 */
		private void openIFile(Object packageFile, IWorkbenchPage wp) {
			try {
				IFile theFile = null;
				// An IPath is treated as a filesystem location and mapped to the workspace file
				// there. getFileForLocation returns null when no workspace file covers it, which
				// leads to the INFO log below.
				if (packageFile instanceof IPath) {
					IPath filePath = (IPath) packageFile;
					theFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
				}
				if (packageFile instanceof IFile) {
					theFile = (IFile) packageFile;
				}
				if (theFile != null) {
					IDE.openEditor(wp, theFile, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
				} else {
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.INFO, "No IFile: " + packageFile.toString()));
				}
			} catch (PartInitException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
			}
		}

		/**
		 * Returns null when the viewer's document is not a MathematicaDocument.
		 */
		private MathematicaSourceModel getSourceModel() {
			MathematicaSourceModel sourceModel = null;
			if (textViewer_.getDocument() instanceof MathematicaDocument) {
				MathematicaDocument mathDoc = (MathematicaDocument) textViewer_.getDocument();
				sourceModel = mathDoc.getSourceModel();
			}
			return sourceModel;
		}

	}

	/**
	 * A null editor is accepted. Links then look up the active editor when they are opened.
	 */
	public MHyperlinkDetector(ITextEditor editor) {
		editor_ = editor;
	}

	/**
	 * Returns a notebook link when the offset lies in a comment naming a
	 * notebook, otherwise a symbol link for the symbol at the offset.
	 */
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
		IDocument doc = textViewer.getDocument();
		// Returning null tells the platform there is no link at this position.
		if (!(doc instanceof MathematicaDocument))
			return null;
		MathematicaDocument mDoc = (MathematicaDocument) doc;
		MathematicaSourceModel model = mDoc.getSourceModel();
		int offset = region.getOffset();
		IMExprToken token = model.getTokenForOffset(offset);
		if (token == null)
			return null;
		// A type-140 token first gets a chance to give a notebook link. If its text holds no
		// notebook reference at the offset, the code falls through to the symbol link.
		if (token.getType() == 140) {
			IHyperlink[] res = makeCommentHyperlink(textViewer, region, canShowMultipleHyperlinks, token);
			if (res != null)
				return res;
		}
		IRegion symbolRegion = MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(textViewer.getDocument(), region.getOffset());
		// A zero-length region means there is no symbol under the offset.
		if (symbolRegion != null && symbolRegion.getLength() > 0) {
			return new IHyperlink[] { createHyperlink(textViewer, symbolRegion) };
		}
		return null;
	}

	/**
	 * Works on the token text, using positions relative to the token start. It grows a span left
	 * and right over letters, digits, '/', '.' and '#'. Example: with text "(* //a/b.nb#12 *)" and
	 * the cursor on 'b' (index 7), findLeft stops at the space at 2 and returns 3, and findRight
	 * returns 13. That gives "//a/b.nb#12", split into the name "//a/b.nb" and cell 12, over a
	 * region of length 11 that starts 3 past the token start.
	 */
	private IHyperlink[] makeCommentHyperlink(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks, IMExprToken token) {
		// "//path/to/notebook.nb#id"
		int start = region.getOffset();
		int offset = token.getCharStart();
		String text = token.getText();
		// start - offset turns the document offset into an index within the token text. Each scan
		// returns -1 when it reaches the end of the text without finding a boundary, and that
		// means no link.
		int left = findLeft(text, start - offset);
		int right = findRight(text, start - offset);
		if (left == -1 || right == -1)
			return null;
		offset = offset + left;
		int len = right - left + 1;
		// left > right happens when the character under the cursor is itself a boundary, such as a
		// space: findLeft then returns start+1 and findRight returns start-1.
		if (left > right)
			return null;
		text = text.substring(left, right + 1);
		// text now is "//path/to/notebook.nb#id" or "//path/to/notebook.nb" or
		// part of these
		String nbName;
		int cellID;
		// The last ".nb" separates the notebook name from any suffix.
		int index = text.lastIndexOf(".nb");
		if (index == -1)
			return null;
		if (text.endsWith(".nb")) {
			nbName = text;
			cellID = -1;
		} else {
			nbName = text.substring(0, index + 3);
			String cellIDText = text.substring(index + 3);
			// Anything after ".nb" must be "#" followed by digits only. For example "x.nbk" or
			// "x.nb#1a" gives no link.
			if (!cellIDText.startsWith("#"))
				return null;
			cellIDText = cellIDText.substring(1);
			for (int i = 0; i < cellIDText.length(); i++) {
				if (!Character.isDigit(cellIDText.charAt(i)))
					return null;
			}
			// "a.nb#" leaves an empty digit string, and digits too large for an int also make
			// parseInt throw. In both cases the link opens the notebook without a cell.
			try {
				cellID = Integer.parseInt(cellIDText);
			} catch (NumberFormatException e) {
				cellID = -1;
			}
		}
		// The region covers only the reference, not the whole token.
		IRegion reg = new Region(offset, len);
		return new IHyperlink[] { new FrontEndHyperlink(textViewer, reg, nbName, cellID) };
	}

	/**
	 * Scans backward from start and returns the index just past the first character outside the
	 * reference character set.
	 */
	private int findLeft(String text, int start) {
		for (int i = start; i >= 0; i--) {
			char s = text.charAt(i);
			if (s == '/' || s == '#' || s == '.' || Character.isLetterOrDigit(s))
				continue;
			return i + 1;
		}
		return -1;
	}

	private int findRight(String text, int start) {
		for (int i = start; i < text.length(); i++) {
			char s = text.charAt(i);
			if (s == '/' || s == '.' || s == '#' || Character.isLetterOrDigit(s))
				continue;
			return i - 1;
		}
		return -1;
	}

	private IHyperlink createHyperlink(ITextViewer textViewer, IRegion symbolRegion) {
		return new SymbolHyperlink(textViewer, symbolRegion);
	}

	public ITextEditor getActiveTextEditor() {

		// The window is read inside Display.syncExec because getActiveWorkbenchWindow returns null
		// off the UI thread. The one-element array carries the result out of the Runnable.
		final IWorkbenchWindow[] window = new IWorkbenchWindow[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				window[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			}
		});

		if (window[0] != null) {
			IWorkbenchPage page = window[0].getActivePage();

			if (page != null) {
				IEditorPart editor = page.getActiveEditor();
				if (editor != null) {
					if (editor instanceof ITextEditor) {
						return (ITextEditor) editor;
					}
					// An editor that is not itself a text editor can still supply one through
					// getAdapter.
					ITextEditor textEditor = editor.getAdapter(ITextEditor.class);

					if (textEditor != null) {
						return textEditor;
					}
				}
			}
		}
		return null;
	}
}
