/*
 * Stores a base path and the zipfile paths. Each call of getConcurrentInputStreams opens every
 * zipfile again and wraps each non-directory entry's stream so that all entries of one zipfile
 * share an AtomicInteger count of open streams. The caller owns the returned streams; closing the
 * last stream of a zipfile closes that ZipFile. If opening fails partway, every stream opened so
 * far is closed and the IOException is rethrown.
 */
package com.talbero.control.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Opens every file entry of several zipfiles as a named input stream, all open at the same time. A zipfile is
 * closed once all streams of its entries are closed. Each stream is named by the zipfile's path as given and the
 * entry's name, joined by "!".
 */
public class MultiZipfileConcurrentInputStreamAccessor implements IConcurrentInputStreamAccessor {

    /**
     * @param inBasePath the path the zipfile paths are resolved against
     * @param inZipfilePaths the paths of the zipfiles
     */
    public MultiZipfileConcurrentInputStreamAccessor(@NotNull final Path inBasePath, @NotNull final Iterable<Path> inZipfilePaths) {
        _basePath = inBasePath;
        // The paths are copied into this object's own list, so later changes to the given iterable
        // have no effect.
        for (Path zipfilePath : inZipfilePaths) {
            _zipfilePaths.add(zipfilePath);
        }
    }

    @Override
    @NotNull
    public NamedInputStream[] getConcurrentInputStreams() throws IOException {
        final List<NamedInputStream> namedInputStreams = new ArrayList<>(16);
        try {
            for (Path zipfilePath : _zipfilePaths) {
                addZipfileEntryStreams(namedInputStreams, zipfilePath);
            }
        } catch (IOException ioException) {
            // Closes the streams collected so far, including those of the zipfile that failed.
            // Close errors are only logged, so the caller sees the original IOException.
            for (NamedInputStream namedInputStream : namedInputStreams) {
                try {
                    namedInputStream.close();
                } catch (IOException closeException) {
                    LOGGER.warn(String.format("could not close(%s)", namedInputStream), closeException);
                }
            }
            throw ioException;
        }
        return namedInputStreams.toArray(new NamedInputStream[namedInputStreams.size()]);
    }

    private void addZipfileEntryStreams(@NotNull final List<NamedInputStream> inOutNamedInputStreams, @NotNull final Path inZipfilePath)
            throws IOException {
        // The file opened is resolved against the base path, but stream names use the path as
        // given.
        final ZipFile zipFile = new ZipFile(_basePath.resolve(inZipfilePath).toFile());
        final List<ZipEntry> fileEntries = new ArrayList<>();
        for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {
            if (!zipEntry.isDirectory()) {
                fileEntries.add(zipEntry);
            }
        }
        // A zipfile that holds only folder entries is closed at once and adds no streams.
        if (fileEntries.isEmpty()) {
            zipFile.close();
            return;
        }
        // The count starts at the number of entries, so only the close of the last entry stream
        // can bring it to zero and close the zipfile.
        final AtomicInteger openStreamCount = new AtomicInteger(fileEntries.size());
        int opened = 0;
        try {
            for (ZipEntry zipEntry : fileEntries) {
                final InputStream entryStream = new ZipfileEntryInputStream(zipFile.getInputStream(zipEntry), zipFile, openStreamCount);
                opened++;
                final NamedInputStream namedInputStream =
                        new NamedInputStream(entryStream, String.format("%s!%s", inZipfilePath, zipEntry.getName()));
                LOGGER.debug(String.format("opened(%s)", namedInputStream));
                inOutNamedInputStreams.add(namedInputStream);
            }
        } catch (IOException ioException) {
            // Accounts for the entries that never got a stream. For example, with 3 entries and a
            // failure on the third, opened is 2 and the count drops from 3 to 2, so the zipfile
            // stays open. The caller's cleanup then closes both streams, and the second close
            // brings the count to 0 and closes the zipfile. If nothing was opened, the count
            // reaches 0 here.
            if (openStreamCount.addAndGet(opened - fileEntries.size()) <= 0) {
                zipFile.close();
            }
            throw ioException;
        }
    }

    /**
     * The stream of one entry; the last one closed closes the zipfile.
     */
    private static final class ZipfileEntryInputStream extends FilterInputStream {

        private ZipfileEntryInputStream(@NotNull final InputStream inEntryStream, @NotNull final ZipFile inZipFile,
                                        @NotNull final AtomicInteger inOpenStreamCount) {
            super(inEntryStream);
            _zipFile = inZipFile;
            _openStreamCount = inOpenStreamCount;
        }

        @Override
        public void close() throws IOException {
            // A second close is ignored. Otherwise the shared count would drop twice and could
            // close the zipfile while other entries are still being read.
            if (_isClosed) {
                return;
            }
            _isClosed = true;
            // The finally block lowers the count even when closing the entry stream throws, so the
            // zipfile is still closed with the last stream.
            try {
                super.close();
            } finally {
                if (_openStreamCount.decrementAndGet() == 0) {
                    _zipFile.close();
                }
            }
        }

        private final ZipFile _zipFile;
        private final AtomicInteger _openStreamCount;
        private boolean _isClosed;
    }

    private static final Logger LOGGER = Logger.getLogger(MultiZipfileConcurrentInputStreamAccessor.class);

    private final Path _basePath;
    private final List<Path> _zipfilePaths = new ArrayList<>();
}
