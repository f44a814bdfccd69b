package com.fenvetra.remoteservices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class specifies "meta-data" for a configuration property field.  JavaBeans style accessor
 * methods for the property are determined from a configuration property field.  For example, given a
 * field "m_xyz", the name of the property will be Xyz.  The name of the getter method will be getXyz,
 * or isXyz if there is no getXyz and the field is a boolean.  The type of each property value
 * is determined by the return type of the getter method.  If a setter method exists,
 * it must be called setXyz with one argument of that type; an initializer method initXyz
 * can be used instead.  Finally, a "friendly" description of the field, method name "describeXyz",
 * and a validator, method name "validateXyz", can be implemented for each property field.
 * <p>
 * The prefix stripped from the field name to derive the property name is determined by a
 * FieldNameConvention, which defaults to the "m_" convention.
 */

public class PropertyField {

  /** Enclosing Configuration object. */
  private Configuration   m_parent;
  
  /** The name of the property, which is determined from the field name. */
  private String    m_name;
  
  /** The Class of the property data type.  This is determined by the return type of the getter. */
  private Class     m_type;
  
  /** The getter method used to retrieve the value of the property. */
  private Method    m_getter;
  
  /** The initializer method used to overwrite the default value of the property, possibly null.*/
  private Method    m_initer;
  
  /** The setter method used to change the value of the property, possibly null. */
  private Method    m_setter;
  
  /** The method used to describe the property, possibly null. */
  private Method    m_describer;
  
  /** The method used to validate the property, possibly null. */
  private Method    m_validator;
  
  private ValueParser  m_parser;
  
  private ValueWriter m_writer;
  
  /**
   * Holds the listeners as a set, so adding the same listener twice leaves only one entry and it
   * is notified once. Every access locks on the set itself.
   */
  private HashSet     m_listeners = new HashSet();

  /**
   * An object of the FieldNameConvention class, which determines how a field's
   * name is mapped into a property name.
   */
  private FieldNameConvention m_nameConvention;
  
  /**
   * Used whenever a null convention is passed in; it strips the "m_" prefix.
   */
  private static MUnderscoreFieldnameConvention s_defaultNameConvention = new MUnderscoreFieldnameConvention();
  private static Class[] s_voidArgPrototype = new Class[0];
  /**
   * The validator signature is validateXyz(MessageAccumulator, String). A method with any other
   * parameters is ignored rather than rejected.
   */
  private static Class[] s_validatorArgsPrototype = { PropertyField.messageAccumulatorClass == null ? (PropertyField.messageAccumulatorClass = classForName("com.fenvetra.remoteservices.MessageAccumulator")):PropertyField.messageAccumulatorClass, PropertyField.stringClass == null ? (PropertyField.stringClass = classForName("java.lang.String")):PropertyField.stringClass};
 
  private static final ValueParser s_booleanParser  = new BooleanParser();
  private static final ValueParser s_charParser     = new CharParser();
  private static final ValueParser s_shortParser = new ShortParser();
  private static final ValueParser s_intParser = new IntParser();
  private static final ValueParser s_longParser = new LongParser();
  private static final ValueParser s_floatParser = new FloatParser();
  private static final ValueParser s_DoubleParser = new DoubleParser();
  private static final ValueParser s_StringParser = new StringParser();
  
  private static ValueWriter s_defaultValueWriter = new ValueWriter();
  
  
  public PropertyField(Configuration config, String fieldName, FieldNameConvention nameConvention) 
                    throws NoSuchFieldException, NoSuchMethodException {
    this(config, fieldName, nameConvention, null, null);
  }
  
