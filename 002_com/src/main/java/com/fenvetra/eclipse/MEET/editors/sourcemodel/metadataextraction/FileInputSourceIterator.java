package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Yields one InputSource per java.io.File in the list; each file is read and parsed only when its
 * model or package is requested.
 */
public class FileInputSourceIterator implements Iterator{

	private Iterator inputFilesIterator_;
	private final int cutOffSizeInBytes_;
	
	public FileInputSourceIterator(List inputFiles, int cutOffSizeInBytes){
		super();
		cutOffSizeInBytes_ = cutOffSizeInBytes;
		inputFilesIterator_ = inputFiles.iterator();
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
		return inputFilesIterator_.hasNext();
	}

	//skip over files that are larger than the cutoff
	public Object next() {
		File next = null;
		// A cutoff below 1 disables size filtering. Skipping stops once no file remains, so the
		// loop never advances past the end of the list.
		do{
			next = (File)inputFilesIterator_.next();
		}while(cutOffSizeInBytes_ >= 1 && next.length() > cutOffSizeInBytes_ && inputFilesIterator_.hasNext());
		// Copied into a final local so the anonymous InputSource can capture it.
		final File inp = next;
		
		InputSource retValue = new InputSource(){
			
			protected Package package_;
			
			// Reads and parses the file again on every call. When the model is a package, the
			// first package is kept. Read failures are logged and yield null; so does a file over
			// the cutoff, which next() returns when it is the last one left.
			public MathematicaSourceModel getMathematiceSourceModel(){
				if(cutOffSizeInBytes_ >= 1 && inp.length() > cutOffSizeInBytes_) return null;
				try{
					String sourceFileContent = Utils.getInputStreamAsString(new FileInputStream(inp));
					MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl(sourceFileContent),false);
					
					if(model.isPackage()){
						package_ = (Package)model.getPackage().get(0);
					}
					
					return model;
				}catch(FileNotFoundException e){
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}catch(IOException e){
					MEETPlugin.log(IStatus.ERROR,e.getMessage(), e);
				}
				return null;
			}
			
			// Parses only while no package is cached, so a file that is not a package is parsed
			// again on each call.
			public Package getPackage(){
				if(package_ == null){
					getMathematiceSourceModel();
				}
				return package_;
			}
	
			public Object getInputFileHandle() {
				return inp;
			}
			
		};
		
		return retValue;
	}

}
