/*
 * Collects usage text. For each public message definition in a source's package whose message name
 * is usage, it maps the package-qualified symbol to the message's text in the collector.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.ModelHandler;

import java.util.Iterator;
import java.util.List;

public class UsageHandler implements ModelHandler{

	public void handleModel(MetadataCollector collector, InputSource inp) {
		Package pack = inp.getPackage();
		if(pack == null) return;
		
		List pubExpressions = pack.getPublicExpressions();
		String packageName = pack.getPackageName();
		Iterator iter = pubExpressions.iterator();
		while(iter.hasNext()){
			Expression currExr = (Expression)iter.next();
			if(currExr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)){
				MessageDefinition def = new MessageDefinition(currExr);
				String tag = def.getMessageName().toString();
				// The tag matches when written bare or in double quotes, as usage or "usage". Any
				// other tag is ignored.
				if(tag.equals("usage") || tag.equals("\"usage\"")){
					// The key is the package name directly followed by the symbol. The value is
					// the message expression's string form, passed on as is.
					collector.addSymbolToUsage(packageName + def.getSymbolOfMessage().toString(), def.getMessage().toString());
				}
			}
		}
	}

}
