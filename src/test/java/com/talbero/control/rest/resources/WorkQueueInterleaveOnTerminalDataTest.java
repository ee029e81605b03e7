package com.talbero.control.rest.resources;

import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Interleaving two stored queues through the running start, as far as it gets before the host's code extensions, then
 * reverting a work instruction interleaved into the first queue to its queue and sequence before the interleave.
 */
public class WorkQueueInterleaveOnTerminalDataTest {

    private static final String SECOND_QUEUE = String.join("\n",
            "def wq2 = new WorkQueue(wqGkey: 502L, wqPkey: 52L, wqName: 'VSL01-LOAD2', wqType: WqTypeEnum.LOAD, wqYard: yard)",
            "def unit = new Unit(unitGkey: 41053L, unitId: 'MSCU1000003', unitComplex: cpx, unitEquipment: com.talbero.argo.business.reference.Container.findOrCreateContainer('MSCU1000003', null))",
            "def ufv = new UnitFacilityVisit(ufvGkey: 42053L, ufvUnit: unit, ufvFacility: fcy)",
            "unit.unitActiveUfvNowActive = ufv",
            "def wi = new WorkInstruction(wiGkey: 40053L, wiPkey: 1003L, wiSequence: 3L, wiWorkQueue: wq, wiWqPkey: 51L, wiUfv: ufv,",
            "        wiMoveStage: WiMoveStageEnum.PLANNED, wiEcStateDispatch: false, wiEcStateItvDispatch: false)",
            "wq.wqFirstRelatedShift = new WorkShift(workshiftStartTime: new Date(System.currentTimeMillis() - 3600000L), workshiftDuration: 28800000L)",
            "def event = new com.talbero.services.business.event.Event(evntEventType: new com.talbero.services.business.rules.EventType(evnttypeId: 'UNIT_PROPERTY_UPDATE'), evntAppliedToClass: unit.logicalEntityType,",
            "        evntAppliedToPrimaryKey: unit.unitGkey, evntAppliedDate: new Date(), evntNote: 'Interleaving work instructions event')",
            "event.evntFieldChanges = [new com.talbero.services.business.event.EventFieldChange(evntfcMetafieldId: 'wiSequence', evntfcPrevVal: '1', evntfcNewVal: '3'),",
            "        new com.talbero.services.business.event.EventFieldChange(evntfcMetafieldId: 'wiWqPkey', evntfcPrevVal: '52', evntfcNewVal: '51')] as Set",
            "[wq2, unit, ufv, wi, event].each { hibernateApi.save(it) }");

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        _start = TerminalDataStart.start(SECOND_QUEUE);
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void interleaveNeedsPlannedWorkInTheSecondQueueThenRevertRestoresAnInterleavedWi() throws Exception {
        assertTrue(TerminalDataStart.post("queue/interleaveQueue", "queue1GKey=501&queue1PKey=51&queue2GKey=502&queue2PKey=52"
                + "&startWIGKey=40050&startWIPKey=1001&queue1Ratio=2&queue2Ratio=1")
                .endsWith("No work instructions found in the secondary barge's workQueue with WQGkey: 502\"/>"));

        assertTrue(TerminalDataStart.post("queue/revertInterleavedWorkQueue", "queue1GKey=501&queue1PKey=51&startWIGKey=40053&startWIPKey=1003")
                .endsWith("value=\"NONE\"/>"));
        final WorkInstruction reverted = WorkInstruction.hydrate(40053L);
        assertEquals(Long.valueOf(502), reverted.getWiWorkQueue().getWqGkey());
        assertEquals(Long.valueOf(52), reverted.getWiWqPkey());
        assertEquals(Long.valueOf(1), reverted.getWiSequence());
        assertEquals(Long.valueOf(2), WorkInstruction.hydrate(40051L).getWiSequence());
    }
}
