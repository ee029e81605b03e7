package com.talbero.control.util.flowlog;

import com.talbero.framework.util.BizViolation;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the flow sequence publisher that properties name.
 */
public interface IFlowSequencePublisherFactory {

    /**
     * @param inFlowSequencePublisherProperties the publisher's properties
     * @return the publisher
     * @throws BizViolation if the publisher cannot be created
     */
    @NotNull
    IFlowSequencePublisher createFlowSequencePublisher(@NotNull Properties inFlowSequencePublisherProperties) throws BizViolation;
}
