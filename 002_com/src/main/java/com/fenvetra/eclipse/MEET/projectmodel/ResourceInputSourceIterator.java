package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Lazy iterator over a list of resources: each element is an InputSource built from the next
 * existing IFile whose text is no longer than the cut-off size. Resources that are not files, are
 * missing, cannot be read or are too long are skipped silently.
 */
public class ResourceInputSourceIterator implements Iterator 
{
	private Iterator inputResourcesIterator_;
	/**
	 * Maximum accepted length in characters of a file's decoded text, compared against
	 * String.length().
	 */
	private final int cutOffSize;
	IResource inputResource_=null; 
	String modelSource_=null;  
	/**
	 * True when the next file still has to be searched for; reset by next(), so repeated hasNext()
	 * calls do not advance past a file.
	 */
	boolean performHasNextCheck_=true; 
	
	public ResourceInputSourceIterator(List inputResources, int size)
	{
		cutOffSize = size;
		inputResourcesIterator_ = inputResources.iterator(); 
	}

	public void remove() 
	{
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() 
	{
		if ( performHasNextCheck_ )
		{
			// Cleared before searching so the result of this search is reused until next() is
			// called.
			performHasNextCheck_ = false;
			//load the next file to get the input source from,  make a note of the resouce that the source was loaded from
			//and for middleman calls make a note of the source in the field modelSource_ 
			//also skip over input resources that are too big 
			InputStream contents = null; 
			String sourceFileContent = null; 
			IResource inp = null; 
			// Stops at the first acceptable file; when the list runs out, inp or sourceFileContent
			// is left null and hasNext() reports false.
			while (inputResourcesIterator_.hasNext() )
			{
				inp = (IResource) inputResourcesIterator_.next(); 
				if ( (inp instanceof IFile) && ((IFile)inp).exists() )
				{
					//try to read the contents and store the contents in modelSource_
					//if the resource is not openable or the file is too big skip it and look for the next one. 
					try
					{
						contents = ((IFile)inp).getContents(); 
						// getInputStreamAsString closes the stream after reading.
						if ( contents == null ) continue; 
						sourceFileContent = Utils.getInputStreamAsString(contents); 
						if (sourceFileContent.length() > cutOffSize)
						{
							//skip over large files
							sourceFileContent = null; 
							inp = null; 
							continue; 
						}
						else
						{
							//we found an acceptable file, so process it here. 
							break; 
						}
					}
					catch(CoreException e)
					{
						// A failing resource is logged and the loop goes on to the next one;
						// sourceFileContent may still hold null from this attempt.
						MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
					} catch (IOException e)
					{
						MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
					}
				}
			}
			inputResource_ = inp; 
			modelSource_ = sourceFileContent;
		}
		
		// Both must be set for an element to exist; after exhaustion this stays false on every
		// call.
		if ( inputResource_ ==null ||  modelSource_==null ) return false; 
		
		return true;
	}

	public Object next() 
	{
		// Copied into finals so the anonymous InputSource keeps this file's data after the fields
		// move on to the next one.
		final String modelSource = modelSource_; 
		final IResource inputResource  = inputResource_; 
		// next() does not check hasNext(); called without it, it returns an InputSource for the
		// last found file again (or with null data).
		performHasNextCheck_ =true; 
		InputSource retValue=  new InputSource()
		{ 
			protected Package package_;

			public MathematicaSourceModel getMathematiceSourceModel() 
			{
				MathematicaSourceModel model = null; 
				if ( modelSource != null  )
				{
					//if the modelSource_ is not null this input resource can possibly be reprented as a MathematicaSourceModel
					//so generate the model
					model  = new MathematicaSourceModel(new StringSourceBufferImpl(modelSource), false); 
					if ( model.isPackage() )
					{
						// Only the first package of the model is kept.
						package_ = (Package)model.getPackage().get(0); 
					}
				}
				return model; 
			}

			
			public Package getPackage() 
			{  
				// Still null after parsing when the source is not a package, so each call then
				// reparses.
				if ( package_ == null )
				{
					//attempt to convert the input source to a Package 
					getMathematiceSourceModel(); 
				}
				return package_;
			}

			
			public Object getInputFileHandle() 
			{
				return inputResource.getLocation(); 
			}
		};
		return retValue;
	}
}
