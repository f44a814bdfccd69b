/*
 * Keeps a Lucene full-text index of Mathematica sources, notebooks and CDF files, and searches it
 * with Mathematica patterns. A build only picks the affected files and queues them on one shared
 * background job. The job deletes each file's earlier documents, parses its text with MExprParser,
 * splits the tree into regions and writes one document per region with title, content and range
 * fields. search turns a pattern into a boolean query by nesting gathered symbol names into lists
 * (AND) and sets (OR), then groups the matching ranges by file path. The writer and the searchers
 * open the same index directory.
 */
package com.fenvetra.eclipse.MEET.builders;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.IndexUtilities;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractASTVisitor;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.mexprtools.visitors.MapVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Each build only queues files; the parsing and index writing happen later, on the shared
 * background job.
 */
public class FullTextIndexBuilder extends IncrementalProjectBuilder {

	/**
	 * Region whose indexed text is the raw source slice between the parser's start and end
	 * offsets.
	 */
	static class TextRegion extends IndexRegion {
		private int[] range;
		
		public TextRegion(int[] range) {
			this.range = range;
		}		
		
		@Override
		public int[] getCharacterRegion() {
			return range;
		}

		@Override
		public String getIndexableText(String fileAsString) {
			// Both ends are inclusive, as the parser sets them, so [3, 7] yields five characters;
			// callers skip ranges with a negative bound.
			return fileAsString.substring(range[0], range[1] + 1);
		}		
	}
	
