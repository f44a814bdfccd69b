/*
 * Builds a map from widget names to their definitions by scanning the GUIKit GUI directory under
 * the project's Mathematica installation, once, at construction. The directory walk turns each .m
 * or .xml file's path, relative to the root and without its extension, into a key. The loaders
 * then parse the file for the widget type and store a WidgetData under that key. The getters only
 * read the filled map and nothing rescans it, so files added later are not seen.
 */
package com.fenvetra.eclipse.guikit.model;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.guikit.GUIKitdefs;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * GUIKit Model, holds a mapping of widget names to widget definitions
 */
public class DefaultGUIKitModel implements GUIKitModel{
	/**
	 * fMathProjectModel supplies the installation directory, guiKitRoots records the absolute path
	 * of the root that was scanned, and guiKitMap maps relative keys to WidgetData.
	 */
	IProject fProject;
	MathematicaProjectModel fMathProjectModel;
	List guiKitRoots;
	Map guiKitMap;
	DocumentBuilderFactory fDocFactory;
	
	public DefaultGUIKitModel(IProject proj){
		fProject = proj;
		fMathProjectModel = MathematicaProjectModelManager.getProjectForIProject(proj);
		guiKitRoots = new ArrayList();
		guiKitMap = new HashMap();
		// One factory serves every XML parse in the scan, and the two features stop it from
		// loading external general and parameter entities that widget files name.
		fDocFactory = DocumentBuilderFactory.newInstance();
		try{
			fDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(ParserConfigurationException parserException){
			// parser does not support these features, keep its defaults
		}
		// This call must stay last, because the scan reads the project model, fills both
		// collections and uses the factory set up above.
		setRootGUIKitLocation();
	}
	
	void setRootGUIKitLocation(){
		String mathInstall = this.fMathProjectModel.getMathematicainstallationDirectory();
		// The Packages location is tried first, and the Applications location only when the first
		// is not a directory, so at most one root is scanned.
		File guiKitDir = new File(mathInstall, "AddOns/Packages/GUIKit/GUI");
		if(!guiKitDir.isDirectory() || !guiKitDir.exists()){
			guiKitDir = new File(mathInstall, "AddOns/Applications/GUIKit/GUI");
		}
		if(guiKitDir.isDirectory() && guiKitDir.exists()){
			String rootDir = guiKitDir.getAbsolutePath();
			guiKitRoots.add(rootDir);
			addWidgetsFromRoot(guiKitDir, "");
		}		
	}
	
	/**
	 * Recurses depth-first, carrying the path relative to the root. The top call passes an empty
	 * base so keys get no leading slash: sub/Calc.m becomes key sub/Calc. Files with any other
	 * extension are skipped.
	 */
	void addWidgetsFromRoot(File fileToTest, String base){
		if(fileToTest.isDirectory()){
			File files[] = fileToTest.listFiles();
			for(int i = 0; i < files.length; i++){
				String name = files[i].getName();
				String baseName = base.length() == 0 ? 
									name : base + "/" + name;
				addWidgetsFromRoot(files[i],  baseName);
			}
			return;
		}
		if(!fileToTest.isFile()) return;
		if(base.endsWith(".m")){
			String name = base.substring(0, base.length()-2);
			loadDefinitionFromMFile(fileToTest, name);
			return;
		}
		if(base.endsWith(".xml")){
			String name = base.substring(0, base.length()-4);
			loadDefinitionFromXMLFile(fileToTest, name);
			return;
		}
	}
	
	/**
	 * Accepts a file whose whole text parses to one expression of the form Widget["type", ...],
	 * and the string becomes the type: Widget["Frame", {...}] gives Frame. Any other shape, or a
	 * read error, leaves the map unchanged.
	 */
	void loadDefinitionFromMFile(File fileToTest, String base){
		try{
		String widgetContent = Utils.getInputStreamAsString(new FileInputStream(fileToTest));
		MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl(widgetContent), false);
		List rootExprs = model.getAllRootExpressions();
		if(rootExprs.size() != 1){
			return;
		}
		Expression e = (Expression)rootExprs.get(0);
		MExpr root = e.getRootNode();
		if(!root.head().sameQ(GUIKitdefs.symWidget)){
			return;
		}
		if(root.length() < 2){
			return;
		}
		MExpr argE = root.part(1);
		if(!(argE instanceof MString)){
			return;
		}
		String arg = ((MString)argE).toJavaString();
		WidgetData d = new WidgetData(base, fileToTest, arg);
		this.guiKitMap.put(base, d);
		return;	
		}catch(FileNotFoundException e){
			return;
		}catch(IOException e){
			return;
		}
	}
	
	/**
	 * Reads the same file two ways. A root element named widget gives its class attribute as the
	 * type, or an empty string when it has none. The text is then parsed as Mathematica source, as
	 * in the .m loader. XML errors are printed and do not stop the second reading.
	 */
	void loadDefinitionFromXMLFile(File fileToTest, String base){
		try{
			Document doc = fDocFactory.newDocumentBuilder().parse(fileToTest);
			Element node = doc.getDocumentElement();
			String tag = node.getTagName();
			if("widget".equals(tag)){
				String argument = node.getAttribute("class");
				WidgetData d = new WidgetData(base, fileToTest, argument);
				this.guiKitMap.put(base, d);
			}
		}catch(SAXException saxException){
			saxException.printStackTrace();
		}catch(IOException ioException){
			ioException.printStackTrace();
		}catch(ParserConfigurationException parserException){
			parserException.printStackTrace();
		}
		try{
			String widgetContent = Utils.getInputStreamAsString(new FileInputStream(fileToTest));
			MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl(widgetContent), false);
			List rootExprs = model.getAllRootExpressions();
			if(rootExprs.size() != 1){
				return;
			}
			Expression e = (Expression)rootExprs.get(0);
			MExpr root = e.getRootNode();
			if(!root.head().sameQ(GUIKitdefs.symWidget)){
				return;
			}
			if(root.length() < 2){
				return;
			}
			MExpr argE = root.part(1);
			if(!(argE instanceof MString)){
				return;
			}
			// This stores a WidgetData under the same key, overwriting any
			// entry made by the XML branch.
			String arg = ((MString)argE).toJavaString();
			guiKitMap.put(base, new WidgetData(base, fileToTest, arg));
			return;	
		}catch(FileNotFoundException e){
			return;
		}catch(IOException e){
			return;
		}
	}
	
	/**
	 * @see com.fenvetra.eclipse.guikit.model.GUIKitModel#getWidgetSource(java.lang.String)
	 */
	public String getWidgetSource(String widgetName) {
		// Keys are relative paths without an extension, and an unknown name gives null.
		WidgetData d = (WidgetData)guiKitMap.get(widgetName);
		if (null == d) {
			return null;
		}
		return d.getPath().getAbsolutePath();
	}
	public String getWidgetType(String widgetName) {
		WidgetData d = (WidgetData)guiKitMap.get(widgetName);
		if (null == d) {
			return null;
		}
		return d.getType();
	}
	
	
	class WidgetData{
		String fName;
		File fPath;
		String fType;
		
		WidgetData(String name, File path, String type){
			fName = name;
			fPath = path;
			fType = type;
		}
		
		String getName(){
			return fName;
		}
		
		File getPath(){
			return fPath;
		}
		
		String getType(){
			return fType;
		}
	}
}
