/*
 * Supplies the launch dialog with its tabs, in the order BasicConfigurationTab,
 * MathematicaInstallationTab, MathLinkConfigurationTab, and holds the attribute keys the tabs use
 * to store string values in a launch configuration.
 */
package com.fenvetra.eclipse.MEET.launch.tabs;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class LaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
{
    
    /**
     * Keys written by BasicConfigurationTab for the project-relative file path, the project name
     * and the chosen J/Link configuration.
     */
    public static final String FILE_FULLNAME = "launch.config.file.fullname";

    public static final String PROJECT_NAME = "launch.config.project.name";

    public static final String JLINK_LAUNCH_NAME = "launch.config.jlink.launch.name";

    /**
     * Keys written by MathLinkConfigurationTab: attach as the text true or false, protocol as
     * TCPIP, SharedMemory or an empty string for automatic.
     */
    public static final String ATTACH_LAUNCH = "launch.config.attach.launch";

    public static final String LINK_NAME = "launch.config.link.name";

    public static final String LINK_PROTOCOL = "launch.config.link.protocol";
    
    /**
     * Main type set on each J/Link configuration that BasicConfigurationTab creates.
     */
    public static String JLINK_LAUNCH_MAIN_CLASS = "com.fenvetra.workbench.jlinktools.Install";
    
    public static String JLINK_NONLOCAL = "com.fenvetra.workbench.jlink.nonlocal";

    public static String REMOTE_SERVICES_SERVER = "com.fenvetra.workbench.remoteservices.server";

    public static String WORKBENCH_DEFAULT_JVM = "com.fenvetra.workbench.default.jvm";

    public static String MATHEMATICA_INSTALLATION_NAME = "launch.config.mathematica.installation.name";

    String fMode;
    
    public LaunchConfigurationTabGroup() {

    }
    
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[3];
        tabs[0] = new BasicConfigurationTab();
        tabs[1] = new MathematicaInstallationTab();
        tabs[2] = new MathLinkConfigurationTab();
        setTabs(tabs);
		// Keeps the mode handed in by the dialog.
		fMode = mode;
    }

}
