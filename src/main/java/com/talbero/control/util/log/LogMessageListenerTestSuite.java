/*
 * Tests that LogMessageListener collects events only while attached to a logger, and that its
 * pattern constructor keeps only matching messages in logging order.
 */
package com.talbero.control.util.log;

import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LogMessageListenerTestSuite extends BaseTestCase {


    //########################################################################
    //# Construction
    public LogMessageListenerTestSuite( @NotNull final String inTestName ) {
        super( inTestName );
    }


    //########################################################################
    //# Tests
    public void testBasicFunctionality() {
        final Collection<ILogEvent> logEvents = new ArrayList<>( 20 );

        final LogMessageListener logMessageListener = new LogMessageListener( new CollectingLogEntrySubscriber( logEvents ) );

        assertEquals( 0, logEvents.size() );

        logMessageListener.start( LOGGER );

        // Starting the listener does not add an event by itself.
        assertEquals( 0, logEvents.size() );                  // Nothing captured before anything is logged.
        LogUtils.forceLogAtDebug( LOGGER, String.format( "hello" ) );
        assertEquals( 1, logEvents.size() );

        logMessageListener.stop( LOGGER );                    // Stop listening

        assertEquals( 1, logEvents.size() );
        // After stop the appender is detached, so this message must not reach the collection.
        LogUtils.forceLogAtDebug( LOGGER, String.format( "goodbye" ) );
        assertEquals( 1, logEvents.size() );

        LogUtils.forceLogAtInfo( LOGGER, String.format( "caught(%s)", logEvents ) );
        assertEquals( "hello", logEvents.iterator().next().getText() );
    }

    public void testPatternMatching() {
        final Collection<ILogEvent> logEvents = new ArrayList<>( 20 );
        // The pattern is unanchored and applied with find, so it matches any text holding "he"
        // followed later by "llo".
        final LogMessageListener logMessageListenerHello = new LogMessageListener( new CollectingLogEntrySubscriber( logEvents ), Pattern.compile( "he.*llo" ) );
        logMessageListenerHello.start( LOGGER );

        LogUtils.forceLogAtDebug( LOGGER, "hi there" );
        LogUtils.forceLogAtDebug( LOGGER, "hello" );
        LogUtils.forceLogAtDebug( LOGGER, "I said 'hallo!'" );
        LogUtils.forceLogAtDebug( LOGGER, "hey there, fellow" );
        LogUtils.forceLogAtDebug( LOGGER, "what's up?" );

        logMessageListenerHello.stop( LOGGER );

        assertEquals( 2, logEvents.size() );
        Iterator<ILogEvent> logEventsIterator = logEvents.iterator();
        // The ArrayList keeps logging order, so the expected texts are checked in sequence.
        assertEquals( "hello", logEventsIterator.next().getText() );
        assertEquals( "hey there, fellow", logEventsIterator.next().getText() );
    }


    //########################################################################
    //# Data Members
    private static final Logger LOGGER = Logger.getLogger( LogMessageListenerTestSuite.class );
}
