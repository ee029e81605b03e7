package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.external.inventory.AbstractRackSuitabilityValidator;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatch validator scenarios run against yard YRD1111 with mock ECI configuration. Each test
 * sees fresh AGVs and an ASH, and the settings changed in setUp are put back in tearDown.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

    /**
     * Che weight limit setting in force before setUp cleared it. tearDown writes it back, which
     * also undoes the limits that the rack suitability weight tests install.
     */
    private String _oldWeightLimits;

    private static final String PREFIX = "DVAL";

    private static final String AGV_NAME2 = "DVAL2";

    private static final String AGV_NAME3 = "DVAL3";

    private static final String AGV_NAME4 = "DVAL4";

    private static final String AGV_NAME12 = "DVAL12";

    private static final String ASH_NAME1 = "SH01";

    private Che _agv2;

    private Che _agv3;

    private Che _agv4;

    private Che _agv12;

    private Che _ash1;

    private boolean _initialized;

    /**
     * Stack status chars for the rack suitability test. pos.isRack() is asserted after these chars
     * are stored.
     */
    private static final String STACK_STATUS_RACK = "      R";

    private static final String APRON_BLOCK_ID = "APRN";

    public DispatchValidatorSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _unladenDispatchValidator = (DispatchValidatorImpl) Roastery.getBean("unladenDispatchValidator");
        _ladenDispatchValidator =  (DispatchValidatorImpl) Roastery.getBean("ladenDispatchValidator");
        _transferClaimValidator = new TransferClaimsManagerPea();
        _chePrecedenceValidator = new ChePrecedenceValidator();
        _transferTypeConflictValidator = new TransferTypeConflictValidator();
        assertNotNull(_unladenDispatchValidator);
        assertNotNull(_ladenDispatchValidator);
        LogUtils.setLogLevel(DispatchValidatorSaTestSuite.class, Level.DEBUG);
        LogUtils.setLogLevel(ControlFinderPea.class, Level.DEBUG);
        LogUtils.setLogLevel(TransferZoneWorkInstructionProvider.class, Level.DEBUG);
        LogUtils.setLogLevel(TransferZoneDeckerInvoker.class, Level.DEBUG);
        LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.DEBUG);
        LogUtils.setLogLevel(TransferClaimsManagerPea.class, Level.DEBUG );
        LogUtils.setLogLevel(ChePrecedenceValidator.class, Level.DEBUG );
        LogUtils.setLogLevel(WorkInstructionFact.class, Level.DEBUG);
        LogUtils.setLogLevel(ControlDispatcherPea.class, Level.DEBUG);
        LogUtils.setLogLevel(ControlUtils.class, Level.DEBUG);
        LogUtils.setLogLevel(DispatchValidatorImpl.class, Level.DEBUG);
        LogUtils.setLogLevel(CompositeDispatchValidator.class, Level.DEBUG);

        // Extension loading and workflow reset are guarded by the flag, so within one instance
        // they run at most once.
        if ( !_initialized ) {
            OptimizationTestUtils.loadSystemProvidedCodeExtensions();
            resetWorkflowRulesArtifacts();
            _initialized = true;
        }
        ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111",
                                                                                      "YRD1111"), "autodb", "autodb1",
                                                    null);

        // Event distribution is off for the whole test and turned back on in tearDown.
        EventBusTestUtils.setEventDistribution( false );
        changeModelForYard1111("DSPTVX");

        // Purge and settings change get their own session, so they are committed before the CHEs
        // are created in the next one.
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        // Clearing the weight limits returns the previous value, which is kept for tearDown.
        _oldWeightLimits = InventoryTestUtils.setTestCheWeightLimitsSettingForTest(null);
        endHibernate();

        startHibernateAtYard1111();
        try {
            _agv2 = ControlTestUtils.initAhtChe(AGV_NAME2, CheKindEnum.AGV);
            _agv3 = ControlTestUtils.initAhtChe(AGV_NAME3, CheKindEnum.AGV);
            _agv4 = ControlTestUtils.initAhtChe(AGV_NAME4, CheKindEnum.AGV);
            _agv12 = ControlTestUtils.initAhtChe(AGV_NAME12, CheKindEnum.AGV);
            _ash1 = ControlTestUtils.initAhtChe(ASH_NAME1, CheKindEnum.ASH);
            // Validation of dispatch to container-occupied rack transfer points stays off here.
            // tearDown sets it off again.
            setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, false);
        } finally {
            endHibernate();
        }

        LogManager.getLogger(AbstractRackSuitabilityValidator.class).setLevel(Level.DEBUG);
        LogManager.getLogger(InventoryControlUtils.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // Cleanup runs in finally so mock ECI, event distribution and the weight limits are reset
        // even when super.tearDown throws.
        try {
            super.tearDown();
        } finally {
            ControlTestUtils.disableMockEciConfiguration();
            EventBusTestUtils.setEventDistribution( true );
            startHibernateAtYard1111();
            InventoryTestUtils.setTestCheWeightLimitsSettingForTest(_oldWeightLimits);
            setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, false);
            endHibernate();
        }
    }

    //------------------------------------------------------------
    // Tests for dispatch validation.
    //------------------------------------------------------------

    public void testValidateDispatch() {

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = null;
        try {
            InventoryTestUtils.purgeUnitsByEqId("DVAL0000001");

            //Get a container above a stack position
            ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "DVAL01");
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard("DVAL0000001", "4200", "010281.1");
            ufv = uyv.getUyvUfv();
        } catch (BizViolation inBizViolation) {
            failOnException("Ufv creation failed!", inBizViolation);
        }
        assertNotNull(ufv);
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        assertNotNull(uyv);

        //Plan our target move
        WorkInstruction wi;
        Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, "010324.1").getWiGkey();
        assertNotNull(wiGkey);
        wi = (WorkInstruction) _persister.loadEntity("WorkInstruction", wiGkey);

        assertNotNull(wi);
        _hibernateApi.refresh(uyv);

        //Assign the test Che to the Asc
        Che che = ControlTestUtils.findOrCreateChe("DVAL01", CheKindEnum.ASC, null, null);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        assertNotNull(che);

        // No EC dispatch state on the WI yet, so validation returns null, meaning it passes.
        assertNull(_unladenDispatchValidator.validateDispatch(che, wi));

        // Once the WI is marked as dispatched, a second dispatch is rejected. The flag is cleared
        // straight after so later checks start clean.
        wi.updateWiEcStateDispatch(true);
        assertNotNull(_unladenDispatchValidator.validateDispatch(che, wi));
        wi.updateWiEcStateDispatch(false);

        //We don't handle ITVs.
        che = ControlTestUtils.findOrCreateChe("DVAL01", CheKindEnum.ITV, null, null);
        // Same CHE name with kind ITV. With the ITV dispatch state set, validation must return an
        // error.
        wi.updateWiEcStateItvDispatch(true);
        assertNotNull(_unladenDispatchValidator.validateDispatch(che, wi));
        wi.updateWiEcStateItvDispatch(false);
        endHibernate();
    }

    public void testDispatchValidationForCheStatus() {
        MockChe che = new MockChe(_agv2);
        che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

        // UNAVAIL blocks dispatch, while WORKING and ONLINEREPAIR both allow it.
        validateUnladenDispatchFailure(che, null);

        che.setCheStatusEnum(CheStatusEnum.WORKING);
        validateUnladenDispatchSuccess(che, null);

        //On line repair .. check back later
        che.setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);
        validateUnladenDispatchSuccess(che, null);

        // A QC is not a decker, so UNAVAIL must not block its dispatch.
        che = new MockChe(_agv12);
        che.setCheKindEnum(CheKindEnum.QC);
        che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
        //Non-deckers should pass.
        validateUnladenDispatchSuccess(che, null);
    }

    public void testRtgDispatchValidationForCheStatus() {
        initiateTestDispatchValidationForCheStatus(CheKindEnum.RTG);
    }

    public void testRmgDispatchValidationForCheStatus() {
        initiateTestDispatchValidationForCheStatus(CheKindEnum.RMG);
    }

    /**
     * RTG and RMG are marked automated so that only the status decides the result.
     * testDispatchValidationAutoChe shows that non-automated RTG and RMG fail dispatch.
     */
    private void initiateTestDispatchValidationForCheStatus(@NotNull CheKindEnum inCheKindEnum) {
        MockChe che = new MockChe(_agv2);
        che.setCheShortName("rtg_or_rmg");
        che.setCheKindEnum(inCheKindEnum);
        che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
        che.setAutomatedChe(true);

        validateUnladenDispatchFailure(che, null);

        che.setCheStatusEnum(CheStatusEnum.WORKING);
        validateUnladenDispatchSuccess(che, null);

        //On line repair .. check back later
        che.setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);
        validateUnladenDispatchSuccess(che, null);
    }

    public void testDispatchValidationForTBDUnit() {
        MockChe che = new MockChe(_agv3);
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setIsForTbdUnit(true);

        // An AGV is refused a TBD unit and accepted once the WI has a real unit.
        validateUnladenDispatchFailure(che, wi);

        wi.setIsForTbdUnit(false);
        validateUnladenDispatchSuccess(che, wi);

        //Now do the same for automated che's; these should still fail.
        che.setCheKindEnum(CheKindEnum.RTG);
        wi.setIsForTbdUnit(true);
        // RTG and RMG must fail with the TBD-to-automated-CHE key in particular, not just any
        // error.
        assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi),
                            ControlPropertyKeys.DISPATCH_VALIDATE_TBDUNIT_TO_AUTOMATED_CHE);

        che.setCheKindEnum(CheKindEnum.RMG);
        wi.setIsForTbdUnit(true);
        assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi),
                            ControlPropertyKeys.DISPATCH_VALIDATE_TBDUNIT_TO_AUTOMATED_CHE);
    }

    public void testDispatchValidationForUnpluggedReefer() throws BizViolation {
        MockChe che = new MockChe(_agv4);
        che.setCheKindEnum(CheKindEnum.ASC);
        // Yard positions need a session with the thread yard and the ASC block in place. The WI
        // itself is a mock built outside the session.
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock("01ASC");
        LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010281.1", null,
                                                             EquipBasicLengthEnum.BASIC20, true);
        LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010324.1", null,
                                                           EquipBasicLengthEnum.BASIC20, true);
        endHibernate();
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiFromPosition(fromPos);
        wi.setWiToPosition(toPos);

        wi.setReeferPlugged(false);
        wi.setReeferWantsPower(false);
        wi.setUnitStowedInReeferSlot(false);
        //it's ok to ignore the reefer
        validateUnladenDispatchSuccess(che, wi);

        // For an ASC, a reefer that is still plugged in fails.
        wi.setReeferPlugged(true);
        validateUnladenDispatchFailure(che, wi);

        // A reefer wanting power passes unless it is also stowed in a reefer slot and unplugged.
        wi.setReeferPlugged(false);
        wi.setReeferWantsPower(true);
        validateUnladenDispatchSuccess(che, wi);

        wi.setReeferPlugged(false);
        wi.setReeferWantsPower(true);
        wi.setUnitStowedInReeferSlot(true);
        validateUnladenDispatchFailure(che, wi);

        //Now. Agv's should be able to pass. They're not smart enough to care.
        che.setCheKindEnum(CheKindEnum.AGV);

        // The reefer slot flag from the previous step stays true, so the AGV cases also cover that
        // case and must still pass.
        wi.setReeferPlugged(false);
        wi.setReeferWantsPower(false);
        validateUnladenDispatchSuccess(che, wi);

        wi.setReeferPlugged(true);
        //Should be ok to have reefer plugged in to any agv.
        validateUnladenDispatchSuccess(che, wi);

        wi.setReeferPlugged(false);
        wi.setReeferWantsPower(true);
        //Should be ok to have refer unplugged on any agv.
        validateUnladenDispatchSuccess(che, wi);
    }

    public void testDispatchValidateGantryOverMenWorkingStatus() throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock("01ASC");

        LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010281.1", null,
                                                             EquipBasicLengthEnum.BASIC20, true);
        LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010324.1", null,
                                                           EquipBasicLengthEnum.BASIC20, true);
        endHibernate();

        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiFromPosition(fromPos);
        wi.setWiToPosition(toPos);

        MockChe che = new MockChe(_agv3);
        che.setCheKindEnum(CheKindEnum.ASC);

        //We should pass with no men present
        validateUnladenDispatchSuccess(che, wi);

        // The override makes the CHE report men working under the stack it would gantry over.
        che = new MockChe(_agv3) {
            @Override
            public boolean doesAycGantryOverMenWorkingStack(IWorkInstructionFact inWorkInstructionFact) {
                return true;
            }
        };

        che.setCheKindEnum(CheKindEnum.ASC);

        //Men are working under a targeted position, CHE can't move there
        validateUnladenDispatchFailure(che, wi);

        //RTG and RMG gantrying over men working stacks must fail as well.
        che.setCheKindEnum(CheKindEnum.RTG);
        // RTG and RMG must fail with the men-working key in particular.
        assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi),
                            ControlPropertyKeys.DISPATCH_VALIDATE_GANTRY_OVER_MEN_WORKING_STACKS);

        che.setCheKindEnum(CheKindEnum.RMG);
        assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi),
                            ControlPropertyKeys.DISPATCH_VALIDATE_GANTRY_OVER_MEN_WORKING_STACKS);

    }

    public void testDispatchValidationRackSuitability() throws BizViolation {
        final String stackBinName = "14TZ";
        final String stackBlock = "140411";
        final String slot = "140421.1";

        startHibernateAtYard1111();
        //We need a workable rack !
        YardTestUtils.purgeStackStatusEntities(stackBlock);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(stackBinName,
                                                             YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 21, 21, 1, 5,
                                                      YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);

        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), slot, null,
                                                         EquipBasicLengthEnum.BASIC20, true);
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(pos.getPosBin());
        // Marks the slot's stack as a rack, flushed by ending the session.
        stackStatus.setStackstatusStatusChars(STACK_STATUS_RACK);
        endHibernate();

        // New session and new position, so isRack() reads the stored stack status rather than
        // cached state.
        startHibernateAtYard1111();
        //Be sure our slot is a rack.
        pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), slot, null,
                                             EquipBasicLengthEnum.BASIC20, true);

        assertTrue( pos.isRack() );

        MockChe che = new MockChe(_agv4);
        //We can safely ignore the fromPosition as it won't be used by our default CheManager pea.
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiToPosition(pos);

        // Rack suitability alone decides pass or fail for a rack target.
        wi.setRackSuitable(false);
        validateUnladenDispatchFailure(che, wi);

        wi.setRackSuitable(true);
        validateUnladenDispatchSuccess(che, wi);

        endHibernate();
    }

    public void testAgvLiftWeightForRackSuitability() {
        startHibernateAtYard1111();
        // Installs the test weight limits in a session of their own. tearDown restores the earlier
        // setting.
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();

        startHibernateAtYard1111();

        //Get a container above a stack position
        UnitFacilityVisit ufv = null;
        UnitYardVisit uyv = null;
        try {
            InventoryTestUtils.purgeUnitsByEqId("DVAL0000045");
            ControlTestUtils.initAscBlock("01ASC");

            uyv = ControlTestUtils.createUnitInYard("DVAL0000001", "4200", "010281.1");
            ufv = uyv.getUyvUfv();
            // 40000 kg goods-and-container weight is used as a load heavier than what the FULL
            // lift status allows, as the assertion message states.
            ufv.getUfvUnit().updateGoodsAndCtrWtKg(40000.0);
        } catch (BizViolation inBizViolation) {
            failOnException("Ufv creation failed!", inBizViolation);
        }
        assertNotNull(ufv);
        endHibernate();

        startHibernateAtYard1111();
        // The UYV is reloaded by primary key because the session that created it has ended.
        IWorkInstructionFact workInstructionFact =
                new WorkInstructionFact(UnitYardVisit.hydrate(uyv.getPrimaryKey()), null);

        MockChe mockChe = new MockChe(_agv4);
        // With FULL lift status, the 40000 kg unit exceeds lift capacity, so the rack is not
        // suitable.
        mockChe.setCheLiftOperationalStatusEnum(CheLiftOperationalStatusEnum.FULL);
        assertFalse("Rack suitable should be false, if Che lift capacity less than unit gross weight", workInstructionFact.isRackSuitable(mockChe));

        endHibernate();
    }

    public void testAgvOperationalStatusRackSuitability() {
        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
        endHibernate();

        startHibernateAtYard1111();

        //Get a container above a stack position
        UnitFacilityVisit ufv = null;
        UnitYardVisit uyv = null;
        try {
            InventoryTestUtils.purgeUnitsByEqId("DVAL0000045");
            ControlTestUtils.initAscBlock("01ASC");

            uyv = ControlTestUtils.createUnitInYard("DVAL0000001", "4200", "010281.1");
            ufv = uyv.getUyvUfv();
            // Same 40000 kg unit as the weight test. Here only the lift status changes.
            ufv.getUfvUnit().updateGoodsAndCtrWtKg(40000.0);
        } catch (BizViolation inBizViolation) {
            failOnException("Ufv creation failed!", inBizViolation);
        }
        assertNotNull(ufv);
        endHibernate();

        startHibernateAtYard1111();
        IWorkInstructionFact workInstructionFact =
                new WorkInstructionFact(UnitYardVisit.hydrate(uyv.getPrimaryKey()), null);

        MockChe mockChe = new MockChe(_agv4);
        // OUTOFSERVICE lift status makes the rack unsuitable whatever the weight.
        mockChe.setCheLiftOperationalStatusEnum(CheLiftOperationalStatusEnum.OUTOFSERVICE);
        assertFalse("Rack suitable should be false, if Che lift mode is out of service", workInstructionFact.isRackSuitable(mockChe));

        endHibernate();
    }

    public void testDispatchValidationAutoChe() throws BizViolation {
        MockChe che = new MockChe(_agv4);
        MockWorkInstruction wi = new MockWorkInstruction();

        // AGV and ASH are automated and pass with an empty WI.
        assertTrue(che.isAutomatedChe());
        assertTrue(che.isAgvOrAutoTruck() );
        validateUnladenDispatchSuccess(che, wi);

        che.setCheKindEnum(CheKindEnum.ASH);
        assertTrue(che.isAutomatedChe());
        assertFalse(che.isAgvOrAutoTruck() );
        validateUnladenDispatchSuccess(che, wi);
        
        // An ITV is neither automated nor an auto truck, so it fails until it is flagged
        // automated. The flag then makes it count as an auto truck.
        che.setCheKindEnum(CheKindEnum.ITV);
        assertFalse(che.isAutomatedChe());
        assertFalse(che.isAgvOrAutoTruck() );
        validateUnladenDispatchFailure(che, wi);

        che.setAutomatedChe(true);
        assertTrue(che.isAgvOrAutoTruck() );
        validateUnladenDispatchSuccess(che, wi);

        // The assertion shows that after a kind change, isAutomatedChe follows the new kind rather
        // than the earlier setAutomatedChe(true). QC dispatch passes regardless.
        che.setCheKindEnum(CheKindEnum.QC);
        assertFalse(che.isAutomatedChe());
        validateUnladenDispatchSuccess(che, wi);

        // Block setup is flushed before the positions are created. throwIfError rethrows any
        // failure raised inside the runnable.
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.initAscBlock("01ASC");
            _hibernateApi.flush();
            LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010211.1", null,
                                                                 EquipBasicLengthEnum.BASIC20, true);
            LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010311.1", null,
                                                               EquipBasicLengthEnum.BASIC20, true);
            wi.setWiFromPosition(fromPos);
            wi.setWiToPosition(toPos);
        }).throwIfError();

        che.setCheKindEnum(CheKindEnum.ASC);
        assertTrue(che.isAutomatedChe());
        validateUnladenDispatchSuccess(che, wi);

        //I don't expect this will work without gantrs.
        che.setCheKindEnum(CheKindEnum.RTG);
        assertFalse(che.isAutomatedChe());
        validateUnladenDispatchFailure(che, wi);

        //Nowit should work
        che.setAutomatedChe(true);
        validateUnladenDispatchSuccess(che, wi);

        //I don't expect this will work without gantrs.
        che.setCheKindEnum(CheKindEnum.RMG);
        assertFalse(che.isAutomatedChe());
        validateUnladenDispatchFailure(che, wi);

        //Now it should work
        che.setAutomatedChe(true);
        validateUnladenDispatchSuccess(che, wi);

        //I don't expect this will work without gantrs.
        che.setCheKindEnum(CheKindEnum.SC);
        assertFalse(che.isAutomatedChe());
        validateUnladenDispatchFailure(che, wi);

        //Now it should work
        che.setAutomatedChe(true);
        validateUnladenDispatchSuccess(che, wi);

    }
}
