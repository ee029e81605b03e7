package com.talbero.control.util.log;

import com.google.common.base.Function;

import java.nio.file.Path;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one run that coalesces logfiles into one output ordered by time.
 */
public interface ILogfileCoalescerParameters {

    /**
     * @return the {@link java.text.SimpleDateFormat} pattern of the timestamp at the start of each log line
     */
    @NotNull
    String getLogfileTimestampFormatstring();

    /**
     * @return the folder the input and output paths are resolved against
     */
    @NotNull
    Path getBasePath();

    /**
     * @return the paths of the logfiles and zipfiles read
     */
    @NotNull
    Iterable<Path> getInputPathSequence();

    /**
     * @return the path of the output file
     */
    @NotNull
    Path getOutputPath();

    /**
     * @return the most megabytes written to one output file, or <code>null</code> for no splitting
     */
    @Nullable
    Integer getOutputMaxMbPerFile();

    /**
     * @return the time of the first log lines kept, or <code>null</code> for no lower bound
     */
    @Nullable
    Date getStartDate();

    /**
     * @return the time of the last log lines kept, or <code>null</code> for no upper bound
     */
    @Nullable
    Date getEndDate();

    /**
     * @return a function that also receives the progress messages, or <code>null</code>
     */
    @Nullable
    Function<String, Void> getMessageLogger();
}
