package com.talbero.control.util.flowlog;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of a run that turns logs into a message flow diagram.
 */
public interface IFlowLogPublisherParams {

    /**
     * @return whether every setting a run needs is given
     */
    boolean isComplete();

    /**
     * @return the logfiles read
     */
    @Nullable
    Path[] getLogfilePaths();

    /**
     * @return the file the diagram is written to
     */
    @Nullable
    Path getOutputFilePath();

    /**
     * @return the patterns, by field, of the log entries kept
     */
    @Nullable
    Map<String, Pattern> getInclusionFilterPatterns();

    /**
     * @return the patterns, by field, of the log entries dropped
     */
    @Nullable
    Map<String, Pattern> getExclusionFilterPatterns();

    /**
     * @return the properties of the publisher
     */
    @Nullable
    Properties getPublisherProperties();
}
