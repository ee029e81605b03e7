/*
 * Starts with two extra data lines and interleaves queue 502 (pkey 52) into queue 501 (pkey 51)
 * from WI 40050 with ratios 1 and 2. The five WIs must then sit in queue 501 in the listed order.
 * A revert from WI 40052 must return three of them to queue 502. A second test interleaves an
 * empty queue and expects the error naming it.
 */
package com.talbero.control.rest.resources;

import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Interleaving the example data's second barge queue into the first through the running start, in the order of the
 * strategy the stored code extension returns, then reverting the interleaved work instructions to their queue and
 * sequence before the interleave; and the interleave of a queue without planned work.
 */
public class WorkQueueInterleaveOnTerminalDataTest {

    /**
     * The first line gives the example data's wq a work shift that began 3600000 ms (one hour) ago
     * and lasts 28800000 ms (eight hours). The second line saves an empty LOAD queue with gkey
     * 72900 in the example yard.
     */
    private static final String MORE_DATA = String.join("\n",
            "wq.wqFirstRelatedShift = new WorkShift(workshiftStartTime: new Date(System.currentTimeMillis() - 3600000L), workshiftDuration: 28800000L)",
            "hibernateApi.save(new WorkQueue(wqGkey: 72900L, wqPkey: 72900L, wqName: 'BRG01-EMPTY', wqType: WqTypeEnum.LOAD, wqYard: yard))");

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        _start = TerminalDataStart.start(MORE_DATA);
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void interleaveOrdersTheQueuesByTheExtensionsStrategyThenRevertRestoresTheInterleavedWis() throws Exception {
        assertTrue(TerminalDataStart.post("queue/interleaveQueue", "queue1GKey=501&queue1PKey=51&queue2GKey=502&queue2PKey=52"
                + "&startWIGKey=40050&startWIPKey=1001&queue1Ratio=1&queue2Ratio=2").endsWith("value=\"NONE\"/>"));
        // The expected order after the interleave is 40050, then 40052 and 40053, then 40051, then
        // 40054. Index i must carry sequence i + 1, so 40051 is expected at sequence 4.
        final long[] interleaved = {40050L, 40052L, 40053L, 40051L, 40054L};
        for (int i = 0; i < interleaved.length; i++) {
            final WorkInstruction wi = WorkInstruction.hydrate(interleaved[i]);
            assertEquals(Long.valueOf(501), wi.getWiWorkQueue().getWqGkey());
            assertEquals(Long.valueOf(51), wi.getWiWqPkey());
            assertEquals(Long.valueOf(i + 1), wi.getWiSequence());
        }

        // The revert names only the first queue and start WI 40052, and WIs 40050 and 40051 are
        // not checked afterwards.
        assertTrue(TerminalDataStart.post("queue/revertInterleavedWorkQueue", "queue1GKey=501&queue1PKey=51&startWIGKey=40052&startWIPKey=1003")
                .endsWith("value=\"NONE\"/>"));
        // After the revert, the three WIs must be back in queue 502 with pkey 52 and sequences 1,
        // 2 and 3 in this order.
        final long[] reverted = {40052L, 40053L, 40054L};
        for (int i = 0; i < reverted.length; i++) {
            final WorkInstruction wi = WorkInstruction.hydrate(reverted[i]);
            assertEquals(Long.valueOf(502), wi.getWiWorkQueue().getWqGkey());
            assertEquals(Long.valueOf(52), wi.getWiWqPkey());
            assertEquals(Long.valueOf(i + 1), wi.getWiSequence());
        }
    }

    @Test
    public void interleaveNeedsPlannedWorkInTheSecondQueue() throws Exception {
        // Queue 72900 is the one MORE_DATA saved with no work instructions, and the expected
        // message names it by that gkey.
        assertTrue(TerminalDataStart.post("queue/interleaveQueue", "queue1GKey=501&queue1PKey=51&queue2GKey=72900&queue2PKey=72900"
                + "&startWIGKey=40050&startWIPKey=1001&queue1Ratio=1&queue2Ratio=2")
                .endsWith("No work instructions found in the secondary barge's workQueue with WQGkey: 72900\"/>"));
    }
}
