package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.PersistentProjectionAnnotation;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Comment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.loggers.EditorLogger;
import com.fenvetra.eclipse.MEET.loggers.SynchronizationLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.projection.IProjectionPosition;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Keeps the folding annotations for one editor in cells, mapped to their positions. On each full
 * reparse, existing annotations are reused in their stored order: first for multi-line root
 * expressions, then for section comments. Any left over are removed.
 */
public class FoldingDecorator implements EditorDecorator{
  
  private static final int SECTION_RANK = 10;
  private static final int SUBSECTION_RANK = 20;
  private static final int SUBSUBSECTION_RANK = 30;
  
  private MathematicaSourceEditor editor_;
  
  /**
   * Must stay insertion-ordered, because annotations are matched to regions by their order in this
   * map, not by content.
   */
  LinkedHashMap cells;
  
  //TODO: Use resource_ to persist folding info below.
  IResource resource_;
  
  //For sending output to the debug console
  SynchronizationLogger fLogger;
  
  public FoldingDecorator(MathematicaSourceEditor editor, IResource resource) {
    editor_ = editor;
    cells = new LinkedHashMap();
    resource_ = resource;
    fLogger= null;
    
    
    EditorLogger logger = editor.getEditLogger();
    if (logger instanceof SynchronizationLogger)
      fLogger = (SynchronizationLogger)logger;
  }

  public void decorate(
      final MathematicaSourceModel model,
      ModelChangeEvent event, 
      final IProgressMonitor monitor) {
    
    // Folding is only recomputed after a full reparse, or when no event is given.
    if (event == null || event.getModelReparsed()) {
    	System.currentTimeMillis();
    
    	final HashMap toRemove = new HashMap();
    	final HashMap toAdd = new LinkedHashMap();
    	final HashMap toUpdate = new LinkedHashMap();
    
    	if (fLogger != null)
    		fLogger.addText("Starting Folding Computation");
    
    	IDocumentProvider provider = editor_.getDocumentProvider();
    
    	if (provider == null) return;
    
    	IDocument doc = provider.getDocument(editor_.getEditorInput());
    
    	int docLength = -1;
    	if (doc != null)
    		docLength = doc.getLength();
    
    	List rootExprs = model.getAllRootExpressions();
    	// This one iterator is shared with updateSectionFolding, so section regions reuse whatever
    	// annotations the expressions did not consume.
    	Iterator cellIterator = cells.keySet().iterator();
    	int range[];
    	int startLine;
    	int endLine;
    	int linenum = doc.getNumberOfLines();
    	Iterator iter = rootExprs.iterator();
    
    	while(iter.hasNext()) {
    
    		if (monitor.isCanceled())
    			return;
    
    		Expression currExpr = (Expression)iter.next();
        
    		if (currExpr.length() > 0) {
    			range = currExpr.getSourceRange();
          
    			//Determine the start, and end of the expression and cropped to line boundaries
    			try {
    				// Widen the range to whole lines. With lines "ab\n" at 0-2 and "cd\n" at 3-5,
    				// an expression over 1..4 becomes 0..5: the last character of its final line,
    				// delimiter included.
    				startLine = doc.getLineOfOffset(range[0]);
    				endLine = doc.getLineOfOffset(range[1]);
            
    				range[0] = doc.getLineOffset(startLine);
            
    				if (endLine < linenum - 1) {
    					range[1] = doc.getLineOffset(endLine + 1) - 1;
    				} else {
    					range[1] = doc.getLength() - 1;
    				}
    			} catch (BadLocationException e) {
    				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
    				continue;
    			}

    			//Don't create a folding annotation for a single line expression
    			if (startLine == endLine)
    				continue;
          
    			Position pos;
          
    			// Clip the length so the position never runs past the end of the document. For
    			// docLength 6 and range 0..5 the length is min(6, 6) = 6.
    			if (docLength > 0) {
    				pos =
    					new Position(
    							range[0],
    							Math.min(docLength - range[0], range[1] - range[0] + 1));
    			} else {
    				pos = new Position(range[0], range[1] - range[0] + 1);
    			}
    
    			// Take the next stored annotation in order and give it this expression's position.
    			if (cellIterator.hasNext()) {
    				Object proj = cellIterator.next();
    				Position tmpPos = null;
    				//Case 0: An Annotation already exists for the source range
    				if ((tmpPos = (Position)cells.get(proj)) != null) {
    					// Position.equals compares offset and length. The stored position is
    					// changed in place, so cells already holds the new values.
    					if (!tmpPos.equals(pos)) {
    						//If the positions aren't equal update the position to be added
    						tmpPos.setOffset(pos.getOffset());
    						tmpPos.setLength(pos.getLength());
    						// An update that leaves zero length drops the annotation instead.
    						if (pos.length > 0) {
    							//add to the position update list
    							toUpdate.put(proj, pos);
    						} else {
    							//add to the removal list
    							toRemove.put(proj, tmpPos);
    						}
    					}
    				} else {
    					//Case 1: A new Annotation needs to be created for the cell
    					toAdd.put(proj, pos);
    					cells.put(proj, pos);
    				}
    			} else {
    				//Case 2: Add a new Annotation
    				ProjectionAnnotation annotation = new ProjectionAnnotation();
    				// Expression folds show no range indication; section folds from
    				// createAnnotation do.
    				annotation.setRangeIndication(false);
    				cells.put(annotation, pos);
    				toAdd.put(annotation, pos);
    			}
    		}
    	}
    
    	final IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
    	boolean sectionFolding = meetPrefs.getBoolean("com.fenvetra.eclipse.editor.folding.sections");
    	boolean foldClosedSections= meetPrefs.getBoolean("com.fenvetra.eclipse.editor.folding.sections.fold.closed.sections");
    
    	if (sectionFolding) {
    		// Sections are processed after expressions, so they take the annotations that come
    		// after the expression ones.
    		updateSectionFolding(model, toRemove, toAdd, toUpdate, docLength, cellIterator, foldClosedSections);
    	}
      
    	//Any remaining annotations no longer correspond to a region
    	while (cellIterator.hasNext()) {
    		Object tmp = cellIterator.next();
    		toRemove.put(tmp, cells.get(tmp));
    		cellIterator.remove();
    	}
    	System.currentTimeMillis();
    
    	// The editor is also updated when cells is empty, so that all folding is cleared.
    	if (toAdd.size() > 0 || toRemove.size() > 0 || toUpdate.size() > 0 || cells.size() < 1) {
    		// syncExec runs the update on the UI thread and waits for it to finish before
    		// returning.
    		Display.getDefault().syncExec(new Runnable() {
    			public void run() {
    				if (fLogger != null)
    					fLogger.addText("Starting Folding Update Editor");
            
    				System.currentTimeMillis();
    				//Insert all of the positions into the decorator
    				if (cells.size() < 1) {
    					editor_.updateFoldingStructure(new HashMap(), new HashMap(), new HashMap(), true);
    				} else if (toRemove.size() > 0) {
    					// toUpdate only decides whether this runs; its positions were already
    					// written into the matching cells entries.
    					editor_.updateFoldingStructure(toRemove, cells, new HashMap(), false);
    				} else {
    					editor_.updateFoldingStructure(cells, cells, new HashMap(), false);
    				}
    				System.currentTimeMillis();
    				if (fLogger != null)
    					fLogger.addText("Ending Folding Update Editor");
    			}
    		});
    	}
      
    	if (fLogger != null)
    		fLogger.addText("Ending Folding Computation");
    
    	System.currentTimeMillis();
    }

  }
  
