/*
 * Checks how AutoDbWorkInstructionUtil.calculatePositionsForWi fills the ECI_WI_ORIGIN field of a
 * work instruction's ValueObject. The discharge test records the unit at APRN and compares the
 * origin with the test data's QC transfer point value. The intra-block tests build two work
 * instructions on the same unit: the first is marked complete, the unit's last known position
 * moves to the first WI's to-position, and the second WI gets a work assignment with the move
 * purpose under test. The expected origin comes from running the same autodb/teams N4-to-ECI
 * transform on the position the util should have picked. Each data step runs in its own
 * startHibernateAtYard1111/endHibernate session.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoDbPositionTransformerSaTestSuite extends BaseMockEciControlTestCase {

    public AutoDbPositionTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        // INFO level makes the LOGGER.info traces of positions, WIs and expected versus calculated
        // origins visible when a case fails.
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Tests the origin position calculated for a discharge work instruction of a unit recorded at the APRN position.
     *
     * @throws BizViolation in case the BV is thrown
     */
    public void testQcStackPositionForDischWa() throws BizViolation {
        // Just normal Discharge from Vessel Test Data
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        // Reset, recording and calculation each get their own session, so every step works on the
        // state the previous session closed with.
        startHibernateAtYard1111();
        testData.reset(true);
        endHibernate();
        startHibernateAtYard1111();
        // manually record the unit at the APRN position
        getUnitManager().recordAutomatedUnitYardMove(testData.getUfv(), "APRN", null, null);
        endHibernate();
        startHibernateAtYard1111();
        // The carry WI's own value object is passed in, and calculatePositionsForWi writes the
        // origin into it, where the assertion below reads it.
        ValueObject vo = testData.getCarryWi().getValueObject();
        AutoDbWorkInstructionUtil.calculatePositionsForWi(vo, testData.getCarryWi(), testData.getCarryChe());
        endHibernate();
        assertEquals("Origin position in AutoDb format should be ", testData.getAutoDbPosQcTp(), vo.getFieldAsString(EciBizMetafield.ECI_WI_ORIGIN));

    }

    /**
     * Test out bound move for an previous incomplete WI.
     *
     * @throws Exception
     */
    public void testAscOutBoundMoveForIncompleteWi() throws Exception {
        // TRANSFER_OUT counts as an outbound move, so the expected origin comes from the unit's
        // last known position.
        assertAndTestAscBlockMoveForIncompleteWi(WaMovePurposeEnum.TRANSFER_OUT);
    }

    /**
     * Test intra stack move for an previous incomplete WI
     *
     * @throws Exception
     */
    public void testAscIntraStackMoveForIncompletePrevWi() throws Exception {
        assertAndTestAscBlockMoveForIncompleteWi(WaMovePurposeEnum.INTRASTACK);
    }
    
    /**
     * Test intra stack move for an previous incomplete WI with waMovePurposeEnum set to null
     *
     * @throws Exception
     */
    public void testAscIntraStackMoveForIncompletePrevWiAndNullWaMovePurposeEnum() throws Exception {
        // With a null purpose setupScenario creates no work assignment, and the expected origin
        // falls back to the second WI's from-position.
        assertAndTestAscBlockMoveForIncompleteWi(null);
    }


    /**
     * Shared body for the three move-purpose cases: prepares the data, runs the calculation for
     * the second WI, then checks the origin.
     */
    public void assertAndTestAscBlockMoveForIncompleteWi(@Nullable WaMovePurposeEnum inWaMovePurposeEnum) throws Exception {
        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
        setupBasicIntraBlockJobTestData(testData, inWaMovePurposeEnum);

        startHibernateAtYard1111();
        try {
            // A fresh ValueObject ensures ECI_WI_ORIGIN can only come from
            // calculatePositionsForWi.
            ValueObject vo = new ValueObject(WorkInstruction.class.getName());
            // The next WI of the carry WI is expected to be the one setupScenario created, so its
            // absence means the setup did not link it.
            WorkInstruction workInstruction2 = testData.getCarryWi().getNextWorkInstruction();
            assertNotNull("workInstruction2 cannot be null", workInstruction2);
            Che putChe = testData.getPutChe();
            AutoDbWorkInstructionUtil.calculatePositionsForWi(vo, workInstruction2, putChe);
            assertTestAscIntraBlockMoveForIncompleteWi(testData, vo, inWaMovePurposeEnum);
        } finally {
            endHibernate();
        }
    }

    private void assertTestAscIntraBlockMoveForIncompleteWi(@NotNull BasicIntraBlockJobTestData inTestData, @NotNull ValueObject inValueObject,
                                                            @Nullable WaMovePurposeEnum inWaMovePurposeEnum) {
        WorkInstruction workInstruction1 = inTestData.getCarryWi();
        WorkInstruction workInstruction2 = workInstruction1.getNextWorkInstruction();
        LocPosition interMediatePos;

        // Mirrors the util's own choice of source position, so the expected value follows the same
        // rule as the code under test.
        if(AutoDbWorkInstructionUtil.isIntrastackOrOutboundMove(inWaMovePurposeEnum)) {
            //use ufvLastKnownPosition when the move purpose is INTRASTACK or outbound
            //to calculate the origin
            interMediatePos = inTestData.getUfv().getUfvLastKnownPosition();
            LOGGER.info("ufvLastKnowPosition was used to calculate the origin");
            assertEquals("wi2 and wi1 should have the same fromPos", workInstruction1.getWiFromPosition(), workInstruction2.getWiFromPosition());
            // If the intermediate position equalled the from-position, both branches would yield
            // the same expected origin and the test could not tell which source the util used.
            assertNotSame("The test case was not setup correctly. intermediatePos should not be the same as wi1 or wi2 fromPos", interMediatePos, workInstruction1.getWiFromPosition());
        } else {
            interMediatePos = workInstruction2.getWiFromPosition();
            LOGGER.info("workInstruction2.getWiFromPosition() was used to calculate the origin");
        }

        String expectedOrigin = getExpectedPositionStr(inTestData, interMediatePos, workInstruction2);
        String actualCalculatedOrigin = inValueObject.getFieldAsString(EciBizMetafield.ECI_WI_ORIGIN);
        LOGGER.info(String.format ("Expected Origin: (%s), Calculated Origin: (%s) ", expectedOrigin, actualCalculatedOrigin));
        // Compares strings, so a null transform result becomes the text "null" via
        // getExpectedPositionStr and fails against any real origin.
        assertTrue("Invalid origin was calculated", expectedOrigin.equals(actualCalculatedOrigin));
    }

    /**
     * Rebuilds the inputs the transformer reads for a from-slot (position, CHE kind and gkey, unit
     * basic length, POW name, move stage) around the chosen position instead of the WI's stored
     * one.
     */
    private String getExpectedPositionStr(@NotNull BasicIntraBlockJobTestData inTestData,
                                          @NotNull LocPosition inExpectedFromPosition, @NotNull WorkInstruction inWorkInstruction) {
        PointOfWork pointOfWork = inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift();
        // A work queue with no point of work passes a null POW name into the transform.
        String pointOfWorkName = pointOfWork == null ? null : pointOfWork.getPointofworkName();

        // Only ECI_WI_ORIGIN is ever stored in this map.
        Map<MetafieldId, Object> valuesToSet = new HashMap<>(16);
        ValueObject fromPosVao = new ValueObject("");
        fromPosVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, inExpectedFromPosition);
        fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, inTestData.getPutChe().getCheKindEnum());
        fromPosVao.setFieldValue(ArgoField.CHE_GKEY, inTestData.getPutChe().getCheGkey());
        fromPosVao.setFieldValue(InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH, inTestData.getUfv().getBasicLength());
        fromPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, pointOfWorkName);
        fromPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, inWorkInstruction.getWiMoveStage());

        transformN4ToEciField(InventoryBizMetafield.WI_FROM_POS_SLOT, EciBizMetafield.ECI_WI_ORIGIN, String.class, valuesToSet, fromPosVao);
        // String.valueOf turns a null transform result into "null" rather than throwing.
        return String.valueOf(valuesToSet.get(EciBizMetafield.ECI_WI_ORIGIN));
    }


    /**
     * Runs the N4-to-ECI transform for one metafield and stores the result under the given key, so
     * callers read it back from the map.
     */
    private <K> void transformN4ToEciField(MetafieldId inN4Metafield, K inEciValueKey, Class<?> inEciMetafieldType, Map<K, Object> inOutTargetEciMap, ValueMap inN4ValueMap) {
        // The adapter is looked up for the autodb/teams pair, the same format as the origin the
        // util writes.
        Object transformedEciValue = EciExtensionUtils.transformN4ToEci(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"), inN4Metafield, inN4ValueMap);
        inOutTargetEciMap.put(inEciValueKey, transformedEciValue);

    }

    /**
     * Leaves the first WI complete, the unit's last known position at that WI's to-position, and a
     * second WI on the same work queue carrying the optional work assignment.
     */
    private void setupScenario(@NotNull BasicIntraBlockJobTestData inTestData, @Nullable WaMovePurposeEnum inWaMovePurposeEnum)
            throws Exception {

        UnitFacilityVisit ufv = inTestData.getUfv();
        assertNotNull("null ufv???", ufv);

        UnitYardVisit uyv = inTestData.getUyv();
        assertNotNull("null uyv???", uyv);

        WorkInstruction workInstruction1 = inTestData.getCarryWi();
        Che putChe = inTestData.getPutChe();
        // No purpose means no assignment; updateWiCheWorkAssignment below then receives null.
        WorkAssignment workAssignment = inWaMovePurposeEnum == null ?
                null : WorkAssignment.create(putChe, WaStatusEnum.ACCEPTED, inWaMovePurposeEnum);

        LocPosition originalPos = workInstruction1.getWiFromPosition();
        assertNotNull("unit's originalPos cannot be null", originalPos);
        LOGGER.info("originalPos: " + originalPos.toString());

        LocPosition interMediatePos = workInstruction1.getWiToPosition();
        assertNotNull("unit's interMediatePos cannot be null", interMediatePos);
        LOGGER.info("interMediatePos: " + interMediatePos.toString());

        // This third yard position is used only in the distinctness checks below, so the three
        // positions in the scenario are all different.
        LocPosition finalPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010281.1", "", EquipBasicLengthEnum.BASIC20, true);
        LOGGER.info("finalPos: " + finalPos.toString());

        // These checks guard the precondition that makes the origin test meaningful: the positions
        // must differ, or every branch would produce the same expected string.
        assertFalse("originalPos cannot be the same as interMediatePos", originalPos.equals(interMediatePos));
        assertFalse("final location and intermediate location cannot be the same", interMediatePos.equals(finalPos));
        assertFalse("final location and initial location cannot be the same", finalPos.equals(originalPos));

        //create a 2nd WI.
        WorkInstruction workInstruction2 = WorkInstruction.createWorkInstruction(inTestData.getUyv(), workInstruction1.calculateNewWiMoveNumberNext(), workInstruction1.getWiWorkQueue(),
                workInstruction1.getWiWorkQueue().getNextSequenceNbrForNewWi());
        LOGGER.info("first work instruction: " + workInstruction1.describeWi());
        workInstruction2.updateWiCheWorkAssignment(workAssignment);
        LOGGER.info("2nd work instruction: " + workInstruction2.describeWi());

        //update ufvLastKnowPosition to interMediatePos
        ufv.updateLastKnownPositionForCargo(interMediatePos);

        // Completing the first WI is part of the incomplete-previous-WI scenario these tests
        // target.
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    }

    /**
     * Initialize BasicIntraBlockJobTestData (reset method is also called) and set up the scenario.
     *
     * @param inTestData           BasicIntraBlockJobTestData used to make move for wi1
     * @param inWaMovePurposeEnum  move purpose of the work assignment for the 2nd WI
     * @throws Exception
     */
    private void setupBasicIntraBlockJobTestData(@NotNull BasicIntraBlockJobTestData inTestData,
                                                 @NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws Exception {

        // Reset and scenario setup share one session, ended before the calculation opens its own.
        startHibernateAtYard1111();
        try {
            inTestData.reset(true);
            setupScenario(inTestData, inWaMovePurposeEnum);
        } finally {
            endHibernate();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AutoDbPositionTransformerSaTestSuite.class);
}
