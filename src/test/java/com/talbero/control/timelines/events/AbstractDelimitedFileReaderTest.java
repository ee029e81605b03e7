/*
 * Checks that AbstractDelimitedFileReader reads every row of a comma-separated file, using a
 * subclass whose readRow takes one long and then one boolean.
 */
package com.talbero.control.timelines.events;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Reading of cells from a delimited file.
 */
public class AbstractDelimitedFileReaderTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * An empty boolean cell reads as absent and the other rows are still read.
     */
    @Test
    public void testEmptyBooleanCell() throws Exception {
        final File f = _tmp.newFile("rows.txt");
        // Row one has an empty second cell, and row two has 1 in that cell.
        Files.asCharSink(f, StandardCharsets.UTF_8).write("1,\n2,1\n");
        final AbstractDelimitedFileReader<Boolean> reader = new AbstractDelimitedFileReader<Boolean>(f.getPath(), ',') {
            @Override
            protected Boolean readRow() {
                nextLong();
                return nextBoolean();
            }
        };
        // get() gives null for the empty cell and true for 1, in file order.
        assertEquals(Arrays.asList(null, true), reader.get());
    }
}
