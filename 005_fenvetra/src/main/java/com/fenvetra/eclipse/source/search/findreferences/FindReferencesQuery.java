/*
 * Searches for references to a symbol or package context in every open project with the
 * Mathematica nature, as an Eclipse search query run in the background. For each project, the
 * quote-stripped term is parsed into a QualifiedSymbolName. An empty short name triggers a package
 * search, which adds one zero-length match for each package file that references the context. Any
 * other name is first searched in the editor's own source model. If that file declares a package,
 * the query then resolves the symbol's owning package and searches the file of each referencing
 * package for both the bare and the qualified name. All matches go into the single result object
 * fResult that the search view displays.
 */
package com.fenvetra.eclipse.source.search.findreferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.eclipse.source.actions.FindReferencesSearchResult;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class FindReferencesQuery implements ISearchQuery {
	private FindReferencesSearchResult fResult;
	private String fSymbol;
	private final IFile fFile;
	/**
	 * Held weakly, so the editor's model may be collected before the background run reaches it; in
	 * that case no symbol matches are added.
	 */
	private WeakReference fSourceModel;

	public FindReferencesQuery(FindReferencesAction findReferencesAction,
			String symbol, IFile file, MathematicaSourceModel model) {
		this.fSymbol = symbol;
		this.fFile = file;
		this.fResult = new FindReferencesSearchResult(this,symbol);
		this.fSourceModel = new WeakReference(model);
	}

	public boolean canRerun() {
		return false;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public String getLabel() {
		return "Find References for " + this.fSymbol;
	}

	public ISearchResult getSearchResult() {
		return fResult;
	}

	public IStatus run(IProgressMonitor monitor)
			throws OperationCanceledException {
		List openProjects = MathematicaProjectModelManager
				.getAllOpenProjectsWithMathematicaNature();
		Iterator iterator = openProjects.iterator();
		while (iterator.hasNext()) {
			IProject currentMathematicaProject = (IProject) iterator.next();
			MathematicaProjectModel mProj = MathematicaProjectModelManager
					.getProjectForIProject(currentMathematicaProject);
			// The term is parsed anew for each project, although fSymbol does not change between
			// iterations.
			QualifiedSymbolName qname = new QualifiedSymbolName(StringUtilities.stripQuotes(fSymbol));
			// An empty short name means the search term is a package context
			if ("".equals(qname.getShortname())) {
				findReferencesToPackageName(mProj, qname);
			} else {
				findReferencesToSymbol(mProj, qname);
			}
		}

		// The status is always OK; each project is searched to the end without checking the
		// monitor for cancellation.
		monitor.done();
		return Status.OK_STATUS;
	}

	private void findReferencesToSymbol(MathematicaProjectModel mProj,QualifiedSymbolName qname) {
		Set referencesToThisPackage = new HashSet();
		MathematicaSourceModel model = (MathematicaSourceModel) fSourceModel.get();
		if (model != null) {
			addMatches(qname.getShortname(), fFile, model);
			List pack = model.getPackage();
			// Cross-file search happens only when the file declares a package, and only the first
			// declared package is used.
			if (pack.size() > 0) {
				findReferencesForPackageFiles(mProj, qname, referencesToThisPackage,pack);
			}
		}
	}

	private void findReferencesForPackageFiles(MathematicaProjectModel mProj, QualifiedSymbolName qname, 
			Set referencesToThisPackage, List pack) {
		com.fenvetra.eclipse.MEET.editors.sourcemodel.Package mPack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) pack.get(0);
		List publicSymNames = mPack.getPublicSymbolNames();
		int fileSizeLimitForParsing = ExtraPreferencesPage.getFileSizeLimitForParsing(MEETPlugin.getDefault().getPreferenceStore());
		QualifiedSymbolName actualName;
		// A public symbol of this package is qualified with this package's name, and the packages
		// that reference this package are searched.
		if (publicSymNames.contains(qname.getShortname())) {
			actualName = new QualifiedSymbolName(mPack.getPackageName(),qname.getShortname());
			referencesToThisPackage = findPackagesThatReference(new QualifiedSymbolName(mPack.getPackageName()), mProj);
		} else {
			// If no definition is found, the loop below walks the set passed in by the caller
			// unchanged.
			actualName = new QualifiedSymbolName("", qname.getShortname());
			DefinitionLocator definition = mProj.findDefinition(qname.getShortname(), fFile);
			if (definition != null) {
				actualName = new QualifiedSymbolName(definition.getPackageName(),qname.getShortname());
				referencesToThisPackage = new HashSet();
				referencesToThisPackage.addAll(findPackagesThatReference(actualName, mProj));
				// The defining package is added as well, so its own file is searched along with
				// its referrers.
				referencesToThisPackage.add(actualName.getPackageName());
			}
		}
		
		Iterator iterator = referencesToThisPackage.iterator();
		while (iterator.hasNext()) {
			String currPackageName = iterator.next().toString();
			IResource packageFile = mProj.getIResourceForPackageName(currPackageName);
			// Package names that do not map to a file are skipped.
			if (packageFile instanceof IFile) {
				IFile currReferencingFile = (IFile) packageFile;
				// Each referencing file is parsed into a fresh model, limited by the file-size
				// preference.
				MathematicaSourceModel refModel = mProj.createSourceModelForResource(
						currReferencingFile,
						fileSizeLimitForParsing,
						true);
				addMatches(qname.getShortname(),currReferencingFile,refModel);
				// The qualified spelling is searched too, because referencing files may write the
				// name with its package prefix.
				addMatches(actualName.toString(),currReferencingFile,refModel);
			}
		}
	}
	
	private void findReferencesToPackageName(MathematicaProjectModel mProj, QualifiedSymbolName qname) {
		Set referencesToThisPackage = new HashSet();
		referencesToThisPackage = findPackagesThatReference(qname, mProj);
		Iterator iterator = referencesToThisPackage.iterator();
		while (iterator.hasNext()) {
			String currPackageName = iterator.next().toString();
			IResource packageFile = mProj.getIResourceForPackageName(currPackageName);
			if (packageFile instanceof IFile) {
				IFile file = (IFile) packageFile;
                // Package matches have offset 0 and length 0, and their element is the package
                // name; the true flag makes the view show the package icon.
                fResult.addMatch(new FindReferencesMatch(file, currPackageName,0,0,true));
			}
		}
		
	}
	
	private void addMatches(String symbol,
			IFile currReferencingFile, MathematicaSourceModel refModel) {
		// Matches come from two sources: expressions whose head is the symbol, and the plain
		// positions where the symbol occurs.
		List allSymbolReferences = refModel.getAllExpressionsWithHead(symbol, false);
		addExpressionHeadMatches(fResult, currReferencingFile, allSymbolReferences);
		List symbolPositions = refModel.getSymbolPositions(symbol);
		addSymbolMatches(fResult,currReferencingFile,refModel,symbolPositions);
	}

	private void addExpressionHeadMatches(FindReferencesSearchResult result,
			IFile file, List allAbsoluteSymbolReferences) {
		Iterator iterator = allAbsoluteSymbolReferences.iterator();
		while (iterator.hasNext()) {
			Expression currExpr = (Expression) iterator.next();
			// The range is inclusive at both ends, so the length is end minus start plus one; for
			// example, 10 to 14 gives 5.
			int[] sourceRangeCorrect = currExpr.getSourceRangeCorrect();
			String exprSource = currExpr.getText(true);
			if (exprSource == null) {
				// When the expression has no source text, its string form serves as the label.
				exprSource = currExpr.toString();
			}
			result.addMatch(new FindReferencesMatch(file,
					exprSource,
					sourceRangeCorrect[0],
					(sourceRangeCorrect[1]-sourceRangeCorrect[0])+1, 
					false));
		}
	}

	private void addSymbolMatches(FindReferencesSearchResult result, IFile file,
			MathematicaSourceModel model, List symbolPositions) {
		Iterator iterator = symbolPositions.iterator();
		while (iterator.hasNext()) {
			int[] currSymbolPosition = (int[]) iterator.next();
			// The same inclusive arithmetic applies, and the model text at that range becomes the
			// label.
			String exprSource = model.getText(currSymbolPosition[0], (currSymbolPosition[1]-currSymbolPosition[0])+1);
			result.addMatch(new FindReferencesMatch(file,
					exprSource,
					currSymbolPosition[0],
					(currSymbolPosition[1]-currSymbolPosition[0])+1, 
					false));
		}
		
	}

	/**
	 * Returns the names of the known packages whose referenced-package list contains the package
	 * of qname; for example, if package A lists B among its references, a search for B yields {A}.
	 */
	private Set findPackagesThatReference(QualifiedSymbolName qname, MathematicaProjectModel mProj) {
		Set allKnownPackageNames = mProj.getAllKnownPackageNames();
		Set retValue = new HashSet();
		Iterator iterator = allKnownPackageNames.iterator();
		while (iterator.hasNext()) {
			String currPackageName = iterator.next().toString();
			List refs = mProj.getReferencedPackageNamesForPackageName(currPackageName);
			String packageName = qname.getPackageName();
			if (refs.contains(packageName)) {
				retValue.add(currPackageName);
			}
		}
		return retValue;
	}

}
