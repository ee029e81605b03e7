package com.talbero.framework.test;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stand-in for the host platform's test file helpers: only what this module calls. */
public final class TestFileUtils {

    private TestFileUtils() {
    }

    /**
     * @param inPath a class-path resource, or else a file path
     * @return the file's contents as UTF-8 text
     */
    @NotNull
    public static String getFileContentsAsString(@NotNull final String inPath) {
        final String resource = inPath.startsWith("/") ? inPath.substring(1) : inPath;
        try {
            final InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
            if (stream != null) {
                try (InputStream in = stream) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new String(Files.readAllBytes(new File(inPath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param inPrefix the file name's start
     * @param inSuffix the file name's end
     * @param inContents the text to write
     * @return the path of a new temporary file holding the text
     */
    @NotNull
    public static String createTempFile(@NotNull final String inPrefix, @NotNull final String inSuffix, @NotNull final String inContents) {
        try {
            final File file = File.createTempFile(inPrefix, inSuffix);
            file.deleteOnExit();
            Files.write(file.toPath(), inContents.getBytes(StandardCharsets.UTF_8));
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
