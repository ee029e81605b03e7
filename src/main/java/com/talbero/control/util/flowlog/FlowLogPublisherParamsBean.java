package com.talbero.control.util.flowlog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>This {@link IFlowLogPublisherParams} implementation uses a few beans
 * to provide the {@link IFlowLogPublisherParams} interface.  Other
 * {@link com.talbero.control.util.flowlog.IFlowLogPublisherParamsFactory} implementations
 * may use this same class to store their flowlog publisher parameter settings.</p>
 *
 */
public class FlowLogPublisherParamsBean implements IFlowLogPublisherParams {

    private static final Logger LOGGER = Logger.getLogger(FlowLogPublisherParamsBean.class);

    /**
     * Null means unset. The default constructor and reset() leave every field null, and
     * isComplete() only checks the log file paths and the output path.
     */
    private Path[] _logFilePaths;
    private Path _outputFilePath;
    private Map<String, Pattern> _inclusionFilterPatterns;
    private Map<String, Pattern> _exclusionFilterPatterns;
    private Properties _publisherProperties;


    // public: CONSTRUCTOR


    public FlowLogPublisherParamsBean() {

    }

    /**
     * <p>Initializes this {@code FlowLogPublisherParamsBean} instance as a snapshot of the specified flowlog publisher parameters.</p>
     *
     * @param inFlowLogPublisherParams the source flowlog publisher parameters to copy
     */
    public FlowLogPublisherParamsBean(@NotNull IFlowLogPublisherParams inFlowLogPublisherParams) {
        // Snapshot of the source's getters. For a FlowLogPublisherParamsBean source these return
        // fresh arrays and maps, so no container is shared with it. The Path, Pattern and property
        // objects themselves are shared.
        _logFilePaths = inFlowLogPublisherParams.getLogfilePaths();
        _inclusionFilterPatterns = inFlowLogPublisherParams.getInclusionFilterPatterns();
        _exclusionFilterPatterns = inFlowLogPublisherParams.getExclusionFilterPatterns();
        _outputFilePath = inFlowLogPublisherParams.getOutputFilePath();
        _publisherProperties = inFlowLogPublisherParams.getPublisherProperties();
    }


    // public


    /**
     * <p>Resets this {@code FlowLogPublisherParamsBean} instance to the pristine
     * state produced by the default constructor.</p>
     */
    public void reset() {
        // Filters and properties are cleared along with the required fields, so callers that reset
        // and then refill must set every field they want kept.
        _logFilePaths = null;
        _outputFilePath = null;
        _publisherProperties = null;
        _inclusionFilterPatterns = null;
        _exclusionFilterPatterns = null;
    }

    // java.lang.Object

