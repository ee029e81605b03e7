/*
 * Checks that EcEventGlossaryInfoReader opens the test CSV resource, parses at least one entry and
 * returns the file's first line as read.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.io.Resources;
import com.talbero.control.timelines.BaseTimelineTest;

import java.io.IOException;
import java.net.URL;

/**
 * A class for testing the EcEventGlossaryInfoReader
 */
public class EcEventGlossaryInfoReaderSaTestSuite extends BaseTimelineTest {

    public void testGetInputStream() throws IOException{
        String path = "testdata/timelines/EcEventsCSV.csv";
        EcEventGlossaryInfoReader reader = new EcEventGlossaryInfoReader(path);

        assertNotNull("input stream is null", reader.getInputStream());
        assertTrue("file is not empty", !reader.getEventInfoList().isEmpty());
        String firstInList = reader.getListFromStream().get(0);

        URL url = Resources.getResource("testdata/timelines/EcEventsCSV.csv");
        String text = Resources.toString(url, Charsets.UTF_8);
        String firstLine = Splitter.on("\n").split(text).iterator().next();
        // Splitting on \n alone keeps a trailing carriage return that BufferedReader.readLine
        // strips, so the expected value drops the last character; this matches only if the
        // resource's first line ends with \r\n.
        assertEquals("first line should be the same", firstLine.substring(0, firstLine.length() - 1), firstInList);

    }
}
