package com.talbero.control.portal.optimization.carmg;

import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.AscCalculatorAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

/**
 * Provides assertion tests for a {@link IAscCalculator}.
 */
public class CarmgCalculatorAssertions extends AscCalculatorAssertions {
    /**
     * Creates a new instance that tests the specified CA model and the {@link IAscCalculatorProvider} referenced by the model.
     *
     * @param inSnapshot
     *            a problem snapshot instance
     */
    public CarmgCalculatorAssertions(final IAscProblemSnapshot inSnapshot) {
        super(inSnapshot);
    }

    /**
     * Validates requirements for the socket calculator.
     */
    @Override
    public void validateSocketCalculator() {
        // Checked first so that the cast and lookup below cannot fail on a missing or wrongly
        // typed calculator.
        assertTrue("cannot locate socket calculator", _calculators.containsCalculator(ISocketCalculator.NAME_KEY, ISocketCalculator.class));

        final ISocketCalculator socketCalculator = (ISocketCalculator) _calculators.getByName(ISocketCalculator.NAME_KEY);
        final int socketCount = socketCalculator.getSocketCount();

        for (final IAscWaypoint p : _model.getWaypoints()) {

            final int mySocket = socketCalculator.getSocketFor(p);

            // Sockets are numbered from 1, so zero or a negative value means the waypoint fell
            // below the computed range.
            assertTrue("socket must be greater than zero", mySocket > 0);
            assertTrue("socket must be less than or equal to socket count", mySocket <= socketCount);
        }

        // Only when there are waypoints and several workers must there be two or more sockets. A
        // model with no waypoints or a single worker may report fewer.
        if (!_model.getWaypoints().isEmpty() && _model.getWorkers().size() > 1) {
            assertTrue("there must be more than one socket", socketCount > 1);
        }
    }

    /**
     * Validates requirements for the collision calculator.
     * <p>
     * Note that this method overrides the default behavior and returns without performing any assertions.
     */
    @Override
    protected void validateImminentCollisionCalculator() {
    }

}
