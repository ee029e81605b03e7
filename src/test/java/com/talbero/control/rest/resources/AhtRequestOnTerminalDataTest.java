/*
 * Starts the terminal data module once for the class, asks through its REST path for two AHTs on
 * work queue 501, then cancels one undispatched request. It checks the stored drive instructions
 * through the Hibernate API after each step.
 */
package com.talbero.control.rest.resources;

import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.moves.WorkQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AHTs requested for a stored work queue through the running start, then one request cancelled. */
public class AhtRequestOnTerminalDataTest {

    /**
     * Shared by every test in the class; started once before them and stopped once after.
     */
    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // The empty string adds nothing to the stored data; CheDispatchOnTerminalDataTest passes a
        // statement here that saves one more work instruction.
        _start = TerminalDataStart.start("");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void requestMakesReceiveDrivesAtTheQueuesVesselAndCancelUndoesOne() throws Exception {
        // The quantity is left open and appended per call: 2 for the request, 1 for the cancel.
        final String path = "queue/501/ahtRequest?" + TerminalDataStart.YARD + "&quantity=";
        // Only the response code at the end of the reply is checked.
        assertTrue(TerminalDataStart.call("POST", path + "2", null).endsWith("REQUEST_AHT_RESPONSE\"/>"));
        final WorkQueue wq = WorkQueue.hydrate(501L);
        final List<?> drives = HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("DriveInstruction"));
        // The query returns every stored drive instruction, so exactly 2 means the store held none
        // other than the two just requested.
        assertEquals(2, drives.size());
        for (Object drive : drives) {
            assertEquals(wq, ((DriveInstruction) drive).getDiWorkQueue());
            // Each drive points at queue 501 and at the queue's vessel location.
            assertEquals("VSL01", ((DriveInstruction) drive).getDiPosition().getPosLocId());
        }

        // The cancel asks for one request and limits itself to undispatched drives.
        assertTrue(TerminalDataStart.call("DELETE", path + "1&dispatchState=undispatched", null).endsWith("CANCEL_AHT_RESPONSE\"/>"));
        // Status is read on the entities loaded before the DELETE, so the count sees the cancel
        // only if that update reaches these same objects.
        assertEquals(1, drives.stream().filter(inDrive -> ((DriveInstruction) inDrive).getDiStatus() == DriveInstructionStatusEnum.CANCELED).count());
    }
}
