/*
 * Starts on the example data and checks two effects of the start itself, without any HTTP call.
 * The first is the set of work queues stored for yard gkey 4, read through a domain query. The
 * second is the crane slots loaded for POW 73010, which are polled because loading finishes on
 * other threads.
 */
package com.talbero.control.rest.resources;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start's parts that reach the host on the example data: the crane slot occupant service loads the crane slots
 * of the yard's active quay crane, and the work-queue post-initializer creates the yard's queues under its lock.
 */
public class StartPartsOnTerminalDataTest {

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
    public void startLoadsTheCraneSlotsAndCreatesTheYardsWorkQueues() throws Exception {
        final Set<String> queues = new TreeSet<>();
        // Every stored WorkQueue is read and then filtered in memory. The TreeSet keeps the names
        // sorted for the failure message, and containsAll allows further queues to exist.
        for (Object wq : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"))) {
            // The yard gkey is compared through Long.equals, not with ==, so boxed values are
            // compared by value.
            if (Long.valueOf(4L).equals(((WorkQueue) wq).getWqYard().getYrdGkey())) {
                queues.add(((WorkQueue) wq).getWqName());
            }
        }
        assertTrue(queues.toString(), queues.containsAll(Arrays.asList("BACKGROUND", "TRANSFER", "YRD1-PURGATORY")));

        // the crane slots are loaded in the loader's own threads
        final ICraneInventoryManager slots = (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
        List<CraneSlotOccupant> trolley = slots.findByPowAndSlotType(73010L, CraneSlotTypeEnum.MainTrolley);
        // Polls up to 100 times at 100 ms, about 10 seconds in all, and stops as soon as 9
        // main-trolley slots are present. The assert below still fails if loading has not finished
        // by then.
        for (int wait = 0; wait < 100 && trolley.size() < 9; wait++) {
            Thread.sleep(100L);
            trolley = slots.findByPowAndSlotType(73010L, CraneSlotTypeEnum.MainTrolley);
        }
        assertEquals(9, trolley.size());
        // The QC01 waterside spreader position is looked up by ops position id. It must belong to
        // the same POW, and its linked positions form one comma-separated string in a fixed order.
        final CraneSlotOccupant waterside = slots.findByOpsPosId("QCSPREADER.QC01.M.WS.H");
        assertEquals(Long.valueOf(73010L), waterside.getCsoPowGkey());
        assertEquals("QCSPREADER.QC01.M.WS.C,QCSPREADER.QC01.M.C.H,QCSPREADER.QC01.M.C.L,QCSPREADER.QC01.M.C.C",
                     waterside.getCsoLinkedPositions());
    }
}
