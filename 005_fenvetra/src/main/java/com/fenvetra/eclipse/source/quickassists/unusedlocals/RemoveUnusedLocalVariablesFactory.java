package com.fenvetra.eclipse.source.quickassists.unusedlocals;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class RemoveUnusedLocalVariablesFactory implements IQuickAssistFactory
{

	@Override
	public List createProposalsIfApplicable(ITextViewer viewer, int startOffset, MathematicaDocument doc, IResource resourceContext) {
		List retVal = new ArrayList();
		Collection unusedVariablesSourceRanges =
			UnusedElementsQuickAssistBase.findAllMarkerRangesFor(
					resourceContext,
					"com.fenvetra.eclipse.source.problems.suggestion.UnusedLocalVariableDeclarationProblem");
		if( unusedVariablesSourceRanges.size() > 0 )
			retVal.add( new RemoveAllUnusedLocalVariables(viewer, doc, resourceContext));
		return retVal;
	}
	
	
	class RemoveAllUnusedLocalVariables  extends UnusedElementsQuickAssistBase
	{
		private IResource fResource;
		private MathematicaSourceModel fSourceModel;

		@Override
		public void apply(IDocument document)
		{
			Collection unusedVariableSourceRanges =
			UnusedElementsQuickAssistBase.findAllMarkerRangesFor(
					fResource,
					"com.fenvetra.eclipse.source.problems.suggestion.UnusedLocalVariableDeclarationProblem");
			Object[] rangArray = unusedVariableSourceRanges.toArray();
			// Ranges are handled in ascending start order so that the running offset only corrects
			// for text removed earlier in the file.
			Arrays.sort( rangArray, new ArrayColumnComparator(0) );
			int offset = 0;
			for( int i = 0 ; i < rangArray.length ; i++ )
			{
				int[] currRange = (int[])rangArray[i];
				
				// Shifts the marker range left by the number of characters already deleted, since
				// marker offsets refer to the unedited document.
				currRange[0] -= offset;
				currRange[1] -= offset;
				// Now we need to make sure we're deleting correctly
				// I.e., if we're deleting a middle element of the list, just delete the element and extra comma to the right
				// OR
				// If we're deleting the last element of the list, we need to delete to the left
				// first we need to delete to the right what is not a comma
				// we need to eat off a trailing comma and any whitespace off us
				// So we start with the position of the deletion and move towards the next character
				// remember that our offset's are not adjusted for deletions against the document. So just because 
				// we are doing deletion here of a range, the current range[0] and range[1] are already adjusted to the document
				// but we are replacing different amounts from the array.
				// So if we remove [{y,z}, {a, b}]
				// Then currRange[0] and currRange[1] will point to the correct area of the array. Once we replace them,
				// the array is shifted over and thus what we replaced in the document is shorter than what is in the array. Simple replace shift.
				
				try {
					// Attempting remove to the right of the deletion element
					int pos = currRange[1];
					int ctr = 0;
					boolean gotOne = false;
					// Skips whitespace and a default assignment such as "x = 5" up to the next ','
					// or '}', so the value is deleted along with the name.
					while( document.getChar(pos) == ' ' || document.getChar(pos) == '\t' || document.getChar(pos) == '\n'
						|| document.getChar(pos) == '=' ) {
						// Continue searching while it's either whitespace or is a default assignment
						if (document.getChar(pos) == '=') {
							// Otherwise, we hit a value. Nested brackets are skipped so inner commas and braces are kept with the value.
							ctr++;
							pos++;
							int depth = 0;
							
							while( depth > 0 || (document.getChar(pos) != ',' && document.getChar(pos) != '}') ) {
								char c = document.getChar(pos);
								if( c == '{' || c == '[' || c == '(' )
									depth++;
								else if( c == '}' || c == ']' || c == ')' )
									depth--;
								ctr++;
								pos++;
							}
						} else {							
							ctr++;
							pos++;
						}
						// note, we have now trimmed off any whitespace and the default assignment if it existed
						// we go left to right. We also have not returned anything from the offset yet. 
					}
					// now we're past all of the whitespace
					// check if the first character was a comma																
					currRange[1] += ctr; 
					// in case of a comma, we already have a trailing comma. Now trim that comma and return so
					// all we need to do to finish cropping is a leading, unesecessary comma.
					if( document.getChar(pos) == ',' ) {
						currRange[1]++; //  likewise endOffset
						gotOne = true; // we want to know if we're trimming a trailing comma already
					}					
			
					// We did not get a trailing comma, remove a leading one
					// We may have or not got the trailing comma. Now we're going to remove any unsighly leading comma
					// Must be exactly one char behind the currRange and pos should == currRange now
					pos = currRange[0] - 1;
					ctr = 0;
					// go back through if we hit whitespace.
					// currently will remove too much whitespace or not enough in weird whitespace + comment cases
					// Must just trim certain number of sp/tab open up to something else, becomes too much to handle any other way.
					while( document.getChar(pos) == ' ' || document.getChar(pos) == '\t' || document.getChar(pos) == '\n' ) {
						ctr++;
						pos--;
					}
					currRange[0] -= ctr;
					// Maybe we got a comma on the trailing edge in the last step
					// or we just had that leading comma
					if( !gotOne && document.getChar(pos)==',') {
						currRange[0]--; //we get the leading comma					
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				// Adds the full removed length, including the whitespace and commas, so later
				// ranges shift by the right amount.
				offset += (currRange[1] - currRange[0]);
				try {
					document.replace( currRange[0], currRange[1] - currRange[0], "");
				} catch (BadLocationException e) {
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
				
			}
			
		}
		
		
		
		public RemoveAllUnusedLocalVariables(ITextViewer viewer, MathematicaDocument doc, IResource resource)
		{
			super(viewer, "Remove all unused local variables in file");
			fResource = resource;
			fSourceModel = doc.getSourceModel();
			try
			{
				// Reparses when the proposal is built so that the source model matches the current
				// text.
				fSourceModel.forceReparse(true, true);
			}
			catch(RuntimeException ex)
			{ 
				MEETPlugin.log( IStatus.ERROR, "Problem while parsing the file.", ex);
			}
		}
	}
	
	/*
	 * Used to compare the column of anarray.
	 * 
	 */
	class ArrayColumnComparator implements Comparator
	{
		private int columnToSortOn = 0;
		
		ArrayColumnComparator( int columnToSortOn )
		{
			this.columnToSortOn = columnToSortOn;
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			int[] row1 = (int[])o1;
			int[] row2 = (int[])o2;
			// Compares one int column of int[] rows; column 0 is the start offset.
			return ((Integer)row1[columnToSortOn]).compareTo(row2[columnToSortOn]);
		}
		
	}
}
