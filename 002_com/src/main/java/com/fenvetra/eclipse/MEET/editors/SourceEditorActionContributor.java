/*
 * Creates one quick fix action and five expression navigation actions, puts them into the
 * workbench Navigate and Edit menus, and points each of them at whichever editor is active. The
 * workbench builds the contributor once, calls init (which, in the Eclipse base class, leads to
 * contributeToMenu), then calls setActiveEditor on every editor switch, and finally calls dispose.
 * The same action objects are used for all editors of this type; only their target editor changes.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.actions.MatchingAction;
import com.fenvetra.eclipse.MEET.actions.MoveExprAction;
import com.fenvetra.eclipse.MEET.actions.QuickFixAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

/**
 * Contributes the expression navigation and quick fix actions to the
 * menus and redirects them to the active editor.
 */

public class SourceEditorActionContributor extends
			TextEditorActionContributor
{
	/**
	 * Created in the constructor and used until dispose sets them to null.
	 */
	private MatchingAction matchingAction_;
	private MoveExprAction leftAction_;
	private MoveExprAction rightAction_;
	private MoveExprAction upAction_;
	private MoveExprAction downAction_;
    private QuickFixAction quickFixAction_;

	/**
	 * Creates the contributor and its actions.
	 */
    public SourceEditorActionContributor() 
    {
        super();
        // The action definition id links each action to a workbench command, so the key binding of
        // that command runs the action.
        quickFixAction_ = new QuickFixAction();
        quickFixAction_.setText("QuickFix");
        quickFixAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.QuickFix");
        
        // The second argument is 0 to 3 across the four move actions and pairs with the labels set
        // below: previous, next, parent and child expression.
        leftAction_ = new MoveExprAction(null, 0);
		leftAction_.setText("Select Previous Expression");
		leftAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectPreviousElement");
		
		rightAction_ = new MoveExprAction(null, 1);
		rightAction_.setText("Select Next Expression");
		rightAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectNextElement");

		upAction_ = new MoveExprAction(null, 2);
		upAction_.setText("Select Parent Expression");
		upAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectContainingElement");

		downAction_ = new MoveExprAction(null, 3);
		downAction_.setText("Select Child Expression");
		downAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.SelectChildElement");

		matchingAction_ = new MatchingAction();
		matchingAction_.setText("Move to match");
		matchingAction_.setActionDefinitionId("com.fenvetra.eclipse.MEET.action.MoveToMatchElement");
	}

    /* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorActionBarContributor#init(org.eclipse.ui.IActionBars)
	 */
	public void init(IActionBars bars)
	{
        // Apart from the base setup, the only change here is a separator at the end of the Edit
        // menu, and only if that menu exists.
        super.init(bars);
        IMenuManager menuManager = bars.getMenuManager();
        IMenuManager editMenu = menuManager.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
        if (editMenu != null) {
            editMenu.add(new Separator());
        }
        bars.getToolBarManager();
    }
	
	boolean foo = true;
	/* (non-Javadoc)
     * @see org.eclipse.ui.editors.text.TextEditorActionContributor#contributeToMenu(org.eclipse.jface.action.IMenuManager)
     */
    public void contributeToMenu(IMenuManager menuManager) {
        super.contributeToMenu(menuManager);
        IMenuManager navigateManager = menuManager.findMenuUsingPath(IWorkbenchActionConstants.M_NAVIGATE);
        // instanceof is also false for null, so a missing Navigate menu ends the method; in that
        // case the Edit menu items are skipped too.
        if (!(navigateManager instanceof IMenuManager))
            return;
        
		navigateManager.add(new Separator("Expression"));
		navigateManager.add(matchingAction_);
		navigateManager.add(leftAction_);
		navigateManager.add(rightAction_);
		navigateManager.add(upAction_);
		navigateManager.add(downAction_);
		
        IMenuManager editManager = menuManager.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
        // A missing Edit menu leaves the Navigate additions in place and skips only quick fix.
        if (!(editManager instanceof IMenuManager))
            return;
        
        editManager.add(new Separator("Wolfram Language"));
        editManager.add(quickFixAction_);
    }
	

    /**
     * Each action receives itself as the first argument together with the new editor. A null part
     * detaches all of them.
     */
    private void doSetActiveEditor(IEditorPart part)
    {
        super.setActiveEditor(part);
        matchingAction_.setActiveEditor(matchingAction_, part);
		leftAction_.setActiveEditor(leftAction_, part);
		rightAction_.setActiveEditor(rightAction_, part);
		upAction_.setActiveEditor(upAction_, part);
		downAction_.setActiveEditor(downAction_, part);
        quickFixAction_.setActiveEditor(quickFixAction_, part);
    }
    
	/**
	 * Sets the active editor for the contributor.
	 */
	public void setActiveEditor(IEditorPart part)
	{
        // Called by the workbench each time an editor of this type becomes active.
        super.setActiveEditor(part);
        doSetActiveEditor(part);
	}

    public void dispose()
    {
        // The actions must be detached while the fields still point at them; nulling the fields
        // first would make doSetActiveEditor throw a NullPointerException.
        doSetActiveEditor(null);
        matchingAction_ = null;
        leftAction_ = null;
        rightAction_ = null;
        upAction_ = null;
        downAction_ = null;
        quickFixAction_ = null;
        super.dispose();
    }
}
