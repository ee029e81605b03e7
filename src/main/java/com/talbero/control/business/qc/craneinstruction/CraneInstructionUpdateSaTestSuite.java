/*
 * Exercises crane instruction completion against a persisted yard: each test plans discharge work
 * instructions for vessel visit OOLVV01, creates one crane instruction (CI) per work instruction,
 * then feeds simulated quay crane lifts through the control dispatcher and QcTasks and checks
 * which CIs end COMPLETE and how twin and tandem links change. Every database step runs between
 * startHibernateAtYard1111 and endHibernate, and tests close and reopen the session between
 * planning, CI creation and lift processing, reloading entities by primary key each time.
 * processQcLift opens and closes its own session, so callers end theirs before calling it and open
 * a new one afterward to read the results. setUp purges the vessel's units first, which lets tests
 * reuse the same unit IDs and slots.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils.UnitPlanDetails;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.talbero.control.business.model.ControlLoadDischargeTestUtils.planTandemDisch;
import static com.talbero.control.business.model.ControlLoadDischargeTestUtils.planTwinDsch;
import static com.talbero.control.business.model.ControlLoadDischargeTestUtils.planUnitDsch;

/**
 * Suite of CI completion tests; keeps one QcTasks instance per test object and the ECI position
 * strings for the vessel and the QC101 main trolley spreader that the lifts report.
 */
public class CraneInstructionUpdateSaTestSuite extends BaseCraneInstructionTestCase {

    /**
     * Passes the test name straight to the base test case.
     */
    public CraneInstructionUpdateSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        startHibernateAtYard1111();

        // Units left on OOLVV01 by earlier tests are removed, since many tests plan the same unit
        // IDs (TEST0000001 and so on) onto the same slots.
        ControlLoadDischargeTestUtils.purgeAllUnitsOnVessel("OOLVV01");

        // Closing the session here ends the purge before any test opens its own session.
        endHibernate();

