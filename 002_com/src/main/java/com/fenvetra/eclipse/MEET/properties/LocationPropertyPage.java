package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore;
import com.fenvetra.jlink.Utils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Per-project page that can replace the workspace Mathematica installation with a named one.
 */
public class LocationPropertyPage
	extends PropertyPage
{
	IAdaptable fElement;
	
	private UpdateBooleanField setHereSettingEditor_;
	private Button fEditButton; 
	Composite feComposite, kernelComposite;
	private Combo fInstallationsCombo;
	  
	
	public LocationPropertyPage(){
		super();
		setDescription("Frontend/Kernel location (only for this project)");
	}
	
	
	protected Control createContents(Composite parent)
	{
		 // The element is cast to IProject; the page only works on projects.
		 IPreferenceStore projectStore =
			 MEETPlugin.getDefault().getPreferenceStore((IProject)getElement());
		 setPreferenceStore(projectStore); 
		
		//load the default values for all essential settings into this pages settings store. 
		
	     projectStore.setDefault("UseWorkbenchLocationSetting", false);		 

		//create the contents of our page 
		Composite contents = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		contents.setLayout( layout );
		GridData data = new GridData( GridData.FILL_HORIZONTAL );
		contents.setLayoutData( data );
		 
		// The check box enables the installation combo and button through updatePage().
		setHereSettingEditor_ = new UpdateBooleanField(
				"UseWorkbenchLocationSetting",
				"Override workspace setting",
				32,
				contents);	
		setHereSettingEditor_.setPreferenceStore(projectStore);
		setHereSettingEditor_.load();
		
	
		Label label = new Label( contents, SWT.NONE );
		label.setText( " " );  //spacer
		
		//render the available choices for combo box 
		fInstallationsCombo = new Combo(contents, SWT.NONE);
		IPreferenceStore globalStore =  MEETPlugin.getDefault().getPreferenceStore();
		MathematicaInstallationsStore mis = new MathematicaInstallationsStore( globalStore );
		List installationDescriptors = mis.getInstallationDescriptors();
		for ( Iterator iterator = installationDescriptors.iterator(); iterator.hasNext(); ) {
			IMathematicaInstallation def = (IMathematicaInstallation) iterator.next();
			fInstallationsCombo.add( def.getName() );			
		}
		
		//select the one that the project uses if it is available
		if ( installationDescriptors.size() > 0 )
		{		
			String installationName = 
				projectStore.getString("NameOfMathematicaInstallationDefinitionThatOverridesGlobals");
			// An empty name means no override has been saved yet.
			if ( !"".equals(installationName) )
			{
				//select the item if it exists 
				String[]  items = fInstallationsCombo.getItems(); 
				// With no name matching the saved one, nothing is selected, and performOk then
				// leaves the stored name unchanged.
				for (int i =0; i < items.length; i++)
				{
					String currItem = items[i]; 
					if (installationName.equals(currItem))
					{
						//found the item, select it
						fInstallationsCombo.select(i); 
					}
				}								
			}
			else
			{
				//projects installation definition doesn't override global settings, select the first in the list 
				// in case the user flips the checkbox 
				fInstallationsCombo.select(0); 
			}
		}

		fEditButton = new Button( contents, SWT.NONE );
		fEditButton.setText( "Manage Installations..." );
		fEditButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				PreferenceDialog preferenceDialogOn = PreferencesUtil
					.createPreferenceDialogOn(null, "com.fenvetra.eclipse.MEET.preferences.MEETPreferencePage", null, null);
				preferenceDialogOn.open();
			}
		} );

		
	    updatePage( );
		// Returns null instead of the created composite.
		return null;
	}
	
	
	/* 
	 * This method is invoked by a standard JFace button that is displayed at the bottom of the property 
	 * page, it is not something defined (or invoked) inside this class. 
	 */
	protected void performDefaults()
	{
		//load the defaults into the pages referenced stores 
		setHereSettingEditor_.loadDefault();
		
		// The combo and button state follows the check box after the default is loaded.
		updatePage();
		
		super.performDefaults();
	}
	
	
	/** 
	 * This method is invoked by a standard JFace button (that is added to the bottom of this property 
	 * page) , it is not something defined (or invoked) inside this class
	 */
	public boolean performOk()
	{
	
		//store the settings of the field editor 
		setHereSettingEditor_.store();
		
	    IPreferenceStore projectStore = MEETPlugin.getDefault().getPreferenceStore((IProject) getElement());
	    IPreferenceStore globalStore =  MEETPlugin.getDefault().getPreferenceStore();
		 
		//if the UseWorkbenchLocationSettings  is set to true set the project settings for kernel,frontend locations to be the ones defined in the global definition that the user specified
		int selectionIndex = fInstallationsCombo.getSelectionIndex();
		// The override is saved only when the box is checked and something is selected; unchecking
		// it keeps the saved name and locations.
		if (projectStore.getBoolean("UseWorkbenchLocationSetting") && selectionIndex >= 0)
		{
			String name = fInstallationsCombo.getItem( selectionIndex );
			projectStore.setValue("NameOfMathematicaInstallationDefinitionThatOverridesGlobals", name );
			//store the installation locations in the project settings as well
			MathematicaInstallationsStore mis = new MathematicaInstallationsStore( globalStore );
			IMathematicaInstallation def = mis.getInstallation(name); 
			// An unknown name keeps the previous kernel and frontend locations while still storing
			// the new name.
			if ( def != null )
			{
				// The executable paths are copied into the project store, so later changes to the
				// global definition do not reach this project until it is saved again.
				projectStore.setValue("MathematicaKernelLocation", def.getKernelExecutable() );
				projectStore.setValue("NotebookFrontEndLocation", def.getFrontendExecutable() );
			}
		}
		
		return super.performOk(); 
	}
		

	void updatePage( ) {
		boolean value = setHereSettingEditor_.getBooleanValue();
		fInstallationsCombo.setEnabled( value );
		fEditButton.setEnabled( value );
	}

	/**
	 * Field editor that updates the enabled state of the rest of the page whenever its value
	 * changes.
	 */
	class UpdateBooleanField extends BooleanFieldEditor {
		public UpdateBooleanField( String string, String string2, int defaultStyle, Composite composite ){
			super( string, string2, defaultStyle, composite);
		}
		protected void valueChanged( boolean oldvalue, boolean newvalue ) {
			super.valueChanged( oldvalue, newvalue );
			updatePage( );
		}
	}


	boolean isMacOSX(String tst){
		if( tst.equals( "Darwin" ) || tst.startsWith( "MacOSX" ))
			return true;
		else
			return false;
	}

	/**
	 * Joins base and appName, adding a separator only when base has none; on Windows ".exe" is
	 * appended and a trailing backslash also counts. Example: "C:\M" and "math" give
	 * "C:\M\math.exe".
	 */
	String expandAppName(String base, String appName){
		boolean hasSeparator = base.endsWith( "/" );
		String[] sysID = Utils.getSystemID();
		// The first sysID entry that is Windows or Mac OS X decides the result; any other platform
		// falls through to "/".
		for(int i=0; i<sysID.length; i++){
			if(sysID[i].equals( "Windows" )) {
				if(!hasSeparator)
					hasSeparator = base.endsWith( "\\" );
				return base + (hasSeparator ? "" : "\\") + appName + ".exe"; 
			}
			else if(isMacOSX(sysID[i]))
				return base + (hasSeparator ? "" : "/") + appName;   
		} 			
		return base + (hasSeparator ? "" : "/") + appName;
	}

}
