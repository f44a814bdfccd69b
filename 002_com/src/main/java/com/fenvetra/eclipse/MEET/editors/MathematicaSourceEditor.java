/*
 * Provides a Wolfram Language source editor on top of the Eclipse text editor. It picks a document
 * provider from the kind of input, then wires in bracket matching, folding through projection
 * support, decorators, quick assist, expression-navigation actions and click handling. Live
 * occurrence marking works through a background job: the cursor handler stores a pending symbol
 * under a shared lock, and the job consumes it on the UI thread and swaps annotations. Setup runs
 * in order: the constructor, then createSourceViewer, which builds the decorators, then
 * createPartControl, which installs projection and hands the decorators over. When a workspace
 * file input does not exist, a form lets the user pick a local file instead.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.HelpLookup;
import com.fenvetra.eclipse.MEET.actions.MatchingAction;
import com.fenvetra.eclipse.MEET.actions.MoveExprAction;
import com.fenvetra.eclipse.MEET.actions.QuickFixAction;
import com.fenvetra.eclipse.MEET.builders.ProjectModelBuilder;
import com.fenvetra.eclipse.MEET.editors.decorators.DecoratorManager;
import com.fenvetra.eclipse.MEET.editors.decorators.FoldingDecorator;
import com.fenvetra.eclipse.MEET.editors.decorators.FormatStyledCommentsDecorator;
import com.fenvetra.eclipse.MEET.editors.decorators.ProblemMarkerDecorator;
import com.fenvetra.eclipse.MEET.editors.decorators.TodoDecorator;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistContentProcessor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.loggers.EditorLogger;
import com.fenvetra.eclipse.MEET.loggers.LocalVariableLogger;
import com.fenvetra.eclipse.MEET.loggers.SynchronizationLogger;
import com.fenvetra.eclipse.MEET.outline.SourceModelOutlinePage;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ICharacterPairMatcher;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Our class for editing Mathematica source code.
 */
public class MathematicaSourceEditor extends TextEditor 
{
    /**
     * Shared colour manager, fetched in the constructor and passed into the viewer configuration.
     */
    private ColorManager colorManager;

    /**
     * Action id that rulerContextMenuAboutToShow adds to the ruler's context menu.
     */
    private static final String ACTION_ID_RULER_BREAKPOINT = 
    	"RulerDoubleClick";

    /**
     * Serves both as the key the content assist action is registered under and as its command
     * definition id.
     */
    public static final String CONTENTASSIST_PROPOSAL_ID = 
    	"com.fenvetra.eclipse.MEET.ContentAssistProposal"; 
    
    private static final String CONTENT_ASSIST_ACTION_PREFIX = 
    	"content.assist.action."; 

    /**
     * Created lazily by getAdapter and reused afterwards; doSave pushes an update to it when it is
     * an Observer.
     */
    protected SourceModelOutlinePage fOutlinePage;

    /**
     * Pixel step for the source attachment form's horizontal scroll bar; the page step is the
     * client width minus this.
     */
    private static final int HORIZONTAL_SCROLL_INCREMENT = 10;
    /**
     * Pixel step for the vertical scroll bar; the page step is the client height minus this.
     */
    private static final int VERTICAL_SCROLL_INCREMENT = 10; 
    /**
     * Control of the "source not found" form; it is non-null only while that form exists and is
     * disposed when a file is chosen or the form is rebuilt.
     */
    private Control fSourceAttachmentForm;
    /**
     * Switches the editor area between the viewer composite and the source attachment form by
     * changing topControl.
     */
    private StackLayout fStackLayout; 
    /**
     * Parent composite of the stack; set only when createPartControl builds the attachment form.
     */
    private Composite fParent; 
    /**
     * Holds the real text viewer under the stack layout, so setFileAsInput can bring it back to
     * the top.
     */
    private Composite fViewerComposite;
    /**
     * Read once in the constructor, so changing the preference later does not affect editors that
     * are already open.
     */
    private boolean liveMarkOccurences; 
    // MarkOccurrencesJob is an inner class of this class.
    private MarkOccurrencesJob eventJob_; 
    /**
     * Background job that marks every occurrence of one symbol. It keeps only the latest pending
     * symbol; run moves to the UI thread with syncExec, takes the symbol under the lock, then
     * removes old marks and adds new ones.
     */
    public class MarkOccurrencesJob extends Job {

        public MarkOccurrencesJob() {
            // Job name shown in progress reporting.
            super("Mark Occurrences background Job.");
        }

        /**
         * Pending symbol, or null when nothing is pending or a run has already taken it;
         * handleCursorPositionChanged checks it under the lock to decide whether to cancel.
         */
        private String symbol_; 

        public void setSymbol(String symbol){
            this.symbol_ = symbol; 
        }
        
