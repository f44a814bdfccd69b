/*
 * Models a paclet's Documentation extension as a set of named arguments (Resources, Root,
 * Language, LinkBase, MainPage) held by the PacletExtension base class. The constructor registers
 * those arguments with their defaults, and each getter and setter forwards to the base class's
 * setArgument or getArgumentStringValue under the matching key string. The guide page depends on
 * the model's version: before version 6 it is the MainPage value, and from version 6 on it is the
 * first guide entry in the Resources argument.
 */
package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

public class DocumentationExtension extends PacletExtension {
	public static MExpr ResourcesExpr = new MSymbol("Resources");
    public static MExpr LanguageExpr = new MSymbol("Language");
    public static MExpr LinkBaseExpr = new MSymbol("LinkBase");
    public static MExpr MainPageExpr = new MSymbol("MainPage");
	
	
	static String RootDefault = "Documentation";
	static String LanguageDefault = "English";
	
    final static String fGuideStr = "Guides/";
    final static String fResourcesStr = "Resources"; 
    final static String fRootStr = "Root"; 
    final static String fLanguageStr = "Language"; 
    final static String fLinkBaseStr = "LinkBase"; 
    final static String fMainPageStr = "MainPage"; 
    
    public final static String Name = "Documentation";
	
	public DocumentationExtension(PacletModel model) {
		super(model, Name);
		// The key strings given here must match the ones the accessors below pass to setArgument
		// and getArgumentStringValue. LinkBase defaults to the paclet model's name as read while
		// the extension is built, and MainPage defaults to an empty string.
		setExtensions(new ExtensionArgument[] {
			new ResourcesExtensionArgument(this),
			new StringExtensionArgument(this, fRootStr, RootDefault), 
			new StringExtensionArgument(this, fLanguageStr, LanguageDefault),
			new StringExtensionArgument(this, fLinkBaseStr, fModel.getName()),
			new StringExtensionArgument(this, fMainPageStr, "")
		});
	}

	/**
	 * Sets the top level directory of the documentation.
	 * @param root directory name
	 */
	void setRoot(String root) {
		setArgument(fRootStr, root);
	}
	
	/**
	 * Gets the top level directory of the documentation.
	 * @return directory name
	 */
	public String getRoot() {
		 return getArgumentStringValue(fRootStr);
	}

	
	/**
	 * Gets the guide page for the Paclet.
	 */
    public String getPacletGuidePage() {
        // Pre-6 models have no guide entries, so the main page stands in as the guide page, and
        // the setter below mirrors this by writing MainPage.
        if (!fModel.isVersion6())
            return getMainPage();
        else {
            ResourcesExtensionArgument res = (ResourcesExtensionArgument) getArgument(fResourcesStr);
            if (res == null)
                return null;
            // Resource entries are numbered from 1, and positions with no guide name are skipped.
            // The first guide found wins, so for entries [non-guide, guideA, guideB] the result is
            // guideA; with no guides the result is null.
            for (int i = 1; i <= res.getLength(); i++) {
                String guideName = res.getGuideName(i);
                if (guideName != null) 
                    return guideName;
            }
            return null;
        } 
    } 
    
    /**
     * Sets the guide page for the Paclet; before version 6 the main page is set instead.
     * @param page
     */
    public void setPacletGuidePage(String page) {
        if (!fModel.isVersion6()) 
            setMainPage(page);
        else {
            ResourcesExtensionArgument res = (ResourcesExtensionArgument) getArgument(fResourcesStr);
            // Only the first entry equal to page is dropped before the page is inserted at
            // position 1. This moves an existing guide to the front instead of listing it twice,
            // so getPacletGuidePage returns it next.
            for (int i = 1; i <= res.getLength(); i++) {
                String guideName = res.getGuideName(i);
                if (page.equals(guideName)) {
                    res.dropEntry(i);
                    break;
                } 
            } 
            res.insertGuideEntry(page, 1);
        } 
    } 	
	
	void setLanguage(String language) {
		setArgument(fLanguageStr, language);
	}
	
	/**
	 * @return The name of the Language for the Paclet.
	 */
	public String getLanguage() {
		return getArgumentStringValue(fLanguageStr);
	}

	void setLinkBase(String arg) {
		setArgument(fLinkBaseStr, arg);
	}

	void setMainPage(String arg) {
		setArgument(fMainPageStr, arg);
	}
	
	/**
	 * @return The name of the main page for the Paclet.
	 */
	public String getMainPage() {
		return getArgumentStringValue(fMainPageStr);
	}
	
	
	/**
	 * Gets the link base
	 */
	public String getLinkBase() {
		return getArgumentStringValue(fLinkBaseStr);
	}
	
	
	/**
	 * @see com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension#createExtension(PacletModel)
	 */
	public PacletExtension createExtension(PacletModel model) {
		return new DocumentationExtension(model);
	}

	/**
	 * @see com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension#isValidArgumentSetting(com.fenvetra.eclipse.paclet.develop.extensions.ExtensionArgument)
	 */
	boolean isValidArgumentSetting(ExtensionArgument arg) {
		// Only the Resources argument is checked here; any other argument name yields false.
		if (fResourcesStr.equals(arg.getName()))
			return isValidResources(arg);
		return false;
	}
	
	
	public boolean isValidLanguage(String language) {
		return true;
	}
	
	public boolean isValidLinkBase(String linkbase) {
		return true;
	}
	
	public boolean isMainPageBase(String linkbase) {
		return true;
	}
	
	public boolean isValidResources(ExtensionArgument arg) {
		// Arguments that are not ResourcesExtensionArgument instances are rejected, even if their
		// name is Resources.
		if (arg instanceof ResourcesExtensionArgument) {
			return ((ResourcesExtensionArgument)arg).isValid();
		}
		return false;
	}

}
