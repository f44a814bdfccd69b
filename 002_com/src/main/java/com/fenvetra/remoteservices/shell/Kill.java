package com.fenvetra.remoteservices.shell;

import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the system-level kill command.
 * @see Exec
 */
public class Kill
{
    public static final String KILL_COMMAND_PROPERTY = "com.fenvetra.remoteservices.shell.kill_command";
    private Logger m_logger;
    private String m_killCommand;
    private Exec m_lastKill;

    /**
     * Default constructor sets up the kill command given by the
     * following JVM property or, failing that, the default for the
     * current OS:
     * <pre>
     * KILL_COMMAND_PROPERTY: com.fenvetra.remoteservices.shell.kill_command
     * </pre>
     * If no command can be inferred, this constructor thows an
     * <code>UnsupportedOperationException</code>.
     *
     * @throws UnsupportedOperationException if the 'kill' command cannot
     *         be inferred.
     */
    public Kill()
    {
        m_logger = LoggerFactory.getLogger(getClass());
        m_killCommand = getConfiguredCommand();
        if (m_killCommand == null) {
            throw new UnsupportedOperationException("No kill command is available for this platform.");
        }
    }

    /**
     * Get the kill command to be used by the 'kill' command.
     *
     * @return the full command to use as 'kill'.
     */
    public static String getConfiguredCommand()
    {
        String cmd = System.getProperty(KILL_COMMAND_PROPERTY);
        if (cmd == null) {
            cmd = defaultCommand();
        }
        return cmd;
    }

    /**
     * Get the default 'kill' command based on the OS.
     *
     * @return the 'kill' command to use for the current OS.
     */
    public static String defaultCommand()
    {
        OperatingSystemConfiguration osconfig = OperatingSystemConfiguration.instance();
        // Kill command is very different by OS:
        String cmd = null;
        // Only Unix has a default command; on other systems it is null unless the property is set,
        // and the constructor then throws.
        if (osconfig.isUnix()) {
            cmd = "/bin/kill";
        }
        return cmd;
    }

    /**
     * Given how getConfiguredCommand() works, one may not have a
     * 'kill' simply because the OS is unknown.  This method allows
     * client code avoid using it and to take some kind of alternate
     * action that is appropriate.  Note that one may also set the
     * 'com.fenvetra.remoteservices.shell.kill_command' property.
     *
     * @return whether the kill command really can be used by this instance.
     */
    public static boolean isUsable()
    {
        String cmd = getConfiguredCommand();
        boolean enabled = (cmd != null);
        return enabled;
    }

    /**
     * Convenience method to issue a 'hard' kill with the '-9' option.
     * Does not wait for the killed process to terminate.
     *
     * @param pid The processId to kill
     * @return The return code of 'kill'.
     */
    public int kill(int pid)
    {
        // Sends signal 9, which the process cannot catch.
        return kill("-9", pid);
    }

    /**
     * Issue the kill command to the platform. Does not wait for the
     * killed process to terminate.
     *
     * @param options The options for 'kill'
     * @param pid The processId to kill
     *
     * @return The return code of 'kill'.
     */
    public int kill(String options, int pid)
    {
        int exitcode = 0;
        if (options == null) {
            // A null option becomes an empty one; the extra space disappears when the command is
            // split into tokens.
            options = "";
        }
        String fullCmd = m_killCommand + " " + options + " " + pid;
        // Runs synchronously and keeps the Exec so getExec() can show the last command and its
        // output.
        m_lastKill = new Exec(fullCmd);
        exitcode = m_lastKill.run();
        if (m_lastKill.isFailure()) {
            m_logger.error("kill got error code " 
                    + exitcode + ": \n" + m_lastKill.getErrorText());
        }

        m_logger.debug("Kill " + pid + " command: \"" + fullCmd + "\" "
                + "exit:" + exitcode);
        m_logger.debug("Kill " + pid + " output: " + m_lastKill.getOutputText());
        m_logger.debug("Kill " + pid + " errors: " + m_lastKill.getErrorText());
        return exitcode;
    }

    /**
     * Obtain the last Exec instance, which is the instance that contains the
     * specific command information and all of the output streams.
     *
     * @return the {@link Exec} instance.
     */
    public Exec getExec()
    {
        return m_lastKill;
    }
}
