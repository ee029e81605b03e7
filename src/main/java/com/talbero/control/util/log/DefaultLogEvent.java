/*
 * Immutable log event holding text, thread name and timestamp, each of which may be null.
 */
package com.talbero.control.util.log;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultLogEvent implements ILogEvent {
    
    //########################################################################
    //# Initialize
    public DefaultLogEvent( @Nullable final String inText, @Nullable final String inThreadname, @Nullable final Date inTimestamp ) {
        _text = inText;
        _threadName = inThreadname;
        _timestamp = inTimestamp;
    }
    
    
    //########################################################################
    //# Object
    @NotNull
    @Override
    public String toString() {
        // Null fields print as "null", so an event with no timestamp, thread "main" and text "hi"
        // renders as "null[main]hi".
        return String.format( "%s[%s]%s", _timestamp, _threadName, _text );
    }
    
    
    //########################################################################
    //# ILogEvent
    @Nullable
    @Override
    public String getText() {
        return _text;
    }
    
    @Nullable
    @Override
    public String getThreadName() {
        return _threadName;
    }
    
    @Nullable
    @Override
    public Date getTimestamp() {
        return _timestamp;
    }
    
    
    //########################################################################
    //# Data Members
    private final String _text;
    private final String _threadName;
    private final Date _timestamp;
}
