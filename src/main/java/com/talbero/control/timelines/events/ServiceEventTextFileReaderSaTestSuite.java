/*
 * JUnit 3 tests for ServiceEventTextFileReader. Most read sample files through get() and check
 * event counts, note types, unit ids and the detected field count. Two call sanitizeMessage and
 * createNote directly without reading a file. The file-based tests use relative paths, so they
 * depend on the working directory and on the exact contents of those samples.
 */
package com.talbero.control.timelines.events;

import com.google.common.collect.Lists;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test suite for {@link ServiceEventTextFileReader}.
 */
public class ServiceEventTextFileReaderSaTestSuite extends TestCase {

	private static final Logger LOGGER = Logger.getLogger(ServiceEventTextFileReaderSaTestSuite.class);

	static {
		// Raises this suite's own logger to INFO; the reader's logger level is not changed here.
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * The count is after get() has removed events without a valid unit id, not the raw row count.
	 */
	public void testReadFile() {
		String filepath = "../extrafiles/timelines/srvevents/2016-02-05 Maersk Kure ServiceEvents.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filepath);
		List<IEvent> events = reader.get();
		assertEquals("unexpected number of events", 3093, events.size());
	}

	public void testReadFileFromExport() {
		String filepath = "../extrafiles/timelines/srvevents/exporttool_srvevents_sample.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filepath);
		List<IEvent> events = reader.get();
		assertEquals("unexpected number of events", 91, events.size());
	}

	/**
	 * In "fijseo'feoij" the quote sits at index 6, so an inserted backslash moves the quote to
	 * index 7 and leaves '\\' at 6.
	 */
	public void testSanitize() {
		AbstractDelimitedFileReader reader = new ServiceEventTextFileReader("");
		String s1 = reader.sanitizeMessage("fijseo'feoij");
		assertEquals("escape character should be added before single quotes", '\\', s1.charAt(6));
		String s2 = reader.sanitizeMessage("a backslash\\");
		assertFalse("backslash should be removed", s2.contains("\\"));
	}

	/**
	 * createNote is called directly on a hand-built event, so this checks the GENERAL_INFO
	 * fallback and the "type: message" prefix without any file input.
	 */
	public void testGeneralInfoNote() {
		ServiceEvent e = new ServiceEvent();
		e._srvEventType = "SOMETHING_UNRECOGNIZED";
		e._message = "some crazy message";
		e._timestamp = new Date();
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader("");
		Note n = reader.createNote(e);

		assertEquals("unexpected note type", NoteType.GENERAL_INFO, n.getType());
		assertTrue("note type should start with service event type", n.getMessage().startsWith(e._srvEventType));
	}

	/**
	 * Each event's unit id is the comma-joined list from its WorkAssignment blocks; the expected
	 * lists also check that message order is kept.
	 */
	public void testDispatchToBusyParsing() {
		String filepath = "../extrafiles/timelines/srvevents/srvevents_dispatch_to_busy.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filepath);
		List<IEvent> events = reader.get();
		assertEquals("unexpected number of events", 3, events.size());
		assertEquals(NoteType.PREDISP_TO_BUSY, events.get(0).getNote().getType());

		List<String> unitIds = Lists.newArrayList();
		Timelines.parseUnitIds(events.get(0).getEventUnitId(), unitIds);
		assertEquals("unexpected unit ids", Arrays.asList("TEST0000002", "TEST0000004"), unitIds);

		unitIds.clear();
		Timelines.parseUnitIds(events.get(1).getEventUnitId(), unitIds);
		assertEquals("unexpected unit ids", Arrays.asList("TEST0000003", "UNIT8888888", "TEST0000005"), unitIds);

		unitIds.clear();
		Timelines.parseUnitIds(events.get(2).getEventUnitId(), unitIds);
		assertEquals("unexpected unit ids", Arrays.asList("TEST0000006"), unitIds);
	}

	/**
	 * Every row in this sample carries the tenth yard-gkey column with value 8.
	 */
	public void testYardGkeyExtraField() {
		String filepath = "../extrafiles/timelines/srvevents/srvevents_yard_gkey.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filepath);
		List<IEvent> events = reader.get();
		assertEquals("unexpected number of events", 5, events.size());

		for (IEvent e : events) {
			assertEquals(Long.valueOf(8L), e.getEventYardGkey());
		}
	}

	/**
	 * '|' is passed explicitly; the field count of 10 shows the yard-gkey column was detected.
	 */
	public void testBISqlServerImport() {
		String filePath = "../extrafiles/timelines/bi_imports/ServiceEvents_SS.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filePath, '|');
		List<IEvent> events = reader.get();
		assertEquals("unexpected field count", 10, reader._fieldCount);
		assertEquals("unexpected number of events", 40, events.size());
	}


	/**
	 * Same ten-column layout as the SQL Server sample, yet no events are expected to remain after
	 * get() filters them.
	 */
	public void testBIOracleImport() {
		String filePath = "../extrafiles/timelines/bi_imports/ServiceEvents_orcl.txt";
		ServiceEventTextFileReader reader = new ServiceEventTextFileReader(filePath, '|');
		List<IEvent> events = reader.get();
		assertEquals("unexpected field count", 10, reader._fieldCount);
		assertEquals("unexpected number of events", 0, events.size());
	}


}
