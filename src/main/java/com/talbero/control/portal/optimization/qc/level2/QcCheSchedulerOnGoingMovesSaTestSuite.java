/*
 * Builds single-move quay crane scheduling models in which the move is already in progress, stores
 * each model in the database, and runs the scheduler on it. Each test picks one move flow and one
 * move state and passes them to getBuilder, which validates the pair, adds one move and marks it
 * ongoing. getBuilder also records the arrival state and the move on the base test case. The test
 * then writes the builder's model to get a key, and runs the scheduler for that key. The calls
 * have to come in that order, because each step uses the result of the step before it.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import org.apache.log4j.Logger;

/**
 * Covers 19 flow and state pairs, each its own test method. The pairs per flow are: four states
 * for DSCH_THROUGH_PLATFORM and LOAD_THROUGH_PLATFORM, three for DSCH_FROM_PLATFORM and
 * LOAD_TO_PLATFORM, two for DSCH_TO_PLATFORM and DIRECT_DSCH, and one for DIRECT_LOAD.
 */
public class QcCheSchedulerOnGoingMovesSaTestSuite extends BaseQcSchedulerOnGoingMovesTestCase {


	/**
	 * Hands the test name straight to the base test case, which may throw during its own setup.
	 */
	public QcCheSchedulerOnGoingMovesSaTestSuite(String inStr) throws Exception{
		super(inStr);
	}

	/**
	 * Every test in this class follows the same four steps: choose a flow and a state, build,
	 * persist, and run. No assertion follows in this class, so a test here fails only when one of
	 * those calls throws.
	 */
	public void testOnGoingMovesDischargeThroughPlatformMain() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.MAIN;

        // The builder is stored in the shared _builder field as well as passed on. getBuilder must
        // come first because it also sets the arrival state and the original move on the base
        // class.
        _builder = getBuilder(moveFlow, moveState);
        // The key returned for the written model is the only link between the stored model and the
        // scheduler run that follows.
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        // The results model is fetched and its value is not kept.
        qcSchedulerTestResults.getResultsModel();

	}

    public void testOnGoingMovesDischargeThroughPlatformPlatform() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.PLATFORM;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

	}

    public void testOnGoingMovesDischargeThroughPlatformPortal() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.PORTAL;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

	}

    public void testOnGoingMovesDischargeThroughPlatformTZ() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

	}

	/**
	 * The to-platform discharge flow is tested only in the MAIN and PLATFORM states.
	 */
	public void testOnGoingMovesDischargeToPlatformMain() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_TO_PLATFORM;
        QcMoveState moveState = QcMoveState.MAIN;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

	}

	public void testOnGoingMovesDischargeToPlatformPlatfrom() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_TO_PLATFORM;
        QcMoveState moveState = QcMoveState.PLATFORM;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	/**
	 * Direct discharge is tested only in the MAIN and TZ states.
	 */
	public void testOnGoingMovesDirectDischargeMain() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DIRECT_DSCH;
        QcMoveState moveState = QcMoveState.MAIN;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	public void testOnGoingMovesDirectDischargeTZ() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DIRECT_DSCH;
        QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	/**
	 * Discharge from platform is tested in the PLATFORM, PORTAL and TZ states, but not in MAIN.
	 */
	public void testOnGoingMovesDischargeFromPlatformPlatform() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_FROM_PLATFORM;
        QcMoveState moveState = QcMoveState.PLATFORM;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

	public void testOnGoingMovesDischargeFromPlatformPortal() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_FROM_PLATFORM;
        QcMoveState moveState = QcMoveState.PORTAL;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

	public void testOnGoingMovesDischargeFromPlatformTZ() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_FROM_PLATFORM;
        QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	/**
	 * Load through platform is the only load flow tested in all four states: TZ, PORTAL, PLATFORM
	 * and MAIN.
	 */
	public void testOnGoingMovesLoadThroughPlatformTz() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	public void testOnGoingMovesLoadThroughPlatformPortal() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.PORTAL;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();	
	}

	public void testOnGoingMovesLoadThroughPlatformPlf() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.PLATFORM;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
	}

	public void testOnGoingMovesLoadThroughPlatformMain() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        QcMoveState moveState = QcMoveState.MAIN;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);

        qcSchedulerTestResults.getResultsModel();	
	}

	/**
	 * Direct load has a single case, the TZ state.
	 */
	public void testOnGoingMovesDirectLoadTz() throws Exception {
        QcMoveFlow moveFlow = QcMoveFlow.DIRECT_LOAD;
        QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();	
	}

	/**
	 * Load to platform is tested in the TZ, PORTAL and PLATFORM states, but not in MAIN.
	 */
	public void testOnGoingMovesLoadToPlatformTz() throws Exception {
		QcMoveFlow moveFlow = QcMoveFlow.LOAD_TO_PLATFORM;
		QcMoveState moveState = QcMoveState.TZ;

        _builder = getBuilder(moveFlow, moveState);
		Long powGkey = writeModelToDatabase(_builder);
		QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
		qcSchedulerTestResults.getResultsModel();
	}

	public void testOnGoingMovesLoadToPlatformPortal() throws Exception {
		QcMoveFlow moveFlow = QcMoveFlow.LOAD_TO_PLATFORM;
		QcMoveState moveState = QcMoveState.PORTAL;

        _builder = getBuilder(moveFlow, moveState);
		Long powGkey = writeModelToDatabase(_builder);
		QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
		qcSchedulerTestResults.getResultsModel();
	}

	public void testOnGoingMovesLoadToPlatformPlf() throws Exception {
		QcMoveFlow moveFlow = QcMoveFlow.LOAD_TO_PLATFORM;
		QcMoveState moveState = QcMoveState.PLATFORM;

        _builder = getBuilder(moveFlow, moveState);
		Long powGkey = writeModelToDatabase(_builder);
		QcSchedulerTestResults qcSchedulerTestResults =  runQcSchedulerForPow(powGkey);
		qcSchedulerTestResults.getResultsModel();
	}

	/**
	 * Returns a builder holding exactly one move of the given flow, made ongoing in the given
	 * state. As a side effect it sets the arrival state and the original move on the base test
	 * case, so the base class must not read either before this method runs.
	 */
	private QcModelBuilder getBuilder(QcMoveFlow inFlow, QcMoveState inState) throws Exception {
		// Validation runs before anything is built or set. If it throws, the arrival state and the
		// original move keep their previous values.
		validateFlowAndState(inFlow, inState);
        QcModelBuilder retVal = new QcModelBuilder();
		// Every test uses the same arrival state, IN_TRANSFER_ZONE. It is recorded on the base
		// class whether or not this move gets an arrival.
		ITransportArrival.ArrivalState arrivalState = ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;
		setArrivalState(arrivalState);
		// The branch depends on the flow, not on inState. For example, the DSCH_FROM_PLATFORM
		// tests in the PORTAL and TZ states both take the same branch, because only the flow is
		// checked for TZ.
		if (inFlow.contains(QcMoveState.TZ)) {
			retVal.addMoveWithArrival(inFlow, -100, arrivalState);
		} else {
			retVal.addMove(inFlow);
		}
		// The move is marked ongoing only after it has been added. The same -100 value passed with
		// the arrival is used here too.
		retVal.asOngoingMove(inState, -100);
        // The last move is read only after the move has been added and marked ongoing, and it is
        // recorded on the base class as the original move.
        setOrigMove(retVal.lastMove());
		return retVal;
	}

	/**
	 * A class-scoped log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(QcCheSchedulerOnGoingMovesSaTestSuite.class);
}
