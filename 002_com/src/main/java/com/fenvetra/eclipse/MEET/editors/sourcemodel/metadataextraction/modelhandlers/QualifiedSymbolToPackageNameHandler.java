/*
 * For each public expression in a source's package, records the package-qualified symbol mapped to
 * the package name. Only message definitions, assigned variables and function definitions are
 * recorded; other expressions are ignored.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.AssignedVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.ModelHandler;

import java.util.Iterator;
import java.util.List;

public class QualifiedSymbolToPackageNameHandler implements ModelHandler{

	public void handleModel(MetadataCollector collector,InputSource inp) {
		Package pack = inp.getPackage();
		if(pack == null) return;
		// The package name is both the value and the key prefix. The key is the package name
		// followed directly by the symbol text, with no separator inserted.
		String packageName = pack.getPackageName();
		
		List pubExpressions = pack.getPublicExpressions();
		Iterator iter = pubExpressions.iterator();
		while(iter.hasNext()){
			Expression currExpr = (Expression)iter.next();
			// The predicates are tested in order, so an expression that matches more than one is
			// recorded only under the first branch.
			if(currExpr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)){
				MessageDefinition messageDef = new MessageDefinition(currExpr);
				// For a message definition, the key uses the symbol the message is attached to,
				// not the message name.
				collector.addSymbolToPackage(packageName + messageDef.getSymbolOfMessage().toString(),packageName);
				
			}else if(currExpr.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)){
				AssignedVariable assignedVar = new AssignedVariable(currExpr);
				collector.addSymbolToPackage(packageName + assignedVar.getSymbol().toString(),packageName);
				
			}else if(currExpr.isA(FunctionDefinition.FUNCTION_PREDICATE)){
				FunctionDefinition func = new FunctionDefinition(currExpr);
				collector.addSymbolToPackage(packageName + func.getFunctionName(false),packageName);
			}
			
		}
	}

}
