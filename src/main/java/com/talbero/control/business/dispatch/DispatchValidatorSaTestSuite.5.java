package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatch validator scenarios for automated equipment. Each step runs in its own session, opened
 * by startHibernateAtYard1111 and closed by endHibernate, so each check sees the state left by the
 * previous step and not only unsaved in-memory changes.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

    //----- Members for twin test -----------
    private Che _agv4;

    // The ASC task interface
    private final AscTasks _ascTasks = new AscTasks();

    private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

    /**
     * Dispatches one CHE to two yard moves in two sessions. The first dispatch must either return
     * a work assignment or fail with the cannot-dispatch-multiple-containers key. The second must
     * either return null or fail with the che-has-active-work-assignment key. Any other violation
     * key fails the test.
     */
    private void initiateTestDispatchMultipleWIToChe(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();

        // Basic unit test data
        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";    // 4200
        final String unit1Dest = "010241.1";     // 4200
        final String unitId2 = "TEST0000060";
        final String unit2Origin = "010121.1";    // 4200
        final String unit2Dest = "010161.1";     // 4200

        // The carry CHE from the intra-block data is the one acting as the yard crane in both
        // dispatches.
        final Serializable cheGkey = data.getCarryCheGkey();

        // Purge any previous unit with this id (if it exists)
        ControlTestUtils.purgeUnit(unitId1);
        ControlTestUtils.purgeUnit(unitId2);

        //---------------------------
        // Unit (AGV status) => S40_YARD/SEND_TO_TRUCK - AGV Job test data
        //---------------------------
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest);
        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(unitId2, "4200", unit2Origin);
        WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, unit2Dest);

        // Closing the session here means the units and planned WIs exist before the dispatch
        // session starts.
        endHibernate();

        startHibernateAtYard1111();

        //---------------------------
        // Let CHE be dispatched to the yard to carry wi1
        List<CheUnitAssignment> cheUnitAssignments1 = Arrays.asList(new CheUnitAssignment(uyv1.getUyvGkey(),
                wi1.getWiToPosition()));
        try {
            final Che yardCrane = Che.hydrate(cheGkey);
            // The CHE kind and the automated flag are set again in each session, so both
            // dispatches run against the same configuration.
            yardCrane.updateCheKindEnum(inCheKindEnum); 
            yardCrane.setCheIsAutomated(true);
            WorkAssignment wa1 = ControlTestUtils.getControlDispatcher().
                    dispatch(new CheAssignment(cheGkey, cheUnitAssignments1));
            assertNotNull(wa1);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS,
                    inBizViolation.getMessageKey());
        }
        endHibernate();

        //---------------------------
        // Let CHE be dispatched to the yard to carry wi2
        startHibernateAtYard1111();
        List<CheUnitAssignment> cheUnitAssignments2 = Arrays.asList(new CheUnitAssignment(uyv2.getUyvGkey(),
                wi2.getWiToPosition()));
        try {
            final Che yardCrane = Che.hydrate(cheGkey);
            yardCrane.updateCheKindEnum(inCheKindEnum);
            yardCrane.setCheIsAutomated(true);
            WorkAssignment wa2 = ControlTestUtils.getControlDispatcher().
                    dispatch(new CheAssignment(cheGkey, cheUnitAssignments2));
            // A null result counts as a pass, the same as the expected violation below.
            assertNull(wa2);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT,
                    inBizViolation.getMessageKey());
        }
        endHibernate();
    }

    /**
     * After the ASC rejects the order for WI 1, validating WI 2 on the same CHE must return no
     * violation. In particular, it must not report an ASC task already in progress.
     */
    public void testDispatchToAscIgnoresBypassedWi() throws BizViolation {

        //---------------------------
        // Setup two instructions and one CHE: One WI will
        // be interrupted by CHE arrival and moved to hold,
        // the second one will not
        // -------------------------
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        
        // Basic unit test data
        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";    // 4200
        final String unit1Dest = "010241.1";     // 4200
        final String unitId2 = "TEST0000060";
        final String unit2Origin = "010121.1";    // 4200
        final String unit2Dest = "010161.1";     // 4200

        final Serializable cheGkey = data.getCarryCheGkey();

        // Purge any previous unit with this id (if it exists)
        ControlTestUtils.purgeUnit(unitId1);
        ControlTestUtils.purgeUnit(unitId2);

        //---------------------------
        // Unit (AGV status) => S40_YARD/SEND_TO_TRUCK - AGV Job test data
        //---------------------------
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest);
        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(unitId2, "4200", unit2Origin);
        WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, unit2Dest);

        endHibernate();

        //---------------------------
        // Dispatch to WI 1, second one will be hold'ed
        // This will empty the ASC task queue and move
        // WI 2 to HOLD
        // -------------------------
        startHibernateAtYard1111();
        List<CheUnitAssignment> cheUnitAssignments = Arrays.asList(new CheUnitAssignment(uyv1.getUyvGkey(),
                wi1.getWiToPosition()));
        WorkAssignment wa = ControlTestUtils.getControlDispatcher()
                .dispatch(new CheAssignment(cheGkey, cheUnitAssignments));
        assertNotNull("WorkAssignment should be created, but failed", wa);

        // Fail the assignment
        _ascTasks.processAscOrderRejected(wa, null, null);

        endHibernate();

        //---------------------------
        // Now check if we can dispatch to WI 2 at yard: 
        // Validation should not throw this violation: 
        // DISPATCH_VALIDATE_ASC_TASK_ALREADY_IN_PROGRESS
        // That can only happen when the task was 'hold'ed 
        // -----------------------------
        startHibernateAtYard1111();
        Che che = Che.hydrate(cheGkey);
        // WI 2 is reloaded by gkey because the instance created in an earlier session belongs to
        // that closed session.
        wi2 = WorkInstruction.hydrate(wi2.getWiGkey());
        BizViolation bv = _unladenDispatchValidator.validateDispatch(che, wi2);
        assertNull("Should not fail any validation, but failed due to", bv);
        endHibernate();
    }
  
    /**
     * Battery rule for unladen AGV dispatch: GREEN passes, YELLOW while not charging passes, and
     * RED fails with the ITV-battery-needs-charging key.
     */
    public void testUnladenDispatchValidationAgvWithLowBatteryLevel() throws BizViolation {
        startHibernateAtYard1111();
        BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
        data.reset();

        // Basic unit test data
        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";    // 4200
        final String unit1Dest = "010241.1";     // 4200

        final Serializable cheGkey = data.getCarryCheGkey(); 

        // Purge any previous unit with this id (if it exists)
        ControlTestUtils.purgeUnit(unitId1); 

        //---------------------------
        // Unit (AGV status) => S40_YARD/SEND_TO_TRUCK - AGV Job test data
        //---------------------------
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest); 

        startHibernateAtYard1111();

        //---------------------------
        // For AGV equipment (containers) battery must not be dead
        //---------------------------
        Che che = Che.hydrate(cheGkey); 
        che.setCheEnergyStateEnum(BatteryStateEnum.GREEN); 
        endHibernate(); 

        startHibernateAtYard1111();
        // This reads the in-memory CHE set in the previous session. It confirms the value written,
        // not a reload.
        assertEquals("Unexpected Che battery state", BatteryStateEnum.GREEN, che.getCheEnergyStateEnum());
        // Test agv dispatch when battery level is GREEN
        BizViolation bv = _unladenDispatchValidator.validateDispatch(che, wi1);
        assertNull("Encountered unexpected biz violation", bv);
        endHibernate(); 

        startHibernateAtYard1111();
        che = Che.hydrate(cheGkey);
        che.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        che.setCheIsCharging(false); 
        endHibernate();

        startHibernateAtYard1111();
        assertEquals("Unexpected Che battery state", BatteryStateEnum.YELLOW, che.getCheEnergyStateEnum());
        // Test agv dispatch when battery level is YELLOW
        bv = runDispatchValidator(_unladenDispatchValidator, che.getCheGkey(), null, wi1.getWiGkey());
        assertNull("Encountered unexpected biz violation", bv);
        endHibernate();

        startHibernateAtYard1111();
        che = Che.hydrate(cheGkey);
        che.setCheEnergyStateEnum(BatteryStateEnum.RED);
        endHibernate();

        startHibernateAtYard1111();
        assertEquals("Unexpected Che battery state", BatteryStateEnum.RED, che.getCheEnergyStateEnum());
        // Test agv dispatch when battery level is RED
        bv = runDispatchValidator(_unladenDispatchValidator, che.getCheGkey(), null, wi1.getWiGkey());
        assertNotNull("Did not encounter expected biz violation", bv);
        assertEquals("Unladen Dispatch - Expected error", ControlPropertyKeys.DISPATCH_VALIDATE_ITV_BATTERY_NEEDS_CHARGING, bv.getMessageKey());
        LOGGER.debug("BizViolation from UnladenDispatchValidator: " + bv);

        endHibernate();
    }

    /**
     * Charging only blocks dispatch together with YELLOW. YELLOW while charging fails with the
     * yellow-and-charging key. GREEN while charging passes, and YELLOW while not charging passes.
     */
    public void testUnladenDispatchValidationForYellowChargingAgv() throws BizViolation {
        startHibernateAtYard1111();
        BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
        data.reset();

        // Basic unit test data
        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";    // 4200
        final String unit1Dest = "010241.1";     // 4200

        final Serializable cheGkey = data.getCarryCheGkey();

        // Purge any previous unit with this id (if it exists)
        ControlTestUtils.purgeUnit(unitId1);

        //---------------------------
        // Unit (AGV status) => S40_YARD/SEND_TO_TRUCK - AGV Job test data
        //---------------------------
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest);

        startHibernateAtYard1111();

        //---------------------------
        // Test charging and battery status to see if 
        // validator throws a violation 
        // Battery state = YELLOW; isCharging = TRUE
        // => throw violation 
        //---------------------------
        Che che = Che.hydrate(cheGkey);
        che.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        che.setCheIsCharging(Boolean.TRUE);
        endHibernate();

        startHibernateAtYard1111();
        // Test agv dispatch when battery level is YELLOW & charging flag is ON
        BizViolation bv0 = _unladenDispatchValidator.validateDispatch(che, wi1);
        assertNotNull("Did not encounter expected biz violation", bv0);
        assertEquals("Unladen Dispatch - Expected error", ControlPropertyKeys.DISPATCH_VALIDATE_BATTERY_IS_YELLOW_AND_CHE_IS_CHARGING, bv0.getMessageKey());
        LOGGER.debug("BizViolation from UnladenDispatchValidator: " + bv0);

        endHibernate();

        startHibernateAtYard1111();
        che = Che.hydrate(cheGkey);
        che.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
        che.setCheIsCharging(Boolean.TRUE); 
        endHibernate();

        startHibernateAtYard1111();
        // Test agv dispatch when battery level is GREEN & charging flag is ON
        BizViolation bv1 = runDispatchValidator(_unladenDispatchValidator, che.getCheGkey(), null, wi1.getWiGkey());
        assertNull("Encountered unexpected biz violation", bv1);
        endHibernate();

        startHibernateAtYard1111();
        che = Che.hydrate(cheGkey);
        che.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        che.setCheIsCharging(Boolean.FALSE); 
        endHibernate();

        startHibernateAtYard1111();
        // Test agv dispatch when battery level is YELLOW & charging flag is OFF
        BizViolation bv2 = runDispatchValidator(_unladenDispatchValidator, che.getCheGkey(), null, wi1.getWiGkey());
        assertNull("Encountered unexpected biz violation", bv2);
        endHibernate();
    }

    /**
     * Once the AGV has been loaded with the first twin, a RED battery must not block validation of
     * the second twin WI.
     */
    public void testAgvWithCriticalBatteryLevelDispatchedToSecondTwin() throws BizViolation {
        startHibernateAtYard1111();
        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks(); 
        testData.reset(); 
        endHibernate(); 

        // Setup is twin locations
        startHibernateAtYard1111();
        // Dispatch AGV to the first twin
        testData.dispatchFirstTwinnedCarryWi();

        // Arrive AGV to ASC to be loaded 
        testData.arriveAgvToAscToLoad();

        // Leave carry AGV at first twin
        testData.completeAgvLoadedAtAsc(testData.getCarryWaFromWi());

        // The battery goes RED only after the first twin is on board, so the first dispatch was
        // never subject to the battery check.
        Che che = testData.getCarryChe(); 
        che.setCheEnergyStateEnum(BatteryStateEnum.RED);
        endHibernate(); 

        startHibernateAtYard1111();
        assertEquals("Unexpected Che battery state", BatteryStateEnum.RED, che.getCheEnergyStateEnum());
        // Validate dispatch to the second twin instruction -> should not fail on battery level
        BizViolation bv = _unladenDispatchValidator.validateDispatch(che, testData.getCarryWi2());
        assertNull("Encountered unexpected biz violation", bv);
        endHibernate();
    }

    /**
     * Validates allowed containers max weight - when the limitation is in carrier AltWeight.
     *
     * TODO make the test independent of the particular dataset, hard coding unit id in code is evil
     *
     * @throws BizViolation
     */
    public void testDispatchValidationCheMaxWeightASC() throws BizViolation{
        //general setup
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
        testData.reset();
        // The fetch CHE gets a 60000 kg maximum. The first validation still passes because the CHE
        // weight-limit setting is only switched on later.
        testData.getFetchChe().setCheMaximumWeightInKg(60000d);

        ICheFact che = new CheFact(testData.getFetchChe());
        IWorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
        UnitFacilityVisit ufv = testData.getUfv();

        endHibernate();

        //dispatch against default setup (no limitation)
        validateUnladenDispatchSuccess(che, wi);

        //limit crane max weight, total weight is still ok
        startHibernateAtYard1111();
        // This switches on the CHE weight-limit setting. From here on, the unit weight is checked
        // against the limit.
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();
        // These calls use gkeys, so the limit setting and the new weights are read from the stored
        // state.
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight equal to allowed
        HibernateApi.getInstance().refresh(ufv);
        testData.getUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("60000.0"));
        endHibernate();
        // The limit is inclusive: 60000 kg passes and 60001 kg fails.
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight just a bit above allowed
        HibernateApi.getInstance().refresh(ufv);
        // This is one kilogram over the 60000 kg boundary.
        testData.getUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("60001.0"));
        endHibernate();
        validateUnladenDispatchFailure(che.getCheGkey(), wi.getWiGkey());
    }


    /**
     * Validates allowed containers max weight - when the limitation is in crane AltWeight.
     * Uses vessel load as sample.
     *
     * @throws BizViolation
     */
    public void testDispatchValidationCheMaxWeightAgv() throws  BizViolation {
        //general setup
        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        ICheFact che = new CheFact(testData.getCarryChe());
        IWorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
        UnitFacilityVisit ufv = testData.getUfv();

        endHibernate();

        //dispatch against default setup (no limitation)
        validateUnladenDispatchSuccess(che, wi);

        //limit vessel max weight, total weight is still ok
        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight equal to allowed
        HibernateApi.getInstance().refresh(ufv);
        ufv.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("65000.0"));
        endHibernate();
        // The limit is inclusive for this AGV case: 65000 kg passes and 65001 kg fails.
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight just a bit above allowed
        HibernateApi.getInstance().refresh(ufv);
        // This is one kilogram over the 65000 kg boundary.
        ufv.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("65001.0"));
        endHibernate();
        validateUnladenDispatchFailure(che.getCheGkey(), wi.getWiGkey());
    }

    /**
     * Validates allowed containers max weight - when the limitation is in carrier AltWeight.
     * Uses TLS as sample
     *
     * @throws BizViolation
     */
    public void testDispatchValidationCheMaxWeightAsh() throws BizViolation {
        //general setup
        startHibernateAtYard1111();
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        interBlockJobTestData.reset();

        ICheFact che = new CheFact(interBlockJobTestData.getCarryChe());
        IWorkInstructionFact wi = new WorkInstructionFact(interBlockJobTestData.getCarryWi());
        UnitFacilityVisit ufv = interBlockJobTestData.getUfv();

        endHibernate();

        //dispatch against default setup (no limitation)
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        //limit crane max weight, total weight is still ok
        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight equal to allowed.
        HibernateApi.getInstance().refresh(ufv);
        ufv.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("34000.0"));
        endHibernate();
        // The limit is inclusive here too: 34000 kg passes and 34001 kg fails.
        validateUnladenDispatchSuccess(che.getCheGkey(), wi.getWiGkey());

        startHibernateAtYard1111();
        //set total weight just a bit above allowed
        HibernateApi.getInstance().refresh(ufv);
        // This is one kilogram over the 34000 kg boundary.
        ufv.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("34001.0"));
        endHibernate();
        validateUnladenDispatchFailure(che.getCheGkey(), wi.getWiGkey());
    }

    /**
     * Validates vehicle weight together with unit weight, one without carrier
     * @throws BizViolation
     */
    public void testExtendedAgvWeightValidation() throws BizViolation{
        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();
        endHibernate();
        startHibernateAtYard1111();
        UnitFacilityVisit ufv = testData.getUfv();
        // The weight is saved explicitly so that the validation sessions below read 75000 kg.
        ufv.getUfvUnit().updateGoodsAndCtrWtKg(75000d);
        _hibernateApi.update(ufv);
        endHibernate();

        startHibernateAtYard1111();
        //no limits, no violation
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), testData.getCarryWi());
        assertNull(bv);
        endHibernate();

        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();

        startHibernateAtYard1111();
        //combined weight exceeds max allowed
        bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), testData.getCarryWi());
        assertNotNull(bv);
        endHibernate();
    }

    /**
     * Validate containers max weight - twinned crane case.
     * @throws BizViolation
     */
    public void testDispatchValidationTwinsCheMaxWeight() throws BizViolation{

        //general setup
        startHibernateAtYard1111();
        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        testData.reset();
        endHibernate();


        startHibernateAtYard1111();
        // The visits are reloaded by gkey so that the weight changes apply to instances of this
        // session.
        UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(testData.getUfv1().getUfvGkey());
        UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(testData.getUfv2().getUfvGkey());

        ufv1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("32500.0"));
        // The pair sums to 32500 + 32501 = 65001 kg. Both WIs of the twin are expected to fail
        // once limits are on.
        ufv2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("32501.0"));

        endHibernate();

        //limit crane max weight
        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();

        startHibernateAtYard1111();
        new CheFact(testData.getCarryChe());
        new WorkInstructionFact(testData.getCarryWi1());
        new WorkInstructionFact(testData.getCarryWi2());

        // Each twin WI is validated separately, and each must return a violation.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), testData.getCarryWi1());
        assertNotNull(bv);

        bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), testData.getCarryWi2());
        assertNotNull(bv);
        endHibernate();
    }

    /**
     * Twin weight-difference allowance. The units weigh 16000 and 20000 kg, a difference of 4000
     * kg. No allowance passes, 5000 passes, 4000 passes, and 3800 fails. So the allowance is
     * inclusive, and each WI of the pair gives the same result.
     */
    public void testDispatchValidationTwinDiffWeightAllowance() throws BizViolation {

        startHibernateAtYard1111();

        //Basic setup
        UnitFacilityVisit ufv1 = null; 
        UnitFacilityVisit ufv2 = null;

        try {
            // Units with these ids are purged first, so makeUfv starts from fresh yard visits on
            // every run.
            InventoryTestUtils.purgeUnitsByEqId("DVAL0000005");
            InventoryTestUtils.purgeUnitsByEqId("DVAL0000006");

            ufv1 = InventoryTestUtils.makeUfv("DVAL0000005", UfvTransitStateEnum.S40_YARD);
            ufv2 = InventoryTestUtils.makeUfv("DVAL0000006", UfvTransitStateEnum.S40_YARD);
        } catch (BizViolation inBizViolation) {
            // A creation failure ends the test here rather than at the null checks below.
            failOnException("Ufv creation failed!", inBizViolation);
        }
        assertNotNull(ufv1);
        assertNotNull(ufv2);

        UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
        assertNotNull(uyv1);
        Unit unit1 = ufv1.getUfvUnit();
        assertNotNull(unit1);
        // This is the lighter unit of the pair. The 4000 kg gap to the second unit is what the
        // allowance is tested against.
        unit1.updateGoodsAndCtrWtKg(16000d);
        _hibernateApi.update(unit1);

        UnitYardVisit uyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());
        assertNotNull(uyv2);
        Unit unit2 = ufv2.getUfvUnit();
        assertNotNull(unit2);
        unit2.updateGoodsAndCtrWtKg(20000d);
        _hibernateApi.update(unit2);

        endHibernate();

        //criteria setup
        MockChe che = new MockChe(_agv4);

        // Mock WIs link to each other as twins, and both are flagged as an intended twin carry.
        // The pair is only judged as a twin if both sides point at each other.
        MockWorkInstruction wi1 = new MockWorkInstruction();
        MockWorkInstruction wi2 = new MockWorkInstruction();

        wi1.setUyv(uyv1);
        wi1.setTwinWi(wi2);
        wi1.setTwinIntendedCarry(true);

        wi2.setUyv(uyv2);
        wi2.setTwinWi(wi1);
        wi2.setTwinIntendedCarry(true);

        //default criteria setup, no allowance defined
        assertNull(che.getCheTwinDiffWgtAllowanceInKg());
        validateUnladenDispatchSuccess(che, wi1);
        validateUnladenDispatchSuccess(che, wi2);

        //allowance grater than actual weight diff
        che.setCheTwinDiffWgtAllowanceKg(5000d);
        validateUnladenDispatchSuccess(che, wi1);
        validateUnladenDispatchSuccess(che, wi2);

        //allowance equals actual weight diff
        che.setCheTwinDiffWgtAllowanceKg(4000d);
        validateUnladenDispatchSuccess(che, wi1);
        validateUnladenDispatchSuccess(che, wi2);

        //allowance is smaller than actual weight diff
        che.setCheTwinDiffWgtAllowanceKg(3800d);
        validateUnladenDispatchFailure(che, wi1);
        validateUnladenDispatchFailure(che, wi2);
    }

}
