package com.talbero.control.util.log;

import com.google.common.base.Function;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.io.CoalescingKeyRangeFilterFunction;
import com.talbero.control.util.io.IConcurrentInputStreamAccessor;
import com.talbero.control.util.io.MultiZipfileConcurrentInputStreamAccessor;
import com.talbero.control.util.io.NamedInputStream;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges a set of logfiles (plain files and zipfiles) into one or more
 * output files, ordered by the timestamp at the start of each line.
 */
public class LogfileCoalescerCommandProcessor implements Runnable {
    /**
     * Creates a logfile coalescer.
     *
     * @param inLogfileCoalescerParameters parameters driving the
     *                                     coalescing operation
     */
    public LogfileCoalescerCommandProcessor(@NotNull
                                            ILogfileCoalescerParameters
                                                    inLogfileCoalescerParameters) {
        _logfileCoalescerParameters = inLogfileCoalescerParameters;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Runnable cannot throw checked exceptions, so failures end here. The full trace goes to
        // the error log, and the message also reaches the message logger through logAtInfo.
        // Nothing is rethrown, so a caller of run() cannot tell failure from success.
        try {
            processInternal();
        }
        catch (IOException | RuntimeException e) {
            final String complaint = ExceptionUtils.getCaughtThrowableMessage(
                    e, "reported");
            LOGGER.error(complaint, e);
            logAtInfo(complaint);
        }
    }

    /**
     * Logs the configured start and end dates {@link #logAtInfo(java.lang.String) at INFO}
     * and returns a filter for the coalescing keys (dates) within that range.
     * Either date may be absent, in which case that side of the range is open.
     *
     * @return the filter, or <code>null</code> if neither date is configured
     */
    @Nullable
    private Function<Date, Boolean> getCoalescingKeyFilterFunction() {
        final Date startDate = _logfileCoalescerParameters.getStartDate();
        final Date endDate = _logfileCoalescerParameters.getEndDate();
        logAtInfo(String.format("startDate(%s)", startDate));
        logAtInfo(String.format("endDate(%s)", endDate));
        // With no bound on either side, the caller receives null rather than a filter that would
        // accept every key.
        if (startDate == null && endDate == null) {
            return null;
        }
        return new CoalescingKeyRangeFilterFunction<>(startDate, endDate);
    }

    /**
     * <samp>{@link LogUtils#forceLogAtInfo(org.apache.log4j.Logger, String)
     * LogUtils.forceLogAtInfo(LOGGER, inInfoMessage)}</samp>
     * if {@link ILogfileCoalescerParameters#getMessageLogger()} is
     * non-<code>null</code>, then <samp>{@link
     * Function#apply(Object) apply(inInfoMessage)}</samp>.
     *
     * @param inInfoMessage message to info-log
     */
    private void logAtInfo(@NotNull final String inInfoMessage) {
        LogUtils.forceLogAtInfo(LOGGER, inInfoMessage);
        // The message logger is optional; every message still goes to LOGGER.
        final Function<String, Void> messageLogger =
                _logfileCoalescerParameters.getMessageLogger();
        if (messageLogger != null) {
            messageLogger.apply(inInfoMessage);
        }
    }

