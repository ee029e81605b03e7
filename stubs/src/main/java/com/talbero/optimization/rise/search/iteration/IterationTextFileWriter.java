package com.talbero.optimization.rise.search.iteration;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.engine.SearchEngine;

import org.apache.log4j.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the optimisation library's listener that writes one line per iteration to "iterations.txt" in the
 * search's directory ({@link SearchEngine#SEARCH_ENGINE_DIR}, else the working directory).
 */
public class IterationTextFileWriter implements IterationListener {

    private static final Logger LOGGER = Logger.getLogger(IterationTextFileWriter.class);

    private BufferedWriter _writer;

    @Override
    public void searchStarted(final AppContext inContext) {
        Path dir = inContext.findResourceOptional(SearchEngine.SEARCH_ENGINE_DIR).orElse(Paths.get("."));
        try {
            Files.createDirectories(dir);
            _writer = Files.newBufferedWriter(dir.resolve("iterations.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open the iteration file in " + dir, e);
        }
    }

    @Override
    public void afterIteration(final IterationRecord inRecord) {
        if (_writer == null) {
            return;
        }
        try {
            _writer.write(inRecord.toString());
            _writer.newLine();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the iteration file", e);
        }
    }

    @Override
    public void searchFinished() {
        if (_writer == null) {
            return;
        }
        try {
            _writer.close();
        } catch (IOException e) {
            LOGGER.warn("cannot close the iteration file", e);
        }
        _writer = null;
    }
}
