/*
 * Builds the smallest simulation world in which the blocks agent can place a unit: one ASC whose
 * dispatched work instruction holds a move from bay 1 to bay 2 of block A1. The ASC, the work
 * instruction and the unit are linked only by the keys ASC1, WI1 and U1 across the world model's
 * per-agent maps, so each key must match between the map entry and the object that refers to it.
 * Interface collaborators are dynamic proxies that return fixed values chosen by method name.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.simulation.MapBackedSimulationWorldModel;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The ASC of a block that moves a unit within that block puts the unit into its destination cell.
 */
public class SimBlocksModelAgentTest {

    /**
     * A move from bay 1 to bay 2 of block A1, by the ASC of A1, fills the cell at bay 2.
     */
    @Test
    public void movesUnitWithinOneBlockToItsDestination() {
        final IAscWaypoint from = waypoint("W1", 1);
        final IAscWaypoint to = waypoint("W2", 2);
        final IAscUnit unit = proxy(IAscUnit.class, "getUfvGkey", "U1");
        final IAscMove move = proxy(IAscMove.class, "getStartWaypoint", from, "getEndWaypoint", to, "getUnit", unit);
        // The ASC's last known waypoint is the move's start, bay 1 of A1.
        final SimAsc asc = new SimAsc("ASC1", "ASC1", proxy(IAscWorker.class, "getLastKnownWaypoint", from));
        // Must equal the key of the work instruction put under WIsModelAgent below, or the ASC has
        // no move to carry out.
        asc.setDispatchWorkInstruction("WI1");

        final MapBackedSimulationWorldModel world = new MapBackedSimulationWorldModel();
        world.put("ASCsModelAgent", map("ASC1", asc));
        world.put("WIsModelAgent", map("WI1", new SimWorkInstruction(move)));
        // Keyed by U1, the same value the unit proxy returns from getUfvGkey.
        world.put("InventoryModelAgent", map("U1", new SimUnit(unit)));
        // Three bays, one cell and one tier, so the destination bay 2 lies inside the block.
        final SimAscBlock block = new SimAscBlock("A1",
                proxy(IAscBlock.class, "getNbrBays", 3, "getNbrCells", 1, "getNbrTiers", 1));

        new SimBlocksModelAgent("BlocksModelAgent", "BlocksModelAgent", map("A1", block)).insertOccupant("ASC1", world);

        // Bay 2, cell 1 and tier 1 are the coordinates of the move's end waypoint.
        assertEquals("U1", block.getOccupantAt(2, 1, 1));
    }

    /**
     * Every waypoint lies in block A1 at cell 1 and tier 1 with no TZ association, so only the bay
     * differs.
     */
    private static IAscWaypoint waypoint(final String inGkey, final int inBay) {
        final IAscCoordinates coordinates = proxy(IAscCoordinates.class, "getTzAssociation", TZBlockAssociationEnum.NONE,
                "getBlockName", "A1", "getBayIndex", inBay, "getCellIndex", 1, "getTierIndex", 1);
        return proxy(IAscWaypoint.class, "getGkey", inGkey, "getCoordinates", coordinates);
    }

    private static HashMap<Serializable, Object> map(final Serializable inKey, final Object inValue) {
        final HashMap<Serializable, Object> map = new HashMap<>();
        map.put(inKey, inValue);
        return map;
    }

    /**
     * Answers are name/value pairs, so an odd count throws at the last pair, and call arguments
     * are ignored. Any unlisted method returns null, which the proxy mechanism turns into a
     * NullPointerException for primitive results, hashCode included, so these proxies must not be
     * used as hash keys.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> inType, final Object... inAnswers) {
        final Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < inAnswers.length; i += 2) {
            answers.put((String) inAnswers[i], inAnswers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(inType.getClassLoader(), new Class<?>[]{inType},
                (inProxy, inMethod, inArgs) -> answers.get(inMethod.getName()));
    }
}
