/*
 * Project property page for two mapping paths, a server folder and a local project folder, kept in
 * the project's resources file through an MResourcesContributor. createContents loads the stored
 * values, or the empty defaults, into two text fields, and a Browse button can fill the local path
 * from a folder picker. performOk writes the trimmed field values back, with empty ones as null,
 * and saves the resources file; performDefaults only clears the fields. The resources file and the
 * contributor are looked up lazily and cached in fields.
 */
package com.fenvetra.eclipse.monline.projectproperties;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.ui.ContainerSelectionDialog;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

@SuppressWarnings("restriction")
public class MOnlinePropertyPage extends PropertyPage
{
	TabFolder fTabFolder;
	/**
	 * Cached resources file of this project, set by initResourceFile on first use.
	 */
	MathematicaResources fMathematicaResourceFile;
	/**
	 * Cached contributor; it stays null while the resources file has none of this class, so each
	 * lookup tries again.
	 */
	MResourcesContributor fMResourcesContributor;
	Text fServerFolderText;
	Text fProjectFolderText;
	/**
	 * Stored values at page creation, with null replaced by the default; they only seed the text
	 * fields.
	 */
	String fServerFolder;
	String fProjectFolder;

	String getDefaultServerFolder()
	{
		return "";
	}
	
	String getDefaultProjectFolder()
	{
		return "";
	}
	
	
	/**
	 * Reads the field for saving: it trims the text and turns a value equal to the empty default
	 * into null. So both "  " and "" store null, while " a/b " stores "a/b".
	 */
	String getServerFolder()
	{
		String ret = fServerFolderText.getText();
		if(ret == null) 
		{	
			return null;
		}	
		ret = ret.trim();
		if(ret.equals(getDefaultServerFolder())) 
		{
			return null;
		}
		return ret;
	}

	/**
	 * Same rule as getServerFolder, applied to the local folder field.
	 */
	String getProjectFolder()
	{
		String ret = fProjectFolderText.getText();
		if(ret == null) 
		{	
			return null;
		}	
		ret = ret.trim();
		if(ret.equals(getDefaultProjectFolder())) 
		{
			return null;
		}
		return ret;
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		// Values are loaded before the widgets exist, since setText below seeds each field from
		// them.
		fServerFolder = getResourcesServerFolder();
		if (fServerFolder == null)
		{
			fServerFolder = getDefaultServerFolder();
		}
		fProjectFolder = getResourcesProjectFolder();
		if (fProjectFolder == null)
		{
			fProjectFolder = getDefaultProjectFolder();
		}
		
		Font font = parent.getFont();

		Composite topLevel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		topLevel.setLayout(layout);
		topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(topLevel, SWT.WRAP);
		label.setText("Settings for working with Wolfram Cloud");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setFont(font);
		
		// empty spacer row
		label = new Label(topLevel, SWT.WRAP);
		
		// Three columns: label, text field, and a third cell for the Browse button.
		Composite contents = new Composite(topLevel, SWT.NONE);
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 3;
		contents.setLayout(layout);
		
		label = new Label(contents, SWT.WRAP);
		label.setText("Server Folder:");
		
		fServerFolderText = new Text(contents, SWT.SINGLE | SWT.BORDER);
		// The modify listener is attached before setText, so seeding the field already fires it.
		fServerFolderText.addModifyListener(new TextListener());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		fServerFolderText.setLayoutData(gd);
		fServerFolderText.setText(fServerFolder);
		
		// Empty label fills the third column on the server row, so the next label starts a new
		// row.
		new Label(contents, SWT.NONE);

		label = new Label(contents, SWT.WRAP);
		label.setText("Local Folder:");
		
		fProjectFolderText = new Text(contents, SWT.SINGLE | SWT.BORDER);
		fProjectFolderText.addModifyListener(new TextListener());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProjectFolderText.setLayoutData(gd);
		fProjectFolderText.setText(fProjectFolder);
		
		// Only the local folder gets a picker; the server folder is typed by hand.
		createBrowseButton(contents,
			"Select the folder for mapping",false,
			fProjectFolderText);
		
		return null;
	}

	/**
	 * Builds a Browse push button whose dialog offers only this project; text is the dialog
	 * message and allowFiles is passed on to the dialog.
	 */
	private Button createBrowseButton(Composite parent, final String text,
		final boolean allowFiles,final Text recipient) 
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText("Browse");
		
