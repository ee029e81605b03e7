/*
 * Checks how the scheduler's input model shows a single load move after it has been read back from
 * a POW, with one scenario per test. Each test builds a one-move model with QcModelBuilder, writes
 * it to the database, runs the QC scheduler on the returned POW gkey and inspects getInputModel().
 * A move added without an arrival must still come back with a transport arrival in the
 * HAS_NOT_ARRIVED_YET state and no arrival WA gkey. A move added with an arrival must keep its WA
 * gkey, and the transfer-zone case must also keep its arrival time. In every test the EMT set on
 * the builder must survive the round trip.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for ensuring the proper state of an IQcModel is modelled when reading a POW which contains
 * a single load move.
 */
public class LoadMoveTransportWaComponentSaTestSuite extends BaseQcSchedulerTestCase {

    /**
     * The name selects which test method the test framework runs for this instance.
     */
    public LoadMoveTransportWaComponentSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * No arrival is added here, so the arrival read back is expected to carry no WA reference.
     */
    public void testLoadThroughPlatformNoAgvWa() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove origMove = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEmt(240);
        // The returned gkey identifies the POW that the scheduler run below reads back.
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbResults = runQcSchedulerForPow(powGkey).getInputModel();
        // Exactly one move is expected, so Iterables.get at index 0 is the move that was added.
        assertEquals("unexpected number of moves", 1, dbResults.getMoves().size());
        IQcMove move = Iterables.get(dbResults.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.LOAD_THROUGH_PLATFORM, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        // Even without a WA the move must carry an arrival, and its state must be
        // HAS_NOT_ARRIVED_YET.
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());

        // A null WA gkey shows that the arrival is not tied to any work assignment.
        assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
    }

    public void testDirectLoadNoAgvWa() throws Exception {
        // Same checks as the platform case, but for DIRECT_LOAD on a single-trolley model.
        QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
        IQcMove origMove = builder.addMove(QcMoveFlow.DIRECT_LOAD);
        builder.withEmt(240);
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbResults = runQcSchedulerForPow(powGkey).getInputModel();
        assertEquals("unexpected number of moves", 1, dbResults.getMoves().size());
        IQcMove move = Iterables.get(dbResults.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());

        assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
    }

    /**
     * addMoveWithArrival gives the move its own arrival, so the arrival read back is compared with
     * the builder's WA gkey instead of being expected to be null.
     */
    public void testDirectLoadAgvHasBeenDispatched() throws Exception {
        QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();
        // Offset 30 is paired with HAS_NOT_ARRIVED_YET, and the state read back must be that same
        // state.
        IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withEmt(180);
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
        assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
        IQcMove move = Iterables.get(dbModel.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
        assertEquals("unexpected transport wa gkey " + move, builderMove.getTransportArrival().getArrivalWaGkey(),
                     move.getTransportArrival().getArrivalWaGkey());
    }

    /**
     * Repeats the no-WA case with the transport kind set to ITV instead of the builder default.
     */
    public void testLoadWithNonAutomatedTransportNoAhtWa() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove origMove = builder.addMove(QcMoveFlow.DIRECT_LOAD);
        // withEmt returns the builder, so the transport kind can be chained onto the same call.
        builder.withEmt(240).withTransportKind(CheKindEnum.ITV);
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbResults = runQcSchedulerForPow(powGkey).getInputModel();
        assertEquals("unexpected number of moves", 1, dbResults.getMoves().size());
        IQcMove move = Iterables.get(dbResults.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", origMove.getEmt(), move.getEmt());

        assertNull("arrival should not reference AGV WA: " + move, move.getTransportArrival().getArrivalWaGkey());
    }

    /**
     * ITV counterpart of the dispatched case, in which the builder's WA gkey must carry through
     * unchanged.
     */
    public void testLoadWithNonAutomatedTransportWaBeenDispatched() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withEmt(180).withTransportKind(CheKindEnum.ITV);
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
        assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
        IQcMove move = Iterables.get(dbModel.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
        assertEquals("unexpected transport wa gkey " + move, builderMove.getTransportArrival().getArrivalWaGkey(),
                     move.getTransportArrival().getArrivalWaGkey());
    }

    /**
     * The only test that also compares arrival times, because here the transport is already in the
     * transfer zone.
     */
    public void testLoadWithNonAutomatedTransportInTz() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        // A negative offset is paired with IN_TRANSFER_ZONE, unlike the 30 used with
        // HAS_NOT_ARRIVED_YET. The state read back must be IN_TRANSFER_ZONE, not the
        // HAS_NOT_ARRIVED_YET seen in the other tests.
        IQcMove builderMove = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -30, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(10).withTransportKind(CheKindEnum.ITV);
        Long powGkey = writeModelToDatabase(builder);

        IQcModel dbModel = runQcSchedulerForPow(powGkey).getInputModel();
        assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
        IQcMove move = Iterables.get(dbModel.getMoves(), 0);
        assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, move.getMoveFlow());

        assertNotNull("move should have a transport", move.getTransportArrival());
        assertEquals("unexpected arrival state", ITransportArrival.ArrivalState.IN_TRANSFER_ZONE, move.getTransportArrival().getArrivalState());

        assertEquals("incorrect emt", builderMove.getEmt(), move.getEmt());
        assertEquals("unexpected transport wa gkey " + move, builderMove.getTransportArrival().getArrivalWaGkey(),
                     move.getTransportArrival().getArrivalWaGkey());

        // assertEquals on the two dates requires the arrival time read back to match the builder's
        // time exactly.
        assertEquals("incorrect arrival time: " + move, builderMove.getTransportArrival().getArrivalTime(),
                     move.getTransportArrival().getArrivalTime());
    }
}
