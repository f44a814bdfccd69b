package com.fenvetra.remoteservices.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that log failures and return null or false. Only loadInputStreamAsString throws.
 */
public class IoHelper
{
  private static Logger getLogger()
  {
    Logger logger = LoggerFactory.getLogger(IoHelper.class);
    return logger;
  }

  /**
   *  Obtains BufferedReader for an InputStream
   */
  public static BufferedReader createBufferedReader(InputStream instream)
  {
    // InputStreamReader without a charset decodes with the platform default charset.
    return new BufferedReader(new InputStreamReader(instream));
  }


  /**
   * Obtains a BufferedReader for a named resource
   * 
   * @param loader ClassLoader instance to use for loading resource
   * @param name name of resource to be loaded
   * @return BufferedReader, or null if not resolved
   */
  public static BufferedReader getResourceAsBufferedReader(ClassLoader loader, String name)
  {
    InputStream instream = loader.getResourceAsStream(name);
    if (instream == null) {
      logError(new StringBuffer().append("Got null from loader.getResourceAsStream, name=")
                                 .append(name).toString());
      return null;
    }
    
    return createBufferedReader(instream);
  }
  

  /**
   * Obtains a String for a named resource
   * 
   * @param loader ClassLoader instance to use for loading resource
   * @param name name of resource to be loaded
   * @return String. May be null if it fails
   */
  public static String getResourceAsString(ClassLoader loader, String name)
  {
    InputStream instream = loader.getResourceAsStream(name);
    if (instream == null) {
      logError(new StringBuffer().append("Got null from loader.getResourceAsStream, name=")
                                 .append(name).toString());
      return null;
    }
    String retval = getInputStreamAsString(instream);

    return retval;
  }
  
  /**
   * null means an IOException occurred; an empty stream gives "".
   */
  public static String getInputStreamAsString(InputStream instream)
  {
    String retval = null;

    try {
      retval = loadInputStreamAsString(instream);
    } catch (java.io.IOException ioexn) {
      String errmsg = new StringBuffer().append("IOException reading InputStream: ")
                                        .append(ioexn).toString();
      logError(errmsg, ioexn);
    }

    return retval;
  }


  /**
   * Loads files contents as String
   * 
   * @param filePath path of file to be loaded
   * @return String if ok, null if file cannot be found
   */
  public static String loadFileAsString(String filePath)
  {
    File file = new File(filePath);
    return loadFileAsString(file);
  }
  
  
  /**
   * Loads files contents as String
   * 
   * @param file file to be loaded
   * @return String if ok, null if file cannot be found
   */
  public static String loadFileAsString(File file)
  {
    if (file == null) {
      return null;
    }
    
    String retval = null;
    FileInputStream stream;

    try {
      stream = new FileInputStream(file);
      retval = getInputStreamAsString(stream);
    } catch (java.io.FileNotFoundException exn) {
      // FileInputStream also throws FileNotFoundException for directories and for files that
      // cannot be opened, so all of these give null.
      ; // do nothing, will return null
    }

    return retval;
  }

  /**
   * Reads an InputStream line by line into a String, each line terminated by '\n'
   * 
   * @param instream stream to be read
   * @return contents of the stream
   */
  public static String loadInputStreamAsString(InputStream instream) throws IOException
  {
    BufferedReader in = createBufferedReader(instream);
    if (in == null) {
      logError("createBufferedReader returned null");
      return null;
    }
    
    StringBuffer buff = new StringBuffer();
    // readLine strips \n, \r or \r\n, and '\n' is appended to every line. So "a\r\nb" gives
    // "a\nb\n", and a last line without a terminator gains one.
    for (;;) {
      String line = in.readLine();
      if (line == null) {  // EOF
        break;
      }
      buff.append(line);
      buff.append('\n');
    }
    
    String retval = buff.toString();
    return retval;
  }


  /**
   *  Log error using local logger, or System.out if it is not initialized
   */
  private static void logError(String errmsg)
  {
    Logger logger = getLogger();
    if (logger == null) {
      System.out.println(errmsg);
    } else {
      logger.error(errmsg);
    }
  }


  /**
   * Log error using local logger, or System.out if it is not initialized
   */
  private static void logError(String errmsg, Throwable th)
  {
    Logger logger = getLogger();
    if (logger == null) {
      System.out.println(errmsg);
    } else {
      logger.error(errmsg, th);
    }
  }

  
  /**
   * println adds the platform line separator after src. PrintWriter records write errors instead
   * of throwing them, so only the FileWriter constructor can reach the catch.
   */
  public static boolean writeStringAsFile(String path, String src)
  {
    boolean ok = false;
    try {
      FileWriter writer = new FileWriter(path);
      PrintWriter out = new PrintWriter(writer);
      out.println(src);
      out.close();
      ok = true;
    } catch (java.io.IOException exn) {
      exn.printStackTrace();
    }
    
    return ok;
  }
}
