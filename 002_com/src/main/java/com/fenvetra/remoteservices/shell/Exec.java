package com.fenvetra.remoteservices.shell;

import java.io.IOException;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exec manages the execution of an operating system process with the ability
 * to stream input, output and error streams to designated {@link Producer} and
 * {@link Consumer} instances that implement the async production
 * and consumption of the information flowing to and from the process.
 * This effectively allows one to write the i/o data streams without worrying
 * about buffer overflows and blocking.
 * <p>
 * The process will be constructed and executed:
 * <ol>
 * <li>The constructor takes two convenience arguments: either a simple
 *     <code>String</code> containing the command-line, or a <code>String[]</code>
 *     array.
 * <li>Then there are constructor arguments to provide
 *     {@link java.io.OutputStream a producer},
 *     and consumers for {@link java.io.InputStream stdout and stderr} 
 *     input streams produced by the task.
 * <li>Finally, <code>run()</code> will will launch the process and execute
 *     it to completion. This method will block until the underlying 
 *     standard task has completed. For asynchronous execution, one will 
 *     have to encapsulate this method in an external Thread instance.
 * </ol>
 */
public class Exec
{
    private Logger m_logger;
    private Consumer m_stdoutConsumer;
    private Consumer m_stderrConsumer;
    private Producer m_stdinProducer;
    private String[] m_args;
    /**
     * Stays -1 until run() begins; once run() starts it is 0 on success and 1 after an interrupt
     * or I/O error.
     */
    private int m_exitcode = -1;

    // State machine.
    private static final int CONSTRUCTING = 0;
    private static final int CONSTRUCTED = 1;
    private static final int RUNNING = 2;
    private static final int DONE = 3;
    private int m_state = CONSTRUCTING;


    /**
     * Convenience constructor that converts the <code>command</code> String into
     * a <code>String[]</code> array suitable for passing to
     * {@link java.lang.Runtime#exec(String[]) Runtime.exec()}.
     *
     * @param command the command that would be passed to
     *        {@link java.lang.Runtime#exec(String[]) Runtime.exec()}.
     */
    public Exec(String command)
    {
        this(toArray(command));
    }

    /**
     * Convert from a String to the String[] array which is suitable
     * for passing to mechanisms like <code>Runtime.exec()</code> which
     * accept a String[] array of args.
     * @param src the source String which will be converted to an array.
     * @return the tokenized String as a String[] array.
     */
    public static String[] toArray(String src)
    {
        // Splits on whitespace only; quoted arguments containing spaces are not kept together.
        StringTokenizer tokenizer = new StringTokenizer(src);
        int numTokens = tokenizer.countTokens();
        String[] array = new String[numTokens];
        for (int i=0; i<numTokens; ++i) {
            String token = tokenizer.nextToken();
            array[i] = token;
        }
        return array;
    }

    /**
     * Constructor that provides a suitable default environment
     * for handling STDIN, STDOUT and STDERR.
     * <ul>
     * <li><code>STDIN: is</code> - produces nothing to avoid
     *     possible blocking.</li>
     * <li><code>STDOUT: os</code> - writes the result to a String</li>
     * <li><code>STDERR: es</code> - writes the result to a String</li>
     * </ul>
     *
     * @param args the command-line args that would be passed to
     *        {@link java.lang.Runtime#exec(String[]) Runtime.exec()}.
     */
    public Exec(String[] args)
    {
        this(args, new DevNull(),
                new StringConsumer(),
                new StringConsumer());
    }

