package com.talbero.control.portal.ec;

import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the XML payloads that equipment control sends for a CHE into value objects. A payload
 * that can't be read gives null, with the reason in the message collector.
 */
public interface IRdtMessageConverter {

    /**
     * @return the CHE's state read from the payload, or null
     */
    @Nullable
    IEcChe getEcChe(@NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * @return the CHE's job list read from the payload, or null
     */
    @Nullable
    IEcJobList getEcJobsList(@NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * @return the CHE's target package read from the payload, or null
     */
    @Nullable
    IEcTargetPackage getEcTargetPackage(@NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * @return the job list filter and sorter entries read from the payload
     */
    List<String> getJobListFilterAndSorter(@NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);
}
