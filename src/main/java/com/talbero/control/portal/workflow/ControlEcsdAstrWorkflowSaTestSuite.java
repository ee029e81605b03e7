/*
 * Drives a BPMN move workflow for a single automated straddle carrier with scripted bus events,
 * and checks how the work assignment status and the carrier's job step state respond. Each test
 * first calls createWiAndWa to build a fresh unit, a planned yard move and a work assignment, and
 * to store their keys in _data. It then launches the workflow from an event map built from the
 * assignment gkey and unit id, and publishes lift, ground, completion, abort or reset events in a
 * chosen order. After each event it asserts the status pair and the events the workflow still
 * awaits. A separate test checks that launching the workflow depends on a license feature.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.license.LicensingTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Contains test cases for the Kalmar eAI AutoStrad move workflow for a single AutoStrad.
 */
public class ControlEcsdAstrWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
	/**
	 * The constructor sets this logger to DEBUG, so creating any instance of the suite raises the
	 * level for this class's logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ControlEcsdAstrWorkflowSaTestSuite.class);

	/**
	 * Error text sent with abort and reset events. Each test compares the assignment's stored
	 * error detail with this text, which shows whether the workflow kept the event's text or wrote
	 * its own fixed text.
	 */
	private static final String TEST_ABORT_CANCEL_MSG = "WA aborted or canceled by the test";
	
	/**
	 * inS is passed unchanged to the base constructor; the only extra step is raising the log
	 * level.
	 */
	public ControlEcsdAstrWorkflowSaTestSuite(String inS) {
		super(inS);
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
        super.setUp();
		// The base setup runs first, and then move completion is switched on for every test in the
		// suite.
		turnOnN4MoveCompletion();

		// Always start each test with a pure yard.
		sessionForYard1111().invokeRunnable(() -> {
			// Runs inside the yard 1111 session, and throwIfError rethrows any failure here so
			// that setUp fails rather than leaving a half-purged yard.
			ControlTestUtils.purgeMovesAndHistory();
			// The logical block is keyed by the FDEC purpose's own key. createWiAndWa plans each
			// carry move to "FDEC", so this block must exist before any test runs.
			YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.FDEC.getKey(), YardBlockPurposeEnum.FDEC);
		}).throwIfError();
    }

	//1. Regular move
	public void testRegularMove() throws Exception {
		// Must come first: it fills _data, and every later call reads the assignment gkey, unit id
		// or CHE gkey from _data.
		createWiAndWa();

		// Before launch the assignment has no status yet (UNKNOWN) and the carrier is IDLE.
		assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

		// The same map is reused for every event in this test, so each event targets the same
		// assignment and unit.
		Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
		// Launch is asserted by the workflow name it returns, so renaming the BPMN process breaks
		// every test here.
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
		// Launch alone accepts the assignment and sends the carrier empty to the row.
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
		// Lift and ground are both awaited from the start; the ground-without-lift test relies on
		// this.
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		// A lift changes only the job step, to LADENTOROW; the status stays ACCEPTED.
		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		// A ground returns the carrier to IDLE but does not finish the assignment, so the status
		// is still ACCEPTED.
		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
		// From here the completion event is what ends the workflow; lift and ground listeners stay
		// open alongside it.
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED);
		assertWorkflowIsActive();

		// Completion changes only the status, to COMPLETED; the job step keeps the value the last
		// ground set.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertWorkflowIsComplete();
	}

	//2. There can be multiple tier move actions, lifting and grounding can happen multiple times.
	public void testMultipleLiftGroundCycles() throws Exception {
		// The setup is the same as the regular move; only the number of lift and ground cycles
		// differs.
		createWiAndWa();

		assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

		Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
		// A second lift after grounding moves the CHE to LADENTOROW again, as every lift does.
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		// After the second ground the workflow still listens for lift and ground, so the shown
		// cycles do not close it; only completion ends it.
		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED);
		assertWorkflowIsActive();

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
		assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertWorkflowIsComplete();
	}

	//3. Job order completed just after start of workflow
    public void testCompletionBeforeLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        // Completion is already awaited before any lift, so a job can end without the carrier
        // touching the container.
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED);
        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // The job step stays EMPTYTOROW because completion never rewrites it; this pairs COMPLETED
        // with EMPTYTOROW.
        assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.EMPTYTOROW);
        assertWorkflowIsComplete();
    }

	//4. Job order is completed without any container grounding action being received.
    public void testCompletionAfterLiftAndNoGround() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED);
        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // The carrier is left LADENTOROW, since no ground arrived after the lift and completion
        // does not reset the step.
        assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.LADENTOROW);
        assertWorkflowIsComplete();
    }

	//5. Unit is grounded without having lifted the container.
    public void testGroundWithoutLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);

		//Container has not been lifted but grounding event comes out of sequence
        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED);
        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
    }

	//6-I. Abort Event Immediately Received at the Start of Execution
    public void testAbortBeforeLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        // Abort is awaited from launch, together with lift and ground.
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        // Abort sets ABORTED and leaves the job step where launch or the last event put it.
        assertCarryWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
		// The gkey is read back from the event map under WORKASSIGNMENT_GKEY; the cast needs it to
		// be a Long. The expected detail is a fixed text written by the workflow, not one taken
		// from the map.
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), "Aborted by ECS");
        assertWorkflowIsComplete();
    }

	//6-II. Abort Event Received During Execution (After Container Lifted)
    public void testAbortAfterLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);


        // A separate map carries the test's error text but no unit id, so the abort is not tied to
        // the unit.
        Map<MetafieldId, Serializable> testEventMap = handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, testEventMap);

        // The carrier keeps LADENTOROW, because abort changes only the status.
        assertCarryWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.LADENTOROW);
		// The event carried TEST_ABORT_CANCEL_MSG, yet the stored detail is the fixed abort text,
		// so abort discards any detail the event sends.
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), "Aborted by ECS");
        assertWorkflowIsComplete();
    }

	//6-III. Abort Event Received During Execution (After Container Lifted & Grounded)
    public void testAbortAfterLiftAndGround() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> testEventMap = handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, testEventMap);
        // The job step set by the ground stays IDLE after abort; only the status changes.
        assertCarryWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), "Aborted by ECS");
        assertWorkflowIsComplete();
    }

	//7-I. Hard reset of the CHE by the user before the container is lifted
    public void testHardCancelBeforeLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET);

        // Event distribution is switched on here because this reset goes through the business
        // facade, not publishEvent, and must reach the workflow by the event bus.
        EventBusTestUtils.setEventDistribution(true);
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The CHE is passed as its gkey in string form, taken from _data.getCarryCheGkey(), which
        // createWiAndWa stored.
        getControlBizFacade().resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(_data.getCarryCheGkey()), null, true);
        // Waits before reading state, since the reset reaches the workflow through the bus and not
        // in this call.
        sleep(2);

        // A hard reset rejects the assignment (REJECTED, not ABORTED) and keeps the IDLE step it
        // had before the lift.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		// This path sends no error detail, so the workflow writes its own fixed hard-reset text.
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), "CHE hard-reset by the user");
        assertWorkflowIsComplete();
    }

	//7-II. ECI_CHE_HARD_RESET is Received During Execution (After Container Lifted)
    public void testHardCancelAfterLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        // Here the hard reset is published directly with an error-detail map and skips the facade,
        // so no event-distribution switch or wait is needed.
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG));
        // The rejected assignment keeps LADENTOROW; the reset does not move the carrier's step
        // back to IDLE.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.LADENTOROW);
		// Unlike abort, a hard reset that carries an error detail stores that text as it is.
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), TEST_ABORT_CANCEL_MSG);
        assertWorkflowIsComplete();
    }

	//7-III. ECI_CHE_HARD_RESET is Received During Execution (After Container Lifted & Grounded)
    public void testHardCancelAfterLiftAndGround() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG));
        // The step stays IDLE, as set by the ground, and the status becomes REJECTED.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), TEST_ABORT_CANCEL_MSG);
        assertWorkflowIsComplete();
    }

    //8-I. ECI_CHE_RESET is Received During Execution (Before Container Lifted)
    public void testCancelBeforeLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_CHE_RESET);

        // This reset is sent with the unit map, which has no error detail, so the workflow falls
        // back to its own fixed cancel text.
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // A plain reset ends like a hard reset: REJECTED, with the job step unchanged.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), "Cancelled by N4");
        assertWorkflowIsComplete();
    }

    //8-II. ECI_CHE_RESET is Received During Execution (After Container Lifted)
    public void testCancelAfterLift() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);


        Map<MetafieldId, Serializable> testEventMap = handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG);
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, testEventMap);

        // After a lift the carrier stays LADENTOROW once the reset rejects the assignment.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.LADENTOROW);
		// The reset carried TEST_ABORT_CANCEL_MSG, and the stored detail is that text, not the
		// fixed cancel text seen when no detail is sent.
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), TEST_ABORT_CANCEL_MSG);
        assertWorkflowIsComplete();
    }

    //8-III. ECI_CHE_RESET is Received During Execution (After Container Lifted & Grounded)
    public void testCancelAfterLiftAndGround() throws Exception {
        createWiAndWa();

        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.EcsdAstrMove");
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.IDLE);


        Map<MetafieldId, Serializable> testEventMap = handlerInputMapWithErrorDetail(_data.getCarryWaGkey(), TEST_ABORT_CANCEL_MSG);
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, testEventMap);

        // The ground's IDLE step survives the reset; only the status becomes REJECTED.
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), TEST_ABORT_CANCEL_MSG);
        assertWorkflowIsComplete();
    }

	/**
	 * Builds all fixtures inside one yard 1111 session and rethrows any error as a BizViolation or
	 * runtime failure. On return _data holds the carrier gkey and the carry assignment gkey that
	 * the tests read.
	 */
	private void createWiAndWa() throws BizViolation {
		sessionForYard1111().invokeRunnable(() ->
		{
			// _data is replaced on every call, so keys from an earlier test never reach the next
			// one.
			_data = TlsIntrablockJobTestData.getTestData();
			// The pool and carrier are found or created, so repeated runs reuse them rather than
			// adding duplicates.
			ChePool chePool = ControlTestUtils.findOrCreateChePool("ASTR_POOL");
			Che astr = ControlTestUtils.findOrCreateChe(_data.getCarryCheName(), CheKindEnum.SC, chePool, null);
			// The carrier is flagged as automated on every call, including when an existing
			// carrier was found.
			astr.setCheIsAutomated(Boolean.TRUE);
			_data.setCarryCheGkey(astr.getCheGkey());

			// The unit is purged before it is created, so a unit left by an earlier run cannot
			// clash with the new yard visit.
			ControlTestUtils.purgeUnit(_data.getUnitId());
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(_data.getUnitId(), "2200", "EQPC");
			// The move is planned to the FDEC block that setUp makes sure exists.
			WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(uyv, "FDEC");
			// The assignment is created as dispatched for the carrier by name with the current
			// time, using the work instruction gkey. The three trailing nulls leave the remaining
			// options unset.
			WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(_data.getCarryCheName(),
							new Date(), carryWi.getWiGkey(), null, null, null);
			// The assignment gkey stored here is what every event map and state assertion in the
			// tests is keyed on.
			_data.setCarryWaGkey(wa.getWorkassignmentGkey());

		}).throwIfError();
	}

	/**
	 * Confirm that the workflow is created when the move is published only if the KALMAR_EAI_AUTOSTRAD license is enabled.
	 * The license is reverted to 'dev' at the end of the test.
	 */
	public void testWorkflowCreatedOnlyWithAutoStradLicense() throws Exception {
		// The try/finally restores the dev license even when an assertion fails, so later tests do
		// not run under the reduced license.
		try {
			// The fixtures are built under the license in force before the swap.
			createWiAndWa();
			Map<MetafieldId, Serializable> eventMap = handlerInputMapWithUnit(_data.getCarryWaGkey(), _data.getUnitId());

			// The forced license lists AUTOMATION and WORKFLOW only, without the AutoStrad feature
			// that the next assertion expects to be off.
			LicensingTestUtils.forceUpdateLicense(UserContextUtils.getSystemUserContext(),
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
											"<license>" +
											"  <licensee>UnitTesters, Inc.</licensee>" +
											"  <email>info@licensee.example</email>" +
											"  <phone>800-555-0100</phone>" +
											"  <product>N4 Marine</product>" +
											"  <feature name=\"AUTOMATION\" expires=\"NEVER\" />" +
											"  <feature name=\"WORKFLOW\" expires=\"NEVER\" />" +
											"  <scopeName1>OPR1</scopeName1>" +
											"  <scopeName2>CPX11</scopeName2>" +
											"  <scopeName3>FCY111</scopeName3>" +
											"  <buildNumber>1.8.1</buildNumber>" +
											"</license>");

			// The feature check runs inside the yard 1111 session, and throwIfError turns a failed
			// assertion there into a test failure.
			sessionForYard1111().invokeRunnable(() -> assertFalse("KALMAR_EAI_AUTOSTRAD license is enabled", ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled())).throwIfError();
			// Publishing DB_ENTITY_CREATED with the returning form gives back the name of the
			// workflow it launched, or "<no_new_wf>" when it launched none.
			String workflowName = publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, true, null);
			assertEquals("Workflow wrongly created", "<no_new_wf>", workflowName);

			// Reverting to the dev license turns the feature back on, and the same event must then
			// launch the EcsdAstrMove workflow.
			LicensingTestUtils.revertSystemToDevLicense();
			sessionForYard1111().invokeRunnable(() -> assertTrue("KALMAR_EAI_AUTOSTRAD license is not enabled", ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled())).throwIfError();
			workflowName = publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, true, null);
			assertEquals("com.talbero.control.business.bpmn.EcsdAstrMove", workflowName);

		} finally {
			// Runs on every exit path; after a normal pass it repeats the earlier revert.
			LicensingTestUtils.revertSystemToDevLicense();
		}
	}

	/**
	 * Returns a basic wa map extended with the id of the test unit.
	 *
	 * @param inWorkAssignmentGkey	Id of the carry wa
	 * @param inUnitId Id of the test unit
	 * @return Map of metafields to values
	 */
	protected Map<MetafieldId, Serializable> handlerInputMapWithUnit(
					@NotNull final Serializable inWorkAssignmentGkey, @NotNull final String inUnitId) {

		// Starts from the base map built from the assignment gkey. The unit id is then added under
		// ECI_AHT_CTR1_ID, and Map.put replaces any value the base map held under that key.
		final Map<MetafieldId, Serializable> eventMap = handlerInputMap(inWorkAssignmentGkey);
		eventMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inUnitId);
		return eventMap;
	}
}