	/**
	 * Returns the file's full text, or null for a non-file, for an extension other than nb or cdf
	 * that ResourceTools does not accept as Mathematica source, or for a read failure, which is
	 * logged; callers treat null as nothing to index.
	 */
	private static String getResourceContentAsString(IResource file, boolean checkFile) {
		if (file != null && file instanceof IFile) {
			try {
				// Only notebooks, CDF files and Mathematica sources are read
				if(!file.getFileExtension().equals("nb") && 
						!file.getFileExtension().equals("cdf") && 
						!ResourceTools.isMathematicaSourceFile((IFile) file)) {
					return null;
				}
				if(file.getFileExtension().equals("nb")) {
					System.out.println("NB");
				}
				String sourceFileContent = Utils.getInputStreamAsString(
  				  ((IFile) file).getContents());
				return sourceFileContent;
			} catch (FileNotFoundException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			} catch (IOException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			} catch (CoreException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);				
			}
		}
		return null;
	}
	
	/**
	 * Builds nested collections on a stack while walking a pattern: each compound expression opens
	 * an ArrayList, or a HashSet for Alternatives, and on exit the finished collection is added to
	 * the one beneath it. Symbol names and certain blank heads go into the collection on top.
	 */
	private static final class SymbolGatheringVisitor extends MapVisitor {

		public List root = new ArrayList();
		/**
		 * The bottom entry is root, so a balanced walk leaves everything gathered inside root.
		 */
		Stack<Collection> stack = new Stack<Collection>();
		
		private SymbolGatheringVisitor() {
			stack.push(root);
		}

		@Override
		public MExpr processNormalPre(MNormal e) {
			// A Blank with a String, List, Integer or Real head, as in x_Integer, adds that head
			// name to the enclosing collection before this node's own collection is pushed.
			if(((Object) e.head()).equals(MExpr.BLANKexpr)) {
				if(e.length() > 0) {
					MExpr blankHead = e.part(1);
					if(blankHead.toString().equals("String") || blankHead.toString().equals("List") ||
							blankHead.toString().equals("Integer") || blankHead.toString().equals("Real")) {
						stack.peek().add(blankHead.toString());
					}
				}
			}
			// Alternatives
			if(e.head().sameQ(MExpr.ALTERNATIVESexpr)) {
				System.out.println(e);
				stack.push(new HashSet<Object>());
			} else {
				stack.push(new ArrayList<Object>());
			}
			return e;
		}

		@Override
		public MExpr processNormalPost(MNormal e, MNormal transformed) {
			// Pops this node's collection and nests it in its parent's, balancing the push in
			// processNormalPre.
			Collection top = stack.pop();
			stack.peek().add(top);			
			return e;
		}
		@Override
		public MExpr processAtom(MExpr e) {
			return null;
		}

		/**
		 * Pattern-construction symbols are left out so they never become query terms.
		 */
		public void visit(MSymbol e) {
			if(!e.symbolName().equals("Alternatives") &&
					!e.symbolName().equals("Blank") &&
					!e.symbolName().equals("BlankSequence") &&
					!e.symbolName().equals("BlankNullSequence")
					) {
				stack.peek().add(e.symbolName());				
				System.out.println("Sym: " + e.symbolName());
			}
		}		
	}
	
	private static String compilePatternToQuery(MExpr pattern) {
		SymbolGatheringVisitor symbolGatheringVisitor = 
			new SymbolGatheringVisitor();
		pattern.accept(symbolGatheringVisitor);
		String finalQuery = translateCombinator(symbolGatheringVisitor.root);
		return finalQuery;
	}
	
	private static Object translateElement(Object el) {
		if(el instanceof Collection) {
			return translateCombinator((Collection)el);
		} else {
			return el;
		}
	}
	
	/**
	 * Joins translated elements inside parentheses, with OR for a Set and AND otherwise; nested
	 * collections recurse and null results are dropped. Example: a list of Plot and a set of Sin
	 * and Cos gives (Plot AND (Sin OR Cos)), where the order inside the set follows HashSet
	 * iteration. An empty collection returns null.
	 */
	private static String translateCombinator(Collection el) {
		if(!el.isEmpty()) {
			String interleaved = "(";
			String operator;
			if(el instanceof Set) {
				operator = " OR ";
			} else {
				operator = " AND ";
			}
	
			Object tmp;
			Iterator it = el.iterator();
			// Leading elements that translate to null are skipped; if none is left, the collection
			// gives null.
			Object first = null;
			while (first == null && it.hasNext()) {
				first = translateElement(it.next());
			}
			if (first == null) {
				return null;
			}
			interleaved += first;
			
			// A later null element is skipped together with its operator, so no dangling AND or OR
			// appears.
			while (it.hasNext()) {
				tmp = translateElement(it.next());
				if(tmp != null) {
					interleaved += operator;
					interleaved += tmp;
				}
			}
			interleaved += ")";
			return interleaved;
		} else {
			return null;
		}

	}
		
	/**
	 * Returns a map from file path (the title field) to the set of start:end range strings of the
	 * matching regions; several regions of one file merge under one key.
	 */
	public static Map<String, Set<String>> search(MExpr pattern) throws Exception {
		long start = System.currentTimeMillis();
		IndexSearcher fSearcher = new IndexSearcher("/tmp/lucene");
		IndexReader reader = null;
		try {
		QueryParser queryParser = new QueryParser("content", new SimpleAnalyzer());
		String compiledQuery = compilePatternToQuery(pattern);
		
		long end = System.currentTimeMillis();

		System.out.println("Lucene loading time:  " + (end - start));
		
		System.out.println("Generated query: " + compiledQuery);
		 
		// The terms carry no field prefix, so QueryParser applies them to the content field given
		// above.
		Query query = queryParser.parse(compiledQuery);
		 
		start = System.currentTimeMillis();

		Hits search = fSearcher.search(query);
		
		end = System.currentTimeMillis();
		System.out.println("Time:  " + (end - start));
		
		start = System.currentTimeMillis();		
		Map<String, Set<String>> unified = new HashMap<String, Set<String>>();
		reader = IndexReader.open("/tmp/lucene");
		
		// Lazy field loading for hits
		FieldSelector fs = new FieldSelector() {
			public FieldSelectorResult accept(String fieldName) 
			{
				return FieldSelectorResult.LAZY_LOAD;
			}
		};		

		for (Iterator hits = search.iterator(); hits.hasNext();) {
			Hit currHit = (Hit) hits.next();
			int id = currHit.getId();
			Document doc = reader.document(id, fs);
			String currTitle = doc.get("title");
			Set<String> tmpSet = new HashSet<String> ();
			// Ranges for the same title accumulate in one set, so a file with hits at 12:40 and
			// 50:90 maps to both.
			if(unified.containsKey(currTitle)) {
				tmpSet = unified.get(currTitle);
			    tmpSet.add(doc.get("range"));
			    unified.put(currTitle, tmpSet);
			} else {
				tmpSet.add(doc.get("range"));
			    unified.put(currTitle, tmpSet);				
			}
		}
		end = System.currentTimeMillis();
		System.out.println("Lucene readings docs:  " + (end - start));
		System.out.println("Count: " + unified.size());
		return unified;
		} finally {
			// The reader is still null if the method failed before opening it.
			if (reader != null) {
				reader.close();
			}
			fSearcher.close();
		}
	}
	
	/**
	 * The title is stored so that hits can be grouped by file, and untokenized so that a file's
	 * documents can be deleted by it; the content is indexed but not stored, so it cannot be read
	 * back from a hit. The range is stored untokenized so that "12:40" stays a single value.
	 */
	public static void addFile(IResource file, int[] currRange, 
			String content, IndexWriter writer) throws IOException {
		// These settings are applied to the writer itself on each added document, so they govern
		// the whole indexing run rather than this one document.
		writer.setMergeFactor(100);
		writer.setMaxBufferedDocs(100);
		
		Document doc = new Document();
		String title = file.getFullPath().toPortableString();
		doc.add(new Field("title", title,
				Field.Store.
				YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("content", content,
				Field.Store.NO, Field.Index.TOKENIZED));
		// A null range marks a whole-file document with no range field; the region path passes,
		// for example, [12, 40], which is stored as 12:40.
		if(currRange != null) {
			doc.add(new Field("range", "" + currRange[0] + ":" + currRange[1],
					Field.Store.
					YES, Field.Index.UN_TOKENIZED));
		}
		writer.addDocument(doc);
	}
	
	/**
	 * Indexes the whole file text as one document without a range; unreadable or unsupported files
	 * are skipped.
	 */
	public static void addFile(IResource file, IndexWriter writer)
	throws IOException {
		String content = getResourceContentAsString(file, true);
		if(content == null) {
			return;
		}
		addFile(file, null, content, writer);
	  }

	private void searchIndex(File indexDir, String queryStr, int maxHits)
			throws Exception {
	}
	
	/**
	 * Depth-first walk that collects every file under the resource; folders and projects are
	 * descended but not added.
	 */
	void addResourceMembers(List list, IResource res) throws CoreException {
		if (res instanceof IContainer) {
			IResource[] members = ((IContainer) res).members();
			for (int i = 0; i < members.length; i++) {
				addResourceMembers(list, members[i]);
			}
		}
		if (res instanceof IFile) {
			list.add(res);
		}
	}
	
	/**
	 * A piece of a parsed file to index: its character offsets from the parser and the text to
	 * store as content for them.
	 */
	abstract static class IndexRegion {
		public abstract int[] getCharacterRegion();
		public abstract String getIndexableText(String fileAsString);
	}
	
	/**
	 * Notebook cell region whose indexed text is the string form of its collected string atoms,
	 * such as [Plot, x], rather than a file slice; its offsets point at the cell's first part.
	 */
	public static class CellRegion extends IndexRegion {
		private int[] region;
		private Set<String> symbols;
		
		public CellRegion(int[] region, Set<String> symbols) {
			this.region = region;
			this.symbols = symbols;
		}

		@Override
		public int[] getCharacterRegion() {
			return region;
		}

		@Override
		public String getIndexableText(String fileAsString) {
			return symbols.toString();
		}
		
	}
	
	/**
	 * Package, Notebook and CellGroup nodes are descended, and an Input or Code cell becomes one
	 * CellRegion. Other nodes inside a notebook are descended; outside one, each node reached
	 * becomes a TextRegion and is not descended, so a package yields one region per top-level
	 * expression.
	 */
	static class RootRegionExtractor implements MExprVisitor {
		List<IndexRegion> regions;
		
		private final class AbstractASTVisitorExtension extends AbstractASTVisitor {
			
			public Set<String> symbols = new HashSet<String>();
			
			@Override
			public boolean visit(MNormal e) { return true; }
			
			@Override
			public void visit(MString e) {
				symbols.add(e.toJavaString());
			}			
		}
		
		boolean isNotebook = false;
		
		public RootRegionExtractor() {
			regions = new ArrayList<IndexRegion>();
		}
		@Override
		public boolean visit(MNormal e) {
			if(((Object) e.head()).equals(MExpr.PACKAGEexpr) || e.head().toString().equals("Notebook")) {
				// This decides, for the nodes visited afterwards, whether unmatched nodes are
				// descended (notebook) or indexed as text.
				isNotebook = e.head().toString().equals("Notebook");
				return true;
			}
			if(e.head().toString().equals("Cell") || e.head().toString().equals("CellGroup")) {
				if(e.head().toString().equals("CellGroup")) {
					return true;
				} else {
					if(e.length() > 1) {
						// The style is compared in its printed form with quotes, so Cell[...,
						// "Input"] matches "\"Input\""; cells with no style part are descended.
						String style = e.part(2).toString();  
						if("\"Input\"".equals(style) ||
								"\"Code\"".equals(style)) {
							AbstractASTVisitorExtension sev = new AbstractASTVisitorExtension();
							e.part(1).accept(sev);
							regions.add(
									new CellRegion(
											new int[] {e.part(1).getCharStart(), e.part(1).getCharEnd()},
											sev.symbols
											));
							// Returning false keeps the cell's contents from producing further
							// regions.
							return false;
						}
					}
					return true;
				}
			}
			if(isNotebook){
				return true;
			} 
			regions.add(new TextRegion(new int[] {
					e.getCharStart(), e.getCharEnd()
			}));			
			return false;
		}
		@Override
		public void visit(MString e) {}
		@Override
		public void visit(MInteger e) {}
		@Override
		public void visit(MReal e) {}
		@Override
		public void visit(MTypeset e) {}
		@Override
		public void visit(MSymbol e) {}
	}

	/**
	 * Adds one document per region whose start and end are both non-negative; a region that fails
	 * is printed and the remaining regions are still indexed.
	 */
	public static void updateTextIndexFor(IFile file, MExpr expr, String fileAsString, IndexWriter writer) {
		RootRegionExtractor regions = new RootRegionExtractor();
		expr.accept(regions);
		for (Iterator<IndexRegion> iterator = regions.regions.iterator(); iterator.hasNext();) {
			try {
				IndexRegion currRegion = iterator.next();
				int[] currRange = currRegion.getCharacterRegion();
				if(currRange[0] > -1 && currRange[1] > -1) {
					String content = currRegion.getIndexableText(fileAsString);
					addFile(file, currRange, content, writer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}		
	
	static class TextIndexerJob extends Job
	{				
		/**
		 * Files waiting for the next run, guarded by the synchronized methods, since builds add to
		 * the queue while the job may be draining it.
		 */
		private List queuedFiles = new ArrayList();
		
		public TextIndexerJob(String name)
		{
			super(name);
		}
		
		/**
		 * Opens the writer, creating the index if opening an existing one fails, then deletes,
		 * reparses and reindexes each queued file. A failure on one file is logged and the loop
		 * moves on; the writer is closed at the end and the job reports OK either way.
		 */
		protected IStatus run(IProgressMonitor monitor)
		{
			List affectedFiles = new ArrayList();
			extractQueueFiles(affectedFiles);
			
			IndexUtilities.getIndexLocation();
			IndexWriter writer = null;
			try {
				writer = new IndexWriter("/tmp/lucene/", new SimpleAnalyzer(), false);
			} catch (IOException e) {
				try {
					writer = new IndexWriter("/tmp/lucene/", new SimpleAnalyzer(), true);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			monitor.beginTask("Indexing...", affectedFiles.size());
			try
			{
				for (Iterator iterator = affectedFiles.iterator(); iterator.hasNext();) {
					try {
						IResource currFile = (IResource) iterator.next();
						monitor.setTaskName(currFile.getName());
						// The file's earlier documents go first, so an edited or removed file leaves no
						// stale hits.
						writer.deleteDocuments(new Term("title", currFile.getFullPath().toPortableString()));
						String content = getResourceContentAsString(currFile, true);
						if(content != null) {
							Reader fileReader = new StringReader(content);
							MExprParser parser = new MExprParser();
							long start = System.currentTimeMillis();
							MExpr expr = parser.generate(fileReader);
							long end = System.currentTimeMillis();
							
							System.out.println("Parsing: " + (end - start) + " - size:" + content.length());
							
							updateTextIndexFor((IFile) currFile, expr, content, writer);
						}
						
						monitor.worked(1);
					} catch (Exception ex) {
						MEETPlugin plugin = MEETPlugin.getDefault();
						plugin.log(ex);
					}
				}
			}
			finally
			{
				monitor.done();
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return Status.OK_STATUS;
		}
		/**
		 * Moves every queued file into the caller's list and empties the queue in one locked step,
		 * so a file queued during a run waits for a later run.
		 */
		public synchronized void extractQueueFiles(List copy)
		{
			copy.addAll(queuedFiles);
			queuedFiles.clear();
		}
		public synchronized void queueFiles(String projName, List indexFiles)
		{
			if (queuedFiles == null)
			{
				queuedFiles = new ArrayList();
			}
			queuedFiles.addAll(indexFiles);
		}
	}	
	
	/**
	 * Build-argument key whose value, if present, is cast to IFile and built alone.
	 */
	public static String FILEARGUMENT = "com.fenvetra.eclipse.FileArgument";
	/**
	 * A single shared job for all projects, so their queues merge.
	 */
	private static TextIndexerJob textIndexerJob = new TextIndexerJob("Text Indexer");

	/**
	 * Picks the files to index: the explicit file if it exists, every project file on a full build
	 * (no delta), or otherwise every file in the delta, removed files included. For a removed
	 * file, its old documents are deleted and reading it yields nothing to add.
	 */
	protected IProject[] buildImpl(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		IProject proj = getProject();

		// we check to see if we've set an IFile argument explicitly
		IFile file = (IFile) args.get(FILEARGUMENT);
		List affectedChildren = new ArrayList();
		if (file != null && file.exists())
		{
			affectedChildren.add(file);
		}
		else
		{
			// we're doing a full build or incremental build on project
			IResourceDelta delta = getDelta(proj);
			if (delta == null)
			{
				addResourceMembers(affectedChildren, proj);
			}
			else
			{
				delta.accept(new IResourceDeltaVisitor()
				{
					public boolean visit(IResourceDelta delta) throws CoreException
					{
						IResource res = delta.getResource();
						if (res instanceof IFile)
						{
							affectedChildren.add(res);
						}
						return true;
					}
				});
			}
		}

		monitor.beginTask("Updating Full Text Index", affectedChildren.size());

		TextIndexerJob indexerJob = textIndexerJob;
		indexerJob.queueFiles(proj.getName(), affectedChildren);
		// Scheduling a job that is already running makes Eclipse run it again afterwards, so files
		// queued now are not lost.
		indexerJob.schedule();

		// Returning the project asks Eclipse to keep its delta for the next incremental build.
		return new IProject[]
		{               proj
		};
	}
	
	/**
	 * The search after buildImpl only prints its hits; its IO and parse errors are printed rather
	 * than failing the build.
	 */
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws org.eclipse.core.runtime.CoreException
	{
		IProject[] buildImpl = buildImpl(kind, args, monitor);
		
		try {
			IndexSearcher fSearcher = new IndexSearcher("/tmp/lucene");
			QueryParser queryParser = new QueryParser(
					"PROJECT_KEY", new SimpleAnalyzer());
			 
			Query query = queryParser.parse("content:If");
			 
			Hits search = fSearcher.search(query);
			 
			System.out.println(search);
			fSearcher.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return buildImpl;
	}
}
