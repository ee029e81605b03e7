/*
 * Drives a script text processor through a script read from a Reader, one line at a time. Input
 * passes through a CommentSkippingReader and is buffered again, so readLine yields lines after
 * that reader's filtering. Each line may be echoed to the log and is handed to submitScriptText.
 * Reading stops at end of input or as soon as the processor's context reports an exit code. After
 * that, execute is called on the processor whether the loop ended normally or by an exception.
 */
package com.talbero.control.util;

import com.talbero.control.util.io.CommentSkippingReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.talbero.framework.util.LogUtils.forceLogAtInfo;
import static java.lang.String.format;

/**
 * Processes a script file completely, submitting it line by line.
 */
public class LineScriptFileProcessor
    implements IScriptFileProcessor<AbstractScriptTextProcessor> {

    @Override
    public void processScriptFile( @NotNull Reader inScriptReader,
        @NotNull AbstractScriptTextProcessor inScriptTextProcessor )
        throws IOException, ScriptExecutionException {

        // A processor whose context already holds an exit code is rejected with
        // IllegalArgumentException, because the do-while below would stop right after submitting
        // the first line.
        final Long initialExitCode = inScriptTextProcessor.getContext().getExitCode();
        final String failMessage = format("attempt to process script using processor " +
            "already having exitCode(%s)", initialExitCode);
        checkArgument( initialExitCode == null, failMessage );

        // The start time is read only when info logging is on; otherwise it stays 0 and is used
        // only by the completion message, which checks the same condition.
        final long startTimeMillis;
        if ( LOGGER.isInfoEnabled() ) {
            LOGGER.info( format( "processing(%s) with(%s)",
                inScriptReader, inScriptTextProcessor ) );
            startTimeMillis = System.currentTimeMillis();
        }
        else {
            startTimeMillis = 0;
        }

        // The caller keeps ownership of inScriptReader; none of these wrapping readers is closed
        // here.
        final BufferedReader bufferedFileReader = new BufferedReader( inScriptReader );
        final CommentSkippingReader commentSkippingReader =
            new CommentSkippingReader( bufferedFileReader );
        final BufferedReader bufferedCommentSkippingReader = new BufferedReader( commentSkippingReader );

        try {
            String scriptCommand;
            do {
                scriptCommand = bufferedCommentSkippingReader.readLine();

                if ( scriptCommand == null ) {
                    break;
                }

                // Echo state is taken before submitting. A line that turns echo off is still
                // echoed beforehand, and a line that turns echo on is echoed once, afterwards.
                final boolean wasEchoOn = inScriptTextProcessor.getContext().isEchoOn();

                if ( wasEchoOn ) {
                    echoScriptText( scriptCommand );
                }

                inScriptTextProcessor.submitScriptText( scriptCommand );

                if ( !wasEchoOn && inScriptTextProcessor.getContext().isEchoOn() ) {
                    echoScriptText( scriptCommand );
                }

            } while ( inScriptTextProcessor.getContext().getExitCode() == null );
        }
        finally {
            // This runs after the loop ends for any reason, including an exception from reading or
            // submitting; an exception thrown by execute itself replaces any earlier one.
            inScriptTextProcessor.execute();
            if ( LOGGER.isInfoEnabled() ) {
                final long endTimeMillis = System.currentTimeMillis();
                LOGGER.info( format( "completed processing of(%s) in(%s ms); exitCode(%s)",
                    inScriptReader, ( endTimeMillis - startTimeMillis ),
                    inScriptTextProcessor.getContext().getExitCode() ) );
            }
        }
    }

    private static void echoScriptText( @NotNull final String inScriptText ) {
        forceLogAtInfo( LOGGER, format( "scriptText: %s", inScriptText ) );
    }

    private static final Logger LOGGER = Logger.getLogger( LineScriptFileProcessor.class );
}
