package com.talbero.control.util;

import com.google.common.base.Function;
import com.talbero.control.util.log.DefaultLogEvent;
import com.talbero.control.util.log.ILogEvent;

import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Appender that forwards each logging event with a rendered message and thread name to a log event subscriber.
 */
public class CapturingAppender extends AppenderSkeleton {

  /**
   * Log subscriber for any captured logging events
   */
  private final Function<ILogEvent, Void> _logEventSubscriber;

  /**
   * @param inLogEventSubscriber Log subscriber for any captured logging events.
   */
  public CapturingAppender(@NotNull Function<ILogEvent, Void> inLogEventSubscriber) {
    super();
    _logEventSubscriber = inLogEventSubscriber;
  }

  /**
   * Nothing to release.
   */
  @Override
  public void close() {
  }

  /**
   * Returning false means log4j does not expect a layout for this appender.
   */
  @Override
  public boolean requiresLayout() {
    //No Layout used or needed
    return false;
  }

  @Override
  protected void append(@NotNull LoggingEvent inLoggingEvent) {
    String renderedMessage = inLoggingEvent.getRenderedMessage();
    String threadName = inLoggingEvent.getThreadName();
    // Events without a rendered message or thread name are dropped and only reported on this
    // class's logger; the subscriber never sees them.
    if (renderedMessage != null && threadName != null) {
      // The event timestamp is milliseconds since the epoch, turned into a Date here.
      _logEventSubscriber.apply(new DefaultLogEvent(renderedMessage, threadName, new Date(inLoggingEvent.getTimeStamp())));
    } else {
      LOGGER.error("logging event ignored; rendered message or thread name was null");
    }
  }

  private static final Logger LOGGER = Logger.getLogger(CapturingAppender.class);
}
