/*
 * Script text processor that writes each submitted text to a BufferedWriter, followed by the
 * platform line separator. A write failure is not thrown; it is wrapped in a
 * ScriptExecutionException and registered as an error on the processor's context. The writer is
 * neither flushed nor closed here, so the caller owns it.
 */
package com.talbero.control.util;

import java.io.BufferedWriter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class LineWriterScriptTextProcessor extends AbstractScriptTextProcessor {

    @Override
    public void submitScriptTextInternal( @NotNull final String inSqlScriptText ) {
        try {
            _bufferedWriter.write( inSqlScriptText );
            _bufferedWriter.newLine();
        }
        catch ( final IOException ioException ) {
            getContext().registerError( new ScriptExecutionException( "error writing to output", ioException ) );
        }
    }

    public LineWriterScriptTextProcessor(
        @NotNull final Context inContext,
        @NotNull final BufferedWriter inBufferedWriter ) {
        super( inContext );
        _bufferedWriter = inBufferedWriter;
    }

    private final BufferedWriter _bufferedWriter;
}
