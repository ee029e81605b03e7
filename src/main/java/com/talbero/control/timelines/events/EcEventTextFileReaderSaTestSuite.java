/*
 * Reads sample event files with EcEventTextFileReader and checks row counts, a few field values
 * and, for pipe-delimited imports, the detected column count. Paths are relative to the working
 * directory, so the tests must run where the extrafiles folder sits one level up.
 */
package com.talbero.control.timelines.events;

import java.nio.charset.Charset;
import java.util.List;
import java.util.function.Supplier;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Basic sanity tests for this class.
 */
public class EcEventTextFileReaderSaTestSuite extends TestCase {

    private static final String INPUT_DIR = "../extrafiles/timelines/ecevents/";

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Enables debug output from this suite and from the base reader class.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(AbstractDelimitedFileReader.class).setLevel(Level.DEBUG);
    }

    public void testReadFile20000() throws Exception {
        final String filePath = INPUT_DIR + "EcEvents 20000 SITE302prod 2015-06-21.txt";
        // The reader is used through the Supplier interface, whose get runs the whole parse and
        // returns one event per data row.
        Supplier<List<IEvent>> supplier = new EcEventTextFileReader(filePath);
        List<IEvent> events = supplier.get();
        assertEquals("unexpected number of events", 20000, events.size());
    }

    public void testReadFile100000() throws Exception {
        final String filePath = INPUT_DIR + "EcEvents 100000 SITE302prod 2015-06-21.txt";
        Supplier<List<IEvent>> supplier = new EcEventTextFileReader(filePath);
        List<IEvent> events = supplier.get();
        assertEquals("unexpected number of events", 100000, events.size());
    }

    public void testReadFileFromDbVisualizer() throws Exception {
        final String filePath = INPUT_DIR + "EcEvents SITE302prod 2015-08-20.txt";
        Supplier<List<IEvent>> supplier = new EcEventTextFileReader(filePath);
        List<IEvent> events = supplier.get();
        assertEquals("unexpected number of events", 53746, events.size());
        // Checks that two fields come through as expected: row 56 must be a twin move and row 0
        // must yield null for the from-CHE id.
        assertTrue(events.get(56).isEventTwinMove());
        assertNull(events.get(0).getEventFromCheIdName());
    }

    public void testNoHeader() throws Exception {
        LOGGER.debug("default charset: " + Charset.defaultCharset());
        LOGGER.debug("available charsets: " + Charset.availableCharsets());

        final String filePath = INPUT_DIR + "EcEvents no header.txt";
        Supplier<List<IEvent>> supplier = new EcEventTextFileReader(filePath);
        List<IEvent> events = supplier.get();
        // A file without a header row must still give 20 events.
        assertEquals("unexpected number of events", 20, events.size());
    }

    public void testWaMovePurpose() {
        LOGGER.debug("default charset: " + Charset.defaultCharset());
        LOGGER.debug("available charsets: " + Charset.availableCharsets());

        final String filePath = INPUT_DIR + "move_purpose/sample.txt";
        Supplier<List<IEvent>> supplier = new EcEventTextFileReader(filePath);
        List<IEvent> events = supplier.get();
        assertEquals("unexpected number of events", 4765, events.size());

        for (IEvent event : events) {
            // Every row must carry a move purpose, which needs the 36th column to be present,
            // non-empty and recognised by getEnum for each event.
            assertNotNull("unexpected WAMovePurpose value ", event.getWaMovePurpose());
        }

    }
    
    public void testBISqlServerImport() {
        final String filePath = "../extrafiles/timelines/bi_imports/Events_SS.txt";
        EcEventTextFileReader reader = new EcEventTextFileReader(filePath, '|');
        List<IEvent> events = reader.get();
        // A count of 37 means all three optional columns, including the note, are read from this
        // pipe-delimited file.
        assertEquals("unexpected field count", 37, reader._fieldCount);
        assertEquals("unexpected number of events", 70, events.size());
    }

    public void testBIOracleImport() {
        final String filePath = "../extrafiles/timelines/bi_imports/Events_orcl.txt";
        EcEventTextFileReader reader = new EcEventTextFileReader(filePath, '|');
        List<IEvent> events = reader.get();
        assertEquals("unexpected field count", 37, reader._fieldCount);
        // Same 37-column check on the second import file, which must hold 179 events.
        assertEquals("unexpected number of events", 179, events.size());
    }

    private static final Logger LOGGER = Logger.getLogger(EcEventTextFileReaderSaTestSuite.class);

}
