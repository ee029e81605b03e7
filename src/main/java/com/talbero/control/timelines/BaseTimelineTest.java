/*
 * Test base class that turns on DEBUG logging for the timelines package logger before each test
 * and lowers it again afterwards. The loggers it changes are kept in a set so that teardown can
 * reset each one. It also provides an assertion that checks an enum element's count in a Guava
 * multiset.
 */
package com.talbero.control.timelines;

import com.google.common.collect.Multiset;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BaseTimelineTest extends TestCase {

  private static final String LOGGER_FILE = "com.talbero.control.timelines";

  @Override
  public void setUp() throws Exception {
    super.setUp();
    setLogsMoreVerbose();
  }

  @Override
  protected void tearDown() throws Exception {
    revertLogLevels();
  }

  protected void setLogsMoreVerbose() {
    setLoggerLevel(Logger.getLogger(LOGGER_FILE), Level.DEBUG);
  }

  /**
   * Records the logger before changing it, so that revertLogLevels later resets it. Any logger a
   * subclass adjusts through here is reset at teardown.
   */
  protected void setLoggerLevel(Logger inLogger, Level inLevel) {
    _loggers.add(inLogger);
    inLogger.setLevel(inLevel);
  }

  /**
   * Sets every recorded logger to WARN, whatever level it had before, and empties the set through
   * the iterator so that the next test starts with no loggers recorded.
   */
  protected void revertLogLevels() {
    for (Iterator<Logger> iterator = _loggers.iterator(); iterator.hasNext(); ) {
      iterator.next().setLevel(Level.WARN);
      iterator.remove();
    }
  }
  
  protected static <E extends Enum> void assertCount(E inType, int inExpected, Multiset<E> inMultiset) {
    assertEquals("unexpected counts for " + inType.name(), inExpected, inMultiset.count(inType));
  }

  private final Set<Logger> _loggers = new HashSet<>();

}