  /** A foldable position for a styled section region. */
  public class StyledRegionPosition extends Position implements IProjectionPosition {
	  
	  /**
	   * Sections start open with Section rank unless determineRegionType changes them.
	   */
	  private boolean fOpened= true;
	  
	  private String fName = "";
	  
	  private int fRank;
	  
	  public StyledRegionPosition(int start) {
		  super(start, 0);
		  fRank = SECTION_RANK;
	  }
	
	  public StyledRegionPosition(int start, int length) {
		  super(start, length);
		  fRank = SECTION_RANK;
	  }
	
	  public void setOpened(boolean opened) {
		  fOpened= opened;
	  }
	  
	  public boolean isOpened() {
		  return fOpened;
	  }
	  
	  public void setName(String name) {
		  fName = name;
	  }
	  
	  public String getName() {
		  return fName;
	  }
	  
	  public void setRank(int rank) {
		  fRank = rank;
	  }
	  
	  public int getRank() {
		  return fRank;
	  }
	  
	  /*
	   * @see org.eclipse.jface.text.source.projection.IProjectionPosition#computeCaptionOffset(org.eclipse.jface.text.IDocument)
	   */
	  public int computeCaptionOffset(IDocument document) throws BadLocationException {
		  int retVal;
		  // The caption is the line after the delimiter. If the position starts on the last line,
		  // getLineLength throws BadLocationException.
		  int nameLine = document.getLineOfOffset(getOffset()) + 1;
		  int nameLineLength = document.getLineLength(nameLine);
		  if (showNameLine(document, nameLine, nameLineLength)) {
			  // Caption offset is relative to the fold start. A fold at 10 with a 20-character
			  // delimiter line gives name line offset 30, so the result is 21.
			  retVal = document.getLineOffset(nameLine) - getOffset() + 1;
		  } else {
			  retVal = 1;
		  }
		  return retVal;
	  }
	  
