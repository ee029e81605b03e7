package com.talbero.control.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specialized form of {@link OrderedPair} to represent lower and/or upper time-date limits.
 */
@SuppressWarnings( { "JavadocReference" } )
public class LongDateRange extends OrderedPair<Long, Long> {

    /**
     * Creates an unbounded date range object.
     */
    public LongDateRange() {
        super( null, null );
    }

    /**
     * Create an instance, verifying that the input start and end dates make logical sense (if both are supplied).
     *
     * @param inStartDateMillis    The value to use as the start date in this object; null means no lower bound.
     * @param inEndDateMillis      The value to use as the end date in this object; null means no upper bound.
     * @throws IllegalArgumentException if {@code inStartDate != null && inEndDate != null && ( inStartDate >= inEndDate ) }
     */
    public LongDateRange( @Nullable final Long inStartDateMillis, @Nullable final Long inEndDateMillis ) {
        super( inStartDateMillis, inEndDateMillis );
        // Equal bounds are rejected, so a range with both bounds spans at least one millisecond.
        if ( inStartDateMillis != null && inEndDateMillis != null && inStartDateMillis >= inEndDateMillis ) {
            throw new IllegalArgumentException( String.format(
                "Invalid date range: %d (%s) - %d (%s)",
                getFirstValue(),
                Instant.ofEpochMilli( inStartDateMillis ),
                inEndDateMillis,
                Instant.ofEpochMilli( inEndDateMillis ) ) );
        }
    }

    /**
     * Convert from {@link Date}-valued range to {@code Long}-valued range.
     *
     * @param inStartDateTime   The value to use as the start date in this object; null means no lower bound.
     * @param inEndDateTime     The value to use as the end date in this object; null means no upper bound.
     * @return  a valid instance of {@link LongDateRange}.
     * @throws  IllegalArgumentException if {@code inStartDateTime.getTime() >= inEndDateTime.getTime())}
     */
    @NotNull
    public static LongDateRange fromDates( @Nullable final Date inStartDateTime, @Nullable final Date inEndDateTime ) {
        // A null Date becomes a null bound, meaning no limit on that side.
        final Long startDateTime = inStartDateTime == null ? null : inStartDateTime.getTime();
        final Long endDateTime = inEndDateTime == null ? null : inEndDateTime.getTime();
        return new LongDateRange( startDateTime, endDateTime );
    }

    @SuppressWarnings( { "BooleanMethodIsAlwaysInverted" } )
    public boolean validate() {
        final Long firstValue = getFirstValue();
        final Long secondValue = getSecondValue();
        if ( firstValue != null && secondValue != null && firstValue > secondValue ) {
            LOGGER.error( String.format("detected illogical date range(%s)", format()), new Throwable() );
            return false;
        }
        return true;
    }

    @Override
    @NotNull
    public String toString() {
        return format();
    }

    @NotNull
    public final String format() {
        // Uses "d" as the variable name and SimpleDateFormat's default pattern for the default
        // locale. Example: a lower bound only gives "d >= <start>".
        return format( "d", new SimpleDateFormat() );
    }

    @NotNull
    public final String format( @NotNull final String inDateRepresentation, @NotNull final DateFormat inDateFormat ) {
        switch ( getValueType() ) {

            // lower bound only
            case 1:
                return String.format( "%s >= %s", inDateRepresentation, format( inDateFormat, getFirstValue() ) );

            // upper bound only
            case 2:
                return String.format( "%s <= %s", inDateRepresentation, format( inDateFormat, getSecondValue() ) );

            // both bounds specified
            case 3:
                // Renders both bounds as inclusive, e.g. "<start> <= d <= <end>".
                return String.format(
                    "%s <= %s <= %s",
                    format( inDateFormat, getFirstValue() ),
                    inDateRepresentation,
                    format( inDateFormat, getSecondValue() ) );

            // Any other value type, such as no bounds, is rendered as "open".
            default:
                return "open";
        }
    }

    @Nullable
    private static String format( @NotNull final DateFormat inDateFormat, @Nullable final Long inDateMillis ) {
        // A missing bound yields null rather than a formatted date.
        if ( inDateMillis == null ) {
            return null;
        }
        return inDateFormat.format( new Date( inDateMillis ) );
    }

    private static final Logger LOGGER = Logger.getLogger( LongDateRange.class );
}
