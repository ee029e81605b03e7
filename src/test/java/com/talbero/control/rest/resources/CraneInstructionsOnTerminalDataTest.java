/*
 * Starts on the unchanged example data and reads the crane instructions of work queue pkey 51 as
 * XML through a GET. It then posts one changed instruction and reads the queue again. The second
 * read must show the new sequence and tandem flags, and the other instruction must still be
 * unchanged.
 */
package com.talbero.control.rest.resources;

import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The crane instructions of a stored work queue through the running start: read as XML, then one updated. */
public class CraneInstructionsOnTerminalDataTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        _start = TerminalDataStart.start("");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void readsTheQueuesInstructionsInSequenceAndUpdatesOne() throws Exception {
        final String query = "ci/getCraneInstructionsForWq?" + TerminalDataStart.YARD + "&wqPKey=51";
        final String before = TerminalDataStart.call("GET", query, null);
        assertTrue(before, before.startsWith("200 "));
        // Splitting on the element start gives one more piece than there are elements, so
        // subtracting one counts the instructions, which must be 2.
        assertEquals(2, before.split("<crane-instruction ").length - 1);
        // Comparing the two indexOf positions checks that slot 010182 with sequence 1 comes before
        // slot 010184 with sequence 2 in the answer.
        assertTrue(before, before.indexOf("loc-slot=\"010182\" sequence=\"1\" workqueue_name=\"VSL01-LOAD\" workqueue_gkey=\"501\"")
                < before.indexOf("loc-slot=\"010184\" sequence=\"2\" workqueue_name=\"VSL01-LOAD\" workqueue_gkey=\"501\""));

        // The instruction is named by its location id, location gkey and slot, and it gets
        // sequence 7 and the tandem-with-previous flag.
        final String update = "<crane-instructions><crane-instruction loc-id=\"VSL01\" loc-gkey=\"60\" loc-slot=\"010184\" sequence=\"7\""
                + " isTandemWithPrev=\"true\"/></crane-instructions>";
        // The XML holds quotes, spaces and angle brackets, so it is URL-encoded as the value of
        // one form field; post then adds the yard fields.
        assertTrue(TerminalDataStart.post("ci/updateCraneInstructions", "craneInstructions=" + URLEncoder.encode(update, StandardCharsets.UTF_8))
                .endsWith("value=\"NONE\"/>"));
        final String after = TerminalDataStart.call("GET", query, null);
        assertTrue(after, after.contains("loc-slot=\"010184\" sequence=\"7\""));
        // The answer pairs isTandemWithNext="false" with the posted isTandemWithPrev="true", so
        // the update is checked as it is read back.
        assertTrue(after, after.contains("isTandemWithNext=\"false\" isTandemWithPrev=\"true\""));
        assertTrue(after, after.contains("loc-slot=\"010182\" sequence=\"1\""));
    }
}