        /**
         * Returns OK on every path: when there is no viewer, widget or display, and also when the
         * marking fails, because failures are logged inside. syncExec blocks the job thread until
         * the UI work finishes.
         */
        protected IStatus run(IProgressMonitor monitor){
            final ISourceViewer viewer = getSourceViewer(); 
            if (viewer != null){
                final StyledText textWidget = viewer.getTextWidget();
                if (textWidget != null) {
                    Display display = textWidget.getDisplay();
                    if (display != null) {
                        display.syncExec(new Runnable() {
                            public void run() {
                                String symbol =null ; 

                                // Reading and clearing under the lock means each scheduled symbol
                                // is processed at most once; a later run sees the newer symbol or
                                // null.
                                synchronized(markOccurencesEventLock_){ 
                                    symbol = MarkOccurrencesJob.this.symbol_; 
                                    MarkOccurrencesJob.this.symbol_ = null; 
                                } 
                                
                                // Null means an earlier run already consumed the symbol, so this
                                // run does nothing.
                                if (symbol != null){
                                    try {
                                        long timeHere = System.currentTimeMillis();
                                        // Asking for the source model gives the document's own
                                        // model, or a newly built one for other documents; any
                                        // other result abandons the run.
                                        final Object tempModel = MathematicaSourceEditor.this.getAdapter(MathematicaSourceModel.class);
                                        if (!(tempModel instanceof MathematicaSourceModel)){
                                            return; 
                                        }
                                        // The annotation model is fetched fresh for the current
                                        // input on each run, so input switches are followed.
                                        IAnnotationModel annotationModel = getDocumentProvider().getAnnotationModel(getEditorInput());
                                        IAnnotationModelExtension annotationModelExtension = (IAnnotationModelExtension)annotationModel;
                                        if (annotationModel != null){
                                            final IDocument doc = getDocumentProvider().getDocument(getEditorInput()); 
                                            // Captured once and used to clip new positions so they
                                            // never run past the end of the document.
                                            final int docLength = doc.getLength(); 
                                            final List annotationsToRemove = new ArrayList(); 
                                            // Remove all existing mark-occurrence annotations.
                                            for ( final Iterator iter = annotationModel.getAnnotationIterator(); iter.hasNext(); ){
                                                // Old marks are recognised by their text marker, not
                                                // their type, because the type is shared with other
                                                // occurrence highlighting.
                                                Annotation element = (Annotation)iter.next();
                                                String text = element.getText(); 
                                                if (text != null && text.equals("com.fenvetra.eclipse.MEET.markOccurrencesAnnotationName")){
                                                    Position pos = annotationModel.getPosition(element); 
                                                    // This check is to prevent a lot of unecessary work
                                                    // from being done. 
                                                    String oldSymbol = doc.get(pos.getOffset(), pos.getLength()); 
                                                    // Returns on the first existing mark whose text
                                                    // equals a non-empty symbol, before anything is
                                                    // removed. Example: the cursor moves within "foo"
                                                    // and a mark already covers "foo", so all marks
                                                    // stay. An empty symbol never matches here, so its
                                                    // marks are always cleared.
                                                    if (oldSymbol.equals(symbol) && symbol.length() > 0){
                                                        // The marked symbol hasn't changed, no more work
                                                        // is necessary.
                                                        return; 
                                                    }
                                                    else {
                                                        // Collected first so that all stale marks go in one
                                                        // batch.
                                                        annotationsToRemove.add(element); 
                                                    }
                                                }
                                            }
                                            Annotation[] toRemove = new Annotation[annotationsToRemove.size()]; 
                                            toRemove = (Annotation[])annotationsToRemove.toArray(toRemove); 
                                            // Removal only (null add map). It happens before the
                                            // new positions are computed, so stale marks disappear
                                            // even when the new symbol has no occurrences.
                                            annotationModelExtension.replaceAnnotations(toRemove, null); 
                                            //  Turn the old model back into the correct type.
                                            MathematicaSourceModel model = ((MathematicaSourceModel)tempModel); 
                                            // Entries are int pairs of start offset and inclusive
                                            // end offset, as the length computation below treats
                                            // them.
                                            List positions = model.getSymbolPositions(symbol);
                                            // A symbol ending in a backquote is a context name.
                                            // Besides its own occurrences, every known symbol
                                            // whose package name equals the context is marked,
                                            // found in the document by its short name. Example:
                                            // "Foo`" also marks each "bar" when Foo`bar is known.
                                            if (symbol.endsWith("`")){
                                                // also mark the known symbols of this context. 
                                                Object adapter = MathematicaSourceEditor.this.getAdapter(MathematicaProjectModel.class); 
                                                if (adapter != null && adapter instanceof MathematicaProjectModel){
                                                    MathematicaProjectModel projectModel = (MathematicaProjectModel)adapter; 
                                                    // The project model supplies QualifiedSymbolName
                                                    // entries known to this source model; the cast below
                                                    // relies on that.
                                                    List allKnownSymbols = projectModel.getAllKnownSymbols(model); 
                                                    Iterator iterator = allKnownSymbols.iterator(); 
                                                    while (iterator.hasNext()) {
                                                        QualifiedSymbolName qname = (QualifiedSymbolName) iterator.next();
                                                        if (qname.getPackageName().equals(symbol)){
                                                            // Positions come from a short-name lookup, so the
                                                            // match is by short name within this document.
                                                            positions.addAll(model.getSymbolPositions(qname.getShortname())); 
                                                        }
                                                    }
                                                }
                                            }

                                            // Add new annotations. 
                                            Map annotationsToAdd = new HashMap();
                                            for ( Iterator iter = positions.iterator(); iter.hasNext();){
                                                int[] currPos = (int[])iter.next();
                                                // Uses the JDT occurrences annotation type, so
                                                // appearance follows that type's preferences; the
                                                // text is the marker the removal loop looks for, and
                                                // false makes the annotation not persistent.
                                                Annotation ann = new Annotation("org.eclipse.jdt.ui.occurrences", 
                                                        false, 
                                                        "com.fenvetra.eclipse.MEET.markOccurrencesAnnotationName");
                                                // Length is end minus start plus one, clipped to
                                                // what remains of the document. Example: pair {10,
                                                // 14} with document length 12 gives min(2, 5) = 2,
                                                // so offsets 10 and 11 are covered.
                                                annotationsToAdd.put(ann, new Position(
                                                        currPos[0], 
                                                        Math.min(docLength - currPos[0], (currPos[1] - currPos[0]) + 1)));
                                            }
                                            // All new marks are added in one batch, which keeps
                                            // the annotation model change to a single event.
                                            annotationModelExtension.replaceAnnotations(null, annotationsToAdd);
                                        }
                                    }
                                    catch (Exception e){
                                        // Any failure, such as a bad range from doc.get or a cast
                                        // error, is logged as a warning and the job still reports
                                        // OK.
                                        MEETPlugin.getDefault().getLog().log(
                                                new MathematicaStatus(IStatus.WARNING, e.getMessage(), e)); 
                                    }
                                }
                            }
                        });
                    }
                }
            }
            return Status.OK_STATUS;
        }
    }

    /**
     * Guards the handoff of symbol_ between the UI cursor handler and the job.
     */
    private Object markOccurencesEventLock_ = new Object(); 

    /**
     * A separate assistant for quick-fix proposals, apart from the viewer's normal content assist;
     * created and installed in createActions, shown by showQuickFixCompletions and uninstalled in
     * dispose.
     */
    private org.eclipse.jface.text.contentassist.ContentAssistant quickAssistAssistant_;
    
    // this class is used to display real-time updates
    // on the editor's look and feel.
    private DecoratorManager decoratorManager_;
    
    // Support variable that tells us which decorators we 
    // have turned on locally.
    private List initializedDecorators_;
    
    // an icon carrier
    private ImageCache imageCache_;
    
    /**
     * Built with the selection provider and with whether mouse events carry a click count; shared
     * by the viewer configuration, the mouse listener and the selection listeners, and cleared in
     * dispose.
     */
    private ClickStrategy fClickStrategy;
    
	/**
	 * Null unless a logging preference is on; it is attached to the document in doSetInput.
	 */
	private EditorLogger editlogger;
    

    /**
     * Reads the preferences, creates the optional logger, colour and image resources and the click
     * strategy, then installs the Mathematica viewer configuration.
     */
    public MathematicaSourceEditor() {
    	IPreferenceStore meetPrefs = 
    		MEETPlugin.getDefault().getPreferenceStore();
    	
    	liveMarkOccurences = meetPrefs.getBoolean("editor.markoccurences.livemode");
    	boolean collectVariableLogs = meetPrefs.getBoolean("enableEDITORLOGGING");
    	boolean collectSynchronizationLogs = meetPrefs.getBoolean("enableSYNCLOGGING");
    	

    	// When both logging preferences are on, variable logging wins and synchronization logging
    	// is not created.
    	if (collectVariableLogs) {
    		editlogger = new LocalVariableLogger(this);
    	}
    	else if (collectSynchronizationLogs) {
    		editlogger = new SynchronizationLogger(this);
    	}
    	
        this.colorManager = ColorManager.getInstance();
        // Image lookups are rooted at the plug-in bundle's root entry; the cache is disposed in
        // dispose.
        this.imageCache_ = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry("/"));
        
        // Built before the configuration because the configuration receives this same instance.
        fClickStrategy = 
        	new ClickStrategy(
        		getSelectionProvider(), 
        		MEETPlugin.doesMouseEventHaveCountField());
        