  /**
   * Constructor.  Stores a reference to the relevant enclosing configuration object.
   * @throws NoSuchFieldException if the field corresponding to the given field name cannot be located
   * @throws NoSuchMethodException if the getter, or both the setter and the initer, cannot be located
   */
  public PropertyField(Configuration config, String fieldName, FieldNameConvention nameConvention, ValueParser parser, ValueWriter writer) 
    throws NoSuchFieldException, NoSuchMethodException {
    m_parent = config;

    // Looks up methods on the runtime subclass, so accessors declared on a subclass are found.
    Class configClass = m_parent.getClass();
    if (nameConvention == null) {
      m_nameConvention = s_defaultNameConvention;
    } else {
      m_nameConvention = nameConvention;
    }
    m_writer = (writer == null) ? s_defaultValueWriter : writer;
    
    // Get the "nice" name of the property, as follows ("foo" means match exactly any
    // sequence of characters), given the above naming conventions:
    //   "foo"      --> "Foo"
    //   "m_foo"   --> "Foo"   

    // Make sure the nice name begins with an uppercase letter so that getters and setters match the
    // JavaBeans convention.
    // Assume that the nice can be constructed by removing a prefix ("m_", "_", etc) from the
    // field name.  Then have the PropertyField classes use it as a JavaBeans-style property name.
    
    m_name = getPropertyName(fieldName);

    // --------------------------------------------
    // Get the getter
    // --------------------------------------------
    
    String getterName = "get" + m_name;
    // synthesize boolean getter names
    // They start with "is" if there isn't a getXyz getter and the property field itself
    // is a boolean.
    String iserName = "is" + m_name;

    // Get the getter method
    try { 
      // Only public methods are found, including inherited ones; a non-public getter counts as
      // missing.
      m_getter = configClass.getMethod(getterName, s_voidArgPrototype);
    } catch (NoSuchMethodException getterException)  {
       // Get the field by the given name (Being declared and having failed to locate a getter with the
       // matching name.)
      Field field = configClass.getDeclaredField(fieldName);

      // If the field declared is a boolean, then it needs an "is" prefix
      if (field.getType() == Boolean.TYPE) {
        // The field must be declared directly on the runtime class for the "is" fallback to work;
        // a NoSuchFieldException from inherited fields propagates.
        m_getter = configClass.getMethod(iserName, s_voidArgPrototype);
      }
      else {
        // no getter and not boolean 
        throw getterException;
      }
    }
     
    // Determine the type of the property from its getter
    m_type = m_getter.getReturnType();
    
    // Types that are not primitive, including boxed ones such as Integer, fall back to the String
    // parser.
    m_parser = (parser == null) ? parserForClass(m_type) : parser;
    
    // --------------------------------------------
    // Get the setter
    // --------------------------------------------

    // Get the setter method, allow it to be absent.
    // The setter is optional
    String setterName = "set" + m_name;
    try {
      // The setter must take exactly the getter's return type; setPort(long) would not match an
      // int getter.
      m_setter = configClass.getMethod(setterName, new Class[] {m_getter.getReturnType() });
    } catch (NoSuchMethodException nsme) { m_setter = null; }

    // --------------------------------------------
    // Get the "initer"

    String initerName = "init" + m_name;
    try {
      m_initer = configClass.getMethod(initerName, new Class[] { m_type });
    } catch (NoSuchMethodException nsme) {
      // A property with neither setter nor initer is rejected, so every PropertyField can be
      // written in at least one way.
      if (m_setter == null) {
        // Without an initer or setter, the application can't modify the property dynamically
        // so just throw the exception
        throw nsme;
      }
      m_initer = null;
    }
    
    // ---------------------------------------------
    // Get the describer
    // ---------------------------------------------
    
    // Get the description method.
    String describerName = "describe" + m_name;
    try { 
      m_describer = configClass.getMethod(describerName, s_voidArgPrototype);
    } catch (NoSuchMethodException nsme) {    m_describer = null; }    

    // ---------------------------------------------
    // Get the validator
    // ---------------------------------------------    
    String validatorName = "validate" + m_name;
    try {
      // Looked up by exact parameter types, so only public methods whose declared parameters are
      // exactly these two types are found.
      m_validator = configClass.getMethod(validatorName, s_validatorArgsPrototype);
    } catch (NoSuchMethodException nsme) { m_validator = null; }
    
  } // PropertyField
  
