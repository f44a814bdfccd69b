/*
 * Keeps the Mathematica installations and the default installation in memory. They are loaded from
 * one preference store when the object is built and written back only by commit. Each installation
 * is saved as Properties text, and the entries are joined into one string under
 * MATHEMATICA_INSTALLATIONS_KEY. The default is saved separately, by name only. add, remove and
 * setDefault change only the in-memory list and default, and getInstallationDescriptors hands out
 * that live list itself.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;

public class MathematicaInstallationsStore {
	
	/**
	 * Separator written after every serialized entry in the single preference string. String.split
	 * reads it as a regex, and it holds no regex metacharacters.
	 */
	private static final String LINE_DELIMITER = "\n\n\n\n---\n\n\n\n";

	public static final String MATHEMATICA_INSTALLATIONS_KEY = "wolfram.mathematica.installations.list";
	public static final String MATHEMATICA_INSTALLATIONS_DEFAULT_NAME_KEY = "wolfram.mathematica.installations.default.installation.name";
	
	/**
	 * Property keys used inside each entry's text.
	 */
	private static final String NAME = "name";
	private static final String INSTALL_ROOT = "install_root";
	private static final String FE_PATH = "fe_path";
	private static final String KERNEL_PATH = "kernel_path";
	private static final String OVERRIDE = "override_standard_executables";


	private final IPreferenceStore fPreferenceStore;

	private IMathematicaInstallation fDefaultInstallation;
	
	/**
	 * Returned as is by getInstallationDescriptors, so callers that change the returned list
	 * change this one.
	 */
	private List<IMathematicaInstallation> fDescriptors;
	
	public MathematicaInstallationsStore(IPreferenceStore preferenceStore) {
		fPreferenceStore = preferenceStore;
		// The default is looked up in fDescriptors, so it refers to the same object as its
		// entry there.
		fDescriptors = parseInstallationDescriptors();
		fDefaultInstallation = determineDefaultInstallation();
		
	}
	
	public void commit() {
		writeInstallationDescriptors(fDescriptors);
		writeDefault(fDefaultInstallation);
	}
	
	public void add(IMathematicaInstallation def) {
		fDescriptors.add(def);
	}
	
	public void remove(IMathematicaInstallation def) {
		// The default is compared by identity. Removing it picks the first remaining entry, or a
		// new blank installation, not added to the list, when none remain.
		fDescriptors.remove(def);
		
		if(def == fDefaultInstallation) {
			setDefault(findOrCreateDefaultInstallation(fDescriptors));
		}
	}

	public void setDefault(IMathematicaInstallation element) {
		fDefaultInstallation = element;
	}

	private void writeDefault(IMathematicaInstallation element) {
		// Only the name is saved; on load, determineDefaultInstallation finds the default again by
		// matching names.
		fPreferenceStore.setValue(MATHEMATICA_INSTALLATIONS_DEFAULT_NAME_KEY, element.getName());
	}


	public List<IMathematicaInstallation> getInstallationDescriptors() {
		return fDescriptors;
	}
	
	
	private ArrayList<IMathematicaInstallation> parseInstallationDescriptors() {
		ArrayList<IMathematicaInstallation> retVal = new ArrayList<IMathematicaInstallation>();      
		String allDefinitions = fPreferenceStore.getString(MATHEMATICA_INSTALLATIONS_KEY);
		
		// A blank stored string, such as the initializer's default "", yields no parsed entries.
		if(allDefinitions.trim().length() > 0) {
			String[] items = allDefinitions.split(LINE_DELIMITER);
			
			for (int i = 0; i < items.length; i++) {
				retVal.add(parseEntry(items[i]));			
			}
		}
		
		// With no entries, one "Default" entry is built from the separate install, kernel and
		// front-end preferences, so the list is never empty right after loading.
		if(retVal.size() < 1) {
			MathematicaInstallation mi = new MathematicaInstallation(this);
			mi.setName("Default");
			mi.setInstallationPath(MEETPreferencePage.getMathematicaInstallationLocationString(fPreferenceStore));
			mi.setKernelExecutable(MEETPreferencePage.getKernelLocation(fPreferenceStore));
			mi.setFrontendExecutable(MEETPreferencePage.getFrontEndLocation(fPreferenceStore));
			retVal.add(mi);
		}
            
		return retVal;
	}
	

	private IMathematicaInstallation parseEntry(String string) {
		Properties prop = new Properties();
		MathematicaInstallation mi = new MathematicaInstallation(this);
		
		try {
			// Properties.load reads the entry as key=value lines and skips the # comment lines
			// that store wrote.
			prop.load(new ByteArrayInputStream(string.getBytes()));
			
			mi.setName(prop.getProperty(NAME));
			mi.setInstallationPath(prop.getProperty(INSTALL_ROOT));
			mi.setFrontendExecutable(prop.getProperty(FE_PATH));
			mi.setKernelExecutable(prop.getProperty(KERNEL_PATH));
			mi.setOverrideStandardExecutables(prop.getProperty(OVERRIDE).equalsIgnoreCase("true"));
		
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR,"Problem persisting Mathematica Installation Settings",e);
		}

		return mi;
	}


	public IMathematicaInstallation getDefaultInstallation() {
		return fDefaultInstallation;
	}

	
	
	private IMathematicaInstallation determineDefaultInstallation() {
		String defaultName = fPreferenceStore.getString(MATHEMATICA_INSTALLATIONS_DEFAULT_NAME_KEY);

		for (Iterator<IMathematicaInstallation> iterator = fDescriptors.iterator(); iterator.hasNext();) {
			IMathematicaInstallation currDef =  iterator.next();
			// The stored name is trimmed but entry names are not, and the first match wins when
			// names repeat. For example, the initial stored name "" matches no entry named
			// "Default", so the first entry is chosen below.
			if(currDef.getName().equals(defaultName.trim())) {
				return currDef;
			}
		}
		
		//couldn't find the default, need to determine what to set
		IMathematicaInstallation mathematicaInstallation = findOrCreateDefaultInstallation(fDescriptors);
		setDefault(mathematicaInstallation);
		return mathematicaInstallation;
	}

	private IMathematicaInstallation findOrCreateDefaultInstallation(List<IMathematicaInstallation> installationDescriptors) {
		IMathematicaInstallation mathematicaInstallation = null;
		if(installationDescriptors.size() > 0) {
			mathematicaInstallation = installationDescriptors.get(0);//just arbitrarily chose the first one as default
		} else {
			mathematicaInstallation = new MathematicaInstallation(this);  //work with blank slates
		}
		return mathematicaInstallation;
	}


	private void writeInstallationDescriptors(List<IMathematicaInstallation> installationDescriptors) {
		StringBuffer buf = new StringBuffer();
		
		for (Iterator<IMathematicaInstallation> iterator = installationDescriptors.iterator(); iterator.hasNext();) {
			IMathematicaInstallation currDef = iterator.next();
			
			//if an entry has the same name as the default, write the default instance instead
			if(currDef.getName().equals(fDefaultInstallation.getName())) {
				currDef = fDefaultInstallation;
			}
			
			String entry = formatEntry(currDef);
			// Every entry, the last included, is followed by the delimiter. split drops the
			// trailing empty string, so entries A and B are stored as "A<delim>B<delim>" and load
			// back as [A, B].
			buf.append(entry).append(LINE_DELIMITER);
			
		}
		
		fPreferenceStore.setValue(MATHEMATICA_INSTALLATIONS_KEY, buf.toString());
	}

	private String formatEntry(IMathematicaInstallation currDef) {
		
		Properties prop = new Properties();
		prop.setProperty(NAME, currDef.getName());
		prop.setProperty(INSTALL_ROOT, currDef.getInstallationPath());
		prop.setProperty(FE_PATH, currDef.getFrontendExecutable());
		prop.setProperty(KERNEL_PATH, currDef.getKernelExecutable());
		prop.setProperty(OVERRIDE, Boolean.toString(currDef.overrideStandardExecutables()));
		
		try {
			ByteArrayOutputStream outputStm = new ByteArrayOutputStream();
			// The empty comment argument still yields # header lines, which load ignores.
			prop.store(outputStm, "");
			
			return outputStm.toString();
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, "Problem persisting Mathematica Installation Settings",e);
			// A failed entry is written as empty text.
			return "";
		}
		
	}

	public IMathematicaInstallation getInstallation(String name) {
		
		List<IMathematicaInstallation> installationDescriptors = getInstallationDescriptors();
		for (Iterator<IMathematicaInstallation> iterator = installationDescriptors.iterator(); iterator.hasNext();) {
			IMathematicaInstallation def = iterator.next();
			// Exact, case-sensitive name match; the first match wins, and null means no entry has
			// that name.
			if(def.getName().equals(name)) {
				return def;
			}
		}
		
		return null;
	}


}
