/*
 * Checks the distance-based socket calculator against models read from the database for several
 * ASC blocks. Each model is passed to init, and the socket count and every waypoint's socket are
 * checked against the block layout. A second test clears a model's waypoints before init and
 * expects socket lookup to fail. setUp must load the block keys before either test runs.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DistanceBasedSocketCalculatorSaTestSuite extends BaseAscDataTestCase {
    public DistanceBasedSocketCalculatorSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
        // Both tests depend on this list; the empty-model test uses its first entry, so at least
        // one block is needed.
        _blocks = loadMultipleAscBlocks();
    }

    public void testDistanceBasedCalculator() throws Exception {

        for (Serializable blockGkey : _blocks) {
            IAscModel model = readAscidModelFromDatabase(blockGkey);
            DistanceBasedSocketCalculator calc = new DistanceBasedSocketCalculator();
            // init must come before any socket query, because it fixes the minimum bay, the
            // spacing and the orientation.
            calc.init(model, getAscidConfigProvider());

            int socketCount = calc.getSocketCount();
            assertTrue("socket count must be greater than zero", socketCount > 0);

            int bayCount = 0;
            for (IAscBlock b : model.getASCLayout().getBlocks()) {
                bayCount += b.getNbrBays();
            }
            // The total is summed across all blocks, and the check is strictly less than that
            // total.
            assertTrue("should not have more sockets than bays", socketCount < bayCount);

            for (IAscWaypoint p : model.getWaypoints()) {
                int mySocket = calc.getSocketFor(p);
                assertTrue("socket index must be greater than 0", mySocket > 0);
                // The range is 1 to the count inclusive, which covers the ROWLOW and ROWHIGH
                // transfer zone waypoints that may sit in the first or last socket.
                assertTrue("socket index must be less than or equal to socket count", mySocket <= socketCount);
            }
            Collection<IAscWaypoint> waypoints = AscTestUtils.getSortedWaypoints(model);
            AscTestUtils.printWaypointCoordinates(waypoints);
        }
    }

    public void testWithNoWaypoints() throws Exception {
        Serializable blockGkey = _blocks.get(0);
        IAscModel model = readAscidModelFromDatabase(blockGkey);
        new AscModelAssertions(model).doAssert();
        // Save one of the waypoints from the model for later
        IAscWaypoint myWaypoint = model.getWaypoints().iterator().next();
        // The waypoint is taken before the clear, so it is a real waypoint, while init is expected
        // to see an empty collection.
        model.getWaypoints().clear();

        DistanceBasedSocketCalculator calculator = new DistanceBasedSocketCalculator();
        calculator.init(model, getAscidConfigProvider());
        try {
            // shouldn't work, should throw exception
            calculator.getSocketFor(myWaypoint);
            // Reached only if getSocketFor returns normally. The catch accepts only
            // IllegalStateException, so any other exception fails the test.
            fail("should have thrown exception");
        } catch (IllegalStateException ex) {
            // SUCCESS
        }
    }

    private List<Serializable> _blocks;
    private static final Logger LOGGER = Logger.getLogger(DistanceBasedSocketCalculatorSaTestSuite.class);
}
