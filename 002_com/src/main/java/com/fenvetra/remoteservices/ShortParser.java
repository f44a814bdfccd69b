/*
 * Parses text into a boxed Short. Input that is not a valid short, such as "40000", "abc" or null,
 * is logged and yields null.
 */
package com.fenvetra.remoteservices;

class ShortParser extends ValueParserBase implements ValueParser {

    public Object fromString(String src) {
        Object value = null;
        try {
            value = Short.valueOf(src);
        } catch (NumberFormatException nfexn) {
            m_logger.error("", nfexn);
        }
        return value;
    }
}
