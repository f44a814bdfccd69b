/*
 * Keeps idle Xerces SAXParsers for reuse. Both methods synchronize on the pool, and acquire
 * creates a parser when none is idle. Release ignores null and pushes to the front, so the newest
 * parser is reused first.
 */
package com.fenvetra.remoteservices.io;

import java.util.LinkedList;

import org.apache.xerces.parsers.SAXParser;

/**
 * SaxParser object pool
 *
 */
class SaxParserPool
{
  private LinkedList m_pool = new LinkedList();

  /** lazy acquisition of parsers */
  public synchronized SAXParser acquire()
  {
    SAXParser parser = (m_pool.size() == 0) ? new SAXParser() : (SAXParser) m_pool.removeFirst();
    return parser;
  }


  public synchronized void release(SAXParser parser)
  {
    if (parser != null) {
      m_pool.addFirst(parser);
    }
  }
}
