package com.fenvetra.remoteservices.util;

import com.fenvetra.remoteservices.shell.Exec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;

/**
 * Cross-platform tools for handling paths and filenames.
 */
public class FileHelper {

  /**
   * Copies a file from source to destination.  Returns true if successful.
   */
  public static boolean copy(File src, File dest) {
    // Starts true and is cleared by any open, read, write or close failure, so a close failure
    // after a complete copy still reports false.
    boolean success = true;
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(src);
      // If the destination cannot be opened, the input stream is already open and is closed in the
      // finally block.
      out = new FileOutputStream(dest);
      // Transfer bytes from in to out
      byte[] buff = new byte[1024];
      int i = 0;
      // read returns -1 only at end of stream, and i bytes are written per pass, so a short final
      // read copies just its bytes.
      while ((i = in.read(buff)) >= 0) {
        out.write(buff, 0, i);
      }
    }
    catch (FileNotFoundException fnfexn) {
      success = false;
    }
    catch (IOException ioexn) {
      success = false;
    }
    finally {
      // Each stream is closed in its own try, so a failure closing the input still lets the output
      // be closed.
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ioexn) {
          success = false;
        }
      }
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ioexn) {
          success = false;
        }
      }
    }
    return success;
  }

  public static boolean isDriveLetter(char ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
  }

  /**
   * Matches a letter followed by a colon at startIndex, for example "C:" in "C:\\x". At least two
   * chars must remain, otherwise the answer is false.
   */
  public static boolean isDriveSpec(String src, int startIndex) {
    if (src == null || (startIndex + 2) > src.length()) {
      return false;
    }
    return isDriveLetter(src.charAt(startIndex)) && src.charAt(startIndex + 1) == ':';
  }
  
  public static boolean isDriveSpec(String src) {
    return isDriveSpec(src, 0);
  }

  /**
   * Also requires the letter to match the first char of some root from File.listRoots, ignoring
   * case. Where roots do not start with a letter, such as "/", no drive spec is valid.
   */
  public static boolean isValidDriveSpec(String src, int startIndex) {
    boolean isDriveSpec = isDriveSpec(src, startIndex);
    if (!isDriveSpec) {
      return false;
    }
    char driveLetter = Character.toLowerCase(src.charAt(startIndex));
    File[] roots = File.listRoots();
    for (int i = 0; i < roots.length; i++) {
      File root = roots[i];
      String rootPath = root.getPath();
      char rootDriveLetter = Character.toLowerCase(rootPath.charAt(0));
      if (driveLetter == rootDriveLetter) {
        return true;
      }
    }
    return false;
  }
  
  public static boolean isValidDriveSpec(String src) {
    return isValidDriveSpec(src, 0);
  }

  /**
   * Both slash styles count as separators, whatever the host platform.
   */
  public static boolean isSeparator(char ch) {
    return (ch == '/' || ch == '\\');
  }

  public static boolean isSeparator(String src, int startIndex) {
    if (src == null || (startIndex + 1) > src.length()) {
      return false;
    }
    char ch = src.charAt(startIndex);
    return isSeparator(ch);
  }
  
  public static boolean isSpace(char ch) {
    return ch == ' ';
  }
  
  /**
   * A negative index is not guarded here and would make charAt throw.
   */
  public static boolean isSpace(String src, int index) {
    if (src == null || index >= src.length()) {
      return false;
    }
    return isSpace(src.charAt(index));
  }

  /**
   * Extracts a leading file path from the given string, starting at the given
   * index.  Path elements containing spaces are accepted as long as the
   * accumulated path names a readable file.
   */
  public static String parsePath(String path, int startIndex) {
    // Strings of one char or less are returned whole, without regard to startIndex.
    if (path == null) {
      return null;
    }
    int length = path.length();
    if (length <= 1) {
      return path;
    }
    String pathAcc = "";
    // First check if we're dealing with a drive spec...
    int index = startIndex;
    // The drive spec is taken only if the drive exists, so "Z:" on a machine without that drive is
    // parsed as an ordinary element.
    if (isValidDriveSpec(path, index)) {
      pathAcc = path.substring(index, index + 2);
      index += 2;
    }
    while (index < length) {
      // Eat up separators
      while (index < length && isSeparator(path, index)) {
        pathAcc += path.charAt(index);
        index++;
      }
      if (index >= length) {
        break;
      }
      // Accumulate a path element.
      String pathElement = "";
      while (index < length) {
        char ch = path.charAt(index);
        // A space ends the element only tentatively; the code below decides whether it belongs to
        // the path.
        if (isSpace(ch) || isSeparator(ch)) {
          break;
        }
        pathElement += ch;
        index++;
      }
      if (index >= length) {
        pathAcc += pathElement;
        break;
      } else if (isSeparator(path, index)) {
        pathAcc += pathElement;
        continue;
      }
      // OK, we're still in the middle of accumulating a path element.  We've
      // just hit a white space character.  We need to see if the
      // concatenation of path acc and this element is a file or directory.
      // if it is not, then presumably it's path acc + path element + white
      // space + the path contribution of the next command argument.  This is
      // only valid up to the point where we hit another separator.
      String pathCandidate = pathAcc + pathElement;
      boolean pathIsComplete = false;
      while (index < length && !isSeparator(path, index)) {
        File pathCandidateFile = new File(pathCandidate);
        // Once a readable candidate is found the path is taken as complete, and the rest of the
        // string is left unparsed.
        if (pathCandidateFile.canRead()) {
          pathIsComplete = true;
          break;
        }
        // Try to accumulate some stuff
        while (index < length) {
          char ch = path.charAt(index);
          if (isSpace(ch)) {
            pathCandidate += ch;
            index++;
          } else {
            break;
          }
        }
        if (index >= length) {
          break;
        }
        // Accumulate more element up to the next separator
        while (index < length) {
          char ch = path.charAt(index);
          if (isSeparator(ch) || isSpace(ch)) {
            break;
          }
          pathCandidate += ch;
          index++;
        }
      }
      // When no readable candidate is found, the spaces and words collected up to the next
      // separator still stay in the path.
      pathAcc = pathCandidate;
      if (pathIsComplete) {
        break;
      }
    }
    return pathAcc;
  }

  public static String parsePath(String path) {
    return parsePath(path, new ParsePosition(0));
  }

  /**
   * Same scan as parsePath(String, int), but the ParsePosition is advanced past the path so the
   * caller can read the remaining arguments.
   */
  public static String parsePath(String command, ParsePosition pos) {
    if (command == null) {
      return null;
    }
    int length = command.length();
    if (length <= 1) {
      return command;
    }
    String pathAcc = "";
    // First check if we're dealing with a drive spec...
    if (isValidDriveSpec(command, pos.getIndex())) {
      pathAcc = command.substring(pos.getIndex(), pos.getIndex() + 2);
      pos.setIndex(pos.getIndex() + 2);
    } else if (command.charAt(pos.getIndex()) == '/') {
      // Un*x-style paths.
      pathAcc += command.charAt(pos.getIndex());
      pos.setIndex(pos.getIndex() + 1);
    }
    while (pos.getIndex() < length) {
      // Eat up separators
      while (pos.getIndex() < length && isSeparator(command, pos.getIndex())) {
        pathAcc += command.charAt(pos.getIndex());
        pos.setIndex(pos.getIndex() + 1);
      }
      if (pos.getIndex() >= length) {
        break;
      }
      // Accumulate a path element.
      String pathElement = "";
      while (pos.getIndex() < length) {
        char ch = command.charAt(pos.getIndex());
        if (isSpace(ch) || isSeparator(ch)) {
          break;
        }
        pathElement += ch;
        pos.setIndex(pos.getIndex() + 1);
      }
      if (pos.getIndex() >= length) {
        pathAcc += pathElement;
        break;
      } else if (isSeparator(command, pos.getIndex())) {
        pathAcc += pathElement;
        continue;
      }
      // OK, we're still in the middle of accumulating a path element.  We've
      // just hit a white space character.  We need to see if the
      // concatenation of path acc and this element is a file or directory.
      // if it is not, then presumably it's path acc + path element + white
      // space + the path contribution of the next command argument.  This is
      // only valid up to the point where we hit another separator.
      String pathCandidate = pathAcc + pathElement;
      boolean pathIsComplete = false;
      while (pos.getIndex() < length && !isSeparator(command, pos.getIndex())) {
        File pathCandidateFile = new File(pathCandidate);
        if (pathCandidateFile.canRead()) {
          pathIsComplete = true;
          break;
        }
        // Try to accumulate some stuff
        while (pos.getIndex() < length) {
          char ch = command.charAt(pos.getIndex());
          if (isSpace(ch)) {
            pathCandidate += ch;
            pos.setIndex(pos.getIndex() + 1);
          } else {
            break;
          }
        }
        if (pos.getIndex() >= length) {
          break;
        }
        // Accumulate more element up to the next separator
        while (pos.getIndex() < length) {
          char ch = command.charAt(pos.getIndex());
          if (isSeparator(ch) || isSpace(ch)) {
            break;
          }
          pathCandidate += ch;
          pos.setIndex(pos.getIndex() + 1);
        }
      }
      pathAcc = pathCandidate;
      if (pathIsComplete) {
        break;
      }
    }
    return pathAcc;
  }
  
  public static String[] parseMathlinkStyleCommand(String command) {
    if (command == null) {
      return null;
    }
    ParsePosition pos = new ParsePosition(0);
    String argv0 = parsePath(command, pos);
    // The remainder starts right after the path, usually with the space before the first option.
    String cmdOptions = command.substring(pos.getIndex());
    // Element 0 of the result is the parsed path, and the split options follow it.
    String[] options = Exec.toArray(cmdOptions);
    String[] args = new String[options.length + 1];
    args[0] = argv0;
    System.arraycopy(options, 0, args, 1, options.length);
    return args;
  }
  
  public static void main(String[] args) {
    String test = "C:\\Program Files\\Wolfram Research\\Mathematica\\5.2\\math.exe -foo -mathlink";
    String path = parsePath(test);
    System.out.println("[" + path + "]");
  }

}
