/*
 * Base class for typed configuration objects whose properties are registered by name and read or
 * written reflectively through the getter, setter, initializer, describer and validator Method
 * objects that PropertyField supplies. A subclass registers properties with addField and then
 * calls finishedRegistration; m_fields maps each name to its PropertyField while
 * m_orderedPropertyNames keeps registration order for saving and copying. Loading reads a
 * java.util.Properties file, parses each value with the field's ValueParser and applies it; saving
 * walks the properties in order, writing description comments and escaped name=value lines through
 * each field's ValueWriter. commandLineMain exposes these operations as a command-line tool whose
 * exit code reports the outcome.
 */
package com.fenvetra.remoteservices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Configuration {
  protected String m_filename = null;
  protected FieldNameConvention m_nameConvention;

  /**
   * Empty argument array passed to reflective getter calls, which take no parameters.
   */
  private static final Object[] s_voidArgActualParameter = new Object[0];
  /**
   * Set by finishedRegistration; registeredOk needs it true and m_errorsInRegistration false.
   */
  private boolean m_finishedRegistration = false;
  private boolean m_errorsInRegistration = false;

  protected Logger m_logger;

  /**
   * Property name to PropertyField; lookups go through getField.
   */
  HashMap m_fields = new HashMap();
  /**
   * Property names in registration order; save, copyPropertiesFrom and getPropertyNames walk this
   * list, not the map.
   */
  Vector m_orderedPropertyNames = new Vector();

  /**
   * Zero-length array that getDescription passes as the invoke argument list, so the describer is
   * called with no arguments.
   */
  private static Class[] s_voidArgActuals = new Class[] {};

  public static final String s_usageBody =
      " configfile <command>\n" +
      "Where <command> is one of the following:\n" +
      "get <property> ...  Print the value(s) of one or more properties\n" +
      "set <property> <value> ... Set the value of one or more properties\n" +
      "has <property> Indicate via exit code if property is in configfile\n" +
      "readonly <property> Indicates via exit code if property is readonly\n" +
      "describe <property> Print the description of property\n" +
      "create Create configfile with default values.\n" +
      "regok Indicate via exit code if config registers without error.\n" +
      "loadsok Indicate via exit code if config loads without error.\n" +
      "\nFor any command, if a property is not found, this program exits \n" +
      "with a nonzero exit code.\n";


  /**
   * Expects args[0] as the configuration file and args[1] as the command, with an optional leading
   * dash ("-get" acts as "get"). Every command except create and regok loads the file first and
   * exits with 1 if that fails. Failures end the JVM through System.exit, so code after
   * exitIfNotFound or usageExit runs only when the check passed; has, readonly, create, regok and
   * loadsok always end by exiting with 0 for true and 1 for false.
   */
  public static void commandLineMain(Configuration config, String[] args) {
    if (config == null || args == null) {
      System.exit(1);
    }

    if (args.length < 2) {
      usageExit(config, 1);
    }

    String filename = args[0];
    config.setFilename(filename);

    String cmd = args[1];
    if (cmd != null && cmd.startsWith("-")) {
      cmd = cmd.substring(1);
    }
    
    boolean loadedOk = false;
    if (! "create".equalsIgnoreCase(cmd) &&
        ! "regok".equalsIgnoreCase(cmd)) {
      loadedOk = config.load();
      if (! loadedOk) {
        System.exit(1);
      }
    }

    // Prints each value with String.valueOf, so a null value or failed getter prints "null"; an
    // unknown name exits 1 after earlier names were printed.
    if ("get".equalsIgnoreCase(cmd)) {
      for (int a = 2; a < args.length; a++) {
        String name = args[a];
        exitIfNotFound(name, config);
        Object value = config.getPropertyObject(name);
        System.out.println(String.valueOf(value));
      }
    }
    else if ("set".equalsIgnoreCase(cmd)) {
      // Names and values come in pairs; with args [file, set, a, 1, b] the pair a=1 is applied in
      // memory, then at a=4 the check 6 > 5 fires and the program exits before anything is saved.
      for (int a = 2; a < args.length; a += 2) {
        if (a + 2 > args.length) {
          usageExit(config, 1);
        }
        String name = args[a];
        exitIfNotFound(name, config);
        String newValue = args[a+1];
        // Both arguments are Strings, so this calls the String overload and the field's parser
        // converts the text.
        config.setProperty(name, newValue);
      }
      
      // Writes every registered property back to the file, not only the ones just set.
      boolean savedOk = config.save();
      if (! savedOk) {
        System.exit(1);
      }
    }
    else if ("has".equalsIgnoreCase(cmd)) {
      if (args.length < 3) {
        usageExit(config, 1);
      }
      String name = args[2];
      // Tests whether the property is registered on this configuration class, not whether the
      // loaded file contained it.
      boolean hasProperty = config.isPropertyRegistered(name);
      exitWithCodeBasedOn(hasProperty);
    }
    else if ("readonly".equalsIgnoreCase(cmd)) {
      if (args.length < 3) {
        usageExit(config, 1);
      }
      String name = args[2];
      exitIfNotFound(name, config);
      boolean isReadOnly = config.getField(name).isReadOnly();
      exitWithCodeBasedOn(isReadOnly);
    }
    else if ("describe".equalsIgnoreCase(cmd)) {
      if (args.length < 3) {
        usageExit(config, 1);
      }
      String name = args[2];
      exitIfNotFound(name, config);
      String description = config.getDescription(name);
      System.out.println(description);
    }
    else if ("create".equalsIgnoreCase(cmd)) {
      // Saves without loading, so the file receives the values the object holds after
      // construction.
      exitWithCodeBasedOn(config.save());
    }
    else if ("regok".equalsIgnoreCase(cmd)) {
      // Runs without loading; the result depends only on the registration flags.
      exitWithCodeBasedOn(config.registeredOk());
    }
    else if ("loadsok".equalsIgnoreCase(cmd)) {
      // Reaching this branch means load succeeded, so it exits 0.
      exitWithCodeBasedOn(loadedOk);
    }
    else {
      usageExit(config, 1);
    }
  }


  private static void exitWithCodeBasedOn(boolean didSucceed) {
    System.exit(didSucceed? 0 : 1);
  }


  private static void exitIfNotFound(String name, Configuration config) {
    if (! config.isPropertyRegistered(name)) {
      System.exit(1);
    }
  }


  /**
   * Uses the concrete subclass name so the printed command line shows which class to run.
   */
  private static void usage(Configuration config) {
    String clsname = config.getClass().getName();
    System.out.println(
      "Usage: <java-command> " + clsname + " configfile <command>\n" +
      "Where <command> is one of the following:\n" +
      "get <property> ...  Print the value(s) of one or more properties\n" +
      "set <property> <value> ... Set the value of one or more properties\n" +
      "has <property> Indicate via exit code if property is in configfile\n" +
      "readonly <property> Indicates via exit code if property is readonly\n" +
      "describe <property> Print the description of property\n" +
      "create Create configfile with default values.\n" +
      "regok Indicate via exit code if config registers without error.\n" +
      "loadsok Indicate via exit code if config loads without error.\n" +
      "\nFor any command, if a property is not found, this program exits \n" +
      "with a nonzero exit code.\n"
    );
  }


  private static void usageExit(Configuration config, int status) {
    usage(config);
    System.exit(status);
  }



  /**
   * Uses a logger named for Configuration itself rather than the subclass, and no file name.
   */
  public Configuration() {
    this(null, LoggerFactory.getLogger(Configuration.class));
  }

  public Configuration(String filename) {
    this(filename, null, null);
  }

  public Configuration(String filename, Logger logger) {
    this(filename, logger, null);
  }

  /**
   * A null logger is replaced with one named after the runtime subclass; the name convention is
   * passed unchanged to each PropertyField and may be null.
   */
  public Configuration(String filename, Logger logger, FieldNameConvention nameConvention) {
    m_filename = filename;
    m_logger = logger == null? LoggerFactory.getLogger(getClass()) : logger;
    m_nameConvention = nameConvention;
  }

  /**
   * Must be called after the subclass's addField calls for registeredOk to report true.
   */
  protected void finishedRegistration() {
    m_finishedRegistration = true;
  }

  public boolean isRegistrationFinished() {
    return m_finishedRegistration;
  }

  public boolean registeredOk() {
    return m_finishedRegistration && !m_errorsInRegistration;
  }
  
  public String getFilename() {
    return m_filename;
  }

  public void setFilename(String filename) {
    m_filename = filename;
  }

  protected void addField(String fieldName) {
    addField(fieldName, null, null);
  }

  /**
   * Builds a PropertyField for the named field by reflection on this object and stores it under
   * the name PropertyField reports. If the field or a required method is missing, the error is
   * logged, m_errorsInRegistration is set and the property is not registered. Registering the same
   * name twice replaces the map entry but appends the name again, so save would write it twice.
   */
  protected void addField(String fieldName, ValueParser parser, ValueWriter writer) {
    Class configCls = getClass();
    try {
      PropertyField pf = new PropertyField(this, fieldName, m_nameConvention, parser, writer);
      String name = pf.getName();
      m_orderedPropertyNames.add(name);
      m_fields.put(name, pf);
    }
    catch (NoSuchFieldException nsfexn) {
      m_logger.error("Error adding field " + fieldName + " for class " + configCls.getName(), nsfexn);
      m_errorsInRegistration = true;
    }
    catch (NoSuchMethodException nsmexn) {
      m_logger.error("Error adding field " + fieldName + " for class " + configCls.getName(), nsmexn);
      m_errorsInRegistration = true;
    }
  }

  public Iterator getPropertyNames() {
    return m_orderedPropertyNames.iterator();
  }

  public boolean isPropertyRegistered(String propertyName) {
    Object entry = m_fields.get(propertyName);
    return entry != null;
  }

  /**
   * False both for unknown names and for writable ones.
   */
  public boolean isPropertyReadOnly(String propertyName) {
    PropertyField field = getField(propertyName);
    return field != null && field.isReadOnly();
  }

  /**
   * Calls the field's getter on this object; access or invocation errors are logged and give null,
   * so null can mean an unknown name, a null value or a failed call.
   */
  public Object getPropertyObject(String propertyName) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      return null;
    }
    Exception exn = null;
    Object value = null;
    try {
      value = field.getGetter().invoke(this, s_voidArgActualParameter);
    }
    catch (IllegalArgumentException iargexn) {
      exn = iargexn;
    }
    catch (IllegalAccessException iaccexn) {
      exn = iaccexn;
    }
    catch (InvocationTargetException itexn) {
      exn = itexn;
    }

    if (exn != null) {
      m_logger.error("Error getting property \"" + propertyName + "\"", exn);
    }
    return value;
  }


  /**
   * Formats the current value with the field's ValueWriter; returns null only for an unknown name.
   */
  public String getPropertyText(String propertyName) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      return null;
    }
    ValueWriter writer = field.getWriter();
    Object value = getPropertyObject(propertyName);
    String valueText = writer.toString(value);
    return valueText;
  }

  public boolean setProperty(String propertyName, Object newValue) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      m_logger.error("setProperty: no property \"" + propertyName + "\" found.");
      return false;
    }
    // Read-only fields are written through their initializer instead of their setter, so this
    // method can change them too.
    Method setter = field.isReadOnly()? field.getIniter() : field.getSetter();
    Exception exn = null;
    // An exception thrown inside the setter arrives as InvocationTargetException; all three
    // reflective errors are logged and make the result false.
    try {
      setter.invoke(this, newValue);
    }
    catch (IllegalArgumentException iaexn) {
      exn = iaexn;
    }
    catch (IllegalAccessException iaccexn) {
      exn = iaccexn;
    }
    catch (InvocationTargetException itexn) {
      exn = itexn;
    }

    boolean ok = exn == null;
    if (! ok) {
      m_logger.error("setProperty(\"" + propertyName + "\"," + newValue + ")", exn);
    }
    
    return ok;
  }


  public boolean setProperty(String propertyName, String valueText) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      m_logger.error("setProperty: no property \"" + propertyName + "\" found.");
      return false;
    }
    ValueParser parser = field.getParser();

    // A null parse result is rejected without logging, e.g. CharParser on empty text; a field
    // parsed by BooleanParser accepts any text, because that parser never returns null.
    Object valueObject = parser.fromString(valueText);
    if (valueObject == null) {
      return false;
    }

    // valueObject has static type Object, so this calls the Object overload, not this method
    // again.
    boolean setOk = setProperty(propertyName, valueObject);
    return setOk;
  }


  /**
   * Passes the raw text and the accumulator to the field's validator, if it has one; a null
   * accumulator, an unknown name or a missing validator makes this a no-op, with the first two
   * logged.
   */
  public void validateProperty(MessageAccumulator dest, String propertyName, String newValue) {
    if (dest == null) {
      m_logger.error("validateProperty: called with null MessageAccumulator");
      return;
    }
    PropertyField field = getField(propertyName);
    if (field == null) {
      m_logger.error("validateProperty: no property \"" + propertyName + "\" found");
      return;
    }
    Method validator = field.getValidator();
    if (validator == null) {
      return;
    }
    try {
      validator.invoke(this, dest, newValue);
    }
    catch (IllegalAccessException exn) {
      m_logger.error("Error in validateProperty(\"" + propertyName + "\")", exn);
    }
    catch (InvocationTargetException exn) {
      m_logger.error("Error in validateProperty(\"" + propertyName + "\")", exn);
    }
  }


  /**
   * The instanceof test also covers a missing entry, since null is never an instance.
   */
  protected PropertyField getField(String propertyName) {
    PropertyField field = null;
    Object entry = m_fields.get(propertyName);
    if (entry instanceof PropertyField) {
      field = (PropertyField) entry;
    }
    return field;
  }


  protected PropertyField getFieldAndLogIfNotFound(String propertyName) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      m_logger.error("PropertyField not found for \"" + propertyName + "\"");
    }
    return field;
  }


  /**
   * Returns null for an unknown name and an empty string when there is no describer or the call
   * fails; a describer returning null yields the text "null" through String.valueOf.
   */
  public String getDescription(String propertyName) {
    PropertyField field = getField(propertyName);
    if (field == null) {
      m_logger.error("getDescription called with nonexistent property name \"" + propertyName + "\".");
      return null;
    }
    Method describer = field.getDescriber();
    if (describer == null) {
      return "";
    }
    try {
      Object result = describer.invoke(this, s_voidArgActuals);
      String description = String.valueOf(result);
      return description;
    }
    catch (IllegalAccessException iaexn) {
      return "";
    }
    catch (InvocationTargetException itexn) {
      return "";
    }
  }


  public boolean load() {
    return load(m_filename);
  }

  /**
   * Opening or reading errors, including a missing file, are logged and return false.
   */
  public boolean load(String filename) {
    try {
      FileInputStream filestrm = new FileInputStream(filename);
      boolean ok = load(filestrm);
      filestrm.close();
      return ok;
    }
    catch (IOException ioexn) {
      m_logger.error("Error loading configuration file \"" + filename + "\"", ioexn);
      return false;
    }
  }

  public boolean load(InputStream instrm) throws IOException {
    Properties props = createProperties(instrm);
    return load(props);
  }

  /**
   * Applies every key in props: keys with no registered field are logged at info level and
   * skipped, others are parsed and passed to the initializer, or to the setter when none exists.
   * Unlike setProperty(String, String), a null parse result is still passed on. An error on one
   * key sets the result to false but later keys are still applied; keys come in the unspecified
   * order of the Properties key set.
   */
  public boolean load(Properties props) {
    boolean ok = true;
    Iterator it = props.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      String newValueText = props.getProperty(key);
      PropertyField field = getField(key);
      if (field == null) {
        m_logger.info("Field \"" + key + "\" in configuration file not " +
                       "handled by current code.");
        continue;
      }

      ValueParser parser = field.getParser();
      Object valueObject = parser.fromString(newValueText);
      
      Method initer = field.getIniter();
      if (initer == null) {
        initer = field.getSetter();
      }

      Exception exn = null;
      try {
        initer.invoke(this, valueObject);
      }
      catch (IllegalArgumentException iargexn) {
        exn = iargexn;
      }
      catch (IllegalAccessException iaccexn) {
        exn = iaccexn;
      }
      catch (InvocationTargetException itexn) {
        exn = itexn;
      }
      
      if (exn != null) {
        if (m_logger != null) {
          m_logger.error("Load: error setting property \"" + key + "\"", exn);
        }
        ok = false;
      }
    } // while()
    
    return ok;
  }


  private Properties createProperties(InputStream instrm) throws IOException {
    Properties props = new Properties();
    // Properties.load(InputStream) reads ISO 8859-1 and decodes backslash-u escapes, matching what
    // toPropertiesInputForm writes.
    props.load(instrm);
    return props;
  }


  public boolean save() {
    return save(m_filename);
  }

  /**
   * Creates or truncates the file; only a failure to open it returns false, since PrintStream
   * records later write errors instead of throwing.
   */
  public boolean save(String filename) {
    boolean ok = true;
    try {
      File file = new File(filename);
      FileOutputStream outstrm = new FileOutputStream(file);
      PrintStream out = new PrintStream(outstrm);
      save(out);
      out.close();
    }
    catch (FileNotFoundException fnfexn) {
      if (m_logger != null) {
        m_logger.error("save(" + filename + ") failed " +
                        "with exception " + fnfexn, fnfexn);
      }
      ok = false;
    }
    return ok;
  }

  /**
   * Writes properties in registration order; each gets its description as # comment lines when
   * non-empty, then an escaped name=value line and a blank line, e.g. "# Port", "port=80" and an
   * empty line if the writer gives "80".
   */
  public void save(PrintStream out) {
    Iterator it = getPropertyNames();
    while (it.hasNext()) {
      String name = (String) it.next();
      PropertyField field = getField(name);
      String description = getDescription(name);
      if (description != null && description.length() > 0) {
        emitFormattedDescription(out, description);
      }

      Object value = getPropertyObject(name);
      String valueText = field.getWriter().toString(value);
      String rawLine = name + "=" + valueText;
      // Escaping covers the whole line, so special characters in the name are escaped too; the =
      // separator is plain ASCII and passes through.
      String line = toPropertiesInputForm(rawLine);
      out.println(line);
      out.println();
    }
    out.flush();
  }

  /**
   * Wraps the description into "# " lines of at most 77 characters where a space allows it. With a
   * 100-character text, 100 - 0 >= 78, so the line ends at the last space at or before index 77,
   * say 69; pos skips that space to 70, and the remaining 30 characters fit on one line. A word
   * longer than the width runs to the next space, or to the end.
   */
  private void emitFormattedDescription(PrintStream out, String description) {
    int pos = 0;
    int len = description.length();
    final int maxwidth = 78;
    while (pos < len) {
      int endOfLine;
      if (len - pos < maxwidth) {
        endOfLine = len;
      }
      else {
        endOfLine = description.lastIndexOf(' ', pos + maxwidth - 1);
        // No space within the width: break at the next space instead.
        if (endOfLine < pos) {
          endOfLine = description.indexOf(' ', pos);
        }
        if (endOfLine < 0) {
          endOfLine = len;
        }
      }
      String line = description.substring(pos, endOfLine);
      pos = endOfLine;
      out.println("# " + line);
      while (pos < len && description.charAt(pos) == ' ') {
        ++pos;
      }
    }
  }

  /**
   * Escapes backslashes and writes characters outside space..127 as a unicode escape with hex
   * padded to four digits on the left, e.g. newline (0x0a) becomes backslash, "u", "000a".
   */
  private static String toPropertiesInputForm(String x) {
    if (x == null) {
      return "null";
    }

    StringBuffer retbuff = new StringBuffer();

    for (int i = 0; i < x.length(); ++i) {
      char ch = x.charAt(i);
      if (ch == '\\') {
        retbuff.append("\\\\");
      }
      else if (ch >= ' ' && ch <= 127) {
        // Printable ASCII is kept as is, and so is 127, the upper bound being inclusive.
        retbuff.append(ch);
      }
      else {
        retbuff.append('\\').append('u');
        String iHex = Integer.toHexString(ch);
        // Pads to four hex digits: 0xe9 gives "e9", "0000".substring(2) is "00", so the output is
        // backslash, u, 00e9; a char has at most four hex digits, so the substring index never
        // goes negative.
        String paddedIHex = "0000".substring(iHex.length()) + iHex;
        retbuff.append(paddedIHex);
      }
    }
    String retval = retbuff.toString();
    return retval;
  }


  /**
   * Returns "" for null and the trimmed text otherwise, so callers never get null back.
   */
  protected static String normalizeToEmptyString(String src) {
    String dest = src;
    if (dest == null) {
      dest = "";
    }
    else {
      dest = dest.trim();
    }
    return dest;
  }

  /**
   * Copies every property registered on this object from src by name, using the Object overload of
   * setProperty so values are not reparsed. A name src lacks or cannot read arrives as null; each
   * failure is logged and the loop goes on, and a null src does nothing.
   */
  public void copyPropertiesFrom(Configuration src) {
    if (src == null)
    {
      return;
    }

    Iterator it = getPropertyNames();
    while(it.hasNext())
    {
      String name = (String) it.next();
      Object value = src.getPropertyObject(name);
      boolean ok = setProperty(name, value);
      if (! ok && m_logger != null) {
        m_logger.error("Failed to copy property \"" + name + "\" " +
                        "from " + src.getClass().getName() +
                        " with value [" + value + "]");
      }
    }
  }

}