        // Event distribution is switched off, and DEBUG logging is raised for this suite and for
        // QcTasks so lift handling is traced in the log.
        EventBusTestUtils.setEventDistribution(false);
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(QcTasks.class).setLevel(Level.DEBUG);
    }

    /**
     * Plans three single discharges, creates a CI for each, then processes one SINGLE lift
     * reporting TEST0000001 at ECI slot 05.01; exactly one CI, the one planned for slot 050184,
     * must become COMPLETE and carry the lift's QC work assignment gkey.
     */
    public void testCompleteCraneInstructionUnitsAboveAndBelowDeck() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000001", "050182", "EQPC");
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000002", "050184", "EQPC");
        UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails("TEST0000003", "050102", "EQPC");

        WorkInstruction wi1 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);
        WorkInstruction wi3 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails3);

        // Ending and reopening the session commits the planned work instructions; the hydrate
        // calls below reload them by primary key so the CIs are built from entities of the new
        // session.
        endHibernate();
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        CraneInstruction ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        CraneInstruction ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        wi3 = WorkInstruction.hydrate(wi3.getPrimaryKey());
        CraneInstruction ci050102 = assertCreateCraneInstructionSucceeds(wi3);

        // The session is closed before processQcLift, which opens its own.
        endHibernate();

        Long qcWaGkey = processQcLift(getQcRefId("TEST0000001"), "88773", "05.01", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());
        ci050102 = CraneInstruction.hydrate(ci050102.getPrimaryKey());

        // CIs were reloaded in a fresh session, so these checks see the status written by lift
        // processing; only ci050184 is expected complete, the other two must stay incomplete.
        assertCraneInstructionComplete(ci050182, false);
        assertCraneInstructionComplete(ci050184, true);
        assertCraneInstructionComplete(ci050102, false);

        // The count covers every COMPLETE CI in the table, so a result of 1 also shows the lift
        // completed no other CI.
        assertCompletedCraneInstructionMatchesCount(1);

        // Ensure the qc work assignment gkey is stored in the crane instruction
        assertEquals("Expecting the qc work assignment gkey set in the crane instruction", qcWaGkey,
                ci050184.getCiQcWorkAssignmentGkey());

        endHibernate();
    }

    /**
     * A single unit is planned, and a SINGLE lift of it at slot 05.11 must complete its only CI
     * and record the QC work assignment gkey on it.
     */
    public void testCompleteCraneInstructionNoStackBelowDeck() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails = new UnitPlanDetails("TEST0000004", "051182", "EQPC");

        WorkInstruction wi = planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        endHibernate();
        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        CraneInstruction ci051182 = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        // Lift this to complete the CI's related WI - this should complete its Crane Instruction
        Long qcWaGkey = processQcLift(getQcRefId("TEST0000004"), "719890", "05.11", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci051182 = CraneInstruction.hydrate(ci051182.getPrimaryKey());

        // With one CI in play, the expected count below of 1 means this CI is the only completed
        // one.
        assertCraneInstructionComplete(ci051182, true);

        assertCompletedCraneInstructionMatchesCount(1);

        // Ensure the qc work assignment gkey is stored in the crane instruction
        assertEquals("Expecting the qc work assignment gkey set in the crane instruction", qcWaGkey, ci051182.getCiQcWorkAssignmentGkey());

        endHibernate();
    }

    /**
     * Two units are planned; a lift of TEST0000006 at slot 09.01 must complete only the CI for
     * slot 090104 and leave the one for 090102 open.
     */
    public void testCompleteCraneInstructionNoUnitsAboveDeck() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000005", "090102", "EQPC");
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000006", "090104", "EQPC");

        WorkInstruction wi1 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        CraneInstruction ci090102 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        CraneInstruction ci090104 = assertCreateCraneInstructionSucceeds(wi2);

        endHibernate();

        // Lift this to complete the CI's related WI - this should complete its Crane Instruction
        Long qcWaGkey = processQcLift(getQcRefId("TEST0000006"), "155327", "09.01", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci090102 = CraneInstruction.hydrate(ci090102.getPrimaryKey());
        ci090104 = CraneInstruction.hydrate(ci090104.getPrimaryKey());

        // ci090102 stays incomplete while ci090104 completes, matching the count of 1 checked
        // next.
        assertCraneInstructionComplete(ci090102, false);
        assertCraneInstructionComplete(ci090104, true);

        assertCompletedCraneInstructionMatchesCount(1);

        // Ensure the qc work assignment gkey is stored in the crane instruction
        assertEquals("Expecting the qc work assignment gkey set in the crane instruction", qcWaGkey, ci090104.getCiQcWorkAssignmentGkey());

        endHibernate();
    }

    /**
     * The lift reports only bay 09, so processQcLift builds position "VESSEL.OOLVV01.09"; it must
     * run without a BizViolation, yet no CI may complete.
     */
    public void testCompleteCraneInstructionEciDataWholeBay() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails = new UnitPlanDetails("TEST0000007", "090282", "EQPC");

        WorkInstruction wi = planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        endHibernate();
        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        CraneInstruction ci090282 = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        // Just process the lift that has a top pick in the whole bay, but should still be valid
        processQcLift(getQcRefId("TEST0000007"), "456743", "09", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci090282 = CraneInstruction.hydrate(ci090282.getPrimaryKey());

        // A bay-level position does not complete the CI planned for slot 090282.
        assertCraneInstructionComplete(ci090282, false);

        // Zero COMPLETE rows confirms the lift completed no CI at all.
        assertCompletedCraneInstructionMatchesCount(0);

        endHibernate();
    }

    /**
     * A null slot makes processQcLift use the bare "VESSEL.OOLVV01" position; the lift must be
     * handled without error while no CI completes.
     */
    public void testCompleteCraneInstructionEciDataWholeShip() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails = new UnitPlanDetails("TEST0000007", "090282", "EQPC");

        WorkInstruction wi = planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        endHibernate();
        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        CraneInstruction ci090282 = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        // Just process the lift that has a top pick happening on whole ship, but should still be valid
        processQcLift(getQcRefId("TEST0000007"), "488843", null, EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        ci090282 = CraneInstruction.hydrate(ci090282.getPrimaryKey());

        // A vessel-wide position leaves the CI for 090282 incomplete.
        assertCraneInstructionComplete(ci090282, false);

        assertCompletedCraneInstructionMatchesCount(0);

        endHibernate();
    }

    /**
     * The lift reports slot 09.04 while the planned CI is for 090282; the lift is still processed
     * without error, and the CI must stay incomplete.
     */
    public void testCompleteCraneInstructionEciDataWrongColumn() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails = new UnitPlanDetails("TEST0000007", "090282", "EQPC");

        WorkInstruction wi = planUnitDsch("OOLVV01", getPow(), unitPlanDetails);

        endHibernate();
        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wi.getPrimaryKey());
        CraneInstruction ci090282 = assertCreateCraneInstructionSucceeds(wi);

        endHibernate();

        // Just process the lift that has a top pick happening only in the wrong column, but should still be valid
        processQcLift(getQcRefId("TEST0000007"), "488843", "09.04", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        ci090282 = CraneInstruction.hydrate(ci090282.getPrimaryKey());

        assertCraneInstructionComplete(ci090282, false);

        assertCompletedCraneInstructionMatchesCount(0);

        endHibernate();
    }

    /**
     * Plans a twin discharge of two units on QC101, checks the twin flags and companion links on
     * the two CIs, then lifts only TEST0000008 in SINGLE mode and expects its CI to complete and
     * both twin flags to be cleared.
     */
    public void testCompleteCraneInstructionTwinDischarge() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000008", "050382", "EQPC", true);
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000009", "070382", "EQPC", true);

        // planTwinDsch returns the two work instruction gkeys; the assertions below expect index 0
        // to yield the CI flagged NEXT and index 1 the one flagged PREV.
        Serializable[] wiGkeys = planTwinDsch("OOLVV01", "QC101", unitPlanDetails1, unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
        CraneInstruction ci050382 = assertCreateCraneInstructionSucceeds(wi1);

        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        CraneInstruction ci070382 = assertCreateCraneInstructionSucceeds(wi2);

        // Check that the twinning flags and companion objects got set properly
        assertCraneInstructionTwinFlags(ci050382, TwinWithEnum.NEXT);
        assertCraneInstructionTwinFlags(ci070382, TwinWithEnum.PREV);
        // Each CI must point at the other as its twin companion.
        assertEquals(ci070382, ci050382.getCiTwinCompanion());
        assertEquals(ci050382, ci070382.getCiTwinCompanion());

        endHibernate();

        // Lift only one side of the twin
        processQcLift(getQcRefId("TEST0000008"), "338843", "05.03", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050382 = CraneInstruction.hydrate(ci050382.getPrimaryKey());
        ci070382 = CraneInstruction.hydrate(ci070382.getPrimaryKey());

        // Only ci050382 is asserted complete; the count of 1 below shows ci070382 was not
        // completed by this single lift.
        assertCraneInstructionComplete(ci050382, true);

        assertCompletedCraneInstructionMatchesCount(1);

        // Check that when the twin companion cis end, all the twinning is nulled out properly
        assertCraneInstructionTwinFlags(ci050382, TwinWithEnum.NONE);
        assertCraneInstructionTwinFlags(ci070382, TwinWithEnum.NONE);

        endHibernate();
    }

    /**
     * Plans a tandem discharge of two units, checks the tandem flags and set membership of both
     * CIs, then lifts only the first unit and expects its CI to complete and every tandem flag to
     * be cleared on both.
     */
    public void testCompleteCraneInstructionTandemDischarge() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000008", "050482", "EQPC", true);
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000009", "050282", "EQPC", true);

        // Index 0 of the returned gkeys gives the CI for slot 050482 and index 1 the one for
        // 050282, which the flag checks below depend on.
        Serializable[] wiGkeys = planTandemDisch("OOLVV01", "QC101", unitPlanDetails1, unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
        CraneInstruction ci050482 = assertCreateCraneInstructionSucceeds(wi1);

        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        CraneInstruction ci050282 = assertCreateCraneInstructionSucceeds(wi2);

        // Check that the tandem companion tracking lists got set properly
        assertCraneInstructionTandemFlags(ci050482, false, true);
        assertCraneInstructionTandemFlags(ci050282, true, false);
        assertTrue(ci050482.getOtherCraneInstructionsInTandemSet().contains(ci050282));
        assertTrue(ci050282.getOtherCraneInstructionsInTandemSet().contains(ci050482));

        endHibernate();

        // Lift only the first unit of the tandem
        processQcLift(getQcRefId("TEST0000008"), "338843", "05.04", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050482 = CraneInstruction.hydrate(ci050482.getPrimaryKey());
        ci050282 = CraneInstruction.hydrate(ci050282.getPrimaryKey());

        assertCraneInstructionComplete(ci050482, true);

        assertCompletedCraneInstructionMatchesCount(1);

        // Check that when the cis end, all the tandem flags are cleared properly
        assertCraneInstructionTandemFlags(ci050482, false, false);
        assertCraneInstructionTandemFlags(ci050282, false, false);

        endHibernate();
    }

    /**
     * Both planned work instructions are moved to FETCH_UNDERWAY before any lift; two lifts at the
     * same slot 05.01 then complete the CIs one after the other.
     */
    public void testCompleteCiWithPlannedCtrDischargedFromElsewhere() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000001", "050182", "EQPC");
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000002", "050184", "EQPC");

        WorkInstruction wi1 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        CraneInstruction ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        CraneInstruction ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        // move the work instructions to fetch underway to mimic that the containers came from elsewhere
        wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        // The flush writes the stage changes before the session ends, so the lift processing that
        // follows reads FETCH_UNDERWAY.
        _hibernateApi.flush();
        endHibernate();

        // The first lift, for TEST0000001, completes only ci050184.
        processQcLift(getQcRefId("TEST0000001"), "39929", "05.01", EciCraneLiftMode.SINGLE, AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());
        assertCraneInstructionComplete(ci050182, false);
        assertCraneInstructionComplete(ci050184, true);
        endHibernate();

        // A second lift at the same slot 05.01, now for TEST0000002 with a new transaction ID,
        // completes ci050182 as well.
        processQcLift(getQcRefId("TEST0000002"), "36893", "05.01", EciCraneLiftMode.SINGLE, AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());

        // ci050184 stays COMPLETE after the second lift while ci050182 now completes, so both end
        // COMPLETE.
        assertCraneInstructionComplete(ci050184, true);
        assertCraneInstructionComplete(ci050182, true);

        endHibernate();
    }

    /**
     * Completes a CI, resets it to PLANNED, replays the same lift directly through QcTasks and
     * expects no error and no completion, then sends a new lift that completes the CI again.
     */
    public void testUndoCompletedCiNotRolledbackAgain() throws BizViolation, InterruptedException, TimeoutException {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000001", "050182", "EQPC");
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000002", "050184", "EQPC");

        WorkInstruction wi1 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        CraneInstruction ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        CraneInstruction ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        endHibernate();

        // Lift this to complete the CI's related WI - this should complete its Crane Instruction
        Long waGkey1 = processQcLift(getQcRefId("TEST0000001"), "39929", "05.01", EciCraneLiftMode.SINGLE,
                AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());

        // As in the three-unit test, the lift of TEST0000001 at 05.01 completes ci050184, not
        // ci050182.
        assertCraneInstructionComplete(ci050182, false);
        assertCraneInstructionComplete(ci050184, true);

        // Now "undo" what we just completed by setting the lifted crane instruction back to PLANNED
        ci050184.updateCraneInstructionStatusEnum(CraneInstructionStatusEnum.PLANNED);

        // Ending the session commits the PLANNED status, so the replay below sees a CI that is no
        // longer COMPLETE.
        endHibernate();

        startHibernateAtYard1111();

        // We're now going to process the same lift again and ensure that instead of error'ing,
        // no further processing is done on this crane instruction, since it is not
        // in the COMPLETE state
        try {
            Che.hydrate(_qcKey);
            // The work assignment from the first lift is reloaded rather than dispatching a new
            // one, so the replay repeats both its assignment and its transaction ID "39929".
            WorkAssignment qcWa = WorkAssignment.hydrate(waGkey1);
            EciPosition eciPos = getEciPositionFor("VESSEL.OOLVV01.05.01");

            // Calls QcTasks directly with the same reference, transaction and positions as the
            // first lift; a BizViolation here fails the test.
            _qcTasks.processQcUnknownCntrHandled(qcWa, getQcRefId("TEST0000001"), "39929",
                    eciPos, getEciPositionFor(AUTODB_POS_MAIN_TROLLEY),
                    EciCraneLiftMode.SINGLE, new Date());
        } catch (BizViolation inBizViolation) {
            fail("Not expecting an BizViolation, but received " + inBizViolation.getLocalizedMessage());
        }

        endHibernate();
        startHibernateAtYard1111();

        // Assert that neither of the crane instructions were completed, since we didn't do anything on the lift.
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());

        // Both CIs must remain incomplete, showing the replay did not complete the reset CI again.
        assertCraneInstructionComplete(ci050184, false);
        assertCraneInstructionComplete(ci050182, false);

        endHibernate();

        // Lift this to complete the CI's related WI - this should complete its Crane Instruction
        processQcLift(getQcRefId("TEST0000001"), "36893", "05.01", EciCraneLiftMode.SINGLE, AUTODB_POS_MAIN_TROLLEY);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050184 = CraneInstruction.hydrate(ci050184.getPrimaryKey());
        ci050182 = CraneInstruction.hydrate(ci050182.getPrimaryKey());

        // ci050182 is still incomplete after the second completion, so the new lift affected only
        // the reset CI.
        assertCraneInstructionComplete(ci050184, true);
        assertCraneInstructionComplete(ci050182, false);

        endHibernate();
    }

    /**
     * Plans ten single discharges split across three POWs (getPow, getPow2, getPow3) in a mixed
     * order and creates a CI for each, so CIs from several POWs exist together in the table.
     */
    public void testSortingOrderOfCiByPowNameWqNameCiSequence() throws BizViolation {
        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000001", "010382", "EQPC", true);
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000002", "030382", "EQPC", true);
        UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails("TEST0000003", "050584", "EQPC", true);
        UnitPlanDetails unitPlanDetails4 = new UnitPlanDetails("TEST0000004", "070586", "EQPC", true);
        UnitPlanDetails unitPlanDetails5 = new UnitPlanDetails("TEST0000005", "090588", "EQPC", true);
        UnitPlanDetails unitPlanDetails6 = new UnitPlanDetails("TEST0000006", "110588", "EQPC", true);
        UnitPlanDetails unitPlanDetails7 = new UnitPlanDetails("TEST0000007", "110382", "EQPC", true);
        UnitPlanDetails unitPlanDetails8 = new UnitPlanDetails("TEST0000008", "150582", "EQPC", true);
        UnitPlanDetails unitPlanDetails9 = new UnitPlanDetails("TEST0000009", "170184", "EQPC", true);
        UnitPlanDetails unitPlanDetails10 = new UnitPlanDetails("TEST0000010", "170182", "EQPC", true);


        // The planning order is not grouped by POW: wi3, wi4, wi9 and wi10 are planned after the
        // others.
        WorkInstruction wi1 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails1);
        WorkInstruction wi2 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails2);
        WorkInstruction wi5 = planUnitDsch("OOLVV01", getPow2(), unitPlanDetails5);
        WorkInstruction wi6 = planUnitDsch("OOLVV01", getPow2(), unitPlanDetails6);
        WorkInstruction wi7 = planUnitDsch("OOLVV01", getPow3(), unitPlanDetails7);
        WorkInstruction wi8 = planUnitDsch("OOLVV01", getPow3(), unitPlanDetails8);
        WorkInstruction wi3 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails3);
        WorkInstruction wi4 = planUnitDsch("OOLVV01", getPow2(), unitPlanDetails4);
        WorkInstruction wi9 = planUnitDsch("OOLVV01", getPow3(), unitPlanDetails9);
        WorkInstruction wi10 = planUnitDsch("OOLVV01", getPow(), unitPlanDetails10);

        endHibernate();
        startHibernateAtYard1111();

        wi1 = WorkInstruction.hydrate(wi1.getPrimaryKey());
        CraneInstruction ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi2.getPrimaryKey());
        CraneInstruction ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        // The locals wi1, wi2, ci050182 and ci050184 are reused for each remaining work
        // instruction; every creation still goes through assertCreateCraneInstructionSucceeds.
        wi1 = WorkInstruction.hydrate(wi3.getPrimaryKey());
        ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi4.getPrimaryKey());
        ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        wi1 = WorkInstruction.hydrate(wi5.getPrimaryKey());
        ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi6.getPrimaryKey());
        ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        wi1 = WorkInstruction.hydrate(wi7.getPrimaryKey());
        ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi8.getPrimaryKey());
        ci050184 = assertCreateCraneInstructionSucceeds(wi2);

        wi1 = WorkInstruction.hydrate(wi9.getPrimaryKey());
        ci050182 = assertCreateCraneInstructionSucceeds(wi1);

        wi2 = WorkInstruction.hydrate(wi10.getPrimaryKey());
        ci050184 = assertCreateCraneInstructionSucceeds(wi2);
        // Flushing makes the session write all ten CIs before it ends.
        _hibernateApi.flush();

        endHibernate();
    }

    /**
     * Plans a twin discharge, gives the vessel visit a starboard berthing with fixed bollard
     * values, then lifts both units in TWIN mode at slot 06.03 and expects both CIs to complete
     * with their twin flags kept.
     */
    public void testCompleteCiTwin() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000008", "050382", "EQPC", true);
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000009", "070382", "EQPC", true);

        Serializable[] wiGkeys = planTwinDsch("OOLVV01", "QC101", unitPlanDetails1, unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
        CraneInstruction ci050382 = assertCreateCraneInstructionSucceeds(wi1);

        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        CraneInstruction ci070382 = assertCreateCraneInstructionSucceeds(wi2);

        // Check that the twinning flags and companion objects got set properly
        assertCraneInstructionTwinFlags(ci050382, TwinWithEnum.NEXT);
        assertCraneInstructionTwinFlags(ci070382, TwinWithEnum.PREV);
        assertEquals(ci070382, ci050382.getCiTwinCompanion());
        assertEquals(ci050382, ci070382.getCiTwinCompanion());

        // The CI's slot location gkey is used as a CarrierVisit key to reach the vessel visit
        // details.
        CarrierVisit cv = CarrierVisit.hydrate(ci070382.getCiSlotLocGkey());
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("vessel visit details are null", vvd);
        // findOrCreate keeps this step valid whether or not quay Q_ID or the berthing already
        // exist.
        Quay quay = Quay.findOrCreateQuay(vvd.getCvdCv().getCvFacility(), "Q_ID");
        assertNotNull("quay is null", quay);
        VesselVisitBerthing vvb = VesselVisitBerthing.findOrCreateBerthing(quay, vvd, BerthSideTypeEnum.STARBOARD, DataSourceEnum.XPS);
        assertNotNull("vessel visit berthing is null", vvb);
        // The berthing's bollard fields are set as strings through setFieldValue; lift processing
        // then runs with this berthing committed by endHibernate.
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "480");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "2");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, "660");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "4");
        endHibernate();

        // Both lifts share transaction ID "338843" and slot 06.03 in TWIN mode; the first reports
        // the low trolley position and the second the high one.
        processQcLift(getQcRefId("TEST0000008"), "338843", "06.03", EciCraneLiftMode.TWIN,
                AUTODB_POS_MAIN_TROLLEY_LOW);

        processQcLift(getQcRefId("TEST0000009"), "338843", "06.03", EciCraneLiftMode.TWIN,
                AUTODB_POS_MAIN_TROLLEY_HIGH);

        startHibernateAtYard1111();

        // Ensure the right crane instructions are complete
        ci050382 = CraneInstruction.hydrate(ci050382.getPrimaryKey());
        ci070382 = CraneInstruction.hydrate(ci070382.getPrimaryKey());

        assertNotNull(ci050382);
        assertNotNull(ci070382);
        // Both CIs are COMPLETE, and the count of 2 below shows no other CI completed.
        assertCraneInstructionComplete(ci070382, true);
        assertCraneInstructionComplete(ci050382, true);

        assertCompletedCraneInstructionMatchesCount(2);

        // Check that the twinning flags are still set after both twin lifts
        assertCraneInstructionTwinFlags(ci050382, TwinWithEnum.NEXT);
        assertCraneInstructionTwinFlags(ci070382, TwinWithEnum.PREV);

        endHibernate();
    }

    /**
     * Sets up the same twin plan and berthing as testCompleteCiTwin, then asks
     * findNextPlannedCraneInstruction for one slot position with each spreader position and checks
     * which twin CI each returns.
     */
    public void testFindNextPlannedCraneInstructionForTwin() throws BizViolation {

        startHibernateAtYard1111();

        UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails("TEST0000008", "050382", "EQPC", true);
        UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails("TEST0000009", "070382", "EQPC", true);

        Serializable[] wiGkeys = planTwinDsch("OOLVV01", "QC101", unitPlanDetails1, unitPlanDetails2);

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys[0]);
        CraneInstruction ci050382 = assertCreateCraneInstructionSucceeds(wi1);

        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
        CraneInstruction ci070382 = assertCreateCraneInstructionSucceeds(wi2);

        // Check that the twinning flags and companion objects got set properly
        assertCraneInstructionTwinFlags(ci050382, TwinWithEnum.NEXT);
        assertCraneInstructionTwinFlags(ci070382, TwinWithEnum.PREV);
        assertEquals(ci070382, ci050382.getCiTwinCompanion());
        assertEquals(ci050382, ci070382.getCiTwinCompanion());

        CarrierVisit cv = CarrierVisit.hydrate(ci070382.getCiSlotLocGkey());
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("vessel visit details are null", vvd);
        Quay quay = Quay.findOrCreateQuay(vvd.getCvdCv().getCvFacility(), "Q_ID");
        assertNotNull("quay is null", quay);
        VesselVisitBerthing vvb = VesselVisitBerthing.findOrCreateBerthing(quay, vvd, BerthSideTypeEnum.STARBOARD, DataSourceEnum.XPS);
        assertNotNull("vessel visit berthing is null", vvb);
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "480");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "2");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, "660");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "4");
        endHibernate();

        startHibernateAtYard1111();

        // Both lookups use the same LocPosition, under slot 06.03; only the spreader position
        // argument differs.
        EciPosition eciPos = getEciPositionFor("VESSEL.OOLVV01.06.03.82");
        LocPosition pos = eciPos.getLocPosition();


        CraneInstruction ciHigh = CraneInstruction.findNextPlannedCraneInstruction(pos,
                SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD);

        assertNotNull(ciHigh);
        // HIGHBOLLARD must resolve to the CI of the first twin, ci050382, compared by slot name.
        assertEquals(ci050382.getCiSlotName(), ciHigh.getCiSlotName());

        CraneInstruction ciLow = CraneInstruction.findNextPlannedCraneInstruction(pos,
                SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD);

        assertNotNull(ciLow);
        // LOWBOLLARD must resolve to the second twin, ci070382.
        assertEquals(ci070382.getCiSlotName(), ciLow.getCiSlotName());

        endHibernate();
    }


    /**
     * Dispatches a QC and processes a single lift.
     *
     * @param inQcRef             The QC reference ID
     * @param inTranId            The transaction ID
     * @param inVesselSlotEciFormat    The ECI format slot position on the vessel
     * @param inEciCraneLiftMode For non-twin/tandem, use SINGLE. For twins, use TWIN.
     * @param inTrolley           The trolley position that is lifting the container
     * @return The work assignment GKEY for this lift
     */
    private Long processQcLift(@NotNull String inQcRef, @NotNull String inTranId, @NotNull String inVesselSlotEciFormat,
                               @NotNull EciCraneLiftMode inEciCraneLiftMode, String inTrolley) {
        // Set only after the dispatch returns a non-null assignment; a BizViolation fails the test
        // before any return.
        Long waGkey = null;
        // Opens its own session, which is why every caller ends its session first.
        startHibernateAtYard1111();

        try {
            // Loads the QC machine from _qcKey; dispatch needs it as the crane for the assignment.
            Che qcChe = Che.hydrate(_qcKey);
            // Example: "05.01" gives "VESSEL.OOLVV01.05.01", while null or "" gives just
            // "VESSEL.OOLVV01", the form the whole-ship test relies on.
            String completeEciSlot = StringUtils.isNotEmpty(inVesselSlotEciFormat) ? AUTODB_POS_VESSEL + "." + inVesselSlotEciFormat : AUTODB_POS_VESSEL;
            EciPosition eciPos = getEciPositionFor(completeEciSlot);

            // Dispatches a QC work assignment for the reference and transaction, passing null for
            // the two middle arguments, the vessel slot's LocPosition and the current time.
            WorkAssignment qcWa = getControlDispatcher().dispatchQcAssignment(qcChe, inQcRef, inTranId,
                    null, null, eciPos.getLocPosition(), ArgoUtils.timeNow());

            // The returned assignment must exist; its gkey is what tests compare with
            // getCiQcWorkAssignmentGkey.
            assertNotNull(qcWa);
            waGkey = qcWa.getWorkassignmentGkey();

            // Processes the lift on that assignment, giving the vessel slot as the pick position,
            // the trolley string's ECI position, the lift mode and the current time.
            _qcTasks.processQcUnknownCntrHandled(qcWa, inQcRef, inTranId,
                    eciPos, getEciPositionFor(inTrolley),
                    inEciCraneLiftMode, new Date());
        } catch (BizViolation inBizViolation) {
            fail("Not expecting an BizViolation, but received " + inBizViolation.getLocalizedMessage());
        }

        // Closing the session commits the lift's effects, so callers reopening a session can read
        // the updated CIs.
        endHibernate();

        return waGkey;
    }

    /**
     * Builds the QC reference from a unit ID by appending a suffix, e.g. "TEST0000008" gives
     * "TEST0000008_REF".
     */
    private static String getQcRefId(String inUnitId) {
        return inUnitId + "_REF";
    }

    /**
     * Counts every CI with status COMPLETE in the table, not only those from the current test;
     * callers run it inside an open session.
     */
    private static void assertCompletedCraneInstructionMatchesCount(int inExpectedCount) {
        DomainQuery dq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_STATUS, CraneInstructionStatusEnum.COMPLETE));

        // HibernateApi.getInstance() is used because this helper is static and cannot reach the
        // instance field _hibernateApi.
        int actualCount = HibernateApi.getInstance().findCountByDomainQuery(dq);
        assertEquals("Expecting the count of completed crane instructions to be ", inExpectedCount, actualCount);
    }

    /**
     * One QcTasks per test object, used by processQcLift and by the undo test's direct replay.
     */
    protected final QcTasks _qcTasks = new QcTasks();
    /**
     * Prefix for every vessel slot position; processQcLift appends the ECI slot to it.
     */
    protected static final String AUTODB_POS_VESSEL = "VESSEL.OOLVV01";
    /**
     * Trolley position given for SINGLE lifts.
     */
    protected static final String AUTODB_POS_MAIN_TROLLEY = "QCSPREADER.QC101.M.C.C";
    /**
     * Trolley position for the first TWIN lift in testCompleteCiTwin.
     */
    protected static final String AUTODB_POS_MAIN_TROLLEY_LOW = "QCSPREADER.QC101.M.C.L";
    /**
     * Trolley position for the second TWIN lift in testCompleteCiTwin.
     */
    protected static final String AUTODB_POS_MAIN_TROLLEY_HIGH = "QCSPREADER.QC101.M.C.H";
    /**
     * Logger whose level setUp raises to DEBUG.
     */
    private static final Logger LOGGER = Logger.getLogger(CraneInstructionUpdateSaTestSuite.class);

}
