/*
 * Tests how crane instructions are created, looked up and deleted for work instructions planned on
 * a vessel visit at the test yard. Most tests plan moves through the load and discharge helpers,
 * end the Hibernate session, and then open a new one and rehydrate each entity by primary key, so
 * the assertions read what was stored rather than objects cached in the session. The event bus
 * processor from the base case is called directly: filter decides whether a WI-created event
 * applies, and process handles WI-deleted events and reports rejections through a message
 * collector. A planned instruction can be deleted, but a completed one is refused until its
 * carrier visit has been moved to the COMPLETE phase.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Session handling, the POW, the event bus processor, the bus event builders and the create,
 * delete and exists assertion helpers all come from BaseCraneInstructionTestCase.
 */
public class CraneInstructionSaTestSuite extends BaseCraneInstructionTestCase {

    public CraneInstructionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // This runs after the base setup, so it overrides whatever distribution setting that setup
        // left; the tests then hand each event to the processor themselves.
        EventBusTestUtils.setEventDistribution(false);
    }

    /**
     * A null slot has to yield a null result and not an exception, because callers may pass a
     * position that was never resolved.
     */
    public void testFindCiForNullPosition() {
        startHibernateAtYard1111();
        CraneInstruction ci = CraneInstruction.findCraneInstructionForSlot(null);
        assertNull("Crane instruction should not be found", ci);
        endHibernate();
    }

    /**
     * This is the same null contract as the slot lookup, but for lookup by work instruction key.
     */
    public void testFindCiForNullWiGkey() {
        startHibernateAtYard1111();
        CraneInstruction ci = CraneInstruction.findCraneInstructionForWorkInstruction(null);
        assertNull("Crane instruction should not be found", ci);
        endHibernate();
    }

    public void testCreateCiForDischWi() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        // This plans a discharge of the unit from vessel slot 220102, so the WI's from-position is
        // a vessel slot with a bin.
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        // The session is closed before the event is built, so the event refers to a WI that has
        // already been stored.
        endHibernate();

        IBusEvent busEvent = getWiCreatedEvent(wi.getWiGkey());

        // A discharge WI must pass the filter, which marks it as eligible for a crane instruction.
        assertTrue("Event bus processor filter returns true", getEventBusProcessor().filter(busEvent, Collections.emptyMap()));

        startHibernateAtYard1111();

        // The filter only decides eligibility; this check proves that passing it does not create a
        // crane instruction by itself.
        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        // A fresh session and rehydration make the property comparison run on stored values, which
        // catches fields that were set in memory but never saved.
        startHibernateAtYard1111();
        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        ci = CraneInstruction.hydrate(ci.getPrimaryKey());

        assertCraneInstructionPropertiesMatchWi(ci, wi);

        assertCraneInstructionExists(wi.getWiFromPosition());

        endHibernate();
    }

    public void testCreateCiForShobWi() throws BizViolation {

        String unitId = "RMCU1467876";
        String origin = "220102";
        String destination = "220502";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, origin, destination);
        // This plans a SHOB move from slot 220102 to 220502 on the same visit; like a discharge,
        // it starts from a vessel slot.
        WorkInstruction wi = ControlLoadDischargeTestUtils.planShobMove("OOLVV01", getPow(), unitPlanDetails);

        endHibernate();

        IBusEvent busEvent = getWiCreatedEvent(wi.getWiGkey());

        // The SHOB move kind must pass the filter in the same way as a discharge.
        assertTrue("Event bus processor filter returns true", getEventBusProcessor().filter(busEvent, Collections.emptyMap()));

        startHibernateAtYard1111();

        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        startHibernateAtYard1111();
        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        ci = CraneInstruction.hydrate(ci.getPrimaryKey());

        assertCraneInstructionPropertiesMatchWi(ci, wi);

        assertCraneInstructionExists(wi.getWiFromPosition());

        //Find the planned crane instruction
        CraneInstruction nextPlannedCi = CraneInstruction.findNextPlannedCraneInstruction(wi.getWiFromPosition(), SpreaderOrientation.SpreaderPositionEnum.UNKNOWN);
        // The origin slot holds only this plan, so a lookup with UNKNOWN spreader orientation must
        // return the very instruction that was just created.
        assertEquals("Expected to get the same ", ci, nextPlannedCi);

        endHibernate();
    }

    public void testCreateCiForNonDischWi() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a non discharge WI
        ControlLoadDischargeTestUtils.UnitPlanDetails planDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, "4200", null, posSlot, false);
        // This is a load plan with the vessel slot as its target, which gives a move kind that
        // crane instructions must reject.
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad("OOLVV01", getPow(), planDetails);

        endHibernate();

        IBusEvent busEvent = getWiCreatedEvent(wi.getWiGkey());

        // The filter must reject this WI before any creation is tried.
        assertFalse("Event bus processor filter returns false", getEventBusProcessor().filter(busEvent, Collections.emptyMap()));

        startHibernateAtYard1111();

        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        endHibernate();

        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());

        // Calling create directly must fail with the move-kind error, not just be skipped, so the
        // rule is enforced whatever the caller is.
        assertCreateCraneInstructionFails(wi, ControlPropertyKeys.CRANE_INSTRUCTION_NOT_ALLOWED_FOR_MOVE_KIND);

        // The failed attempt must leave nothing behind at the from-position.
        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        endHibernate();
    }

    public void testCreateCiForInvalidPos() throws BizViolation {

        String unitId = "RMCU1467876";
        // Slot 011112 resolves to a vessel position with no bin, and the assertion below checks
        // this before creation is tried.
        String posSlot = "011112";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        LocPosition pos = wi.getWiFromPosition();
        assertNull("Pos bin should be null", pos.getPosBin());

        // Creation depends on the from-position's bin, so a missing bin must be reported with this
        // key rather than causing a failure further in.
        assertCreateCraneInstructionFails(wi, ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION);

        endHibernate();

    }


    /**
     * This deletes a planned instruction straight through the persistence layer, with no event
     * involved, and then checks that lookup by position finds nothing.
     */
    public void testDeletePlannedCi() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        startHibernateAtYard1111();

        ci = CraneInstruction.hydrate(ci.getPrimaryKey());
        // The instruction is rehydrated in a new session before deletion because the instance
        // created earlier belongs to a session that has ended.
        HibernateApi.getInstance().delete(ci);

        endHibernate();

        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());

        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        endHibernate();
    }

    public void testDeleteCompleteCi() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);
        // Completing the instruction in the same session as its creation means it is stored in the
        // complete state.
        ci.markCraneInstructionComplete();

        endHibernate();

        startHibernateAtYard1111();

        ci = CraneInstruction.hydrate(ci.getPrimaryKey());
        // While the carrier visit is still in an active phase, deleting a complete instruction
        // must be refused.
        assertDeleteCraneInstructionFails(ci, ControlPropertyKeys.CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE);

        // The instruction's slot location gkey is used as the carrier visit key; this visit's
        // phase is what controls deletion.
        CarrierVisit cv = CarrierVisit.hydrate(ci.getCiSlotLocGkey());

        // Moving the visit to COMPLETE lifts the restriction, and the next session's delete must
        // succeed.
        cv.skipToPhase(CarrierVisitPhaseEnum.COMPLETE);

        endHibernate();

        startHibernateAtYard1111();

        ci = CraneInstruction.hydrate(ci.getPrimaryKey());
        // The instruction is rehydrated once more because the visit's phase change was stored in
        // the previous session.
        assertDeleteCraneInstructionSucceeds(ci);

        endHibernate();

        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());

        assertCraneInstructionDoesNotExist(wi.getWiFromPosition());

        endHibernate();
    }

    public void testDeletePlannedCiUsingEventBusProcessor() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);

        // The gkey is kept as a plain value so that it can still be checked after this session
        // ends and the instruction may be gone.
        Long ciGkey = ci.getCiGkey();

        endHibernate();

        //Simulate a delete WI event to delete a CI and verify that the CI gets deleted
        IBusEvent busEvent = getWiDeletedEvent(wi.getWiGkey());

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        // The processor is called with no session opened by the test, so it has to handle its own
        // persistence context.
        getEventBusProcessor().process(busEvent, Collections.emptyMap(), mc);

        assertFalse("Not expecting any errors", mc.hasError());

        startHibernateAtYard1111();
        // The check uses the instruction gkey rather than the WI position, so it does not depend
        // on the state of the WI after the delete event.
        assertCraneInstructionDoesNotExist(ciGkey);
        endHibernate();
    }

    public void testDeleteCompleteCiUsingEventBusProcessor() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        startHibernateAtYard1111();

        //Plan a work instruction

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        CraneInstruction ci = assertCreateCraneInstructionSucceeds(wi);

        Long ciGkey = ci.getCiGkey();

        ci.markCraneInstructionComplete();
        // This confirms that the complete state is in place before the delete event, so the
        // rejection below comes from that state.
        assertTrue("Crane instruction should be complete", ci.isComplete());


        endHibernate();

        //Simulate a delete WI event to delete a CI and verify that the CI does not get deleted
        IBusEvent busEvent = getWiDeletedEvent(wi.getWiGkey());

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        getEventBusProcessor().process(busEvent, Collections.emptyMap(), mc);

        // Here the processor must report the rejection through the collector and not throw it,
        // which leaves the caller able to go on.
        assertTrue("Expecting an error in deleting the crane instruction", mc.hasError());

        // The rejection must carry the same active-visit-phase key that a direct delete gives.
        assertTrue("Expecting the error",  mc.containsMessage(ControlPropertyKeys.CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE));

        startHibernateAtYard1111();
        // The rejected event must have left the instruction in place.
        assertCraneInstructionExists(ciGkey);

        //Now make the CV phase as COMPLETE
        CarrierVisit cv = CarrierVisit.hydrate(ci.getCiSlotLocGkey());
        // Once the visit is COMPLETE, a second delete event for the same WI should be accepted.
        cv.skipToPhase(CarrierVisitPhaseEnum.COMPLETE);

        endHibernate();

        //Delete WI again
        busEvent = getWiDeletedEvent(wi.getWiGkey());

        // A new collector is needed here; reusing the earlier one would keep its error and make
        // the next hasError check fail.
        mc = MessageCollectorFactory.createMessageCollector();
        getEventBusProcessor().process(busEvent, Collections.emptyMap(), mc);

        assertFalse("Not expecting any errors", mc.hasError());

        startHibernateAtYard1111();
        assertCraneInstructionDoesNotExist(ciGkey);
        endHibernate();
    }

    public void testVesselDischWiFromNonVesselPos() throws BizViolation {

        String unitId = "RMCU1467876";
        String posSlot = "220102";

        //Plan a work instruction
        startHibernateAtYard1111();

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(unitId, posSlot, "EQPC");
        WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        //Move the UFV to a yard pos
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "APRN", null, wi.getWiUfv().getBasicLength(), true);
        // This records the unit at a new yard position ("APRN", sized by the unit's basic length),
        // while the WI stays planned as a vessel discharge.
        getControlManager().recordUfvYardMove(pos, wi.getWiUfv());

        endHibernate();

        //Now try creating a crane instruction, it should fail

        startHibernateAtYard1111();
        wi = WorkInstruction.hydrate(wi.getPrimaryKey());

        // The unit is no longer at a vessel position, so creation must be refused with the
        // non-vessel-position error.
        assertCreateCraneInstructionFails(wi, ControlPropertyKeys.CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NON_VESSEL_POS);

        endHibernate();

    }

    public void testMultiplePlansInAColumn() throws BizViolation {

        startHibernateAtYard1111();

        // The five slots share the digits 0501 and differ only in the last two (82, 84, 86, 88,
        // 90), which puts five plans in one column.
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU4758123", "050182", "EQPC");
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU1545112", "050184", "EQPC");
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails3 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU9895554", "050186", "EQPC");
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails4 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU6654822", "050188", "EQPC");
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails5 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU5456698", "050190", "EQPC");

        WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);
        WorkInstruction wi3 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails3);
        WorkInstruction wi4 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails4);
        WorkInstruction wi5 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails5);

        endHibernate();

        // The plans are stored first, then reloaded and turned into instructions in a single
        // session, so each later creation sees the earlier ones.
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        wi3 = WorkInstruction.hydrate(wi3.getPrimaryKey());
        wi4 = WorkInstruction.hydrate(wi4.getPrimaryKey());
        wi5 = WorkInstruction.hydrate(wi5.getPrimaryKey());

        CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);
        CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(wi2);
        CraneInstruction ci3 = assertCreateCraneInstructionSucceeds(wi3);
        CraneInstruction ci4 = assertCreateCraneInstructionSucceeds(wi4);
        CraneInstruction ci5 = assertCreateCraneInstructionSucceeds(wi5);

        // Each instruction must match its own WI, which shows that plans sharing a column do not
        // mix up their properties.
        assertCraneInstructionPropertiesMatchWi(ci1, wi1);
        assertCraneInstructionPropertiesMatchWi(ci2, wi2);
        assertCraneInstructionPropertiesMatchWi(ci3, wi3);
        assertCraneInstructionPropertiesMatchWi(ci4, wi4);
        assertCraneInstructionPropertiesMatchWi(ci5, wi5);

        endHibernate();
    }

    public void testTwinCarryOnly() throws BizViolation {
        startHibernateAtYard1111();

        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU4758123", "050182", "EQPC");
        ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 = new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU1545112", "050184", "EQPC");


        WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        // These are two discharges in adjacent slots of one column, so they can be twinned.
        WorkInstruction wi2 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);

        //Twin up both the WIs
        ControlTestUtils.twinUpPlans(wi1, wi2);

        //Reset the twin intended fetch flags to false
        wi1.updateWiTwinIntendedFetch(false);
        // With both intended-fetch flags cleared, the twin only carries and does not fetch; the
        // creations below must still succeed.
        wi2.updateWiTwinIntendedFetch(false);

        endHibernate();

        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());

        // Both flags are checked after a reload so the test knows the cleared values were stored
        // before the instructions are created.
        assertFalse("Twin intended flags should be false", wi1.getWiTwinIntendedFetch());
        assertFalse("Twin intended flags should be false", wi2.getWiTwinIntendedFetch());

        CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);
        CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(wi2);

        assertCraneInstructionPropertiesMatchWi(ci1, wi1);
        assertCraneInstructionPropertiesMatchWi(ci2, wi2);

        endHibernate();
    }

    public void testFindNextPlannedInvalidVesselPositions() throws BizViolation {
        startHibernateAtYard1111();

        // A new test vessel visit is created so the position below belongs to a real visit that
        // has no bin for this slot.
        CarrierVisit cv = ControlLoadDischargeTestUtils.createTestVesselVisit("DHANVV", "DHAN", "OOCL");
        LocPosition pos = LocPosition.createVesselPosition(cv, "051158", null);
        assertNotNull(pos);
        assertNull("Not expecting to have a bin", pos.getPosBin());
        
        // With no bin, the next-planned lookup must return null and not throw.
        assertNull("Not expecting a crane instruction", CraneInstruction.findNextPlannedCraneInstruction(pos, SpreaderOrientation.SpreaderPositionEnum.UNKNOWN));

        // The generic vessel visit is checked in the same way, so a position without a bin gives
        // null there as well.
        LocPosition genCvPos = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(
              ContextHelper.getThreadComplex()), "090582", null);
        assertNotNull(genCvPos);
        assertNull("Not expecting to have a bin", genCvPos.getPosBin());

        assertNull("Not expecting a crane instruction", CraneInstruction.findNextPlannedCraneInstruction(genCvPos, SpreaderOrientation.SpreaderPositionEnum.UNKNOWN));

        endHibernate();
    }
}
