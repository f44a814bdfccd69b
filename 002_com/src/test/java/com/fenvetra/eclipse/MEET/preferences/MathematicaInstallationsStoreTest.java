/*
 * Checks that installation entries edited through a store survive commit to a PreferenceStore and
 * come back from a second store built on the same preferences. A store on empty preferences
 * already holds an entry at index 0, which the tests edit in place. Entries come back in the order
 * they were added, and the chosen default is found again after reload. With no saved entries, a
 * store makes a single entry named Default from the older install-location value. Each test
 * commits before building the next store.
 */
package com.fenvetra.eclipse.MEET.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The installations as the installations preference page keeps them: edited in a store, committed to
 * the preferences, and read back by a new store (as the launch code reads them).
 */
class MathematicaInstallationsStoreTest {

	@Test
	void twoInstallationsAndTheDefaultAreSavedAndLoaded() {
		PreferenceStore preferences = new PreferenceStore();
		MathematicaInstallationsStore store = new MathematicaInstallationsStore(preferences);
		// The first entry exists before anything is added, so it is edited rather than created.
		IMathematicaInstallation first = store.getInstallationDescriptors().get(0);
		first.setName("Engine A");
		first.setInstallationPath("/opt/a");
		// The new installation is built with the store but is only added to the list by the
		// explicit add call below.
		IMathematicaInstallation second = new MathematicaInstallation(store);
		second.setName("Engine B");
		second.setInstallationPath("/opt/b");
		second.setKernelExecutable("/opt/b/bin/kernel");
		// With override on, the kernel path set above is what the reload must return.
		second.setOverrideStandardExecutables(true);
		store.add(second);
		// The default moves to the second entry before commit, so the reloaded store must report
		// Engine B as default.
		store.setDefault(second);
		store.commit();

		MathematicaInstallationsStore loaded = new MathematicaInstallationsStore(preferences);
		List<IMathematicaInstallation> installations = loaded.getInstallationDescriptors();
		assertEquals(2, installations.size());
		assertEquals("Engine A", installations.get(0).getName());
		assertEquals("/opt/a", installations.get(0).getInstallationPath());
		assertFalse(installations.get(0).overrideStandardExecutables());
		// Without override, the kernel path is derived from the installation path: /opt/a plus
		// /Executables/MathKernel gives /opt/a/Executables/MathKernel.
		assertEquals("/opt/a/Executables/MathKernel", installations.get(0).getKernelExecutable());
		assertEquals("Engine B", installations.get(1).getName());
		assertTrue(installations.get(1).overrideStandardExecutables());
		assertEquals("/opt/b/bin/kernel", installations.get(1).getKernelExecutable());
		assertEquals("Engine B", loaded.getDefaultInstallation().getName());
	}

	@Test
	void withoutSavedInstallationsOneDefaultIsMadeFromTheOldLocationSetting() {
		PreferenceStore preferences = new PreferenceStore();
		// Only the old single-location key is set; no installation list is saved.
		preferences.setValue(MEETPreferencePage.VALUE_MATHEMATICA_INSTALL_LOCATION, "/opt/old");

		MathematicaInstallationsStore store = new MathematicaInstallationsStore(preferences);
		assertEquals(1, store.getInstallationDescriptors().size());
		assertEquals("Default", store.getDefaultInstallation().getName());
		assertEquals("/opt/old", store.getDefaultInstallation().getInstallationPath());
	}

	@Test
	void anEditOfTheDefaultInstallationIsSaved() {
		PreferenceStore preferences = new PreferenceStore();
		MathematicaInstallationsStore store = new MathematicaInstallationsStore(preferences);
		IMathematicaInstallation first = store.getInstallationDescriptors().get(0);
		first.setName("Engine A");
		first.setInstallationPath("/opt/a");
		store.commit();

		MathematicaInstallationsStore loaded = new MathematicaInstallationsStore(preferences);
		// Edits the first entry of a reloaded store, which is also its default, and commits again.
		loaded.getInstallationDescriptors().get(0).setInstallationPath("/opt/a2");
		loaded.commit();

		MathematicaInstallationsStore reloaded = new MathematicaInstallationsStore(preferences);
		assertEquals("/opt/a2", reloaded.getInstallationDescriptors().get(0).getInstallationPath());
		// The default must follow the edit to /opt/a2 rather than keep the committed /opt/a.
		assertEquals("/opt/a2", reloaded.getDefaultInstallation().getInstallationPath());
	}
}
