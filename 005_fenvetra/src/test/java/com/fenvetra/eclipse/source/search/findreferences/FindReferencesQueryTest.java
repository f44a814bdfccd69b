package com.fenvetra.eclipse.source.search.findreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.source.search.Fakes;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.junit.jupiter.api.Test;

/**
 * Find References of a package's public symbol: its uses in the package's own file and in the file
 * of each package that needs it. The query's workspace walk, over the open projects, is left out;
 * the search over one project is driven with the project's code index faked.
 */
class FindReferencesQueryTest {

	/**
	 * area is public (its usage message is before Begin) and defined in the private part.
	 */
	static final String GEOMETRY = "BeginPackage[\"Geometry`\"]\n\narea::usage = \"area[r] is a circle's area.\"\n\n"
			+ "Begin[\"`Private`\"]\n\narea[r_] := Pi r^2\n\nEnd[]\n\nEndPackage[]\n";
	static final String USE = "BeginPackage[\"Use`\", {\"Geometry`\"}]\n\ntotal::usage = \"total[] adds two areas.\"\n\n"
			+ "Begin[\"`Private`\"]\n\ntotal[] := area[1] + area[2]\n\nEnd[]\n\nEndPackage[]\n";

	@Test
	void theUsesOfAPublicSymbolAreFoundInItsPackageAndInThePackagesThatNeedIt() throws Exception {
		Fakes.startCore();
		IProject project = Fakes.project();
		IFile geometryFile = Fakes.file(project, "geometry.m", GEOMETRY);
		IFile useFile = Fakes.file(project, "use.m", USE);

		// the code index: the two packages, which file holds each, and that Use` needs Geometry`
		final Map files = new HashMap();
		files.put("Geometry`", geometryFile);
		files.put("Use`", useFile);
		final Map models = new HashMap();
		// Only Use` is handed out by the index; the model of Geometry` is passed to the query
		// directly.
		models.put(useFile, new MathematicaSourceModel(new StringSourceBufferImpl(USE), true));
		MathematicaProjectModel projectModel = (MathematicaProjectModel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MathematicaProjectModel.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getAllKnownPackageNames")) {
							return files.keySet();
						}
						if (name.equals("getReferencedPackageNamesForPackageName")) {
							// Use` needs Geometry`; no other package needs anything.
							return args[0].equals("Use`") ? Arrays.asList(new String[] { "Geometry`" }) : new ArrayList();
						}
						if (name.equals("getIResourceForPackageName")) {
							return files.get(args[0]);
						}
						if (name.equals("createSourceModelForResource")) {
							return models.get(args[0]);
						}
						// area must not count as a built-in; every other method answers null.
						return name.equals("isSystemSymbol") ? Boolean.FALSE : null;
					}
				});

		MathematicaSourceModel geometryModel = new MathematicaSourceModel(new StringSourceBufferImpl(GEOMETRY), true);
		// as the project model does for the models it hands out, so a package knows its public symbols
		((Package) geometryModel.getPackage().get(0)).setMEnvironment(projectModel);
		FindReferencesQuery query = new FindReferencesQuery(null, "area", geometryFile, geometryModel);
		// The private search over one project, called directly so the workspace walk is not run.
		Method findReferencesToSymbol = FindReferencesQuery.class.getDeclaredMethod("findReferencesToSymbol",
				MathematicaProjectModel.class, QualifiedSymbolName.class);
		findReferencesToSymbol.setAccessible(true);
		findReferencesToSymbol.invoke(query, projectModel, new QualifiedSymbolName("area"));

		AbstractTextSearchResult result = (AbstractTextSearchResult) query.getSearchResult();
		// 3 in geometry.m plus 4 in use.m.
		assertEquals("7 references for area", result.getLabel());
		assertEquals("[area, area, area[r_]]", labels(result.getMatches(geometryFile)));
		assertEquals("[area, area[1], area, area[2]]", labels(result.getMatches(useFile)));
	}

	static String labels(Match[] matches) {
		// Relies on each match's toString giving its label.
		return Arrays.asList(matches).toString();
	}
}
