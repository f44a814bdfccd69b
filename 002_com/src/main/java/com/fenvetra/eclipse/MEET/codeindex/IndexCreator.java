package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexprparser.MExprParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * This class does the indexing of definitions. Logically it is a wrapper of the lucene IndexWriter class
 * 
 *
 */
public class IndexCreator
{

	/**
	 * The  lucene IndexWriter used for writing the definitions into the index
	 */
	IndexWriter writer;
	
	/** 
	 * The parsing time
	 */
	long parseTime = 0;
	
	/**
	 * The time for visiting the AST
	 */
	long visitTime = 0;
	
	/**
	 * The time for the lucene index update 
	 */
	long indexTime = 0;

	/**
	 * creates a IndexCreator with a default IndexWriter that writes into the global index file
	 * 
	 * @throws CoreException if an error occurs while accessing the index file
	 */
	public IndexCreator() throws CoreException
	{
		try
		{
			String location = IndexUtilities.getIndexLocation();
			// Opening with create=false keeps the existing documents. Only when that throws is the
			// index created anew with create=true, which replaces whatever is at the location.
			try
			{
				writer = new IndexWriter(location, new StandardAnalyzer(), false);
			}
			catch (IOException e)
			{
				writer = new IndexWriter(location, new StandardAnalyzer(), true);
			}
			// Larger merge factor and buffer suit bulk indexing: documents are flushed in batches
			// of 100 and segments are merged less often, at the cost of memory.
			writer.setMergeFactor(100);
			writer.setMaxBufferedDocs(100);
		}
		catch (IOException e)
		{
			throw IndexUtilities.createException(e);
		}
	}

	/**
	 * closes the IndexWriter when work is done
	 * 
	 * @throws CoreException if an error occurs while accessing the index file
	 */
	public void close() throws CoreException
	{
		try
		{
			writer.close();
		}
		catch (IOException e)
		{
			throw IndexUtilities.createException(e);
		}
	}
	
	/**
	 * Writes the Definition locators for each symbol in the enumeration to the index
	 * @param e enumeration of Definition locators
	 * @param name The file name
	 * @param projectname The project name
	 * @param packageName The name of the package
	 * @param usageMessage The usage message for the symbol
	 * @throws IOException Index writing error 
	 */
	void writeToIndex(Enumeration e, String name, String projectname , String packageName,
		String usageMessage) throws IOException
	{
		// Each locator becomes one document. The package name and usage message come from the
		// locator; the packageName and usageMessage parameters are not read.
		for(;e.hasMoreElements();)
		{
			DefinitionLocator loc = (DefinitionLocator)e.nextElement();
			
			Document doc = new Document();
			doc.add(new Field(IndexUtilities.FILENAME_KEY,name, Field.Store.YES,
				Field.Index.TOKENIZED));
			doc.add(new Field(IndexUtilities.PROJECT_KEY,projectname, Field.Store.YES,
				Field.Index.TOKENIZED));
			doc.add(new Field(IndexUtilities.FUNCTIONNAME_KEY,loc.getFunction(), Field.Store.YES,
				Field.Index.TOKENIZED));
			doc.add(new Field(IndexUtilities.PACKAGENAME_KEY,loc.getPackageName(), Field.Store.YES,
				Field.Index.TOKENIZED));
			// Position, usage message, template and right-hand side are stored for display only
			// (Index.NO), so queries cannot match on them.
			doc.add(new Field(IndexUtilities.POSITION_KEY,Integer.toString(loc.getPosition()),
				Field.Store.YES, Field.Index.NO));
			doc.add(new Field(IndexUtilities.USAGEMESSAGE_KEY,loc.getUsageMessage(),
				Field.Store.YES, Field.Index.NO));
			if(loc.getFunctionTemplate() != null)
				doc.add(new Field(IndexUtilities.FUNCTION_TEMPLATE_KEY, loc.getFunctionTemplate(),
					Field.Store.YES, Field.Index.NO));
			if(loc.getValue() != null)
				doc.add(new Field(IndexUtilities.RIGHT_HANDSIDE_KEY, loc.getValue(), Field.Store.YES,
					Field.Index.NO));
				
			writer.addDocument(doc);
		}
	}

