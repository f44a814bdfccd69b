package com.fenvetra.eclipse.MEET.codeindex;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is responsible for removing documents for deleted or  
 * modified files from the index.
 *
 */
public class IndexUpdater
{
	/**
	 * The IndexReader used for deleting indices
	 */
	IndexReader reader;
	
	/**
	 * creates an IndexUpdater
	 * @throws CoreException if accessing the index fils raises an exception
	 */
	public IndexUpdater() throws CoreException
	{
		try
		{
			// If the index cannot be opened, reader stays null and deleteFile does nothing.
			reader = IndexReader.open(IndexUtilities.getIndexLocation());
		}
		catch (IOException e)
		{
			reader = null;
		}
	}

	/**
	 * closes the index
	 * @throws CoreException if accessing the index fils raises an exception
	 */
	public void close() throws CoreException
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			throw IndexUtilities.createException(e);
		}
	}

	
	/**
	 * deletes the entries for a file on a deletion or renaming.
	 * Also removes index entries for source/package name pairs. 
	 * @param searcher the IndexSearcher that connects to the main index
	 * @param file The IFile for which files are deleted.
	 * @throws CoreException if accessing the index raises an exception
	 */
	public void deleteFile(IndexSearcher searcher, IFile file) throws CoreException
	{
		if (reader == null)
		{
			return;
		}
		
		try
		{
			String name = IndexUtilities.getName(file);
			String fullname = IndexUtilities.getFullName(file);

			QueryParser qp = new QueryParser(IndexUtilities.FULLFILENAME_KEY,
				new StandardAnalyzer());
			// The project-relative name selects the definition and reference documents, and the
			// full path selects the timestamp document. Each query names its field, so the
			// parser's default field does not matter.
			Query nameQuery = qp.parse(IndexUtilities.FILENAME_KEY+":\""+QueryParser.escape(name)+"\"");
			deleteIndices(searcher, nameQuery, file);
			Query fullFilenameQuery = qp.parse(IndexUtilities.FULLFILENAME_KEY+":\""+QueryParser.escape(fullname)+"\"");
			deleteIndices(searcher, fullFilenameQuery, file);
		}
		catch (ParseException e)
		{
			throw IndexUtilities.createException(e);
		}
		catch (IOException e)
		{
			throw IndexUtilities.createException(e);
		}
	}

	/**
	 * deletes all indices that match the query
	 * @param searcher the IndexSearcher that connects to the main index file
	 * @param nameQuery the query that specifies which elements in the index to remove
	 * @param file the IFile whose own documents among the query's hits are removed
	 * @throws CoreException if accessing the index raises an exception
	 * @throws IOException if accessing the index raises an exception
	 */
	private void deleteIndices(IndexSearcher searcher, Query nameQuery, IFile file)
		throws CoreException, IOException
	{
		/*
		 * Indices to delete
		 */
		Hits hits = searcher.queryIndex(nameQuery);
		// hits is null when no searcher is available or the query failed; nothing is deleted then.
		if (hits != null)
		{
			// Hits come from the shared searcher, but deletions go through this reader, addressed
			// by document id. The query matches the name's tokens anywhere in a path, so only the
			// hits that are this file's own documents are deleted; -1 marks the others.
			int[] indicesToDelete = new int[hits.length()];
			for(int i=0;i<hits.length();i++)
			{
				Document doc = hits.doc(i);
				boolean own = IndexUtilities.getFullName(file).equals(doc.get(IndexUtilities.FULLFILENAME_KEY))
					|| IndexUtilities.getName(file).equals(doc.get(IndexUtilities.FILENAME_KEY))
						&& IndexUtilities.getProjectName(file).equals(doc.get(IndexUtilities.PROJECT_KEY));
				indicesToDelete[i] = own ? hits.id(i) : -1;
			}
			for(int i=0;i<indicesToDelete.length;i++)
			{
				if (indicesToDelete[i] >= 0)
				{
					reader.deleteDocument((indicesToDelete[i]));
				}
			}
		}
	}

	/**
	 * deletes the entries for all files on a deletion or renaming of project.
	 * @param files The collection of files for which indices will be deleted
	 * @param monitor The progress monitor, checked for cancellation after each file
	 * @throws CoreException if an error occurs
	 */
	public void deleteFiles(Collection files, IProgressMonitor monitor) throws CoreException
	{
		IndexSearcher searcher = IndexSearcher.getIndexSearcher();
		
		System.currentTimeMillis();
		try
		{
			for (Iterator fileIter = files.iterator(); fileIter.hasNext();)
			{
				Object resource = fileIter.next();
				if (resource instanceof IFile)
				{
					IFile file = (IFile) resource;
					deleteFile(searcher, file);
				}
				// One unit of work per element, including elements that are not files. Cancelling
				// stops after the current element.
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					return;
				}
			}
		}
		finally
		{
			if (searcher != null)
			{
				// Closing the shared searcher also reopens it on the current index.
				searcher.close();
			}
		}
		System.currentTimeMillis();
	}

}
