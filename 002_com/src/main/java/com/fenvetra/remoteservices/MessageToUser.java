package com.fenvetra.remoteservices;

/**
 * A MessageToUser is a communication from an intermediate level of code to a higher level.  It contains
 * a logging level, a message name (some arbitrary token), and a message string
 * intended to be displayed to the user.
 */

public class MessageToUser {

/**
 * Message details.
 */
private  String m_details = "";

/**
 * Message name.
 */
private String m_name = "";

/**
 * Default constructor.  Does nothing.
 */
public MessageToUser()
{
}

/**
 * Constructor.  Creates a MessageToUser with the given name and details.
 */
public MessageToUser(String name, String details)
{
	// Null arguments are stored as they are, which replaces the empty-string defaults.
	this.setName(name);
	this.setDetails(details);
}

/**
 * JavaBeans getter for details string.
 * @return   String
 */
public String getDetails()
{
	return m_details;
}

/**
 * JavaBeans setter for details string.
 * @param  String details
 */
public void setDetails(String details)
{
	this.m_details = details;
}

/**
 * JavaBeans getter for message name.
 * @return   String
 */
public  String getName()
{
	return m_name;
}

/**
 * JavaBeans setter for name.
 * @param  String name
 */
public  void setName(String name)
{
	this.m_name = name;
}

/**
 * Get the level string representing how to log this message.
 * @return  String The default implementation returns "Message"
 */
public String getLevel()
{
	// Subclasses override this method and isErrorMessage to mark warnings and errors.
	return "Message";
}

/**
 * Return true if the message denotes an error.
 * @return boolean The default implementation always returns false
 */
public boolean isErrorMessage()
{
	return false;
}

/**
 * Returns the string representation of the MessageToUser for use in logging.
 * @return String
 */
public String toString()
{
	String retval = m_name;
	// Throws a NullPointerException if setDetails was given null. With empty details the result is
	// only the name, e.g. "Foo" instead of "Foo: bar".
	if (m_details.length() > 0)
	{
		retval = retval + ": " + m_details;
	}
	return retval;

}
} // MessageToUser
