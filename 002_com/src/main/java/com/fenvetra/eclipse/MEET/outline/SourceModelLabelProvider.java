/*
 * Produces the text and icon for each node the outline content provider emits, testing the
 * object's type in a fixed order. OutlineExpr nodes supply their own text and icon name, while the
 * Package and ModelElementParentNode get fixed or stored labels. Raw Expression objects are
 * classified by predicate as message, function, assigned-variable or context definitions and
 * wrapped in the matching language-element class to extract a name. Icons come from the injected
 * ImageCache by relative path, with workbench shared images for the remaining cases.
 */
package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.AssignedVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.ContextSpecification;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SourceModelLabelProvider extends LabelProvider {

	/**
	 * Resolves icon paths such as "icons/outline/package.gif" to images; supplied by the
	 * constructor's caller.
	 */
	ImageCache imageCache_;

	public SourceModelLabelProvider(ImageCache imageCache) {
		imageCache_ = imageCache;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object obj) {
		String returnValue = "";

		// OutlineExpr is tested before Expression, so it takes precedence for any object that is
		// both.
		if (obj instanceof OutlineExpr) {
			OutlineExpr el = (OutlineExpr) obj;
			returnValue = el.getText();
		} else if (obj instanceof MathematicaSourceModel) {
			returnValue =  "Wolfram Language Source";
		} else if (obj instanceof com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) {
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack =
				(com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) obj;
			returnValue = "Package: " +pack.getPackageName();
		} else if (obj instanceof SourceModelContentProvider.ModelElementParentNode) {
			SourceModelContentProvider.ModelElementParentNode el = 
				(SourceModelContentProvider.ModelElementParentNode) obj;
			returnValue = el.getLabel();
		} else if (obj instanceof Expression) {

			Expression exp = (Expression) obj;

			// Predicate order matters: an expression matching several predicates is labelled by
			// the first match, with message tested before function, then assigned variable, then
			// context.
			if (exp.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
				MessageDefinition def = new MessageDefinition(exp);
				// Joins symbol and message name with "::", so symbol f and message name usage give
				// f::usage.
				returnValue = def.getSymbolOfMessage() + "::"
						+ def.getMessageNameString();
			} else if (exp.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
				FunctionDefinition def = new FunctionDefinition(exp);
				returnValue = def.getFunctionName(true);
			} else if (exp.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
				AssignedVariable def = new AssignedVariable(exp);
				returnValue = def.getSymbol().toString();
			} else if (exp.isA(ContextSpecification.CONTEXT_PREDICATE)) {
				ContextSpecification def = new ContextSpecification(exp);
				returnValue = def.getLabel();
			}
			else {
				// Any other expression falls back to its own text.
				returnValue = exp.getText(true);
			}
		} else {
			// Unknown objects, including the content provider's placeholder string, show
			// "Element".
			returnValue = "Element";
		}

		// A null from any getter becomes an empty string, so this method never returns null.
		return (returnValue == null) ? "" : returnValue;
	}

	/**
	 * Resolves a key through the workbench's shared image registry.
	 */
	private Image workbenchImage(String imageKey) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object obj) {

		String imageKey = ISharedImages.IMG_OBJS_ERROR_TSK;

		if (obj instanceof MathematicaSourceModel) {
			imageKey = ISharedImages.IMG_OBJ_FILE;
		} else if (obj instanceof com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) {
			return imageCache_.get("icons/outline/package.gif");
		} else if (obj instanceof OutlineExpr) {
			OutlineExpr el = (OutlineExpr) obj;
			String name = el.getIconName();
			// The name IMG_OBJ_ELEMENT is mapped to the workbench's shared IMG_OBJ_ELEMENTS image;
			// any other name is treated as an ImageCache path.
			if (name.equals("IMG_OBJ_ELEMENT")) {
				return  workbenchImage("IMG_OBJ_ELEMENTS");
			}
			else {
				return imageCache_.get(name);
			}
		} 

		// Reached by objects not returned from above. The predicates are tested in the same order
		// as in getText, but context specifications have no icon of their own and get the general
		// expression icon.
		if (obj instanceof Expression) {

			Expression exp = (Expression) obj;

			if (exp.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
				return imageCache_.get("icons/outline/message.gif");
			} else if (exp.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
				return imageCache_.get("icons/outline/functiondef.gif");
			} else if (exp.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
				return imageCache_.get("icons/outline/symboldef.gif");
			} else {
				return imageCache_.get("icons/outline/generalexpr.gif");
			}
		} else if (obj instanceof SourceModelContentProvider.ModelElementParentNode) {
			// Group nodes use the shared up-arrow tool image.
			imageKey = ISharedImages.IMG_TOOL_UP;
		} else {
			imageKey = ISharedImages.IMG_OBJS_INFO_TSK;
		}

		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

}
