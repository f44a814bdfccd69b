package com.fenvetra.remoteservices.shell;

import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invoke the 'ps' command and return the results
 * packaged in convenient data structures and utility methods.
 */
public class ProcessStatus
{
    public static final String PS_COMMAND_PROPERTY = "com.fenvetra.remoteservices.shell.ps_command";
    private Logger m_logger;
    private String m_psCommand;
    private Exec m_lastPsCall;
    private Date m_lastUpdated = null;
    private ProcessStatusHeader m_headings;
    private HashMap m_statusMap = new HashMap();

    /**
     * Default constructor sets up the process status command given by the
     * following JVM property or, failing that, the default for the current OS:
     * <pre>
     * PS_COMMAND_PROPERTY: com.fenvetra.remoteservices.shell.ps_command
     * </pre>
     * If no command can be inferred, this constructor thows an
     * <code>UnsupportedOperationException</code>.
     *
     * @throws UnsupportedOperationException if the 'ps' command cannot be inferred.
     */
    public ProcessStatus()
    {
        m_logger = LoggerFactory.getLogger(getClass());
        m_psCommand = getConfiguredCommand();
        if (m_psCommand == null) {
            throw new UnsupportedOperationException("No ps command is available for this platform.");
        }
    }

    /**
     * Get the ps command to be used by the 'ps' command that will do the real work.
     * @return the full command to use as 'ps'/
     */
    public static String getConfiguredCommand()
    {
        String cmd = System.getProperty(PS_COMMAND_PROPERTY);
        if (cmd == null) {
            cmd = defaultCommand();
        }
        return cmd;
    }

    /**
     * Get the default 'ps' command based on the OS.
     * On Unix systems, BSD-style options are used where available, otherwise System V style.
     */
    public static String defaultCommand()
    {
        OperatingSystemConfiguration osconfig = OperatingSystemConfiguration.instance();
        // ps command is very different by OS:
        String cmd = null;
        if (osconfig.isUnix()) {
            boolean usingUcbPs = false;
            // On SunOS /usr/ucb/ps is used when it is readable, because it accepts BSD options.
            if (osconfig.isSunOS()) {
                // Use /usr/ucb/ps if present:
                File ucbPs = new File("/usr/ucb/ps");
                if (ucbPs.canRead()) {
                    cmd = "/usr/ucb/ps ";
                    usingUcbPs = true;
                }
            }
            if (cmd == null) {
                cmd = "/bin/ps ";
                // Linux and BSD-like systems accept BSD options from /bin/ps; other Unix systems
                // get System V "-ef".
                usingUcbPs = osconfig.isLikeBsdUnix() || osconfig.isLinux(); 
            }
            if (usingUcbPs) {
                cmd += "uxw"; // force BSD style listing
            }
            else {
                cmd += "-ef";
            }
        }
        else if (osconfig.isWindows()) {
            //TODO: TBD
        }
        return cmd;
    }

    /**
     * Given how getConfiguredCommand() works, one may not have a
     * 'ps' simply because the OS is unknown.  This method allows
     * client code avoid using it and to take some kind of alternate
     * action that is appropriate.  Note that one may also set the
     * 'com.fenvetra.remoteservices.shell.ps_command' property.
     *
     * @return whether the ps command really can be used by this instance.
     */
    public static boolean isUsable()
    {
        String cmd = getConfiguredCommand();
        boolean enabled = (cmd != null);
        return enabled;
    }

