package com.fenvetra.eclipse.MEET.mathlink;

/** Interface needed to launch a front end on the kernel side
 * 
 *
 */
public interface IFrontEndParticipant {
	
	/** Launches a FrontEnd on the specified link
	 * 
	 * @param link The MathLink link
	 * @param notebook
	 */
	public void launchFrontEnd(IFrontEndLink link, String notebook);
	
	/** Opens a notebook 
	 * 
	 * @param notebook
	 */
	public void openNotebook(IFrontEndLink link, String notebook);
}
