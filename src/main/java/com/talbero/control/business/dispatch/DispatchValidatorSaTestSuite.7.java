package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Collections;
import org.apache.log4j.Logger;

/**
 * Dispatch validator tests for ASC moves, road moves and twin carries. Each step runs in its own
 * startHibernateAtYard1111/endHibernate bracket, and the validator always runs in a bracket opened
 * after the data changes were made.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {
    private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);
    /**
     * Puts the unit into an ASC block, then points its work instruction's destination outside the
     * crane's zone, and expects the unladen validator to return a violation.
     */
    public void testDispatchAscIbMoveWithOriginOutsideCheZone() throws Exception {
        // Read in the test case data and schedule the moves.
        final BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String testDataFilePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscIntraStackMoveOutsideCheZone.xlsx";
        // The returned block gkey scopes the move lookups below, so the moves must be scheduled
        // before any findMoveForContainer call.
        final Long blockGkey =
        writeDataAndRunScheduler("testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscIntraStackMoveOutsideCheZone.xlsx", dataTestCase);

        startHibernateAtYard1111();
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        SearchResults results = null;
        try {
            results = unitFinder.findUfvByExactDigits("09XY000003", true, false);
        } catch (BizViolation inBizViolation) {
            fail("Could not find ufv for 09XY000003");
        }

        UnitFacilityVisit ufv = null;
        // fail() throws, so ufv is never used as null past this point.
        if (results != null) {
            ufv = (UnitFacilityVisit) HibernateApi.getInstance().
                    load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
        } else fail("Could not find ufv for 09XY000003");

        // Set the position to one from where an ASC is required
        AscTestUtils.correctContainerPositionInAscBlock("W90011.1", ufv);
        LOGGER.warn("Updated ufv position: " + ufv.getUfvLastKnownPosition());
        endHibernate();

        // Only gkeys are kept across brackets; each later bracket loads its entities fresh from
        // them.
        Long waGkey = null;
        Long wiGkey = null;
        Long cheGkey = null;

        startHibernateAtYard1111();
        // First get the work assignment for the move
        try {
            AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000003", blockGkey);
            assertNotNull("A move should have been found in the database for 09XY000003", moveEntity);
            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
            cheGkey = moveEntity.getAscmoveCraneGkey();
        } finally {
            endHibernate();
        }

        // These are checked after the finally block so the session is ended even when the move
        // lookup yields nulls.
        assertNotNull("The work assignment gkey should not be null", waGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);
        assertNotNull("The che gkey should not be null", cheGkey);

        // Set the 'to' position of the work instruction to a location
        // that is outside of the designated Che Zone for the test case.
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        // This position is outside of the che zone for the test case.
        LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M93701.1", null,  EquipBasicLengthEnum.BASIC20, false);
        LOGGER.warn("Created updated destination position: " + updatedPosition);
        wi.updateWiPosition(updatedPosition);
        endHibernate();

        startHibernateAtYard1111();
        try {
            // A non-null violation is the pass condition; the test does not check which error it
            // carries.
            BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
            LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);

            assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
        } finally {
            endHibernate();
        }
    }

    /**
     * Marks the unit's current bin as temporarily blocked and expects the unladen validator to
     * reject dispatch of its move.
     */
    public void testDispatchAscObMoveWithOriginBlocked() throws Exception {
        // Read in the test case data and schedule the moves.
        final BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String testDataFilePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx";
        final Long blockGkey =
                writeDataAndRunScheduler("testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx", dataTestCase);

        Long waGkey = null;
        Long wiGkey = null;
        Long cheGkey = null;
        startHibernateAtYard1111();
        // Stack status records from earlier data are purged so that the only block in place is the
        // one set below. Otherwise a leftover record could produce the expected violation for the
        // wrong reason.
        ControlTestUtils.purgeAllStackStatusRecords();
        // First get the work assignment for the move
        try {
            AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000001", blockGkey);
            assertNotNull("A move should have been found in the database for 09XY000001", moveEntity);
            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
            cheGkey = moveEntity.getAscmoveCraneGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey should not be null", waGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);
        assertNotNull("The che gkey should not be null", cheGkey);

        startHibernateAtYard1111();
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        SearchResults results = unitFinder.findUfvByExactDigits("09XY000001", true, false);
        UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().
                load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

        LocPosition position = ufv.getUfvLastKnownPosition();
        // setStackStatusForBin needs a bin, so a position without one fails the test here.
        if (position.getPosBin() == null) fail("Could not determine bin from position: " + position);
        // The status starts from empty chars with only the temporary block flag set, so no other
        // impediment is applied.
        String stackStatusString = StackStatusUtils.getStatusCharsForTempBlocked(StackStatusUtils.getEmptyStatusChars(), true);
        setStackStatusForBin(position.getPosBin(), stackStatusString);

        endHibernate();

        startHibernateAtYard1111();
        try {
            BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
            LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);

            assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
        } finally {
            endHibernate();
        }
    }


    /**
     * Same setup as the origin-blocked test, but the impediment goes on the work instruction's
     * destination bin instead.
     */
    public void testDispatchAscObMoveWithDestinationBlocked() throws Exception {
        // Read in the test case data and schedule the moves.
        final BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String testDataFilePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx";
        final Long blockGkey =
                writeDataAndRunScheduler("testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx", dataTestCase);

        Long waGkey = null;
        Long wiGkey = null;
        Long cheGkey = null;
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllStackStatusRecords();
        // First get the work assignment for the move
        try {
            AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000001", blockGkey);
            assertNotNull("A move should have been found in the database for 09XY000001", moveEntity);
            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
            cheGkey = moveEntity.getAscmoveCraneGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey should not be null", waGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);
        assertNotNull("The che gkey should not be null", cheGkey);

        startHibernateAtYard1111();
        // set a 'P' impediment on the destination bin
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        LocPosition position = wi.getWiToPosition();
        // Both the to-position and its bin are needed to place the impediment.
        if (position == null || position.getPosBin() == null) fail("Could not determine position or bin for: " + wi.toString());
        // The 'P' impediment is applied to empty status chars, so it is the only status on the
        // bin.
        String stackStatusString = StackStatusUtils.getUpdatedStatusCharsWithImpedimentApplied(StackStatusUtils.getEmptyStatusChars(), 'P');
        setStackStatusForBin(position.getPosBin(), stackStatusString);

        endHibernate();

        startHibernateAtYard1111();
        try {
            BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
            LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);

            assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
        } finally {
            endHibernate();
        }
    }

    /**
     * Expects no violation at all for a road move that is dispatched to an ASC.
     */
    public void testMultipleRoadMovesUnitReceival() throws Exception {
        // Read in the test case data and schedule the moves.
        final BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String testDataFilePath = "testdata/ascdata/road/DispatchValidatorSaTestSuite.testMultipleRoadMovesUnitReceival.xlsx";
        final Long blockGkey =
                writeDataAndRunScheduler("testdata/ascdata/road/DispatchValidatorSaTestSuite.testMultipleRoadMovesUnitReceival.xlsx", dataTestCase);

        Long waGkey = null;
        Long wiGkey = null;
        Long cheGkey = null;
        startHibernateAtYard1111();
        // First get the work assignment for the move
        try {
            AscMove moveEntity = dataTestCase.findMoveForContainer("04XY000003", blockGkey);
            assertNotNull("A move should have been found in the database for 04XY000003", moveEntity);
            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
            cheGkey = moveEntity.getAscmoveCraneGkey();
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey should not be null", waGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);
        assertNotNull("The che gkey should not be null", cheGkey);

        startHibernateAtYard1111();
        // Make sure the WI is a road move.
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        // Confirms the scheduled move really is a gate move; without this the null assertion below
        // could pass on a different kind of move.
        assertTrue(wi.isGateMove());
        endHibernate();

        startHibernateAtYard1111();
        try {
            BizViolation violation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
            LOGGER.warn("Obtained bizViolation " + violation + " from unladenDispatchValidator for Che: " +
                    cheGkey + " and WI: " + wiGkey);

            // Any violation fails the test, not only a specific key.
            assertNull("A biz violation was thrown for an the dispatch", violation);
        } finally {
            endHibernate();
        }
    }

    /**
     * Twin members weigh 30000 each, 60000 combined. Each is dispatched as a single carry, so the
     * combined twin weight check must not fire.
     */
    public void testTwinsExceedingTotalWeightWithSameAshDiffWa() throws BizViolation {
        TlsVesselTwinLoadJobTestData inTwinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(inTwinLoad, 30000d, 30000d);
        startHibernateAtYard1111();

        //SUB-CASE 1. Predispatch one twin member to be single carry, and run dispatch validator for it.
        //Validator should not report the total weight error in this case.
        WorkAssignment carryWa1 = preDispatchAsSingleCarry(inTwinLoad.getCarryWi1(), inTwinLoad.getCarryChe());
        endHibernate();

        startHibernateAtYard1111();
        BizViolation bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa1.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi1Gkey());
        // A null result passes. A non-null one passes only when it lacks the max-weight key.
        assertTrue("Total weight error should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));

        //SUB-CASE 2. Predispatch second twin member to be single carry too, and run dispatch validator:
        //Validator should not report the total weight error for either WI in this case
        WorkAssignment carryWa2 = preDispatchAsSingleCarry(inTwinLoad.getCarryWi2(), inTwinLoad.getCarryChe());
        endHibernate();

        startHibernateAtYard1111();
        bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa1.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi1Gkey());
        assertTrue("Total weight error should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));
        bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa2.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi2Gkey());
        assertTrue("Total weight error should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));

        endHibernate();
    }

    /**
     * Twin weights 25000 and 20000 differ by 5000, well over the 1000 kg allowance set below. As
     * single carries, neither may report the difference error.
     */
    public void testTwinsExceedingWeightDiffLimitWithSameAshDiffWa() throws BizViolation{
        TlsVesselTwinLoadJobTestData inTwinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(inTwinLoad, 25000d, 20000d);
        startHibernateAtYard1111();

        // The allowance is set inside the same bracket that predispatches, so it is in place
        // before the first validator bracket opens.
        inTwinLoad.getCarryChe().setCheTwinDiffWgtAllowanceInKg(1000d);

        //SUB-CASE 1. Predispatch one twin member to be single carry, and run dispatch validator for it.
        //Validator should not report the weight diff error in this case.
        WorkAssignment carryWa1 = preDispatchAsSingleCarry(inTwinLoad.getCarryWi1(), inTwinLoad.getCarryChe());
        endHibernate();

        startHibernateAtYard1111();
        BizViolation bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa1.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi1Gkey());
        assertTrue("Total weight diff violation should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));

        //SUB-CASE 2. Predispatch second twin member to be single carry too, and run dispatch validator:
        //Validator should not report the weight diff error for either WI in this case
        WorkAssignment carryWa2 = preDispatchAsSingleCarry(inTwinLoad.getCarryWi2(), inTwinLoad.getCarryChe());
        endHibernate();

        startHibernateAtYard1111();
        bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa1.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi1Gkey());
        assertTrue("Total weight diff violation should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));
        bizViolation = runUnladenDispatchValidator((Long) inTwinLoad.getCarryCheGkey() , carryWa2.getWorkassignmentGkey(), (Long) inTwinLoad.getCarryWi2Gkey());
        assertTrue("Total weight diff violation should not be reported", bizViolation == null
        || !assertSpecificError(bizViolation, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));

        endHibernate();
    }

    /**
     * Manual dispatch of each twin member in turn must not raise the combined weight error
     * (60000). It must also leave both members flagged as not an intended twin carry.
     */
    public void testManualDispatchOneTwinMemberWithExceedingTotalTwinWeight() throws BizViolation {
        TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(twinLoadData, 30000d, 30000d);

        //Manual dispatch of the first twin. Total weight error should not be reported
        MessageCollector mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi1Gkey());
        startHibernateAtYard1111();
        assertTrue("Total weight error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));
        // Both members are checked because dispatching one could change the partner's flag.
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();

        //Manual dispatch of the second twin. Total weight error should not be reported
        mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi2Gkey());
        startHibernateAtYard1111();
        assertTrue("Total weight error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();
    }

    /**
     * One member is already predispatched as a single carry. Manual dispatch of the other must
     * still treat both as singles and not check the 60000 total.
     */
    public void testValidateTotalWeightForManualDispatchOneTwinTheOtherPredispatchedAlready() throws BizViolation {
        TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(twinLoadData, 30000d, 30000d);

        //Predispatch one twin member
        startHibernateAtYard1111();
        preDispatchAsSingleCarry(twinLoadData.getCarryWi1(), twinLoadData.getCarryChe());
        endHibernate();

        //Manual dispatch of the second twin. Total weight error should not be reported, as the wi remains as single
        MessageCollector mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi2Gkey());
        startHibernateAtYard1111();
        assertTrue("Total weight error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT));
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();
    }

    /**
     * With a 5000 difference against a 1000 kg allowance, dispatching either member alone must not
     * report the difference error.
     */
    public void testManualDispatchOneTwinMemberWithExceedingTwinWeightDifference() throws BizViolation {
        TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(twinLoadData, 25000d, 20000d);
        startHibernateAtYard1111();
        // The allowance is committed in its own bracket before the first manual dispatch, because
        // manualDispatch runs outside these brackets.
        twinLoadData.getCarryChe().setCheTwinDiffWgtAllowanceInKg(1000d);
        endHibernate();

        //Manual dispatch of the first twin. Twin weight diff error should not be reported
        MessageCollector mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi1Gkey());
        startHibernateAtYard1111();
        assertTrue("Twin weight diff error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();

        //Manual dispatch of the second twin. Twin weight diff error should not be reported
        mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi2Gkey());
        startHibernateAtYard1111();
        assertTrue("Twin weight diff error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();
    }

    /**
     * Same as the total weight case, but checks the weight difference rule (5000 against 1000 kg)
     * after one member was predispatched as single.
     */
    public void testValidateTwinDiffForManualDispatchOneTwinTheOtherPredispatchedAlready() throws BizViolation {
        TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        setupTwinWithWeight(twinLoadData, 25000d, 20000d);

        startHibernateAtYard1111();
        twinLoadData.getCarryChe().setCheTwinDiffWgtAllowanceInKg(1000d);

        //Predispatch one twin member
        preDispatchAsSingleCarry(twinLoadData.getCarryWi1(), twinLoadData.getCarryChe());
        endHibernate();

        //Manual dispatch of the second twin. Twin weight diff error should not be reported, as the wi remains as single
        MessageCollector mc = manualDispatch(twinLoadData.getCarryCheGkey(), twinLoadData.getCarryWi2Gkey());
        startHibernateAtYard1111();
        assertTrue("Twin weight diff error should not be reported as only one of the twins is being dispatched",
                !assertSpecificError(mc, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE));
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("Twin intended carry is not set to FALSE", twinLoadData.getCarryWi2().getWiTwinIntendedCarry());
        endHibernate();
    }

    /**
     * Predispatches the given wi alone to the given che and marks it as a single carry.
     */
    private static WorkAssignment preDispatchAsSingleCarry(final WorkInstruction inWi,
                                                           final Che inChe) throws BizViolation {
        // The WI is predispatched on its own, so the returned assignment holds only this member.
        WorkAssignment carryWa = predispatchCarryWis(Collections.singletonList(inWi), inChe);
        inWi.updateIntendedChe(inChe);
        // The SINGLE execution order is what marks this WI as a single carry rather than a twin
        // member on this crane.
        inWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.SINGLE.convertTo());
        return carryWa;
    }
}