    /**
     * Main constructor which takes a <code>String array</code> of the
     * command-line args that would be passed to
     * {@link java.lang.Runtime#exec(String[]) Runtime.exec()}.
     * The last three are {@link java.io.OutputStream producers} and
     * {@link java.io.InputStream consumers} for the {@link java.lang.Process Process}
     * pipes.
     *
     * @param args the command-line arguments.
     * @param stdin producer capable of streaming results to the stdin
     *        stream of the underlying {@link java.lang.Process Process}.
     * @param stdout consumer to capture output results of the
     *        underlying {@link java.lang.Process Process}.
     * @param stderr consumer to capture stderr results of the
     *        underlying {@link java.lang.Process Process}.
     */
    public Exec(String[] args,
            Producer stdin,
            Consumer stdout,
            Consumer stderr)
    {
        m_logger = LoggerFactory.getLogger(getClass());
        // Rejected here so that run() can always use m_args[0] in its log messages.
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("Null or zero-length argument array passed "
                    + "to Exec.");
        }
        m_args = args;
        m_stdinProducer = stdin;
        m_stdoutConsumer = stdout;
        m_stderrConsumer = stderr;
        m_state = CONSTRUCTED;
    }

    /**
     * Start the task by invoking Runtime.exec(). This is a blocking
     * call which will not return until the underlying (standard)
     * process has completed execution.
     */
    public int run()
    {
        // run() may be called only once; a second call throws because the state is already RUNNING
        // or DONE.
        if (m_state != CONSTRUCTED) {
            String reason;
            if (m_state < CONSTRUCTED) {
                reason = "too early";
            }
            else {
                reason = "after run has already been invoked.";
            }
            throw new IllegalStateException("Exec's run method called " + reason);
        }
        m_state = RUNNING;
        m_exitcode = 0;
        String argv0 = (m_args != null && m_args.length != 0)
                ? m_args[0]
                : "";
        // java.lang.Process instance will help wire up the streams:
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(m_args);

            // Only the stdout consumer is given the process handle.
            m_stdoutConsumer.setProcess(process);
            // Consumers start before the producer so output is drained while input is written,
            // which prevents a deadlock on full pipes.
            m_stdoutConsumer.consume(process.getInputStream());
            m_stderrConsumer.consume(process.getErrorStream());
            m_stdinProducer.produce(process.getOutputStream());
            // Now wait for the underlying task...
            m_exitcode = process.waitFor();
            // wait for the results to finish accumulating from
            // the stdout or stderr streams.
            m_stdoutConsumer.waitForResult();
            m_stderrConsumer.waitForResult();
            // clean up the remaining resources.
            process.destroy();
        }
        catch (InterruptedException intexn) {
            m_logger.error("Error: thread interrupted while executing " + argv0, intexn);
            // Interrupts and exec failures both report exit code 1, so they look like an ordinary
            // failing process.
            m_exitcode = 1;
        }
        catch (IOException ioexn) {
            m_logger.error("Error, probably meaning file-not-found, while executing "
                    + argv0 + ": " + ioexn, ioexn);
            m_exitcode = 1;
        }
        // Return the task's OS return code.
        m_state = DONE;
        return m_exitcode;
    }

    /**
     * Get the OS exit code for the process.
     * @return the exit code.
     */
    public int getExitCode()
    {
        return m_exitcode;
    }

    /**
     * Convenience method for testing whether the process exited successfully.
     * @return true if the process launched got a zero exit code.
     */
    public boolean isSuccess()
    {
        return (m_exitcode == 0);
    }

    /**
     * Convenience method for testing whether the process exited
     * unsuccessfully.
     * @return true if the process got a non-zero exit code.
     */
    public boolean isFailure()
    {
        return (m_exitcode != 0);
    }

    /**
     * The command-line args for this {@link Exec} instance.
     * @return the args as a String array.
     */
    public String[] getArgs()
    {
        return m_args;
    }

    /**
     * The {@link java.lang.Process process} error (stderr)
     * stream consumer.
     * @return the stderr error stream consumer.
     */
    public Consumer getErrorConsumer()
    {
        return m_stderrConsumer;
    }

    /**
     * The {@linK java.lang.Process process} input (stdin) producer.
     * @return the stdin stream producer.
     */
    public Producer getInputProducer()
    {
        return m_stdinProducer;
    }

    /**
     * The {@linK java.lang.Process process} output (stdout) consumer.
     * @return the stdout stream consumer.
     */
    public Consumer getOutputConsumer()
    {
        return m_stdoutConsumer;
    }

    /**
     * Convenience method to obtain the output result as a String.
     * @return a String from the underlying consumer's <code>toString</code> method.
     */
    public String getOutputText()
    {
        return m_stdoutConsumer.toString();
    }

    /**
     * Convenience method to obtain the output result as a sequence of
     * lines split by newlines.
     *
     * @return an array of Strings representing the lines of output.
     */
    public String[] getOutputTextLines()
    {
        String outputText = getOutputText();
        if (outputText == null) {
            outputText = "";
        }
        // An empty output still gives an array holding one empty string, which callers then see as
        // a single line.
        String[] lines = outputText.split("\\n");
        return lines;
    }

    /**
     * Convenience method to obtain the standard error result as a String.
     * @return a String from the underlying consumer's <code>toString</code> method.
     */
    public String getErrorText()
    {
        return m_stderrConsumer.toString();
    }
}