	  /*
	   * @see org.eclipse.jface.text.source.projection.IProjectionPosition#computeProjectionRegions(org.eclipse.jface.text.IDocument)
	   */
	  public IRegion[] computeProjectionRegions(IDocument document) throws BadLocationException {
		  // Returns the regions hidden on collapse. getLineLength counts the line delimiter.
		  int lengthFold = getLength();
		  int delimiterLength = document.getLineLength(document.getLineOfOffset(getOffset()));
		  int nameLine = document.getLineOfOffset(getOffset()) + 1;
		  int nameLineLength = document.getLineLength(nameLine);
		  int delimiterAndNameLength = nameLineLength + delimiterLength + 1;
		  int restLength = lengthFold - delimiterAndNameLength;
		  if (showNameLine(document, nameLine, nameLineLength)) {
			  // Hides the delimiter line and everything after the name line. Offset 0, length 100,
			  // delimiter line 20, name line 15 gives [0,20) and [36,100).
			  return new Region[] {
				new Region(getOffset(), delimiterLength),
				//TODO: Guard against LineLenght == 1 (CR)
				new Region(getOffset() + delimiterAndNameLength, restLength)
		      };
		  } else {
			  // Without a name line, only the delimiter line stays visible. Length 100 with a
			  // 20-character delimiter hides [20,99).
			  return new Region[] {
				    new Region(getOffset() + delimiterLength, lengthFold - delimiterLength - 1)
			  };
		  }
	  }
	  
	  /**
	   * We don't show the name line if it is empty or contains only whitespace.
	   */
	  private boolean showNameLine(IDocument document, int nameLineNumber, int nameLineLength) throws BadLocationException {
		  
		  // Line lengths include the delimiter, so 1 or less means an empty line.
		  if (nameLineLength <=1 ){

			  return false;

		  } else {
			  // Always show lines longer than 1000 characters
			  if (nameLineLength > 1000) {

				  return true;

			  }
			  // If there is non-whitespace on the line, show lines, otherwise don't
			  IRegion lineRegion = document.getLineInformation(nameLineNumber);
			  String lineContent = document.get(lineRegion.getOffset(), lineRegion.getLength());
			  if (lineContent.trim().length() > 0) {

				  return true;

			  }
			  return false;
		  }
	  }
  }
  
  /**
   * Builds nested section folds from the comments, in order. Open sections sit on a stack ordered
   * by rank, and a non-section comment right after a delimiter names the section on top.
   */
  private void updateSectionFolding(final MathematicaSourceModel model, 
  		final HashMap toRemove, final HashMap toAdd, final HashMap toUpdate, 
  		int docLength, Iterator cellIterator, boolean foldClosedSections) {
	  
    List comments = model.getAllComments();
    Stack sectionStack = new Stack();
    StyledRegionPosition regionPos;

    Iterator iter = comments.iterator();
    
    //Keep track of when we see a section delimiter, if the next comment is not
    //itself a section delimiter it is used as the title of the current section.
    //TODO: More accurate name for lastCommentWasStyled, since a style is
    //      either Section, Subsection, or Subsubsection (Not normal comments)
    boolean lastCommentWasStyled = false;
            
    while (iter.hasNext()) {
      
      Comment comment = (Comment) iter.next();
      String src = comment.getSource();
      
      StyledRegionPosition currentRegion = determineRegionType(src, foldClosedSections);
      
      if (currentRegion == null) {
        if (lastCommentWasStyled) {
        	//Reset the section
        	lastCommentWasStyled = false;
        	if (!sectionStack.empty()) {
        		//Trim off the (* *) part of the comment to get the name
        		regionPos = (StyledRegionPosition) sectionStack.peek();
        		// Math.max keeps short comments valid: "(**)" yields an empty name instead of a
        		// bad index.
        		regionPos.setName(src.substring(2, Math.max(2, src.length() - 2)));
        	}
        }
      } else {
    	// The name of this region is set later, before the region closes and its annotation is
    	// created.
    	lastCommentWasStyled = true;
        int rng[] = comment.getSourceRange();
        updateOrCreateRegionForSection(toRemove, toAdd, toUpdate, docLength, cellIterator,
        		sectionStack, currentRegion, rng);
      }
    }
    
    //handle the unterminated section delimiters, we'll just cap them off
    //since they haven't been exited yet, nothing should be relying on their
    //offsets, they all should be inside their children section (which are
    //already handled). We set the length to reach the end of the document.
    if (sectionStack.isEmpty()) {
    	return;
    } else {
		StyledRegionPosition lastRegionPos = null;
		while (!sectionStack.empty()) {
			lastRegionPos = (StyledRegionPosition) sectionStack.pop();
			// Unclosed sections run to the end of the document. Offset 120 in a 500-character
			// document gives length 380.
			lastRegionPos.setLength(docLength - lastRegionPos.getOffset());

			ProjectionAnnotation proj = null;
			if (cellIterator.hasNext()) {
				proj = (ProjectionAnnotation) cellIterator.next();
			} else {
				proj = createAnnotation(docLength, lastRegionPos);
			}
			updateOrAddRegion(toRemove, toAdd, toUpdate,
					lastRegionPos, proj);
		}
    }
  }
  