	/**
	 * indexes file 
	 * @param file The IFile to index
	 * @param textIndexWriter This argument is ignored in current implementation
	 * @throws CoreException  Index writing error 
	 */
	void indexFile(IFile file, IndexWriter textIndexWriter) throws CoreException
	{
		// Files with other extensions are still indexed; this check only logs a warning.
		if(!"m".equals(file.getFileExtension()) && !"wl".equals(file.getFileExtension()))
		{
			MEETPlugin.log(IStatus.WARNING,"Indexing non .m/.wl file: "+file.getFullPath(),null);
		}
		
		String name = IndexUtilities.getName(file);
		String projectname = IndexUtilities.getProjectName(file);
		long timestamp = IndexUtilities.getTimeStamp(file);
		String fullname = IndexUtilities.getFullName(file);
			
		InputStream contents;
		java.io.Reader fileReader = null;
		MExprParser parser = new MExprParser();
			
		String fileAsString = null;
			
		try
		{
			contents = file.getContents(true);
			fileAsString = Utils.getInputStreamAsString(contents);
			// A file longer than the limit is skipped without writing its timestamp document.
			// shouldIndexFile then finds no entry and keeps reporting it as needing indexing.
			int cutOfSize =
				ExtraPreferencesPage.getFileSizeLimitForParsing(MEETPlugin.getDefault().getPreferenceStore());
			if(fileAsString.length() > cutOfSize)
			{
				return;
			}
		}
		catch(IOException e)
		{
			MEETPlugin.log(IStatus.WARNING,"File cannot be read: "+fullname,null);
		}
		catch(CoreException e)
		{
			MEETPlugin.log(IStatus.WARNING,"CoreException on input "+fullname,e);
		}
			
		// fileAsString stays null when reading failed; both exceptions above are only logged.
		if(fileAsString == null)
		{
			return;
		}
			
		fileReader = new StringReader(fileAsString);

			
			try
			{
				long time = System.currentTimeMillis();
				MExpr expr = parser.generate(fileReader);
				long time1 = System.currentTimeMillis();
				long time2 = 0;
				
				try
				{
					fileReader.close();

					// The timestamp document is written before the parse result is checked. A file
					// that fails to parse is still recorded at this timestamp and is not retried
					// until it changes.
					Document doc = new Document();
					doc.add(new Field(IndexUtilities.FULLFILENAME_KEY,fullname,
						Field.Store.YES, Field.Index.TOKENIZED));
					doc.add(new Field(IndexUtilities.TIMESTAMP_KEY,Long.toString(timestamp),
						Field.Store.YES, Field.Index.NO));
					writer.addDocument(doc);

					if(expr == null)
					{
						MEETPlugin.log(IStatus.ERROR, "File cannot be parsed "+fullname, null);
						return;
					}
					
					CodeIndexVisitor visitor = new CodeIndexVisitor(name);
		
					expr.accept(visitor);
			
					
					time2 = System.currentTimeMillis();
					
					// Function and message definitions take their package name from each locator,
					// so the empty strings here have no effect.
					writeToIndex(visitor.getFunctionDefinitions(),name,projectname,"","");
					writeToIndex(visitor.getMessageDefinitions(),name,projectname,"","");
					writeReferencesToIndex(visitor.getPackageReferences(), name, projectname,
						visitor.getPackageName(),"");
				}
				catch(IOException e1)
				{
					throw IndexUtilities.createException(e1);
				}
				
				long time3 = System.currentTimeMillis();
				
				// Totals accumulate over all calls on this instance. A file that returns early
				// because expr is null adds nothing.
				parseTime  += (time1-time);
				visitTime  += (time2-time1);
				indexTime  += (time3-time2);
			}
			catch(StackOverflowError soe)
			{
				// Deeply nested input can overflow the parser or the visitor. If the overflow came
				// from the visitor, the timestamp document has already been added, but no
				// definitions are written.
				MEETPlugin.log(IStatus.ERROR,"Parsing process failed with StackOverflowError for file: "+fullname,soe);
			}

	}

	/**
	 * Writes one document per file holding the package name and all references joined by commas.
	 * For example, references A and B give "A,B", and none gives an empty string. usageMessage is
	 * not read.
	 */
	private void writeReferencesToIndex(Enumeration packageReferences, String name,
		String projectname, String packageName, String usageMessage) throws IOException
	{
		Document doc = new Document();
		doc.add(new Field(IndexUtilities.FILENAME_KEY,name, Field.Store.YES,
			Field.Index.TOKENIZED));
		doc.add(new Field(IndexUtilities.PROJECT_KEY,projectname, Field.Store.YES,
			Field.Index.TOKENIZED));
		doc.add(new Field(IndexUtilities.PACKAGENAME_KEY,packageName, Field.Store.YES,
			Field.Index.TOKENIZED));
		StringBuffer referencesBuffer = new StringBuffer();
		for(;packageReferences.hasMoreElements();)
		{
			referencesBuffer.append(packageReferences.nextElement().toString());
			if(packageReferences.hasMoreElements())
			{
				referencesBuffer.append(',');
			}
		}
		doc.add(new Field(IndexUtilities.PACKAGE_REFERENCES_KEY,referencesBuffer.toString(),
			Field.Store.YES, Field.Index.NO));
		
		writer.addDocument(doc);
	}

	
	public long getParseTime()
	{
		return parseTime;
	}

	
	public long getVisitTime()
	{
		return visitTime;
	}

	
	public long getIndexTime()
	{
		return indexTime;
	}
}
