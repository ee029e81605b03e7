/*
 * Runs the base intra-block job execution scenario twice, once with decoupled UTR operation and
 * once with coupled, for a unit carried out of its block on a bomb-cart chassis and then moved on
 * to the landside transfer zone L09. The reset step writes the decoupling flag into an EC
 * parameter, places the chassis unit at the destination and assigns it to the carry WI. The
 * scenario then waits on checklist items in a fixed order: lifted, then job completed, then the
 * extra CONTAINER_REMOVED. Between those waits, short Hibernate sessions advance the carry and
 * start the follow-on move. The overridden checks expect carriage slot 2, door direction north and
 * vehicle type values 0 and 2 in ASC_ORDERS.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.autodb.AutoDbIntraBlockJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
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

public class AutoDbInterBlockOutboundJobExecutionSaTestSuite extends BaseIntraBlockJobExecutionTestCase {

    /**
     * Purged, recreated as a unit and assigned both to the carry WI and to the follow-on move.
     */
    private static final String CHASSIS_ID = "TSTZ0000001";
    /**
     * Serves both as the destination block built in getLocalTestData and as the target of the
     * follow-on yard move.
     */
    private static final String LS_BLOCK_TZ = "L09";

    public AutoDbInterBlockOutboundJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * The flag must be set before the base test runs, since resetTestData copies it into the
     * decoupled-operations EC parameter.
     */
    public void testUtrDecoupledJobExecution() throws BizViolation {
        _decoupledUtrOperation = true;
        super.testIntraBlockJobExecution();
    }

    public void testUtrCoupledJobExecution() throws BizViolation {
        _decoupledUtrOperation = false;
        super.testIntraBlockJobExecution();
    }

    @Override
    protected void resetTestData() throws BizViolation {
        // The base reset runs first, then the extra setup in its own session; the finally block
        // ends the session even when the bomb-cart assertion fails.
        super.resetTestData();
        try {
            startHibernateAtYard1111();

            // Removing any existing unit with this id lets the chassis be created fresh on each
            // run.
            ControlTestUtils.purgeUnit(CHASSIS_ID);
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(_decoupledUtrOperation);

            UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(CHASSIS_ID, getTestData().getDestination());
            EquipType chsType = chsUyv.getUyvUfv().getUfvUnit().getUnitEquipment().getEqEquipType();
            // The scenario depends on a bomb-cart chassis, so a different equipment type stops the
            // test here.
            assertTrue(chsType.isBombCart());

            WorkInstruction wi = getTestData().getCarryWi();
            // The carry WI is made definite and bound to this chassis, the same chassis later
            // given to the follow-on move.
            wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, CHASSIS_ID);
        } finally {
            endHibernate();
        }
    }

    @Override
    protected void performTestScenario() throws Exception {
        waitForCheckListItem(CheckListItem.CONTAINER_LIFTED, 60); //tf gate is ready to be received by blocks

        startHibernateAtYard1111();
        getTestData().getCarryWi().updateWiMoveNumber(0.5);//move ready for yard truck to come pick up

        WorkInstruction followOnMove = ControlTestUtils.planUnitYardMove(getTestData().getUyv(), LS_BLOCK_TZ); //create transfer to ls move
        followOnMove.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, CHASSIS_ID);
        // Only the gkey is kept, because the entity belongs to the session closed next; it is
        // re-hydrated in the later session.
        Serializable followOnMoveGkey = followOnMove.getWiGkey();
        endHibernate();

        waitForCheckListItem(CheckListItem.JOB_COMPLETED, 60); //yard truck can accept new move

        startHibernateAtYard1111();
        followOnMove = WorkInstruction.hydrate(followOnMoveGkey);
        // The follow-on move is started only after JOB_COMPLETED is marked.
        followOnMove.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY); //start ls move

        endHibernate();
        waitForCheckListItem(CONTAINER_REMOVED, 60); //tf gate received container, await it being removed
        sleep(2);
        // The base scenario runs last, after all three checklist waits have passed.
        super.performTestScenario();
    }

    @Override
    protected void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        // check ufv position
        LocPosition lastYardPosition = getTestData().getUfv().getLastYardPosition();
        assertNotNull("null lastYardPosition", lastYardPosition);
        assertEquals(getTestData().getDestination(), lastYardPosition.getPosSlot());
        // The unit is expected on carriage slot 2 of the chassis.
        assertEquals(String.valueOf(2), lastYardPosition.getPosSlotOnCarriage());

        // check ufvDoorDirection
        DoorDirectionEnum ufvDoorDirection = getTestData().getUfv().getUfvDoorDirection();
        assertNotNull("null ufvDoorDirection", ufvDoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);
        endHibernate();
    }

    @Override
    protected void checkEciAscOrder() throws BizViolation {
        getEciAssertionHelper().assertAscOrderCompleted(
                getWaGkey(),
                getTestData().getCarryCheName(),
                getTestData().getUnitId(),
                getTestData().getOriginPositionEcsFormat(),
                getTestData().getDestinationPositionEcsFormat(),
                null
        );
        // The origin vehicle type is expected as 0 and the destination as 2, both read from
        // ASC_ORDERS for the current WA gkey.
        getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", getWaGkey());
        getEciAssertionHelper().assertWaRefTableValue(2, "ASC_ORDERS", "DEST_VEHICLE_TYPE", getWaGkey());
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // The base enum values come first, then CONTAINER_REMOVED, so the checklist also tracks
        // the removal.
        List<ICheckListItem> items = new ArrayList<>();
        items.addAll(Arrays.asList(CheckListItem.values()));
        items.add(CONTAINER_REMOVED);
        return items.toArray(new ICheckListItem[items.size()]);
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        super.evaluateEventChecklist(inMessage);
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        // Only creation events for MoveEvent entities are examined; all other events are handled
        // by the base class alone.
        if (BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(inEvent.getEventType()) && "MoveEvent".equals(inEvent.getPrimaryEntityName())) {
            // The event carries only the primary key, so a transaction at yard 1111 is opened to
            // hydrate the move event.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    MoveEvent mve = MoveEvent.hydrate(inEvent.getEntityPrimaryKey());
                    if (EventEnum.UNIT_YARD_MOVE.getId().equals(mve.getEventTypeId())) {
                        LocPosition toPos = mve.getMveToPosition();
                        // A null destination position, or any position other than a landside
                        // transfer point, leaves the item unmarked.
                        if (toPos != null && toPos.isLandsideTransferPoint()) {
                            markCheckListItem(CONTAINER_REMOVED);
                        }
                    }
                }
            });
        }

    }

    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    @Override
    protected BasicIntraBlockJobTestData getLocalTestData() {
        // The destination becomes block L09 with the parts "A", "01", "A", so getDestination in
        // the reset and in the checks points into the transfer zone.
        BasicIntraBlockJobTestData data = AutoDbIntraBlockJobTestData.getTestData();
        data.setLsBlockTz(LS_BLOCK_TZ);
        data.setDestinationParts(new PositionParts(new String[]{data.getLsBlockTz(), "A", "01", "A"}));
        return data;
    }

    /**
     * An empty anonymous implementation serves only as a distinct checklist key beside the base
     * enum values.
     */
    private static final ICheckListItem CONTAINER_REMOVED = new ICheckListItem() {
    };

    private static final Logger LOGGER = Logger.getLogger(AutoDbInterBlockOutboundJobExecutionSaTestSuite.class);
    /**
     * Defaults to true, but both test methods set it explicitly before running.
     */
    private boolean _decoupledUtrOperation = true;
}
