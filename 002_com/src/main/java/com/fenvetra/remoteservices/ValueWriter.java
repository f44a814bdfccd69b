package com.fenvetra.remoteservices;

/** Converts any object to a printable string. */
public class ValueWriter {

    /** By default simply use String.valueOf(Object);
     * 
     * @param value the object to convert.
     * @return the string of that object.
     */
    public String toString(Object value) {
        // String.valueOf writes a null value as the four-character string "null" rather than
        // failing.
        return String.valueOf(value);
    }
}