    /**
     * Coalesces the selected inputs of the {@link
     * ILogfileCoalescerParameters#getInputPathSequence() input sequence}
     * into {@link ILogfileCoalescerParameters#getOutputPath()}. If a maximum
     * size per output file is configured, the output is split into numbered
     * files (output path + '.' + 1&hellip;N). Progress is reported via
     * {@link #logAtInfo(String)}.
     *
     * @throws IOException if reading the inputs or writing the output fails
     */
    private void processInternal() throws IOException {

        final Path basePath = _logfileCoalescerParameters.getBasePath();
        final Path outputPath = _logfileCoalescerParameters.getOutputPath();
        final Integer outputMaxMbPerFile = _logfileCoalescerParameters.getOutputMaxMbPerFile();
        final String timestampFormatString = _logfileCoalescerParameters.getLogfileTimestampFormatstring();
        logAtInfo(String.format("basePath(%s)", basePath));
        logAtInfo(String.format("outputPath(%s)", outputPath));
        logAtInfo(String.format("outputMaxMbPerFile(%s)", outputMaxMbPerFile));
        logAtInfo(String.format("timestampFormatString(%s)", timestampFormatString));

        final Collection<NamedInputStream> namedInputStreams = new ArrayList<>(16);
        loadNamedInputStreams(namedInputStreams, basePath, _logfileCoalescerParameters.getInputPathSequence());

        // This is checked before any output is opened, so an empty selection leaves no empty
        // output file behind.
        if (namedInputStreams.isEmpty()) {
            logAtInfo("no input stream(s) selected; returning without opening output file");
            return;
        }

        // pieces counts the output files written; the loop below always writes at least one.
        int pieces = 0;
        long totalOutputBytes = 0;
        final long startTimeMillis = System.currentTimeMillis();
        try (
                InputStream coalescedLogfileInputStream = new CoalescingLogfileInputStream(
                        getCoalescingKeyFilterFunction(),
                        timestampFormatString,
                        namedInputStreams.toArray(new NamedInputStream[namedInputStreams.size()])
                );
            ) {
            final boolean isSplittingOutput = outputMaxMbPerFile != null;
            final byte[] buffer = new byte[STREAMCOPY_BLOCKSIZE];
            // There is one pass per output file. Without splitting, the inner loop runs to the end
            // of input, so only one pass happens.
            for (int currentFileNo = 1; true; currentFileNo++) {
                final Path currentFileOutputPath;
                if (isSplittingOutput) {
                    // Split files are named after the output path plus a 1-based number, such as
                    // out.log.1 and out.log.2.
                    currentFileOutputPath = Paths.get(String.format("%s.%s", outputPath.toString(), currentFileNo));
                } else {
                    currentFileOutputPath = outputPath;
                }
                logAtInfo(String.format("writing(%s)", currentFileOutputPath));
                // The output path is resolved against the base path; by Path.resolve, an absolute
                // output path is used as is.
                try (
                        OutputStream currentOutputStream = Files.newOutputStream(basePath.resolve(currentFileOutputPath));
                    ) {
                    long currentSizeBytes = 0;
                    double currentSizeMb = 0;
                    int len;
                    while (true) {
                        len = coalescedLogfileInputStream.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        // InputStream.read(byte[]) returns 0 only for a zero-length buffer. With
                        // assertions off, a 0 would just loop again.
                        assert len != 0 : "non-blocking read detected";
                        currentOutputStream.write(buffer, 0, len);
                        currentSizeBytes += len;
                        currentSizeMb = currentSizeBytes / (double) BYTES_PER_MB;
                        // The limit is checked after each write, so a file can exceed it by up to
                        // one buffer minus one byte. With a limit of 1, a file can hold up to
                        // 1048576 + 40959 bytes. A limit of 0 puts each buffer read into its own
                        // file.
                        if (outputMaxMbPerFile != null && currentSizeMb >= outputMaxMbPerFile) {
                            break;
                        }
                    }
                    logAtInfo(String.format("wrote(~%.1fMB) to(%s)", currentSizeMb, currentFileOutputPath));
                    totalOutputBytes += currentSizeBytes;
                    pieces++;
                    // len keeps the value that ended the inner loop. A negative value means end of
                    // input; otherwise the size limit was hit and another file follows.
                    if (len < 0) {
                        break;
                    }
                }
            }
        }
        final long endTimeMillis = System.currentTimeMillis();
        // This is floating-point division, so a zero elapsed time gives infinity or NaN rather
        // than an exception.
        final double bytesPerMilliApprox = totalOutputBytes / (double) (endTimeMillis - startTimeMillis);
        // A single file was already reported by its own "wrote" line, so the total is only logged
        // for several files.
        if (pieces != 1) {
            logAtInfo(String.format("wrote(~%.1fMB) total across %s files", totalOutputBytes / (double) BYTES_PER_MB, pieces));
        }
        // Bytes per ms × 1000 / 1048576 gives MB/s. For example, 10485760 bytes in 2000 ms is
        // 5242.88 bytes/ms, which is 5.0 MB/s.
        logAtInfo(String.format(
                "coalesce rate(~%.1fMB/sec)",
                bytesPerMilliApprox * MILLIS_PER_SEC / (double) BYTES_PER_MB));
    }