    /**
     * Tell this instance to invoke the ps command.
     */
    public void update()
    {
        // Set before the command runs, so a failed ps still counts as an update and is not retried
        // by the lookup methods.
        m_lastUpdated = new Date();
        // Invoke ps to get most up to date process information: 
        m_lastPsCall = new Exec(m_psCommand);
        m_lastPsCall.run();
        m_logger.debug("ps command: \"" + m_psCommand + "\" "
                + "exit:" + m_lastPsCall.getExitCode());

        if (m_lastPsCall.isSuccess()) {
            // Process the output:
            HashMap newMap = new HashMap();
            String[] lines = m_lastPsCall.getOutputTextLines();
            for (int i=0; i<lines.length; ++i) {
                String line = lines[i];
                // The first output line is the header and is used to parse every later line.
                if (i == 0) {
                    m_headings = new ProcessStatusHeader(line);
                }
                else {
                    ProcessStatusRecord record = new ProcessStatusRecord(m_headings, line);
                    // Lines where no pid was parsed are skipped.
                    if (record.m_pid != null) {
                        newMap.put(record.m_pid, record);
                    }
                }
            }
            // The old map is replaced only after a successful run; after a failure the previous
            // data remains.
            m_statusMap.clear();
            m_statusMap.putAll(newMap);
        }
        else {
            m_logger.error("ps got error code " 
                    + m_lastPsCall.getExitCode() + ": \n" + m_lastPsCall.getErrorText());
        }
    }

    /**
     * Convenience function to determine existence of a launched process for some given process id.
     * Note that this only invokes 'ps' if it has never been run by this instance.
     *
     * @param pid The processId to look up
     * @return true if <code>pid</code> exists.
     */
    public boolean exists(int pid)
    {
        boolean doesExist = false;
        // May or may not need to update:
        if (m_lastUpdated == null) {
            update();
        }
        // Keys are Integer pids, so the lookup boxes the int.
        doesExist = m_statusMap.containsKey(new Integer(pid));
        return doesExist;
    }

    /**
     * Retrieves the 'raw' formatted header fields.
     * @return the header fields as <code>String</code>
     */
    public String getHeadings()
    {
        // Throws NullPointerException if no successful update has parsed a header yet.
        return m_headings.getLine();
    }

    /**
     * Obtain the full (most-recently instantiated) record for the process
     * whose pid matches the parameter.
     *
     * @param pid The processId to look up
     * @return The entire record of the line that matches the pid.
     */
    public String getLine(int pid)
    {
        String retval = null;
        // May or may not need to update:
        if (m_lastUpdated == null) {
            update();
        }
        Object entry = m_statusMap.get(new Integer(pid));
        if (entry instanceof ProcessStatusRecord) {
            ProcessStatusRecord record = (ProcessStatusRecord) entry;
            retval = record.m_line;
        }
        return retval;
    }

    /**
     * Convenience method to find whether the pid matches an entry in
     * the process list whose status is set to zombie.
     *
     * @param pid The process id to find.
     * @return true If the process is in a zombie state.
     * @see #getStatus(int pid)
     */
    public boolean isZombie(int pid)
    {
        String status = getStatus(pid);
        // Zombie is usually indicated by a 'Z' or 'z' status.
        // Ultimately we cannot be sure since it is different
        // by OS (see ps documentation).
        boolean isZombieState = "Z".equals(status);
        return isZombieState;
    }

    /**
     * Obtain the status of the record that matches the <code>pid</code>
     * argument. Can be useful for detecting 'zombie' status.
     *
     * @param pid the processId which should match the 'pid' column for
     *        the ps listing.
     * @return the status of the process as a String.
     */
    public String getStatus(int pid)
    {
        String retval = null;
        // May or may not need to update:
        if (m_lastUpdated == null) {
            update();
        }
        Object entry = m_statusMap.get(new Integer(pid));
        if (entry instanceof ProcessStatusRecord) {
            ProcessStatusRecord record = (ProcessStatusRecord) entry;
            retval = record.m_status;
        }
        return retval;
    }

    /**
     * Returns the raw 'ps' output text for debugging purposes.
     * @return the raw output from the internal 'ps' run.
     */
    public String getOutputText()
    {
        String retval = "";
        if (m_lastPsCall != null) {
            retval = m_lastPsCall.getOutputText();
        }
        return retval;
    }

}
