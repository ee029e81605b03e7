/*
 * Runs the base intra-block job flow with a bomb-cart chassis assigned to the carry work
 * instruction, once with the decoupled operations flag on and once with it off. resetTestData uses
 * that flag to seed the chassis, its equipment type and the carry work instruction, and creates a
 * fresh request recorder. performTestScenario adds a follow-on yard move while the container is
 * lifted and advances its stage after the first job completes. It then waits for
 * CONTAINER_REMOVED, which evaluateEventChecklist marks when a unit yard move to a landside
 * transfer point is created. checkEciRequests expects exactly two requests: an add-job order that
 * picks from the origin stack and grounds onto the bomb cart, then a remove-container request from
 * that cart.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.RemoveContainerRequest;
import com.talbero.control.beans.tls.RemoveSingleContainer;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.control.integration.BaseIntraBlockJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class TlsInterBlockOutboundJobExecutionSaTestSuite extends BaseIntraBlockJobExecutionTestCase implements TlsXmlNames {

	/**
	 * Holds the sent requests that checkEciRequests checks by index; resetTestData replaces it, so
	 * each run asserts against a new instance.
	 */
	private TlsAssertRequests _tlsRequests;

    public TlsInterBlockOutboundJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public void testUtrDecoupledJobExecution() throws BizViolation {
        // The flag must be set before the base flow runs because resetTestData writes it into the
        // decoupled-operations parameter.
        _decoupledUtrOperation = true;
        super.testIntraBlockJobExecution();
    }

    public void testUtrCoupledJobExecution() throws BizViolation {
        _decoupledUtrOperation = false;
        super.testIntraBlockJobExecution();
    }

    @Override
    protected void resetTestData() throws BizViolation {
        super.resetTestData();
        try {
            startHibernateAtYard1111(); // needed for purgeUnit
            // Purging first lets createChassisUnitInYard start without an earlier unit carrying
            // the same chassis ID; the finally block ends the session even if setup throws.
            ControlTestUtils.purgeUnit(CHASSIS_ID);
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(_decoupledUtrOperation);
            // The chassis is placed at the test destination, which getLocalTestData sets to a
            // landside position.
            UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(CHASSIS_ID, getTestData().getDestination());
            EquipType chsType = chsUyv.getUyvUfv().getUfvUnit().getUnitEquipment().getEqEquipType();
            // Marking the equipment type as a bomb cart is what checkEciRequests relies on when it
            // expects ChassisTypeEnum.BOMBCART in both requests.
            chsType.setFieldValue(ArgoRefField.EQTYP_IS_CHASSIS_BOMB_CART, true);

            WorkInstruction wi = getTestData().getCarryWi();
            // A definite move with CHASSIS_ID assigned gives the ground step a specific chassis to
            // target, as the Chassis/ID assertion expects.
            wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, CHASSIS_ID);
        } finally {
            endHibernate();
        }

		// Created after the reset, so the request counts reflect only this scenario.
		_tlsRequests = TlsAssertRequests.getNewInstance();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // Wait for the container to be lifted - 1 minute should be plenty of time
        waitForCheckListItem(CheckListItem.CONTAINER_LIFTED, MAX_TESTCOMPLETION_TIME_SECS);
        startHibernateAtYard1111();
        getTestData().getCarryWi().updateWiMoveNumber(0.5);

        // Add follow-on job (another pick)
        WorkInstruction followOnMove = ControlTestUtils.planUnitYardMove(getTestData().getUyv(), "L09");
        followOnMove.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, CHASSIS_ID);
        Serializable followOnMoveGkey = followOnMove.getWiGkey();
        endHibernate();

        // Wait for the job to complete - 1 minute should be plenty of time
        waitForCheckListItem(CheckListItem.JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        startHibernateAtYard1111();
        // The earlier session has ended, so the work instruction is loaded again by key before its
        // stage is changed.
        followOnMove = WorkInstruction.hydrate(followOnMoveGkey);
        followOnMove.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();

        // Now BOMB CART is waiting.
        // Leave time for chassis removal to ECI
        waitForCheckListItem(CONTAINER_REMOVED, MAX_TESTCOMPLETION_TIME_SECS);
		// A short extra pause after removal, before the base scenario continues.
		sleep(2);

        // The base scenario runs only after the follow-on move and the chassis removal have both
        // been observed.
        super.performTestScenario();
    }

    /**
     * For this test, ensure that the UFV has the correct last yard position and door direction.
     */
    @Override
    protected void checkUnitFacilityVisit() {
        // The expected slot is the landside destination, and NORTH matches the DoorOrientation
        // asserted in both job steps.
        startHibernateWithEciUser();
        LocPosition lastYardPosition = getTestData().getUfv().getLastYardPosition();
        assertNotNull("null lastYardPosition", lastYardPosition);
        assertEquals(getTestData().getDestination(), lastYardPosition.getPosSlot());

        // Check door direction
        DoorDirectionEnum ufvDoorDirection = getTestData().getUfv().getUfvDoorDirection();
        assertNotNull("null ufvDoorDirection", ufvDoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);
        endHibernate();
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        List<ICheckListItem> items = new ArrayList<ICheckListItem>();
        // The enum values come first and the custom item is appended, so the returned array
        // contains every base item plus CONTAINER_REMOVED.
        items.addAll(Arrays.asList(CheckListItem.values()));
        items.add(CONTAINER_REMOVED);
        return items.toArray(new ICheckListItem[items.size()]);
    }

    @Override
    protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {
        // Base checklist evaluation runs first; this override only adds the CONTAINER_REMOVED
        // check.
        super.evaluateEventChecklist(inMessage);

        // The cast assumes every payload is a BaseBusEvent; any other payload type throws
        // ClassCastException here.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        // Mark the container as removed once a yard move to a landside transfer point is recorded.
        if (BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(inEvent.getEventType()) &&
            "MoveEvent".equals(inEvent.getPrimaryEntityName())) {
            // Hydrating the MoveEvent needs a persistence session, so the check runs inside a
            // transaction callback for the yard user context.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    MoveEvent mve = MoveEvent.hydrate(inEvent.getEntityPrimaryKey());
                    if (EventEnum.UNIT_YARD_MOVE.getId().equals(mve.getEventTypeId())) {
                        LocPosition toPos = mve.getMveToPosition();
                        // A move event with no destination position is ignored instead of
                        // dereferenced.
                        if (toPos != null && toPos.isLandsideTransferPoint()) {
                            markCheckListItem(CONTAINER_REMOVED);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void checkEciRequests() {
        BasicIntraBlockJobTestData data = getTestData();

        // Logging comes before the assertions so the recorded requests stay visible when a count
        // or element check fails.
        _tlsRequests.log();
		_tlsRequests.assertRequestCount(2);

		// Request 0 is one add-job order. Its pick step uses the ASC block and origin parts 1 to 3
		// as lane, bay and tier. save and restore return to the job-steps level so the ground step
		// can be asserted next. That step must target the landside transfer block and destination
		// lane, facing north, with the container at the FRONT of the bomb cart CHASSIS_ID.
		_tlsRequests.assertRequestSent(0)
			.assertRootType(AddJobOrderRequest.class)
			.assertJob()
				.assertElement("CHEID").assertValue(data.getFetchCheName()).up()
				.assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true)
				.assertTypeInstance("Target", SingleTarget.class)
				.assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertTypeInstance("Stack", FixedStack.class)
					.assertElement("AreaID").assertValue(data.getAscBlock()).up()
					.assertElement("LaneID").assertValue(data.getOriginPart(1)).up()
					.assertElement("BayID").assertValue(data.getOriginPart(2)).up()
					.up()
				.assertElement("Tier").assertValue(data.getOriginPart(3)).up()
				.assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
				.up()
			.assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
			.restore()
			.assertJobStep(JobTypeEnum.GROUND.value(), true)
			.assertTypeInstance("Target", SingleTarget.class)
			.assertTypeInstance("HandlingPosition", ChassisPosition.class)
				.assertElement("Lane")
					.assertElement("AreaID").assertValue(data.getLsBlockTz()).up()
					.assertElement("LaneID").assertValue(data.getDestinationPart(1)).up()
					.up()
				.assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
				.assertElement("Chassis")
					.assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value())
					.assertElement("Type")
						.assertValue(ChassisTypeEnum.BOMBCART.value()).up()
					.assertElement("ID")
						.assertValue(CHASSIS_ID).up();

		// Container removed from the bomb cart
		_tlsRequests.assertRequestSent(1)
			.assertRootType(RemoveContainerRequest.class)
			.assertTypeInstance("ContainerInformation", RemoveSingleContainer.class)
				.assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
			.assertTypeInstance("Location", ChassisPosition.class)
				.assertElementAnywhere("Type", 0).assertValue(ChassisTypeEnum.BOMBCART.value()).up()
				.assertElement("ID").assertValue(CHASSIS_ID).up();
    }

    /**
     * Turn OFF the AHT scheduler for this test.
     */
    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    @Override
    protected BasicIntraBlockJobTestData getLocalTestData() {
        BasicIntraBlockJobTestData data = TlsIntrablockJobTestData.getTestData();
        // The destination block is the landside transfer zone, so the carry ends on the chassis
        // placed there in resetTestData rather than in the ASC block.
        data.setDestinationParts(new PositionParts(new String[]{data.getLsBlockTz(), "A", "01", "A"})); // Land side position
        return data;
    }

    /**
     * Each test method sets this explicitly before the base flow runs.
     */
    private boolean _decoupledUtrOperation = true;

    /**
     * One chassis ID ties together the purge, the seeded chassis, both work instructions and the
     * request assertions.
     */
    private static final String CHASSIS_ID = "TSTZ0000001";

    /**
     * Has no members; it serves only as a distinct checklist key for markCheckListItem and
     * waitForCheckListItem.
     */
    private static final ICheckListItem CONTAINER_REMOVED = new ICheckListItem(){
    };

    private static final Logger LOGGER = Logger.getLogger( TlsInterBlockOutboundJobExecutionSaTestSuite.class );
}
