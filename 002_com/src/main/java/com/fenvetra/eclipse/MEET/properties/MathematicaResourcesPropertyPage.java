/*
 * Project property page with three parts: a checkbox for the Wolfram Language nature and builder,
 * an editable execution build command, and a link to the project's notebook when one exists.
 * createContents reads the current state from the project description and from the project's
 * MathematicaResources. performOk writes the checkbox and the command back through
 * MathematicaResourcesManager. The widgets are kept in fields so that performOk and
 * performDefaults can read them, which means createContents must run first. lineBreak and copyBuff
 * wrap the notebook path shown in the link.
 */
package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.ExternalFileEditorInput;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.ide.IDE;

public class MathematicaResourcesPropertyPage extends
        PropertyPage {

	/**
	 * Cached per page instance: filled on the first call to getResourceFile, then reused for later
	 * reads and for the save in performOk.
	 */
	MathematicaResources fMathematicaResourceFile;

	Button builderButton;

	Text buildCommand;

	/**
	 * Constructor for MathematicaResourcesPropertyPage.
	 */
	public MathematicaResourcesPropertyPage()
	{
		super();
	}

	/**
	 * Casts the page element, so the page works only on project elements; any other element throws
	 * ClassCastException.
	 */
	IProject getProject()
	{
		return (IProject)getElement();
	}

	/**
	 * Lazy lookup: the manager is asked once per page, and later calls return the cached object.
	 */
	MathematicaResources getResourceFile()
	{
		if(fMathematicaResourceFile == null)
		{
			MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
			fMathematicaResourceFile = manager.getMathematicaResources(getProject());
		}

		return fMathematicaResourceFile;
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent)
	{
		Font font = parent.getFont();
		Composite topLevel = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		topLevel.setLayout(layout);
		topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));

		builderButton = new Button(topLevel, SWT.CHECK);
		builderButton
				.setText("Wolfram Language Project Nature and Builder");
		// Checked only when both the builder and the nature are present. A project with just one
		// of them shows unchecked, and pressing OK then passes false for both.
		builderButton.setSelection(hasMathematicaBuilder() && hasMathematicaNature());

		Composite group = new Composite(topLevel, SWT.LEFT);
		layout = new GridLayout(); // vertical
		group.setLayout(layout);

		Label description = new Label(group, SWT.WRAP);
		description.setText("Execution Build Command");
		description.setFont(font);
		buildCommand = new Text(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL);

		GridData data = new GridData(400, 150);
		data.grabExcessHorizontalSpace = true;
		buildCommand.setLayoutData(data);

		// A null command leaves the text field empty.
		String txt = getResourceFile().getExecutionBuildCommand();
		if(txt != null)
			buildCommand.setText(txt);

		Composite notebookComposite = new Composite(topLevel,	SWT.NULL);
		GridLayout compLayout = new GridLayout();
		compLayout.numColumns = 1;
		compLayout.marginLeft = 0;
		compLayout.marginWidth = 0;
		notebookComposite.setLayout(compLayout);
		data = new GridData();
		notebookComposite.setLayoutData(data);

		// The link row is built only when ProjectNotebooks exists under the metadata location and
		// holds a file named after the project plus .nb; for example, project Foo gives
		// ProjectNotebooks/Foo.nb. Otherwise notebookComposite stays empty.
		File tempDir = new File(MathematicaProjectModelManager.getMetadataLocation(), "ProjectNotebooks");
		if(tempDir.exists())
		{
			final File nbFile = new File(tempDir, getProject().getName() + ".nb");
			if(nbFile.exists())
			{
				Label notebookLabel = new Label(notebookComposite, SWT.LEFT | SWT.WRAP);
				notebookLabel.setText("Project Notebook: ");
				notebookLabel.setToolTipText("The notebook created for running a project with the Frontend.");
				data = new GridData();
				data.verticalAlignment = SWT.TOP;
				data.horizontalAlignment = GridData.BEGINNING;
				notebookLabel.setLayoutData(data);

				Link linkToNotebook = new Link(notebookComposite, SWT.NONE);
				data = new GridData(600, 80);
				data.widthHint = 600;
				linkToNotebook.setLayoutData(data);
				linkToNotebook.setBackground(linkToNotebook.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				try
				{
					// The href carries the file URL, while the visible text is the absolute path
					// wrapped at 80 characters by lineBreak.
					linkToNotebook.setText("<a href=\"" + nbFile.getAbsoluteFile().toURL() + "\">" + lineBreak(nbFile.getAbsoluteFile().toString(), 80) + "</a>");
					linkToNotebook.addListener(SWT.Selection, new Listener()
					{
						public void handleEvent(Event event)
						{
							try
							{
								IWorkbench workbench = PlatformUI.getWorkbench();
								// Opens the notebook in the active page with the NotebookSource
								// editor id, passing false so the editor is not activated; open
								// failures are logged, not shown.
								IDE.openEditor(workbench.getActiveWorkbenchWindow().getActivePage(), new ExternalFileEditorInput(nbFile.getAbsoluteFile()), "com.fenvetra.eclipse.MEET.editors.NotebookSource", false);
							}
							catch(PartInitException e)
							{
								MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
							}
						}
					});
				}
				catch(MalformedURLException e)
				{
					// Falls back to the plain path text with no selection listener, so the text
					// cannot be clicked.
					linkToNotebook.setText(nbFile.getAbsoluteFile().toString());
				}
			}
		}

		Label bTxt = new Label(topLevel, SWT.NONE);
		bTxt.setText("Typically the nature and builder should be set for Wolfram Language work");
		bTxt.setFont(font);

		return topLevel;
	}

	/**
	 * @see IWorkbenchPropertyPage#performOk()
	 */
	public boolean performOk()
	{
		try
		{
			// One checkbox drives both settings, applied in order: builder, then nature, then run
			// resources. A CoreException from an earlier step skips the later ones.
			boolean addBuildNature = builderButton.getSelection();
			setMathematicaBuilder(addBuildNature);
			setMathematicaNature(addBuildNature);

			String runText = buildCommand.getText();
			getResourceFile().setRunResources(runText);
		}
		catch(CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}

		// Returns true even after a logged failure, so the dialog still closes.
		return true;
	}

	/**
	 * @see IWorkbenchPropertyPage#performDefaults()
	 */
	public void performDefaults()
	{
		// Only the command text is reset; the checkbox keeps its state.
		buildCommand.setText("");
		super.performDefaults();
	}

	/**
	 * Maps the project's nature to 1 for BasicProject and 2 for ApplicationProject. They are
	 * tested in that order, so a project with both yields 1; no match or a CoreException yields 0.
	 */
	int getNatureIndex()
	{
		IProject proj = getProject();

		try
		{
			if(proj.hasNature("com.fenvetra.eclipse.MEET.BasicProject"))
				return 1;
			else if(proj.hasNature("com.fenvetra.eclipse.MEET.ApplicationProject"))
				return 2;
			else
				return 0;
		}
		catch(CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Reports the nature as absent when the check throws, after logging the error.
	 */
	boolean hasMathematicaNature()
	{
		try
		{
			IProject proj = getProject();
			if(!proj.hasNature("com.fenvetra.eclipse.MEET.SimpleMathematicaNature"))
				return false;
		}
		catch(CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return false;
		}

		return true;
	}

	void setMathematicaNature(boolean addQ) throws CoreException
	{
		IProject proj = getProject();
		MathematicaResourcesManager.setMathematicaNatureForProject(addQ, proj);
	}

	boolean hasMathematicaBuilder()
	{
		try
		{
			IProject proj = getProject();
			// Scans the build spec for the builder id; a CoreException is logged and falls through
			// to false.
			ICommand[] cmds = proj.getDescription().getBuildSpec();
			for (int i = 0; i < cmds.length; i++)
			{
				if (cmds[i].getBuilderName().equals("com.fenvetra.eclipse.MEET.MathematicaProjectBuilder"))
					return true;
			}
		}
		catch(CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}

		return false;
	}

	void setMathematicaBuilder(boolean addQ) throws CoreException
	{
		IProject proj = getProject();
		MathematicaResourcesManager.setBuilderForProject(addQ, proj);
	}
	
	/**
	   * This method is used to break lines in the path name once they exceed
	   * the given length. A break is preferably made on a backslash or forward
	   * slash found within 20 characters back; otherwise it is made 20
	   * characters back.
	   * 
	   * @param input
	   *            original string
	   * @param len
	   *            max length of a string
	   * @return the string with line breaks inserted
	   */
	  String lineBreak(String input, int len)
	  {
	    // Walks the chars with pos as the index and currlen as the length of the current line
	    // since lastbreak. Both start at -1, so the first pass sees index 0 with length 0.
	    StringBuffer buff = new StringBuffer();
	    char[] chars = input.toCharArray();
	    int pos = -1;
	    int currlen = -1;
	    int lastbreak = -1;

	    while(true)
	    {
	      pos++;
	      if(pos >= chars.length)
	      {
	        // Everything after the last break
	        copyBuff(buff, chars, lastbreak + 1, chars.length - 1);
	        // Copies the tail after the last break; for empty input this copies nothing and
	        // returns an empty string.
	        return buff.toString();
	      }

	      currlen++;

	      // With len 80 this triggers at pos 81. The backward scan from pos covers 21 positions
	      // and stops at the nearest slash. For example, a slash at 70 copies 0..70, then sets
	      // lastbreak to 70 and currlen to 11, since chars 71..81 already belong to the new line.
	      // If no slash lies in 61..81, the loop ends with i at 60.
	      if(currlen > len)
	      {
	        int i;
	        int maxlen = 20;

	        /*
	         * Look backwards up to the maxlen OR to the last Forward or Back slash
	         */

	        for(i = pos; i >= (pos - maxlen); i--)
	        {
	          if(chars[i] == '/' || chars[i] == '\\')
	            break;
	        }

	        // Everything before this length of line
	        copyBuff(buff, chars, lastbreak + 1, i);

	        // The slash stays at the end of the broken line; the newline and four-space indent
	        // appended below are not counted in currlen.
	        lastbreak = i;
	        currlen = (pos - lastbreak);

	        // Start the new line
	        buff.append("\n    ");
	      }

	    }

	  }
	  
	  /**
	   * 
	   * @param buff
	   *            copy to this buffer
	   * @param chars
	   *            copy from this char array
	   * @param start
	   * @param end
	   *            inclusive
	   */
	  void copyBuff(StringBuffer buff, char[] chars, int start, int end)
	  {
	    // The end index is inclusive, so a start greater than end copies nothing.
	    for(int i = start; i <= end; i++)
	    {
	      buff.append(chars[i]);
	    }
	  }

}
