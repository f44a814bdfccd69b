/*
 * Keeps a Lucene full-text index of project source files up to date and searches it with
 * expression patterns. buildImpl picks the changed files: one file passed in the build arguments,
 * the files in the resource delta, or every file in the project. It queues them on one static
 * TextIndexerJob. The job's run drains that queue, deletes each file's old documents by title,
 * parses the content and uses RootRegionExtractor to split it into regions, and each region is
 * stored as a document with title, content and range fields. search turns a pattern into a boolean
 * query through SymbolGatheringVisitor and translateCombinator, then groups the matching ranges by
 * file title.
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

public class FullTextIndexBuilder extends IncrementalProjectBuilder {

    /**
     * Indexes the raw source text of one region; range[1] is an exclusive end for substring, and
     * both offsets must lie inside the file text or substring throws, which updateTextIndexFor
     * catches for that region alone.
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

            return (fileAsString.substring(range[0], range[1]));
        }
    }

    /**
     * Returns the whole file content for files with extension nb or cdf, or files ResourceTools
     * accepts. It returns null for non-files, other files and any read failure, and read failures
     * are logged first.
     */
    private static String getResourceContentAsString(final IResource file,
            boolean isBuiltin) {

        if (file != null && file instanceof IFile) {
            try {
                if (file.getFileExtension().equals("nb")
                        || file.getFileExtension().equals("cdf")
                        || ResourceTools.isMathematicaSourceFile((IFile) file)) {
                    if (file.getFileExtension().equals("nb")) {
                        System.out.println("NB");
                    }
                    String sourceFileContent = Utils
                            .getInputStreamAsString(((IFile) file)
                                    .getContents());
                    return sourceFileContent;

                }

            } catch (FileNotFoundException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                return null;
            } catch (IOException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                return null;
            } catch (CoreException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * The visitor builds a tree of nested collections under root, one per normal expression. root
     * is a List, so the outermost level is joined with AND.
     */
    private static String compilePatternToQuery(MExpr pattern) {
        SymbolGatheringVisitor symbolGatheringVisitor = new SymbolGatheringVisitor();
        pattern.accept(symbolGatheringVisitor);
        String finalQuery = translateCombinator(symbolGatheringVisitor.root);
        return finalQuery;
    }

    /**
     * Collections recurse into translateCombinator; leaves such as symbol-name strings pass
     * through unchanged and are concatenated through their toString.
     */
    private static Object translateElement(Object el) {
        if (el instanceof Collection) {
            return translateCombinator((Collection) el);
        }

        return el;
    }

    /**
     * A Set, which comes from Alternatives, joins with OR. Any other collection joins with AND.
     * For example, [f, {a, b}] with the inner collection a Set becomes "(f AND (a OR b))". An
     * empty collection gives null, and null children are skipped; if all are null, the collection
     * gives null.
     */
    private static String translateCombinator(Collection el) {
        if (!el.isEmpty()) {
            String interleaved = "(";
            String operator;
            if (el instanceof Set) {
                operator = " OR ";

            } else {
                operator = " AND ";
            }

            Iterator it = el.iterator();
            Object first = null;
            // Leading children that translate to null are skipped here, so the result never starts
            // with an operator.
            while (first == null && it.hasNext()) {
                first = translateElement(it.next());
            }
            if (first == null) {
                return null;
            }
            interleaved += first;
            while (it.hasNext()) {
                Object tmp = translateElement(it.next());

                if (tmp != null) {
                    interleaved += operator;
                    interleaved += tmp;
                }
            }
            interleaved += ")";
            return interleaved;
        }
        return null;
    }

    /**
     * Returns a map from file title to the set of stored range strings ("start:end") of each
     * matching document. A document added without a range contributes a null element, because
     * Document.get gives null for an absent field.
     */
    public static Map<String, Set<String>> search(MExpr pattern)
            throws Exception {

        long start = System.currentTimeMillis();

        IndexSearcher fSearcher = new IndexSearcher("/tmp/lucene");
        // "content" is the default field, so the bare terms of the generated query match the
        // tokenized content of each region.
        QueryParser queryParser = new QueryParser("content", new SimpleAnalyzer());

        String compiledQuery = compilePatternToQuery(pattern);

        long end = System.currentTimeMillis();
        System.out.println("Lucene loading time:  " + (end - start));

        System.out.println("Generated query: " + compiledQuery);
        Query query = queryParser.parse(compiledQuery);

        start = System.currentTimeMillis();
        Hits search = fSearcher.search(query);
        end = System.currentTimeMillis();
        System.out.println("Time:  " + (end - start));

        start = System.currentTimeMillis();
        Map<String, Set<String>> unified = new HashMap<String, Set<String>>();
        IndexReader reader = IndexReader.open("/tmp/lucene");

        // LAZY_LOAD for every field postpones reading stored values until they are asked for; only
        // title and range are read below.
        FieldSelector fs = new FieldSelector() {

            @Override
            public FieldSelectorResult accept(String fieldName) {
                return FieldSelectorResult.LAZY_LOAD;
            }
        };

        for (Iterator it = search.iterator(); it.hasNext();) {
            Hit currHit = (Hit) it.next();
            int id = currHit.getId();
            Document doc = reader.document(id, fs);
            final String currTitle = doc.get("title");
            Set<String> tmpSet = new HashSet<String>();
            // Hits in the same file are merged into one set, and the HashSet drops duplicate
            // ranges.
            if (unified.containsKey(currTitle)) {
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
        reader.close();
        fSearcher.close();
        System.out.println("Count: " + unified.size());

        return unified;
    }

    /**
     * Adds one Lucene document. The title is stored untokenized so the exact-term delete in the
     * job's run matches it. The content is tokenized but not stored, so it can be searched but not
     * read back. The range is stored as text, for example 10 and 42 become "10:42".
     */
    public static void addFile(final IResource file, int[] currRange,
            String content, final IndexWriter writer) throws IOException {


        // These writer settings apply to the whole writer and are set again on every call.
        writer.setMergeFactor(100);
        writer.setMaxBufferedDocs(100);


        final Document doc = new Document();
        final String title = file.getFullPath().toPortableString();
        doc.add(new Field("title", title, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("content", content, Field.Store.NO, Field.Index.TOKENIZED));

        if (currRange != null)
          doc.add(new Field(
            "range", currRange[0] + ":" + currRange[1], Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        writer.addDocument(doc);

    }

    /**
     * Indexes a whole file as one document with no range field; it returns without adding anything
     * when the content is null.
     */
    public static void addFile(final IResource file, final IndexWriter writer)
            throws IOException {
        String content = getResourceContentAsString(file, true);
        if (content == null) {
            return;
        }

        addFile(file, null, content, writer);
    }

    private void searchIndex(File indexDir, String queryStr, int maxHits)
            throws Exception {
    }

    /**
     * Depth-first walk that appends every IFile under res; containers themselves are never added,
     * only searched for members.
     */
    void addResourceMembers(List list, IResource res) throws CoreException {
        if (res instanceof IContainer) {
            IResource[] members = ((IContainer) res).members();
            for (int i = 0; i < members.length; i++) {
                addResourceMembers(list, members[i]);
            }
        }

        if (res instanceof IFile)
            list.add(res);

    }

    /**
     * One shared job instance, so every builder instance queues into the same list.
     */
    private static TextIndexerJob textIndexerJob = new TextIndexerJob(
            "Text Indexer");

    /**
     * The stack's top is the collection receiving the current expression's terms. root is pushed
     * in the initializer, so matched pre and post calls never empty the stack.
     */
    private static final class SymbolGatheringVisitor extends MapVisitor {

        public List root = new ArrayList();
        Stack<Collection> stack = new Stack<Collection>();

        {
            stack.push(root);
        }

        /**
         * A Blank with head String, List, Integer or Real, such as _Integer, adds that type name
         * as a term. Then a new collection is pushed: a HashSet for Alternatives, so
         * translateCombinator joins its members with OR, and an ArrayList otherwise, joined with
         * AND.
         */
        @Override
        public MExpr processNormalPre(MNormal e) {
            if (e.head().equals(MExpr.BLANKexpr) && e.length() > 0) {
                MExpr h = e.part(1);
                if(h.toString().equals("String") ||
                   h.toString().equals("List") ||
                   h.toString().equals("Integer") ||
                   h.toString().equals("Real")) 
                  stack.peek().add(h.toString());
            }

            if (e.head().sameQ(MExpr.ALTERNATIVESexpr)) {
                System.out.println(e);
                stack.push(new HashSet<Object>());
            } else {
                stack.push(new ArrayList<Object>());
            }

            return e;
        }

        /**
         * Pops the collection finished by the matching pre call and attaches it to its parent, so
         * nesting in the pattern becomes nesting of parentheses in the query.
         */
        @Override
        public MExpr processNormalPost(MNormal e, MNormal result) {
            Collection top = stack.pop();
            stack.peek().add(top);
            return e;
        }

        /**
         * Atoms contribute nothing through this path; symbol names are gathered in visit(MSymbol).
         */
        @Override
        public MExpr processAtom(MExpr e) {
            return null;
        }

        /**
         * Pattern-structure heads are left out, so only real symbol names become query terms.
         */
        @Override
        public void visit(MSymbol e) {
            
            if (!e.symbolName().equals("Alternatives") && !e.symbolName().equals("Blank")
                && !e.symbolName().equals("BlankSequence") && !e.symbolName().equals("BlankNullSequence") ) {
              stack.peek().add(e.symbolName());
              System.out.println("Sym: " + e.symbolName());
            }
            
        }

    }

    /**
     * A region supplies the character range stored in the range field and the text indexed as
     * content.
     */
    static abstract class IndexRegion {
        public abstract int[] getCharacterRegion();

        public abstract String getIndexableText(String fileAsString);
    }

    /**
     * The indexed text is the set's toString, for example "[foo, bar]"; SimpleAnalyzer keeps only
     * letter runs, so brackets and commas do not become terms. The file text is ignored.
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
     * For each normal expression, returning true descends into its parts and returning false stops
     * there, usually after a region was recorded.
     */
    static class RootRegionExtractor implements MExprVisitor {

        /**
         * Collects the Java string of every string literal under a code cell; visit(MNormal)
         * returning true makes it descend everywhere.
         */
        private final class AbstractASTVisitorExtension extends
                AbstractASTVisitor {

            public Set<String> symbols = new HashSet<String>();

            public boolean visit(MNormal e) {
                return true;
            }

            public void visit(MString e) {
                symbols.add(e.toJavaString());
            }
        }

        List<IndexRegion> regions;

        /**
         * Once a Notebook head is seen, expressions that are not cells are descended into instead
         * of being indexed as text.
         */
        boolean isNotebook = false;

        public RootRegionExtractor() {
            regions = new ArrayList<IndexRegion>();
        }

        @Override
        public boolean visit(MNormal e) {

            // Package and Notebook expressions are only containers, so the walk goes inside them.
            if (e.head().equals(MExpr.PACKAGEexpr)
                    || e.head().toString().equals("Notebook")) {
                isNotebook = e.head().toString().equals("Notebook");
                return true;
            }

            if (e.head().toString().equals("Cell")
                    || e.head().toString().equals("CellGroup")) {

                // Cell groups only hold cells, so the walk descends to reach them.
                if (e.head().toString().equals("CellGroup"))
                    return true;

                // Part 2 is the cell style; its toString keeps the quotes, hence the quoted
                // literals. For an Input or Code cell the region spans part 1, the cell content,
                // and the walk stops there. Cells of any other style return true and are descended
                // into.
                if (e.length() > 1) {
                    String style = e.part(2).toString();
                    if ("\"Input\"".equals(style) || "\"Code\"".equals(style)) {
                        AbstractASTVisitorExtension sev = new AbstractASTVisitorExtension();
                        e.part(1).accept(sev);

                        regions.add(new CellRegion(new int[] {
                                e.part(1).getCharStart(),
                                e.part(1).getCharEnd() }, sev.symbols));
                        return false;
                    }
                }
                return true;
            }

            // Inside a notebook, any other expression is descended into without producing a
            // region.
            if (isNotebook) {
                return true;
            }
            // Outside a notebook, each other expression reached becomes a text region. Returning
            // false stops the walk, so only the outermost such expressions are indexed.
            regions.add(new TextRegion(new int[] { e.getCharStart(),
                    e.getCharEnd() }));

            return false;
        }

        /**
         * Top-level atoms produce no region.
         */
        @Override
        public void visit(MString e) {
        }

        @Override
        public void visit(MInteger e) {
        }

        @Override
        public void visit(MReal e) {
        }

        @Override
        public void visit(MTypeset e) {
        }

        @Override
        public void visit(MSymbol e) {
        }
    }

    /**
     * Collects the regions of one parsed file and adds a document for each. A failure in one
     * region is printed and the loop moves on to the next region.
     */
    public static void updateTextIndexFor(final IFile file, MExpr expr,
            String fileAsString, final IndexWriter writer) {

        RootRegionExtractor regions = new RootRegionExtractor();
        expr.accept(regions);

        Iterator<IndexRegion> iterator = regions.regions.iterator();

        while (iterator.hasNext()) {
            try {
                IndexRegion currRegion = iterator.next();
                int[] currRange = currRegion.getCharacterRegion();
                // A region with a negative offset, such as -1, has no usable position and is
                // skipped.
                if (currRange[0] > -1 && currRange[1] > -1) {
                    String content = currRegion
                            .getIndexableText(fileAsString);

                    addFile(file, currRange, content, writer);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * queueFiles is called from the build and extractQueueFiles from run. Both are synchronized on
     * the job, so the shared queue is never read while it is being changed.
     */
    static class TextIndexerJob extends Job {

        private List queuedFiles = new ArrayList();

        public TextIndexerJob(String name) {
            super(name);
        }

        protected IStatus run(IProgressMonitor monitor) {
  
            // Takes a snapshot of the queue; files queued while this run is working wait for the
            // next run.
            final List affectedFiles = new ArrayList();
            extractQueueFiles(affectedFiles);

            IndexUtilities.getIndexLocation();

            IndexWriter writer = null;
            // First tries to open an existing index with create false. If that throws, for example
            // because no index exists yet, it creates a new one with true.
            try {
                writer = new IndexWriter("/tmp/lucene/", new SimpleAnalyzer(),
                        false);
            } catch (IOException e) {
                try {
                    writer = new IndexWriter("/tmp/lucene/",
                            new SimpleAnalyzer(), true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // One unit of work per queued file, reported by monitor.worked after each file.
            monitor.beginTask("Indexing...", affectedFiles.size());
            try {
                for (Iterator iterator = affectedFiles.iterator(); iterator
                        .hasNext();) {

                    try {
                        IResource currFile = (IResource) iterator.next();
                        monitor.setTaskName(currFile.getName());
                        // The file's earlier documents go first, so an edited or removed file
                        // leaves no stale hits.
                        writer.deleteDocuments(new Term("title", currFile.getFullPath().toPortableString()));

                        String content = getResourceContentAsString(currFile,
                                true);


                        // Only files whose content could be read are parsed and indexed again. A
                        // removed file fails to read, so it gets only the delete above and drops
                        // out of the index.
                        if (content != null) {
                            Reader fileReader = new StringReader(content);
                            MExprParser parser = new MExprParser();
                            // Show benchmark
                            long start = System.currentTimeMillis();
                            final MExpr expr = parser.generate(fileReader);
                            long end = System.currentTimeMillis();
                            System.out.println("Parsing: " + (end - start)
                                    + " - size:" + content.length());
                            updateTextIndexFor((IFile) currFile, expr,
                                    content, writer);

                        }

                        monitor.worked(1);
                    } catch (Exception ex) {
                        // log error, but continue with other files
                        MEETPlugin.getDefault();
                        MEETPlugin.log(ex);
                    }
                }
            } finally {
                // Closing the writer in finally commits the documents added so far, even when the
                // loop stops early.
                monitor.done();
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return Status.OK_STATUS;
        }

        /**
         * Moves every queued file into copy and empties the queue in one locked step.
         */
        public synchronized void extractQueueFiles(List copy) {
            copy.addAll(queuedFiles);
            queuedFiles.clear();
        }

        /**
         * Appends without removing duplicates, so a file queued twice before a run is processed
         * twice.
         */
        public synchronized void queueFiles(String name, List indexFiles) {
            if (queuedFiles == null)
                queuedFiles = new ArrayList();
            queuedFiles.addAll(indexFiles);

        }

    }

    /**
     * Key in the build arguments; buildImpl casts its value to IFile and indexes only that file
     * when it exists.
     */
    public static String FILEARGUMENT = "com.fenvetra.eclipse.FileArgument";

    /**
     * Picks the files to index in this order: the explicit file argument, then the resource delta,
     * and with no delta every file in the project. The chosen files are only queued here.
     */
    protected IProject[] buildImpl(int kind, Map args, IProgressMonitor monitor)
            throws CoreException {
        final IProject proj = getProject();

        IFile file = (IFile) args.get(FILEARGUMENT);

        List affectedChildren = new ArrayList();

        if (file != null && file.exists()) {
            affectedChildren.add(file);
        } else {
            IResourceDelta delta = getDelta(proj);
            // A null delta means no earlier build state is known, so the whole project is walked.
            if (delta == null) {
                addResourceMembers(affectedChildren, proj);
            } else {
                // Every file in the delta is queued, removed ones included; returning true lets
                // the visitor reach files in nested folders.
                delta.accept(new IResourceDeltaVisitor() {
                    public boolean visit(IResourceDelta delta)
                            throws CoreException {
                        IResource res = delta.getResource();
                        if (res instanceof IFile)
                            affectedChildren.add(res);
                        return true;
                    }

                });
            }
        }

        monitor.beginTask("Updating Full Text Index", affectedChildren.size());
        TextIndexerJob indexerJob = textIndexerJob;
        indexerJob.queueFiles(proj.getName(), affectedChildren);

        return new IProject[] { proj };

    }

    /**
     * Runs buildImpl, then runs the fixed query "content:If" against the index and prints the
     * hits. An IOException, for example when no index exists yet, is printed, and the projects
     * from buildImpl are still returned.
     */
    @Override
    protected IProject[] build(int kind, @SuppressWarnings("unchecked") Map<String, String> args,
            IProgressMonitor monitor) throws CoreException {
        IProject[] buildImpl = buildImpl(kind, args, monitor);
        try {
            IndexSearcher fSearcher = new IndexSearcher("/tmp/lucene");
            QueryParser queryParser = new QueryParser("PROJECT_KEY", new SimpleAnalyzer());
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
