/*
 * Configures the Eclipse source viewer for Mathematica text, which is split into a default
 * partition, a comment partition and a string partition. Each partition gets its own coloring
 * scanner, and the configuration also supplies content assist, auto-indent, hovers, hyperlinks and
 * double-click handling. When the editor has a real source model, getPresentationReconciler
 * registers an inner damager-repairer as a model change listener. On each model change that
 * repairer rebuilds the private-symbol table and, if local-variable coloring is on, recolors the
 * changed lines on the SWT display thread through syncExec. colorLocalVariables_ is loaded from
 * preferences only inside getContentAssistant, so it stays false until the viewer has asked for a
 * content assistant.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.autoindent.MathematicaAutoIndentStrategy;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.EmptySourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelRegion;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceModelChangeEventListener;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.loggers.EditorLogger;
import com.fenvetra.eclipse.MEET.loggers.LocalVariableLogger;
import com.fenvetra.eclipse.MEET.loggers.SynchronizationLogger;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * This class defines most of the configuration for the source viewer that MEET uses
 * to edit Mathematica code.
 * 
 */
public class MathematicaConfiguration extends SourceViewerConfiguration {
	private MathematicaScanner tagScanner;
	/**
	 * Editor being configured; it supplies preferences, adapters, the document, the logger and the
	 * live source viewer, so it must be non-null when the constructor runs.
	 */
	private MathematicaSourceEditor editor_;
	/**
	 * Taken from the editor and possibly null; it is tested with instanceof against
	 * LocalVariableLogger and SynchronizationLogger before each diagnostic call.
	 */
	EditorLogger logger_; 

	private ImageCache imageCache_;
	private ClickStrategy clickStrategy_;
	
	/**
	 * Created lazily and shared, so the text hover and the annotation hover are the same HoverInfo
	 * object.
	 */
	private HoverInfo hoverInfo_ = null;

	/**
	 * Static, so every new configuration overwrites it and all instances use the color manager
	 * passed in last.
	 */
	protected static ColorManager colorManager;

	/**
	 * Assigned by getPresentationReconciler; createMultiplePresentation reads its partitioning and
	 * repairers, so that method only works after the reconciler has been built.
	 */
	PresentationReconciler reconciler_;
	/**
	 * Gates local-variable coloring in both createPresentation and modelChanged; its value comes
	 * from getContentAssistant.
	 */
	private boolean colorLocalVariables_;

	/**
	 * Set only while building the reconciler for a non-empty model; when false, model changes
	 * leave the symbol table as it is.
	 */
	private boolean fColorPrivateSymbols;
	/**
	 * Constructs a new MathematicaConfiguration object
	 * @param colorMan a reference to the global syntax colorer
	 * @param imageCache a reference to the application-wide image cache
	 * @param editor a reference to the editor that this configuration edits.
	 * @param clickStrategy a delegate for the double clicking behaviour of the editor
	 */
	public MathematicaConfiguration(ColorManager colorMan, ImageCache imageCache, MathematicaSourceEditor editor, ClickStrategy clickStrategy) {
		super();

		colorManager = colorMan;
		imageCache_ = imageCache;
		editor_ = editor;
		clickStrategy_ = clickStrategy;

		colorLocalVariables_ = false; // if the preference is set to true, it will be set later
		// Dereferences the editor, so a null editor fails here.
		logger_ = editor_.getEditLogger();
	}

