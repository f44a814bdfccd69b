package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class is responsible for determining which files should be indexed 
 * and perform queries on the index
 *
 */
public class IndexSearcher
{

	/**
	 * true if an index building job is running in the background 
	 */
	private boolean fIndexBuildRunning = false;

	/**
	 * the searcher on the index file 
	 */
	org.apache.lucene.search.IndexSearcher fSearcher;

	/**
	 * the singleton reference for the indexsearcher
	 * used throughout the plugin
	 */
	private static IndexSearcher indexSearcher;
	
	/**
	 * Method to access the singleton IndexSearcher object
	 * @return the only IndexSearcher singleton object
	 * @throws CoreException if the index file cannot be accessed
	 */
	public static IndexSearcher getIndexSearcher() throws CoreException
	{
		// Created lazily on the first call; this method itself is not synchronized.
		if( indexSearcher == null )
		{
			indexSearcher = new IndexSearcher();
		}
		
		return indexSearcher;
	}
	
	/**
	 * creates the main IndexSearcher for accessing the global index file
	 * private constructor to prevent instantiating the object directly
	 * @throws CoreException if the index file cannot be accessed
	 */
	private IndexSearcher() throws CoreException
	{
		// Opens the searcher if an index exists, otherwise schedules a full build. The instance is
		// returned even while fSearcher is still null.
		getSearcher();
	}

	/**
	 * Gets the IndexSearcher for the main index
	 * 
	 * @return the IndexSearcher
	 * @throws CoreException if the index file cannot be accessed
	 */
	private synchronized Searcher getSearcher() throws CoreException
	{
		try
		{
			if (fSearcher == null)
			{
				// Both the directory and a valid Lucene index are required. A directory without a
				// readable index leads to a rebuild instead of an open.
				if (new File(IndexUtilities.getIndexLocation()).exists() && indexExists())
				{
					
					fIndexBuildRunning = false;
					fSearcher = new org.apache.lucene.search.IndexSearcher(IndexUtilities.getIndexLocation());
				}
				else
				{
					// The flag keeps repeated calls from queuing the build job again while the
					// index is missing. It is cleared only when a searcher is finally opened.
					if (!fIndexBuildRunning)
					{
						fIndexBuildRunning = true;
						runCodeIndexerJob();
					}
				}
			}
		}
		catch( IOException e )
		{
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
			throw new CoreException(new MathematicaStatus(IStatus.WARNING, "Index searcher error", e));
		}
		
		// Null while the index is being built; every caller has to allow for that.
		return fSearcher;
	}
	
	/**
	 * Queue up and launch the global index build job ASAP
	 */
	private void runCodeIndexerJob()
	{
		CodeIndexerJob codeIndexerJob = MEETPlugin.getDefault().getCodeIndexerJob();
		codeIndexerJob.queueFullUpdate();
		codeIndexerJob.schedule();
	}

