package com.talbero.control.util.log;

import com.google.common.base.Function;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Appends every event it receives to the caller's collection, which it holds by reference rather
 * than copying.
 */
public class CollectingLogEntrySubscriber implements Function<ILogEvent,Void> {


    //########################################################################
    //# Constructor
    /**
     * Constructor.
     *
     * @param inOutLogEvents the collection that {@link ILogEvent}'s that are applied to {@link #apply(ILogEvent)} get added to
     */
    public CollectingLogEntrySubscriber( @NotNull final Collection<ILogEvent> inOutLogEvents ) {
        _logEvents = inOutLogEvents;

    }


    //########################################################################
    //# Function
    @Nullable
    @Override
    public Void apply( @Nullable final ILogEvent inLogEvent ) {
        // Additions happen on whichever thread logs the event. Null events are passed to the
        // collection as given.
        _logEvents.add( inLogEvent );
        return null;
    }


    //########################################################################
    //# Data Members
    private final Collection<ILogEvent> _logEvents;
}