  /**
   * Either pushes the region as a child of the section on top of the stack, or
   * closes every section on the stack with a rank not lower than the region's
   * rank and then pushes the region.
   */
  private void updateOrCreateRegionForSection(final HashMap toRemove,
		  final HashMap toAdd, final HashMap toUpdate, int docLength,
		  Iterator cellIterator, Stack sectionStack,
		  StyledRegionPosition currentRegion, int[] rng) {
	  // Ranks: Section 10, Subsection 20, Subsubsection 30. A higher rank nests under the top of
	  // the stack.
	  if (!replaceCurrentTopRegion(sectionStack, currentRegion)) {
		  int start = rng[0];
		  currentRegion.setOffset(start);
		  sectionStack.push(currentRegion);
	  } else {
		  currentRegion.setOffset(rng[0]);
		  
		  // Pops every open section whose rank is at least the new one. With Section and
		  // Subsection open, a new Subsection closes only the Subsection, while a new Section
		  // closes both.
		  while ((!sectionStack.empty())
				  && ((StyledRegionPosition) sectionStack.peek()).getRank() >= currentRegion.getRank()) {
			  StyledRegionPosition regionPos = (StyledRegionPosition) sectionStack.pop();
			  int start = regionPos.getOffset();
			  
			  if (docLength > 0) {
				  // A closed section ends at the last character of the new delimiter comment.
				  // Offset 100 and a delimiter at [300,340] give length 241.
				  regionPos.setLength(Math.min(docLength - start, rng[1] - start + 1));
			  } else {
				  regionPos.setLength(rng[1] - start + 1);
			  }
			  
			  if (cellIterator.hasNext()) {
				  //Reuse an existing annotation
				  ProjectionAnnotation proj = (ProjectionAnnotation)cellIterator.next();
				  updateOrAddRegion(toRemove, toAdd, toUpdate, regionPos, proj);
			  } else {
				  //Add a new Annotation
				  ProjectionAnnotation annotation = createAnnotation(docLength,
						  regionPos);
				  // Only reached once the shared iterator is exhausted.
				  cells.put(annotation, regionPos);
				  toAdd.put(annotation, regionPos);
			  }
		  }
		  //Finally push the current region onto the stack (since nothing more
		  //will be done with the currentRegion until it is closed)
		  sectionStack.push(currentRegion);
	  }
  }
  
  /**
   * Same reuse rule as the expression loop: update a known annotation, or register it as new.
   */
  private void updateOrAddRegion(final HashMap toRemove,
			final HashMap toAdd, final HashMap toUpdate,
			StyledRegionPosition regionPos,
			ProjectionAnnotation proj) {
		Position tmpPos;
		if ((tmpPos = (Position) cells.get(proj)) != null) {
			if (!tmpPos.equals(regionPos)) {
				// If the positions aren't equal update the position to be added
				tmpPos.setOffset(regionPos.getOffset());
				tmpPos.setLength(regionPos.getLength());
				if (regionPos.length > 0) {
					// add to the position update list
					toUpdate.put(proj, regionPos);
				} else {
					// add to the removal list
					toRemove.put(proj, tmpPos);
				}
			}
		} else {
			// Set the annotation text
			proj.setText(regionPos.getName());
			toAdd.put(proj, regionPos);
			cells.put(proj, regionPos);
		}
	}
  
