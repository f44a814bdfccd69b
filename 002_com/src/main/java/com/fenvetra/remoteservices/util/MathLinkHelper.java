/*
 * Helpers for a kernel link library: they map numeric packet and token codes to names, print the
 * current link element and build Expr trees. mkRuleList drives the main path. It calls each getter
 * through mkRule(String, Method, Object), which turns the returned value into a Rule expression
 * through the typed mkRule overloads, and then wraps all the rules with mkList. The Method and
 * name arrays it takes match those from GetterRepository's getGetters and getGetterNames.
 */
package com.fenvetra.remoteservices.util;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MathLinkHelper {
  
  /**
   * Returns the name of the packet or token type specified by the
   * given numeric code.
   */
  public static String packetTypeToString(int pkt) {
    // A linear chain of comparisons; any code not listed falls through to "Unknown(n)", so 99
    // gives "Unknown(99)".
    if (pkt == 19) {
      return "BEGINDLGPKT";
    }
    else if (pkt == 7) {
      return "CALLPKT";
    }
    else if (pkt == 12) {
      return "DISPLAYENDPKT";
    }
    else if (pkt == 11) {
      return "DISPLAYPKT";
    }
    else if (pkt == 20) {
      return "ENDDLGPKT";
    }
    else if (pkt == 15) {
      return "ENTEREXPRPKT";
    }
    else if (pkt == 14) {
      return "ENTERTEXTPKT";
    }
    else if (pkt == 13) {
      return "EVALUATEPKT";
    }
    else if (pkt == 101) {
      return "EXPRESSIONPKT";
    }
    else if (pkt == 100) {
      return "FEPKT";
    }
    else if (pkt == 128) {
      return "FIRSTUSERPKT";
    }
    else if (pkt == 0) {
      return "ILLEGALPKT";
    }
    else if (pkt == 8) {
      return "INPUTNAMEPKT";
    }
    else if (pkt == 1) {
      return "INPUTPKT";
    }
    else if (pkt == 21) {
      return "INPUTSTRPKT";
    }
    else if (pkt == 255) {
      return "LASTUSERPKT";
    }
    else if (pkt == 6) {
      return "MENUPKT";
    }
    else if (pkt == 5) {
      return "MESSAGEPKT";
    }
    else if (pkt == 70) {
      return "MLTKFUNC";
    }
    else if (pkt == 43) {
      return "MLTKINT";
    }
    else if (pkt == 42) {
      return "MLTKREAL";
    }
    else if (pkt == 34) {
      return "MLTKSTR";
    }
    else if (pkt == 35) {
      return "MLTKSYM";
    }
    else if (pkt == 9) {
      return "OUTPUTNAMEPKT";
    }
    else if (pkt == 18) {
      return "RESUMEPKT";
    }
    else if (pkt == 16) {
      return "RETURNEXPRPKT";
    }
    else if (pkt == 3) {
      return "RETURNPKT";
    }
    else if (pkt == 4) {
      return "RETURNTEXTPKT";
    }
    else if (pkt == 17) {
      return "SUSPENDPKT";
    }
    else if (pkt == 10) {
      return "SYNTAXPKT";
    }
    else if (pkt == 2) {
      return "TEXTPKT";
    }
    else {
      return "Unknown(" + String.valueOf(pkt) + ")";
    }
  }
  
  public static void printElement(KernelLink kl) {
    if (kl == null) {
      return;
    }
    try {
      // Reads the type of the next element, then reads the element with the getter matching that
      // type; a MathLinkException in either step is printed rather than thrown.
      int t = kl.getType();
      switch (t) {
        case 70: {
          // Only the token name is printed here; the head and arguments are not read from the
          // link.
          System.out.println("MLTKFUNC[]");
        }
        break;
        case 43: {
          System.out.println("MLTKINT[" + kl.getInteger() + "]");
        }
        break;
        case 42: {
          System.out.println("MLTKREAL[" + kl.getDouble() + "]");
        }
        break;
        case 34: {
          System.out.println("MLTKSTR[" + kl.getString() + "]");
        }
        break;
        case 35: {
          System.out.println("MLTKSYM[" + kl.getSymbol() + "]");
        }
        break;
        default: {
          System.out.println("Unknown type " + t);
        }
      }
    }
    catch (MathLinkException mle) {
      System.out.println("Exception while getting element: " + mle);
    }
  }

  
  /**
   * Creates a list of rules that represent all of the properties of a given object.
   */
  public static Expr mkRuleList(Method[] methods, String[] getterNames, Object obj) {
    // getterNames[i] must name methods[i], and getterNames must be at least as long as methods or
    // an ArrayIndexOutOfBoundsException follows; the result is List[rule0, rule1, ...] in the
    // order of methods.
    Expr[] rules = new Expr[methods.length];
    for (int i=0; i<methods.length; i++) {
      Method m = methods[i];
      String propname = getterNames[i];
      Expr rule = mkRule(propname, m, obj);
      rules[i] = rule;
    }
    Expr rulesList = mkList(rules);
    return rulesList;
  }

  /**
   * Creates a rule that represents the return value of a given object's method. 
   */
  public static Expr mkRule(String propname, Method m, Object obj) {
    Object val = null;
    try {
      // An invocation failure is logged and leaves val null, which falls through to a $Failed rule
      // instead of propagating.
      val = m.invoke(obj, null);
    }
    catch (IllegalArgumentException exn) {
      log("Error in mkRule(\"" + propname + "\",m=" + m + ",obj=" + obj + "): ", exn);
    }
    catch (IllegalAccessException exn) {
      log("Error in mkRule(\"" + propname + "\",m=" + m + ",obj=" + obj + "): ", exn);
    }
    catch (InvocationTargetException exn) {
      log("Error in mkRule(\"" + propname + "\",m=" + m + ",obj=" + obj + "): ", exn);
    }
    Expr rule;
    Class returnType = m.getReturnType();
    // A getter that returns null, or whose return type is not String, int, long or boolean, yields
    // Rule[propname, $Failed]; these are GetterRepository's default types, so getters admitted
    // only through a MethodFilter end up as $Failed.
    if (val == null) {
      rule = mkRule(propname, mkSym("$Failed"));
    }
    else if (returnType == String.class) {
      rule = mkRule(propname, (String)val);
    }
    else if (returnType == Integer.TYPE) {
      // invoke boxes primitive results, so an int comes back as an Integer and is widened to long
      // to reuse the long overload.
      rule = mkRule(propname, ((Integer)val).longValue());
    }
    else if (returnType == Long.TYPE) {
      rule = mkRule(propname, ((Long)val).longValue());
    }
    else if (returnType == Boolean.TYPE) {
      rule = mkRule(propname, ((Boolean)val).booleanValue());
    }
    else {
      rule = mkRule(propname, mkSym("$Failed"));
    }
    return rule;
  }
  
  private static void log(String prefix, Throwable th) {
    Logger logger = LoggerFactory.getLogger(MathLinkHelper.class);
    // Only the exception's string form is appended to the message; no stack trace is passed to the
    // logger.
    logger.error(prefix + th);
  }

  public static Expr mkList(Expr[] elts) {
    return new Expr(mkSym("List"), elts);
  }
  
  public static Expr mkSym(String name) {
    // 4 is the symbol expression type
    return new Expr(4, name);
  }

  public static Expr mkRule(String src, String dest) {
    return mkRule(src, new Expr(dest));
  }

  public static Expr mkRule(String src, long dest) {
    return mkRule(src, new Expr(dest));
  }

  public static Expr mkRule(String src, boolean flag) {
    // Boolean.toString gives "true" or "false", which is capitalized to the symbol True or False.
    return mkRule(src, mkSym(capitalize(Boolean.toString(flag))));
  }
  
  public static String capitalize(String src) {
    if (src == null) {
      return null;
    }
    int sz = src.length();
    if (sz == 0) {
      return src;
    }
    String dest = Character.toUpperCase(src.charAt(0)) + src.substring(1);
    return dest;
  }

  public static Expr mkRule(String src, Expr dest) {
    Expr head = mkSym("Rule");
    // The key is wrapped through new Expr(src), while the value is used as given, producing
    // Rule[key, dest].
    Expr[] args = new Expr[] { new Expr(src), dest };
    Expr retval = new Expr(head, args);
    return retval;
  }
  

}
