/*
 * Merges several named log input streams into one readable stream, optionally headed by a legend
 * of the log files. Each named stream gets a short numeric reference and its own
 * LogfileCoalescingByteReader, which is given that reference and the timestamp format. When a date
 * filter function is supplied, each reader is wrapped in a CoalescingByteReaderFilterWrapper. The
 * legend, if any, is concatenated first and the CoalescingInputStream over all readers second, so
 * callers read the legend text before any log content.
 */
package com.talbero.control.util.log;

import com.google.common.base.Function;
import com.talbero.control.util.io.CoalescingByteReaderFilterWrapper;
import com.talbero.control.util.io.CoalescingInputStream;
import com.talbero.control.util.io.ConcatenatedInputStream;
import com.talbero.control.util.io.ICoalescingByteReader;
import com.talbero.control.util.io.NamedInputStream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All reads go straight to the concatenated stream built before the superclass constructor runs,
 * so the class adds no state of its own.
 */
public class CoalescingLogfileInputStream extends FilterInputStream {


    //########################################################################
    //# Initialize
    public CoalescingLogfileInputStream( @Nullable Function<Date,Boolean> inDateFilterFunction,
    	@NotNull final String inLogfileTimestampFormatString, @NotNull final NamedInputStream ... inNamedLogInputStreams ) {
    	super( createConcatenatedLogInputStream( inDateFilterFunction, inLogfileTimestampFormatString, inNamedLogInputStreams ) );
    }

    //########################################################################
    //# Implementation
    @NotNull
    private static String getLogfileReference( @NotNull final Map<String,String> inOutLogfileReferenceMap, @NotNull final String inLogFilename ) {
        // Duplicate stream names reuse the reference already stored, so readers for one file share
        // a single legend entry.
        final String existingLogfileReference = inOutLogfileReferenceMap.get( inLogFilename );
        if ( existingLogfileReference != null ) {
            return existingLogfileReference;
        }
        // References count up from 1 in first-seen order; for names "a.log", "b.log", "a.log" the
        // results are "1", "2", "1".
        final String newLogfileReference = String.format( "%s", inOutLogfileReferenceMap.size() + 1 );
        inOutLogfileReferenceMap.put( inLogFilename, newLogfileReference );

        return newLogfileReference;
    }

    @NotNull
    private static InputStream createConcatenatedLogInputStream( @Nullable final Function<Date,Boolean> inDateFilterFunction, @NotNull String inLogfileTimestampFormatString,
    		@NotNull final NamedInputStream ... inNamedLogInputStreams ) {
    	// Loop through the input streams, creating coalescing byte readers, optionally wrapping with filter.
        final Map<String,String> logfileReferenceMap = new LinkedHashMap<>( 16 );
    	// Java cannot create a generic array directly, so a raw array is created and assigned
    	// unchecked.
    	final ICoalescingByteReader<Date>[] coalescingByteReaders = new ICoalescingByteReader[inNamedLogInputStreams.length];
    	for ( int i = 0; i < coalescingByteReaders.length; ++i ) {
    		final NamedInputStream namedInputStream = inNamedLogInputStreams[i];
            final String logfileReference = getLogfileReference( logfileReferenceMap, namedInputStream.getName() );
            final LogfileCoalescingByteReader logfileCoalescingByteReader = new LogfileCoalescingByteReader( namedInputStream, inLogfileTimestampFormatString, logfileReference );

            if ( inDateFilterFunction != null ) {
            	coalescingByteReaders[i] = new CoalescingByteReaderFilterWrapper<>( logfileCoalescingByteReader, inDateFilterFunction );
            } else {
            	coalescingByteReaders[i] = logfileCoalescingByteReader;
            }
    	}

        final ConcatenatedInputStream concatenatedInputStream = new ConcatenatedInputStream();

        // The map is empty only when no streams are passed, and then no legend is written.
        if ( !logfileReferenceMap.isEmpty() ) {
            final StringBuilder logfileLegendStringBuilder = new StringBuilder( 4 * 1024 );
            logfileLegendStringBuilder.append( "File Reference Legend:\n" );
            for ( Map.Entry<String,String> logFileLegendEntry : logfileReferenceMap.entrySet() ) {
                // The LinkedHashMap keeps insertion order, so with the earlier example the legend
                // lists " (1) a.log" and then " (2) b.log".
                logfileLegendStringBuilder.append( String.format( " (%s) %s\n", logFileLegendEntry.getValue(), logFileLegendEntry.getKey() ) );
            }
            if ( inDateFilterFunction != null ) {
                // The filter is described through its own toString.
                logfileLegendStringBuilder.append( "Date Filter Used: " + inDateFilterFunction + "\n" );
            }
            logfileLegendStringBuilder.append( "\n" );

            // getBytes() encodes the legend with the platform default charset.
            concatenatedInputStream.concatenate( new ByteArrayInputStream( logfileLegendStringBuilder.toString().getBytes() ) );
        }

    	// Create the coalescing input stream using the underlying byte readers.
    	concatenatedInputStream.concatenate( new CoalescingInputStream<>( coalescingByteReaders ) );
    	return concatenatedInputStream;
    }

}
