/*
 * Runs an expression-pattern search as an Eclipse search query. run expands the given scope into
 * resources, including notebooks only when the flag is set. It then builds a source model for each
 * resource, matches the pattern against it and adds the hits to one shared result object. The
 * inner result class labels itself from the pattern and the match count, and points back to the
 * query through its enclosing instance. A private helper uses a full-text index to narrow the
 * collected resources and add notebook cell matches; it reads fResources, so it expects run to
 * have filled that list first.
 */
package com.fenvetra.eclipse.source.search.patternsearch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.builders.FullTextIndexBuilder;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.source.search.ResourceCollector;
import com.fenvetra.mathematica.sourcemodel.matcher.ExpressionMatcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexprparser.MExprParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;

public class PatternSearch implements ISearchQuery {
	/**
	 * Result container handed to the search view; run adds matches to it, and its label reads the
	 * count, e.g. pattern f[x_] with 3 matches gives "f[x_] 3 matches".
	 */
	public class PatternSearchResult extends AbstractTextSearchResult
		implements IFileMatchAdapter {

		@Override
		public IEditorMatchAdapter getEditorMatchAdapter() {
			return null;
		}

		@Override
		public IFileMatchAdapter getFileMatchAdapter() {
			return null;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		@Override
		public String getLabel() {
			return fPattern + " " + getMatchCount() + " matches";
		}

		@Override
		public ISearchQuery getQuery() {
			// Returns the enclosing query instance, tying this result to the query that filled it.
			return PatternSearch.this;
		}

		@Override
		public String getTooltip() {
			return "";
		}


		@Override
		public String toString() {
			return getLabel();
		}

		public Match[] computeContainedMatches(
				final AbstractTextSearchResult result,
				IFile file) {
			return null;
		}

		public IFile getFile(Object element) {
			return null;
		}


	}

	private final String fPattern;
	/**
	 * Created once in the constructor; run only adds to it and never clears it.
	 */
	private AbstractTextSearchResult fResult;
	/**
	 * Scope as given by the caller, such as projects or selected resources; ResourceCollector
	 * expands it in run.
	 */
	private List fResourceList;
	/**
	 * Resources expanded from the scope; null until run calls the collector, and the index helper
	 * replaces it when it finds candidates.
	 */
	private List fResources;

	/**
	 * Passed to the collector to decide whether notebook files are searched.
	 */
	private boolean fAddNBs;

	public PatternSearch(String pattern, List sourceList, boolean addNBs) {
		fPattern = pattern;
		fResourceList = sourceList;
		fResult = new PatternSearchResult();
		fAddNBs = addNBs;
	}
	
	public static PatternSearch create(String pattern, List sourceList, boolean addNBs) {
		return new PatternSearch(pattern, sourceList, addNBs);

	}

	@Override
	public boolean canRerun() {
		return false;

	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return fPattern;
	}

	@Override
	public ISearchResult getSearchResult() {
		return fResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor)
			throws OperationCanceledException {
		if (monitor != null) {
			// Two tasks are begun: one for collection, then a second sized to the resource count
			// so each searched resource advances progress by one unit.
			monitor.beginTask("Collect Resources", 1);
		}
		fResources =
				ResourceCollector.collectFrom(fResourceList, fAddNBs);

		// A null list from the collector skips all searching, and the query still ends with OK
		// status.
		if (fResources != null) {

			if (monitor != null) {
				monitor.beginTask("Searching...", fResources.size());
			}

			Iterator iter = fResources.iterator();
			while (iter.hasNext()) {
				IResource currResource = (IResource) iter.next();

				if (monitor != null) {
					monitor.setTaskName(currResource.getName());
				}
				// load model

				ExpressionMatcher p = ExpressionMatcher.create(fPattern);

				MathematicaProjectModel projectForIProject =
						MathematicaProjectModelManager.
						getProjectForIProject(
								currResource.getProject());

				// The preference size limit goes into model creation; when the model comes back
				// null the resource is skipped, and the continue also bypasses its progress tick
				// and cancel check.
				int size =
						ExtraPreferencesPage.getFileSizeLimitForParsing(
								MEETPlugin.
								getDefault().
								getPreferenceStore());
				MathematicaSourceModel model =
						projectForIProject.
						createSourceModelForResource(
								currResource,
								size,
								false);

				if (model == null) {
					continue;
				}

				List list = p.match(model);

				if (list.size() > 0) {
					Match[] matches = new Match[list.size()];
					Iterator it = list.iterator();
					// The list iterator and the array index advance together; the array has the
					// list's length, so each match fills one slot.
					for (int i = 0; i < matches.length; i++) {
						com.fenvetra.mathematica.sourcemodel.matcher.Match currMatch =
								(com.fenvetra.mathematica.sourcemodel.matcher.Match) it.
								next();
						// The range ends are inclusive: range [10, 14] gives offset 10 and length
						// 14 - 10 + 1 = 5.
						int[] sourceRange =
								currMatch.
								getExpression().
								getSourceRangeCorrect();

						if (sourceRange != null) {
							matches[i] =
									new PatternSearchMatch(
											currMatch.getExpression().
											getText(false),
											currResource,
											sourceRange[0],
											sourceRange[1] - sourceRange[0] + 1);
						} else {
							// Without a source range the match shows the expression head and
							// points at the first character of the resource, with length 1.
							matches[i] =
									new PatternSearchMatch(
											currMatch.getExpression().getHead(),
											currResource,
											0,
											1);
						}
					}

					// Matches of one resource are added to the result as one batch.
					fResult.addMatches(matches);
				}
				if (monitor != null) {
					monitor.worked(1);
					// Cancellation is checked only after a resource is finished, and a cancelled
					// run still returns OK with the matches found so far.
					if (monitor.isCanceled()) {
						break;
					}
				}
			}
		}
		if (monitor != null) {
			monitor.done();
		}
		return Status.OK_STATUS;

	}

	/**
	 * Parses the pattern, asks the full-text index for matching files and narrows fResources to
	 * those files. It returns at once when the index directory is missing.
	 */
	private void findPatternSearchCandidateFilesInIndex() {
		File luceneDir = new File("/tmp/lucene/");
		if (luceneDir.exists() && luceneDir.isDirectory()) {
			System.out.println("OK...");
		} else {
			return;
		}

		try {
			MExprParser p = new MExprParser();
			MExpr patternExpression = p.generate(fPattern);

			long start = System.currentTimeMillis();
			final Map<String, Set<String>> results =
					FullTextIndexBuilder.search(patternExpression);
			long end = System.currentTimeMillis();
			System.out.println("PatternSearch time:  " + (end - start));

			// filter
			List tmpFiles = new ArrayList();
			Iterator iterator = fResources.iterator();
			while (iterator.hasNext()) {
				IFile currResource = (IFile) iterator.next();

				final String currResourceName =
						currResource.getFullPath().toPortableString();
				// Index keys are workspace full paths in portable form, so each resource is looked
				// up by that same string.
				if (results.keySet().contains(currResourceName)) {

					// Files that are not notebooks are only kept as candidates; notebooks get
					// matches directly from the stored ranges.
					if (currResource.getFileExtension().equals("nb") == false) {
						tmpFiles.add(currResource);
					} else {

						final Set<String> ranges = results.get(currResourceName);
						if (ranges != null) {
							for (String currRange : ranges) {
								// Each range is "from:to" with inclusive ends, e.g. "120:180" cuts
								// characters 120 through 180 of the file text, with newlines
								// turned into spaces.
								String[] rangeRaw =
										currRange.trim().split("\\:");
								if (rangeRaw.length > 1) {
									try {
										int from = Integer.parseInt(rangeRaw[0]);
										int to = Integer.parseInt(rangeRaw[1]);

										// The whole file is read again for each range.
										String fullSource =
												Utils.
												getInputStreamAsString(
														currResource.
														getContents());
										String cell =
												fullSource.substring(from, to + 1).
												replace(
														"\n",
														" ");

										tmpFiles.add(currResource);

										PatternSearchMatch x = new PatternSearchMatch(cell.substring(0, Math.min(100, cell.length() - 1)), currResource, from, to);
										fResult.addMatch(x);

									} catch (Exception e) {
										// A malformed range or a read failure skips only that
										// range.
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}

			// When no file matched, fResources keeps its previous list rather than becoming empty.
			if (tmpFiles.size() > 0) {
				fResources = tmpFiles;
			}
		} catch (Exception e) {
			MEETPlugin.log(e);
		}
	}


}
