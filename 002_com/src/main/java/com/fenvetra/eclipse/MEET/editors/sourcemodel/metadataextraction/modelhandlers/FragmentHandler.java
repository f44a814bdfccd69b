/*
 * Scans the public expressions of a source's package for those matching the get-expression
 * predicate. Each match is wrapped as a message definition and its message name is compared with
 * usage.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.GetExpression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.ModelHandler;

import java.util.Iterator;
import java.util.List;

public class FragmentHandler implements ModelHandler{

	public void handleModel(MetadataCollector collector, InputSource inp) {
		Package pack = inp.getPackage();
		// Sources without a package are skipped. These are sources whose model is not a package or
		// could not be read.
		if(pack == null) return;
		
		List pubExpressions = pack.getPublicExpressions();
		Iterator iter = pubExpressions.iterator();
		while(iter.hasNext()){
			Expression currExr = (Expression)iter.next();
			// Expressions of other kinds are passed over.
			if(currExr.isA(GetExpression.GET_EXPRESSION_PREDICATE)){
				MessageDefinition def = new MessageDefinition(currExr);
				
				if(def.getMessageName().toString().equals("usage"));
			}
		}
	}

}
