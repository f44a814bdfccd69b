/*
 * Holds one installation's name, root path and executable paths. The executables are worked out
 * from the root path unless the override flag is set, in which case the explicitly set paths are
 * returned. Equality and hashing use the name alone, and a rename informs the owning store when
 * this entry held the default's name.
 */
package com.fenvetra.eclipse.MEET.preferences;

/**
 * A specific <em>Mathematica</em> installation.
 */
public class MathematicaInstallation implements IMathematicaInstallation {

	/**
	 * Name of this <em>Mathematica</em> installion.
	 */
	private String fName;
	
	/**
	 * Root directory of this <em>Mathematica</em> installation.
	 */
	private String fInstallationPath;
	
	/**
	 * The FrontEnd executable file of this <em>Mathematica</em> installion.
	 */
	private String fFEExecutable;
	
	/**
	 * The kernel executable file of this <em>Mathematica</em> installion.
	 */
	private String fKernelExecutable;
	
	private boolean fOverride;
	
	/**
	 * setName uses the store to re-point the default at this object after a rename.
	 */
	private final MathematicaInstallationsStore fStore;
	
	/**
	 * Override starts off, so until it is set the executable getters derive paths from
	 * fInstallationPath and ignore the fields set here.
	 */
	public MathematicaInstallation(MathematicaInstallationsStore store) {
		fStore = store;
		fName = "Untitled";
		fInstallationPath = MEETPreferencePage.getDefaultMathematicaInstallationLocation();
		fFEExecutable = MEETPreferencePage.getDefaultFrontEndLocation();
		fKernelExecutable = MEETPreferencePage.getDefaultKernelLocation();
		fOverride = false;
	}

	public String getInstallationPath() {
		return fInstallationPath;
	}

	public String getInstallationDirectory() {
		return MEETPreferencePage.getInstallationDirectory(fInstallationPath);
	}

	/**
	 * With override off, any value given to setFrontendExecutable is kept but not returned.
	 */
	public String getFrontendExecutable() {
		
		if ( fOverride ) {
			return fFEExecutable;
		}
		
		return MEETPreferencePage.getDefaultFrontEndLocationRelativeToInstallationDir(fInstallationPath);
	}

	public String getKernelExecutable() {
		if ( fOverride ) 
			return fKernelExecutable;
		
		return MEETPreferencePage.getDefaultKernelLocationRelativeToInstallationDir(fInstallationPath);
	}

	public String getSystemFiles() {
		return MEETPreferencePage.getSystemFilesDirectory(fInstallationPath);
	}

	public String getName() {
		return fName;
	}

	public void setFrontendExecutable(String val) {
		fFEExecutable = val;
	}

	public void setInstallationPath(String val) {
		fInstallationPath = val;
	}

	public void setKernelExecutable(String val) {
		fKernelExecutable = val;
	}

	/**
	 * A null name becomes "". The old name is checked against the default's name because equality
	 * goes by name, and after the rename the default would no longer match any entry.
	 */
	public void setName(String newName) {
		String oldName = fName;
		if (newName != null) {
			fName = newName;
		} else {
			fName = ""; //$NON-NLS-1$
		}
		IMathematicaInstallation defaultInstallation = fStore.getDefaultInstallation();
		if (defaultInstallation != null && oldName.equals(defaultInstallation.getName())) {
			// name of default install changed
			fStore.setDefault(this);
		}
	}

	/**
	 * The hash is based on the name, to agree with equals. Renaming an object while it sits in a
	 * hash-based collection means it can no longer be found there.
	 */
	@Override
	public int hashCode() {
		return fName.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IMathematicaInstallation) {
			IMathematicaInstallation def = (IMathematicaInstallation) obj;
			return fName.equals(def.getName());
		}
		return false;
	}

	public boolean overrideStandardExecutables() {
		return fOverride;
	}
	
	public void setOverrideStandardExecutables(boolean val) {
		fOverride = val;
	}
}
