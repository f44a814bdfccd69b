/*
 * Supplies content-assist proposals for a Mathematica source editor. computeCompletionProposals
 * reads the symbol prefix typed before the caret and collects proposals from several sources.
 * findProposalsForPrefix gathers local, project, package and system symbols and turns them into
 * proposals through addAdvancedProposals, addStaticProposals and
 * addCustomizedSymbolTemplatesCompletions. Editor templates, local variables of the enclosing
 * expression, function options, DSE-format symbols and an association literal are added on top of
 * those. Preference-store flags decide whether options, camel-case matching and DSE symbols take
 * part. The source model comes from the editor's adapter first, and the model passed to the
 * constructor is used only when the adapter yields none.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.CodeUtilities;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.MathematicaUtils;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.eclipse.MEET.editors.templates.MathematicaTemplateCompletion;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager.BaseFunctionTemplate;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager.IteratorSpec;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager.MIterator;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class MathematicaContentProcessor implements IContentAssistProcessor {
	private MathematicaTemplateCompletion templatesCompletion_;
	private ITextEditor editor_;
	/**
	 * Shared icon cache; proposals look up their icons here by path.
	 */
	ImageCache imageCache_;
	/**
	 * Set only by the three-argument constructor; computeCompletionProposals falls back to it when
	 * the editor does not adapt to a MathematicaSourceModel.
	 */
	private MathematicaSourceModel model_;
	/**
	 * Formats raw usage text to a width of 50 for the additional-info popups of
	 * FormattingCompletionProposal and FunctionTemplateProposal.
	 */
	CodeUtilities processor_;
	
	/**
	 * 54 slots: 26 upper-case letters, 26 lower-case letters, then '$' and '|' in the last two
	 * places.
	 */
	private static char[] AUTO_ACTIVATION_CHARS = new char[54];
	
	static {
		// initialize the auto activation character buffer to contain the
		// upper and lower case alphabet, $ and | (for <| associations)
		for (int i=0;i<26;i++) {
			AUTO_ACTIVATION_CHARS[i] = ((char) ('A' + i));
			AUTO_ACTIVATION_CHARS[i + 26] = ((char) ('a' + i));
		}
		
		// The letter loop fills indexes 0 to 51, so the two remaining slots at length-2 and
		// length-1 take the extra characters.
		AUTO_ACTIVATION_CHARS[AUTO_ACTIVATION_CHARS.length -2] = '$';
		AUTO_ACTIVATION_CHARS[AUTO_ACTIVATION_CHARS.length -1] = '|';
	}
	
	/**
	 * The file name is null when the editor input is not file based; it is handed to the template
	 * completion, which computeCompletionProposals also refreshes on every call.
	 */
	public MathematicaContentProcessor(MathematicaSourceEditor editor, ImageCache imageCache) {
		editor_ = editor;
		imageCache_ = imageCache;
		String fileName = getFilename(editor);
		
		templatesCompletion_ = new MathematicaTemplateCompletion(imageCache, fileName);
		processor_ = new CodeUtilities();
	}
	
	/**
	 * Same as the other constructor, but also keeps a model to use when the editor itself provides
	 * none.
	 */
	public MathematicaContentProcessor(ITextEditor editor, MathematicaSourceModel model, ImageCache imageCache) {
		editor_ = editor;
		model_ = model;
		imageCache_ = imageCache;
		String fileName = getFilename(editor);
		
		templatesCompletion_ = new MathematicaTemplateCompletion(imageCache, fileName);
		
		processor_ = new CodeUtilities();
	}
	
	/**
	 * Returns only the file's simple name, not its path, or null for any input that is not an
	 * IFileEditorInput.
	 */
	private String getFilename(ITextEditor editor) {
		final IEditorInput inp = editor.getEditorInput();

		String fileName = null;
		if(inp instanceof IFileEditorInput)
		{
			final IFileEditorInput fileInput = (IFileEditorInput)inp;
			fileName = fileInput.getFile().getName();
		}
		return fileName;
	}

	/**
	 * Builds the proposal array for the caret offset. It returns null only when a
	 * BadLocationException is caught and logged; otherwise it returns an array, which may be
	 * empty.
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
			int offset) {
		ICompletionProposal [] retVal = null;
		
		System.currentTimeMillis();
		
		checkSettingAdvancedComplete();

		IProject inputProject = null;

		if (editor_ != null) {
			final IEditorInput inp = editor_.getEditorInput();

			if(inp instanceof IFileEditorInput)
			{
				final IFileEditorInput fileInput = (IFileEditorInput)inp;
				inputProject = fileInput.getFile().getProject();
			}
		}
		
		MathematicaSourceModel model = null;
		model = editor_.getAdapter(MathematicaSourceModel.class);
		
		// fall back to the model given in the constructor
		if (model == null) {
			model = model_;
		}

		try {
			// The character just before the caret is read first; the clamp keeps getChar from ever
			// being called with -1.
			int currOffset = offset -1;
			if (currOffset < 0) {
				currOffset = 0;
			}
			StringBuffer buff = new StringBuffer();

			IDocument document = viewer.getDocument();
			// walk back from the offset and collect the symbol characters into the buffer
			if (currOffset < document.getLength()) {
				char currChar = document.getChar(currOffset);
				while(currOffset >=0 && isSymbolCharacter(currChar)) {
				    buff.insert(0, currChar);
				    currOffset--;
					if (currOffset >= 0) {
				         currChar = document.getChar(currOffset);
					}
				}
			}

			// special code to handle <| ... |> completions
			boolean addAssociationCompletion = false;
			// Only an empty prefix can start an association: when the two characters before the
			// caret are "<|", the association literal is offered later.
			if (buff.length() < 1 && (offset-1) >= 0 ) {
				char currChar = document.getChar(offset -1);
				if (currChar == '|' && (offset -2) >=0 ) {
					currChar = document.getChar(offset-2);
					if (currChar == '<') {
						addAssociationCompletion = true;
					}
				}
			}

			List<ICompletionProposal> propList = new ArrayList<ICompletionProposal>();
			
			// Symbol, local, option and DSE proposals need both a project and a model; without
			// them only the editor templates are offered.
			if(inputProject != null && model != null) {
				String prefix = buff.toString();
				List<ICompletionProposal> props = findProposalsForPrefix(model, inputProject, prefix, offset, document);
				propList.addAll(props);
				templatesCompletion_.setDocumentFileName(getFilename(editor_));		
				templatesCompletion_.setProject(inputProject);					
				templatesCompletion_.addTemplateProposals(viewer, offset, propList);
				// Local variables are collected separately so they can be put at the front of the
				// list, and their count is later used as the insertion point for DSE proposals.
				List<CompletionProposal> locals = new ArrayList<CompletionProposal>();
				addLocalVariablesProposals(model, prefix, offset, locals, imageCache_.get("icons/localvar.gif"));
				propList.addAll(0, locals);
				
				IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();	
				// Option proposals are inserted at index 0, ahead of the local variables that were
				// just placed there.
				if(meetPrefs.getBoolean("editor.autocomplete.showOptions")) {
					List<TemplateProposal> opts = new ArrayList<TemplateProposal>();
					MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(inputProject);
					addOptionsProposals(model, prefix, offset, document, opts, projectModel);
					propList.addAll(0, opts);
				}
				
				// Inserts the DSE proposals at index locals.size() of the list built so far.
				addDSESymbolProposals(inputProject, offset, model, propList, locals);
			}
			else {
				templatesCompletion_.setDocumentFileName(getFilename(editor_));		
				templatesCompletion_.setProject(null);					
				templatesCompletion_.addTemplateProposals(viewer, offset, propList);
			}
			
			// special code for associations
			if (addAssociationCompletion) {
				// Added last and at index 0, so the association literal comes first whenever "<|"
				// was typed.
				addAssociationProposal(offset, document, propList);
			}
			return propList.toArray((new ICompletionProposal[propList.size()]));
		}
		catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		return retVal;
	}
	
	/**
	 * Offers iterator templates when the caret sits in an argument slot at or past the iterator
	 * position of the enclosing call. The head of the expression at the offset is cast to MSymbol
	 * to look up its function template. Elements 1 to length are then scanned. The first element
	 * at or beyond minPos whose corrected source range is null gets one proposal per iterator
	 * form, and the scan stops there. An earlier element that already has a range stops the scan
	 * when the caret lies inside it.
	 */
	@SuppressWarnings("serial")
	private void addIteratorCompletion(int offset, IProject inputProject, 
			MathematicaSourceModel model, List<ICompletionProposal> propList,
			IDocument document) {
		TemplateContextType templateContextType= MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
		// Zero-length template region at the caret, so the chosen iterator text is inserted
		// without replacing anything.
		TemplateContext templateContext= new DocumentTemplateContext(templateContextType, document, offset, 0);
		

		Expression expr = model.getExpressionForOffset(offset);
		if (expr != null) {
			
			MathematicaProjectModel mProject = MathematicaProjectModelManager.getProjectForIProject(inputProject);
			BaseFunctionTemplate template = mProject.getFunctionTemplateManager().getTemplate((MSymbol) expr.getRootNode().head());
			if (template != null) {
				IteratorSpec iteratorSpec = template.getIteratorSpec();
				if (iteratorSpec != null) {
					int minPos = iteratorSpec.getMinPos();
					if (expr.length() > 0) {
						for (int currElementIndex = 1;currElementIndex <= expr.length();currElementIndex++) {
							Expression currElement = expr.part(currElementIndex);
							int [] sourceRangeCorrect = currElement.getSourceRangeCorrect();
							if (currElementIndex >= minPos) {
								if (sourceRangeCorrect == null) {
									// add a template proposal for each form of the iterator
									String type = iteratorSpec.getType();
									MIterator [] iteratorImpl = (MIterator[]) IteratorSpec.ITERATOR_TYPES.get(type);
									if (iteratorImpl != null) {
										for (int i=0;i<iteratorImpl.length;i++) {
											MIterator currIterator = iteratorImpl[i];
					
											Template completionTemplate = new Template(
													currIterator.fUserFacingName, 
													currIterator.fTemplate, 
													"", 
													currIterator.fTemplate + "${cursor}", 
													true);

											// always 0 since we append to the head of the list
											propList.add(0, new TemplateProposal(completionTemplate, templateContext, new Region(offset,0), null));
										}
									}
									return;
								}
							}
							else if (sourceRangeCorrect != null) {
								// means its already set
								int previousComma = model.findPreviousComma(currElement.getRootNode());
								// The caret is between the comma before this element and the
								// element's end, which means it is inside an argument that already
								// exists, so no iterator is proposed.
								if (previousComma <= offset && sourceRangeCorrect[1] >= offset) {
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds symbols and auto-completions of the DSE formats that the current file uses, but only
	 * when DSE support is on and the editor shows a workspace file. A format counts only if it is
	 * applicable at the caret. With a non-empty restrict-to-heads set, some expression from the
	 * one at the offset up through its parents must have one of those heads. With a non-empty
	 * restrict-to-LHS-heads set, some enclosing Set must have a first part that starts with that
	 * head followed by "[". Otherwise every format applies.
	 */
	private void addDSESymbolProposals(IProject project, int offset, MathematicaSourceModel model,
			List<ICompletionProposal> propList, List<CompletionProposal> locals) {
		if(editor_ != null && ExtraPreferencesPage.isProjectDSETurnedOn()) {			
			final IEditorInput editorInput= editor_.getEditorInput();
			if(editorInput instanceof IFileEditorInput) {
				final IFileEditorInput fileInput= (IFileEditorInput)editorInput;
				final IFile file = fileInput.getFile();
				// If there is an editor input file, add the symbols and auto completions
				// of the DSE formats used in the currently open file.
				if(file != null) {
					List<CompletionProposal> dseAutoCompletionProposals = new ArrayList<CompletionProposal>();
					// The lookups into FilenameToSymbols are keyed by the workspace full path in
					// OS form, not by the simple name used for templates.
					String currFileName = file.getFullPath().toOSString();
					Map formatsToSymbols = FilenameToSymbols.getSymbolsOfDSEsInFile(currFileName);
					Iterator formatIterator = formatsToSymbols.keySet().iterator();
					while(formatIterator.hasNext()) {
						String formatName = formatIterator.next().toString();
						Set dseSymbols = (Set) formatsToSymbols.get(formatName);
						List<ICompletionProposal> dseSymbolProposals = new ArrayList<ICompletionProposal>();
						boolean applicable = false;
						Set restrictToHeads = FilenameToSymbols.getRestrictToHeads(formatName);
						if(restrictToHeads.size() > 0)
						{
							Expression expr = model.getExpressionForOffset(offset);
							
							if (expr != null) {
								do {
									// Climbs from the innermost expression at the caret through
									// its parents until a head in the set is found or the root is
									// passed.
									if(restrictToHeads.contains(expr.getHead())) {
										applicable = true;
										break;
									}
									expr = expr.getParent();
								} while(expr != null);
							}
						}
						else
						{
							Set restrictToLhsHeads = FilenameToSymbols.getRestrictToLhsHeads(formatName);						
							if(restrictToLhsHeads.size() > 0) {
								Expression expr = model.getExpressionForOffset(offset);
								// Only the first element the set's iterator returns is used. For
								// example, an LHS head "Foo" gives the prefix "Foo[", which
								// matches the text of a Set whose first part is Foo[x].
								String tmpFirstHeadPrefix = restrictToLhsHeads.iterator().next().toString() + "[";
								if (expr != null) {
									do {										
										if("Set".equals(expr.getHead()) &&
												expr.length() > 1) {											
											String head = expr.part(1).toString();											
											if(head.startsWith(tmpFirstHeadPrefix)) {											
												applicable = true;
												break;
											}
										}
										expr = expr.getParent();
									} while(expr != null);
								}								
							}
							else {
								applicable = true;
							}
						}	
						
						if(applicable) {
							Iterator iterator = dseSymbols.iterator();
							while (iterator.hasNext()) {
								String currSymbol = iterator.next().toString();
								String rawUsageInfo = MathematicaProjectModelManager.getProjectForIProject(project).getUsageForSymbol(currSymbol.trim());
								ICompletionProposal temp = null;
								if (rawUsageInfo != null) {
									// Inserts the whole symbol at the caret with a replacement
									// length of 0, and the cursor ends after it; the display
									// string names the format after " - ".
									temp = new FormattingCompletionProposal(currSymbol, offset, 0, currSymbol.length(), null, currSymbol + " - " + formatName, rawUsageInfo);
								} else {
									temp = new CompletionProposal(currSymbol, offset, 0, currSymbol.length(), null, currSymbol + " - " + formatName, null, "Symbol from the " + formatName + " format");
								}
								dseSymbolProposals.add(temp);
							}
							Map autoCompletions = FilenameToSymbols.getAutoCompletionsOfDSEsInFile(currFileName);
							Iterator iterator1 = autoCompletions.keySet().iterator();
							while (iterator1.hasNext()) {
								String currFormatName = iterator1.next().toString();
								if(formatName.equals(currFormatName)) {
									Set completions = (Set) autoCompletions.get(currFormatName);
									Iterator completionIterator = completions.iterator();
									while(completionIterator.hasNext()) {
										String currAutoComplete = completionIterator.next().toString();
										dseAutoCompletionProposals.add(
												new CompletionProposal(currAutoComplete, offset, 0, 
														currAutoComplete.length(), 
														imageCache_.get("icons/template_func.gif"), 
														currAutoComplete + " - " + formatName, null, 
														"AutoComplete" + formatName));
									}
								}
							}
							// Both addAll calls use the same index, so the second call's symbol
							// proposals end up in front of the auto-completion proposals.
							propList.addAll(locals.size(), dseAutoCompletionProposals);
							propList.addAll(locals.size(), dseSymbolProposals);

						}						
					}
				}
			}
		}
	}
	
	/**
	 * Reads the "enableEnhancedAutoComplete" flag from the plugin preference store.
	 */
	private boolean checkSettingAdvancedComplete() {
		IPreferenceStore meetPrefs;
		meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		return meetPrefs.getBoolean("enableEnhancedAutoComplete");
	}

	/**
	 * Letters and digits (Character.isLetter and isDigit, so non-ASCII letters count too), the
	 * backquote context separator and '$' all belong to a symbol; any other character ends the
	 * backward prefix scan.
	 */
	protected boolean isSymbolCharacter(char currChar) {
		if (Character.isLetter(currChar) || Character.isDigit(currChar) || currChar =='`' || 
				currChar == '$') {
			return true;
		}
		return false;
	}

	/**
	 * Takes a model, offset and prefix, finds package completions and packagescope completions
	 * @param model
	 * @param project
	 * @param prefix
	 * @param offset
	 * @param doc
	 */
	@SuppressWarnings("unchecked")
	private List<ICompletionProposal> findProposalsForPrefix(
			MathematicaSourceModel model, IProject project, String prefix, int offset, IDocument doc) {
		// Works in stages that reuse one AutoCompleteList: local function heads, project symbols
		// by short name, then package names and system symbols. Every list is sorted before it is
		// set into the list. The results then become three groups of proposals in this order:
		// local and project symbols with usage info, packages with the package icon, then system
		// symbols sorted by template priority.
		List<ICompletionProposal> retVal = null;
		
			System.currentTimeMillis();
			
			HashSet<String> localSymbols = new HashSet<String>();
			
			// find all the local symbols BOTH private and public from this package.
			if(model != null) {
				if(model.isPackage()) {
					Package p = (Package) model.getPackage().get(0);
					
					// Each function definition adds its head name; the HashSet collapses several
					// definitions of the same function into one entry.
					List funcs = model.getAllExpressionsWith(FunctionDefinition.FUNCTION_PREDICATE);
					Iterator iter = funcs.iterator();
					while(iter.hasNext()) {
						Expression currExpr = (Expression) iter.next();
						FunctionDefinition func = new FunctionDefinition(currExpr);
						
						localSymbols.add(func.getFunctionHeadName());
					}
				} 
			}
			List<String> localSymbolsList = new ArrayList<String>(localSymbols);
			Collections.sort(localSymbolsList);
			
			IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
			// A single preference drives both behaviours: when lower-case and camel-case
			// completion is on, prefix matching is case-insensitive and camel-case matches are
			// also added.
			boolean caseSensitive = !meetPrefs.getBoolean("editor.autocomplete.lowerCaseAndCamelCaseCompletion");
			AutoCompleteList autoComplete = new AutoCompleteList(caseSensitive);
			autoComplete.setElements(localSymbolsList);
			List prefixCompletions = new ArrayList<String>();
			prefixCompletions.addAll(autoComplete.getElementsForPrefix(prefix));
			
			boolean camelCaseCompletion = meetPrefs.getBoolean("editor.autocomplete.lowerCaseAndCamelCaseCompletion");
			if(camelCaseCompletion) {
				List<String> camelCaseSymbolCompletions = camelCaseCompletions(prefix, localSymbolsList);
				
				// Avoid having duplicate completions
				camelCaseSymbolCompletions.removeAll(prefixCompletions);
				prefixCompletions.addAll(camelCaseSymbolCompletions);
			}

			// Add the project symbols in, if we can
			if(model != null) {
				// Project symbols are reduced to their short names, without context, before
				// matching against the prefix.
				List tmp = MathematicaProjectModelManager.getProjectForIProject(project).getAllKnownSymbols(model);
				List<String> completions = new ArrayList<String>(tmp.size());
				Iterator iterator = tmp.iterator();
				while (iterator.hasNext()) {
					QualifiedSymbolName qname = (QualifiedSymbolName) iterator.next();
					completions.add(qname.getShortname());
				}
				Collections.sort(completions);
				autoComplete.setElements(completions);
				prefixCompletions.addAll(autoComplete.getElementsForPrefix(prefix));
				
				// Camel-case matches for project symbols are appended without removing those
				// already found by prefix.
				if(camelCaseCompletion) {
					List<String> camelCaseCompletions = camelCaseCompletions(prefix, completions);
					prefixCompletions.addAll(camelCaseCompletions);
				}
			}

			//now find all the packages using qualified symbol names, flatten
			List packages = new ArrayList<String>();
			if (model != null) {
				List<String> completions = new ArrayList<String>(MathematicaProjectModelManager.getProjectForIProject(project).getAllKnownPackageNames());
				Collections.sort(completions);
				
				/*
				 * Now reset and efficiently find the element currently in the tree that match the current
				 * prefix
				 */
				autoComplete.setElements(completions);
				packages.addAll(autoComplete.getElementsForPrefix(prefix));
			}

			//must get all unqualified symbol names and then see how many match
			MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(project);
			// The system symbol list returned by the project model is sorted in place before it is
			// set into the list.
			List<String> systemSymbols = projectModel.getAllSystemSymbols();
			Collections.sort(systemSymbols);
			/*
			 * Reset and efficiently find the element currently in the tree that match the current
			 *                                       prefix
			 */
			autoComplete.setElements(systemSymbols);
			List symbolPrefixCompletionsRaw = autoComplete.getElementsForPrefix(prefix);	
			
			if(camelCaseCompletion) {
				List<String> camelCaseCompletions = camelCaseCompletions(prefix, projectModel.getAllSystemSymbols());

				// Avoid having duplicate completions
				camelCaseCompletions.removeAll(symbolPrefixCompletionsRaw);
				// Camel-case matches are appended after the plain prefix matches, with duplicates
				// removed first.
				symbolPrefixCompletionsRaw.addAll(camelCaseCompletions);
			}
			
			retVal = new ArrayList<ICompletionProposal>();

			addAdvancedProposals(model, project, prefix, offset, retVal,
					prefixCompletions, true, null);
			addAdvancedProposals(model, project, prefix, offset, retVal, packages, false, imageCache_.get("icons/outline/package.gif"));
			addStaticProposals(project, prefix, offset, retVal, symbolPrefixCompletionsRaw, doc, projectModel);
		
		return retVal;
	}
	
	/**
	 * Used by camelCaseCompletions to split names at each capital letter into the lower-case runs
	 * that follow it.
	 */
	Pattern UPPERCASE_REGEX = Pattern.compile( "[A-Z]" );
	Pattern notUpperCase = Pattern.compile( "[^A-Z]" );
	/**
	 * For a list of of symbol names, it tries to do a "Camel Case" match. For example,
	 * the prefix "FF" will match to FindFunction, FindFunctions, and FlexFocus, the prefix
	 * "FFu" will match to FindFunction and FindFunctions, but not FlexFocus.
	 * 
	 * @param prefix - the prefix entered by the user
	 * @param completions - list of symbols to check
	 * @return sublist of completions that match the prefix in a Camel Case manner
	 */
	private List<String> camelCaseCompletions(String prefix, List<String> completions) {
		// First both the prefix and each symbol are reduced to their capitals only, and the two
		// skeletons must be equal. When the prefix has more than one character but fewer than two
		// capitals, the symbol must start with the prefix minus its first character. Otherwise
		// both are split at capitals and each non-empty prefix run must start the symbol run at
		// the same index. For "FFu", the split gives ["", "", "u"]. Against FindFunction's ["",
		// "ind", "unction"] it matches, but against FlexFocus's ["", "lex", "ocus"] it does not.
		List<String> camelCompletions = new ArrayList<String>();

		String camelizedPrefix = prefix.replaceAll( "[^A-Z]", "" );
		
		// Check the list of completions
		symbols: for (Iterator<String> iterator = completions.iterator(); iterator.hasNext();) {
			// Make sure the camelized version is the same as the camelized prefix
			String currSymbol = iterator.next();
			String camelizedSymbol = currSymbol.replaceAll( "[^A-Z]", "" );
			if(camelizedSymbol.equals(camelizedPrefix)) {
				// Check to see if the substrings match.
				if( prefix.length() > 1 && camelizedPrefix.length() < 2 ){
					String lowercasePrefix = prefix.substring( 1 );
					
						if( !currSymbol.startsWith( lowercasePrefix ) )
							continue;
				}else{
				
				    String[] lowerPrefixSubstrings = UPPERCASE_REGEX.split( prefix );
				    String[] lowerCurrSymbolSubstrings = UPPERCASE_REGEX.split( currSymbol );
				    for( int i = 0; i < lowerPrefixSubstrings.length; i++ ){
					    if( lowerPrefixSubstrings[i].length() >= 1 &&
					    	i < lowerCurrSymbolSubstrings.length &&
					    	!lowerCurrSymbolSubstrings[i].startsWith( lowerPrefixSubstrings[i] ) ){
						
						    // Leaves the inner loop and moves on to the next symbol, so the failed
						    // symbol is not added.
						    continue symbols;
					    } 
				    } 
			    }
				
				// If everything passes, then its a match, and we add to the completions
				camelCompletions.add(currSymbol);
			}
		}

		
		return camelCompletions;
	}

	@SuppressWarnings("unchecked")
	private void addLocalVariablesProposals(MathematicaSourceModel model,
			String prefix, int offset, List<CompletionProposal> retVal, Image image) {
		
		// Only variables whose fRoot is the very same node (an identity check) as the root
		// expression at the caret are offered. Names must start with the prefix, matched
		// case-sensitively. Only the missing suffix is inserted at the caret; for example, the
		// prefix "cou" and the variable "counter" insert "nter". Nothing is added when no root
		// expression covers the offset.
		Expression rootExpressionForOffset = model.getRootExpressionForOffset(offset);
		List localVars = model.getLocalVariables();
		if (rootExpressionForOffset != null) {
			// Keyed by variable name, so a name recorded several times yields one proposal, the
			// last one put; the map's value order is unspecified.
			Map<String,CompletionProposal> locals = new HashMap<String, CompletionProposal>();
			for (Iterator iter = localVars.iterator(); iter.hasNext();) {
				VariableData currVar = (VariableData) iter.next();
				if (rootExpressionForOffset.getRootNode() == currVar.fRoot) {
					if (currVar.fOrigName.startsWith(prefix)) {
						String toInsert  = currVar.fOrigName.substring(prefix.length());
						locals.put(currVar.fOrigName,
							new CompletionProposal(toInsert, 
									offset, 
									0, 
									toInsert.length(), 
									image, 
									currVar.fOrigName, 
									null, 
									"Local Variable")
								);
					}
				}
			}
			retVal.addAll(locals.values());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addOptionsProposals(MathematicaSourceModel model,
			String prefix, int offset, IDocument doc, List<TemplateProposal> retVal, MathematicaProjectModel projectModel) {
		
        TemplateContextType templateContextType= MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
        TemplateContext templateContext= new DocumentTemplateContext(templateContextType, doc, offset, 0);

		Expression rootExpressionForOffset = model.getRootExpressionForOffset(offset);
		if (rootExpressionForOffset != null) {
			int [] sourceRange;
			Expression currElement = rootExpressionForOffset;
			// Drills down to the innermost element whose inclusive source range holds the caret.
			// Setting i to 0 restarts the scan at part 1 of the new element after the loop
			// increment, and the loop ends when no child contains the offset.
			for (int i=1;i<=currElement.length();i++) {
				Expression temp = currElement.part(i);
				sourceRange = temp.getSourceRange();
				if (sourceRange[0] <= offset && offset <= sourceRange[1]) {
					currElement = temp;
					i=0;
				}
			}

			String head = currElement.getHead();
			// Inside an Association or Collection, a "key -> value" entry template is offered in
			// addition to any options.
			if (head.equals("Association") || head.equals("Collection")) {
				Template template = new Template("Association",
						"Association entry", "",
						"${key} -> ${value}", true);

				TemplateProposal templateProp = 
					new TemplateProposal(template, templateContext, 
							new Region(offset, 0), null, 0);
				retVal.add(templateProp);
			}
			
			BaseFunctionTemplate template = null;
			FunctionTemplateManager funcMan = projectModel.getFunctionTemplateManager();
			// In a package file the template is looked up first under the head qualified by the
			// first package's name, then under the plain symbol.
			if (model.isPackage()) {
				List pkgs = model.getPackage();
				if (pkgs.size() > 0) {
					Package pkg = (Package) pkgs.get(0);
					template = funcMan.getTemplate(new QualifiedSymbolName(pkg.getPackageName(), head));
				}
				if (template == null) {
					template = funcMan.getTemplate(new MSymbol(head));
				}
			} else {
				template = funcMan.getTemplate(new MSymbol(head));
			}

			if (template != null) {
				List optionSymbols = template.getOptionSymbols();
				if (optionSymbols != null) {
					for(Iterator iter = optionSymbols.iterator(); iter.hasNext();) {
						String currOption = (String) iter.next();

						// Options are matched case-sensitively against the prefix, and only the
						// untyped remainder is inserted, followed by " -> ".
						if(currOption.startsWith(prefix)) {
							String toInsert  = currOption.substring(prefix.length());
							
							Template template2 = null;
							// offer the known values of the option when there are any
							if (MathematicaProjectModelManager.fOptionNamesToValues != null) {
								if (MathematicaProjectModelManager.fOptionNamesToValues.containsKey(currOption)) {
									// For an option that has known values, the right-hand side
									// becomes a template variable named opt_rhs_ plus the option
									// name instead of a bare cursor.
									template2 = new Template(currOption, "Option",
											"",
											toInsert + " -> ${opt_rhs_" + currOption + "} ${cursor}", true);
								}
							}
							

							if (template2 == null) {
								template2 = new Template(currOption, "Option",
									"",
									toInsert + " -> ${cursor}", true);
							}
							
							TemplateProposal templateProp = 
								new TemplateProposal(template2, templateContext, 
										new Region(offset, 0), null, 0);
							retVal.add(templateProp);					
						}
					}
				}
			}
		}
	}
	
	private void addAssociationProposal(int offset, IDocument doc, List<ICompletionProposal> retVal) {
        TemplateContextType templateContextType= MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
        TemplateContext templateContext= new DocumentTemplateContext(templateContextType, doc, offset, 0);

		// The template text starts with a space and closes with "|>", because "<|" is already in
		// the document before the caret.
		Template template = new Template("<| key -> value |>",
				"Association Literal", "",
				" ${key} -> ${value} |> ${cursor}", true);

		TemplateProposal templateProp = 
			new TemplateProposal(template, templateContext, 
					new Region(offset, 0), null, 0);
		retVal.add(0,templateProp);
	}
	
	// orders symbols by the priority of their function templates
	public class FunctionTemplateComparator implements Comparator {
		private MathematicaProjectModel fProjectModel;

		public FunctionTemplateComparator(MathematicaProjectModel projectModel) {
			fProjectModel  = projectModel;
		}

		// return > 0 if arg0 > arg1
		// return = 0 if arg0 == arg1
		// return < 0 if arg0 < arg1
		@Override
		public int compare(Object arg0, Object arg1) {
			// Symbols with no template, or with a priority of 0 or less, get 1000000 and sort
			// after every symbol with a positive priority. Lower numbers come first: priorities 5
			// and 10 give -5, so the priority-5 symbol is listed earlier.
			BaseFunctionTemplate first = fProjectModel.getFunctionTemplateManager().getTemplate(new MSymbol(arg0.toString()));
			BaseFunctionTemplate second = fProjectModel.getFunctionTemplateManager().getTemplate(new MSymbol(arg1.toString()));
			
			int firstPriority = 1000000;
			if (first != null && first.getPriority() > 0) {
				firstPriority = first.getPriority();
			}
			
			int secondPriority = 1000000;
			if (second != null && second.getPriority() > 0) {
				secondPriority = second.getPriority();
			}

			return firstPriority - secondPriority;
		}
	}
	
	@SuppressWarnings("serial")
	private void addStaticProposals(IProject project, String prefix, int offset,
			List<ICompletionProposal> retVal, List symbolPrefixCompletionsRaw, IDocument doc, MathematicaProjectModel projectModel) {
		// Copies the matches before sorting them by template priority. Collections.sort is stable,
		// so symbols of equal priority keep their incoming order.
		if (symbolPrefixCompletionsRaw.size() > 0) {
			List symbolPrefixCompletions = new ArrayList();
			symbolPrefixCompletions.addAll(symbolPrefixCompletionsRaw);
			// sort it by importance
			Collections.sort(symbolPrefixCompletions, new FunctionTemplateComparator(projectModel));
			TemplateContextType templateContextType = MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
			// The template context starts where the typed prefix starts, not at the caret.
			TemplateContext templateContext = new DocumentTemplateContext(templateContextType, doc, offset-prefix.length(), 0);
			
			for(Iterator iter = symbolPrefixCompletions.iterator(); iter.hasNext();) {
				String currentCompletionText = (String) iter.next();
				String toInsert  = currentCompletionText;
				
				ICompletionProposal temp = null;
				String rawUsageInfo = null;
				
				rawUsageInfo = MathematicaProjectModelManager.getProjectForIProject(project).getUsageForSymbol(currentCompletionText.trim());
				
				if(rawUsageInfo != null){
					// Replaces the typed prefix with the full name. For example, with the prefix
					// "Pl" and the caret at 10, characters 8 to 10 become "Plot" and the cursor
					// lands at 8 + 4 = 12.
					temp = new FormattingCompletionProposal(toInsert, offset - prefix.length(), prefix.length(), toInsert.length(), null, currentCompletionText, rawUsageInfo);
				}
				else {
					temp = new CompletionProposal(toInsert, offset - prefix.length(), 
							prefix.length(), 
							toInsert.length(), 
							null, 
							currentCompletionText, 
							null, 
							null);
				}
				retVal.add(temp);
				
				// second proposal, templates
				IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
				// When option display is on, each system symbol also gets call-template proposals;
				// the length check keeps the substring from being taken past the end of the name.
				if(meetPrefs.getBoolean("editor.autocomplete.showOptions") && currentCompletionText.length() >= prefix.length()) {
					String tmpCode = currentCompletionText.substring(prefix.length());
					addCustomizedSymbolTemplatesCompletions(offset, retVal, projectModel, templateContext, currentCompletionText, tmpCode, meetPrefs, rawUsageInfo);
				}
			}
		}
	}
	
	/**
	 * A completion proposal that keeps usage text raw and formats it through the outer processor_
	 * (width 50) only when the additional-info popup asks for it. It is an inner class, so it
	 * reads the enclosing processor's field.
	 */
	class FormattingCompletionProposal implements ICompletionProposal {
		/** The string to be inserted into the document. */
		private String fReplacementString;
		/** The replacement offset. */
		private int fReplacementOffset;
		/** The replacement length. */
		private int fReplacementLength;
		/** The cursor position after this proposal has been applied. */
		private int fCursorPosition;
		/** The image to be displayed in the completion proposal popup. */
		private Image fImage;
		/** The string used for display in the UI*/
		private String fDisplayString;
		/** The raw usage string. It will be formatted **/
		private String fRawUsage;

		/**
		 * Creates a new completion proposal. All fields are initialized based
		 * on the provided information.
		 *
		 * @param replacementString the actual string to be inserted into the document
		 * @param replacementOffset the offset of the text to be replaced
		 * @param replacementLength the length of the text to be replaced
		 * @param cursorPosition the position of the cursor following the insert
		 * relative to replacementOffset
		 * @param image the image to display for this proposal
		 * @param displayString the string to be displayed for the proposal
		 * @param rawUsage the usage text, formatted when it is shown
		 */
		public FormattingCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition, Image image, String displayString, String rawUsage) {
			fReplacementString = replacementString;
			fReplacementOffset = replacementOffset;
			fReplacementLength = replacementLength;
			fCursorPosition = cursorPosition;
			fImage = image;
			fDisplayString = displayString;
			// Null usage is stored as an empty string so trim() in getAdditionalProposalInfo
			// cannot fail.
			fRawUsage = rawUsage == null? "" : rawUsage;
		}

		/*
		 * @see ICompletionProposal#apply(IDocument)
		 */
		public void apply(IDocument document) {
			try {
				// A bad location is logged at INFO level and the document is left unchanged.
				document.replace(fReplacementOffset, fReplacementLength, fReplacementString);
			} catch (BadLocationException x) {
				MEETPlugin.log(IStatus.INFO, x.getMessage(), x);
			}
		}

		/*
		 * @see ICompletionProposal#getSelection(IDocument)
		 */
		public Point getSelection(IDocument document) {
			// The cursor position is relative to the replacement offset, and no text is selected
			// after applying.
			return new Point(fReplacementOffset + fCursorPosition, 0);
		}

		/*
		 * @see ICompletionProposal#getContextInformation()
		 */
		public IContextInformation getContextInformation() {
			return null;
		}

		/*
		 * @see ICompletionProposal#getImage()
		 */
		public Image getImage() {
			return fImage;
		}

		/*
		 * @see ICompletionProposal#getDisplayString()
		 */
		public String getDisplayString() {
			// When no display string is given, the inserted text is shown instead.
			if (fDisplayString != null)
				return fDisplayString;
			return fReplacementString;
		}

		@Override
		public String getAdditionalProposalInfo() {
			return  processor_ != null?processor_.format(fRawUsage.trim(), 50): fRawUsage;
		}
	}
	
	/**
	 * Builds call templates for a symbol that has a function template, one insertion per iterator
	 * form, or just one when there is no iterator. With at least one required argument, the text
	 * is "Name[${arg0}" plus ",${argN}" for each further required argument. At the slot just
	 * before minPos, each insertion gets its own iterator form instead. It closes with " ${}]"
	 * when optional arguments exist and " ]" otherwise. Without required arguments it is
	 * "Name[${}]". For example, "F" with a minimum and maximum of 2 and no iterator gives
	 * "F[${arg0},${arg1} ]${cursor}".
	 */
	private void addCustomizedSymbolTemplatesCompletions(int offset,
			List<ICompletionProposal> retVal,
			MathematicaProjectModel projectModel, TemplateContext templateContext, String currentCompletionText,
			String toInsert, IPreferenceStore meetPrefs, String rawUsageInfo) {
		FunctionTemplateManager funcMan = projectModel.getFunctionTemplateManager();
		BaseFunctionTemplate funcTemplate = funcMan.getTemplate(new MSymbol(currentCompletionText));
		List<StringBuffer> insertions = new ArrayList<StringBuffer>();
		if (funcTemplate != null) {
			IteratorSpec iteratorSpec = funcTemplate.getIteratorSpec();

			// Stays 1 when there is no iterator spec, when its type is null, or when the type is
			// not found among ITERATOR_TYPES.
			int completionCount = 1;
			MIterator [] iteratorImpl = null;
			if( iteratorSpec != null && iteratorSpec.getType() != null) {
				iteratorImpl = (MIterator[]) IteratorSpec.ITERATOR_TYPES.get(iteratorSpec.getType());
				if (iteratorImpl != null) {
					completionCount = iteratorImpl.length;
				}
			}

			int minArgCount = funcTemplate.getMinArgumentCount();
			int maxArgCount = funcTemplate.getMaxArgumentCount();
			if (minArgCount >= 1) {
				String tmpPrefix = currentCompletionText + "[${arg0}";
				for (int i=0;i<completionCount;i++) {
					insertions.add(new StringBuffer(tmpPrefix));
				}

				// simple case
				for (int argIndex=1;argIndex<minArgCount;argIndex++) {
					// The spec position is 1-based while argIndex counts from arg0, hence
					// minPos-1. Insertion i receives iterator form i.
					if (iteratorSpec != null && 
							(iteratorSpec.getMinPos()-1) == argIndex &&
							iteratorImpl != null) {

						// This is the case where we have an iterator spec
						for (int iteratorIndex=0;iteratorIndex<iteratorImpl.length;iteratorIndex++) {
							MIterator currIterator = iteratorImpl[iteratorIndex];
							insertions.get(iteratorIndex).append(", " + currIterator.fTemplate);
						}
					}
					else {
						for (Iterator iterator = insertions.iterator(); iterator
						.hasNext();) {
							StringBuffer currToInsert = (StringBuffer) iterator.next();
							currToInsert.append(",${arg" + argIndex + "}");
						}
					}
				}

				for (Iterator iterator = insertions.iterator(); iterator
				.hasNext();) {
					StringBuffer currToInsert = (StringBuffer) iterator.next();
					if (minArgCount != maxArgCount) {
						currToInsert.append(" ${}]");
					}
					else {
						currToInsert.append(" ]");
					}
				}
			}
			else {

				insertions.add(new StringBuffer(currentCompletionText + "[${}]"));
			}

			int iteratorImplIndex = 0;
			for (Iterator iterator = insertions.iterator(); iterator
			.hasNext();) {
				StringBuffer currInsertionText = (StringBuffer) iterator.next();
				String description = "Function";
				// Insertion i takes its description from iterator form i, and falls back to
				// "Function" once the forms run out or when there are none.
				if (iteratorImpl != null && iteratorImpl.length > iteratorImplIndex) {
					description = iteratorImpl[iteratorImplIndex].fUserFacingName;
				}
				Template template = new Template(currentCompletionText,
						description, "", currInsertionText.append("${cursor}").toString(), true);

				Region region = new Region(1, 2);
				FunctionTemplateProposal templateProp = 
					new FunctionTemplateProposal(template, templateContext, 
							region, imageCache_.get("icons/template_func.gif"), rawUsageInfo);
				retVal.add(templateProp);
				iteratorImplIndex++;
			}
		}
	}
	
	
	/**
	 * A template proposal that also carries the symbol's usage text, shown formatted through
	 * processor_ at width 50 in the additional-info popup; null usage becomes an empty string.
	 */
	class FunctionTemplateProposal extends TemplateProposal  {
		String fRawUsage = "";
		
		public FunctionTemplateProposal(Template template,
				TemplateContext context, IRegion region,
				Image image, String usage) {
			
			super(template, context, region, image);
			fRawUsage = usage == null ? "" : usage;
		}
		
		@Override
		public String getAdditionalProposalInfo() {
			return  processor_ != null?processor_.format(fRawUsage.trim(), 50): fRawUsage;
		}
	}
	
	/**
	 * Turns plain completion strings into proposals. Usage is looked up only when showusage is
	 * set, and with a model the model-aware lookup is used. Found usage is broken at 50
	 * characters, and the proposal then formats it again when it is displayed. Without usage, a
	 * plain CompletionProposal is used.
	 */
	private void addAdvancedProposals(MathematicaSourceModel model, IProject project, 
			String prefix, int offset,
			List<ICompletionProposal> retVal, List prefixCompletions, boolean showusage, Image icon) {
		if (prefixCompletions.size() > 0) {
			for(Iterator iter = prefixCompletions.iterator(); iter.hasNext();) {
				String currentCompletionText = (String) iter.next();
				String toInsert  = currentCompletionText;		
				// Advanced proposals that start with the prefix insert only the part that is still
				// missing, at the offset, without replacing anything. Any other completion, which
				// can come from camel-case or case-insensitive matching, replaces the typed prefix.
				int replaceOffset = offset - prefix.length();
				int replaceLength = prefix.length();
				// For example, a case-insensitive match "Plot" for the prefix "pl" does not start
				// with "pl", so the two typed characters at offset-2 are replaced by "Plot".
				if (currentCompletionText.startsWith(prefix)) {
					toInsert  = currentCompletionText.substring(prefix.length());
					replaceOffset = offset;
					replaceLength = 0;
				}
				
				ICompletionProposal temp = null;
				String usageInfo = null;
				
				if(showusage){
					if (model != null) {
						usageInfo = MathematicaProjectModelManager.getProjectForIProject(project).getUsageForSymbol(model, currentCompletionText.trim());
					}
					else {
						usageInfo = MathematicaProjectModelManager.getProjectForIProject(project).getUsageForSymbol(currentCompletionText.trim());
					}
				}
				
				if(usageInfo != null) {
					usageInfo = MathematicaUtils.breakLine(usageInfo, 50);
					temp = new FormattingCompletionProposal(toInsert, replaceOffset, replaceLength, toInsert.length(), icon, currentCompletionText, usageInfo);
				}
				else {
					temp = new CompletionProposal(toInsert, replaceOffset, replaceLength, toInsert.length(), icon, currentCompletionText, null, null);
				}
				retVal.add(temp);
				
			}
		}
	}
	
	/**
	 * Context information is not offered: this method, its activation characters, its validator
	 * and the error message all return null.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer,
			int offset) {
		return null;
	}

	/**
	 * Returns the same static array on every call: the letters, '$' and '|', so typing "<|" can
	 * trigger the association proposal.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return AUTO_ACTIVATION_CHARS;
	}
	
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
