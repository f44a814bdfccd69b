/*
 * Groups ParentArguments by parent expression: createAdd finds or creates the list for a parent in
 * a map owned by the caller, then files the argument under its number.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.mexpr.MExpr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Simple datastructure to record the ParentArguments for any given parent
 */
public class ParentArgumentList {
	/**
	 * A later add with the same argument number replaces the earlier ParentArgument.
	 */
	Map /** Integer argNumber->ParentArgument */ fArgumentMap = new HashMap();
	
	private ParentArgumentList() {}
	
	public static void createAdd( Map parentMap, MExpr parent, int argument, ParentArgument pArg ) {
		ParentArgumentList pList = (ParentArgumentList) parentMap.get(parent);
		if( pList == null ) {
			pList = new ParentArgumentList();
			parentMap.put(parent, pList);
		}
		pList.add( argument, pArg );
	}
	
	private void add( int argument, ParentArgument pArg ) {
		fArgumentMap.put( new Integer(argument), pArg );
	}
	
	public ParentArgument get(int argument) {
		return (ParentArgument) fArgumentMap.get( new Integer(argument) );
	}
	
	/**
	 * Edits are appended in HashMap iteration order, not in argument order.
	 */
	public void addEdits( List edits ) {
		Iterator iter = fArgumentMap.values().iterator();
		while( iter.hasNext() ) {
			ParentArgument pArg = (ParentArgument) iter.next();
			edits.add( pArg.fEdit );
		}
	}
}
