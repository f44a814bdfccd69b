/*
 * Shows a widget definition as a tree, acting as its own JFace content and label provider.
 * getInput wraps the single Widget root expression in a WidgetRoot node, and getElements unwraps
 * it to the Widget. getChildren then descends through Widget, WidgetGroup and list arguments.
 * getText labels each node by its shape, and getSourceRange maps a node back to document offsets.
 */
package com.fenvetra.eclipse.guikit.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class WidgetOutline extends LabelProvider implements ISourceOutline, ITreeContentProvider {
	MathematicaSourceModel fSourceModel;
	/**
	 * These symbols are compared to expression heads with sameQ and are created per instance with
	 * the same names as in GUIKitdefs.
	 */
	MExpr symWidget;
	MExpr symWidgetRoot;
	MExpr symWidgetGroup;
	MExpr symBindEvent;
	MExpr symScript;
	
	public WidgetOutline(MathematicaSourceModel model){
		fSourceModel = model;
		symWidget = new MSymbol("Widget");
		symWidgetRoot = new MSymbol("WidgetRoot");
		symWidgetGroup = new MSymbol("WidgetGroup");
		symBindEvent = new MSymbol("BindEvent");
		symScript = new MSymbol("Script");
	}
	
    /**
     * gets the content provider for the outline
     */
    public IContentProvider getContentProvider(){
    	return this;
    }

    /**
     * gets the label provider for the outline
     */
    public ILabelProvider getLabelProvider(){
    	return this;
    }
    
    /**
     * gets the input to the outline
     */
    public Object getInput(){
    	// Only a source with exactly one root expression headed Widget gets an outline. It is
    	// wrapped as WidgetRoot[widget] so the viewer's input differs from the widget node it
    	// shows.
    	List rootExprs = fSourceModel.getAllRootExpressions();
    	if(1 != rootExprs.size()){
    		return null;
    	}
    	MExpr e = ((Expression)rootExprs.get(0)).getRootNode();
    	if(!e.head().sameQ(symWidget)){
    		return null;
    	}
    	return new MNormal(symWidgetRoot, e);
    }
 
    /**
     * Tries Widget and WidgetGroup content first, then the WidgetRoot wrapper, then any non-empty
     * list. Parts are 1-based, so the list {a, b} yields [a, b]. Any other node gives null.
     */
    public Object[] getChildren(Object obj){
    	if(!(obj instanceof MExpr)){
    		return null;
    	}
    	MExpr e = (MExpr)obj;
    	Object[] res = getWidgetElements(e);
    	if(null != res){
    		return res;
    	}
    	res = getWidgetRootElements(e);
    	if(null != res){
    		return res;
    	}
    	if(e.head().sameQ(MExpr.LISTexpr) && e.length() > 0){
    		res = new Object[e.length()];
    		for(int i = 0; i < e.length(); i++){
    			res[i] = e.part(i+1);
    		}
    		return res;
    	}
    	return null;
    }

    public Object getParent(Object element){
    	return null;
    }

    /**
     * Matches getChildren for Widget, WidgetGroup and non-empty lists; WidgetRoot is not tested,
     * since getElements unwraps it first.
     */
    public boolean hasChildren(Object obj){
    	if(!(obj instanceof MExpr)){
    		return false;
    	}
    	MExpr e = (MExpr)obj;
    	if(isWidgetExpr(e)){
    		return true;
    	}
    	if(isWidgetGroupExpr(e)){
    		return true;
    	}
    	if(e.head().sameQ(MExpr.LISTexpr) && e.length() > 0){
    		return true;
    	}
    	return false;
    }

    /**
     * For the WidgetRoot input from getInput, the one top item is the Widget itself. A bare Widget
     * or WidgetGroup input yields its contents instead.
     */
    public Object[] getElements(Object inputElement){
    	Object res[] = getWidgetRootElements(inputElement);
    	if(null != res){
    		return res;
    	}
    	res = getWidgetElements(inputElement);
    	if(null != res){
    		return res;
    	}
    	return null;
    }
    
    Object[] getWidgetRootElements(Object obj){
    	if(!isWidgetRootExpr(obj)){
    		return null;
    	}
    	MExpr e = (MExpr)obj;
    	MExpr arg = e.part(1);
    	return new Object[]{arg};
    }
    
    /**
     * A Widget's content is its second argument, after the name string, and a WidgetGroup's is its
     * first. Content that is itself a WidgetGroup shows as one child; otherwise each part does, so
     * Widget["Frame", {a, b}] gives [a, b].
     */
    Object[] getWidgetElements(Object obj){
    	int pos;
    	if(isWidgetExpr(obj)){
    		pos = 2;
    	}else if(isWidgetGroupExpr(obj)){
    		pos = 1;
    	}else{
    		return null;
    	}
    	MExpr e = (MExpr)obj;
    	MExpr arg = e.part(pos);
    	if(isWidgetGroupExpr(arg)){
    		return new Object[]{arg};
    	}
    	Object[] res = new Object[arg.length()];
    	for(int i = 0; i < arg.length(); i++){
    		res[i] = arg.part(i+1);
    	}
    	return res;
    }

    public void	inputChanged(Viewer viewer, Object oldInput, Object newInput){
    }

    /**
     * The checks run in order, so a Widget is labelled by its name before any other test. The
     * MString casts hold because each matching test requires a string at part 1. Nodes that match
     * no test fall back to the head text for an MNormal, or to the whole expression text
     * otherwise.
     */
    public String getText(Object obj){
    	if(!(obj instanceof MExpr)){
    		return null;
    	}
    	MExpr e = (MExpr)obj;
    	if(isWidgetExpr(e) || isSingleWidgetExpr(e)){
    		MString name = (MString)e.part(1);
    		return "widget: " + name.toJavaString();
    	}
    	if(isWidgetGroupExpr(e)){
    		return "widgetgroup:";
    	}
    	MString str;
    	MExpr h = e.head();
    	if(isBindEvent(e)){
    		return "bindevent: " + getBindEventName(e); 
    	}
    	if(isPropertySetting(e)){
    		str = (MString)e.part(1);
    		return "property: " + str.toJavaString();
    	}
    	if(isScript(e)){
    		return "script";
    	}
    	if(h.sameQ(MExpr.LISTexpr)){
    		return "row: ";
    	}
    	if(obj instanceof MNormal){
    		return h.toString();
    	}
    	if(obj instanceof MExpr){
    		return ((MExpr)obj).toString();
    	}
    	return null;
    }

    public Image getImage(Object obj){
    	return null;
    }

    /**
     * returns the begin and end position from the given expression
     * @param expression
     * @return an array of two integers where the first number is the begin position of the expression in the document
     * and the second number is the end position of the expression
     */
    public int[] getSourceRange(Object expression) {
    	int[] retValue = new int[2];
    	if (expression instanceof MExpr) {
    		retValue[0] = fSourceModel.startPositionFromTokenIndex((MExpr)expression);
    		retValue[1] = fSourceModel.endPositionFromTokenIndex((MExpr)expression);
    		return retValue;
    	} 
        return null;
    }
    
    boolean isWidgetExpr(Object obj){
    	if(!(obj instanceof MExpr)){
    		return false;
    	}
    	MExpr e = (MExpr)obj;
    	if(!symWidget.sameQ(e.head())){
    		return false;
    	}
    	if(e.length() < 2){
    		return false;
    	}
    	if(!(e.part(1) instanceof MString)){
    		return false;
    	}
    	return true;
    }

    /**
     * Unlike isWidgetExpr, it accepts a Widget with only a name, such as Widget["Label"]. Only
     * getText uses it, so such a node gets a label but no children.
     */
    boolean isSingleWidgetExpr(Object obj){
    	if(!(obj instanceof MExpr)){
    		return false;
    	}
    	MExpr e = (MExpr)obj;
    	if(!symWidget.sameQ(e.head())){
    		return false;
    	}
    	if(e.length() < 1){
    		return false;
    	}
    	if(!(e.part(1) instanceof MString)){
    		return false;
    	}
    	return true;
    }
    
    boolean isWidgetGroupExpr(Object obj){
    	if(!(obj instanceof MExpr)){
    		return false;
    	}
    	MExpr e = (MExpr)obj;
    	if(!symWidgetGroup.sameQ(e.head())){
    		return false;
    	}
    	if(e.length() < 1){
    		return false;
    	}
    	MExpr arg = e.part(1);
    	if(!arg.head().sameQ(MExpr.LISTexpr)){
    		return false;
    	}
    	return true;
    }

    /**
     * Matches only the form WidgetRoot[widget]. If the widget from getInput lacks a string name or
     * content, this fails and getElements returns null.
     */
    boolean isWidgetRootExpr(Object obj){
    	if(!(obj instanceof MExpr)){
    		return false;
    	}
    	MExpr e = (MExpr)obj;
    	if(!symWidgetRoot.sameQ(e.head())){
    		return false;
    	}
    	if(e.length() != 1){
    		return false;
    	}
    	return isWidgetExpr(e.part(1));
    }
    
    /**
     * The first of exactly two arguments names the event and is either a string or a list of two
     * strings.
     */
    boolean isBindEvent(MExpr e){
    	MExpr h = e.head();
    	if(h.sameQ(symBindEvent) && e.length() == 2){
    		MExpr arg1 = e.part(1);
    		if(arg1 instanceof MString) return true;
    		if(isList(arg1) && arg1.length() == 2){
    			if(arg1.part(1) instanceof MString && arg1.part(2) instanceof MString){
    				return true;
    			}
    		}
    		return false;
    	}
    	return false;
    }

    /**
     * Returns the string as it is, or joins the two strings with a hyphen, so {"Frame", "Close"}
     * gives Frame-Close; anything that is not a bind event gives an empty string.
     */
    String getBindEventName(MExpr e){
    	if(!isBindEvent(e)) return "";
    	MExpr arg1 = e.part(1);
    	if(arg1 instanceof MString){
    		return ((MString)arg1).toJavaString();
    	}else if(isList(arg1) && arg1.length() == 2){
    		if(arg1.part(1) instanceof MString && arg1.part(2) instanceof MString){
    			return ((MString)arg1.part(1)).toJavaString() + "-" + ((MString)arg1.part(2)).toJavaString();
    		}
    	}
    	return "";
    }
    
    /**
     * A property is a rule whose left side is a string: "title" -> x is labelled property: title.
     */
    boolean isPropertySetting(MExpr e){
    	MExpr h = e.head();
    	if(h.sameQ(MExpr.RULEexpr) && e.length() == 2 && e.part(1) instanceof MString) return true;
    	return false;
    }

    boolean isScript(MExpr e){
    	MExpr h = e.head();
    	if(h.sameQ(symScript) && e.length() > 0) return true;
    	return false;
    }

    boolean isList(MExpr e){
    	return e.head().sameQ(MExpr.LISTexpr);
    }
    
}
