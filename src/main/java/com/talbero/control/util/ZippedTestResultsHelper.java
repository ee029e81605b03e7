/*
 * Collects test result files into one zip archive, written either to a stream the caller supplies
 * or to a zip file named from the test name inside the test suite results folder. The archive is
 * created lazily on the first newZipEntryOutputStream call, each call starts a new entry in the
 * shared ZipOutputStream, and close finishes the archive. Entries must be written one at a time,
 * because putNextEntry ends the previous entry.
 */
package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZippedTestResultsHelper extends TestResultsHelper implements AutoCloseable {

    public ZippedTestResultsHelper(
            @NotNull Class<?> inTestClass,
            @NotNull String inTestName,
            @NotNull Date inTestStartTime,
            @Nullable OutputStream inOutOutputStream) {
        super(inTestClass, inTestName, inTestStartTime);

        _outputStream = inOutOutputStream;
    }

    public ZippedTestResultsHelper(
            @NotNull Class<?> inTestClass,
            @NotNull String inTestName,
            @NotNull Date inTestStartTime) {
        this(inTestClass, inTestName, inTestStartTime, null);
    }

    /**
     * The returned stream's close only logs, so closing it leaves the shared archive open for more
     * entries; bytes written to it go into the entry just started.
     */
    @NotNull
    public OutputStream newZipEntryOutputStream(@NotNull final String inResultFilename)
            throws IOException {
        final ZipOutputStream zipOutputStream = getZipOutputStream();
        final ZipEntry zipEntry = new ZipEntry(inResultFilename);

        zipOutputStream.putNextEntry(zipEntry);

        return new FilterOutputStream(zipOutputStream) {
            @Override
            public void close() {
                LOGGER.info(String.format("entry(%s) closed", inResultFilename));
            }
        };
    }

    @NotNull
    public File getZipFile() {
        // When the caller supplied a stream there is no zip file, so asking for one is refused.
        if (_outputStream != null) {
            throw new IllegalStateException("override output file present; no zip File instance available");
        }

        return new File(getTestSuiteResultsFolder(), getPublishedArtifactFilename(getTestName(), "zip"));
    }

    @Override
    public void close()
            throws IOException {
        // If no entry was ever created there is nothing to close, and no file has been created.
        if (_zipOutputStream == null) {
            return;
        }

        // Closing writes the archive's central directory and also closes the underlying stream,
        // including one supplied by the caller.
        _zipOutputStream.close();

        LOGGER.info("test results zipfile closed");
    }

    @NotNull
    private ZipOutputStream getZipOutputStream()
            throws FileNotFoundException {
        // The stream is opened once and then reused for every entry.
        if (_zipOutputStream == null) {
            final OutputStream outputStream;

            if (_outputStream != null) {
                outputStream = _outputStream;
            } else {
                final File zipFile = getZipFile();

                LogUtils.forceLogAtInfo(LOGGER, String.format("writing test result(s) to file(%s)", zipFile));

                outputStream = new FileOutputStream(zipFile);
            }

            _zipOutputStream = new ZipOutputStream(outputStream);
        }

        return _zipOutputStream;
    }

    private static final Logger LOGGER = Logger.getLogger(ZippedTestResultsHelper.class);

    private final OutputStream _outputStream;
    private ZipOutputStream _zipOutputStream;
}
