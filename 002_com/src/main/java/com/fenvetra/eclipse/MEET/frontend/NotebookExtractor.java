/*
 * Pulls the contents of notebook cells whose style is in a given list. The IFile form parses the
 * file into an MExpr tree and hands it to the MExpr form. That form walks the tree with a visitor
 * that collects, in visit order, the first argument of each matching Cell expression. Parse or
 * open failures are logged and give null rather than a list.
 */
package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.BoxesToMExpr;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class NotebookExtractor {

	public List doExtract(IFile inputFile, List styles) {
		MExprParser parser = new MExprParser( true );
		MExpr nbResult;
		try {

			Reader rdr = new InputStreamReader( inputFile.getContents() );
			nbResult = parser.generate( rdr );
			if( nbResult == null ) {
				MEETPlugin.log(Status.ERROR, "Error parsing the import notebook ", null );
				return null;
			}
			return doExtract( nbResult, styles );
		}
		catch ( CoreException e ) {
			MEETPlugin.log(Status.ERROR, "Error opening the import notebook ", e );
			return null;
		}
	}

	public List doExtract(MExpr nbResult, List styles) {
		NotebookExtractVisitor visitor = new NotebookExtractVisitor( styles );
		nbResult.accept( visitor );
		return visitor.getResult();
	}

	class NotebookExtractVisitor implements MExprVisitor {
		List fStyles;
		MExpr cellExpr = new MSymbol( "Cell" );
		MExpr inputExpr = new MString( "Input" );
		MExpr eTrue = new MSymbol( "True" );
		MExpr eInitialization = new MSymbol("InitializationCell" );
		List fResult;
		BoxesToMExpr converter;

		NotebookExtractVisitor( List styles ) {
			fStyles = styles;
			fResult = new ArrayList();
		}

		public List getResult() {
			return fResult;
		}

		/**
		 * Matches Cell[boxes, "Style", ...] where the second argument is a string contained in
		 * fStyles. For example, Cell[BoxData["x"], "Input"] with styles ["Input"] adds
		 * BoxData["x"]. Cells with fewer than two arguments or a non-string style are skipped, and
		 * every case returns true.
		 */
		public boolean visit( MNormal e ) {
			// looking for Cell[boxes, styles]
			if( !e.head().sameQ( cellExpr ) ) return true;
			if( e.length() < 2 ) return true;
			MExpr eStyle = e.part(2);
			if( !(eStyle instanceof MString) ) return true;

			String style = ((MString)eStyle).toJavaString();
			if( fStyles.contains( style ) ) {
				fResult.add( e.part( 1 ) );
			}
			return true;
		}

		/**
		 * Atoms hold no cells, so there is nothing to collect.
		 */
		public void visit( MInteger e ) {}
		public void visit( MReal e ) {}
		public void visit( MString e ) {}
		public void visit( MSymbol e ) {}

		public void visit( MTypeset e ) {}
	}
}