        MathematicaConfiguration config = 
        	new MathematicaConfiguration(
        			this.colorManager, 
        			this.imageCache_, 
        			this, 
        			fClickStrategy);
        // Runs after the superclass constructor, so this configuration replaces any set during
        // superclass construction.
        this.setSourceViewerConfiguration(config);
    }

    private TextSourceViewerConfiguration fTextViewerConfig;

    /**
     * Installs a plain text viewer configuration built on the editor's preference store, and names
     * the context menu so contributions can target it.
     */
    @Override
    protected void initializeEditor() {
        super.initializeEditor();
        fTextViewerConfig= new TextSourceViewerConfiguration(getPreferenceStore());
        this.setSourceViewerConfiguration(fTextViewerConfig);
        
        this.setEditorContextMenuId("#MathematicaSourceEditorContext");
    }

    ISelectionChangedListener selChangedListener_;
    
    /**
     * Created in configureSourceViewerDecorationSupport and disposed and cleared in dispose.
     */
    private ICharacterPairMatcher fBracketMatcher;
    
    private ChainedPreferenceStore fCombinedPreferenceStore;

    /**
     * Built once, then reused. The chain asks the plug-in store before the general editors store,
     * so plug-in values take precedence for keys both define. createPartControl reinstalls
     * decoration support with it.
     */
    protected ChainedPreferenceStore getCombinedPreferenceStore() 
    {
    	if ( fCombinedPreferenceStore == null)
    	{
    		final IPreferenceStore generalTextStore = EditorsUI.getPreferenceStore();
    		fCombinedPreferenceStore =
    			new ChainedPreferenceStore(
    					new IPreferenceStore[] { MEETPlugin.getDefault().getPreferenceStore(), generalTextStore } );
    	}
    	
    	return fCombinedPreferenceStore;
    }

    /**
     * Installed in createPartControl and disposed in dispose; it enables folding on the projection
     * viewer.
     */
    private ProjectionSupport projectionSupport; 
    /**
     * Taken from the viewer after projection is on; updateFoldingStructure does nothing while it
     * is null.
     */
    private ProjectionAnnotationModel projectionAnnotationModel_; 
    
    /**
     * Turns on bracket matching with the Mathematica matcher and binds the painter's on/off switch
     * and colour to plug-in preference keys.
     */
    @Override 
    protected void configureSourceViewerDecorationSupport(
    	SourceViewerDecorationSupport support) 
    {
    	fBracketMatcher = new MathematicaBracketMatcher();
    	
        support.setCharacterPairMatcher(fBracketMatcher); // turn on bracket matching
        
        // preference keys for enabling the bracket painter and for its color
        support.setMatchingCharacterPainterPreferenceKeys(
        		"editor.live.bracketmatching", 
        		"syntaxcolor.live.bracket.matching");
        
        // Called last so that the matcher and keys set above are in place when the inherited
        // configuration runs.
        super.configureSourceViewerDecorationSupport(support);
    }
    
    /**
     * Chooses the document provider for the input before the superclass connects it. A missing
     * workspace file becomes a remote input on the shared remote provider. Leaving a remote input
     * restores a fresh Mathematica provider. File-store inputs use a plain text-file provider. Any
     * other non-file input uses the remote provider.
     */
    @Override
    public void doSetInput(IEditorInput input) {
    	// The old input leaves the registry first; the current input is added again after the
    	// switch, so the registry follows the input actually shown.
    	OpenFileRegistry reg = MEETPlugin.getDefault().getOpenFileRegistry();
    	reg.removeEditorInput(this.getEditorInput());
        // Example: a workspace file that was deleted outside Eclipse arrives as a FileEditorInput
        // whose file does not exist, so it is wrapped as a remote input.
        if ((input instanceof FileEditorInput) &&
            (!((FileEditorInput)input).getFile().exists()) &&
            !(input instanceof RemoteFileEditorInput))
        {
            input = new RemoteFileEditorInput((FileEditorInput)input);
        }
        
        // The input is disconnected from the outgoing provider before the shared remote provider
        // takes over.
        if (input instanceof RemoteFileEditorInput)
        {
            IDocumentProvider prov = getDocumentProvider();
            if ( prov != null )
                prov.disconnect(input);
        	setDocumentProvider(RemoteMDocumentProvider.getMathematicaDocumentProvider());
        }
        else if (this.getDocumentProvider() instanceof RemoteMDocumentProvider)
        {
            // The old input, not the new one, is what the remote provider holds, so that one is
            // disconnected.
            IEditorInput oldInput = getEditorInput();
            if ( oldInput != null )
            {
            	getDocumentProvider().disconnect(oldInput);
            }
            setDocumentProvider(new MathematicaDocumentProvider());
        }
        // Checked after the remote/local choice above, so a file-store input always ends with a
        // text-file provider.
        if (input instanceof FileStoreEditorInput)
        {
            IDocumentProvider prov = getDocumentProvider();
            if ( prov != null )
            	prov.disconnect(input);
            setDocumentProvider(new TextFileDocumentProvider());
	    }
        else if (!((input instanceof FileEditorInput) ||
	    		(input instanceof RemoteFileEditorInput)))
        {
            // Inputs that are neither workspace files nor remote inputs, such as storage inputs,
            // go to the remote provider.
            IDocumentProvider prov = getDocumentProvider();
            if ( prov != null )
            	prov.disconnect(input);
            setDocumentProvider(RemoteMDocumentProvider.getMathematicaDocumentProvider());
	    }

        try
        {
        	// A CoreException is logged and not rethrown; the editor keeps whatever input the
        	// superclass managed to set.
        	super.doSetInput(input);
        }
        catch(CoreException e)
        {
        	MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
        }
        
        // getEditorInput is used instead of the parameter so the registry records what the
        // superclass actually set.
        reg.addEditorInput(this.getEditorInput());
        // The logger follows the new input, and it is attached to the document only when that
        // document is a MathematicaDocument.
        if (editlogger != null) {
            editlogger.setInput(input);

            IDocument doc = this.getDocumentProvider().getDocument(input);
            
            if (doc instanceof MathematicaDocument) {
            	((MathematicaDocument)doc).addEditorLogger(editlogger);
            }
        }

    }

    
    /**
     * Null unless editor or synchronization logging was enabled when the editor was created.
     */
    public EditorLogger getEditLogger()
    {
    	return editlogger;
    }
    
    /**
     * In live mode, each cursor move computes a symbol and schedules the marking job after a 400
     * ms delay. A move that arrives while a symbol is still pending cancels the pending run, so
     * quick moves collapse into one marking pass for the last symbol.
     */
    @Override
	protected void handleCursorPositionChanged() {
        super.handleCursorPositionChanged();
        
        if (liveMarkOccurences ){
            if ( eventJob_ == null ){
                eventJob_ = new MarkOccurrencesJob(); 
            }
            // Only text selections are handled; other selection kinds leave the marks unchanged.
            ISelection sel = this.getSelectionProvider().getSelection(); 
            if ( sel instanceof TextSelection ){
                TextSelection textSel = (TextSelection) sel;
                
                IDocument doc = this.getDocumentProvider().getDocument(this.getEditorInput());
                
                    try{
                        // Figure out if we are a symbol or not.  
                        String symbol ;
                        // A region that counts as a symbol is marked as it stands.
                        if (MathematicaDocumentUtils.isSymbolAtRegion(doc, textSel.getOffset(), textSel.getLength())){
                            symbol = doc.get(textSel.getOffset(), textSel.getLength()); 
                        }
                        else {
                        	// only context names are marked when the region is not a symbol
                        	String temp;
                            // Example: a selected "Foo`" is kept as a context name, while a
                            // selected "1+2" becomes "", which makes the job clear the old marks.
                            symbol = temp = doc.get(textSel.getOffset(), textSel.getLength());
                            if ( symbol != null )
                            {
                            	if ( temp.endsWith("`") == true )
                            		symbol = temp;
                            	else
                            		symbol = "";
                            }
                        }
                        
                        
                        // The check and cancel share the lock with the job's consume step; once a
                        // run has taken the symbol, it is not cancelled.
                        synchronized (this.markOccurencesEventLock_){
                        	if ( eventJob_.symbol_ != null )
                        		eventJob_.cancel(); 
                        }
                        
                        eventJob_.setSymbol(symbol);
                        // The delay keeps marking from running on every keystroke or arrow press.
                        eventJob_.schedule(400);
                    }
                    catch (BadLocationException blex){
                        MEETPlugin.log(IStatus.ERROR, blex.getMessage(), blex); 
                    }
            }
        }
    }
    
	/**
	 * Adds the ruler double-click action before the inherited ruler entries are contributed.
	 */
	@Override
	protected void rulerContextMenuAboutToShow(IMenuManager menu) 
	{
		addAction(menu, ACTION_ID_RULER_BREAKPOINT);
		super.rulerContextMenuAboutToShow(menu);
	}
	
    /**
     * Relies on createActions having created the assistant; before that the field is null.
     */
    public void showQuickFixCompletions()
    {
    	quickAssistAssistant_.showPossibleCompletions();
    }
    
    /**
     * Registers content assist, quick fix, expression-navigation, bracket-matching and help
     * actions under their command ids, installs the quick-assist assistant on the viewer, and,
     * when the preference is on, hooks click handling.
     */
    @Override
	protected void createActions(){
        super.createActions();
        
        IAction action;
        
        // A viewer content-assist operation whose label and tooltip come from the plug-in resource
        // bundle under the given key prefix.
        action= new TextOperationAction(MEETPlugin.getDefault().getResourceBundle(), "content.assist.action.", this, ISourceViewer.CONTENTASSIST_PROPOSALS);
        action.setActionDefinitionId(CONTENTASSIST_PROPOSAL_ID);
        setAction(CONTENTASSIST_PROPOSAL_ID, action);        
        
        // Processors are chosen by partition: default and string partitions get quick-assist
        // proposals, and comment partitions get comment proposals. install needs the source viewer
        // to exist already.
        this.quickAssistAssistant_ = new ContentAssistant(); 
        
        this.quickAssistAssistant_.setContentAssistProcessor(new QuickAssistContentProcessor(this), IDocument.DEFAULT_CONTENT_TYPE);
        this.quickAssistAssistant_.setContentAssistProcessor(new QuickAssistContentProcessor(this), "__mathematica_string");
        this.quickAssistAssistant_.setContentAssistProcessor(new MCommentContentProcessor(this), "__mathematica_comment");
        this.quickAssistAssistant_.install(getSourceViewer());

        final QuickFixAction quickFixAction = new QuickFixAction();
        // The action is bound to this editor as its active editor.
        quickFixAction.setActiveEditor(quickFixAction, this);
        quickFixAction.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.QuickFix");
        setAction("com.fenvetra.eclipse.MEET.action.QuickFix", quickFixAction);
        
        // Mode numbers 0 to 3 select the previous, next, containing and child expression, matching
        // the ids they are registered under.
        MoveExprAction nextExprAct = new MoveExprAction(this, 0);
        nextExprAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectPreviousElement");
        setAction("com.fenvetra.eclipse.MEET.action.SelectPreviousElement", nextExprAct);
        nextExprAct = new MoveExprAction(this, 1);
        nextExprAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectNextElement");
        setAction("com.fenvetra.eclipse.MEET.action.SelectNextElement", nextExprAct);
        nextExprAct = new MoveExprAction(this, 2);
        nextExprAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectContainingElement");
        setAction("com.fenvetra.eclipse.MEET.action.SelectContainingElement", nextExprAct);
        nextExprAct = new MoveExprAction(this, 3);
        nextExprAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectChildElement");
        setAction("com.fenvetra.eclipse.MEET.action.SelectChildElement", nextExprAct);
        MatchingAction matchAct = new MatchingAction(this);
        matchAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.MoveToMatchElement");
        setAction("com.fenvetra.eclipse.MEET.action.MoveToMatchElement", matchAct);
        HelpLookup helpAct = new HelpLookup(this); 
        helpAct.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.HelpLookupElement");
        setAction("com.fenvetra.eclipse.MEET.action.HelpLookupElement", helpAct);
        
        // Add our click listener
    	// for double and single clicking. 
        if (this.expandSelectionFeatureConfigured()) {
        	Control control = (Control) getAdapter(Control.class);
        	if (control instanceof StyledText) {
        		final StyledText text = (StyledText) control;
        		
        		// The mouse listener is added only when the plug-in reports that mouse events
        		// carry a click count.
        		if (MEETPlugin.doesMouseEventHaveCountField()) {
        			fMouseClickListener = new MouseListener() {
        				public void mouseDoubleClick(MouseEvent e) {
        				}
        				
        				public void mouseDown(MouseEvent e) {
        					final ISourceViewer viewer = getSourceViewer();
        					Object data = e.getSource();
        					if (viewer instanceof ITextViewer && data instanceof StyledText) {
        						try {
        							// the click count is read reflectively
        							final Field field = e.getClass().getField("count");
        							int clickCount = field.getInt(e);
        							
        							if (fClickStrategy != null) {
        								// Passes the caret offset as it stands after the press,
        								// together with the click count, so the strategy can tell
        								// single clicks from repeated clicks.
        								fClickStrategy.handleClick(viewer, viewer.getTextWidget().getCaretOffset(), clickCount);
        							}
        						}
        						catch(Exception ex) {
        							MEETPlugin.log(ex);
        						}
        					}
        				}
        				
        				public void mouseUp(MouseEvent e) {
        				}
        			};
        			text.addMouseListener(fMouseClickListener);
        		}
        		
        		// The strategy listens to selection changes whenever the feature is on, even
        		// without the mouse listener.
        		getSelectionProvider().addSelectionChangedListener(fClickStrategy);
        	}
        }
    }
    
    /**
     * Kept so dispose can remove it; null when the feature is off or click counts are unavailable.
     */
    private MouseListener fMouseClickListener;
    
    // check to see if this feature's turned on.
    private boolean expandSelectionFeatureConfigured() {
    	IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore(); 
    	return meetPrefs.getBoolean("editor.mouse.expand_selection");
    }
    
    /**
     * Replaces the default key binding scopes with the plug-in's own context, so the plug-in's
     * commands are active in this editor.
     */
    protected void initializeKeyBindingScopes() {
    	setKeyBindingScopes(new String [] { 
    			"com.fenvetra.eclipse.MEET.context"  
    	}); 
    }
    
    @Override
	public void close(final boolean save) 
	{
        super.close(save);
    }
    
    /**
     * Workspace runnable that runs a full build of the file's project with the project-model
     * builder only, passing the file in the argument map under the builder's file key.
     */
    class BuilderRunnable implements IWorkspaceRunnable
    {
    	IFile fFile;
    	
    	BuilderRunnable(IFile file)
    	{
    		fFile = file;
    	}
    	
        public void run(IProgressMonitor monitor) throws CoreException 
        {
        	Map argMap = new HashMap();
        	
        	argMap.put(ProjectModelBuilder.FILEARGUMENT, fFile);
        	
        	fFile.getProject().build(IncrementalProjectBuilder.FULL_BUILD, 
        			ProjectModelBuilder.BUILDER, 
        			argMap, monitor);
        }
    }
    
	/**
	 * Tears down in order: registry entry, mouse listener, decoration support, images, matcher,
	 * projection, quick assist, job reference, selection listener, document, decorators.
	 * super.dispose comes last so the viewer and provider still exist during this.
	 */
	public void dispose() 
    {
    	IEditorInput inp = this.getEditorInput();
    	OpenFileRegistry reg = MEETPlugin.getDefault().getOpenFileRegistry();
    	reg.removeEditorInput(inp);
    	if (this.isDirty())
    	{
    		boolean isFileInput = (inp instanceof IFileEditorInput);
    	}
    	
        // Any Throwable while detaching the listener is logged as a warning so the rest of the
        // teardown still runs.
        try {
            ISourceViewer sourceViewer = this.getSourceViewer();
            if (sourceViewer != null){
                StyledText control = sourceViewer.getTextWidget();
                
                if (control != null){
                    if (this.fMouseClickListener != null) {
                    	control.removeMouseListener(fMouseClickListener); 
                    }
                }
            }
        }
        catch(Throwable t) {
        	MEETPlugin.log(IStatus.WARNING, t.getMessage(), t);
        }
        
        // Uninstalled explicitly, since createPartControl installed it a second time with the
        // combined store.
        SourceViewerDecorationSupport support = getSourceViewerDecorationSupport( this.getSourceViewer() );
        if (support != null) {
            support.uninstall(); 
        }
        // kill our icon carrier
        this.imageCache_.dispose();
        this.fClickStrategy = null;
        // Null when decoration support was never configured.
        if ( this.fBracketMatcher != null )
        {
        	this.fBracketMatcher.dispose();
        	this.fBracketMatcher = null;
        }
        // Also drops the folding model, so later updateFoldingStructure calls return at once.
        if (projectionSupport != null) {
        	projectionSupport.dispose(); 
        	projectionSupport = null;
            projectionAnnotationModel_ = null; 
        }
        if (this.quickAssistAssistant_ != null) {
        	this.quickAssistAssistant_.uninstall();
        }
        fOutlinePage = null; 
        if (eventJob_ != null){
            eventJob_ = null; 
        }

        // Removed only if a listener was stored and the selection provider still exists.
        if (this.selChangedListener_ != null)
        {
            ISelectionProvider selectionProvider = getSelectionProvider();
            if (selectionProvider != null){
                selectionProvider.removeSelectionChangedListener(selChangedListener_);
            }
        }
        
        if (fOutlinePage != null){
            fOutlinePage.dispose(); 
            fOutlinePage = null; 
        }
        
        projectionAnnotationModel_ = null; 
        // The document's own dispose runs only for Mathematica documents.
        final IDocument doc = this.getDocumentProvider().getDocument(getEditorInput()); 
        if (doc instanceof MathematicaDocument ){
            MathematicaDocument mathDoc = (MathematicaDocument)doc; 
            mathDoc.dispose();  
        }
        
        if ( this.decoratorManager_ != null ){
        	this.decoratorManager_.dispose();
        }
        
    	// Run last so that the superclass releases the viewer and provider after everything above
    	// has used them.
    	super.dispose();
    }
    
    
	/**
	 * Serves the outline page, the source model, the project model and show-in targets; everything
	 * else, and any branch that yields nothing, falls through to the superclass. Any supertype of
	 * MathematicaSourceModel, Object included, takes the source-model branch.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public Object getAdapter(Class adapter) 
    {
        if ( IContentOutlinePage.class.equals(adapter) )
        {
            // The first request builds the page; later requests reset the same page to this editor
            // instead of creating another.
            if (fOutlinePage == null){
                fOutlinePage = new SourceModelOutlinePage(this);
            }
            else {
                fOutlinePage.resetPage(this);
            }
            return fOutlinePage;
        }
        else if ( adapter.isAssignableFrom(MathematicaSourceModel.class) )
        {
             
            // With no provider, the method falls through to the superclass.
            IDocumentProvider prov = this.getDocumentProvider();
            
            if ( prov != null )
            {
                IDocument doc = prov.getDocument(this.getEditorInput());
                // Documents other than MathematicaDocument get a new model built over a
                // SourceBuffer on each request, so it is not shared between callers.
                if ( doc instanceof MathematicaDocument )
                    return ((MathematicaDocument) doc).getSourceModel();
                else 
                    return new MathematicaSourceModel(new SourceBuffer(doc));
            }
        }
        else if (adapter.isAssignableFrom(MathematicaProjectModel.class)){
            // Workspace files map through their project; storage inputs map through their full
            // path.
            IEditorInput inp = getEditorInput(); 
            if (inp instanceof IFileEditorInput) {
                IFileEditorInput fileInput = (IFileEditorInput)inp;
                IProject proj = fileInput.getFile().getProject(); 
                return MathematicaProjectModelManager.getProjectForIProject(proj); 
            }
            else if (inp instanceof IStorageEditorInput){
                try{
                    IStorage store = ((IStorageEditorInput)(inp)).getStorage(); 
                    IPath path = store.getFullPath();
                    return MathematicaProjectModelManager.getProjectFromPath(path); 
                }
                catch (CoreException ex){
                    // A storage failure is logged and falls through, first to the file-store check
                    // and then to the superclass.
                    MEETPlugin.log(ex); 
                }
                
            }
            // File-store inputs have no workspace path, so a null path is passed to look up the
            // project.
            if (inp instanceof FileStoreEditorInput){
                return MathematicaProjectModelManager.getProjectFromPath(null); 
            }
           
        }
        else if (IShowInTargetList.class.equals(adapter)){

			// Built fresh on each request and reads the current input when asked, so it follows
			// input switches.
			IShowInTargetList list = new IShowInTargetList(){
				public String[] getShowInTargetIds(){
					// Test files and notebooks get their own views; everything else gets the default ones.
					IEditorInput inp = getEditorInput();
					// Every branch below replaces this empty array, so an empty list is never
					// returned.
					String[] views = new String[]{};
					if ( inp instanceof FileEditorInput )
					{
						String ext = ((FileEditorInput)inp).getFile().getFileExtension();
						// Test files (mt, mt0, wlt) also get the testing view; the extension
						// comparison is exact, so "MT" falls to the default list.
						if (("mt".equals(ext)) || "mt0".equals(ext) || "wlt".equals(ext))
						{
							String TestingViewID = "MathematicaTestingPlugin.views.MathematicaTestingView";
							views = new String[] { 
									"org.eclipse.jdt.ui.PackageExplorer", //JavaUI.ID_PACKAGES, 
									"org.eclipse.ui.views.ContentOutline", 
									"org.eclipse.ui.views.ResourceNavigator", 
									TestingViewID
							};
						}
						else if ("nb".equals(ext) || "nbp".equals(ext)){
							// Notebook files (nb, nbp) get the notebook view and leave out the
							// outline.
							String notebookID = "MEETPlugin.views.MathematicaNotebookView";
							views = new String[] { 
									"org.eclipse.jdt.ui.PackageExplorer", //JavaUI.ID_PACKAGES, 
									"org.eclipse.ui.views.ResourceNavigator", 
									notebookID
							};
							
						}
						else{
							views = new String[] { "org.eclipse.jdt.ui.PackageExplorer", //JavaUI.ID_PACKAGES, 
							        			   "org.eclipse.ui.views.ContentOutline", 
							        			   "org.eclipse.ui.views.ResourceNavigator"
                            	};
				    	}
					}
					else
					{
						// Non-workspace inputs get the same default views as ordinary source
						// files.
						views = new String[] { "org.eclipse.jdt.ui.PackageExplorer", //JavaUI.ID_PACKAGES, 
						                       "org.eclipse.ui.views.ContentOutline", 
						                       "org.eclipse.ui.views.ResourceNavigator"
                            };
					}
					return views;	
				}
			};
        	return list;
		}
        return super.getAdapter(adapter);
    }
    
    /**
     * After the text is saved, any pending document update is cancelled and a full reparse is
     * forced, then the outline is refreshed. Errors from either step are logged, not thrown, so
     * the save itself still counts as done.
     */
    public void doSave(IProgressMonitor monitor){
    	// save the text to file
    	super.doSave(monitor);
    	
    	// We need to grab the sourcemodel object from the
    	// document because other parts of this have that. 

		IDocument doc = this.getDocumentProvider().getDocument(this.getEditorInput());
		
		// We also need to tell the generic outline page that the document's changed. 
        MathematicaSourceModel sourceModel = null;
        if (doc instanceof MathematicaDocument)
		{
			MathematicaDocument mdoc = (MathematicaDocument)doc;
			// Cancelled before the reparse so a queued update cannot run on top of the fresh
			// model.
			mdoc.cancelUpdate();
			sourceModel = mdoc.getSourceModel();
			
			// Force a reparse to update all of the source model.
			try
			{
				sourceModel.forceReparse(true, true);
			}
			catch(RuntimeException ex)
			{
				MEETPlugin.log(IStatus.ERROR, "Parsing problem while saving file.", ex);
			}
		}
		
        // The outline is told with null arguments, which it must treat as meaning "the whole model
        // changed".
        if (fOutlinePage instanceof Observer)
        {
        	Observer pageObs = (Observer)fOutlinePage;
        	try
        	{
        		pageObs.update(null, null);
        	}
        	catch(RuntimeException ex)
        	{
        		MEETPlugin.log(IStatus.ERROR, "Problem updating the Outline while saving file.", ex);
        	}
        }
    }
    
    /**
     * Builds a projection viewer with the overview ruler shown; createPartControl casts to
     * ProjectionViewer, so this type must stay. Decorators are set up here, before
     * createPartControl hands them to the manager.
     */
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) 
    {
		ISourceViewer v = new ProjectionViewer(
				parent,
				ruler,
				getOverviewRuler(),
				true,
				styles
		);
    	
    	final ISourceViewer viewer = v;

        this.setupEditorDecorators(); 
        
		final SourceViewerDecorationSupport supp;	
		supp = this.getSourceViewerDecorationSupport(viewer);
		
    	return viewer;
    }

    /**
     * Does nothing when the global decoration switch is off. Otherwise it builds the decorator
     * manager on the source model and fills initializedDecorators_ from the preferences;
     * createPartControl passes that list on once the viewer exists.
     */
    private void setupEditorDecorators() {
        
        IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore(); 
        boolean editorDecorators = meetPrefs.getBoolean("editor.editordecorations.global_switch"); 
        
        if (!editorDecorators){
            return; 
        }
        

        IDocumentProvider documentProvider = getDocumentProvider();
        if (documentProvider != null){
            IDocument doc = documentProvider.getDocument(getEditorInput());
            MathematicaSourceModel model = null; 
            if ( doc instanceof MathematicaDocument ) 
            {
                MathematicaDocument mathDoc = (MathematicaDocument)doc;
                model = mathDoc.getSourceModel();
            }
            else
            {
            	// The adapter path covers documents that are not Mathematica documents and yields
            	// a newly built model.
            	Object tmp;
            	if ( (tmp = this.getAdapter(MathematicaSourceModel.class)) instanceof MathematicaSourceModel )
            		model = (MathematicaSourceModel)tmp;
            }
            	
            if ( model != null )
            {
                // The manager subscribes to the model's change events so decorations follow edits.
                decoratorManager_ = new DecoratorManager(this, model); 
                model.addChangeEventListener(decoratorManager_);
                // Stays null for inputs that are not workspace files, and each decorator is given
                // that null.
                IResource resource = null;
                
                if (this.getEditorInput() instanceof IFileEditorInput) {
                    IFileEditorInput fileInput = (IFileEditorInput) this.getEditorInput(); 
                    resource = fileInput.getFile(); 
                }
                
                // Add the decorators that we think the user's enabled.
                this.initializedDecorators_ = new ArrayList();
                
                // Problem-marker decoration depends on its own preference.
                if ( meetPrefs.getBoolean("editor.editordecorations.markwarnings")){
                    ProblemMarkerDecorator warndec = new ProblemMarkerDecorator(this, resource); 
                    this.initializedDecorators_.add(warndec);
                }
                
                this.initializedDecorators_.add(new TodoDecorator(this, resource));
                
                if (meetPrefs.getBoolean("editor.editordecorations.folding")){
                    this.initializedDecorators_.add(new FoldingDecorator(this, resource));
                }
                
                // Styled-comment formatting is controlled by a preference outside the
                // editordecorations keys.
                if (meetPrefs.getBoolean("enable.styled.comment.formatting")){
                	this.initializedDecorators_.add(new FormatStyledCommentsDecorator(this, resource)); 
                }
            }
        }
    }

    /**
     * Builds the editor area, then turns on folding, reinstalls decoration support with the
     * combined preferences, activates the decorators and hooks the first available selection
     * contributor.
     */
    @Override
    public void createPartControl(Composite parent) 
    {
    	IEditorInput input = this.getEditorInput();
    	
		// An existing input gets the normal editor area.
		if (input.exists())
			super.createPartControl(parent);
		else if ( input instanceof FileEditorInput )
		{
            // For a missing workspace file, the viewer is built inside a stack so the attachment
            // form can cover it until a file is chosen.
            fParent= new Composite(parent, SWT.NONE);
            fStackLayout = new StackLayout();
            fParent.setLayout(fStackLayout);
            
            // Create the viewer as a child of the composite
            fViewerComposite= new Composite(fParent, SWT.NONE);
            fViewerComposite.setLayout(new FillLayout());
            super.createPartControl(fViewerComposite);
            
            // Stack the TextViewer composite above the source attachement control.
            fStackLayout.topControl= (Control)fViewerComposite;
            fParent.layout();
            
    		// A form left from an earlier call is disposed before a new one is built.
    		if ( fSourceAttachmentForm != null )
    			fSourceAttachmentForm.dispose();
    		SourceAttachmentForm form = new SourceAttachmentForm((FileEditorInput)input);
    		fSourceAttachmentForm = form.createControl(fParent);
    		
    		// The form covers the viewer; setFileAsInput brings the viewer back.
    		fStackLayout.topControl = fSourceAttachmentForm; 
    		fParent.layout();
		}
		else if (input instanceof IEditorInput) 
			super.createPartControl(parent);
        
        // The cast relies on createSourceViewer returning a ProjectionViewer.
        ProjectionViewer viewer = (ProjectionViewer)getSourceViewer(); 
        this.projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
        projectionSupport.install(); 
        // TOGGLE switches projection on, which enables folding for this viewer.
        viewer.doOperation( ProjectionViewer.TOGGLE ); 
        // Cached for updateFoldingStructure; it exists only after projection is on.
        this.projectionAnnotationModel_ = viewer.getProjectionAnnotationModel();
        
        SourceViewerDecorationSupport support = getSourceViewerDecorationSupport( this.getSourceViewer() );
        // Reinstalled with the combined store so the bracket keys can be read from the plug-in
        // preferences.
        support.uninstall();
        support.install(this.getCombinedPreferenceStore());

        
        // The decorators built in createSourceViewer become active only now that the viewer
        // exists.
        if (decoratorManager_ != null ){
            decoratorManager_.setDecorators(initializedDecorators_); 
        }
        // hook up the selection listeners
        MathematicaSourceModel model = (MathematicaSourceModel) this.getAdapter(MathematicaSourceModel.class);
        
        if ( model != null )
        {
        	// The first contributor that returns a watcher becomes the site's selection provider
        	// and listens to this editor's selections; later contributors are not asked.
        	IMCodeSelectionContributer[] conts = MEETPlugin.getDefault().getMCodeSelectionContributers();
        	
        	for ( int i = 0; i < conts.length; i++ )
        	{
        		ISelectionWatcher prov = conts[i].getSelectionProvider(this);
        		
        		if ( prov != null )
        		{
            		IWorkbenchPartSite site = this.getSite();
            		site.setSelectionProvider(prov);
            		this.getSelectionProvider().addSelectionChangedListener(prov);
            		break;
        		}
        	}
        }
    }

    /**
     * Does nothing before projection is installed or after dispose. When removeAll is set, every
     * folding annotation is cleared first; then the keys of toRemove are removed and the
     * annotation-to-position entries of toAdd are added in a single replace.
     */
    public void updateFoldingStructure(HashMap toRemove, HashMap toAdd, HashMap toUpdate, boolean removeAll){
        if ( this.projectionAnnotationModel_ == null )
        	return;
        
        IAnnotationModelExtension extendedModel = (IAnnotationModelExtension) this.projectionAnnotationModel_; 
        
        if ( removeAll )
        	extendedModel.removeAllAnnotations(); 
        
        Annotation[] annotations = new Annotation[toRemove.size()]; 
        // Only the keys of toRemove are used; they must be Annotation objects or the array copy
        // fails.
        annotations = (Annotation[])toRemove.keySet().toArray(annotations); 
        extendedModel.replaceAnnotations(annotations, toAdd);
    }


	/**
	 * Points a remote input at a local file chosen by the user, reloads the editor through
	 * setInput, then removes the attachment form so the viewer shows.
	 */
	private void setFileAsInput(String filename) {
		// Only a RemoteFileEditorInput can be pointed at a local file.
		IEditorInput input = getEditorInput();
		if (!(input instanceof RemoteFileEditorInput)) {
			return;
		}
		RemoteFileEditorInput remoteInput = (RemoteFileEditorInput) input;
		remoteInput.setFilename(filename);
		// setInput runs doSetInput again, so provider selection repeats for the updated input.
		setInput(remoteInput);
		// refresh the page
		if ( fSourceAttachmentForm != null ) {
			fSourceAttachmentForm.dispose();
			fSourceAttachmentForm = null;
			// The form is gone, so the viewer composite returns to the top of the stack.
			fStackLayout.topControl = (Control)fViewerComposite;
			fParent.layout();
		}
	}
	
	
	//  remote inputs are never editable.
	@Override
	public boolean isEditable(){
		// simple check...
		if (getEditorInput() instanceof RemoteFileEditorInput) 
		{
			return false; 
		}
		return super.isEditable(); 
	}
	
    // Class to contain source attachment form for display in the source editor
    // to allow the user to select the source path to the current editor's resource. 
    private class SourceAttachmentForm implements IPropertyChangeListener
    {
        /**
         * The workspace input whose file is missing; its names fill the form's headings and the
         * dialog's default file name.
         */
        private final FileEditorInput fFile;
        private ScrolledComposite fScrolledComposite;
        
        private Color fBackgroundColor;
        private Color fForegroundColor;
        private Color fSeparatorColor;
        private List fBannerLabels = new ArrayList();
        private List fHeaderLabels = new ArrayList();
        private Font fFont;
        String fFileFullName;
        String fFileName;
        
        public SourceAttachmentForm(FileEditorInput file) {
			
			fFile = file;
			// Drops the first path segment, the project. Example: "/proj/src/a.m" becomes
			// "src/a.m".
			fFileFullName = fFile.getFile().getFullPath().removeFirstSegments(1).toString();
			fFileName = fFile.getFile().getName();
		}
        
        /**
         * Builds a scrolling form with a title, the missing path, a Find Source button between two
         * separators and an empty read-only text area. Fonts follow the JFace font registry until
         * the form is disposed.
         */
        public Control createControl(Composite parent) {
			Display display= parent.getDisplay();
			// System colours are borrowed and not disposed; only the separator colour is created
			// here, and it is disposed with the form.
			fBackgroundColor= display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
			fForegroundColor= display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
			fSeparatorColor= new Color(display, 152, 170, 203);

			// Registered with the font registry so propertyChange can reapply fonts; the dispose
			// listener removes it again.
			JFaceResources.getFontRegistry().addListener(this);
			
			fScrolledComposite= new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
			fScrolledComposite.setAlwaysShowScrollBars(false);
			fScrolledComposite.setExpandHorizontal(true);
			fScrolledComposite.setExpandVertical(true);
			// Releases everything the form owns when the scrolled composite is disposed, and
			// clears the label lists so propertyChange has nothing left to update.
			fScrolledComposite.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					JFaceResources.getFontRegistry().removeListener(SourceAttachmentForm.this);
					fScrolledComposite= null;
					fSeparatorColor.dispose();
					fSeparatorColor= null;
					fBannerLabels.clear();
					fHeaderLabels.clear();
					if (fFont != null) {
						fFont.dispose();
						fFont= null;
					}
				}
			});
			fScrolledComposite.addControlListener(new ControlListener() {
				public void controlMoved(ControlEvent e) {
				}
				// Page steps keep one increment of overlap. Example: a client height of 300 gives
				// a vertical page step of 290.
				public void controlResized(ControlEvent e) {
					Rectangle clientArea= fScrolledComposite.getClientArea();
					ScrollBar verticalBar= fScrolledComposite.getVerticalBar();
					verticalBar.setIncrement(VERTICAL_SCROLL_INCREMENT);
					verticalBar.setPageIncrement(clientArea.height - verticalBar.getIncrement());
					ScrollBar horizontalBar= fScrolledComposite.getHorizontalBar();
					horizontalBar.setIncrement(HORIZONTAL_SCROLL_INCREMENT);
					horizontalBar.setPageIncrement(clientArea.width - horizontalBar.getIncrement());
				}
			});

			Composite composite= createComposite(fScrolledComposite);
			composite.setLayout(new GridLayout());
			
			// page title
			createTitleLabel(composite, "Wolfram Language Source Editor");
			// Two empty labels act as vertical spacing under the title.
			createLabel(composite,null);
			createLabel(composite,null);

			createHeadingLabel(composite,"Source not found:");
			createHeadingLabel(composite,fFileFullName);
			
			Composite separator= createCompositeSeparator(composite);
			GridData data= new GridData(GridData.FILL_HORIZONTAL);
			// A 2-pixel-high composite painted in the separator colour serves as a horizontal
			// rule.
			data.heightHint= 2;
			separator.setLayoutData(data);
			
			createSourceAttachmentControls(composite);
			
			separator= createCompositeSeparator(composite);
			data= new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint= 2;
			separator.setLayoutData(data);
			
			// Takes all remaining space and holds no text; it is only a read-only area.
			StyledText styledText= createCodeView(composite);
			data= new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
			styledText.setLayoutData(data);

			fScrolledComposite.setContent(composite);
			// The minimum size is the composite's natural size, so scroll bars appear when the
			// editor is smaller than that.
			fScrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			
			return fScrolledComposite;
		}

		private void createSourceAttachmentControls(Composite composite) {
			// Stays null and is passed on as is to the button listener.
			IPath containerPath= null;

			createLabel(composite,"You can locate the source by clicking Find Source below");
			createLabel(composite, null);
			Button button= createButton(composite, "Find Source");
			button.addSelectionListener(getButtonListener(fFile, containerPath));
		}
		
	    // Browse for source for GUI element
	    private SelectionListener getButtonListener(final IEditorInput fEditorInput, final IPath containerPath) {
			// Opens a file dialog filtered to .m, .mt or all files, starting with the missing
			// file's name; cancelling returns null, so nothing changes.
			return new SelectionListener() {
				/*
				 * @see SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent event) {
					
			        Shell shell = fScrolledComposite.getShell();
			        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			        dialog.setFilterExtensions(new String[] { "*.m" , "*.mt", "*.*"});
			              
			        dialog.setText("Wolfram Language Source Locator");
			              
			        dialog.setFileName(fFileName);
			              
			        String res = dialog.open();
			        if (res != null) {
				    	setFileAsInput(res);
			        }
		        }
				/*
				 * @see SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			};
		}

		/* from interface IPropertyChangeListener */
		public void propertyChange(PropertyChangeEvent event) {
			// Any font registry change reapplies the current banner and header fonts to the
			// tracked labels, then recomputes the minimum size so scrolling matches the new text
			// size.
			Iterator iterator = fBannerLabels.iterator();
			while (iterator.hasNext()){
				Label label = (Label) iterator.next();
				label.setFont(JFaceResources.getBannerFont());
			}
			iterator = fHeaderLabels.iterator();
			while (iterator.hasNext()){
				Label label = (Label) iterator.next();
				label.setFont(JFaceResources.getHeaderFont());
			}
				//	Updates the minimum size.
			Control control = fScrolledComposite.getContent();
			fScrolledComposite.setMinSize(
			    control.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			fScrolledComposite.setContent(control);
			fScrolledComposite.layout(true);
			fScrolledComposite.redraw();
		}

		/*
		 * Creates the composite.
		 */
		private Composite createComposite(Composite parent) {
			// Every form composite uses the list background so the form looks like one surface.
			Composite composite= new Composite(parent, SWT.NONE);
			composite.setBackground(fBackgroundColor);
			return composite;
		}

		private Composite createCompositeSeparator(Composite parent) {
			Composite composite= new Composite(parent, SWT.NONE);
			composite.setBackground(fSeparatorColor);
			return composite;
		}
		
		private StyledText createCodeView(Composite parent) {
			// Multi-line with full-line selection, and made read-only below.
			int styles= SWT.MULTI | SWT.FULL_SELECTION;
			StyledText styledText= new StyledText(parent, styles);
			
            styledText.setBackground(fBackgroundColor);
            styledText.setForeground(fForegroundColor);
            styledText.setEditable(false);
            
			return styledText;
		}

		private Label createLabel(Composite parent, String text) {
			// A null text leaves the label empty, which is how the spacer labels are made.
			Label label= new Label(parent, SWT.NONE);
			if (text != null)
				label.setText(text);
			label.setBackground(fBackgroundColor);
			label.setForeground(fForegroundColor);
			return label;
		}

		private Label createTitleLabel(Composite parent, String text) {
			Label label= new Label(parent, SWT.NONE);
			if (text != null)
				label.setText(text);
			label.setBackground(fBackgroundColor);
			label.setForeground(fForegroundColor);
			label.setFont(JFaceResources.getHeaderFont());
			// Tracked so font changes update it with the current header font.
			fHeaderLabels.add(label);
			return label;
		}

		private Label createHeadingLabel(Composite parent, String text) {
			Label label= new Label(parent, SWT.NONE);
			if (text != null)
				label.setText(text);
			label.setBackground(fBackgroundColor);
			label.setForeground(fForegroundColor);
			label.setFont(JFaceResources.getBannerFont());
			// Tracked so font changes update it with the current banner font.
			fBannerLabels.add(label);
			return label;
		}
		
		private Button createButton(Composite parent, String text) {
			// A flat button in the form's colours.
			Button button= new Button(parent, SWT.FLAT);
			button.setBackground(fBackgroundColor);
			button.setForeground(fForegroundColor);
			if (text != null)
				button.setText(text);
			return button;
		}
	}

    // gives access to the current SourceViewer. 
    public ISourceViewer getEditorSourceViewer(){
    	// Public access to the protected viewer, for actions and helpers outside the editor.
    	return this.getSourceViewer();
    }
    
    /**
     * Public access to the editor's protected preference store.
     */
    public IPreferenceStore getPreferences() {
    	return this.getPreferenceStore();
    }
    
    // sets this editor's selection. <code>sel</code> should be a TextSelection
    // object with an offset and length. 
    public void setSelection(ISelection sel) {
    	// Goes through the inherited doSetSelection, which applies the selection in the viewer.
    	super.doSetSelection(sel);
    }
}