	/**
	 * Tells the caller what types of document partions this configuration can edit.
	 * @param sourceViewer a reference to the source viewer that this object configures
	 * @return a string array, containing the contet type names that this can edit.
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These names must match the partition types the document partitioner produces and the
		// types given to setDamager and setRepairer below; a partition with an unlisted type gets
		// no coloring.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE,
				"__mathematica_comment",
				"__mathematica_string" };
	}
	
	/**
	 * Returns the shared double click strategy.
	 */
	@Override
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		return clickStrategy_;	
	}


	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		
		// Reading this preference here is a side effect that the damager-repairer depends on.
		colorLocalVariables_ = meetPrefs.getBoolean("editor.local_variable.color");
		boolean autoComplete = meetPrefs.getBoolean("enableAutoComplete");
		boolean autoActivation = meetPrefs.getBoolean("com.fenvetra.eclipse.editor.autocomplete.autoActivation");
			
		if (autoComplete)  {
			ContentAssistant assistant = new ContentAssistant();
			assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
			// Registered only for the default content type, so no proposals appear inside comments
			// or strings.
			assistant.setContentAssistProcessor(new MathematicaContentProcessor(editor_, imageCache_),
					IDocument.DEFAULT_CONTENT_TYPE);
			assistant.setAutoActivationDelay(400);
			assistant.enableAutoActivation(autoActivation);
			assistant.enableAutoInsert(true);
			return assistant;
		}
		
		
		// A null assistant turns content assist off when the enableAutoComplete preference is
		// false.
		return null;
	}

	/**
	 * Enables auto indentaion
	 */
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		IPreferenceStore store = editor_.getPreferences();
		int tabwidth = store.getInt("tabWidth");
		
		// Code partitions get the Mathematica indenter with the configured tab width; comment and
		// string partitions get the platform strategy, which copies the previous line's
		// indentation.
		IAutoEditStrategy strategy = (IDocument.DEFAULT_CONTENT_TYPE
				.equals(contentType) ? new MathematicaAutoIndentStrategy(
				tabwidth) : new DefaultIndentLineAutoEditStrategy());

		return new IAutoEditStrategy[] { strategy };
	}
	
	/**
	 * Defines what kind of output should be created when each type of document partition is
	 * reconciled
	 */
	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {

		// Either adapter may come back null; with a null or EmptySourceModel the default partition
		// ends up with no damager or repairer and is left uncolored.
		MathematicaSourceModel model = (MathematicaSourceModel) editor_.getAdapter(MathematicaSourceModel.class);
		MathematicaProjectModel projmodel = (MathematicaProjectModel) editor_.getAdapter(MathematicaProjectModel.class);
		String fileName = null;
		// fileName stays null unless the project DSE option is on and the input is a workspace
		// file; both scanners receive that null unchanged.
		if (editor_ != null && ExtraPreferencesPage.isProjectDSETurnedOn()) {
			IEditorInput editorInput= editor_.getEditorInput();
			if (editorInput instanceof IFileEditorInput) {	
				IFileEditorInput fileInput= (IFileEditorInput) editorInput;
				IFile file= fileInput.getFile();			
				if (file != null) {
					fileName = file.getFullPath().toPortableString();
				}
			}
		}
		reconciler_ = new PresentationReconciler();

		// A single object serves as both damager and repairer for its partition type.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
				new MathematicaCommentScanner(colorManager));
		reconciler_.setDamager(dr, "__mathematica_comment");
		reconciler_.setRepairer(dr, "__mathematica_comment");


		// With the DSE option on, strings also highlight known symbol names; otherwise they are
		// colored uniformly as literals.
		if (ExtraPreferencesPage.isProjectDSETurnedOn()) {
			dr = new DefaultDamagerRepairer(new KeywordColoringStringScanner(colorManager, fileName));
		}
		else {
			dr = new DefaultDamagerRepairer(new StringScanner(colorManager));
		}
		reconciler_.setDamager(dr, "__mathematica_string");
		reconciler_.setRepairer(dr, "__mathematica_string");
		
		if (model != null) {
		    if( !(model instanceof EmptySourceModel) ) {
				MEETDamagerRepairer textRepairer = new MEETDamagerRepairer(
					new MathematicaScanner(colorManager, projmodel, model, fileName));
				
				IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		        fColorPrivateSymbols = meetPrefs.getBoolean("private.symbol.coloring");
				if( fColorPrivateSymbols ) {
					// Seeds the symbol table once; later updates arrive through modelChanged.
					textRepairer.updateSymbolTable(model);
				}
				
				reconciler_.setDamager(textRepairer, IDocument.DEFAULT_CONTENT_TYPE);
				reconciler_.setRepairer(textRepairer, IDocument.DEFAULT_CONTENT_TYPE);
				// Each call to this method registers another repairer with the model, and every
				// registered repairer reacts to change events.
				model.addChangeEventListener(textRepairer);
		    }
		}
		
		return reconciler_;
	}

	/**
     * Returns the shared hover object, creating it on first use.
     */
	public ITextHover getTextHover( final ISourceViewer sourceViewer, final String contentType ) {
        // Created on first use and then reused, whichever hover method is called first.
        if (hoverInfo_ == null) {
                hoverInfo_ = new HoverInfo( editor_ );
        }
        
        return hoverInfo_;
	}
	
    public IAnnotationHover getAnnotationHover( final ISourceViewer sourceViewer ) {
        if ( hoverInfo_ != null ) {
            return hoverInfo_;
        }
        hoverInfo_ = new HoverInfo( editor_ );
        return hoverInfo_; 
    }

    
    
    @Override
    public IHyperlinkDetector[] getHyperlinkDetectors( final ISourceViewer sourceViewer ) {
        // A new detector is created on every call.
        return new IHyperlinkDetector[] { new MHyperlinkDetector( editor_ ) };
    }

	/**
	 * Handles syntax coloring for string partitions.
	 */
	class StringScanner extends RuleBasedScanner
	{

		/**
		 * Colors the whole partition as a string literal. The MultiLineRule uses backslash as its
		 * escape, so \" does not close the string, and it ends the match at end of input. The
		 * default token is the same string token, so text that no rule matches still gets the
		 * string color.
		 */
		public StringScanner(ColorManager manager)
		{
			IToken stringToken = new Token(new TextAttribute(manager.getColor(IMathematicaColorConstants.STRING_LITERAL)));
			List rules = new ArrayList();

			rules.add(new MultiLineRule("\"", "\"", stringToken, '\\', true));

			IRule[] result = new IRule[rules.size()];
			rules.toArray(result);
			setRules(result);
			setDefaultReturnToken(stringToken);
		}
	}
	
	/**
	 * String scanner that tries a keyword rule before the literal rule. A string whose text is a
	 * symbol recorded for this file gets the public-symbol color; anything else falls through to
	 * the plain string coloring.
	 */
	class KeywordColoringStringScanner extends RuleBasedScanner
	{

		private KeywordRule fKeywordRule;

		public KeywordColoringStringScanner(ColorManager manager, String file)
		{
			IToken stringToken = new Token(new TextAttribute(manager.getColor(IMathematicaColorConstants.STRING_LITERAL)));
			IToken keywordStringToken = new Token(new TextAttribute(manager.getColor(IMathematicaColorConstants.PUBLIC_NON_SYSTEM_SYMBOL)));
			List rules = new ArrayList();

			// With Token.UNDEFINED as the default, a word not in the keyword set is unread, and
			// scanning continues with the MultiLineRule.
			fKeywordRule= new KeywordRule(new KeywordStringWordDetector(file), Token.UNDEFINED);
			
			Set prepStrings = new HashSet();
			// Each map value is itself a collection of symbols; all of them are flattened into one
			// set of their toString forms.
			Collection keySet = FilenameToSymbols.getSymbolsOfDSEsInFile(file).values();
			Iterator formatIterator = keySet.iterator();
			while (formatIterator.hasNext()) {
				Collection col = (Collection) formatIterator.next();
				Iterator symbolIterator = col.iterator();
				while (symbolIterator.hasNext()) {
					String sym = symbolIterator.next().toString();
					prepStrings.add(sym);
				}
			}
			
			fKeywordRule.setKeywords(prepStrings, keywordStringToken);
			rules.add(fKeywordRule);

			rules.add(new MultiLineRule("\"", "\"", stringToken, '\\', true));

			IRule[] result = new IRule[rules.size()];
			rules.toArray(result);
			setRules(result);
			setDefaultReturnToken(stringToken);
		}
		
		/**
		 * Subclass that exposes WordRule's protected word map so a whole collection of keywords
		 * can be loaded in one call.
		 */
		class KeywordRule extends WordRule {
			
			public KeywordRule(IWordDetector det, IToken tok) {
				super(det, tok);
			}
			
			public void setKeywords(Collection coll, IToken tok) {
				// Words are added only when the map size differs from the collection size. For a
				// new rule the map is empty, so three symbols give sizes 0 and 3 and all three are
				// added. An empty collection adds nothing.
				if (fWords != null) {
					if (fWords.size() != coll.size()) {
						for (Iterator iterator = coll.iterator(); iterator.hasNext();) {
							Object object = iterator.next();
							if (object != null)
								fWords.put(object.toString(), tok);
						}
					}
				}
			}
			
		}
		
		/**
		 * A word starts only at a double quote and, because every character counts as a word part,
		 * runs to the end of the scanned range. A keyword therefore matches only when the rest of
		 * the partition, quotes included, equals a stored symbol.
		 */
		class KeywordStringWordDetector implements IWordDetector {

			String fFilename;

			public KeywordStringWordDetector(String filename) {
				fFilename = filename;
			}

			public boolean isWordPart(char c) {
				return true;
			}

			public boolean isWordStart(char c) {
				if (c == '"')
					return true;
				else
					return false;	
			}
			
		}
		
		
	}

	/**
	 * A damager-repairer class for performing more fine-grained syntax highlighting than
	 * the DefaultDamagerRepairer can support. 
	 */
	class MEETDamagerRepairer extends DefaultDamagerRepairer implements
			SourceModelChangeEventListener {
		/**
		 * Taken from the editor's document provider when the repairer is constructed; every later
		 * line and partition lookup uses this document.
		 */
		IDocument document_;
		MathematicaScanner scanner_;

		public MEETDamagerRepairer(ITokenScanner scanner) {
			super(scanner);
			// The cast means this repairer must be built with a MathematicaScanner.
			scanner_ = (MathematicaScanner) scanner;

			document_ = editor_.getDocumentProvider().getDocument(
					editor_.getEditorInput());
		}
	
		/**
		 * Before creatig the presentation for the given partition, we need to prepare the 
		 * underlying scanner to handle that partition, using its own logic. This insures 
		 * that every scanner in the UI thread has its listing of local variables set
		 * appropriate to the current region of the document.
		 */
		public void createPresentation(TextPresentation presentation,
				ITypedRegion region) {

			if (logger_ != null && logger_ instanceof LocalVariableLogger) {
				((LocalVariableLogger) logger_).addUIPresentation(region);
				
			}
			// Holding the scanner's lock keeps startScan's per-region setup and the token scan
			// together, so a concurrent scan cannot swap the scanner's local-variable state
			// midway.
			Object lockObj = scanner_.getLockObject();
			synchronized (lockObj) {
				System.currentTimeMillis();

				scanner_.startScan( region, colorLocalVariables_ );

				// Do the rest of the work to format the text
				super.createPresentation(presentation, region);

				System.currentTimeMillis();
			}
		}

		/**
		 * Creates a presentation for the given modelRegion. Better than the default, the 
		 * created presentation will only applied to the given model's ranges (rather than
		 * the whole document.
		 */
		 TextPresentation createMultiplePresentation(ModelRegion reg, int length, int offset) {
			if (reg != null) {
				if (!reg.getRedraw())
					return null;
				else {
					length= reg.getLength();
					offset= reg.getOffset();
				}
			}
			
			//Need to find the line breaks
			try {
				IRegion lineReg = null;
				int docLen = document_.getLength();
				if ((offset+length)>docLen)
					length = docLen-offset;
				// For several lines the end is taken from the last covered line, lineNum +
				// numOfLines - 1; the line delimiter is excluded.
				int numOfLines = document_.getNumberOfLines(offset, length);
				if (numOfLines == 1) {
					lineReg = document_.getLineInformationOfOffset(offset);
					offset = lineReg.getOffset();
				}
				else {
					int lineNum = document_.getLineOfOffset(offset);
					lineReg = document_.getLineInformationOfOffset(offset);
					offset = lineReg.getOffset();
					lineReg = document_.getLineInformation(lineNum+numOfLines-1);		
				}
				
				int end = lineReg.getLength()+lineReg.getOffset();
				length = end-offset;
				if (length <0)
					length = 0;
			} catch (BadLocationException e) {
				return null;
			}
			ITypedRegion region = new TypedRegion(offset, length, IDocument.DEFAULT_CONTENT_TYPE); 

			if (logger_ != null && logger_ instanceof LocalVariableLogger) {
				((LocalVariableLogger) logger_).addModelPresentation(region);
			}
			// The presentation's extent is the widened region; 1000 is the initial capacity of its
			// style-range list.
			TextPresentation presentation = new TextPresentation(region, 1000);
			System.currentTimeMillis();
			
			
			try {
				// Splits the widened range back into partitions and hands each one to the repairer
				// registered for its type. Comments and strings inside the range keep their own
				// coloring, and types with no repairer are skipped.
				ITypedRegion[] partitioning = TextUtilities
						.computePartitioning(document_,
								reconciler_.getDocumentPartitioning(), region
										.getOffset(), region.getLength(), false);
				for (int i = 0; i < partitioning.length; i++) {
					ITypedRegion r = partitioning[i];
					IPresentationRepairer repairer = reconciler_
							.getRepairer(r.getType());
					if (repairer != null) {
						repairer.createPresentation(presentation, r);
					}
				}
				
			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
			System.currentTimeMillis();
			return presentation;
		}

		void createApplyPresentation(ModelChangeEvent e) {

			int offset = e.getMinOffset();
			int length = e.getMaxLength();

			// checkVars returns the region that needs redrawing, or null when nothing does.
			ModelRegion reg = e.getSource().checkVars(offset, length);
		
			// A dirty model forces a redraw of the whole event range, whatever checkVars returned.
			if (e.getModelDirty()) {
				reg = new ModelRegion(offset, length, true);
			} else if (reg == null)
				return;

			PresentationChangeCreator creator = new PresentationChangeCreator(reg, offset, length);
			Display curr = Display.getDefault();
			// syncExec blocks the notifying thread until the presentation has been rebuilt and
			// applied on the display thread, which owns the text widget.
			curr.syncExec(creator);
		}
		
		/**
		 * Builds a fresh set of top-level names and replaces the scanner's table. Compound
		 * expressions are unwrapped first. A function definition adds its head name, and a Set
		 * with at least one part adds the text of part 1, so x = 5 adds "x".
		 */
		public void updateSymbolTable(MathematicaSourceModel model) {
			Set symTable = new HashSet();
			// Build up the symbol table based on the source model
			List allRootExpressions = model.getAllRootExpressions();
			for (Iterator iterator = allRootExpressions.iterator(); iterator.hasNext();) {
				Expression currExpr = Expression.skipCompoundExpression((Expression)iterator.next());
				if ( currExpr.isA( FunctionDefinition.FUNCTION_PREDICATE ) ) {
					FunctionDefinition fd = new FunctionDefinition( currExpr );
					symTable.add( fd.getFunctionHeadName() );
				} else if ( "Set".equals( currExpr.getHead() ) && currExpr.length() > 0 ) {
					symTable.add( currExpr.part( 1 ).toString() );
				}							
			} 						
			scanner_.setSymbolTable(symTable);
			
		}

		/**
		 * The symbol table is refreshed whenever private-symbol coloring is on, but lines are
		 * recolored only when local-variable coloring is also on.
		 */
		public void modelChanged(ModelChangeEvent e) {
			
			if( fColorPrivateSymbols ) {
				// update symbol table for coloring
				updateSymbolTable( e.getSource() );
			}
			if (!colorLocalVariables_)
				return;

			if (logger_ != null && logger_ instanceof SynchronizationLogger) {
				((SynchronizationLogger) logger_).addText("Starting Model Changed");
			}
			createApplyPresentation(e);
			if (logger_ != null && logger_ instanceof SynchronizationLogger) {
				((SynchronizationLogger) logger_).addText("Ending Model Changed\n");
			}

		}

		public String getName() {
			return "SyntaxColorer";
		}

		/**
		 * A utility class that allows for the recalculation of a text partion to occur on the SWT thread.
		 */
		class PresentationChangeCreator implements Runnable {
			ModelRegion fRegion;
			int fOffset;
			int fLength;
			
			PresentationChangeCreator(ModelRegion reg, int offset, int length) {
				fRegion = reg;
				fOffset = offset;
				fLength = length;
			}
			
			public void run() {
				if (logger_ != null && logger_ instanceof SynchronizationLogger) {
					((SynchronizationLogger) logger_).addText("Starting Presentation Change");
				}
				TextPresentation presentation = createMultiplePresentation(fRegion, fOffset, fLength);
				ISourceViewer viewer = editor_.getEditorSourceViewer();
				if (viewer != null) {
					viewer.changeTextPresentation(presentation, true);
				}
				if (logger_ != null && logger_ instanceof SynchronizationLogger) {
					((SynchronizationLogger) logger_).addText("Ending Presentation Change");
				}
			}
		
		}
		
		/**
		 * Applies an already computed presentation to the editor's viewer when run.
		 */
		class PresentationChange implements Runnable {
			TextPresentation presentation_; 
			PresentationChange(TextPresentation presentation) {
				presentation_ = presentation;
			}
			public void run() {
				ISourceViewer viewer = editor_.getEditorSourceViewer();
				if (viewer != null) {
					viewer.changeTextPresentation(
							presentation_, true);
				}
			}
		}
	}
}