		button.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{

			}

			public void widgetSelected(SelectionEvent e)
			{
				IProject proj = getProject();
				ContainerSelectionDialog dialog = new ContainerSelectionDialog(
						fServerFolderText.getShell(),
						new IProject [] {proj},
						proj, false,
						text,
						allowFiles);
				
				dialog.showClosedProjects(false);
				dialog.open();
				Object [] result = dialog.getResult();
				// Only a single chosen IPath is used; anything else leaves the field unchanged.
				if ((result != null) && 
					(result.length == 1)) 
				{
					Object res = result[0];
					if (res instanceof IPath) 
					{
						IPath path = (IPath) result[0];
						// Drops the first segment, so for example /Proj/src/data becomes src/data.
						path = path.removeFirstSegments(1);
						String newPath = path.toString();

						recipient.setText(newPath);
					}
				}
			}
		});
		
		return button;
	}

	
	/**
	 * One listener class serves both fields and dispatches on the event source by identity.
	 */
	class TextListener implements ModifyListener
	{
		public void modifyText(ModifyEvent e)
		{
			Object src = e.getSource();
			if (src == fServerFolderText)
			{
				modifyServerFolder();
			}
			if (src == fProjectFolderText)
			{
				modifyProjectFolder();
			}
		}
	}
	
	/**
	 * Clears any page error when the trimmed field equals the default; other text leaves the
	 * message as it is.
	 */
	void modifyServerFolder()
	{
		String text = fServerFolderText.getText();
		text = text.trim();
		if(text.equals(getDefaultServerFolder()))
		{
			this.setErrorMessage(null);
		}
	}
	
	void modifyProjectFolder()
	{
		String text = fProjectFolderText.getText();
		text = text.trim();
		if(text.equals(getDefaultServerFolder()))
		{
			this.setErrorMessage(null);
		}
	}

	/**
	 * The page element is cast to a project, so the page only works when it is attached to one.
	 */
	public IProject getProject()
	{
		return (IProject)getElement();
	}

	MathematicaResources initResourceFile()
	{
		if (fMathematicaResourceFile == null)
		{
			MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
			fMathematicaResourceFile = manager.getMathematicaResources(getProject());
		}
		return fMathematicaResourceFile;
	}

	/**
	 * Loads the resources file first, then caches the contributor found under
	 * MResourcesContributor.Name if it has this class; otherwise it returns null.
	 */
	MResourcesContributor initContributor()
	{
		initResourceFile();
		if (fMResourcesContributor != null)
		{
			return fMResourcesContributor;
		}
		IMResourcesContributor contrib =
			fMathematicaResourceFile.getContributor(MResourcesContributor.Name);
		if (contrib instanceof MResourcesContributor)
		{
			fMResourcesContributor = (MResourcesContributor)contrib;
		}
		return fMResourcesContributor;
	}

	
	/**
	 * Null when there is no contributor, which makes createContents fall back to the default.
	 */
	String getResourcesServerFolder()
	{
		if (initContributor() == null)
		{
			return null;
		}
		return fMResourcesContributor.getServerFolder();
	}
	
	String getResourcesProjectFolder()
	{
		if (initContributor() == null)
		{
			return null;
		}
		return fMResourcesContributor.getProjectFolder();
	}
	
	@Override
	public boolean performOk()
	{
		// Without a contributor nothing is saved and the error is logged, but true is still
		// returned so the dialog can close.
		initContributor();
		if (fMResourcesContributor == null)
		{
			MEETPlugin.log(IStatus.ERROR,
			"Error setting documentation location",null);
			
			return true;
		}
		// Blank fields arrive as null; getExpression treats a blank server folder or a null
		// project folder as no mapping.
		fMResourcesContributor.setServerFolder(getServerFolder());
		fMResourcesContributor.setProjectFolder(getProjectFolder());
		
		// Persists the cached resources file after both values are set.
		fMathematicaResourceFile.writeResources();
		
		return true;
	}

	@Override
	public void performDefaults()
	{
		// Resets only the field text, and nothing is stored until performOk.
		super.performDefaults();
		fServerFolderText.setText(getDefaultServerFolder());
		fProjectFolderText.setText(getDefaultProjectFolder());
	}
}