	/**
	 * checks if the IndexSearcher instance is initialized (and references a valid index)
	 * @return true if IndexSearcher is initialized 
	 */
	public boolean isIndexAvailable()
	{
		if (fSearcher != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * checks if the index file is valid
	 * @return true iff index is valid
	 */
	public boolean indexExists()
	{
		return IndexReader.indexExists(IndexUtilities.getIndexLocation());
	}
	
	/**
	 * closes the index searcher
	 * @throws CoreException if an error occurs accessing the index file
	 */
	public synchronized void close() throws CoreException
	{
		try
		{
			if (fSearcher == null)
			{
				return;
			}
			// The searcher is reopened right after closing, so later queries see the documents
			// written since it was last opened.
			fSearcher.close();
			fSearcher = null;
			getSearcher();
		}
		catch (IOException e)
		{
			throw createException(e);
		}
	}

	/**
	 * Checks if the indexer thinks a file should be reindexed
	 * 
	 * TODO: would it make sense to save the last and most frequently used queries
	 * and perform them one after the other on the same files using multi-threading,
	 * while the user fills in the next query?
	 * 
	 * @param file File to query
	 * @return whether file should be reindexed
	 */
	public boolean shouldIndexFile(IFile file)
	{
		// With no searcher, every file counts as stale.
		if( fSearcher == null )
		{
			return true;
		}
		
		String fullname = IndexUtilities.getFullName(file);
		
		try
		{
			System.currentTimeMillis();
			QueryParser qp = new QueryParser(IndexUtilities.FULLFILENAME_KEY,
				new StandardAnalyzer());
			// The full path goes through the analyzer, so it matches by tokens rather than
			// exactly, and the hits may hold other files' documents: the one whose stored name
			// is this file's counts.
			Query query = qp.parse(IndexUtilities.FULLFILENAME_KEY+":\""+QueryParser.escape(fullname)+"\"");		
			Hits hits = fSearcher.search(query);
			if (hits.length() == 0)
			{
				// File not found
				return true;
			}
			
			Document doc = null;
			for (int i = 0; i < hits.length() && doc == null; i++)
			{
				if (fullname.equals(hits.doc(i).get(IndexUtilities.FULLFILENAME_KEY)))
				{
					doc = hits.doc(i);
				}
			}
			if (doc == null)
			{
				// File not found
				return true;
			}
			String timestampString = doc.get(IndexUtilities.TIMESTAMP_KEY);		
			System.currentTimeMillis();
			long stored_timestamp = Long.parseLong(timestampString);
			long file_timestamp = IndexUtilities.getTimeStamp(file);
			// Reindex only when the file's local timestamp is newer than the stored one.
			if (stored_timestamp >= file_timestamp)
			{
				return false;
			}
			return true;
		}
		//If the lucene index doesn't throw an IOException,
		//this should never be reached because the file return value
		//is true if the indexSearcher is null
		catch (IOException e)
		{
			// should not be caught
		}
		catch (ParseException e)
		{
			// should not be caught
		}
		
		// Reached only after an IOException or ParseException; treating the file as stale forces
		// it to be reindexed.
		return true;
	}
	
	/**
	 * Queries the Lucene index for documents matching the query
	 * @param query The query object 
	 * @return The matching hits or null if the index is not available
	 * 
	 */
	public Hits queryIndex(Query query) throws CoreException
	{
		Hits hits = null;
		
		try
		{
			// searcher is null while the build job runs, and null hits are returned then.
			Searcher searcher = getSearcher();
			if (searcher != null)
			{
				hits = getSearcher().search(query);
			}
		}
		catch (IOException e)
		{
			MEETPlugin.log(IStatus.ERROR,e.getLocalizedMessage(),e);
		}
		catch (Exception ex)
		{
			MEETPlugin.log(IStatus.ERROR,ex.getLocalizedMessage(),ex);
		}
		
		return hits;
	}

	/**
	 * returns all known function symbols in a project
	 * @param projectName the name of the IProject
	 * @return all known function symbols in a project
	 */
	public Set allSymbols(String projectName)
	{
		Set returnValue = new HashSet();
		
		try
		{
			QueryParser qp = new QueryParser(IndexUtilities.PROJECT_KEY,
				new StandardAnalyzer());
			Query query = qp.parse(IndexUtilities.PROJECT_KEY+":"+projectName);		
			Hits hits = getSearcher().search(query);
			
			for(int i=0;i<hits.length();i++)
			{
				Document doc = hits.doc(i);
				
				String packageName = IndexUtilities.PACKAGENAME_KEY;
				String functionName = doc.get(IndexUtilities.FUNCTIONNAME_KEY);
				
				if (packageName != null && functionName != null)
				{
					String qualifiedSymbol = doc.get(packageName) + functionName;
					returnValue.add(qualifiedSymbol);
				}
			}
			
			return returnValue;
		}
		catch (IOException e)
		{
			MEETPlugin.log(IStatus.ERROR,e.getLocalizedMessage(),e);
		}
		catch (Exception ex)
		{
			MEETPlugin.log(IStatus.ERROR,ex.getLocalizedMessage(),ex);
		}
		
		return returnValue;
	}

	/**
	 * returns a list of all known package names in a project
	 * @param projectName the name of the IProject
	 * @return a list of all known package names in a project
	 */
	public Set allPackageNames(String projectName)
	{
		Set returnValue = new HashSet();
		
		try
		{
			QueryParser qp = new QueryParser(IndexUtilities.PROJECT_KEY,
				new StandardAnalyzer());
			Query query = qp.parse(IndexUtilities.PROJECT_KEY+":"+projectName);		
			Hits hits = getSearcher().search(query);
			
			for(int i=0;i<hits.length();i++)
			{
				Document doc = hits.doc(i);
				
				String packageName = doc.get(IndexUtilities.PACKAGENAME_KEY);
				
				if (packageName != null)
				{
					returnValue.add(packageName);
				}
			}
			
			return returnValue;
		}
		catch (IOException e)
		{
			MEETPlugin.log(IStatus.ERROR,e.getLocalizedMessage(),e);
		}
		catch (Exception ex)
		{
			MEETPlugin.log(IStatus.ERROR,ex.getLocalizedMessage(),ex);
		}
		
		return returnValue;
	}
	
	/**
	 * returns the DefinitionLocator for the definition of function,
	 * used for locating the definition when the link is clicked in the kernel output
	 * @param function The name of the function defined
	 * @param project The project in which the symbol is defined
	 * @return A DefinitionLocator object for the definition
	 */
	public DefinitionLocator findDefinition(String function,IProject project) throws CoreException
	{
		try
		{
			QueryParser qp = new QueryParser(IndexUtilities.FUNCTIONNAME_KEY,
				new StandardAnalyzer());
			Query query = qp.parse(IndexUtilities.FUNCTIONNAME_KEY+":"+function);
			
			Searcher searcher = getSearcher();
			if (searcher != null)
			{
				Hits hits = searcher.search(query);
				// Tokenized matching can return other symbols and projects. The loop keeps only
				// the first document whose project and function name match exactly.
				if (hits.length() == 0)
				{
					return null;
				}
				
				Document doc = null;
				String actionProject = "";
				
				if (project != null)
				{
					actionProject = project.getName();
				}
				
				for(int i=0;i<hits.length();i++)
				{
					doc = hits.doc(i);
					String currProjectName = doc.get(IndexUtilities.PROJECT_KEY);
					String currFunctionName = doc.get(IndexUtilities.FUNCTIONNAME_KEY);
					if (actionProject.equals(currProjectName) && function.equals(currFunctionName))
					{
						// Ending the loop this way leaves doc holding the match; every
						// non-matching hit resets doc to null.
						i = hits.length(); // exit loop
					}
					else
					{
						doc = null;
					}
				}
				
				// currently only returning one document even though we might have
				// multiple documents returned
				
				if (doc == null)
				{
					return null;
				}
				
				String filename = doc.get(IndexUtilities.FILENAME_KEY);
				String projectName = doc.get(IndexUtilities.PROJECT_KEY);
				String position = doc.get(IndexUtilities.POSITION_KEY);
				String packageName = doc.get(IndexUtilities.PACKAGENAME_KEY);
				String usageMessage = doc.get(IndexUtilities.USAGEMESSAGE_KEY);
				String functionTemplate = doc.get(IndexUtilities.FUNCTION_TEMPLATE_KEY);
				String rhs = doc.get(IndexUtilities.RIGHT_HANDSIDE_KEY);
				// A null project always ends here with null, even when a document matched.
				if(filename != null && project != null && position != null)
				{
					int num = Integer.parseInt(position);
					return new DefinitionLocator(function, filename, projectName,num,
						packageName, usageMessage, functionTemplate, rhs);
				}
				else
				{
					return null;
				}
			}
		}
		catch (IOException e)
		{
			// Only IOException is rethrown. Parse errors, number format errors and anything else
			// are logged, and the method returns null.
			throw createException(e);
		}
		catch (Exception ex)
		{
			MEETPlugin.log(IStatus.ERROR,ex.getLocalizedMessage(),ex);
		}
		
		return null;
	}

	/**
	 * TODO this does not search for all definitions
	 * returns a collections of DefinitionLocators for the definition of function
	 * @param function The name of the function defined
	 * @param project The project in which the symbol is defined
	 * @return A collection with DefinitionLocator objects for the definitions
	 */
	public Collection findDefinitions(String function,IProject project) throws CoreException
	{
		// Keyed by the stored position string, so two matches at the same position collapse into
		// one and the later hit wins.
		Map retVal = new HashMap();
		try
		{
			QueryParser qp = new QueryParser(IndexUtilities.FUNCTIONNAME_KEY,
				new StandardAnalyzer());
			Query query = qp.parse(IndexUtilities.FUNCTIONNAME_KEY+":"+function);
			
			Searcher searcher = getSearcher();
			if (searcher != null)
			{
				Hits hits = searcher.search(query);
				if (hits.length() == 0)
				{
					// An immutable empty set; callers cannot add to it.
					return Collections.EMPTY_SET;
				}
				
				Document doc = null;
				String actionProject = "";
				
				if (project != null)
				{
					actionProject = project.getName();
				}
				
				for(int i=0;i<hits.length();i++)
				{
					doc = hits.doc(i);
					String currProjectName = doc.get(IndexUtilities.PROJECT_KEY);
					String currFunctionName = doc.get(IndexUtilities.FUNCTIONNAME_KEY);
					if (actionProject.equals(currProjectName) && function.equals(currFunctionName))
					{
						String filename = doc.get(IndexUtilities.FILENAME_KEY);
						String projectName = doc.get(IndexUtilities.PROJECT_KEY);
						String position = doc.get(IndexUtilities.POSITION_KEY);
						String packageName = doc.get(IndexUtilities.PACKAGENAME_KEY);
						String usageMessage = doc.get(IndexUtilities.USAGEMESSAGE_KEY);
						String functionTemplate = doc.get(IndexUtilities.FUNCTION_TEMPLATE_KEY);
						String rhs = doc.get(IndexUtilities.RIGHT_HANDSIDE_KEY);
							
						if(filename != null && project != null && position != null)
						{
							// Definitions with neither a template nor a usage message are left out
							// of the result.
							if("".equals(functionTemplate) && "".equals(usageMessage))
							{
								// TODO keep one of the empty ones (not necessarily the latest)
								// in a pool to be reconsidered in case no other definition gets indexed
							}
							else
							{
								int num = Integer.parseInt(position);
								retVal.put(position, new DefinitionLocator(function,
									filename, projectName, num, packageName, usageMessage,
									functionTemplate, rhs));
							}
						}
					}
					else
					{
						doc = null;
					}
				}
			}
		}
		catch (IOException e)
		{
			throw createException(e);
		}
		catch (Exception ex)
		{
			MEETPlugin.log(IStatus.ERROR,ex.getLocalizedMessage(),ex);
		}
		
		return retVal.values();
	}

	
	/**
	 * Opens the index and returns the enumeration of terms starting at the given term
	 * @param term the term to start the enumeration at
	 * @return the term enumeration or null if the index cannot be read
	 */
	TermEnum getTermEnum(Term term)
	{
		TermEnum res = null;
		
		try
		{
			final IndexReader rdr = IndexReader.open(IndexUtilities.getIndexLocation());
			// The reader stays open while the returned enumeration is in use and closes with it.
			res = new FilterIndexReader.FilterTermEnum(rdr.terms(term))
			{
				public void close() throws IOException
				{
					super.close();
					rdr.close();
				}
			};
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * does nothing 
	 */
	public void updateSearcher()
	{

	}

	/**
	 * creates a CoreException from a Throwable object
	 * @param e The Throwable object
	 * @return the CoreException
	 */
	CoreException createException(Throwable e)
	{
		return new CoreException(new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET",
			IStatus.ERROR, "Indexing error", e));
	}

	/**
	 * This is a method to filter a list of IFiles to those that need to be indexed
	 * This is an optimization to avoid reading and parsing files to compute timestamp
	 * @param filesToCheck list of IFiles that need checking
	 * @return the list of files that need to be indexed
	 */
	public Set filesToIndex( Set filesToCheck)
	{
		Set retValue = new HashSet();
		// Without a searcher, all given files are returned in a new set.
		if( fSearcher == null )
		{
			retValue.addAll( filesToCheck );
			return retValue;
		}
		
		System.currentTimeMillis();
		Map fullNameToIFile = new HashMap();
		Iterator iterator = filesToCheck.iterator();
		while( iterator.hasNext() )
		{
			IFile file = (IFile)iterator.next();
			fullNameToIFile.put( 
				IndexUtilities.getFullName(file), file );
		}
		
		try
		{
			Query query = new MatchAllDocsQuery();
			Hits hits = fSearcher.search(query);

			for( int i=0; i<hits.length(); i++ )
			{
				Document currDoc = hits.doc(i);
				
				// Only the per-file timestamp documents carry this field, so definition and
				// reference documents are skipped. The literals equal the IndexUtilities key
				// values.
				String timestampString = currDoc.get("TIMESTAMP_KEY");
				if( timestampString == null ) 
				{
					continue;
				}
				
				// this is the full name of the file in the workspace
				String fullfileString = currDoc.get("FULLFILENAME_KEY");
				
				// We check in our map to see if this file if in the  new list
				// of files 
				IFile file = (IFile)fullNameToIFile.remove( fullfileString );
				// Indexed files that are not in the given set are ignored.
				if( file == null )
				{
					
					continue;
				}
				
				// We check the timestamp to see if it is later that the 
				// previous indexing
				long stored_timestamp = Long.parseLong(timestampString);
				long file_timestamp = IndexUtilities.getTimeStamp(file);
				// Files that already have a timestamp document are added here; files
				// absent from the index are added after the loop.
				if (stored_timestamp < file_timestamp)
				{
					retValue.add( file );
				}
			}
			// Files without a timestamp document have never been indexed.
			retValue.addAll( fullNameToIFile.values() );
			
			System.currentTimeMillis();
			
			return retValue;
		}
		catch (IOException e)
		{
			// On IOException, the files collected so far are returned.
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
		return retValue;
	}

}
