package com.talbero.control.util.flowlog;

import com.talbero.control.util.PropertiesAccessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a sequence of message flow segments in some diagram form.
 */
public interface IFlowSequencePublisher {

    /**
     * @return the accessor of this publisher's properties
     */
    @NotNull
    PropertiesAccessor getPropertiesAccessor();

    /**
     * Writes the flow sequence.
     *
     * @param inFlowSegments the segments, ordered by time
     * @param inOutFlowSequenceStream the stream written to
     * @throws IOException if writing fails
     */
    void publishFlowSequence(@NotNull List<IMessageFlowSegment> inFlowSegments, @NotNull OutputStream inOutFlowSequenceStream)
            throws IOException;
}
