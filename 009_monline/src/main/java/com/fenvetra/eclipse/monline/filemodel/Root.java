/*
 * Container holding the given elements, with empty strings and false passed up.
 */
package com.fenvetra.eclipse.monline.filemodel;

public class Root extends Container
{
	public Root(Element [] elems)
	{
		super("","",elems,false);
	}
}
