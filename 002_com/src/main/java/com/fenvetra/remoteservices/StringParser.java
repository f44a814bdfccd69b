/*
 * Returns the source string unchanged, including null.
 */
package com.fenvetra.remoteservices;

class StringParser implements ValueParser {
    public Object fromString(String src) {
        return src;
    }
}
