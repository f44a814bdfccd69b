/*
 * Gives each parser subclass a logger named after its runtime class.
 */
package com.fenvetra.remoteservices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ValueParserBase {
    protected Logger m_logger = LoggerFactory.getLogger(getClass());
}