  /**
   * Get the "well-known" name of the field.  E.g. "m_DefaultItem" has a well-known name
   * "DefaultItem".
   * @return Name of the field
   */
  public String getName() {
      return m_name;
  }
  
  /**
   * This method returns the field describer method if it exists, otherwise null.
   * @return  a Method instance for the describer if it exists, null otherwise
   */
  public Method getDescriber() {    return m_describer;  }

  public Method getGetter() { return m_getter;  }
  
  public Method getSetter() { return m_setter; }
  
  public Method getIniter() { return m_initer; }
  
  public Method getValidator() { return m_validator; }
  
  public Class getType() {   return m_type;  }
  
  /**
   * Test the public setter method to see if this property field is 
   * a "read-only" property.
   * @return boolean true if the specified field is a read-only property, false otherwise
   */
  public boolean isReadOnly() {
    // Only the setter is checked; a property that has just an initer still counts as read-only.
    boolean readOnly = m_setter == null;
    return readOnly;
  }
  
  public String getPropertyName(String fieldName) {
    // Strip the prefix from its name according to the code
    // convention that was used to build the field.

    String propertyName = m_nameConvention.stripPrefix(fieldName);
    
    // Then make sure the first character is uppercase.
    propertyName =
      propertyName.substring(0, 1).toUpperCase() +
      propertyName.substring(1);
    
    return propertyName;
    
  } // getPropertyName(String)
  
  /**
   * Adds a listener for property changes.
   * @param listener
   */
  public void addListener(ConfigurationPropertyListener listener) {
    synchronized(m_listeners ) {
      m_listeners.add(listener);
    }
  } // addListener()
  
  /**
   * Remove a property change listener.
   * @param listener
   */
  public void removeListener(ConfigurationPropertyListener listener) {
    synchronized(m_listeners ) {
      m_listeners.remove(listener);
    }
  } // removeListener(...)
  
  /**
   * Notifies any interested listeners that the property value has changed.
   * @param oldValue the old value of the property
   * @param newValue the new value
   */
  public void notifyListenersOfPropertyChange(Object oldValue, Object newValue) {
    ConfigurationPropertyListener [] listeners;
    synchronized(m_listeners ) {
      // The listeners are copied while the lock is held and called after it is released, so a
      // listener may add or remove listeners without a deadlock or a
      // ConcurrentModificationException.
      listeners = new ConfigurationPropertyListener[m_listeners.size()];
      Iterator it = m_listeners.iterator();
      for (int i=0; i<listeners.length; i++) {
        listeners[i] = (ConfigurationPropertyListener)it.next(); 
      }
    }
    // make a generic event instance that will serve to identify the changed property
    PropertyChangedEvent event = new PropertyChangedEvent(m_parent, m_name, oldValue, newValue);
    // The call order follows the HashSet's order, which is not guaranteed. An exception thrown by
    // one listener stops the rest from being notified.
    for (int i=0; i<listeners.length; i++) {
      listeners[i].propertyChanged(event);
    }  
  } // notifyListenersOfPropertyChange()
  
  private static ValueParser parserForClass(Class cls) {
    // Checks primitive types only; Boolean.class does not match Boolean.TYPE.
    if (cls == Boolean.TYPE) return s_booleanParser;
    if (cls == Character.TYPE) return s_charParser;
    if (cls == Short.TYPE) return s_shortParser;
    if (cls == Integer.TYPE) return s_intParser;
    if (cls == Long.TYPE) return s_longParser;
    if (cls == Float.TYPE) return s_floatParser;
    if (cls == Double.TYPE) return s_DoubleParser;
    // default to a string interpretation
    return s_StringParser;
  }
  public ValueParser getParser() { return m_parser; }
  public ValueWriter getWriter() { return m_writer;  }
  
  static Class classForName(String s){
  	try {
  	  return Class.forName(s);
  	} catch (ClassNotFoundException e) {
  		throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
  	}
  }
    
  static Class messageAccumulatorClass;
    
  static Class stringClass;
    
} // PropertyField
