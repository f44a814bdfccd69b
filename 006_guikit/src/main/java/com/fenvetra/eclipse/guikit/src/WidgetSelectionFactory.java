package com.fenvetra.eclipse.guikit.src;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Turns editor selections into property sources, returning the shared null selection for anything
 * that is not a widget.
 */
public class WidgetSelectionFactory{
	MathematicaSourceEditor fEditor;
	NullWidgetSelection fNullSelection;
	public WidgetSelectionFactory(MathematicaSourceEditor editor){
		fEditor = editor;
		fNullSelection = new NullWidgetSelection();
	}
	public IPropertySource createWidgetSelection(ISelection selection){
		MathematicaSourceModel model = (MathematicaSourceModel) fEditor.getAdapter(MathematicaSourceModel.class);
		//here check to see what kind of selection we are handling
		if(!(selection instanceof ITextSelection))
			return fNullSelection;
		ITextSelection textSelection = (ITextSelection) selection;
		//check to see if its a widget selection or unchanged

		int offset = textSelection.getOffset();
		Expression e = model.getExpressionForOffset(offset);
		if(e==null)
			return fNullSelection;
		int rng[] = e.getSourceRange();
		// The last selected character; a zero-length selection gives end = offset - 1, which never
		// matches the range.
		int end = offset + textSelection.getLength()-1;
		//check whether the region is selected exactly
		if(rng[0] != offset)
			return fNullSelection;
		if(rng[1] != end)
			return fNullSelection;
		if(e.stringQ())
			e = e.getParent();
		//check that the head is "Widget" 
		if(e==null || e.length()==0 || !e.getHead().toString().equals("Widget"))
			return fNullSelection;
		Expression e1 = e.part(1);
		if(!e1.stringQ())
			return fNullSelection;
		return new WidgetSelection(e1.toJavaString(), fEditor, model);
	}
}
