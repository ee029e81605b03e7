/*
 * Sets up one zone, a queue on it, and a planned move whose receive and deliver stages both lie in
 * that zone. It then enqueues the move for the deliver stage and compares the time written on the
 * move with the queue's end time.
 */
package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Estimated times that a zone queue gives the moves it takes.
 */
public class AhtZoneQueueTest {

    /**
     * A move that starts and ends in the queue's zone, enqueued for its deliver stage, gets the new time on that
     * stage, the one the queue reads.
     */
    @Test
    public void newTimeGoesToTheGivenDriveStage() {
        AhtZone zone = new AhtZone("zone", "zone");
        AhtZoneQueue queue = new AhtZoneQueue("queue", "queue", zone);
        queue.setPushRate(30L);
        AhtMove move = new AhtMove("move", "move");
        move.setStatus(new AhtMoveStatus("Planned"));
        move.setAssociatedZone(AhtDriveStage.RECEIVE_STAGE, zone);
        // Both stages point at the same zone, so the check shows which stage receives the time,
        // not which zone holds the move.
        move.setAssociatedZone(AhtDriveStage.DELIVER_STAGE, zone);

        queue.enqueueMove(move, AhtDriveStage.DELIVER_STAGE, true);

        // The null check comes first, because assertEquals below would also pass if both times
        // were null.
        assertNotNull(move.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE));
        assertEquals(move.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE), queue.getQueueEndTime());
    }
}
