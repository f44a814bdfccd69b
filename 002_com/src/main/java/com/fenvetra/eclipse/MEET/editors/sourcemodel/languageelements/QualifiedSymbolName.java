package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

/**
 * A class which represents a specific symbol name and its
 * context, or equivalently, the context in which the symbol exists
 */
public class QualifiedSymbolName {

	/** 
	 * The short name of the symbol 
	 */
	private String fShortName;
	
	/** 
	 * The context to which the symbol belongs 
	 */
	private String fPackageName;
	
	/**
	 * Constructor which takes a string representation of the symbol name, possibly
	 * including context names (i.e. "GraphToolbox`Circle", "MyGraphTools`Ellipse",
	 * "n", etc.)
	 * @param name the string representation (possibly including context names) of
	 * the symbol (i.e. "GraphToolbox`n" vs. "MyGraphTools`n")
	 */
	public QualifiedSymbolName(String name) {
		if(name != null) {
			int lastBacktick = name.lastIndexOf('`');
			// A backtick at index 0, as in "`x", is not treated as a package. The package then
			// stays "", while the short name is still cut after the backtick.
			if(lastBacktick > 0) {
				// The package keeps its trailing backtick. For example, "A`B`c" gives package
				// "A`B`" and short name "c".
				fPackageName = name.substring(0, lastBacktick+1).trim();
			}
			else {
				fPackageName = "";
			}
			fShortName = name.substring(lastBacktick+1, name.length()).trim();
		}
		else {
			fPackageName = "";
			fShortName = "";
			}
	}
	
	/**
	 * Constructor which takes the symbol name and package component strings
	 * @param packageName the string representation of the package (i.e. "GraphToolbox`" vs 
	 * "MyGraphTools`"
	 * @param shortName the string representation (without context information) of the symbol (i.e.
	 * "n", "Ellipse", "Circle", etc.)
	 */
	public QualifiedSymbolName(String packageName, String shortName) {
			// The values are stored as given. Nulls here break equals, which calls
			// fPackageName.equals.
			fPackageName = packageName;
			fShortName = shortName;
	}
	
	/**
	 * Returns the package (or context) name for this symbol
	 * @return the package name (including trailing "`" if necessary) component of the symbol
	 * i.e. "GraphToolbox`" or "MyGraphTools`"
	 */
	public String getPackageName() {
		return fPackageName;
	}
	
	/**
	 * Returns the short name (without context qualification) of the symbol
	 * @return the short name (locally qualified name) of the symbol (i.e. "n",
	 * "Ellipse", etc.)
	 */
	public String getShortname() {
		return fShortName;
	}
	
	/**
	 * Returns the full (context/short name) form of this symbol
	 * @return the "full" name of this symbol, including context information, if available
	 */
	public String toString() {
		if(fPackageName != null) {
			return fPackageName+fShortName;
		}
		return fShortName;
	}
	/**
	 * Returns a hashcode for the string representation of this symbol (needed since we have our
	 * own equals() implementation) 
	 * @return hashcode for this instance's string representation
	 */
	public int hashCode() {
		// Consistent with equals, because toString concatenates the same two fields.
		return toString().hashCode();
	}
	
	/** 
	 * Evaluates if this qualified symbol name is equal to another qualified symbol name
	 * @param other the other qualified symbol name
	 * @return true if both names refer to the same symbol (i.e. context and symbolic name are identical)
	 */
	public boolean equals(Object other) {
		if(other instanceof QualifiedSymbolName) {
			QualifiedSymbolName otherName = (QualifiedSymbolName)other;
			if(fPackageName.equals(otherName.getPackageName()) &&
				fShortName.equals(otherName.getShortname()) 
			) {
				return true;
			}
		}
		return false;
	}
}
