/*
 * Abstract base for ASC scheduler simulation tests. In setUp it builds a
 * SimMoveUniverseProcessAgent and configures it from the constants below and the test's user
 * context. The simulation controller is looked up from the application context when the test
 * object is constructed, before setUp runs.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.portal.optimization.asc.AscSchedulerBaseTestCase;
import com.talbero.control.simulation.asc.SimMoveUniverseProcessAgent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

/**
 *  test base class
 *
 */
public abstract class AscSchedulerSimulationBaseTestCase extends AscSchedulerBaseTestCase {

    public AscSchedulerSimulationBaseTestCase(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        _simASCUserContext = getUserContext();

        _simMoveUniverseProcessAgent = new SimMoveUniverseProcessAgent("MoveUniverseProcessAgent", "MoveUniverseProcessAgent");
        _simMoveUniverseProcessAgent.setAttribute("NumberOfASCs", NUMBER_OF_ASCs);
        _simMoveUniverseProcessAgent.setAttribute("UserContext", _simASCUserContext);
        _simMoveUniverseProcessAgent.setAttribute("ASCSCanDoBothEndWork", Boolean.FALSE);
        _simMoveUniverseProcessAgent.setAttribute("RandomServiceTimes", Boolean.FALSE);
        _simMoveUniverseProcessAgent.setAttribute("TickInterval", SIMULATION_TICK_INTERVAL);
        _simMoveUniverseProcessAgent.setAttribute("DueDateInterval", DUE_DATE_INTERVAL);
        _simMoveUniverseProcessAgent.setAttribute("ShowStatPanel", Boolean.FALSE);
    }

    @Override
    protected void handleSnapshotEvent() {
        // not used
    }
    @Override
    protected void handleSolveStatusEvent(ISolveStatusEvent inStatusEvent) {
        // not used
    }

    /**
     * As a field initializer, this lookup runs when JUnit constructs the test. The
     * simulationController bean must therefore be available at that point, and a bean of another
     * type fails construction with ClassCastException.
     */
    protected ISimulationController _simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
    protected SimMoveUniverseProcessAgent _simMoveUniverseProcessAgent;
    protected UserContext _simASCUserContext;

    /**
     * These constants are shared by all subclasses and are copied into the agent's NumberOfASCs,
     * TickInterval and DueDateInterval attributes in setUp.
     */
    protected static final long NUMBER_OF_ASCs = 2;
    protected static final long SIMULATION_TICK_INTERVAL = 100;
    protected static final long DUE_DATE_INTERVAL = 60;


}
