package com.fenvetra.remoteservices;

/**
 * Implementations turn a string into a value of one declared type. The shown ones return null
 * rather than throwing when the input does not parse.
 */
public interface ValueParser {

    /*
     * Convert the given source string to an object of the declared type.
     *
     * @param src String source to convert to Object value
     *
     * @return Object value or null
     */
    Object fromString(String src);
}