    /**
     * <p>Gets a string containing a representation of the contents
     * of this {@link FlowLogPublisherParamsBean}.</p>
     *
     * @return a string representation of this {@link FlowLogPublisherParamsBean} instance
     */
    @Override
    @NotNull
    public String toString() {

        // StringWriter.close() declares IOException, so try-with-resources needs the catch below
        // even though writing to memory does not do I/O.
        try (StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter)) {
            printWriter.format("%s: ", super.toString());
            printWriter.format("isComplete(%s)", isComplete());
            printWriter.format("; outputFilePath(%s)", getOutputFilePath());
            Path[] logFilePaths = getLogfilePaths();
            // Wrapped in a List so the paths print element by element instead of as an array
            // identity string.
            printWriter.format("; logfilePaths(%s)", logFilePaths == null ? null : Arrays.asList(logFilePaths));
            printWriter.format("; inclusionFilterPatterns(%s)", getInclusionFilterPatterns());
            printWriter.format("; exclusionFilterPatterns(%s)", getExclusionFilterPatterns());
            printWriter.format("; publisherProperties(%s)", getPublisherProperties());
            // Flushed before the StringWriter is read so every formatted piece is in its buffer.
            printWriter.flush();
            return stringWriter.toString();
        } catch (IOException ioException) {
            LOGGER.error("unbelievable IOException", ioException);
            return super.toString();
        }
    }

    // public: IFlowLogPublisherParams


    @Override
    public boolean isComplete() {
        // Complete needs at least one log file and an output path. An empty array counts as
        // incomplete, and filters and properties are optional.
        return (_logFilePaths != null) && (_logFilePaths.length > 0) && (_outputFilePath != null);
    }


    /**
     * <p>Gets the list of log file resources from which to publish.</p>
     *
     * @see IFlowLogPublisherParams
     */
    @Override
    @Nullable
    public Path[] getLogfilePaths() {
        // Returns a clone so callers cannot change the stored array. The Path elements are shared.
        return _logFilePaths == null ? null : _logFilePaths.clone();
    }

    /**
     * <p>Gets the output file resource to which to publish.</p>
     *
     * @see IFlowLogPublisherParams
     */
    @Override
    @Nullable
    public Path getOutputFilePath() {
        return _outputFilePath;
    }

    /**
     * <p>Gets a nullable copy of the {@link FlowLogFieldsBean} inclusion
     * {@link Pattern} {@link Map}.</p>
     *
     * @see IFlowLogPublisherParams
     */
    @Override
    @Nullable
    public Map<String, Pattern> getInclusionFilterPatterns() {
        // A new map is built on every call, so changes to the result never reach this bean.
        return _inclusionFilterPatterns == null ? null : shallowCopy(_inclusionFilterPatterns);
    }

    /**
     * <p>Gets a nullable copy of the {@link FlowLogFieldsBean} exclusion
     * {@link Pattern} {@link Map}.</p>
     *
     * @see IFlowLogPublisherParams
     */
    @Override
    @Nullable
    public Map<String, Pattern> getExclusionFilterPatterns() {
        return _exclusionFilterPatterns == null ? null : shallowCopy(_exclusionFilterPatterns);
    }

    /**
     * <p>Gets a nullable copy of the
     * {@link IFlowLogPublisher} property {@link Properties} .</p>
     *
     * @see IFlowLogPublisherParams
     */
    @Override
    @Nullable
    public Properties getPublisherProperties() {
        return _publisherProperties == null ? null : shallowCopy(_publisherProperties);
    }


    // public: setters


    /**
     * <p>Copies the specified array of {@link Path}s to the log files
     * from which to publish.</p>
     *
     * @param inLogFilePaths a nullable array of log file {@link Path}s
     */
    public void setLogFilePaths(@Nullable Path... inLogFilePaths) {
        // A varargs call with no arguments stores an empty array rather than null, which
        // isComplete() still rejects.
        _logFilePaths = inLogFilePaths == null ? null : inLogFilePaths.clone();
    }

    /**
     * <p>Sets the output file resource to which to publish.</p>
     *
     * @param inOutputFilePath a nullable output file {@link Path}
     */
    public void setOutputFilePath(@Nullable Path inOutputFilePath) {
        _outputFilePath = inOutputFilePath;
    }

    /**
     * <p>Copies the specified {@link FlowLogFieldsBean} inclusion filter {@link Pattern} {@link Map}
     * to the collection of {@link FlowLogFieldsBean}s from which to publish.</p>
     *
     * @param inInclusionFilterPatterns a nullable {@link FlowLogFieldsBean} inclusion {@link Pattern} {@link Map}
     */
    public void setInclusionFilterPatterns(@Nullable Map<String, Pattern> inInclusionFilterPatterns) {
        _inclusionFilterPatterns = inInclusionFilterPatterns == null ? null : shallowCopy(inInclusionFilterPatterns);
    }

    /**
     * <p>Copies the specified {@link FlowLogFieldsBean} exclusion filter {@link Pattern} {@link Map}
     * to the collection of {@link FlowLogFieldsBean}s from which to publish.</p>
     *
     * @param inExclusionFilterPatterns a nullable {@link FlowLogFieldsBean} exclusion {@link Pattern} {@link Map}
     */
    public void setExclusionFilterPatterns(@Nullable Map<String, Pattern> inExclusionFilterPatterns) {
        _exclusionFilterPatterns = inExclusionFilterPatterns == null ? null : shallowCopy(inExclusionFilterPatterns);
    }

    /**
     * <p>Copies the specified collection of {@link IFlowLogPublisher}
     * property values to the {@link Properties} provided to the
     * {@link IFlowLogPublisher}.</p>
     *
     * @param inPublisherProperties a nullable {@link Properties} with which to configure the {@link IFlowLogPublisher}
     */
    public void setPublisherProperties(@Nullable Properties inPublisherProperties) {
        _publisherProperties = inPublisherProperties == null ? null : shallowCopy(inPublisherProperties);
    }


    // private: class helpers


    private static <K, V> Map<K, V> shallowCopy(@NotNull Map<K, V> inMap) {
        // Presized to the source size. Iteration order of the copy follows HashMap, not the source
        // map.
        Map<K, V> mapCopy = new HashMap<K, V>(inMap.size());
        mapCopy.putAll(inMap);
        return mapCopy;
    }

    /**
     * putAll copies only the entries stored directly in the source. Values reachable only through
     * its defaults are not carried over.
     */
    private static Properties shallowCopy(@NotNull Properties inProperties) {
        Properties propertiesCopy = new Properties();
        propertiesCopy.putAll(inProperties);
        return propertiesCopy;
    }
}