    /**
     * Opens the input paths, resolved against the base path, as
     * {@link NamedInputStream} objects and adds them to
     * <code>inOutNamedInputStreams</code>. Directories and unreadable
     * files are skipped; zipfiles are opened together through a
     * {@link MultiZipfileConcurrentInputStreamAccessor}. Each decision is
     * reported via {@link #logAtInfo(String)}.
     *
     * @param inOutNamedInputStreams collection the opened streams are added to
     * @param inBasePath base path the input paths are resolved against
     * @param inInputPaths input paths to open
     * @throws IOException if the zipfiles cannot be opened
     */
    private void loadNamedInputStreams(@NotNull final Collection<NamedInputStream> inOutNamedInputStreams,
                                       @NotNull final Path inBasePath,
                                       @NotNull final Iterable<Path> inInputPaths) throws IOException {

        // This holds the unresolved paths; the zip accessor receives the base path separately.
        final Collection<Path> zipFilePathsToProcess = new ArrayList<>(16);

        for (final Path path : inInputPaths) {
            final Path resolvedPath = inBasePath.resolve(path);
            // Directories are skipped before the suffix test, so a directory whose name ends in
            // .zip is not treated as a zipfile.
            if (Files.isDirectory(resolvedPath)) {
                logAtInfo(String.format(SKIPPED_DIRECTORY_S_TEMPLATE, path));
                continue;
            }

            // The suffix test is case-sensitive, so a file ending in .ZIP is read as a plain
            // logfile.
            if (resolvedPath.toString().endsWith(".zip")) {
                zipFilePathsToProcess.add(path);
                logAtInfo(String.format(ADDING_S_TEMPLATE, path));
            } else {
                final InputStream inputStream;
                try {
                    // FileInputStream reports a missing or unreadable file as
                    // FileNotFoundException, which is an IOException. Such a file is skipped
                    // instead of ending the whole run.
                    inputStream = new BufferedInputStream(new FileInputStream(resolvedPath.toFile()));
                }
                catch (IOException ioException) {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(
                            ioException,
                            String.format("path(%s) could not be read; skipped", resolvedPath)));
                    logAtInfo(String.format(SKIPPING_S_DUE_TO_ERROR_TEMPLATE, path));
                    continue;
                }
                // The stream is named by the path as given, not the resolved path.
                final NamedInputStream namedInputStream = new NamedInputStream(inputStream, path.toString());
                logAtInfo(String.format(ADDING_S_TEMPLATE, namedInputStream));
                inOutNamedInputStreams.add(namedInputStream);
            }
        }
        if (zipFilePathsToProcess.isEmpty()) {
            return;
        }

        // All zipfiles are opened together after the loop, so their streams follow every
        // plain-file stream in the collection. A failure here propagates up to run() and ends the
        // operation.
        final IConcurrentInputStreamAccessor concurrentZipInputStreamAccessor =
                new MultiZipfileConcurrentInputStreamAccessor(
                        inBasePath, zipFilePathsToProcess);
        final NamedInputStream[] namedZipInputStreams = concurrentZipInputStreamAccessor.getConcurrentInputStreams();
        inOutNamedInputStreams.addAll(Arrays.asList(namedZipInputStreams));
        for (final NamedInputStream namedZipInputStream : namedZipInputStreams) {
            logAtInfo(String.format(ADDING_S_TEMPLATE, namedZipInputStream));
        }
    }

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(LogfileCoalescerCommandProcessor.class);

    private static final String ADDING_S_TEMPLATE = "adding: %s";
    private static final String SKIPPING_S_DUE_TO_ERROR_TEMPLATE = "*** skipping due to error: %s";
    private static final String SKIPPED_DIRECTORY_S_TEMPLATE = "skipped directory %s";

    /**
     * 640 << 6 is 640 × 64 = 40960 bytes.
     */
    private static final int STREAMCOPY_BLOCKSIZE = 640 << 6; /* 40KB */
    /**
     * 2^20, so sizes are reported in binary megabytes.
     */
    private static final long BYTES_PER_MB = 1048576;
    private static final long MILLIS_PER_SEC = 1000;

    /**
     * Directive parameters.
     */
    @NotNull
    private final ILogfileCoalescerParameters _logfileCoalescerParameters;

}