  /**
   * Returns false if the stack is empty or the region's rank is greater than
   * the rank of the section on top of the stack (the region is then a child
   * of that section); returns true if the region closes the top section.
   */
  private boolean replaceCurrentTopRegion(Stack sectionStack, StyledRegionPosition currentRegion) {
	  if (sectionStack.empty()) {
		  //Nothing else to do.
		  return false;
	  }
	  //determine the ranks
	  StyledRegionPosition top = (StyledRegionPosition)sectionStack.peek();
	  if (currentRegion.getRank() > top.getRank()) {
		  return false;
	  }
	  
	  return true;
  }
  
  /**
   * Creates a range-indicating annotation named after the region, collapsed
   * if the region is closed.
   */
  private ProjectionAnnotation createAnnotation(int docLength,
		  StyledRegionPosition currentRegion) {
      ProjectionAnnotation annotation = new ProjectionAnnotation();
      annotation.setRangeIndication(true);
      if (!currentRegion.isOpened()) {
    	  annotation.markCollapsed();
      }
      annotation.setText(currentRegion.getName());
      return annotation;
  }
  
  /**
   * Crops start..end to whole lines like decorate, reuses the next stored annotation if any, and
   * records the position in cells.
   */
  void addProjection(int start, int end, IDocument doc, Iterator cellIterator, ModelChangeEvent event, HashMap projMap) {
	
	int linenum = doc.getNumberOfLines();
	
	//Crop the expression to the nearest new lines.
	
	int startLine, endLine;
	
	try {
		startLine = doc.getLineOfOffset(start);
		endLine = doc.getLineOfOffset(end);
      
		start = doc.getLineOffset(startLine);
      
		if (endLine < linenum-1)
			end = doc.getLineOffset(endLine+1)-1;
		else
			end = doc.getLength()-1;
		
		
	} catch (BadLocationException e) {
		MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		return;
	}
	
	
	//Set up the position to cover the correct range
	Position pos;
    
    int docLength = doc.getLength();
    
    if (docLength > 0) {
    	pos = new Position(start, Math.min(docLength - start, end - start + 1));
    } else {
    	pos = new Position(start, end - start + 1);
    }
    
    //Add the Annotation, either modifying an existing annotation or adding a new one
    PersistentProjectionAnnotation annotation;
    
    if (cellIterator.hasNext()) {
    	annotation =
    		(PersistentProjectionAnnotation) cellIterator
            .next();
    } else {
    	annotation = new PersistentProjectionAnnotation();
    	annotation.setRangeIndication(false);
    }
    
    // projMap is keyed by Position, which hashes by offset and length, so a collapsed state is
    // restored only for an identical range.
    if (projMap != null) {
		//Restore the collapsed state stored for this position, if any
		Object test = projMap.get(pos);
	  	if (Boolean.TRUE.equals(test)) {
	  		annotation.markCollapsed();
		}
	}
    
    cells.put(annotation, pos);
  }
  
  /**
   * Checks to see if the string represents a section comment and returns a foldable
   * region if appropriate, null otherwise. The returned region has offset and
   * length 0.
   */
  StyledRegionPosition determineRegionType(String txt, boolean foldClosedSections) {
	  //Strip off the trailing "*)" and surrounding whitespace before matching
	  //the (case sensitive) section delimiters.
	  txt = txt.substring(0, txt.length() - 2);
	  // Before this, txt must hold at least two characters, or substring throws.
	  txt = txt.trim();
	  // "ection::" matches all three delimiters in one case-sensitive test.
	  if (txt.indexOf("ection::") > -1) {
		  // Text matching none of the three checks below keeps the constructor's Section rank.
		  StyledRegionPosition retVal = new StyledRegionPosition(0, 0);
		  //Set the section ranks here.
		  if (txt.indexOf("Section::") > -1) {
			  retVal.setRank(SECTION_RANK);
		  } else if (txt.indexOf("::Subsection::") > -1) {
			  retVal.setRank(SUBSECTION_RANK);
		  } else if (txt.indexOf("::Subsubsection::") > -1) {
			  retVal.setRank(SUBSUBSECTION_RANK);
		  }

		  // "::Closed::" only starts a section folded when the preference is on.
		  if (foldClosedSections && txt.indexOf("::Closed::") > -1) {
			  retVal.setOpened(false);
		  }
		  return retVal;
	  }
	  return null;
  }

/* (non-Javadoc)
 * @see com.fenvetra.eclipse.MEET.editors.decorators.EditorDecorator#getName()
 */
public String getName() {
	return "Folding";
}
  
}
