/*
 * Builds one move at the CANDIDATE horizon in an IndexSet and wraps that set in a proxy IAscModel.
 * The model is put in a map under block A1 and handed to the agent with an ASC_RUN_SCHEDULER event
 * at time 30. The test then checks the first returned flag, that the move became IMMINENT, and
 * that it got a transport interchange time.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.optimization.portal.simulation.MapBackedSimulationWorldModel;
import com.talbero.optimization.portal.simulation.SimulationEvent;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A scheduler event in an ASC-only simulation promotes the block's unassigned moves to imminent.
 */
public class SimMoveListModelAgentTest {

    @Test
    public void promotesAnUnassignedCandidateMoveToImminent() {
        final BasicAscMove move = new BasicAscMove(1L, "M1");
        move.setTimeHorizon(ControlAscTimeHorizonEnum.CANDIDATE);
        final IndexSet<IAscMove> moves = new IndexSet<>();
        moves.add(move);
        // The proxy answers getMoves with the set, getSnapshotTime with the epoch date and
        // getBlockName with "A1". Every other method returns null, so the agent calling any other
        // method that returns a primitive would throw a NullPointerException.
        final IAscModel model = (IAscModel) Proxy.newProxyInstance(IAscModel.class.getClassLoader(), new Class<?>[]{IAscModel.class},
                (inProxy, inMethod, inArgs) -> "getMoves".equals(inMethod.getName()) ? moves
                        : "getSnapshotTime".equals(inMethod.getName()) ? new Date(0L) : "getBlockName".equals(inMethod.getName()) ? "A1" : null);
        // The map key "A1" matches the block name the proxy reports.
        final NavigableMap<Serializable, IAscModel> modelMap = new TreeMap<>();
        modelMap.put("A1", model);

        final boolean[] runScheduler = new SimMoveListModelAgent("MoveListModelAgent", "MoveListModelAgent", new HashMap<>())
                .scheduleEvent(modelMap, new SimulationEvent(30L, "ASC_RUN_SCHEDULER"), new MapBackedSimulationWorldModel());

        // Only the first element of the returned array is checked.
        assertTrue(runScheduler[0]);
        assertEquals(ControlAscTimeHorizonEnum.IMMINENT, move.getTimeHorizon());
        // Only that an interchange time was set is checked, not its value.
        assertNotNull(move.getTransportInterchangeTime());
    }
}
