package com.fenvetra.eclipse.MEET.utilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class MathematicaDebug {
	
	/**
	 * Below version 6 any tag from 1 to 1000000000 counts; from 6 on only odd tags up to that
	 * bound, and negative tags never count since their remainder is not 1.
	 */
	public static boolean frontEndTag(int tag, double ver) {
		if (ver<6.0) {
			if(tag>0 && tag<=1000000000)
				return true;
			else 
				return false;
		}
		if (tag > 1000000000) return false;
		if (tag % 2 ==1) return true;
		else return false;
	}

	/** 
	 * Walk up the hierarchy to the top-level resource below the project
	 * and report whether that resource is linked.
	 * @param resource the resource to test
	 * @return whether the resource lies in a linked resource
	 */
	public static boolean isLinkedResource(IResource resource) {
		// Stops at the child of the project, so only that top-level resource's link state counts.
		IResource par=resource.getParent();
		while(par!=null && !(par instanceof IProject)) {
			resource=par;
			par=resource.getParent();
		}
		return resource.isLinked();
	}
	
	static public String toMathematicaInput(String inp) {
		return toMathematicaInput(inp, true);
	}

	/**
	 * Escapes ", \, newline, CR and tab, so a"b becomes "a\"b"; a leading '!' gets a space before
	 * it.
	 */
	static public String toMathematicaInput(String inp, boolean endQuotes) {
		StringBuffer buff=new StringBuffer();
		char[] chars=inp.toCharArray();
		int len=chars.length;
		if(endQuotes) buff.append('"');
		for(int i=0; i<len; i++) {
			if(chars[i]=='"' || chars[i]=='\\' || chars[i]=='\n' || chars[i]=='\r' || chars[i]=='\t') {
				buff.append('\\');
				if (chars[i]=='\n')
					buff.append('n');
				else if (chars[i]=='\r')
					buff.append('r');
				else if (chars[i]=='\\')
					buff.append('\\');
				else if (chars[i]=='\t')
					buff.append('t');
				else 
					buff.append(chars[i]);
			}
			else if (i==0 && chars[i]=='!') {
				buff.append(' ');
				buff.append('!');
			}
			else buff.append(chars[i]);
		}
		if (endQuotes) buff.append('"');
		return buff.toString();
	}
}
