/*
 * Acts as outline, tree content provider and label provider at once for the test outline. The
 * source model is the root input; its children are the expressions matching TestQ, and each
 * expression with more than one part expands into a TestCondition and a TestResult leaf, built
 * fresh on every call. Labels come from a trailing rule where present, and icons come from an
 * image cache rooted at the testing plugin bundle, which dispose releases.
 */
package com.fenvetra.eclipse.testing.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.testing.MathematicaTestingToolsPlugin;
import com.fenvetra.eclipse.testing.TestUtilities;

import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class TestingOutline extends LabelProvider implements ISourceOutline, ITreeContentProvider
{

	private final MathematicaSourceModel fModel;
	/**
	 * Not final because dispose sets it to null after releasing its images, so a second dispose
	 * does nothing.
	 */
	private ImageCache fImageCache;

	public TestingOutline(MathematicaSourceModel model)
	{
		fModel = model;
		fImageCache = new ImageCache(MathematicaTestingToolsPlugin.getDefault().getBundle().getEntry("/"));
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		if (fImageCache != null)
		{
			fImageCache.dispose();
			fImageCache = null;
		}
	}

	@Override
	public IContentProvider getContentProvider()
	{
		return this;
	}

	@Override
	public Object getInput()
	{
		return fModel;
	}

	@Override
	public ILabelProvider getLabelProvider()
	{
		return this;
	}

	@Override
	public int[] getSourceRange(Object obj)
	{
		if (obj instanceof Expression)
		{
			Expression expr = (Expression) obj;
			return expr.getSourceRange();
		}
		else if (obj instanceof TestOutlineElement)
		{
			TestOutlineElement toe = (TestOutlineElement) obj;
			return toe.getSourceRange();
		}
		
		// Fallback range for objects of any other type: first entry 0, second entry 1.
		int[] range = new int[2];
		range[1] = 1;
		return range;
	}

	@Override
	public Object[] getChildren(Object parentElement)
	{
		if (parentElement instanceof MathematicaSourceModel)
		{
			MathematicaSourceModel model = (MathematicaSourceModel) parentElement;
			List allExpressionsWithHead = model.getAllExpressionsWith(TestUtilities.TestQ);
			return allExpressionsWithHead.toArray();
		}
		else if (parentElement instanceof Expression)
		{
			Expression expr = (Expression) parentElement;
			// The length check guards part(2); a Test with a single argument gets no leaves here.
			if (expr.length() > 1)
			{
				TestOutlineElement tc = new TestCondition(expr.part(1));
				TestOutlineElement tr = new TestResult(expr.part(2));
				return new Object[]
				{tc, tr};
			}
		}
		
		return null;
	}

	@Override
	public Object getParent(Object element)
	{
		if (element instanceof MathematicaSourceModel)
		{
			return null;
		}
		
		// Every element other than the model, leaves included, reports the model as its parent.
		return fModel;
	}

	@Override
	public boolean hasChildren(Object element)
	{
		if (element instanceof MathematicaSourceModel || element instanceof Expression)
			return true;
		
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (inputElement instanceof MathematicaSourceModel)
		{
			MathematicaSourceModel model = (MathematicaSourceModel) inputElement;
			List allExpressionsWithHead = model.getAllExpressionsWith(TestUtilities.TestQ);
			return allExpressionsWithHead.toArray();
		}

		return null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		
	}

	@Override
	public String getText(Object obj)
	{
		if (obj instanceof Expression)
		{
			Expression expr = (Expression) obj;
			if (TestUtilities.isTestExpression(expr))
			{
				// The last argument is read as the id; e.g. Test[x, 1, TestID -> "t1"] is labelled
				// t1, while Test[x, 1] is labelled Test because its last part is not a Rule. The
				// rule's left side is not checked here.
				int lastIndex = expr.length();
				Expression testId = expr.part(lastIndex);
				if ("Rule".equals(testId.getHead()) && testId.length() > 1)
				{
					return testId.part(2).toJavaString();
				}

				return "Test";
			}
		}

		// Leaves fall through to toString, which gives the wrapped expression's text.
		return obj.toString();
	}

	@Override
	public Image getImage(Object obj)
	{
		if (obj instanceof Expression)
		{
			// All test expressions share one icon; leaves use the path from their own getImageURL.
			return fImageCache.get("icons/TestingOutline.png");
		}
		else if (obj instanceof TestOutlineElement)
		{
			TestOutlineElement toe = (TestOutlineElement) obj;
			if (toe.getImageURL() != null)
				return fImageCache.get(toe.getImageURL());
		}

		return null;
	}

}
