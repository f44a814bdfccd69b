package com.fenvetra.eclipse.MEET.outline;

public interface OutlineExpr {
	/**
	 * Values accepted by testOutlineExpr to filter outline elements.
	 */
	int OUTLINE_MESSAGE = 0;
	int OUTLINE_NONPUBLIC = 1;
	
	// Icon identifiers
	public static String IMG_OBJ_ELEMENT  = "IMG_OBJ_ELEMENT";

	public boolean hasChildren ();
	public Object[] getChildren ();
	public Object getParent ();
	
	/** Returns the text of the element, as it will be displayed.
	 * @return String to show on the displayed outline element
	 */
	public String getText();
	public String getIconName();
	
	/** Returns the index range of the element in the source code text
	 * @return Index range of element in source code
	 */
	public int[] getElementRange();
	
	/**
	 * Ordering used for sorting outline entries; implementations that cannot compare return 0.
	 */
	public int compare (OutlineExpr other);

	public boolean testOutlineExpr(int test);

}
