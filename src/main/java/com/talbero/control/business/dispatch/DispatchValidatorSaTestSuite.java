package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.AbstractCheFact;
import com.talbero.control.business.AbstractWorkInstructionFact;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.external.inventory.AbstractRackSuitabilityValidator;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;

import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatch validator scenarios run against yard YRD1111 with mock ECI configuration. Each test
 * sees fresh AGVs and an ASH, and the settings changed in setUp are put back in tearDown.
 * <p>
 * Tests for the unladen and laden dispatch validators. Every setup and check runs inside its own
 * startHibernateAtYard1111/endHibernate pair, so data built in one session is reloaded or passed
 * by gkey before the next session uses it.
 * <p>
 * Each test plans its moves in one session, closes it, then checks and validates in a fresh
 * session, so the validator sees what was written rather than objects still held in the planning
 * session.
 * <p>
 * Tests for the unladen dispatch validator on ASC moves that are chained to AGV carry moves. Every
 * phase runs in its own startHibernateAtYard1111/endHibernate pair, so state written in one phase
 * is read back fresh in the next.
 * <p>
 * Dispatch validator scenarios for automated equipment. Each step runs in its own session, opened
 * by startHibernateAtYard1111 and closed by endHibernate, so each check sees the state left by the
 * previous step and not only unsaved in-memory changes.
 * <p>
 * Dispatch validation tests for automated equipment: twinned work instructions, missing estimated
 * move times, apron moves without a point of work, chassis assignment, same-stack moves and moves
 * outside a crane's zone. Most tests open and close several Hibernate sessions and pass only gkeys
 * between them, rehydrating entities in each new session.
 * <p>
 * Dispatch validator tests for ASC moves, road moves and twin carries. Each step runs in its own
 * startHibernateAtYard1111/endHibernate bracket, and the validator always runs in a bracket opened
 * after the data changes were made.
 * <p>
 * Validator tests for asc and AGV dispatch at wheeled, straddle and cantilever transfer positions,
 * built on the double-decking data from the parent class.
 * <p>
 * Tests for the transfer-zone dispatch and claim validators. Each test builds its data first, then
 * works inside a Hibernate session opened at yard 1111, which is always closed in the finally
 * block.
 * <p>
 * Dispatch validator scenarios for automated carriers. Most tests build state across several
 * Hibernate sessions, committing each step before the validator runs in a session of its own.
 * <p>
 * Dispatch validator scenarios; fixtures and helpers such as predispatchCarryWis and the validator
 * runners come from DispatchValidatorTestData.
 * <p>
 * Dispatch validation scenarios run against yard 1111. Each phase runs in its own Hibernate
 * session, and later phases re-read entities by gkey.
 * <p>
 * Tests for the dispatch validators. Each test splits its steps across separate Hibernate
 * sessions, so every later step reads what the earlier session committed rather than cached
 * objects.
 * <p>
 * Tests for the unladen and laden dispatch validators against yard 1111 test data. They cover temp
 * blocked transfer points, door directions, containers that would float or are over stowed in a
 * transfer zone, a missing AHT dispatch, and CHE weight limits.
 * <p>
 * Dispatch validator scenarios for automated transfer zones. Each test sets up moves across
 * sessions, then checks the BizViolation returned by the unladen dispatch or transfer claim
 * validator.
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

    //----- Members for twin test -----------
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
    
    public void testDispatchValidationAgvWiPosIsStackPosition() throws BizViolation {
        
        /////////////////////////////////////////
        // Test 1: planned wi
        // SETUP
        /////////////////////////////////////////
        
     // Create a Basic TZ block and sections
        String tzBlockName = "15TZ";
        String tzYardSlot = "15041";
        String tzStackSlot = "150411.1";

        startHibernateAtYard1111();
        StackBlock block = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        // The block, sections and stacks are committed in a session of their own, so the later
        // sessions can resolve slot names like "15041" and "150411.1" into yard bins.
        YardTestUtils.createOrUpdateSectionsAndStacks(block, 21, 21, 1, 5,
            YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        endHibernate();

        // One mock CHE is reused for every case. Each case builds a fresh MockWorkInstruction, so
        // the move stage and positions never carry over from the previous case.
        MockChe che = new MockChe(_agv4);
        
        // Position at block level
        // Expectation: Should fail
        startHibernateAtYard1111();
        LocPosition startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
        // The expected bin level is asserted before validating, so a failure here means the test
        // premise broke, not the validator. A block name gives level 2, a section slot level 3 and
        // a stack slot level 4. Only the level 4 position is expected to pass.
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        // The rule under test is that the from and to positions must be at stack level. A block
        // level position has to be rejected even though it lies in the same TZ block.
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at section level
        // Expectation: Should fail
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at stack level
        // Expectation: Should pass
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(4L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchSuccess(che, wi);
        endHibernate();

        ////////////////////////////////////////////
        // Test 2: same checks with the carry underway
        ////////////////////////////////////////////
        
        
        // Position at block level
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at section level
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at stack level
        // Expectation: Should pass
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(4L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchSuccess(che, wi);
        endHibernate();       
        
    }
    
    public void testRtgDispatchOriginAndDestIsYardStack() throws BizViolation {
      initiateTestDispatchOriginAndDestIsYardStack(CheKindEnum.RTG);
    }
    
    public void testRmgDispatchOriginAndDestIsYardStack() throws BizViolation {
      initiateTestDispatchOriginAndDestIsYardStack(CheKindEnum.RMG);
    }
    
    /**
     * Shared body for the RTG and RMG variants. The CHE kind is switched on the mock, so the
     * result depends on the kind and not on the CHE it was built from.
     */
    private void initiateTestDispatchOriginAndDestIsYardStack(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
      
      // Create a Basic TZ block and sections
      String tzBlockName = "15TZ";
      String tzYardSlot = "15041";
      String tzStackSlot = "150411.1";
      LocPosition toPos;

      startHibernateAtYard1111();
      StackBlock block = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      YardTestUtils.createOrUpdateSectionsAndStacks(block, 21, 21, 1, 5,
          YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
      endHibernate();

      MockChe che = new MockChe(_agv4);
      che.setCheKindEnum(inCheKindEnum);
      startHibernateAtYard1111();
      // Create the stack position
      LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
      // Destination at block level
      toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
      assertTrue(2L == toPos.getPosBin().getBinLevel());
      // Only the to-position is set, and each check expects the destination-specific key
      // DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK rather than just any failure.
      MockWorkInstruction wi = new MockWorkInstruction();
      wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
      wi.setWiToPosition(toPos);
      assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi), ControlPropertyKeys.DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK);
      endHibernate();

      // Destination at section level
      // Expectation: Should fail
      startHibernateAtYard1111();
      toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
      assertTrue(3L == toPos.getPosBin().getBinLevel());
      wi = new MockWorkInstruction();
      wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
      wi.setWiToPosition(toPos);
      assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi), ControlPropertyKeys.DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK);
      endHibernate();
    }

    public void testDispatchValidationAscWiPosIsStackPosition() throws BizViolation {
        // Create a Basic ASC block (15ASC)
        String ascBlockName = "15ASC";
        String sectionFrom = "15024";
        String sectionTo = "15032";

        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock(ascBlockName);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        // Same block and section level checks as the TZ test, here against an ASC block and an ASC
        // CHE. Both cases are expected to fail.
        che.setCheKindEnum(CheKindEnum.ASC);
        
        // Set wi from and to positions at block level
        // Expect fail
        startHibernateAtYard1111();
        LocPosition startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ascBlockName, null,
            EquipBasicLengthEnum.BASIC20, true);
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();
        
        // Set wi from and to positions at section level
        // Expect fail
        startHibernateAtYard1111();
        LocPosition fromSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), sectionFrom, null,
            EquipBasicLengthEnum.BASIC20, true);
        LocPosition toSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), sectionTo, null,
            EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == fromSectionPos.getPosBin().getBinLevel());
        assertTrue(3L == toSectionPos.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiFromPosition(fromSectionPos);
        wi.setWiToPosition(fromSectionPos);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();
    }
    
    public void testDispatchValidationWqActive() throws BizViolation {
        // Create an inactive work queue
        startHibernateAtYard1111();
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "DISPWQ");
        assertNotNull(wq);
        // The queue is committed as inactive before any validation runs.
        wq.setActive(false);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiWorkQueue(wq);
        // Initially the work queue is inactive and the CHE is not a QC should fail
        validateUnladenDispatchFailure(che, wi);

        // Let's change the CHE to QC type should pass.
        che.setCheKindEnum(CheKindEnum.QC);
        validateUnladenDispatchSuccess(che, wi);

        // Let's activate the work queue and change the Che to AGV, should pass
        startHibernateAtYard1111();
        // The queue from the earlier session is reloaded by gkey before it is changed, and then
        // reassigned to the WI so that the WI sees the active flag.
        wq = (WorkQueue) _hibernateApi.load(WorkQueue.class, wq.getWqGkey());
        wq.setActive(true);
        wi.setWiWorkQueue(wq);
        endHibernate();
        che.setCheKindEnum(CheKindEnum.AGV);
        // With an active queue, the unladen dispatch passes for both AGV and QC.
        validateUnladenDispatchSuccess(che, wi);

        // In case of QC, this should still pass.
        che.setCheKindEnum(CheKindEnum.QC);
        validateUnladenDispatchSuccess(che, wi);
    }
    
    public void testLadenDispatchForInactiveWq() throws BizViolation {
        // Create an inactive work queue
        startHibernateAtYard1111();
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "DISPWQ");
        assertNotNull(wq);
        wq.setActive(false);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiWorkQueue(wq);
        
        // Laden dispatch should pass even though the work queue is inactive.
        validateLadenDispatchSuccess(che, wi);
        startHibernateAtYard1111();
        wq = (WorkQueue) _hibernateApi.load(WorkQueue.class, wq.getWqGkey());
        wq.setActive(true);
        wi.setWiWorkQueue(wq);
        endHibernate();

        validateLadenDispatchSuccess(che, wi);
    }
    
    public void testRejectLadenAshDestinationNotTZ() throws BizViolation {

        // Che is Ash
        MockChe che = new MockChe(_ash1);
        // Work Instruction is to a regular yard position
        MockWorkInstruction wi = new MockWorkInstruction();
        // Create the ASC block.
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock("A15");
        // Create a destination position that is not a TZ.
        LocPosition toSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A10217", null,
            EquipBasicLengthEnum.BASIC20, true);
        // The destination lies in an ordinary ASC block, not a transfer zone. A laden ASH carry WI
        // is only accepted toward a TZ.
        wi.setWiToPosition(toSectionPos);
        endHibernate();

        // Dispatch should fail, since Ash carry wi's can only be to TZ.
        validateLadenDispatchFailure(che, wi);
    }
    
    public void testAcceptLadenAshDestinationTZ() throws BizViolation {

        // Che is ASH
        MockChe che = new MockChe(_ash1);
        // Create a TZ block.
        String tzBlockName = "14TZ";
        String tzYardSlot = "140411";
        String tzStackSlot = "140421.1";
        MockWorkInstruction wi2 = new MockWorkInstruction();
        startHibernateAtYard1111();
        // purge the stack status entities first
        YardTestUtils.purgeStackStatusEntities(tzYardSlot);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 21, 21, 1, 5,
            YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null,
            EquipBasicLengthEnum.BASIC20, true);
        // Guards the premise that this slot is a transfer zone. Without it, a setup change could
        // make the success check pass or fail for the wrong reason.
        assertTrue("Position " + pos + " is not a TZ as expected.", pos.isTransferZone());
        wi2.setWiToPosition(pos);
        endHibernate();

        // Dispatch should succeed, the ASH is laden and is moving to a TZ
        validateLadenDispatchSuccess(che, wi2);
    }

    
    public void testRejectAgvAlreadyHasActiveWa() throws BizViolation {
        startHibernateAtYard1111();

        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();

        endHibernate();

        startHibernateAtYard1111();

        // Give the carry CHE an accepted drive instruction work assignment
        String diPosSlot = "020423.1";
        LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "020423.1", null,
            EquipBasicLengthEnum.BASIC20, true);
        WorkAssignment diWa = ControlTestUtils.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
            DriveInstructionTypeEnum.REPOSITION);
        // A newly dispatched drive instruction starts as UNKNOWN. It is forced to ACCEPTED so the
        // carry CHE holds an active work assignment before the unit assignment is validated.
        assertEquals("WA status ", WaStatusEnum.UNKNOWN, diWa.getWorkassignmentStatusEnum());
        diWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        endHibernate();

        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(),
            testData.getCarryWi().getWiToPosition());

        // The WI targets the carry WI's own destination, so the only expected rejection is the
        // existing work assignment, not the position.
        WorkInstruction agvWi = ControlTestUtils.getControlManager().findOrCreateWIForCheUnitAssignment(
            cheUnitAssignment, testData.getCarryChe());
        assertNotNull(agvWi);

        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), agvWi);
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        endHibernate();
    }
    
    public void testTzDeckingNotDoneForRoadMoves() throws BizViolation{
      Serializable uyvGkey = null;
      WorkInstruction wi = null;
      Che asc = null;
      startHibernateAtYard1111();
      try {
      UnitFacilityVisit ufv = null;
      // Clean up units left by earlier runs
      InventoryTestUtils.purgeUnitsByEqId("DVAL0000001");
      ControlTestUtils.initAscBlockAndChe("01ASC","01WS", "01LS", "DVAL01");

      UnitYardVisit uyv = ControlTestUtils.createUnitInYard("DVAL0000001", "4200", "010281.1");
      ufv = uyv.getUyvUfv();
      assertNotNull(ufv);
      assertNotNull(uyv);
      uyvGkey = uyv.getUyvGkey();

      wi = ControlTestUtils.planUnitReceival(uyv, "010324.1");
      assertNotNull(wi);
      assertNotNull(wi.getWiToPosition());
      // Refresh uyv, after getting moves.
      _hibernateApi.refresh(uyv);
      asc = ControlTestUtils.findOrCreateChe("DVAL01", CheKindEnum.ASC, null, null);
      asc.setCheStatusEnum(CheStatusEnum.WORKING);
      assertNotNull(asc);
      } finally {
        endHibernate();
      }
      startHibernateAtYard1111();
      try {
        // uyvGkey, wi and asc come from the previous session and are used across the session
        // boundary.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvGkey, wi.getWiToPosition());
        // The planned WI should be returned rather than a new one
        WorkInstruction newWi = ControlTestUtils.getControlManager().findOrCreateWIForCheUnitAssignment(
            cheUnitAssignment, asc);
        // Equality shows that findOrCreateWIForCheUnitAssignment returned the planned receival WI.
        // For this road move no extra TZ decking WI is created.
        assertEquals("There shouldnt be a new WorkInstruction created by TZ Decking." , wi ,newWi);
      } finally {
        endHibernate();
      }

    }
    
    public void testDispatchLadenAgvHasActiveWa() throws BizViolation {

        startHibernateAtYard1111();

        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the unladen carry wi first
        testData.dispatchCarryWi();

        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();

        endHibernate();

        startHibernateAtYard1111();
        // Dispatch the laden wi
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(
            testData.getCarryWaFromWi(), true);
        assertNotNull(newWorkAssignment);
        endHibernate();

        startHibernateAtYard1111();

        BizViolation bv = _ladenDispatchValidator.validateDispatch(testData.getCarryChe(),
            testData.getCarryWi());

        assertEquals("Expected Error message ",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        endHibernate();
    }
    
    public void testRejectAscAlreadyHasActiveWa() throws BizViolation{

        // Prepare the yard for test
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
        testData.reset();

        // Create a second job for another unit, using the same CHEs.
        BasicIntraBlockJobTestData anotherTestData = new BasicIntraBlockJobTestData();
        anotherTestData.setUnitId("TEST0000002"); // Change the unitId
        anotherTestData.setCarryCheName("ASC01");
        anotherTestData.setOrigin("010141.1");
        anotherTestData.setDestination("010281.1");
        // The second job reuses the first job's fetch, carry and put CHE gkeys, so both jobs
        // compete for the same carry CHE.
        anotherTestData.initUnits(testData.getFetchCheGkey(), testData.getCarryCheGkey(), testData.getPutCheGkey());
        endHibernate();

        // Dispatch the carry wi of the first job.
        startHibernateAtYard1111();

        WorkAssignment wa = testData.dispatchCarryWi();
        assertNotNull(wa);
        // The freshly dispatched assignment starts as UNKNOWN, which already counts as active.
        assertEquals("WorkAssignment Status ", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        endHibernate();

        startHibernateAtYard1111();
        // Dispatch - should fail when an active WA exists.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());

        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        // Start changing the statuses of the work assignment which we previously dispatched.
        advanceWaStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());

        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION);
        endHibernate();

        startHibernateAtYard1111();
        // We have a WA, hence validation should fail
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED);

        // Delete the carry wi of the first job
        _hibernateApi.delete(testData.getCarryWi());
        endHibernate();

        startHibernateAtYard1111();
        // The WA is rejected, hence validation should pass
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertNull("No BizViolation Expected, but got " + bv, bv);
        endHibernate();
    }
    
    public void testDispatchAscFromTzToAnotherTz() throws BizViolation {
      
      startHibernateAtYard1111();

      BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
      testData.initYardAndChes();
      
      ControlTestUtils.purgeUnit(testData.getUnitId());
      
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
      Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, testData.getDestinationTzPosition()).getWiGkey();
      
      endHibernate();
      startHibernateAtYard1111();
      
      // The WI is reloaded by gkey in the new session, because the instance planned in the
      // previous session belongs to that session.
      WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
      
      assertTrue("WorkInstruction from position should be a TZ position", wi.getWiFromPosition()
          .isWatersideTransferPoint());
      assertTrue("WorkInstruction to position should be a TZ position", wi.getWiToPosition()
          .isWatersideTransferPoint());
      // Fetching from one waterside TZ to another is expected to be rejected because the two
      // positions are not in the same stowage block.
      BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);

      assertEquals("Expected Error message ",
          ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK, bv.getMessageKey());

      endHibernate();
    }
    
    public void testDispatchRtgFromTzToAnotherTz() throws BizViolation {
      initiateTestDispatchFromTzToAnotherTz(CheKindEnum.RTG);
    }

    public void testDispatchRmgFromTzToAnotherTz() throws BizViolation {
      initiateTestDispatchFromTzToAnotherTz(CheKindEnum.RMG);
    }

	/**
	 * Creates a dispatch move from one transfer zone to another. 
	 * 
	 * @param inCheKindEnum the kind forced on the yard crane
	 * @throws BizViolation
	 */
	private void initiateTestDispatchFromTzToAnotherTz(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {

		// This helper opens its own session, so the caller must not already hold one.
		startHibernateAtYard1111();

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.initYardAndChes();

		// Any unit left with this id is removed before creating it again, so repeated runs start
		// from the same yard state.
		ControlTestUtils.purgeUnit(testData.getUnitId());

		// Planning here starts from a unit already standing at the origin transfer zone position,
		// unlike the public tests, which start from the plain origin.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
		Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, testData.getDestinationTzPosition()).getWiGkey();
        // Closing and reopening the session makes hydrate below load the work instruction from the
        // database instead of reusing the instance just planned.
        endHibernate();
        startHibernateAtYard1111();

		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// Both ends must be waterside transfer points. Otherwise the error asserted below would
		// not test the transfer-zone-to-transfer-zone case.
		assertTrue("WorkInstruction from position should be a TZ position",
				wi.getWiFromPosition().isWatersideTransferPoint());
		assertTrue("WorkInstruction to position should be a TZ position",
				wi.getWiToPosition().isWatersideTransferPoint());

		// The fetch crane is changed in the current session just before validation, so the crane
		// kind under test comes only from the argument.
		Che yardCrane = testData.getFetchChe();
		// force one of the different ASC kind of cranes
		yardCrane.updateCheKindEnum(inCheKindEnum);
		// The crane is marked automated together with the forced kind.
		yardCrane.setCheIsAutomated(true);
		
		// The move cannot be dispatched because both from pos/ to pos are TZ position 
		// belong to different blocks
		BizViolation bv = _unladenDispatchValidator.validateDispatch(yardCrane, wi);
		// The expected key says the two transfer zone positions are not in the same stowage block.
		assertEquals("Expected Error message ",
				ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK, 
				bv.getMessageKey());
		endHibernate();
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV has *not* been dispatched.
	 */
	public void testDispatchAscInitiatedMoveToDirectNoAgvArriving() throws BizViolation {
		// These are declared outside the try so the keys and test data are still reachable after
		// the planning session is closed.
		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            // Two moves are planned for the same unit visit: first from the origin to the transfer
            // zone, then from the transfer zone to the destination. The second is expected to
            // become the next move of the first.
            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            // The AGV move is renumbered with the value from calculateNewWiMoveNumberNext. The
            // assert means the test fails at this point unless that number is above 1.0.
            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

        } finally {
            endHibernate();
        }
        // These checks run after the session is closed and confirm that planning gave both moves a
        // key before the second session hydrates them.
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            // Together these checks pin the ASC move to start outside a transfer zone and end at a
            // transfer zone position that is not a rack.
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            // The AGV move must start at a transfer zone and end outside one, at a position that
            // is not a rack.
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            // This null work assignment is the condition under test: the AGV move has never been
            // given to a carrier.
            assertNull("The AGV should not have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            // The validator is handed only the ASC move. This link from the ASC move to the AGV
            // move is what ties the two together, so the test stops here if planning did not chain
            // them.
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            // If validateDispatch returns null, getMessageKey throws a NullPointerException, and
            // the test errors instead of failing the assertion.
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was rejected.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaRejected() throws BizViolation {
		// Each test loads its own model name before opening a session. The name is passed through
		// as given.
		changeModelForYard1111("DV86955_1");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // The assignment is created as pending dispatch, and its status is overwritten before
            // it is linked. The validator therefore sees REJECTED, not the pending state.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
            // The assignment is linked in the same session, so closing the session stores it
            // together with the renumbered move.
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            // Unlike the undispatched case, the AGV move now carries a work assignment. The error
            // expected below has to come from the assignment's status, not from its absence.
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in rejected status
            assertEquals("AGV work assignment status enum should be REJECTED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa Rejected ",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was aborted.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaAborted() throws BizViolation {
		// Same setup as the rejected case. Only the status written to the AGV work assignment
		// differs.
		changeModelForYard1111("DV86955_2");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // An aborted assignment must block the ASC dispatch in the same way as a rejected one.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in aborted status
            assertEquals("AGV work assignment status enum should be ABORTED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.ABORTED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa aborted",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was completed.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaCompleted() throws BizViolation {
		// With this test, a missing assignment and the statuses REJECTED, ABORTED and COMPLETED
		// all yield the same error key.
		changeModelForYard1111("DV86955_3");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // Even a completed AGV assignment does not allow the ASC dispatch. The expected key is
            // the same as when the AGV was never dispatched.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in completed status
            assertEquals("AGV work assignment status enum should be COMPLETED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.COMPLETED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa completed",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
    /**
     * Used only to feed the AHT-loaded-at-ASC event into the twin load test.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * Twin vessel load: the ASC may dispatch each twin's yard move only once the AGV move chained
     * after it has a dispatched work assignment.
     */
    public void testDispatchSecondTwinMoveToAscForAgv()
            throws BizViolation {
        BasicVesselTwinLoadJobTestData testData;

        /**
         * Prior to the Dispatch of Carry AGV.
         */
        startHibernateAtYard1111();
        try {

            testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            ControlTestUtils.purgeAllAgvs();
            testData.reset();
            // Both carry wis are marked as a twin put with dispatch orders 1 and 2. This fixes
            // which one dispatchFirstTwinnedCarryWi and dispatchSecondTwinnedCarryWi pick up. Only
            // wi2 gets the AFT door direction.
            testData.getCarryWi1().updateWiTwinIntendedPut(true);
            testData.getCarryWi1().updateWiItvDispatchOrder(1L);
            testData.getCarryWi2().updateWiTwinIntendedPut(true);
            testData.getCarryWi2().updateWiItvDispatchOrder(2L);
            testData.getCarryWi2().setFieldValue(MovesField.WI_DOOR_DIRECTION,DoorDirectionEnum.AFT);


            // Dispatch the Carry Work Assignment for the first twinned carry wi
            WorkAssignment agvWa1 = testData.dispatchFirstTwinnedCarryWi();
            // Arriving at the ASC moves the carry CHE to the ATROWTOCOLLECTCNTR job step, which
            // the next assertion checks.
            testData.arriveAgvToAscToLoad();
            assertNotNull("The Agv should have been dispatched", agvWa1);
            assertTrue("The Agv should already be at Tz to collect", CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(testData.getCarryChe().getCheJobStepStateEnum()));

        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, start of Carry AGV
         **********************************************************************************/
        startHibernateAtYard1111();
        try {

            // Get the ASC wi
            WorkInstruction ascWi1 = testData.getUyv1().getNextWorkInstruction();
            assertNotNull("The first WI of the twin for the ASC should have been created", ascWi1);
            assertFalse("ASC wi1 from position should not be a TZ position",
                    ascWi1.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi1 to position should be a TZ position",
                    ascWi1.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi1 to position should be a direct transfer point",
                    ascWi1.getWiToPosition().isRack());

            WorkInstruction agvWi1 = testData.getCarryWi1();
            assertNotNull("The first WI of the twin for the AGV should have been created", agvWi1);
            assertFalse("The AGV wi1 from position should be a direct transfer point",
                    agvWi1.getWiToPosition().isRack());
            assertTrue("AGV wi1 from position should be a TZ position",
                    agvWi1.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi1 to position should not be a TZ position",
                    agvWi1.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi", agvWi1.getWiItvWorkAssignment());

            WorkInstruction nextWi = ascWi1.getNextWorkInstruction();
            assertNotNull("The ASC wi1 should be chained to the AGV wi1 (it's next wi is null)", nextWi);
            assertEquals("The AGV wi1 should be chained to the ASC wi1", nextWi.getWiGkey(), agvWi1.getWiGkey());

            //check that the ASC wi1 is dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi1);
            assertNull("Expected no error", bv);

        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached TZ
         **********************************************************************************/

        startHibernateAtYard1111();
        try {
            /**
             * The Agv wi found for the unit's position should be the second dispatchable wi, carryWi2
             */
            WorkInstruction agvWi2 = testData.getCarryWi2();
            // Looks up the AGV wi from the unit and position of carryWi2. With wi1 already
            // dispatched, the lookup must return wi2 rather than create a new wi.
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
            WorkInstruction agvWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, testData.getCarryChe());
            assertEquals("The AGV second dispatchable wi should be the same as carryWi2", agvWi2.getWiGkey(), agvWi.getWiGkey());

        } finally {
            endHibernate();
        }


        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached TZ
         **********************************************************************************/

        startHibernateAtYard1111();
        try {

            // Get the ASC wi
            WorkInstruction ascWi2 = testData.getUyv2().getNextWorkInstruction();
            assertNotNull("The second WI of the twin for the ASC should have been created", ascWi2);
            assertFalse("The ascWi2 from position should not be a TZ position",
                    ascWi2.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("The ascWi2 to position should be a TZ position",
                    ascWi2.getWiToPosition().isWatersideTransferPoint());
            assertFalse("The ascWi2 to position should be a direct transfer point",
                    ascWi2.getWiToPosition().isRack());

            // Checking that the AGV is not yet dispatched for agvWi2
            WorkInstruction agvWi2 = testData.getCarryWi2();
            assertNotNull("The first WI of the twin for the AGV should have been created", agvWi2);
            assertFalse("The agvWi2 from position should be a direct transfer point",
                    agvWi2.getWiToPosition().isRack());
            assertTrue("The agvWi2 from position should be a TZ position",
                    agvWi2.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("The agvWi2 to position should not be a TZ position",
                    agvWi2.getWiToPosition().isWatersideTransferPoint());
            assertNull("The AGV should not be dispatched for agvWi2", agvWi2.getWiItvWorkAssignment());

            WorkInstruction nextWi = ascWi2.getNextWorkInstruction();
            assertNotNull("The ascWi2 should be chained to the agvWi2 (it's next wi is null)", nextWi);
            assertEquals("The agvWi2 should be chained to the ascWi2", nextWi.getWiGkey(), agvWi2.getWiGkey());

            //check that the ASC wi2 is not dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi2);
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());
        } finally {

            //The wi1 get picked up at ASC end
            testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());
            // The command update time passed to processAhtLoadedAtAsc is simply the current time.
            Calendar calendar = Calendar.getInstance();
            Date commandsUpdatedTime = calendar.getTime();

            //The AHT has loaded at ASC
            _agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

            endHibernate();
        }


        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached ASC to load
         **********************************************************************************/
        startHibernateAtYard1111();

        try {
            WorkAssignment agvWa2 = testData.dispatchSecondTwinnedCarryWi();
            assertNotNull("The Agv should have been created", agvWa2);
            //Set back to PENDING dispatch state, as call above got it dispatched
            agvWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached ASC to load
         **********************************************************************************/

        startHibernateAtYard1111();
        try {
            // Get the ASC wi
            WorkInstruction ascWi2 = testData.getUyv2().getNextWorkInstruction();
            assertNotNull("The second WI of the twin for the ASC should have been created", ascWi2);
            assertFalse("The ascWi2 from position should not be a TZ position",
                    ascWi2.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("The ascWi2 to position should be a TZ position",
                    ascWi2.getWiToPosition().isWatersideTransferPoint());
            assertFalse("The ascWi2 to position should be a direct transfer point",
                    ascWi2.getWiToPosition().isRack());

            // Checking that the AGV work assignment exists but is still pending dispatch
            WorkInstruction agvWi2 = testData.getCarryWi2();
            assertNotNull("The second WI of the twin for the AGV should have been created", agvWi2);
            assertFalse("The agvWi2 from position should be a direct transfer point",
                    agvWi2.getWiToPosition().isRack());
            assertTrue("The agvWi2 from position should be a TZ position",
                    agvWi2.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("The agvWi2 to position should not be a TZ position",
                    agvWi2.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV wa2 should have been created for agvWi2", agvWi2.getWiItvWorkAssignment());
            assertEquals("The AGV wa2 should not have been dispatched for agvWi2", WaStatusEnum.PENDING_DISPATCH,
                    agvWi2.getWiItvWorkAssignment().getWorkassignmentStatusEnum());

            WorkInstruction nextWi = ascWi2.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi2.getWiGkey());


            //check that the ASC wi2 is not dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi2);
            // The same message key is expected as before the work assignment existed. The outbound
            // ASC move needs its chained AGV work assignment to be dispatched, not merely created.
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());


        } finally {
            endHibernate();
        }
    }

    /**
     * The carry wi of an inter-block job moves between blocks, so the validator must reject it for
     * the fetch CHE with the not-same-stowage-block key.
     */
    public void testDispatchAscForInterBlockMove() throws BizViolation {

        startHibernateAtYard1111();
        // The reset runs in its own session. Validation below then works on data re-read in a new
        // session.
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();

        // Entities are re-read by gkey because the objects from the previous session are not
        // reused.
        WorkInstruction wi = WorkInstruction.hydrate(testData.getCarryWiGkey());
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK,
                bv.getMessageKey());

        endHibernate();

    }

    public void testAscDispatchFromTzToVessel()
            throws BizViolation {

        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.initYardAndChes();
        // The point of work is found from the put CHE's id; planUnitLoad needs it to plan the
        // vessel load.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(testData.getPutChe().getCheId(), ContextHelper.getThreadYard());

        // Purging the unit first lets createUnitInYard recreate it at the TZ origin on every run.
        ControlTestUtils.purgeUnit(testData.getUnitId());
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
        WorkInstruction wi = ControlTestUtils.planUnitLoad(uyv, testData.getCvId(), testData.getDestination(), pow);

        // Only the gkey crosses the session boundary; the wi is hydrated again in the next
        // session.
        Serializable wiGkey = wi.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wiGkey);
        assertTrue("WorkInstruction from position should be a TZ position", wi.getWiFromPosition().isWatersideTransferPoint());
        assertTrue("WorkInstruction to position should be a Vessel position", wi.getWiToPosition().isVesselPosition());
        // A move from a TZ straight to the vessel is not a move within one stowage block, so the
        // fetch CHE must not be dispatched to it.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK,
                bv.getMessageKey());

        endHibernate();

    }

    /**
     * Outbound ASC move: the carry AGV's status is validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscObMoveValidatesAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();


        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // The previous wi of the carry wi is the outbound ASC move that hands the unit to the AGV.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), testData.getCarryWi().getPreviousWorkInstruction());
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE,
                bv.getMessageKey());

        endHibernate();
    }

    /**
     * Inbound ASC move: the carry AGV's status is validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscIbMoveValidatesAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        // The laden work assignment must exist before the inbound ASC move is validated. Passing
        // true here is what the test relies on to create it.
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        // Now validate the push wi. Validation should fail as the Che status is offline safety
        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // The next wi of the carry wi is the inbound ASC move that takes the unit off the AGV, so
        // it is validated against the put CHE.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE,
                bv.getMessageKey());

        endHibernate();
    }


    /**
     * Outbound ASC move from a rack position: the carry AGV's status is not validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscObMoveToRackIgnoresAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();

        //Setting the from position of the carry move to R (rack)
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiFromPosition().getPosBin());
        // The stack status chars mark the carry wi's from-position bin as a rack. The assertion on
        // isRack below depends on this.
        stackStatus.setStackstatusStatusChars("      R");

        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();


        // Validate the pull wi. No error is expected as the transfer point is a rack
        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        assertTrue("WorkInstruction's from position should be rack position", testData.getCarryWi().getWiFromPosition().isRack());
        // Same offline carry CHE as the outbound test above, but here no violation is expected
        // because the transfer point is a rack.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), testData.getCarryWi().getPreviousWorkInstruction());
        assertNull("Not expecting any error message, but got", bv);

        endHibernate();
    }

    /**
     * Inbound ASC move to a rack position: the carry AGV's status is not validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscIbMoveToRackIgnoresAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        //Setting the end point of the carry move to R (rack)
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiToPosition().getPosBin());
        // This time the rack mark goes on the carry wi's to-position bin, the side the inbound ASC
        // move takes the unit from.
        stackStatus.setStackstatusStatusChars("      R");

        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        startHibernateAtYard1111();
        assertTrue("WorkInstruction's to position should be rack position", testData.getCarryWi().getWiToPosition().isRack());
        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertNull("Not expecting any error message, but got ", bv);

        endHibernate();
    }

    /**
     * Once the AGV has arrived at the ASC to unload, the offline carry CHE must no longer block
     * the inbound ASC move.
     */
    public void testDispatchAscIbMoveIgnoresAgvStatusIfUnitAlreadyAtTp() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        // Successful arrival at the ASC end
        testData.arriveAgvAtAscToUnload();
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        startHibernateAtYard1111();
        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // After arriving to unload, the unit's last known position is still the carry wi's from
        // position. The validator must pass in that state.
        assertEquals("Unit should still show at the origin Tp", testData.getCarryWi().getWiFromPosition(), testData.getUfv().getUfvLastKnownPosition());
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertNull("Not expecting any error message, but got " + bv, bv);

        endHibernate();
    }

    /**
     * Two yard moves are dispatched to the same carry CHE, each in its own session. The second
     * dispatch meets whatever the first one left active on that CHE.
     */
    public void testDispatchMultipleWIToAsc() throws BizViolation {
        startHibernateAtYard1111();

        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();

        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";
        final String unit1Dest = "010241.1";

        final String unitId2 = "TEST0000060";
        final String unit2Origin = "010121.1";
        final String unit2Dest = "010161.1";

        Serializable cheGkey = data.getCarryCheGkey();

        // Both units are purged before being created, so repeated runs start without them.
        ControlTestUtils.purgeUnit(unitId1);
        ControlTestUtils.purgeUnit(unitId2);
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest);

        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(unitId2, "4200", unit2Origin);
        WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, unit2Dest);

        endHibernate();

        startHibernateAtYard1111();

        List<CheUnitAssignment> cheUnitAssignments1 = Arrays.asList(new CheUnitAssignment(uyv1.getUyvGkey(), wi1.getWiToPosition()));

        try {
            // This dispatch passes either by returning a work assignment or by throwing with the
            // multiple-containers key.
            WorkAssignment wa1 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(cheGkey, cheUnitAssignments1));
            assertNotNull("WorkAssignment creation expected to fail, but was successfully created", wa1);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS, inBizViolation.getMessageKey());
        }

        endHibernate();

        startHibernateAtYard1111();

        List<CheUnitAssignment> cheUnitAssignments2 = Arrays.asList(new CheUnitAssignment(uyv2.getUyvGkey(), wi2.getWiToPosition()));

        try {
            // This dispatch passes either by returning null or by throwing with the
            // active-work-assignment key.
            WorkAssignment wa2 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(cheGkey, cheUnitAssignments2));
            assertNull("WorkAssignment creation expected to fail, but was successfully created", wa2);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, inBizViolation.getMessageKey());
        }

        endHibernate();

    }

    /**
     * Runs the shared multiple-wi scenario for an RTG, using the helper inherited from
     * DispatchValidatorTestData.
     */
    public void testDispatchMultipleWIToRtg() throws BizViolation {
        initiateTestDispatchMultipleWIToChe(CheKindEnum.RTG);
    }

    /**
     * Runs the same shared scenario for an RMG.
     */
    public void testDispatchMultipleWIToRmg() throws BizViolation {
        initiateTestDispatchMultipleWIToChe(CheKindEnum.RMG);
    }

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
	public void testDispatchValidationTwinOriginateFromSameBlock() throws BizViolation {
		
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testTwoTwins.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		BaseAscDataTestCase ascTestCase = new BaseAscDataTestCase("ASCDUMMY5");
		// Test blocks are purged before the spreadsheet model is written, so rows left by an
		// earlier run cannot mix with this data.
		ascTestCase.purgeTestBlocks();
		ascTestCase.writeModelToDatabase(excelModel);
		startHibernateAtYard1111();
		try {
			// twin up the work instructions in-memory
			Long wiKey1 = (Long) excelModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction wi1 = WorkInstruction.hydrate(wiKey1);
			Long wiKey2 = (Long) excelModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction wi2 = WorkInstruction.hydrate(wiKey2);
			// The two instructions are twinned before either is predispatched. Each AGV then
			// receives a work assignment holding only one half of the twin.
			ControlTestUtils.twinUpPlans(wi2, wi1);
			
			Che agv1 = ControlTestUtils.initLiftAgvChe("DAGV1");
			Che agv2 = ControlTestUtils.initLiftAgvChe("DAGV2");
	
			agv1.setCheStatusEnum(CheStatusEnum.WORKING);
			agv2.setCheStatusEnum(CheStatusEnum.WORKING);
			
			WorkAssignment itvWa1 = predispatchCarryWis(Arrays.asList(wi1), agv1);
			WorkAssignment itvWa2 = predispatchCarryWis(Arrays.asList(wi2), agv2);
			assertNotNull(itvWa1);
			assertNotNull(itvWa2);
			
			// ITV dispatch AGV1-wi1, AGV2-wi2
			BizViolation bv = _unladenDispatchValidator.validateDispatch(agv1, wi1);
			assertTrue("Expected DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA exception, but got " + bv.getMessageKey(),
					bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA));
			bv = _unladenDispatchValidator.validateDispatch(agv2, wi2);
			assertTrue("Expected DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA exception, but got " + bv.getMessageKey(),
					bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA));
		} finally {
			endHibernate();
		}
	}
	
	@SuppressWarnings("deprecation")
    public void testDispatchValidationWiWithoutMoveTime() throws BizViolation {
		
		MockChe che = new MockChe(_agv4);
		MockWorkInstruction wi = new MockWorkInstruction();
		
		startHibernateAtYard1111();
		// The mock's original destination is kept here and restored further down. Only the vessel
		// load case runs against the vessel position; discharge and yard move run against the
		// original destination.
		LocPosition destPos = wi.getWiToPosition();

		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("CLAD01","POPEYE",ContextHelper.getThreadFacility());
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, "010282", DoorDirectionEnum.AFT.getKey(), true);
		wi.setWiToPosition(vesselPosition);
		endHibernate();
		
		// Test unladen vessel load, discharge and yard move dispatch without estimated move time
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// With no estimated move time set, an unladen AGV dispatch fails for a vessel load and for
		// a discharge but succeeds for a yard move. Laden dispatches succeed in all of these
		// cases.
		validateUnladenDispatchFailure(che, wi);
		// Changing the to-position happens inside a session, as did creating the vessel position.
		startHibernateAtYard1111();
		wi.setWiToPosition(destPos);
		endHibernate();
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchFailure(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateUnladenDispatchSuccess(che, wi);

		// Test w/ laden vessel load dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden vessel discharge dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ vessel dispatch and estimated move time set to now
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// Once an estimated move time exists, both unladen vessel moves pass.
		wi.setWiEstimatedMoveTime(new Date());
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		
		// Test w/ vessel dispatch and estimated move time one hour past now.
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		Date currentDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
        // A time already in the past is accepted too: at 10:30 this sets 09:30.
        cal.add(Calendar.HOUR, -1);
		Date oneHourBack = cal.getTime(); 
		wi.setWiEstimatedMoveTime(oneHourBack);
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		
	}

	@SuppressWarnings("deprecation")
    public void testAshDispatchWiWithoutMoveTime() throws BizViolation {
		
		MockChe che = new MockChe(_ash1);
		MockWorkInstruction wi = new MockWorkInstruction();
		
		startHibernateAtYard1111();
		LocPosition destPos = wi.getWiToPosition();
		
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("CLAD01","POPEYE",ContextHelper.getThreadFacility());
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, "010282", DoorDirectionEnum.AFT.getKey(), true);
		wi.setWiToPosition(vesselPosition);
		endHibernate();
		
		// Test unladen vessel load, discharge and yard move dispatch without estimated move time
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// Unlike the AGV test, this ASH che passes every case here, unladen vessel load without a
		// move time included.
		validateUnladenDispatchSuccess(che, wi);
		startHibernateAtYard1111();
		wi.setWiToPosition(destPos);
		endHibernate();
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateUnladenDispatchSuccess(che, wi);

		// Test w/ laden vessel load dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden vessel discharge dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden yard move dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateLadenDispatchSuccess(che, wi);
	}

	public void testAgvToApronDispatchValidationWiWithoutQcPOW() throws BizViolation {
		
		String testUnit = "TEST11100010";
		
		startHibernateAtYard1111();
		
		ControlTestUtils.purgeUnit(testUnit);
		// The apron block needs its bin ancestors generated before a position can be resolved
		// inside it.
		AbstractBin apronBlock = YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);		
		apronBlock.generateBinAncestors();
		ControlTestUtils.initAscBlock("01ASC");
		ControlTestUtils.layoutYard();
		endHibernate();
		
		MockChe che = new MockChe(_agv4);
		
		startHibernateAtYard1111();
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testUnit, "2200", null);
		LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
		// The unit is placed on the apron so that the planned move starts there.
		uyv.getUyvUfv().updateLastKnownPositionForCargo(apron);
		endHibernate();
		
		startHibernateAtYard1111();
		WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, "010281.1");
		// Clearing both the point of work and the first related shift leaves the work queue
		// without a valid point of work. The assertion below checks this before the validator is
		// called.
		wi.getWiWorkQueue().updateWqPow(null);
		wi.getWiWorkQueue().updateWqFirstRelatedShift(null);
		endHibernate();		
		
		startHibernateAtYard1111();
		
		assertFalse("Test WorkInstruction has a valid PoW", ControlUtils.doesWiHaveValidPoW(wi));
		
		validateUnladenDispatchSpecificFailure(che, new WorkInstructionFact(wi), ControlPropertyKeys.DISPATCH_VALIDATE__WORK_INSTRUCTION_FOR_APRON_WITHOUT_VALID_POW);

		endHibernate();
		
	}
	
	public void testValidateDispatchUtrChassisCompatible() {
		
		String testPrefix = "UTR";
		String ascPrefix = "ASC";
		startHibernateAtYard1111();

		// Make sure the che is made available
		Che utrChe = ControlTestUtils.findOrCreateChe("UTR01", CheKindEnum.ITV, null, null);
		assertNotNull(utrChe);										
		utrChe.setCheStatusEnum(CheStatusEnum.WORKING);

		// Make sure we have a container and chassis available
		LineOperator line = LineOperator.findOrCreateLineOperator("UNK");
		UnitFacilityVisit ufv = null;
		
		UnitFacilityVisit chsUfv = null;
		try {
			// Both test units are purged first, so a rerun does not trip over equipment ids left
			// by an earlier run.
			InventoryTestUtils.purgeUnitsByEqId(testPrefix+"CTR0001");
			InventoryTestUtils.purgeUnitsByEqId(testPrefix+"CHS0001");
			ControlTestUtils.initAscBlock("01ASC");
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testPrefix+"CTR0001", "4200", "010281.1");
			ufv = uyv.getUyvUfv();
			ufv.getUfvUnit().updateLineOperator(line); // the unknown line
			UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(testPrefix+"CHS0001", "010381.1");
			chsUfv = chsUyv.getUyvUfv();
			chsUfv.getUfvUnit().updateLineOperator(line); // the unknown line
		} catch (BizViolation inBizViolation) {
			// On failure both visits stay null, and the assertNotNull calls below stop the test.
			failOnException("Ufv creation failed!", inBizViolation);
		}
		
		assertNotNull(ufv);
		assertNotNull(chsUfv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);
		Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, "010324.1").getWiGkey();
		assertNotNull(wiGkey);
		WorkInstruction wi = (WorkInstruction) _persister.loadEntity("WorkInstruction", wiGkey);
		assertNotNull(wi);
		// The UTR instruction gets the chassis and the UTR as carry che. The flush writes this out
		// before the crane instruction is created from the same yard visit.
		wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, testPrefix+"CHS0001");
		wi.updateMvhsCarryCheId("UTR01");
		_hibernateApi.flush();
		
		// The crane instruction ends at the chassis's last known position.
		WorkInstruction ascWi = WorkInstruction.createWorkInstruction(uyv, 0.5, null, 2, chsUfv.getUfvLastKnownPosition());
		assertNotNull(ascWi);
		// The yard visit is refreshed after the second instruction is created, so later reads
		// reflect the current row.
		_hibernateApi.refresh(uyv);

		Che ascChe = ControlTestUtils.findOrCreateChe("ASC01", CheKindEnum.ASC, null, null);
		ascChe.setCheStatusEnum(CheStatusEnum.WORKING);
		assertNotNull(ascChe);										

		// Create che zone
		StackBlock ascBlock = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(),  ascWi.getWiFromPosition().getBlockName());
		// The ASC gets one zone on the origin block and one on the destination block, so both ends
		// of the move lie in its zones.
		ControlTestUtils.findOrCreateCheZone(ascChe, new BlockRange(ascBlock, 1, 20, 1, 1, 0, 0));

		// Create TZ zone
		StackBlock tzBlock = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), ascWi.getWiToPosition().getBlockName());
		ControlTestUtils.findOrCreateCheZone(ascChe, new BlockRange(tzBlock, 1, 1, 1, 1, 0, 0));
		// A null result means no violation was raised.
		assertNull(_unladenDispatchValidator.validateDispatch(ascChe, ascWi));

		endHibernate();

	}

	// A yard crane dispatch must fail when the work instruction's origin and destination are in the same stack.
	public void testUnsuccessfulYardCraneDispatchWiDestAndOriginInSameStack() throws BizViolation {
		
		String containerId = "STCK0000001";
		// The two slots are in the same stack. The assertion on getPosBin below confirms this
		// before the validator runs.
		String stowageSlot = "010281.1";	
		String destination = "010281.3";	
		
		startHibernateAtYard1111();
		try {
			// The purge runs in its own session, ahead of the session that creates the unit.
			ControlTestUtils.purgeUnit(containerId);
		} finally {
			endHibernate();
		}
		
		Long wiGkey = null;
		startHibernateAtYard1111();
		try {
			ControlTestUtils.initAscBlock("01ASC");
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(containerId, "4200", stowageSlot);
			WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, destination);
			wiGkey = wi.getWiGkey();
			LocPosition fromPosition = wi.getWiFromPosition();
			LocPosition toPosition = wi.getWiToPosition();
			assertEquals("the wi to and from position are not the same stack", fromPosition.getPosBin(), toPosition.getPosBin());
		} finally {
			endHibernate();
		}

		// The same persisted instruction is checked for each yard crane kind. Each check
		// rehydrates it in a fresh session.
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.ASC);
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.RTG);
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.RMG);

	}

	private void assertDispatchValidationFailsForSameToAndFromPos(Long inWiGkey, CheKindEnum inCheKindEnum) {
		startHibernateAtYard1111();
		try {
			// The AGV mock is reused, with its kind and automated flag overridden, so that it acts
			// as the crane kind under test.
			MockChe cheFact = new MockChe(_agv4);
			cheFact.setCheKindEnum(inCheKindEnum);
			cheFact.setAutomatedChe(true);
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);

			BizViolation bv = _unladenDispatchValidator.validateDispatch(cheFact, wiFact);
			assertTrue("A dispatch validation should have been thrown for dispatch a wi whose from and to position are the same stack",
                    assertSpecificError(bv,ControlPropertyKeys.DISPATCH_VALIDATE__WORK_INSTRUCTION_TO_POS_SAME_STACK_AS_FROM_POS));
		} finally {
			endHibernate();
		}
	}
	
	public void testDispatchAscObMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx";
	
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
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
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// The new destination is meant to lie outside the crane's zone, which makes the dispatch
		// invalid.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "N90151.1", null, EquipBasicLengthEnum.BASIC20, true);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
		startHibernateAtYard1111();
		try {
			// Only the presence of a violation is asserted, not its message key.
			BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
			LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);
			assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
		} finally {
			endHibernate();
		}

	}
	
	public void testDispatchAscIbMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscInboundMoveOutsideCheZone.xlsx";
		// The block gkey returned here limits the move lookup to the block just written.
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000002", blockGkey);
			assertNotNull("A move should have been found in the database for 09XY000002", moveEntity);
			waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
			wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
			cheGkey = moveEntity.getAscmoveCraneGkey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		assertNotNull("The work instruction gkey should not be null", wiGkey);
		assertNotNull("The che gkey should not be null", cheGkey);
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// As in the outbound test, the destination is moved so the dispatch becomes invalid. Any
		// violation passes.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W90011.1", null, EquipBasicLengthEnum.BASIC20, false);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
		startHibernateAtYard1111();
		try {
			BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
			LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);
			assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
		} finally {
			endHibernate();
		}
	}
	
	public void testDispatchAscIntraStackMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscIntraStackMoveOutsideCheZone.xlsx";
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000003", blockGkey);
			assertNotNull("A move should have been found in the database for 09XY000003", moveEntity);
			waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
			wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
			cheGkey = moveEntity.getAscmoveCraneGkey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		assertNotNull("The work instruction gkey should not be null", wiGkey);
		assertNotNull("The che gkey should not be null", cheGkey);
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// Same pattern for the intra-stack move: the destination is moved outside the zone, and a
		// non-null violation is all that is checked.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M93701.1", null, EquipBasicLengthEnum.BASIC20, false);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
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
		/**
		 * Prepares a twin-carry fixture in its own session, which it opens and closes. It clears
		 * the intended CHE on both carry instructions, gives each unit the passed
		 * goods-and-container weight, parks the carry CHE at the transfer zone of the first origin
		 * ASC block, and applies the test CHE weight-limit settings.
		 */
		private void setupTwinWithWeight(BaseTwinCntrMoveTestData inTwinLoad, Double inCtr1Weight, Double inCtr2Weight) throws BizViolation {
		startHibernateAtYard1111();
		inTwinLoad.reset();
		inTwinLoad.getCarryWi1().updateIntendedChe(null);
		inTwinLoad.getCarryWi2().updateIntendedChe(null);
		inTwinLoad.getUfv1().getUfvUnit().updateGoodsAndCtrWtKg(inCtr1Weight);
		inTwinLoad.getUfv2().getUfvUnit().updateGoodsAndCtrWtKg(inCtr2Weight);
		AgvTestUtils.positionAhtAtTz(inTwinLoad.getCarryChe(), inTwinLoad.getOrigin1AscBlockTzName());
		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
		endHibernate();
	}
	/**
	 * Writes the stack status characters for a bin, creating the status row if none exists. This
	 * helper neither opens nor ends a session, so the caller must already hold one.
	 */
	private static void setStackStatusForBin(AbstractBin inBin, String inStackStatusString) {
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		binRackStatus.setStackstatusStatusChars(inStackStatusString);
		Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
	}
	public void testBestAgvIsDispatchedToLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// The calendar uses the test user's yard time zone. Adding 2 minutes to a start of
			// 10:00 gives 10:02 for agv2.
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi2), agv2, dateAfter2Min);
			// A fresh composite context is used so no validator state from setup reaches these
			// runs. Both AGVs' validators then share this one context, in claim-then-precedence
			// order.
			_compositeValidatorContext = new CompositeValidatorContext();
			// The claim result is not asserted here. The call stays so the claim runs on the
			// shared context before the precedence check.
			runTransferClaimValidator((Long)testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long)testData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long)testData.getAgv1Gkey(), (Long)testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);
			runTransferClaimValidator((Long)testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long)testData.getDischWi2Gkey());
			BizViolation violation2 = runChePrecedenceValidator((Long)testData.getAgv2Gkey(), (Long)testData.getDischWi2Gkey(), itvWa2);
			// Both instructions target S001001.1, but agv2's job start is two minutes after
			// agv1's. The later AGV must therefore lose precedence.
			assertViolation(violation2);
		} finally {
			endHibernate();
		}
	}
	public void testDoubleCyclingAgvInLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Places agv1 in the lane as an active CHE already intended for dischWi1. This makes
			// the second AGV's claim on the same position conflict.
			agv1.setCheLastKnownLocPos(straddleTzPos1);
			agv1.setXpeCheLifeCycleState(LifeCycleStateEnum.ACTIVE);
			dischWi1.setFieldValue(MovesField.WI_INTENDED_CHE, agv1);
			dischWi1.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(
					Arrays.asList(dischWi2), agv2, dateAfter2Min);
			_compositeValidatorContext = new CompositeValidatorContext();
			BizViolation violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			violation = runChePrecedenceValidator((Long)testData.getAgv1Gkey(), (Long)testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation);
			BizViolation violation2 = runTransferClaimValidator((Long)testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long)testData.getDischWi2Gkey());
			assertViolation(violation2);
			violation2 = runChePrecedenceValidator((Long)testData.getAgv2Gkey(), (Long)testData.getDischWi2Gkey(), itvWa2);
			// agv2 fails the transfer claim but still passes precedence. This shows the two
			// validators reject independently.
			assertNoViolation(violation2);
		} finally {
			endHibernate();
		}
	}
	public void testAnotherAgvIsDispatchedToSameLane() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition straddleTzPos2 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos1 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos2 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition clTzPos3 = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			Che asc1 = Che.hydrate(testData.getAsc1Gkey());
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// With only one instruction planned to WD0011.1 and no other AGV dispatched, agv1 has
			// nothing to conflict with.
			BizViolation violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			// Flushes so the pending transfer plan and stage change are written before the next
			// validator run.
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			WorkAssignment itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// Once agv2 is dispatched to the same wheel position WD0011.1, agv1's claim is
			// rejected.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(wheelTzPos2);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// A different wheel position (WD0012.1) no longer conflicts.
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi1.updateWiPosition(straddleTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			HibernateApi.getInstance().flush();
			dischWi2.updateWiPosition(straddleTzPos2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// Unlike the wheel case, straddle positions S001001.1 and S001003.1 still conflict
			// once agv2 is dispatched.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi1.updateWiPosition(clTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			HibernateApi.getInstance().flush();
			dischWi2.updateWiPosition(clTzPos1);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertNoViolation(violation);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(clTzPos2);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// C0012.1 still conflicts with agv1 at C0011.1.
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			dischWi2.updateWiPosition(clTzPos3);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi2), agv2);
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			// C0013.1 does not conflict with C0011.1, so the boundary lies between the second and
			// third positions.
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(dischWi2));
			// Sets up a completed ASC-to-AGV handover of loadWi1 onto agv1 at S001001.1. It then
			// checks that agv2 cannot claim that position for dischWi2.
			dischWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			WorkInstruction transferWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(
				loadWi1, transferQueue, straddleTzPos1, true);
			WorkAssignment ascWa = dispatchFetchWi(transferWi1, asc1);
			itvWa = dispatchCarryWis(
					Arrays.asList(loadWi1), agv1);
			completeAscToAgvTransfer(ascWa, itvWa, straddleTzPos1);
			dischWi2.updateWiPosition(straddleTzPos1);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			violation = runUnladenDispatchValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv1, Arrays.asList(loadWi1));
			cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));
			transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			UnitFacilityVisit transferWiUfv = transferWi1.getWiUfv();
			// Moves the transferred unit into the yard at AD0251.1 so it stops occupying the
			// transfer zone. The unit's own basic length is kept.
			LocPosition yardPosition = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(), "AD0251.1", null, transferWiUfv.getBasicLength(), true);
			transferWiUfv.moveOrCorrectPosition(yardPosition, null);
			HibernateApi.getInstance().flush();
			dischWi1.updateWiPosition(straddleTzPos1);
			itvWa = dispatchCarryWis(
					Arrays.asList(dischWi1), agv1);
			// agv1 is now standing at the ASC to unload at S001001.1. agv2's claim for S001003.1
			// must still be rejected.
			completeAgvArriveAtAscToUnload(itvWa);
			dischWi2.updateWiPosition(straddleTzPos2);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			violation = runUnladenDispatchValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv2Gkey(), null, (Long)testData.getDischWi2Gkey());
			assertViolation(violation);
			cancelWorkAssignment(itvWa, agv1, Arrays.asList(dischWi1));
			// Returns dischWi1's unit to its arrival position so the step below starts from the
			// original placement.
			dischWi1.getWiUfv().moveOrCorrectPosition(dischWi1.getWiUfv().getUfvArrivePosition(), null);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			transferWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
			transferWi1.updateWiPosition(straddleTzPos1);
			itvWa = predispatchCarryWis(
					Arrays.asList(loadWi1), agv2);
			agv2.setCheLastKnownLocPos(straddleTzPos1);
			// Epoch times order the two dispatches. dischWi1 at 0 ms comes before loadWi1 at 1 ms.
			loadWi1.updateMvhsTimeDispatch(new Date(1L));
			dischWi1.updateMvhsTimeDispatch(new Date(0L));
			// The unladen result is replaced by the next call. Only agv1's claim for loadWi1 is
			// asserted, and it passes even though agv2 is predispatched and parked at S001001.1.
			violation = runUnladenDispatchValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getDischWi1Gkey());
			violation = runTransferClaimValidator((Long)testData.getAgv1Gkey(), null, (Long)testData.getLoadWi1Gkey());
			assertNoViolation(violation);
			cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1));
			// Restores the transfer stage and clears both dispatch times so the fixed epoch values
			// are not left on the instructions.
			transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			dischWi1.updateMvhsTimeDispatch(null);
			loadWi1.updateMvhsTimeDispatch(null);
		} finally {
			endHibernate();
		}
	}

  /**
   * Check if another asc is dispatched to the same transfer point only after the current wi has moved out of the transfer point.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAnotherAscIsDispatchedToSameTransferPoint() throws BizViolation {
    // The data is set up before the session starts; each test then rehydrates the entities from
    // the stored gkeys.
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    LOGGER.debug("test data created");
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      // This test runs under the TESTING data source; the other tests in this class use
      // AUTOMATION.
      ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

      //
      // Get hold of some entities containing the sample data.
      //

      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();


      LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

      LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition straddleTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

      Che asc1 = Che.hydrate(testData.getAsc1Gkey());
      Che.hydrate(testData.getAsc2Gkey());

      WorkInstruction transferWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);

      BizViolation violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      // Flushing writes the first transfer WI out before the second is planned to the same
      // position, so later queries in this session see it.
      HibernateApi.getInstance().flush();

      // Now the 2nd 20ft wi is planned for same transfer position.
      // but there would now be a double-deck stack at the same transfer position.
      WorkInstruction transferWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);


      //
      // Case 1.
      // Now dispatch to both these 20ft wis to transer zone positions.
      //

      // Dispatch fetch to the 1st asc to one transfer wi.
      WorkAssignment ascWa = dispatchFetchWi(transferWi1, asc1);


      // Now try to dispatch second asc to the 2nd wi
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // This second asc cannot try to take the 2nd wi since the first asc is engaged with wheel transfer poisiton.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // asc1 now holds a fetch at the wheeled transfer position shared by both WIs, so asc2's
      // claim on the second WI must be rejected.
      assertViolation(violation);

      // Cancelling asc1's assignment clears the engagement, so each later case starts with no asc
      // dispatched.
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));

      //
      // Case 2. Both wis are moved to the same straddle transfer position.
      //

      // Move the first wi to a straddle transfer position.
      transferWi1.updateWiPosition(straddleTzPos1);


      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      HibernateApi.getInstance().flush();

      // Now the 2nd asc is trying to dispatch to second 20ft wi
      transferWi2.updateWiPosition(straddleTzPos1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      assertNoViolation(violation);

      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // Now an asc is already engaged at the tz position and only one asc is expected at theat point.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Same rule as at the wheeled position: both WIs share S001001, so a second asc may not
      // claim while asc1 is engaged.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      //
      // Case 3.
      // Widen the gap between the asc's. Move the second asc to a diff straddle transfer positon.
      //

      transferWi2.updateWiPosition(straddleTzPos2);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // S001001 and S001003 count as too close: with asc1 fetching at S001001, the claim on the WI
      // at S001003 must still fail.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      // Try to dispatch to the location where the remote end of the straddle movment is to be achieved.
      transferWi2.updateWiPosition(straddleTzPos3);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Moved two slots further, S001001 against S001005, the unladen dispatch validator for asc2
      // must pass while asc1 still holds its fetch.
      assertNoViolation(violation);
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));



      //
      // Case 4. Now the asc are engaged at the cantilever transfer point and there is a double stack.
      //

      transferWi1.updateWiPosition(clTzPos1);

      // Now the first wi is at the cantilever tz position.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      HibernateApi.getInstance().flush();

      // Now the 2nd asc is trying to dispatch to second 20ft wi
      transferWi2.updateWiPosition(clTzPos1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      assertNoViolation(violation);

      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // Now an asc is already engaged at the tz position and only one asc is expected at theat point.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Both WIs share C0011, so asc2's claim must fail while asc1 holds the fetch there.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      //
      // Case 5. Widen the gap between the asc's. Move the second asc to a diff cantilever transfer positon.
      //

      transferWi2.updateWiPosition(clTzPos2);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // The cantilever case mirrors the straddle one: asc1 fetching at C0011 must still block a
      // claim on the neighbouring C0012.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      transferWi2.updateWiPosition(clTzPos3);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // C0011 against C0013 is far enough apart that the unladen dispatch validator for asc2 must
      // pass.
      assertNoViolation(violation);
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));



      //
      // Cae 6. Try dispatching agvs to these secondary planned 20ft wis
      //


      // Dispatch Discharge WIs of laden containers
      WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
      WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());

      // Create straddle transfer for this and assume stacked at the straddle tz
      WorkInstruction transferDisch1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
      WorkInstruction transferDisch2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos2, false);

      // Dispatch these wis to AGV
      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());

      // Both discharge WIs ride on agv1 under a single work assignment.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi1, dischWi2), agv1);


      // The agv arrives at the asc to unload.
      completeAgvArriveAtAscToUnload(itvWa);

      // The unladen check for asc1 must pass once the AGV has arrived at the asc, before it is
      // unloaded.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch1.getWiGkey());
      assertNoViolation(violation);




      // The agv is unloaded at the asc.
      completeAgvUnloadedAtAsc(itvWa);

      // It must still pass after the AGV has been unloaded at the asc.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch1.getWiGkey());
      assertNoViolation(violation);


      // second wi1 is on a diff straddle transfer position. the asc can be dispatched to it.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch2.getWiGkey());
      assertNoViolation(violation);


      transferWi1.updateWiPosition(straddleTzPos3);

      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);



      ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

      // Move the discharge units back to their arrive positions.
      // Prepare for the next set of tests.

      dischWi1.getWiUfv().moveOrCorrectPosition(dischWi1.getWiUfv().getUfvArrivePosition(), null);
      // The discharge units go back to their arrive positions so their stacks at S001001 and
      // S001003 do not affect the checks that follow.
      dischWi2.getWiUfv().moveOrCorrectPosition(dischWi2.getWiUfv().getUfvArrivePosition(), null);
      HibernateApi.getInstance().flush();

      transferWi1.updateWiPosition(straddleTzPos1);
      transferWi2.updateWiPosition(straddleTzPos2);
      // A COMPLETE WI whose unit already sits at S001001 must not block asc1 from the planned WI
      // at S001003.
      transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      UnitFacilityVisit transferWi1Ufv = transferWi1.getWiUfv();
      transferWi1Ufv.moveOrCorrectPosition(straddleTzPos1, null);


      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);


      itvWa = predispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv2);
      // A predispatched AGV carrying both load WIs must not block asc1 either.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);

      // agv2's work is cancelled before it is dispatched again for real, so the two variants do
      // not overlap.
      cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1, loadWi2));

      itvWa = dispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv2);
      // A fully dispatched AGV must not block it, any more than the predispatched one above did.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);

      cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1, loadWi2));


      // Move the unit back to a yard position for further tests.
      transferWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
      // Uses the unit's own basic length instead of BASIC20 when building the yard slot.
      LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "AD0251.1",
              null, transferWi1Ufv.getBasicLength(), true);
      transferWi1Ufv.moveOrCorrectPosition(yardPosition,null);
      HibernateApi.getInstance().flush();

    } finally {
      // Ending the session in finally closes it even when an assertion fails part-way through.
      endHibernate();
    }
  }

  /**
   * 1. first vessel asc has intra-block pre-dispatched jobs to straddle/cl tp with wi queue = load-20ft.
   *
   * 2. However, asc is also assigned a vessel load 20ft job.
   *
   * 3. At the time of arrival of asc, validation should not fail due to this intrablock wi at straddle tp, as this is
   * predispatched wi, that is, its not been actually allocated the asc.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAscIntraMoveNotStoppedDueToClaimValidation() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    LOGGER.debug("test data created");
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

      //
      // Get hold of some entities containing the sample data.
      //

      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      // Clearing twinning makes each load WI a single 20ft move, so neither one is validated as
      // half of a twin.
      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);

      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che.hydrate(testData.getAgv2Gkey());

      TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, clTzPos1, true);
      LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(), "AD0231.1", null, EquipBasicLengthEnum.BASIC20, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, clTzPos1, true);

      // This transfer plan is built from the transfer WI, not the load WI, giving an intra-block
      // move from C0011 to yard slot AD0231.
      WorkInstruction wiForIntrablockMove = TransferZoneWorkInstructionProvider.createTransferPlanForWi(transferLoad2, transferQueue, yardPos, true);

      // CARRY_UNDERWAY puts the intra-block move in progress, so the laden validator below sees it
      // as the asc's active job.
      wiForIntrablockMove.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

      dispatchCarryWis(Arrays.asList(loadWi1), agv1);



      // agv1 is dispatched to loadWi1 at the same cantilever C0011, yet the laden check for asc1
      // on the intra-block move must not fail.
      BizViolation violation = runLadenDispatchValidator((Long) testData.getAsc1Gkey(), null, wiForIntrablockMove.getWiGkey());
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }

  /**
   * 1. The vessel jobs are position in positions such that they are predispatched only to existing asc, that is, only after the config change has been made.
   *
   * 2. after the zone change is made and asc is deployed, then, insert an actual vessel job (and assign to actual agv , not the machine)
   *
   * 3. spawn another vessel job at tp diff than the spawned at step 2
   *
   * 4. dispatch the agv to step 3 but, do not deploy asc yet.
   *
   * 5. Now the asc is deployed to new zone.
   *
   * 6. asc arrives. agv position is at job of step 3 location
   * validation should not be triggered for agv as the actual job for which agv is dispacthed is not yet assigned to asc.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAscDispatchToNonAdjacentCantileverTpNotStoppedDueToClaimValidationNew() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);


      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos4 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0019.1", null, EquipBasicLengthEnum.BASIC20, true);

      HibernateApi.getInstance().flush();


      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());


      // C0011 and C0019 are far apart, unlike the neighbouring C0011 and C0012 in the first test.
      WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, clTzPos1, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, clTzPos4, true);


      HibernateApi.getInstance().flush();

      // Dispatch the agvs to the load wis.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), agv1);
      assertNotNull(itvWa);
      // Each dispatch is flushed before the next one, so the second dispatch sees the first.
      HibernateApi.getInstance().flush();
      WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), agv2);
      assertNotNull(itvWa2);
      HibernateApi.getInstance().flush();


      LOGGER.debug("Planned WI transferLoad1 : " + transferLoad1.describeWiInclDispatchStateInfo());
      LOGGER.debug("Planned WI transferLoad2 : " + transferLoad2.describeWiInclDispatchStateInfo());
      LOGGER.debug("Dispatched WI loadWi1 : " + loadWi1.describeWiInclDispatchStateInfo()
              + " to AGV " + agv1 + " resulting in WA " + itvWa + " : ecs state " + loadWi1.getWiEcStateItvDispatch());
      LOGGER.debug("Dispatched WI loadWi2 : " + loadWi2.describeWiInclDispatchStateInfo()
              + " to AGV " + agv2 + " resulting in WA " + itvWa2 + " : ecs state " + loadWi2.getWiEcStateItvDispatch());

      // The claim validation of the second asc must not fail due to the dispatched agvs.
      BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
      // The two dispatched AGVs alone must not make asc2's claim on the transfer at C0019 fail.
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }


  /**
   * Checks which stacks count as being of interest at a wheeled transfer position when AGVs are
   * dispatched to neighbouring wheeled positions.
   */
  public void testStackOfInterestForWheeledTransferPosition() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);


      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition wheelTzPos4 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);

      HibernateApi.getInstance().flush();


      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());


      // WD0011 and WD0012 are neighbouring wheeled transfer positions.
      WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos4, true);


      HibernateApi.getInstance().flush();

      // Dispatch the agvs to the load wis.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), agv1);
      assertNotNull(itvWa);
      HibernateApi.getInstance().flush();
      WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), agv2);
      assertNotNull(itvWa2);
      HibernateApi.getInstance().flush();


      LOGGER.debug("Planned WI transferLoad1 : " + transferLoad1.describeWiInclDispatchStateInfo());
      LOGGER.debug("Planned WI transferLoad2 : " + transferLoad2.describeWiInclDispatchStateInfo());
      LOGGER.debug("Dispatched WI loadWi1 : " + loadWi1.describeWiInclDispatchStateInfo()
              + " to AGV " + agv1 + " resulting in WA " + itvWa + " : ecs state " + loadWi1.getWiEcStateItvDispatch());
      LOGGER.debug("Dispatched WI loadWi2 : " + loadWi2.describeWiInclDispatchStateInfo()
              + " to AGV " + agv2 + " resulting in WA " + itvWa2 + " : ecs state " + loadWi2.getWiEcStateItvDispatch());

      BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
      // Queried only after the claim validator has run for asc2, so it reflects the validator
      // context as that run left it.
      List<IPositionable> positionables = _compositeValidatorContext.findPositionableForPosition(wheelTzPos4);

      // WD0011 and WD0012 sit next to each other and both carry dispatched AGV work, yet only one
      // positionable may be found at WD0012.
      assertEquals("Only Reservation Stack should be stack of interest", 1, positionables.size());
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }

    public void testWrongTransferCheIsDispatchedToTransferLane() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        LOGGER.debug("test data created");
        assertNotNull(testData);
        try {
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

            LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);

            Che agv1 = Che.hydrate(testData.getAgv1Gkey());
            Che agv2 = Che.hydrate(testData.getAgv2Gkey());

            // Load plans pass true and discharge plans pass false. Each load shares its straddle
            // position with one discharge, and transferLoad1 is the only plan given to the
            // validators.
            WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, straddleTzPos1, true);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, straddleTzPos2, true);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos2, false);


            // With no carrier dispatched yet, ASC01 may take the first load transfer.
            BizViolation violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertNoViolation(violation);

            // Carriers holding only the loads still leave the transfer free to claim.
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv1);
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertNoViolation(violation);

            // Each dispatch is cancelled before the next one, so only one work assignment is
            // active on agv1 at a time.
            cancelWorkAssignment(itvWa, agv1, Arrays.asList(loadWi1, loadWi2));
            itvWa = dispatchCarryWis(Arrays.asList(dischWi1, dischWi2), agv1);

            // Only the transfer-claim result is asserted here: the discharge plans target the same
            // straddle positions as the load plans, and with the discharges carried by agv1 the
            // claim of ASC01 must fail.
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertViolation(violation);

            cancelWorkAssignment(itvWa, agv1, Arrays.asList(dischWi1, dischWi2));

            //straddle position 2 is made unavailable for rack drops
            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(straddleTzPos2.getPosBin());
            StackStatusUtils.updateRackStatus(stackStatus, false);
            HibernateApi.getInstance().flush();

            // Mixed state: agv1 carries the discharge aimed at the blocked position and agv2
            // carries the load; the claim must fail.
            WorkAssignment itvDischWa = dispatchCarryWis(Arrays.asList(dischWi2), agv1);
            LOGGER.debug("dispatched " + dischWi2.describeWiInclDispatchStateInfo() + " to agv1 resulting in " + itvDischWa);

            WorkAssignment itvLoadWa = dispatchCarryWis(Arrays.asList(loadWi1), agv2);
            LOGGER.debug("dispatched " + loadWi1.describeWiInclDispatchStateInfo() + " to agv2 resulting in " + itvLoadWa);

            LOGGER.debug("About to try & dispatch " + transferLoad1.describeWiInclDispatchStateInfo() + " to ASC01 - should fail");
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertViolation(violation);


            // Cancel both so no work assignments are left behind.
            cancelWorkAssignment(itvDischWa, agv1, Arrays.asList(dischWi2));
            cancelWorkAssignment(itvLoadWa, agv2, Arrays.asList(loadWi1));


        } finally {
            endHibernate();
        }
    }

    public void testTransferPositionIsOccupiedWithContainer() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        LOGGER.debug("test data created");
        assertNotNull(testData);
        try {
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            UnitYardVisit load1 = UnitYardVisit.hydrate(testData.getUyv1Gkey());
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "AD0251.1", null, load1.getUyvUfv().getBasicLength(), true);
            UnitYardVisit disch1 = UnitYardVisit.hydrate(testData.getUyv3Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());
            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            // The completed prior discharge is in place before any transfer plan is made.
            createPriorCompletedWorkInstruction(dischWi1);

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

            LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

            WorkInstruction transferWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
            HibernateApi.getInstance().flush();

            //Transfer into occupied wheeled position should fail
            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            // Every unit move is flushed before the validator runs; without the flush the occupied
            // position would not be seen.
            disch1.getUyvUfv().moveOrCorrectPosition(wheelTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);

            // The position object is changed in place to tier 2, so the plan is restored to the
            // tier-1 position afterwards.
            LocPosition secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            transferWi2.updateWiPosition(wheelTzPos1);

            // From here on, unit moves and validator runs use the TESTING data source.
            ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            // The load unit sitting in the target position is not reported, unlike the discharge
            // unit.
            load1.getUyvUfv().moveOrCorrectPosition(wheelTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            // For a wheeled position, a unit in the neighbouring position 2 does not block the
            // claim.
            disch1.getUyvUfv().moveOrCorrectPosition(wheelTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(wheelTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            //straddle TZ pos
            transferWi2.updateWiPosition(straddleTzPos1);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);

            secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            transferWi2.updateWiPosition(straddleTzPos1);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            //also check with the AGV
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);

            //A single occupied position is not necessarily an issue
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            // The plan moves to position 3, and position 1 is now the one checked.
            transferWi2.updateWiPosition(straddleTzPos3);

            //with the plan at position 3, an occupied position 1 should fail while it is a rack

            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);

            // The block bin is the level-2 ancestor of the straddle position. Clearing its rack
            // status removes the violation, and it is set back to true for the checks that follow.
            AbstractBin blockBin = straddleTzPos1.getPosBin().findAncestorBinAtLevel(2L);
            ControlTestUtils.updateTzBlockRackStatus(StackBlock.downcast(blockBin), false);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertNoViolation(violation);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            ControlTestUtils.updateTzBlockRackStatus(StackBlock.downcast(blockBin), true);
            HibernateApi.getInstance().flush();
            // The load unit stays in position 1 while the plans are untwinned.
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);

            //A single load onto a TR or R will be detected
            loadWi2.updateWiTwinWith(TwinWithEnum.NONE);
            HibernateApi.getInstance().flush();
            assertNull(loadWi2.getTwinCompanion(true));
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);

            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(straddleTzPos3.getPosBin());
            StackStatusUtils.updateRackStatus(stackStatus, false);
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertNoViolation(violation);
            StackStatusUtils.updateRackStatus(stackStatus, true);

            //twin up the load plans again
            ControlTestUtils.twinUpPlans(WorkInstruction.hydrate(testData.getLoadWi1Gkey()), loadWi2);

            //Transfer to CL - again let's detect an occupied position
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);
            HibernateApi.getInstance().flush();
            transferWi2.updateWiPosition(clTzPos1);
            HibernateApi.getInstance().flush();
            // CL positions act like straddle positions: the target and position 2 block the claim,
            // a tier-2 plan passes, and position 3 does not block.
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            transferWi2.updateWiPosition(clTzPos1);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);


        } finally {
            endHibernate();
        }
    }


    /**
     * Gives the unit of inWi an earlier, completed vessel discharge on the same work queue. The
     * move number is half of inWi's (integer division), so for move numbers of 1 or more it is
     * lower, e.g. 10 -> 5 and 7 -> 3.
     */
    private static WorkInstruction createPriorCompletedWorkInstruction(WorkInstruction inWi) {
        WorkInstruction priorDischWi1 = InventoryTestUtils.createWorkInstruction(inWi.getWiUyv(), inWi.getWiWorkQueue(), WiMoveKindEnum.VeslDisch, WiMoveStageEnum.COMPLETE);
        priorDischWi1.updateWiMoveNumber(inWi.getWiMoveNumber() / 2);
        HibernateApi.getInstance().flush();
        return priorDischWi1;
    }
	private final ServicesManager _srvMgr = (ServicesManager) Roastery.getBean("servicesManager");

	/**
	 * An AGV takes a container from a TZ slot to the QC and its dispatch is aborted there. A
	 * second AGV is then planned to discharge to that same TZ position. No laden dispatch
	 * violation is expected.
	 */
	public void testAgvDispatchToATpPrevMoveFromThisTpOnAnAbortedAgv() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// The shared load job data is reset and the discharge unit purged first, so
		// createUnitOnVessel below starts from a clean state on every run.
		loadJobTestData.reset();
		ControlTestUtils.purgeUnit(dischCtr);
		endHibernate();


		startHibernateAtYard1111();
		// Complete the first ITV recv and load moves
		WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
		LocPosition tzPos = loadJobTestData.getCarryWi().getWiFromPosition();
		loadJobTestData.completeAscLoadContainerOnAgv(itvRecievalWa);

		// Deliver the container laden to the QC, then abort the dispatch
		WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(loadJobTestData.getCarryChe());
		// The AGV reaches the QC before the abort. This is what sets this test apart from the
		// same-TP case below.
		_agvTasks.processAhtAtQcToUnload(itvDeliverWa, loadJobTestData.getEciPositionFor(loadJobTestData.getAutoDbPosQcTp()), ArgoUtils.timeNow());
		getControlDispatcher().abortDispatch(itvDeliverWa, null, "ABORTED");
		endHibernate();


		startHibernateAtYard1111();
		// Add the new import for the AGV
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

		Che agv2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);

		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadJobTestData.getPutChe().getCheId(), ContextHelper.getThreadYard());
		UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(dischCtr, "2200", loadJobTestData.getCvId(), "050182");
		WorkInstruction dischWi = ControlTestUtils.planUnitDsch(unitYardVisit, "010321.1", pow);
		// The transfer plan uses tzPos, the position the aborted AGV's carry WI was fetched from.
		// That is the conflict the test sets up.
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi, transferQueue, tzPos, false);
		getControlDispatcher().correctWiOnItv(agv2, dischWi, CarryPositionEnum.FWD, DoorDirectionEnum.ANY);

		endHibernate();


		startHibernateAtYard1111();
		// No work assignment gkey is passed: the validator checks the WI against the CHE alone.
		BizViolation violation = runLadenDispatchValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		assertNull(violation);
		endHibernate();
	}

	/**
	 * Like the test above, except the aborted AGV only arrived at the TZ slot and was loaded
	 * there. It never reached the QC before the abort.
	 */
	public void testAgvDispatchToATpPrevMoveOnAnAbortedAgvAtSameTp() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		ControlTestUtils.purgeUnit(dischCtr);
		endHibernate();


		startHibernateAtYard1111();
		// Complete the first ITV recv and load moves
		WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
		LocPosition tzPos = loadJobTestData.getCarryWi().getWiFromPosition();

		// Arrive at the TZ slot to get a container loaded on the AGV
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The ECI position is built for the workstation TZ slot as a 20-foot basic length, to
		// match the arrival at the ASC.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(userContext, loadJobTestData.getAutoDbPosWsTzSlot());
		EciPosition eciPosition = new EciPosition(userContext, adapter, EquipBasicLengthEnum.BASIC20);
		loadJobTestData.arriveAgvAtAscToLoad(itvRecievalWa, eciPosition);

		// Load the container
		loadJobTestData.completeAscLoadContainerOnAgv(itvRecievalWa);

		// Dispatch the laden AGV to the QC, then abort the dispatch
		WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(loadJobTestData.getCarryChe());
		getControlDispatcher().abortDispatch(itvDeliverWa, null, "ABORTED");
		endHibernate();


		startHibernateAtYard1111();
		// Add the new import for the AGV
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

		Che agv2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);

		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadJobTestData.getPutChe().getCheId(), ContextHelper.getThreadYard());
		UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(dischCtr, "2200", loadJobTestData.getCvId(), "050182");
		WorkInstruction dischWi = ControlTestUtils.planUnitDsch(unitYardVisit, "010321.1", pow);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi, transferQueue, tzPos, false);
		getControlDispatcher().correctWiOnItv(agv2, dischWi, CarryPositionEnum.FWD, DoorDirectionEnum.ANY);

		endHibernate();


		startHibernateAtYard1111();
		BizViolation violation = runLadenDispatchValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		// Only the transfer claim result is asserted. It must fail here, while the same setup
		// passed in the test above.
		violation = runTransferClaimValidator(agv2.getCheGkey(), null, dischWi.getWiGkey());
		assertNotNull(violation);
		endHibernate();
	}

	/**
	 * Works on mock CHE and WI objects only, so no Hibernate session is opened. Every suspend
	 * state other than none must block both unladen and laden dispatch for the carrier.
	 */
	public void testRejectDispatchSuspendedOrBypassedWi() {
		MockChe che = new MockChe(_agv4);
		MockWorkInstruction wi = new MockWorkInstruction();

		wi.setWiSuspendState(WiSuspendStateEnum.SUSPEND);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		wi.setWiSuspendState(WiSuspendStateEnum.BYPASS);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		wi.setWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		validateLadenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);

		// Once the kind is QC, the same three suspend states must let unladen dispatch through.
		// Only the unladen path is checked for the QC.
		che.setCheKindEnum(CheKindEnum.QC);
		wi.setWiSuspendState(WiSuspendStateEnum.SUSPEND);
		validateUnladenDispatchSuccess(che, wi);

		wi.setWiSuspendState(WiSuspendStateEnum.BYPASS);
		validateUnladenDispatchSuccess(che, wi);

		wi.setWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		validateUnladenDispatchSuccess(che, wi);


	}

	/**
	 * A load hold on the unit must block the AGV and the ASC from being dispatched to the carry
	 * WI, while the QC may still be dispatched.
	 */
	public void testDispatchQCOrderWithHold() throws BizViolation {
		startHibernateAtYard1111();

		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();

		// findOrCreate keeps reruns from failing on a flag type or service rule left by an earlier
		// run.
		FlagType flagType = FlagType.findOrCreateFlagType(
				"HOLD_LOAD", "test unit transfer allowed", FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);

		EventType eventType = EventType.findEventType(EventEnum.UNIT_LOAD.getKey());
		ServiceRule.findOrCreateServiceRule("LOAD_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);

		Unit unit = testData.getUfv().getUfvUnit();
		// The hold is applied through the services manager so the UNIT_LOAD rule above governs the
		// unit.
		_srvMgr.applyHold(flagType.getFlgtypId(), unit, null, null, true);
		Che qc = testData.getPutChe();
		// Facts are captured inside the session because only their gkeys are used after
		// endHibernate.
		CheFact qcFact = new CheFact(qc);
		Che agv = testData.getCarryChe();
		CheFact agvFact = new CheFact(agv);
		Che asc = testData.getFetchChe();
		CheFact ascFact = new CheFact(asc);
		WorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
		endHibernate();


		validateUnladenDispatchSuccess(qcFact.getCheGkey(), wi.getWiGkey());

		validateUnladenDispatchFailure(agvFact.getCheGkey(), wi.getWiGkey());
		validateUnladenDispatchFailure(ascFact.getCheGkey(), wi.getWiGkey());
	}

	/**
	 * Both discharge WIs are planned to the same wheeled TZ position and agv2 is dispatched for
	 * the second. agv1's transfer claim on the first must fail. The CHE precedence check must then
	 * raise nothing for agv1, since another AGV holds the active claim.
	 */
	public void testChePrecedenceNotCheckedWithActiveClaim() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);

		try {
			startHibernateAtYard1111();
			// All updates in this session are made under the AUTOMATION data source.
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Flushing after each WI writes its plan and move stage to the database before the
			// next WI is planned to the same position.
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();

			WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi2), agv2);

			BizViolation claimBv = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, (Long) testData.getDischWi1Gkey());
			assertViolation(claimBv);

			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * agv2 already sits at the TP with the second WI intended for it, and agv1 is dispatched for
	 * the first WI. CHE precedence is then expected to reject agv1.
	 */
	public void doNotTestChePrecedenceForAnotherAgvInTp() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		Serializable dischWi2Gkey = null;
		Serializable agv2Gkey = null;
		// Declared outside the try so the work assignment from the setup session can be passed to
		// the validator in the second session.
		WorkAssignment itvWa = null;
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Puts agv2 at wheelTzPos1 and makes it the intended CHE for the second WI, with the
			// ITV dispatch flag cleared.
			agv2.setCheLastKnownLocPos(wheelTzPos1);
			dischWi2.updateWiEcStateItvDispatch(false);
			dischWi2.updateIntendedChe(agv2);
			// Saved explicitly before the flush so these changes are committed with the session.
			HibernateApi.getInstance().save(dischWi2);
			HibernateApi.getInstance().flush();

			itvWa = dispatchCarryWis(Arrays.asList(dischWi1), agv1);
		} finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Only agv1 is predispatched, with the current time as the JSP date, and no AGV holds an
	 * active claim. CHE precedence must still run and must find agv1 acceptable.
	 */
	public void testChePrecedenceCheckedWithNoActiveClaimForBestAgv() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition blockPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);

			LocPosition cmk1Pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition cmk1Pos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, wheelTzPos1, false);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			HibernateApi.getInstance().flush();
			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());

			// A fresh context, so the claim and precedence validators below start with nothing
			// carried over from earlier runs on this fixture.
			_compositeValidatorContext = new CompositeValidatorContext();
			BizViolation claimBv = runTransferClaimValidator((Long) testData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) testData.getDischWi1Gkey());
			// Unlike the tests above, this call gets a work assignment from predispatch rather
			// than from a full dispatch.
			BizViolation bestAgvBv = runChePrecedenceValidator((Long) testData.getAgv1Gkey(), (Long) testData.getDischWi1Gkey(), itvWa);
			assertNoViolation(bestAgvBv);
		} finally {
			endHibernate();
		}
	}


	/* Two discharge moves are planned to the same transfer zone position and carried by two AGVs, the second
		one with a job step date two minutes later. CHE precedence validation for the second AGV is expected
		to report a violation.
	  */
	public void testChePrecedenceCheckedWithNoActiveClaimForNotBestAgv() throws BizViolation {
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);

		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
			// Discharge 2 containers to transfer zone

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

			// Yard and transfer zone positions the scenario relies on are created up front. Only
			// S001001.1 is used directly, as the shared transfer target.
			LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null,
					EquipBasicLengthEnum.BASIC20, true);

			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null,
					EquipBasicLengthEnum.BASIC20, true);

			//Carry both containers by AGV to S001
			Che agv1 = Che.hydrate(testData.getAgv1Gkey());
			Che agv2 = Che.hydrate(testData.getAgv2Gkey());

			// Both discharge WIs target the same transfer zone position, so the two AGVs compete
			// for one slot and precedence has to pick one.
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// The calendar uses the test user's yard time zone, so the two-minute offset is
			// relative to that context's clock.
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			// The second AGV's job step date is two minutes after the first AGV's date of now.
			// That makes AGV 2 the later one, which is the case the precedence check must reject.
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			WorkAssignment itvWa2 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi2), agv2, dateAfter2Min);

			// A new context is assigned before either validator runs, so nothing recorded by
			// earlier checks carries over into this one.
			_compositeValidatorContext = new CompositeValidatorContext();
			// The transfer claim validator runs before the precedence validator on the same WI and
			// work assignment. Keep this order when adding steps.
			runTransferClaimValidator((Long) testData.getAgv2Gkey(), itvWa2.getWorkassignmentGkey(), (Long) testData.getDischWi2Gkey());
			BizViolation validation = runChePrecedenceValidator(
					(Long) testData.getAgv2Gkey(),
					(Long) testData.getDischWi2Gkey(), itvWa2);
			assertViolation(validation);
		} finally{
			endHibernate();
		}
	}

	public void testLoadWorkInstructionWithHoldToXray() throws BizViolation {
		startHibernateAtYard1111();

		BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();

		LocPosition posXray = testData.getCarryWi().getWiToPosition();

		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadData.reset();
		Unit unit = loadData.getUfv().getUfvUnit();

		WorkInstruction carryWi = loadData.getCarryWi();
		carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, null);
		WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();

		//Create a prior yard move WI to pick up the Unit at the Xray Location
		Double priorMoveNumber = carryWi.calculateNewWiMoveNumberPrev();

		final WorkInstruction xrayWi = WorkInstruction.createWorkInstruction(carryWi.getWiUyv(), priorMoveNumber, wq, 1, posXray);

		assertNotNull("The prior yard move could not be created", xrayWi);
		endHibernate();
		startHibernateAtYard1111();

		try {
			//Add hold at Vessel Load Stage. Dispatch of the Xray Move should still pass
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			// Confirms the load-stage hold really exists. Otherwise the dispatches below could
			// pass only because no hold was applied.
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		// Attempt dispatch Transfer Carry move to Xray should pass
		String agvGkey = loadData.getCarryChe().getCheGkey().toString();
		// The same X-ray WI is dispatched to two CHEs. The AGV must get ITV_RECEIVE and the ASC
		// must get TRANSFER_OUT.
		WorkAssignment agvWa = getControlDispatcher().dispatch(agvGkey, xrayWi);
		assertNotNull("Expected no error, AGV should be Dispatced for Xray Move", agvWa);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, agvWa.getWorkassignmentMovePurposeEnum());
		endHibernate();

		// Attempt dispatch Transfer fetch move to Xray should pass
		startHibernateAtYard1111();
		String ascGkey = loadData.getFetchChe().getCheGkey().toString();
		WorkAssignment ascWa = getControlDispatcher().dispatch(ascGkey, xrayWi);
		assertNotNull("Expected no error, ASC should be Dispatced for Xray Move", ascWa);
		assertEquals(WaMovePurposeEnum.TRANSFER_OUT, ascWa.getWorkassignmentMovePurposeEnum());
		endHibernate();

	}

	public void testDispatchValidationFailsForSecondContainerInTwin() throws BizViolation {

		startHibernateAtYard1111();

		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();

		endHibernate();
		startHibernateAtYard1111();


		//Raise the second unit's weight so that the combined weight exceeds the CHE weight limit
		UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(testData.getUfv2().getUfvGkey());
		ufv2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("60501.0"));

		endHibernate();
		startHibernateAtYard1111();

		// Weight limits are applied in their own session, after the weight change is committed.
		// The success twin test uses the same settings without the heavier unit, so only the
		// weight differs between the two tests.
		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
		endHibernate();

		startHibernateAtYard1111();

		IWorkInstructionFact wi1 = new WorkInstructionFact(testData.getCarryWi1());
		IWorkInstructionFact wi2 = new WorkInstructionFact(testData.getCarryWi2());

		// Both WIs start with neither dispatch flag set, so the flags checked after dispatch
		// reflect only its outcome.
		assertFalse(wi1.getWiEcStateDispatch());
		assertFalse(wi1.getWiEcStateItvDispatch());
		assertFalse(wi2.getWiEcStateDispatch());
		assertFalse(wi2.getWiEcStateItvDispatch());

		WorkAssignment wa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1(), testData.getCarryWi2()), testData.getCarryChe());

		assertNotNull("WorkAssignment is null", wa);

		try {
			getControlDispatcher().dispatchPendingWorkAssignment(wa);
		} catch (BizViolation bv) {
			WorkInstruction wi1Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1.getWiGkey());
			WorkInstruction wi2Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2.getWiGkey());
			// The limit is broken only when the second container is added, yet neither WI gets a
			// dispatch flag. The twin is rejected as a whole, not split.
			assertFalse(wi2Fortest.getWiEcStateDispatch());
			assertFalse(wi2Fortest.getWiEcStateItvDispatch());
			assertFalse(wi1Fortest.getWiEcStateDispatch());
			assertFalse(wi1Fortest.getWiEcStateItvDispatch());
			return;
		}
		// Reached only when dispatch throws no BizViolation, and that fails the test.
		assertTrue("testDispatchValidationFailsForSecondContainerInTwin failed - BizViolation is raised, so not able to assert the scenario", false);
		endHibernate();
	}

	public void testDispatchValidationSuccessForBothContainerInTwin() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();

		endHibernate();
		startHibernateAtYard1111();

		InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

		endHibernate();

		startHibernateAtYard1111();

		IWorkInstructionFact wi1 = new WorkInstructionFact(testData.getCarryWi1());
		IWorkInstructionFact wi2 = new WorkInstructionFact(testData.getCarryWi2());

		assertFalse(wi1.getWiEcStateDispatch());
		assertFalse(wi1.getWiEcStateItvDispatch());
		assertFalse(wi2.getWiEcStateDispatch());
		assertFalse(wi2.getWiEcStateItvDispatch());

		WorkAssignment wa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1(), testData.getCarryWi2()), testData.getCarryChe());

		assertNotNull("WorkAssignment is null", wa);

		try {
			getControlDispatcher().dispatchPendingWorkAssignment(wa);
		} catch (BizViolation bv) {
			assertNull("testDispatchValidationSuccessForBothContainerInTwin fails because - ", bv);
		}

		WorkInstruction wi1Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1.getWiGkey());
		WorkInstruction wi2Fortest = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2.getWiGkey());

		// On a successful twin dispatch, only the ITV dispatch flag is set on each carry WI. The
		// general dispatch flag stays false.
		assertFalse(wi2Fortest.getWiEcStateDispatch());
		assertTrue(wi2Fortest.getWiEcStateItvDispatch());
		assertFalse(wi1Fortest.getWiEcStateDispatch());
		assertTrue(wi1Fortest.getWiEcStateItvDispatch());

		endHibernate();
	}

	/*
	 * Checks the "DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED" validation for ITV_RECEIVE and
	 * ITV_DELIVER of a vessel load.
	*/
	public void testDispatchValidationPbRangeNotAllocatedForVesselLoadWq() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadData.reset();

		// Carry work instruction setup with estimated move time 2 minute in the future
		loadData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 2));
		setWatersideDriveDataCacheForTesting();
		endHibernate();

		// Phase 1: Dispatching Vessel Load ITV_RECEIVE, which should pass validation, and completing the move.
		startHibernateAtYard1111();
		WorkAssignment itvReceiveWa = predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		// The validator is taken from the bean registry by name, so the test runs the same
		// validator chain that is configured for automation.
		CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		BizViolation violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), loadData.getCarryWi(), itvReceiveWa);
		assertNull("No violation expected for receiving vessel load", violation);
		// Completing the ASC-to-AGV load moves the same WI to its delivery step, so the next
		// predispatch yields ITV_DELIVER instead of another ITV_RECEIVE.
		loadData.completeAgvLoadedAtAsc(itvReceiveWa);
		endHibernate();

		// Phase 2: Dispatching Vessel Load (same WI) ITV_DELIVER. A violation is expected since
		// no PB range is allocated for the move.
		startHibernateAtYard1111();
		WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
		violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), loadData.getCarryWi(), itvDeliverWa);
		// For a load, the missing PB range is reported only on ITV_DELIVER. In the discharge test
		// below, it is reported only on ITV_RECEIVE.
		assertEquals("No error reported though PB range is not yet allocated for a load move", ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED, violation.getMessageKey());
		endHibernate();
	}

	/*
	 * Checks that ITV_DELIVER of an X-Ray move prior to a vessel load reports no
	 * "PB range not allocated" violation.
	*/
	public void testDispatchValidationPbRangeNotAllocatedForXrayMovePriorToVesselLoad() {
		final BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		sessionForYard1111().invokeRunnable(() -> {
			// The X-Ray position is needed for creating xray wi. Thus we are resetting test data here.
			testData.reset();
			setWatersideDriveDataCacheForTesting();
		}).throwIfError();

		final BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// AtomicLong carries the gkeys out of the lambda, which can only capture effectively final
		// locals. Phase 2 runs in a new session and rehydrates entities from these keys.
		AtomicLong xrayWiGkey = new AtomicLong();
		AtomicLong itvDeliverWaGkey = new AtomicLong();
		// Phase 1: Create X-Ray work instruction, complete its ITV_RECEIVE and predispatch ITV_DELIVER.
		sessionForYard1111().invokeRunnable(() -> {
			final LocPosition xrayPos = testData.getCarryWi().getWiToPosition();
			loadData.reset();
			WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();

			// Link the transfer queue to the QC's point of work and a work shift
			PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadData.getPutChe().getCheId(), ContextHelper.getThreadYard());
			// An 8-hour shift (28,800,000 ms) named "TEST" starting now, so the queue has a
			// current shift on the QC's point of work.
			WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift("TEST", pow,
					ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
			wq.updateWqFirstRelatedShift(workShift);
			wq.updateWqPow(pow);

			WorkInstruction carryWi = loadData.getCarryWi();
			// An estimated move time two hours ahead. This contrasts with the two-minute offset
			// used in the plain vessel load test.
			carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, DateUtils.addHours(ArgoUtils.timeNow(), 2));

			//Create a prior yard move WI to pick up the Unit at the Xray Location
			Double priorMoveNumber = carryWi.calculateNewWiMoveNumberPrev();
			WorkInstruction xrayWi = WorkInstruction.createWorkInstruction(carryWi.getWiUyv(), priorMoveNumber, wq, 1, xrayPos);
			assertNotNull("The X-Ray move could not be created", xrayWi);
			xrayWiGkey.set(xrayWi.getWiGkey());
			// Dispatch, arrival at the ASC and loading onto the AGV finish the X-ray ITV_RECEIVE.
			// The next predispatch of the X-ray WI then yields ITV_DELIVER.
			WorkAssignment itvReceiveWa = loadData.dispatchReplacementCarryWi(xrayWi);
			loadData.arriveAgvAtAscToLoad(itvReceiveWa);
			loadData.completeAscLoadContainerOnAgv(itvReceiveWa);

			assertNotNull("Expected no error, AGV should be dispatched for Xray Move", itvReceiveWa);
			assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
			WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(xrayWi), loadData.getCarryChe());
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
			itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());
		}).throwIfError();


		// Phase 2: Validating ITV_DELIVER for X-Ray. Even if PB is not allocated we are expecting no violation here.
		sessionForYard1111().invokeRunnable(() -> {
			// Entities are reloaded by gkey because objects from the phase 1 session are not
			// reused in this one.
			WorkInstruction xrayWi = WorkInstruction.hydrate(xrayWiGkey.get());
			WorkAssignment itvDeliverWa =  WorkAssignment.hydrate(itvDeliverWaGkey.get());

			CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
			BizViolation validationResult = compositeValidator.validateDispatch(new CompositeValidatorContext(), loadData.getCarryChe(), xrayWi, itvDeliverWa);
			assertNull("No violation should be reported", validationResult);
		}).throwIfError();
	}

	/*
	 * Checks the "DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED" validation for ITV_RECEIVE and
	 * ITV_DELIVER of a vessel discharge.
	 */
	public void testDispatchValidationPbRangeNotAllocatedForVesselDschWq() throws BizViolation {

		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dschData.reset();

		// Carry work instruction setup with estimated move time 2 minute in the future
		dschData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 2));
		setWatersideDriveDataCacheForTesting();
		endHibernate();

		// Phase 1: Dispatching Vessel Dsch ITV_RECEIVE, which should report the PB range violation,
		// and completing the move.
		startHibernateAtYard1111();
		WorkAssignment itvReceiveWa = predispatchCarryWis(Arrays.asList(dschData.getCarryWi()), dschData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
		CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		BizViolation violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), dschData.getCarryChe(), dschData.getCarryWi(), itvReceiveWa);
		// For a discharge, the PB range violation is expected at ITV_RECEIVE, before the AGV
		// reaches the quay crane.
		assertEquals("No error reported though PB range is not yet allocated for a dsch move", ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED, violation.getMessageKey());
		// The QC fetch is dispatched and completed onto the ITV before the AGV is marked laden.
		// The same carry WI then moves on to its ITV_DELIVER step.
		WorkAssignment fetchWa = dschData.dispatchQcMove();
		dschData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		dschData.completeAgvLoadedAtQc(itvReceiveWa);
		endHibernate();

		// Phase 2: Dispatching Vessel Dsch (same WI) ITV_DELIVER, which should pass validation.
		startHibernateAtYard1111();
		WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(dschData.getCarryWi()), dschData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
		violation = compositeValidator.validateDispatch(new CompositeValidatorContext(), dschData.getCarryChe(), dschData.getCarryWi(), itvDeliverWa);
		assertNull("No violation expected for delivering vessel discharge", violation);
		endHibernate();
	}

	public void testDispatchValidationPbRangeNotAllocatedForXrayMoveAfterVesselDsch() {
		final BasicXrayJobTestData xrayTestData = BasicXrayJobTestData.getTestData();
		sessionForYard1111().invokeRunnable(() -> {
			xrayTestData.reset();

			setWatersideDriveDataCacheForTesting();
		}).throwIfError();

		final BasicVesselDschOnAgvJobTestData vesselDschTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

		// Lambdas can only capture effectively final locals, so these holders carry the gkeys out
		// of one session and into the next, where they are hydrated again.
		final AtomicLong carryWiGkey = new AtomicLong();
		final AtomicLong itvDeliverWaGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			LocPosition xrayPos = xrayTestData.getCarryWi().getWiToPosition();

			vesselDschTestData.reset();

			// get the vessel discharge wi
			WorkInstruction carryWi = vesselDschTestData.getCarryWi();
			carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, ArgoUtils.timeNow());
			String agvId = vesselDschTestData.getCarryChe().getCheGkey().toString();
			WorkAssignment itvReceiveWa = getControlDispatcher().dispatch(agvId, carryWi);

			vesselDschTestData.arriveAgvAtAscToLoad(itvReceiveWa);
			vesselDschTestData.processAgvTravelToQcToLoad();

			// qc moves the container from the vessel onto the agv
			WorkAssignment fetchWa = vesselDschTestData.dispatchQcMove();
			vesselDschTestData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
			vesselDschTestData.completeAgvLoadedAtQc(itvReceiveWa);

			assertNotNull("Expected no error, AGV should be dispatced for the X-Ray Move", itvReceiveWa);
			assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());

			//Set the position of the wi to be from the xray buffer
			carryWi.updateWiPosition(xrayPos);

			//Now pre-dispatch the xray wi
			WorkAssignment itvDeliverWa = predispatchCarryWis(Arrays.asList(carryWi), vesselDschTestData.getCarryChe());
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
			carryWiGkey.set(carryWi.getWiGkey());
			itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction carryWi = WorkInstruction.hydrate(carryWiGkey.get());
			WorkAssignment itvDeliverWa = WorkAssignment.hydrate(itvDeliverWaGkey.get());

			// The full automation validator chain is run on the deliver assignment. A null result
			// means no validator, including the PB range check, rejects the X-ray move.
			CompositeDispatchValidator compositeValidator = (CompositeDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
			CompositeValidatorContext compositeValidatorContext = new CompositeValidatorContext();
			BizViolation bizViolation = compositeValidator.validateDispatch(compositeValidatorContext, vesselDschTestData.getCarryChe(), carryWi, itvDeliverWa);
			assertNull("No violation should be reported", bizViolation);

		}).throwIfError();
	}

	public void testBestAgvIsDispatchedToLaneWithTwinWi() throws BizViolation {
		DispatchValidatorTestDataWithThirdDisch inData = setupDoubleDeckingValidationTestDataWithThirdDischarge();
		LOGGER.debug("test data created");
		assertNotNull(inData);
		try {
			startHibernateAtYard1111();
			// The thread data source is set to AUTOMATION before any WI or WA is touched, so the
			// updates below are made under that source.
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

			WorkInstruction dischWi1 = WorkInstruction.hydrate(inData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(inData.getDischWi2Gkey());
			WorkInstruction dischWi3 = WorkInstruction.hydrate(inData.getDischWi3Gkey());

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			// All three WIs get transfer plans to this same TZ slot, which makes them compete for
			// the lane.
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

			//Fish out the Che
			Che agv1 = Che.hydrate(inData.getAgv1Gkey());
			Che agv2 = Che.hydrate(inData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi3, transferQueue, straddleTzPos1, false);

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			//Date to set after few min
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			//Now track next wi against this ITV WA
			dischWi2.updateWiItvWorkAssignment(itvWa);
			WorkAssignment itvWa3 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi3), agv2, dateAfter2Min);

			// Each scenario starts with a fresh context, so no state is left over from an earlier
			// validation.
			_compositeValidatorContext = new CompositeValidatorContext();
			// For each AGV the transfer claim validator runs before the precedence validator, and
			// both use the context just reset.
			runTransferClaimValidator((Long) inData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) inData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long) inData.getAgv1Gkey(), (Long) inData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);

			runTransferClaimValidator((Long) inData.getAgv2Gkey(), itvWa3.getWorkassignmentGkey(), (Long) inData.getDischWi3Gkey());
			BizViolation violation2 = runChePrecedenceValidator((Long) inData.getAgv2Gkey(), (Long) inData.getDischWi3Gkey(), itvWa3);
			// AGV2 must be rejected, because WI3 is ranked behind WIs that AGV1 already holds.
			assertViolation(violation2);

			//Now ensure that 2 WIs were reported in violation msg param
			String firstBizViolationParam = (String) violation2.getParms()[0];
			//Check number of Wis
			int totalWIsInBizViolationMsg = StringUtils.countMatches(firstBizViolationParam, "WorkInstruction");
			assertEquals("There should be two WIs reported in BizViolation param 1", 2, totalWIsInBizViolationMsg);


		} finally {
			endHibernate();
		}
	}


	public void testDispatchValidationForQcCheKind() throws BizViolation {
		final BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

		startHibernateAtYard1111();
		testData.reset();

		// Ending and restarting the session commits the reset before dispatch starts. The same
		// pattern separates the later phases.
		endHibernate();
		startHibernateAtYard1111();
		testData.dispatchCarryWi();

		testData.completeAscLoadContainerOnAgv(testData.getCarryWaFromWi());

		getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);

		endHibernate();

		startHibernateAtYard1111();
		Che putChe = testData.getPutChe();
		// The put CHE is set to IDLE so it can take the QC_MOVE assignment built below.
		putChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkInstruction workInstruction = testData.getCarryWi();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(workInstruction.getWiUyv().getUyvGkey(), workInstruction.getWiPosition());
		CheAssignment cheAssignment = new CheAssignment(testData.getPutChe().getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.QC_MOVE);

		try {
			// This dispatcher's validation accepts only QC CHEs. A BizViolation here means
			// validation ran for a non-QC CHE, or the dispatch itself failed.
			getControlDispatcher(true).dispatch(cheAssignment);
		} catch (BizViolation bv) {
			// This is only reached when a violation was thrown, and then it always fails with the
			// violation as its message.
			assertNull("testDispatchValidationForQcCheKind fails because ", bv);
		}

		endHibernate();
	}

	/** Verify that if ASC already processed/dispatched the one of CarryWi for "itv pickup" Wa for AGV,
	 *  user should be stop dispatching other CarryWi.
	 * @throws BizViolation
	 */
	public void testDispatchValidationManualDispatchOfAscCarryWiToAgv() throws BizViolation {

		// Dispatcher logging is raised to INFO so the validation outcome shows up in the test log.
		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");
		LogUtils.setLogLevel(ControlDispatcherPea.class, Level.INFO);
		startHibernateAtYard1111();

		BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();

		data.reset();
		Che che = ControlTestUtils.initAgvChe("AGV02");

		endHibernate();
		startHibernateAtYard1111();

		data.dispatchCarryWi();
		data.arriveAgvAtAscToLoad();

		endHibernate();
		startHibernateAtYard1111();

		// ASC lifts the container and arrives laden at the TZ
		WorkInstruction moveTo1stTz = data.getMoveTo1stTz();
		Date date = Calendar.getInstance().getTime();
		WorkAssignment ascWa = moveTo1stTz.getWiCheWorkAssignment();
		// The ASC lifting the container and arriving laden at the TZ counts as having already
		// taken the ITV pickup, so a manual AGV dispatch of this WI has to be refused.
		_ascTasks.processAscContainerLifted(ascWa, null, null, date);
		_ascTasks.processAscAtTzLaden(ascWa, date);

		endHibernate();
		startHibernateAtYard1111();

		try {
			WorkInstruction ascWi = getControlFinder().findOngoingAscWorkInstructionForUnit(data.getUfvGkey());
			assertNotNull("Asc WorkInstruction is null", ascWi);
			WorkAssignment waForAgv = ControlTestUtils.getControlDispatcher().dispatch(che.getCheGkey().toString(), ascWi);
			// Passes only if dispatch returns null without throwing. The expected path is the
			// BizViolation below.
			assertNull("WorkAssignment creation expected to fail, but was successfully created", waForAgv);
		} catch (BizViolation inBizViolation) {
			assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV, inBizViolation.getMessageKey());
		}
		endHibernate();

	}

	private static IControlDispatcher getControlDispatcher(boolean inSuppressValidation) {
		if (inSuppressValidation) {
			// When validation is suppressed, only QC CHEs pass. Any other CHE kind that reaches
			// validation raises a BizViolation, so a wrong CHE fails the test.
			return new ControlDispatcherPea() {
				@Override
				@Nullable
				public BizViolation performDispatchValidations(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) throws BizViolation {
					if (CheKindEnum.QC.equals(inChe.getCheKindEnum())) {
						return null;
					}
					throw BizViolation.create(BizFailure.create("dispatch validation is called for QC."));
				}
			};
		} else {
			return getControlDispatcher();
		}
	}

	public void testBestAgvIsDispatchedToLaneWithTwinWiBestAborted() throws BizViolation {
		DispatchValidatorTestDataWithThirdDisch inData = setupDoubleDeckingValidationTestDataWithThirdDischarge();
		LOGGER.debug("test data created");
		assertNotNull(inData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

			WorkInstruction dischWi1 = WorkInstruction.hydrate(inData.getDischWi1Gkey());
			WorkInstruction dischWi2 = WorkInstruction.hydrate(inData.getDischWi2Gkey());
			WorkInstruction dischWi3 = WorkInstruction.hydrate(inData.getDischWi3Gkey());

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

			//Fish out the Che
			Che agv1 = Che.hydrate(inData.getAgv1Gkey());
			Che agv2 = Che.hydrate(inData.getAgv2Gkey());

			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos1, false);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi3, transferQueue, straddleTzPos1, false);

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			//Date to set after few min
			Calendar calendar = Calendar.getInstance(getTestUserContextAtYrd1111().getTimeZone());
			calendar.add(Calendar.MINUTE, 2);
			Date dateAfter2Min = calendar.getTime();

			WorkAssignment itvWa = predispatchCarryWisWithJspDate(Arrays.asList(dischWi1), agv1, new Date());
			//Now track next wi against this ITV WA
			dischWi2.updateWiItvWorkAssignment(itvWa);
			WorkAssignment itvWa3 = predispatchCarryWisWithJspDate(Arrays.asList(dischWi3), agv2, dateAfter2Min);

			_compositeValidatorContext = new CompositeValidatorContext();
			//Abort the first WA
			getControlDispatcher().abortDispatch(itvWa, null, "ABORTED");
			runTransferClaimValidator((Long) inData.getAgv1Gkey(), itvWa.getWorkassignmentGkey(), (Long) inData.getDischWi1Gkey());
			BizViolation violation1 = runChePrecedenceValidator((Long) inData.getAgv1Gkey(), (Long) inData.getDischWi1Gkey(), itvWa);
			assertNoViolation(violation1);

			runTransferClaimValidator((Long) inData.getAgv2Gkey(), itvWa3.getWorkassignmentGkey(), (Long) inData.getDischWi3Gkey());
			//We'd be able to assign this WI further as there is no WA for Prior WI
			BizViolation violation2 = runChePrecedenceValidator((Long) inData.getAgv2Gkey(), (Long) inData.getDischWi3Gkey(), itvWa3);
			// Unlike the non-aborted case, AGV2 may now take WI3.
			assertNoViolation(violation2);

		} finally {
			endHibernate();
		}
	}

	/**
	 * Verify that if user tries manual dispatch even after auto suspension for an ASC, driver is allowed to perform assigned moves for that ASC.
	 *
	 * @throws BizViolation
	 *
	 */
	public void testManualDispatchOfAscForSuspendAutoDispatch() throws BizViolation {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		data.reset();
		startHibernateAtYard1111();
		WorkAssignment itvWa = data.dispatchCarryWi();

		data.processAgvTravelToQcToLoad();

		WorkAssignment fetchWa = data.dispatchQcMove();
		data.completeQcMoveCtrFromVesselToItv(fetchWa, true);

		data.completeAgvLoadedAtQc(itvWa);

		endHibernate();
		startHibernateAtYard1111();
		// A replacement carry WI is dispatched for the laden unit. The put CHE is then dispatched
		// by hand against it.
		data.dispatchReplacementCarryWi(data.getCarryWi());

		endHibernate();
		startHibernateAtYard1111();

		try {
			WorkAssignment dispatchWa = getControlDispatcher().dispatch(data.getPutChe().getCheGkey().toString(), data.getCarryWi());
			assertNotNull("WorkAssignemnt is not created....", dispatchWa);
		} catch (BizViolation inBizViolation) {
			// Only NO_VALID_WI_FOUND_TO_DISPATCH fails the test. Any other violation is swallowed.
			if (ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH.equals(inBizViolation.getMessageKey())) {
				assertFalse("Exception occurred while manually dispatching for the auto suspend ASC ...", ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH.equals(inBizViolation.getMessageKey()));
			}
		} finally {
			endHibernate();
		}
	}

	public void testTransferTypeConflictValidationForAgvDispatch() throws BizViolation {
		changeModelForYard1111("725591");

		final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			ControlTestUtils.setupRacks(testData.getOrigin1AscBlockTzName());
			ContextHelper.getThreadYardKey();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment itvWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi1()), testData.getCarryChe());
			itvWa.getWorkassignmentGkey();

			// Both units require direct transfer, while WI1 is planned to a rack below. That
			// mismatch is what the conflict check must report.
			testData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			testData.getUfv2().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);


		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Update Transfer Plan for wi1
			YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(testData.getOrigin1AscBlockTzName());
			assertNotNull("Should setup racks for TZ", rackStack);
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			LocPosition rackPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);

			// WI1 is replanned into a rack stack. The true flag is the only difference from the
			// transfer plans made in the double-decking tests.
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi1(), transferQueue, rackPosition, true);
		});

		sessionForYard1111().invokeRunnable(() -> {
			BizViolation violation = runTransferTypeConflictValidator(testData.getCarryChe(), testData.getCarryWi1Gkey(), testData.getCarryWaGkey());
			// The violation must be the origin transfer-type conflict, not some other rejection.
			assertEquals("Transfer type conflict error not reported - container is planned to Rack but scheduler prefers Direct"
					, ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN, violation.getMessageKey());

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The unit is offered with the asynchronous transfer type, which conflicts with the
			// direct stowage set above.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyv1Gkey(), testData.getCarryWi1().getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
			WorkAssignment itvWa = getAutoControlDispatcher().dispatch(Arrays.asList(cheUnitAssignment), testData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, testData.getCarryWaGkey());
			// A null return confirms the auto dispatcher refuses the ITV_RECEIVE assignment when
			// transfer types conflict.
			assertNull("Expected the ITV_RECEIVE WA should not be dispatched ", itvWa);
		});

	}
	/**
	 * Kept in a field because the lambdas below cannot assign a local variable. It is set in the
	 * first session of a test and read in the later ones.
	 */
	private BasicInterBlockJobTestData _basicInterBlockJobTestData;


	/**
	 * Dispatches twinned loads to an AGV, loads both containers on it at the ASC and
	 * validates that no transfer type conflict is reported for the carry WI.
	 *
	 * @throws com.talbero.framework.util.BizViolation
	 */
	public void testTransferTypeConflictValidationForAgvDispatchToQc() throws BizViolation {

		//Arrange
		//instantiate hibernateApi
		startHibernateAtYard1111();

		// Declared outside the try so the later sessions of this test can keep using the same test
		// data.
		BasicVesselTwinLoadJobTestData testData;
		try {
			testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
			ControlTestUtils.purgeAllAgvs();

			//This is done for testing Agv-Asc-Qc sequence
			testData.reset();

			//twinned dispatch
			testData.getCarryWi1().updateWiTwinIntendedPut(true);
			// Dispatch orders 1 and 2 set the sequence of the two twinned carry WIs on the AGV.
			// Both are flagged as an intended twin put.
			testData.getCarryWi1().updateWiItvDispatchOrder(1L);

			testData.getCarryWi2().updateWiTwinIntendedPut(true);
			testData.getCarryWi2().updateWiItvDispatchOrder(2L);

			//change door direction of Carry wi2 to AFT
			testData.getCarryWi2().setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.AFT);


			//dispatch the twinned loads to Carry Agv
			WorkAssignment agvWa1 = testData.dispatchFirstTwinnedCarryWi();

			//mark the agv at tz for loads
			testData.arriveAgvToAscToLoad();

			assertNotNull("The Agv should have been dispatched", agvWa1);
			// After arriving at the ASC for loads, the carry CHE must be waiting to collect; the
			// later load steps depend on this state.
			assertTrue("The Agv should already be at Tz to collect", CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(testData.getCarryChe().getCheJobStepStateEnum()));

		} finally {
			endHibernate();
		}

		//re-instantiate hibernate so that the CarryWi2 is re-read from the DB
		startHibernateAtYard1111();

		try {

			//ARRANGE : Now get other twin wi
			WorkInstruction agvWi2 = testData.getCarryWi2();

			// Looks up the WI for the second twin's unit and position. The assert below requires
			// the existing carryWi2 to be returned, not a new WI.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
			WorkInstruction agvWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, testData.getCarryChe());

			assertEquals("The AGV second dispatchable wi should be the same as carryWi2", agvWi2.getWiGkey(), agvWi.getWiGkey());

		} finally {
			endHibernate();
		}

		//instantiate hibernate
		startHibernateAtYard1111();
		try {
			//ACT : mark the first twin wi done at ASC
			testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());

			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			// Reports the first twin as loaded on the AGV at the ASC, using the current time as
			// the commands-updated time.
			_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

			endHibernate();
		} finally {
			endHibernate();
		}


		//instantiate hibernate
		startHibernateAtYard1111();

		try {
			//Mark second carry as dispatched
			testData.dispatchSecondTwinnedCarryWi();

			//mark the second twin wi done at ASC
			testData.performAscMove(testData.getUyv2(), testData.getFetchChe2());

			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			// The same loaded-at-ASC processing runs again, now with both containers on the AGV.
			_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

			endHibernate();
		} finally {
			endHibernate();
		}


		//instantiate hibernate
		startHibernateAtYard1111();

		// Validates the first carry WI against the carry WA once both twins are loaded. No
		// transfer type conflict is expected.
		BizViolation violation = runTransferTypeConflictValidator(testData.getCarryChe(), testData.getCarryWi1Gkey(), testData.getCarryWaGkey());

		assertNoViolation(violation);

		//we do not need to flush at the end
		endHibernate();

	}

	/**
	 * Create a tz and create racks and TP. Dispatch the target wi to squirrel.
	 * Then create transfer planning wi and reserve room for it in rack.
	 * Dispatch the transfer wi to ASC.
	 * When confirming the ASC dispatch, the user should get a warning that
	 * transfer type conflict exist as the scheduler is requesting a rack
	 * location and the preferred type on the container is direct.
	 *
	 * @throws BizViolation
	 */
	public void testTransferTypeConflictValidationForAscDispatch() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("725592");

		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		//create racks for TZ to be used for transfer tasks
		ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

		ContextHelper.getThreadYardKey();
		endHibernate();


		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		// The carry WI is pre-dispatched before the container's stowage type is set to direct. The
		// transfer plan created in the next session then meets that preference.
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		// Commits the direct-transfer preference before the rack transfer plan is created.
		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		// The transfer plan starts from the rack stack found in the TZ block, so the planned
		// transfer type is rack. This conflicts with the direct preference.
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);
		assertNotNull("Transfer WI not created", ascWi);
		// Only the gkey is kept, because the validator runs in a later session where this entity
		// is no longer attached.
		Long ascWiGkey = ascWi.getWiGkey();

		// Flush so the new transfer WI is written before the ASC pre-dispatch runs against it.
		_hibernateApi.flush();
		//Pre dispatch the transfer wi to ASC
		WorkAssignment fetchWa = preDispatchFetchWi(ascWi, loadData.getFetchChe1());
		assertNotNull("Asc work assignment not pre-dispatched", fetchWa);

		Long fetchWaGkey = fetchWa.getWorkassignmentGkey();

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		// Validated against the fetch CHE and its WA. The scheduler asks for a rack location while
		// the container prefers direct, so the origin conflict key is expected.
		BizViolation violation = runTransferTypeConflictValidator(loadData.getFetchChe1(), ascWiGkey, fetchWaGkey);

		assertEquals("Transfer type conflict error not reported - container is planned to Rack but scheduler prefers Direct",
				ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN, violation.getMessageKey());

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Create a tz and create racks and TP. Reserve rack room for target wi pick and delivery.
	 * Move the target container from TZ to rack. Now dispatch AGV for this move. Since the
	 * container is on rack, and there won't be other alternative, we do allow the AGV to be dispatched.
	 * @throws BizViolation
	 */
	public void testTransferTypeConflictForContainerAlreadyOnRack() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("725593");

		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		// Racks are set up in two sections of the TZ block, one for the pick and one for the
		// delivery of the target container.
		setupRacksInSection(loadData.getOrigin1AscBlockTzName(), 21L);
		setupRacksInSection(loadData.getOrigin1AscBlockTzName(), 22L);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);
		assertNotNull("Transfer WI not created", ascWi);

		_hibernateApi.flush();
		//Pre dispatch the transfer wi to ASC
		WorkAssignment fetchWa = preDispatchFetchWi(ascWi, loadData.getFetchChe1());
		assertNotNull("Asc work assignment not pre-dispatched", fetchWa);

		endHibernate();

		startHibernateAtYard1111();
		// The ASC move puts the container on the rack before any carry dispatch. Because of this,
		// the later conflict must be tolerated.
		loadData.performAscMove(loadData.getUyv1(), loadData.getFetchChe1());

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		// Gkey kept for the validator, which runs in a new session.
		Long carrayWaGkey = itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//validate the dispatch
		BizViolation violation = runUnladenDispatchValidator((Long) loadData.getCarryCheGkey(), carrayWaGkey, (Long) loadData.getCarryWi1Gkey());

		// A container already on a rack has no other transfer option, so the unladen dispatch is
		// accepted even though the direct preference is broken.
		assertNull("As container has already been moved to rack, Agv dispatch should NOT fail though the actual transfer type conflicts preferred type", violation);

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Create a tz and create racks and TP. Dispatch the target wi to squirrel.
	 * Then create transfer planning wi and reserve room for it in rack.
	 * Temp block all the non-rack TPs. Since the TZ has no usable TP of the preferred type,
	 * no transfer type conflict is reported.
	 *
	 * @throws BizViolation
	 */
	public void testNoTransferTypeConflictValidationForAgvDispatch() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("737582");
		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		//create racks for TZ to be used for transfer tasks
		ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);

		// Temp-blocks every non-rack stack owned by the TZ block. Only racks stay usable, so no TP
		// of the preferred direct type is left.
		StackBlock tzBlock = StackBlock.findStackBlock(loadData.getOrigin1AscBlockTzName());
		List<YardStack> tpStacks = YardStack.findYardStacksOwnedByBlock(tzBlock.getAbnGkey());
		for (YardStack stack : tpStacks) {
			if (!stack.isRack()) {
				// The test name is used as the block reason.
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "testNoTransferTypeConflictValidationForAgvDispatch");
			}
		}

		endHibernate();
		//instantiate hibernate
		startHibernateAtYard1111();

		BizViolation violation = runTransferTypeConflictValidator(loadData.getCarryChe(), loadData.getCarryWi1Gkey(), loadData.getCarryWaGkey());

		// The validator reports a conflict only when a TP of the preferred type could actually be
		// used.
		assertNull("Though preferred type is violated, should not report transfer type conflict error as the TZ has no TPs of preferred type", violation);

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Dispatch a vessel load move to an AGV with null estimatedMoveTime on the WI; the dispatch should fail.
	 */
	public void testAgvDispatchValidationErrorForMoveTime() throws BizViolation {

		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");

		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

		testData.reset();
		// The missing estimated move time is what the dispatch validation must reject.
		testData.getCarryWi().setEstimatedMoveTime(null);

		endHibernate();

		startHibernateAtYard1111();

		boolean isBizViolation = false;
		// Pre-dispatch still succeeds without a move time. The check only runs when the pending WA
		// is dispatched.
		WorkAssignment pendingWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi()), testData.getCarryChe());
		//assert WorkAssignment
		assertNotNull("WorkAssignment is null", pendingWa);
		assertTrue("ITV_RECEIVE WA should be in PENDING_DISPATCH", WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));

		try {
			//act
			getControlDispatcher().dispatchPendingWorkAssignment(pendingWa).getWorkassignmentGkey();
			// fail throws an assertion error, not a BizViolation, so the catch below does not
			// swallow it.
			fail("BizViolation was expected in the last call");
		} catch (BizViolation bv) {
			//assert
			assertTrue("Error key not found ", bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME));
			// The expected text must match the localized message exactly, including the carry CHE
			// name.
			String localMsg = "Cannot dispatch " + testData.getCarryCheName() + ", Load/Discharge moves requires estimated move time";
			assertTrue("Error Message is not correct ", bv.getLocalizedMessage().equals(localMsg));
			isBizViolation = true;
		}

		assertTrue("No BizViolation", isBizViolation);

		endHibernate();
	}
	/**
	 * Dispatch a vessel load move to an automated ITV with null estimatedMoveTime on the WI; the dispatch should fail.
	 */
	public void testAutoTruckDispatchValidationErrorForMoveTime() throws BizViolation {

		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");

		// Setup runs in its own session and returns the data, so the next session works on
		// committed state.
		BasicVesselLoadJobTestData testData = (BasicVesselLoadJobTestData) sessionForYard1111().invokeCallable(() -> {

			BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

			data.reset();
			data.getCarryWi().setEstimatedMoveTime(null);
			// The carry CHE is made an automated ITV, so the same move-time rule is checked for
			// automated trucks.
			data.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			data.getCarryChe().setCheIsAutomated(true);

			return data;
		}).getResult();

		sessionForYard1111().invokeRunnable(() -> {

			boolean isBizViolation = false;
			WorkAssignment pendingWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi()), testData.getCarryChe());
			//assert WorkAssignment
			assertNotNull("WorkAssignment is null", pendingWa);
			assertTrue("ITV_RECEIVE WA should be in PENDING_DISPATCH", WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));

			try {
				//act
				getControlDispatcher().dispatchPendingWorkAssignment(pendingWa).getWorkassignmentGkey();
				fail("BizViolation was expected in the last call");
			} catch (BizViolation bv) {
				//assert
				assertTrue("Error key not found ", bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME));
				String localMsg = "Cannot dispatch " + testData.getCarryCheName() + ", Load/Discharge moves requires estimated move time";
				assertTrue("Error Message is not correct ", bv.getLocalizedMessage().equals(localMsg));
				isBizViolation = true;
			}

			assertTrue("No BizViolation", isBizViolation);
		}).throwIfError();
	}

	/**
	 * Test to ensure unladen dispatch (outbound) is rejected when the dispatched from pos is tempblocked
	 *
	 * @throws BizViolation
	 */
	public void testDispatchValidationForUnladenAgvDispatchedFromPosTempBlocked() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			Yard yard = ContextHelper.getThreadYard();
			assertNotNull(yard);

			LocPosition fromPosition = _basicInterBlockJobTestData.getCarryWi().getWiFromPosition();
			assertNotNull(fromPosition);

			// Blocks the stack at the carry WI's from position. An unladen dispatch must then be
			// rejected because it would collect from there.
			StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//UnladenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _unladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertEquals("Expected Error message ", ControlPropertyKeys.DISPATCH_VALIDATE_FROM_POSITION_BLOCKED, bv.getMessageKey());
		}).throwIfError();
	}

	/**
	 * Test to ensure unladen dispatch (outbound) is rejected when the dispatched from pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForUnladenAutoTruckDispatchedFromPosTempBlocked() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
			// Same scenario as the AGV test above, with the carry CHE turned into an automated
			// ITV.
			_basicInterBlockJobTestData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			_basicInterBlockJobTestData.getCarryChe().setCheIsAutomated(true);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			Yard yard = ContextHelper.getThreadYard();
			assertNotNull(yard);

			LocPosition fromPosition = _basicInterBlockJobTestData.getCarryWi().getWiFromPosition();
			assertNotNull(fromPosition);

			StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//UnladenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _unladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertEquals("Expected Error message ", ControlPropertyKeys.DISPATCH_VALIDATE_FROM_POSITION_BLOCKED, bv.getMessageKey());
		}).throwIfError();
	}
	/**
	 * Test to ensure laden dispatch (inbound) is restricted when TO pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForLadenAgvDispatchedToTempBlockedTP() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			_basicInterBlockJobTestData.dispatchCarryWi();
			_basicInterBlockJobTestData.arriveAgvAtAscToLoad();
			_basicInterBlockJobTestData.completeAscLoadContainerOnAgv();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The laden dispatch must succeed before any blocking. This shows that the later
			// violation comes only from the blocked TO position.
			WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(_basicInterBlockJobTestData.getCarryWaFromWi(), true);
			//Assert
			assertNotNull(newWorkAssignment);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Yard yard = ContextHelper.getThreadYard();

			assertNotNull(yard);

			LocPosition toPosition = _basicInterBlockJobTestData.getCarryWi().getWiToPosition();
			assertNotNull(toPosition);

			// The TO position is blocked only after the laden dispatch, so the validator sees a
			// laden CHE heading to a blocked TP.
			StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//LadenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _ladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_TO_POSITION_BLOCKED);
		}).throwIfError();
	}
	/**
	 * Test to ensure laden dispatch (inbound) is restricted when TO pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForLadenAutoTruckDispatchedToTempBlockedTp() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
			// Same laden scenario with the carry CHE turned into an automated ITV.
			_basicInterBlockJobTestData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			_basicInterBlockJobTestData.getCarryChe().setCheIsAutomated(true);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			_basicInterBlockJobTestData.dispatchCarryWi();
			_basicInterBlockJobTestData.arriveAgvAtAscToLoad();
			_basicInterBlockJobTestData.completeAscLoadContainerOnAgv();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(_basicInterBlockJobTestData.getCarryWaFromWi(), true);
			//Assert
			assertNotNull(newWorkAssignment);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Yard yard = ContextHelper.getThreadYard();

			assertNotNull(yard);

			LocPosition toPosition = _basicInterBlockJobTestData.getCarryWi().getWiToPosition();
			assertNotNull(toPosition);

			StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//LadenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _ladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_TO_POSITION_BLOCKED);
		}).throwIfError();
	}
    private TlsInterblockJobTestData _tlsInterblockJobTestData;

    /*
        1. Marks the stack at the carry WI's destination as temp blocked and validates the unladen dispatch.
        The unladen dispatch is expected to pass without a violation.

     */
    public void testDispatchValidationForUnladenAshDispatchedToTempBlockedTP() throws BizViolation {
        // Each step runs in its own session through invokeRunnable. throwIfError turns a failure
        // inside the runnable into a test failure.
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData = TlsInterblockJobTestData.getTestData();
            _tlsInterblockJobTestData.reset();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard = ContextHelper.getThreadYard();
            assertNotNull(yard);
            LocPosition toPosition = _tlsInterblockJobTestData.getCarryWi().getWiToPosition();
            assertNotNull(toPosition);
            // The destination bin is blocked before any dispatch. The unladen validator must still
            // allow the CHE to set off toward it.
            StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _unladenDispatchValidator.validateDispatch(_tlsInterblockJobTestData.getCarryChe(), _tlsInterblockJobTestData.getCarryWi());
            assertNull(bv);
        }).throwIfError();
    }

    /*
        2. Marks the stack at the carry WI's origin as temp blocked after the container is loaded and validates the laden dispatch.
        So, drop off operation should not fail for a blocked location.

     */
    public void testDispatchValidationForLadenAshDispatchedFromTempBlockedTP() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData = TlsInterblockJobTestData.getTestData();
            _tlsInterblockJobTestData.reset();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            // start the carry CHE at the origin transfer zone position
            String originTzName = _tlsInterblockJobTestData.getOriginTzPosition();
            // The carry CHE is placed at the origin transfer zone so the dispatch and load steps
            // start from there.
            LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);
            _tlsInterblockJobTestData.getCarryChe().setCheLastKnownLocPos(originPos);
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData.dispatchCarryWi();
            _tlsInterblockJobTestData.arriveAgvAtAscToLoad();
            _tlsInterblockJobTestData.completeAscLoadContainerOnAgv();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard = ContextHelper.getThreadYard();
            assertNotNull(yard);
            LocPosition fromPosition = _tlsInterblockJobTestData.getCarryWi().getWiFromPosition();
            assertNotNull(fromPosition);
            // The origin is blocked only after the container is on the AGV. That way the load
            // itself is unaffected, and only the laden dispatch away from a blocked bin is
            // checked.
            StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");

        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _ladenDispatchValidator.validateDispatch(_tlsInterblockJobTestData.getCarryChe(), _tlsInterblockJobTestData.getCarryWi());
            // Only the message text is checked. Any violation is accepted as long as it is not
            // about a blocked destination.
            assertFalse(bv.getMessage().contains("destination location"));
            assertFalse(bv.getMessage().contains("blocked"));
        }).throwIfError();
    }

    public void testAshDispatchForInvalidDoorDirections() throws BizViolation {
        changeModelForYard1111("774561");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        // start testing by changing planned door direction to unknown and current one to forward ...
        // These dispatches are not valid
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN);
        // Flushed so the validator reads the updated door directions rather than the earlier ones.
        _hibernateApi.flush();
        // A single predispatch is done. The same work assignment is reused for every door
        // direction combination below.
        WorkAssignment unladenWa = predispatchCarryWis(Arrays.asList(new WorkInstruction[]{interBlockJobTestData.getCarryWi()}), interBlockJobTestData.getCarryChe());
        assertNotNull(unladenWa);

        BizViolation violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid planned door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID));

        // A planned direction of ANY is rejected just like UNKNOWN.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.ANY);
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid planned door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID));

        // With the arguments swapped, the current direction is now invalid, so the expected key
        // changes to the current-door error.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid current door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID));

        // A current direction of ANY is rejected just like UNKNOWN.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.ANY, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid current door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID));

        // Only when both directions are concrete and equal does the dispatch pass.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    public void testNoDvFailForInvalidDoorForCtrOnVessel() throws BizViolation {
        changeModelForYard1111("813711");
        TlsVesselDischargeJobTestData dischargeJobTestData = TlsVesselDischargeJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        dischargeJobTestData.reset();

        // A -> An ASH should not realize a DV error for container that it is not carrying as its planned location is VESSEl
        // B -> Since UNKNOWN is not being validated for curr location, as it will be same as the true location for planned vessel moves
        // So this validation will just run with out any DV error
        dischargeJobTestData.updateDoorDirections(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        WorkAssignment unladenWa = predispatchCarryWis(Arrays.asList(new WorkInstruction[]{dischargeJobTestData.getCarryWi()}), dischargeJobTestData.getCarryChe());
        assertNotNull(unladenWa);

        BizViolation violation = runUnladenDispatchValidator((Long) dischargeJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) dischargeJobTestData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    /**
     * Setup: a transfer plan puts the container on tier B of W09A01 with nothing planned below it.
     * An outbound dispatch of the fetch CHE must therefore report that the container would float
     * in the transfer zone.
     */
    public void testAscOutboundDispatchForFloatingCtr() throws BizViolation {
        changeModelForYard1111("807751");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create a floater (SETUP)
        LocPosition tier2Pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W09A01.B", null, EquipBasicLengthEnum.BASIC40, true);

        WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(interBlockJobTestData.getCarryWi(),
                transferQueue,
                tier2Pos,
                true);
        assertNotNull("Null transfer WI", transferWi);


        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getFetchChe(), transferWi);
        assertTrue("Asc should not be dispatched for an outbound move as the container would float in TZ",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ));
        endHibernate();
    }

    public void testRtgOutboundDispatchForFloatingCtr() throws BizViolation {
        initiateTestRtgOutboundDispatchForFloatingCtr(CheKindEnum.RTG);
    }

    public void testRmgOutboundDispatchForFloatingCtr() throws BizViolation {
        initiateTestRtgOutboundDispatchForFloatingCtr(CheKindEnum.RMG);
    }

    /**
     * The fetch CHE is switched to the given kind and marked automated. RTG and RMG are expected
     * to raise the same ASC floating-container key as an ASC.
     */
    private void initiateTestRtgOutboundDispatchForFloatingCtr(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        changeModelForYard1111("807751");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create a floater (SETUP)
        LocPosition tier2Pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W09A01.B", null, EquipBasicLengthEnum.BASIC40, true);


        WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(interBlockJobTestData.getCarryWi(),
                transferQueue,
                tier2Pos,
                true);
        assertNotNull("Null transfer WI", transferWi);

        Che yardCrane = interBlockJobTestData.getFetchChe();
        yardCrane.updateCheKindEnum(inCheKindEnum);
        yardCrane.setCheIsAutomated(true);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(yardCrane, transferWi);
        assertTrue("RTG should not be dispatched for an outbound move as the container would float in TZ",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ));
        endHibernate();
    }


    /**
     * The unit on tier B is created first so that it sits on top of the tier A unit. The move is
     * then planned for the lower unit, which is therefore over stowed.
     */
    public void testAshDispatchForOverStowedCtr() throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        // creating inblock plan to create an over stow in TZ (SETUP)
        ControlTestUtils.createUnitInYard("KRKW8077524","4200","W09A01.B");
        UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534","4200","W09A01.A");

        // Plan the move of the lower unit to the TZ position
        WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                interBlockJobTestData.getDestinationTzPosition());
        assertNotNull("Null WI", workInstruction);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getCarryChe(), workInstruction);
        assertTrue("ASH should not be dispatched for outbound move as there is an another container over stowed on it",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASH_CONTAINER_OVER_STOWED_IN_TZ));
        endHibernate();
    }

    /**
     * Same over stow setup in W10A01. Here the lower unit is planned inbound through the transfer
     * queue at the put CHE's point of work, so the put CHE must be refused.
     */
    public void testAscInboundDispatchForOverStowedCtr() throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create an over stow in TZ (SETUP)
        ControlTestUtils.createUnitInYard("KRKW8077524","4200","W10A01.B");
        UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534","4200","W10A01.A");
        WorkInstruction transferWi = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                interBlockJobTestData.getDestination(), transferQueue,
                interBlockJobTestData.getPutChe().getChePointOfWork());
        assertNotNull("Null transfer WI", transferWi);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getPutChe(), transferWi);
        assertTrue("Asc should not be dispatched for an inbound move as there is an another container over stowed on it",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ));
        endHibernate();
    }

    public void testRtgInboundDispatchForOverStowedCtr() throws BizViolation {
        initiateTestInboundDispatchForOverStowedCtr(CheKindEnum.RTG);
    }

    public void testRmgInboundDispatchForOverStowedCtr() throws BizViolation {
        initiateTestInboundDispatchForOverStowedCtr(CheKindEnum.RMG);
    }

    /**
     * The put CHE is switched to the given kind and marked automated. The expected key is still
     * the ASC inbound over stow key.
     */
    private void initiateTestInboundDispatchForOverStowedCtr(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // The finally block ends the session even when an assertion fails.
        try {
            // Need to reset test data after starting the transaction
            interBlockJobTestData.reset();

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            // creating inblock plan to create an over stow in TZ (SETUP)
            ControlTestUtils.createUnitInYard("KRKW8077524", "4200", "W10A01.B");
            UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534", "4200", "W10A01.A");
            WorkInstruction transferWi = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                    interBlockJobTestData.getDestination(), transferQueue,
                    interBlockJobTestData.getPutChe().getChePointOfWork());
            assertNotNull("Null transfer WI", transferWi);

            Che yardCrane = interBlockJobTestData.getPutChe();
            yardCrane.updateCheKindEnum(inCheKindEnum);
            yardCrane.setCheIsAutomated(true);

            BizViolation violation = _unladenDispatchValidator.validateDispatch(yardCrane, transferWi);
            assertTrue("RTG / RMG should not be dispatched for an inbound move as there is an another container over stowed on it",
                       assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ));
        } finally {
            endHibernate();
        }
    }

    public void testDvFailureErrorWhenTransferInDispatchedEarlier() throws BizViolation {
        AscTestUtils.setLogsMoreVerbose();
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        startHibernateAtYard1111();

        testData.reset();
        StackBlock ascBlock = StackBlock.findStackBlock(testData.getDestinationAscBlockName());
        assertNotNull(ascBlock);

        // The session is ended and restarted right after the reset, so the dispatch steps below
        // run in a fresh session.
        endHibernate();
        startHibernateAtYard1111();

        testData.dispatchCarryWi();
        testData.processAgvTravelToQcToLoad();

        WorkAssignment fetchWa = testData.initiateQcMove();
        testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
        testData.completeAgvLoadedAtQc();

        // attempting a laden ITV dispatch
        WorkAssignment ladenWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
        assertNotNull(ladenWa);
        // The live positionable cache is rebuilt before the session ends, so the ASC scheduler run
        // below sees the AGV's current position.
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
        endHibernate();

        // Running an asc scheduling to assign an itv work assignment to the asc
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlock.getPrimaryKey());
        startHibernateAtYard1111();

        // clear the carry WI's ITV work assignment and attach the ASC work assignment to the next work instruction
        testData.getCarryWi().updateWiItvWorkAssignment(null);
        WorkInstruction ascWi = testData.getCarryWi().getNextWorkInstruction();
        assertNotNull(ascWi);

        WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(testData.getPutChe(), WaMovePurposeEnum.TRANSFER_IN);
        assertNotNull(ascWa);

        ascWi.updateWiCheWorkAssignment(ascWa);
        endHibernate();

        // Now to simulate no AHT is dispatched for move on ASC, dispatching the unladen wi for asc wi.
        startHibernateAtYard1111();
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());

        // The WI is looked up again in the new session instead of reusing the object loaded in the
        // session that has ended.
        ascWi = testData.getCarryWi().getNextWorkInstruction();
        BizViolation ascDispatchViolation = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), ascWi);

        assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_AGV_NOT_DISPATCHED_FOR_INBOUND_MOVE, ascDispatchViolation.getMessageKey());
        // The gkey goes through %,d, so it is printed with grouping separators. For example,
        // 1234567 becomes "GKEY=1,234,567" in an English locale. The expected text must match the
        // validator's localized message exactly.
        String localMsg = String.format("Cannot dispatch Che[GKEY=%,d: Name=" + testData.getPutCheName()
                                                + "] until an AHT has been dispatched for Work Instruction[GKEY="
                                                + ascWi.getPrimaryKey() + ":Unit=" + testData.getUnitId()
                                                + ":From=" + ascWi.getWiFromPosition().toString()
                                                + ", To=" + ascWi.getWiToPosition().toString() + "]", testData.getPutCheGkey());

        assertEquals("Error Message is not correct ", localMsg, ascDispatchViolation.getLocalizedMessage());
    }

    public void testDvFailureErrorForValidationOnCheMaxWeightAsh() throws BizViolation {
        startHibernateAtYard1111();
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        interBlockJobTestData.reset();
        // The unit weight is raised above the CHE maximum configured by the weight limit settings
        // below.
        interBlockJobTestData.getUfv().getUfvUnit().updateGoodsAndCtrWtKg(34001d);

        // The facts are built while the session is open. Validation runs after the session has
        // ended.
        ICheFact che = new CheFact(interBlockJobTestData.getCarryChe());
        IWorkInstructionFact wi = new WorkInstructionFact(interBlockJobTestData.getCarryWi());
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

        endHibernate();

        BizViolation bv = validateDispatch(_unladenDispatchValidator, che, wi);
        assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT);
    }

    /**
     * Worked numbers: 30000 + 45000 = 75000 kg carried as a twin must exceed the CHE maximum.
     * Carried as a single, 30000 kg alone must pass.
     */
    public void testDispatchSingleAsTwinCarryExceedsMaxWeightAllowance() throws BizViolation {

        CheFact che = new CheFact(_agv3);
        MockWorkInstruction twinWi = new MockWorkInstruction();
        twinWi.setUfvGrossWeight(45000d);

        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setUfvGrossWeight(30000d);

        wi.setTwinIntendedCarry(true);
        wi.setTwinWi(twinWi);

        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

        // Purging first lets createUnitInYard reuse the same unit ids when the test runs again.
        ControlTestUtils.purgeUnit("DDVL0000001");
        // The real units get the same weights as the mocks, so the weight check reads 30000 and
        // 45000 kg whichever source it uses.
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("DDVL0000001", "2200", "AD0251.1");
        uyv1.getUyvUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);
        wi.setUyv(uyv1);

        ControlTestUtils.purgeUnit("DDVL0000002");
        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("DDVL0000002", "2200", "AD0271.1");
        uyv2.getUyvUfv().getUfvUnit().updateGoodsAndCtrWtKg(45000d);
        twinWi.setUyv(uyv2);

        endHibernate();

        // Validation runs after the session ends, against the mocks that now hold the created
        // units.
        validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT);
        wi.setTwinIntendedCarry(false);
        validateUnladenDispatchSuccess(che, wi);
    }

    /**
     * Worked numbers: a 30000 - 20000 = 10000 kg difference exceeds the 5000 kg twin allowance, so
     * the twin dispatch fails. With twin carry off, no difference is checked and the dispatch
     * passes.
     */
    public void testDispatchSingleAsTwinCarryExceedsWeightDiffAllowance() throws BizViolation {
        MockChe che = new MockChe(_agv3);
        che.setCheTwinDiffWgtAllowanceKg(5000d);

        MockWorkInstruction twinWi = new MockWorkInstruction();
        twinWi.setUfvGrossWeight(30000d);

        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setUfvGrossWeight(20000d);
        wi.setTwinIntendedCarry(true);
        wi.setTwinWi(twinWi);

        validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE);
        wi.setTwinIntendedCarry(false);
        validateUnladenDispatchSuccess(che, wi);
    }


    /**
     * Dispatch an intra-yard transfer-move for SC. The pickup location is a RTG-TP location that is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedAscIbMove() throws BizViolation {
        BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String filePath
                = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testDispatchTpBlockedAscIbMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = dataTestCase.writeModelToDatabase(excelModel);
        Long wiGkey = getWiGkeyForCntr("09XY000002", dataTestCase, blockGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);

        startHibernateAtYard1111();
        Long cheGkey;
        // Only the gkey leaves the session. The finally block closes the session even if the
        // lookup fails.
        try {

            Che che = Che.findCheByShortName("C09XY2", ContextHelper.getThreadYard());
            cheGkey = che.getCheGkey();
        } finally {
            endHibernate();
        }

        MessageCollector messageCollector = manualDispatch(cheGkey, wiGkey);
        assertTrue(messageCollector.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS));
    }

    /**
     * Dispatch an intra-yard transfer-move for an automated RTG. The pickup location is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedRtgIbMove() throws BizViolation {
        initiateTestDispatchTpBlockedIbMove(CheKindEnum.RTG);
    }

    /**
     * Dispatch an intra-yard transfer-move for an automated RMG. The pickup location is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedRmgIbMove() throws BizViolation {
        initiateTestDispatchTpBlockedIbMove(CheKindEnum.RMG);
    }

    /**
     * Shared body of the RTG and RMG tests. It converts the test CHE into an automated CHE of the
     * given kind, dispatches the blocked-pickup move and expects the blocked-position message.
     */
    private void initiateTestDispatchTpBlockedIbMove(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String filePath
                = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testDispatchTpBlockedAscIbMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = dataTestCase.writeModelToDatabase(excelModel);
        Long wiGkey = getWiGkeyForCntr("09XY000002", dataTestCase, blockGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);

        //Turn the CHE into an automated CHE of the requested kind
        startHibernateAtYard1111();
        Long cheGkey;
        try {
            Che che = Che.findCheByShortName("C09XY2", ContextHelper.getThreadYard());
            // The same spreadsheet, container and CHE as the ASC test are used, and only the CHE
            // kind and automated flag change. The blocked pickup must therefore give the same
            // validation message for RTG and RMG.
            che.updateCheKindEnum(inCheKindEnum);
            che.setCheIsAutomated(true);
            cheGkey = che.getCheGkey();
        } finally {
            endHibernate();
        }

        MessageCollector messageCollector = manualDispatch(cheGkey, wiGkey);
        assertTrue(messageCollector.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS));
    }

    /**
     * Looks up, in its own session, the work instruction gkey of the move for a container in the
     * given block.
     */
    private Long getWiGkeyForCntr(String inCntrId, BaseAscDataTestCase inDataTestCase, Serializable inBlockGkey) {
        startHibernateAtYard1111();
        try {
            AscMove moveEntity = inDataTestCase.findMoveForContainer(inCntrId, inBlockGkey);
            // Fails fast if the spreadsheet has no move for this container in the written block.
            // The returned gkey may still be null, so callers assert on it.
            assertNotNull("A move should have been found in the database for " + inCntrId, moveEntity);
            return moveEntity.getAscmoveWorkInstructionGkey();
        } finally {
            endHibernate();
        }
    }

    /**
     * Test dispatch of unladen intra yard move to AGV. No NullPointerException should be thrown.
     * @throws BizViolation if the move can not be completed.
     */
    public void testNPEOnUnladenAgvDispatch() throws BizViolation {
        final String testUnit = "TEST1100010";
        // Configure the test case
        startHibernateAtYard1111();
        //Purge the previous test data
        ControlTestUtils.purgeUnit(testUnit);
        //Setup the default block and layout required for ASC
        AbstractBin apronBlock = YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
        // The apron block needs its bin ancestors generated before the yard layout and ASC block
        // set up below rely on it.
        apronBlock.generateBinAncestors();
        //Yard layout
        ControlTestUtils.layoutYard();
        //Initialize ASC block and CHE
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "ASC1");
        //Initialize AGVs
        Che agv1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
        endHibernate();

        // Wraps the AGV after its setup session has ended. Only its gkey is used for the dispatch.
        MockChe che1 = new MockChe(agv1);
        startHibernateAtYard1111();
        //Create the Container in the yard
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testUnit, "2200", null);
        //Put the unit in the ASC block
        AscTestUtils.correctContainerPositionInAscBlock("010381.1", uyv.getUyvUfv());
        endHibernate();
        startHibernateAtYard1111();
        //Create work Instruction for the move
        LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010381.1", null, EquipBasicLengthEnum.BASIC20, true);
        LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010324.1", null, EquipBasicLengthEnum.BASIC20, true);
        //Note: these are mock WIs, only the positions are provided.
        final MockWorkInstruction wi1 = new MockWorkInstruction();
        wi1.setWiFromPosition(fromPos);
        wi1.setWiToPosition(toPos);
        endHibernate();
        startHibernateAtYard1111();
        //Create the assignment for AGV
        List<CheUnitAssignment> cheUnitAssignments1 = Arrays.asList(new CheUnitAssignment(uyv.getUyvGkey(), toPos));

        // Either outcome passes. The dispatch may build a WorkAssignment, or it may be refused
        // with the intra-move transfer-zone violation. Any other BizViolation key fails the equals
        // check, and an unchecked exception such as a NullPointerException fails the test
        // outright.
        try {
            //Dispatch the unladen work instruction of ASC to AGV
            final WorkAssignment wa1 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(che1.getCheGkey(), cheUnitAssignments1));
            assertNotNull("WorkAssignment creation expected to fail, but was successfully created", wa1);
        } catch (BizViolation inBizViolation) { //If the move can't be generated, the violation must be the intra-move one.
            assertEquals(ControlPropertyKeys.TZWI_NA_FOR_INTRA_MOVES, inBizViolation.getMessageKey());
        }
        endHibernate();
    }



    /**
     * Transfer claim validation for a UTR carrying twin companion loads to the same wheeled transfer position
     * should report no violation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testTransferClaimValidationForUtrTwinCarryCompanin() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        startHibernateAtYard1111();
        // disable default decoupled ops so twin companions on carry are SC job elements
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        endHibernate();

        try {
            //create UTR carries
            startHibernateAtYard1111();
            // Set before any instruction is loaded or changed, so all updates in this session
            // carry the automation data source.
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());
            // Neither load is marked as twinned. Each one therefore goes through its own dispatch
            // below, and the companion relation comes only from sharing the work assignment.
            loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
            loadWi2.updateWiTwinWith(TwinWithEnum.NONE);
            HibernateApi.getInstance().flush();
            // make two TZ instructions to the same wheeled transfer position
            final WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            final LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

            HibernateApi.getInstance().flush();
            // Both loads get a transfer plan to the same wheeled position. Only the second plan is
            // kept, because the claim validation runs against it.
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);
            WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
            HibernateApi.getInstance().flush();

            Che utr1 = Che.hydrate(testData.getAgv1Gkey());
            //Pick the first loading container
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), utr1);
            assertNotNull(itvWa);
            HibernateApi.getInstance().flush();
            //Pick other container
            WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), utr1);
            assertNotNull(itvWa2);
            HibernateApi.getInstance().flush();
            // Put the UTR mid-job: an ITV at the first load's pickup, collecting. The first load
            // is already carrying, and the second load is attached to the first work assignment.
            // That makes the two loads companions on one carry.
            utr1.updateCheKindEnum(CheKindEnum.ITV);
            utr1.setCheLastKnownLocPos(loadWi1.getWiFromPosition());
            utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            HibernateApi.getInstance().save(utr1);
            loadWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            loadWi1.getWiUfv().updateLastKnownPositionForCargo(loadWi1.getWiFromPosition());
            loadWi1.updateWiEcStateItvDispatch(true);
            HibernateApi.getInstance().save(loadWi1);
            loadWi2.updateWiItvWorkAssignment(itvWa);
            HibernateApi.getInstance().save(loadWi2);
            HibernateApi.getInstance().flush();
            //Check the validations for twin containers, the twin companion container is similar to the currently dispatching container

            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
            // Both transfer plans target WD0011.1, so the context is expected to report exactly
            // two positionables there.
            List<IPositionable> positionables = _compositeValidatorContext.findPositionableForPosition(wheelTzPos1);
            assertEquals("Only Reservation Stack should be stack of interest", positionables.size(), 2);
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }


    /**
     * Transfer claim validation for an inbound UTR carry with a twin companion at the same wheeled transfer position
     * should report no violation, also once a completed previous instruction exists.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testTransferClaimValidationForInboundUtrTwinCarryCompanion() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        startHibernateAtYard1111();
        // disable default decoupled ops so twin companions on carry are SC job elements
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        endHibernate();

        try {
            //create UTR carries
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
            ControlTestUtils.findOrCreateTransferQueue();
            final LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

            HibernateApi.getInstance().flush();
            UnitFacilityVisit ufv1 = dischWi1.getWiUfv();
            UnitFacilityVisit ufv2 = dischWi2.getWiUfv();
            // Both discharge units are placed on the same wheeled transfer position, so they
            // occupy it together when the claim is checked.
            ufv1.updateLastKnownPositionForCargo(wheelTzPos1);
            ufv2.updateLastKnownPositionForCargo(wheelTzPos1);

            Che utr1 = Che.hydrate(testData.getAgv1Gkey());
            //Start the carry of one of the companions
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi2), utr1);
            assertNotNull(itvWa);
            HibernateApi.getInstance().flush();
            // The UTR is dropping, one companion is carrying and the other is still planned on the
            // same work assignment. The validation then checks the carrying instruction.
            utr1.updateCheKindEnum(CheKindEnum.ITV);
            utr1.setCheLastKnownLocPos(dischWi1.getWiFromPosition());
            utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
            HibernateApi.getInstance().save(utr1);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            HibernateApi.getInstance().save(dischWi1);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
            dischWi2.updateWiItvWorkAssignment(itvWa);
            HibernateApi.getInstance().save(dischWi2);
            HibernateApi.getInstance().flush();
            //Check the validations for twin containers, the twin companion container is similar to the currently dispatching container

            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, dischWi1.getWiGkey());
            assertNoViolation(violation);
            //Initiate a case to test the pre-delivered check
            WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(dischWi1, WorkInstruction.WiChainInsertionPoint.PREV, dischWi1.getWiWorkQueue(), dischWi1.getWiUfv().getUfvLastKnownPosition());
            prevWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

            violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, dischWi1.getWiGkey());
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }

    /**
     * Two discharge units and one load unit share a single rack TP lane. Checks the
     * competing-claim violation and, with the occupied-TP setting on, that the load fetch is
     * rejected until both discharge units have left the TP bin.
     */
    public void testDvFailureWhenTwoWisDeckedToSameLaneWithUfvLKPSZeroTierInTP() throws Exception, BizViolation {
        changeModelForYard1111("676861");
        ControlTestUtils.setAhtPoolName("ASCID");
        //*************************************************************************************
        // Test data setup
        // Vessel load move and twin vessel discharge moves in the same block
        //*************************************************************************************
        ContainerMoveTestDataProvider testdataProvider =
                new ContainerMoveTestDataProvider(
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_SameBlock.xml",
                        null);
        //Data for Vessel load move
        final BasicVesselLoadJobTestData loadData = testdataProvider.getVesselLoadMoveList().get(0);
        //Data for vessel discharge move
        final BasicVesselTwinDschJobTestData dischData = testdataProvider.getVesselDischargeTwinMoveList().get(0);

		/*
         * dispatch the twinned carry for the discharge ufvs and load them at the QC
		 */
        sessionForYard1111().invokeRunnable(() -> {
            dischData.dispatchTwinnedCarryWi();

            dischData.processAgvTravelToQcToLoad();
            WorkAssignment[] fetchWa = dischData.dispatchQcMove();
            dischData.moveContainerFromVesselToAgvViaPlatform(fetchWa);

            WorkAssignment carryWiFromWa = dischData.getCarryWaFromWi();
            // A TWIN lift loads both discharge containers onto the AGV at once. After it, both
            // carry WIs must request a laden dispatch.
            _agvTasks.processAhtLoadedAtQc(carryWiFromWa, Calendar.getInstance().getTime(), EciCraneLiftMode.TWIN);

            assertTrue("isLadenDispatchRequested", dischData.getCarryWi1().isLadenDispatchRequested());
            assertTrue("isLadenDispatchRequested", dischData.getCarryWi2().isLadenDispatchRequested());
        }).throwIfError();


		/*
		 * Dispatch ITV_DELIVER to the TP
		 */
        AtomicReference<Serializable> itvDeliverWaGkey = new AtomicReference<>();
        // Each invokeRunnable runs in its own session. Lambdas cannot assign locals, so the WA
        // gkey is carried in an AtomicReference and the later step hydrates it again.
        sessionForYard1111().invokeRunnable(() -> {
            // The laden dispatch must yield one ITV_DELIVER assignment that sends both twin carry
            // WIs to a transfer zone.
            WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(dischData.getCarryChe());

            assertNotNull(itvDeliverWa);
            itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());

            assertEquals("Unexpected move purpose", WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
            assertTrue("Expected the to position to a TP", dischData.getCarryWi1().getWiPosition().isTransferZone());
            assertTrue("Expected the to position to a TP", dischData.getCarryWi2().getWiPosition().isTransferZone());
        }).throwIfError();


		/*
		 * Find or create the transfer wi for the load wi
		 */
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadData.getCarryWi());
            Collection<QueueJob> updatedReservations = new ArrayList<>();
            // Makes sure the load WI has a transfer WI into the TP. No reservations are expected
            // to change, and the later check that the load WI's to position is a TZ depends on
            // this step.
            List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
                    Integer.valueOf(0),
                    QueueServerClass.getAsynchronousTransferTypeRequest(false),
                    null, false, null, null, QueueJob.JobUrgency.UNDEFINED);


            assertTrue(updatedReservations.isEmpty());
            assertNotNull(tzWiList);

        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction ascWiIn = dischData.getUfv1().getLastWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiIn);
            LOGGER.debug("ascWiIn" + ascWiIn.describeWi());
            LocPosition tpPos = ascWiIn.getWiFromPosition();
            assertTrue("From position should be the transfer zone ", tpPos.isTransferZone());
            WorkInstruction ascWiOut = (WorkInstruction) loadData.getUfv().getCurrentWiList(false).get(0);
            assertNotNull("Expecting a work instruction", ascWiOut);
            assertTrue("To position should be the transfer zone ", ascWiOut.getWiToPosition().isTransferZone());
            //needs from position and to position should be same
            ascWiOut.updateWiPosition(tpPos);
            assertEquals(ascWiOut.getWiToPosition().getPosBin(), ascWiIn.getWiFromPosition().getPosBin());

            // Writes the stack status of the shared TP bin before any dispatch validation in this
            // test reads it.
            setStackStatusForBin(tpPos.getPosBin(), "      R");
        }).throwIfError();


        /**
         * Pre-dispatch the carry and fetch work assignments
         */
        sessionForYard1111().invokeRunnable(() -> {
            predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
            WorkInstruction ascWiIn1 = dischData.getUfv1().getLastWorkInstruction();
            // Twin flags are set NEXT/PREV before pre-dispatch, so both discharge fetches go to
            // the same fetch CHE as a twin pair.
            ascWiIn1.updateWiTwinWith(TwinWithEnum.NEXT);
            WorkAssignment fetchWa1 = preDispatchFetchWi(ascWiIn1, dischData.getFetchChe1());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa1);

            //also for ufv2
            WorkInstruction ascWiIn2 = dischData.getUfv2().getLastWorkInstruction();
            ascWiIn2.updateWiTwinWith(TwinWithEnum.PREV);
            WorkAssignment fetchWa2 = preDispatchFetchWi(ascWiIn2, dischData.getFetchChe1());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa2);

			/*
			 * pre-dispatch fetch for the load ufv
			 */
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList();
            WorkAssignment fetchWa3 = preDispatchFetchWi(ufvWis.get(0), loadData.getFetchChe());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa3);
        }).throwIfError();


        //AGV arrives at the ASC and unloads, then is placed in the TP slot
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment itvDeliverWa = WorkAssignment.hydrate(itvDeliverWaGkey.get());
            dischData.arriveAgvAtAscToUnload(itvDeliverWa);
            completeAgvArriveAtAscToUnload(itvDeliverWa);
            completeAgvUnloadedAtAsc(itvDeliverWa);
            Che theAgv = itvDeliverWa.getWorkassignmentChe();
            // After unloading, the AGV is placed at a yard position instead of remaining at the
            // TP.
            LocPosition ascPos1 = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            theAgv.setCheLastKnownLocPos(ascPos1);
        }).throwIfError();


        //validate transfer claim for the load carry che
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            // Index 1 of the load unit's WI list is the WI validated against the carry CHE further
            // down, and index 0 the one validated against the fetch CHE. The claim is expected to
            // fail because the discharge twins already hold the same lane.
            BizViolation violation = runTransferClaimValidator((Long) loadData.getCarryCheGkey(), null, ufvWis.get(1).getWiGkey());
            assertViolation(violation);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE, violation.getMessageKey());
        });


        sessionForYard1111().invokeRunnable(() -> {
            // The put CHE may still be dispatched to either discharge WI. Only the load-side fetch
            // is affected by the occupied TP.
            BizViolation bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv1().getLastWorkInstruction());
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv2().getLastWorkInstruction());
            assertNoViolation(bv);
        }).throwIfError();


        // With the container-occupied rack TP validation still off, the fetch dispatch passes even
        // though the discharge units sit in the TP.
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            //rack TP occupied validation not enabled - will succeed
            assertNoViolation(bv);
        }).throwIfError();


        /**
         * Enable the dispatch validation to a container occupied rack TP
         */
        sessionForYard1111().invokeRunnable(() -> {
            // Stays enabled for the rest of this test. Every later rack TP check runs with this
            // validation on, so the passing check just above must come before it.
            setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, true);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();


        //clear the twin relation of both discharge wis
        sessionForYard1111().invokeRunnable(() -> {
            // Removing the twin link must not change the outcome: the occupied rack TP violation
            // is still expected below.
            dischData.getUfv1().getLastWorkInstruction().updateWiTwinWith(TwinWithEnum.NONE);
            dischData.getUfv2().getLastWorkInstruction().updateWiTwinWith(TwinWithEnum.NONE);
        }).throwIfError();

        //Do the same validations as above
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv1().getLastWorkInstruction());
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv2().getLastWorkInstruction());
            assertNoViolation(bv);
        }).throwIfError();


        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();

        //change the lkp of the first discharge ufv and validate again
        sessionForYard1111().invokeRunnable(() -> {
            //update ufv lkp
            LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            // Moves only the first discharge unit off the TP. The second still occupies the bin,
            // so the violation below is still expected.
            dischData.getUfv1().updateLastKnownPositionForCargo(tpPos);
        });

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();


        //Now change other UFV's lkp and validate again
        sessionForYard1111().invokeRunnable(() -> {
            //update ufv lkp
            LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            // Once both discharge units report this position, nothing is left in the TP bin. Both
            // the carry and the fetch dispatch for the load unit are then expected to pass.
            dischData.getUfv2().updateLastKnownPositionForCargo(tpPos);
        });

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getCarryChe(), ufvWis.get(1));
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertNoViolation(bv);
        }).throwIfError();
    }

    //Transfer claim - for a unit in the same lane
    public void testTransferClaimForUnitInSameLane() throws BizViolation {
        //set up test data
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        Long wiGkey = null;

        startHibernateAtYard1111();
        try {
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            wiGkey = (Long) testData.getLoadWi1Gkey();
            //Clear the twin relation of the load wi
            loadWi1.updateWiTwinWith(TwinWithEnum.NONE);

            //transfer zone positions for load and discharge
            LocPosition straddleTzPosLoad = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

            LocPosition straddleTzPosDisch = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);

            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());

            //create transfer wi for discharge
            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            WorkInstruction transferPlanForDisch = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPosDisch, true);
            // The transfer plan gets move number 1.0 and the discharge WI 2.0, so the transfer
            // into the TZ is ordered before the discharge carry.
            transferPlanForDisch.updateWiMoveNumber(1.0);
            dischWi1.updateWiMoveNumber(2.0);
            StackStatus stackStatusDi = YardTestUtils.findOrCreateStackStatus(straddleTzPosDisch.getPosBin());
            // Marks the discharge TZ bin as not a rack, so the rack TP occupancy rules do not
            // apply to it.
            StackStatusUtils.updateRackStatus(stackStatusDi, false);

            // create transfer plan wi
            WorkInstruction transferPlanForLoad = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, straddleTzPosLoad, true);

            // Flushes the new transfer plans before dispatching, so the dispatch calls below work
            // on persisted WIs.
            HibernateApi.getInstance().flush();

            // associate asc with the transfer plan for load
            Che asc = Che.hydrate(testData.getAsc1Gkey());
            asc.setCheLastKnownLocPos(straddleTzPosLoad);
            WorkAssignment ascLoadWa = dispatchCarryWis(Arrays.asList(transferPlanForLoad), asc);
            // The ASC's load transfer is finished and the ASC is left LADENTOROW. Its earlier
            // claim on the load TZ should no longer count as competing.
            ascLoadWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            transferPlanForLoad.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            asc.setCheJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);


            UnitFacilityVisit loadUFv = loadWi1.getWiUfv();
            loadUFv.updateLastKnownPositionForCargo(straddleTzPosLoad);

            // associate itv with discharge on plan for transfer zone
            UnitFacilityVisit ufv1 = dischWi1.getWiUfv();
            ufv1.updateLastKnownPositionForCargo(straddleTzPosDisch);
            Che agv1 = Che.hydrate(testData.getAgv1Gkey());
            agv1.setCheLastKnownLocPos(straddleTzPosDisch);

            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(transferPlanForDisch), agv1);
            assertNotNull(itvWa);
            itvWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            transferPlanForDisch.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
            //predispatch fetch for load unit
            preDispatchAgv(agv1, loadWi1);

            HibernateApi.getInstance().flush();

            // dispatch asc on discharge
            asc.setCheLastKnownLocPos(straddleTzPosDisch);
            // The ASC moves on to carry the discharge unit, so the only active claim in the lane
            // belongs to the discharge, not the load unit.
            dispatchCarryWis(Arrays.asList(dischWi1), asc);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

        } finally {
            endHibernate();
        }

        // Validation runs in a fresh session, after the setup session has ended.
        startHibernateAtYard1111();
        try {
            BizViolation violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, wiGkey);
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }

    /**
     * Builds the discharge in one session and validates the pre-dispatched carry CHE in a new one.
     */
    public void testDispatchShuttleToPickOverstowedCtrFromBackreach() throws BizViolation {
        TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();

        startHibernateAtYard1111();
        dischargeData.reset();

        WorkAssignment wa = preDispatchAgv(dischargeData.getCarryChe(), dischargeData.getCarryWi());
        assertNotNull(wa);
        Long waGkey = wa.getWorkassignmentGkey();

        // dispatch qc and move the container from vessel to the qc lane
        dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove());

        // create over-stowed unit
        ControlTestUtils.createUnitInYard("TEST1270412", "4100", "QC10211.2");
        endHibernate();

        // validate unladen dispatch of the carry che
        startHibernateAtYard1111();
        BizViolation violation = runUnladenDispatchValidator((Long) dischargeData.getCarryCheGkey(), waGkey, (Long) dischargeData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    /**
     * An inter-block delivery and a vessel load use the same TP lane. The load side's fetch claim
     * must still succeed.
     */
    public void testTransferOutWhenTwoAgvsCompeteForSameLane() throws Exception, BizViolation {
        changeModelForYard1111("676861");
        ControlTestUtils.setAhtPoolName("ASCID");

        //Test data for Vessel load move
        ContainerMoveTestDataProvider testdataProvider =
                new ContainerMoveTestDataProvider(
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
                        null,
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml",
                        null,
                        null,
                        null,
                        null,
                        null);
        final BasicVesselLoadJobTestData loadData = testdataProvider.getVesselLoadMoveList().get(0);
        //Data for inter block move
        final BasicInterBlockJobTestData interTestData = testdataProvider.getInterBlockMoveList().get(0);

        sessionForYard1111().invokeRunnable(() -> {
            interTestData.dispatchCarryWi();

            interTestData.arriveAgvAtAscToLoad();
            interTestData.completeAscLoadContainerOnAgv();

            assertTrue("isLadenDispatchRequested", interTestData.getCarryWi().isLadenDispatchRequested());
        }).throwIfError();


		/*
		 * Dispatch ITV_DELIVER to the TP
		 */
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(interTestData.getCarryChe());
            assertNotNull(itvDeliverWa);
            assertEquals("Unexpected move purpose", WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
            assertTrue("Expected the to position to a TP", interTestData.getCarryWi().getWiPosition().isTransferZone());

            // The inter-block AGV's deliver assignment is marked ACCEPTED. The TP lane is
            // therefore already taken when the load AGV is dispatched to the same position.
            itvDeliverWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        }).throwIfError();


        final AtomicReference<Serializable> itvWa2Gkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            //And now we can dispatch for load
            WorkAssignment itvWa2 = loadData.dispatchCarryWi();
            assertNotNull(itvWa2);
            itvWa2Gkey.set(itvWa2.getWorkassignmentGkey());
            loadData.processAhtTravelToAscToLoad(itvWa2);
        }).throwIfError();


        //the load AGV arrives at the ASC to load at the TP position
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction ascWiIn = interTestData.getUfv().getLastWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiIn);

            LocPosition tpPos = ascWiIn.getWiFromPosition();
            assertTrue("From position should be the transfer zone ", tpPos.isTransferZone());

            final WorkInstruction ascWiOut = loadData.getUfv().getNextWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiOut);
            assertTrue("To position should be the transfer zone ", ascWiOut.getWiToPosition().isTransferZone());
            //from position and to position should be the same
            ascWiOut.updateWiPosition(tpPos);

            UserContext userContext = ContextHelper.getThreadUserContext();

            WorkAssignment itvWa2 = WorkAssignment.hydrate(itvWa2Gkey.get());

            // Reports the load AGV at the ASC at the shared TP position, using the current time.
            _agvTasks.processAhtAtAscToLoad(itvWa2, new EciPosition(userContext, tpPos), ArgoUtils.timeNow());
        }).throwIfError();


        // Despite the accepted delivery by the other AGV, the fetch CHE's transfer claim for the
        // load WI must produce no violation.
        sessionForYard1111().invokeRunnable(() -> {
            //We must be able to claim - no violations
            final WorkInstruction ascWiOut = loadData.getUfv().getNextWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiOut);
            BizViolation violation = runTransferClaimValidator((Long) loadData.getFetchCheGkey(), null, ascWiOut.getWiGkey());
            assertNoViolation(violation);
        }).throwIfError();
    }

	// --------------------------------------------------------------------------
	/**
	 * Extension of AbstractCheFact meant to mock Che data, while also maintaining truth.
	 * This is a shallow mock class. Methods that are overriden in the superclass are defined here, and the data being returned
	 * is driven through the _che object field. This ought to work across most tests. Any methods that don't rely on that information,
	 * such as a db look-up will still result in a null pointer exception because _che isn't a full mock, it's really a Che either
	 * set on the test or else null. But this is easier than trying to mock up everything on Che.
	 */
	public static class MockChe extends AbstractCheFact {

		/**
		 * The Che must not be null, because its short name and kind are copied at once. Status
		 * always starts as WORKING, whatever the Che holds, until setCheStatusEnum changes it.
		 */
		public MockChe(Che inChe) {
			_che = inChe;
			setCheShortName(_che.getCheShortName());
			setCheKindEnum(_che.getCheKindEnum());
			setCheStatusEnum(CheStatusEnum.WORKING);
		}

		@Override
		public boolean isItv() {
			return _che.isItv();
		}

		@Override
		protected Che getChe() {
			return _che;
		}

		@Override
		public CheStatusEnum getCheStatusEnum() {
			return (CheStatusEnum) _fieldValues.get(ArgoField.CHE_STATUS_ENUM);
		}


		public void setCheStatusEnum(CheStatusEnum inCheStatusEnum) {
			_fieldValues.put(ArgoField.CHE_STATUS_ENUM, inCheStatusEnum);
		}

		@Override
		public String getCheShortName() {
			return (String) _fieldValues.get(ArgoField.CHE_SHORT_NAME);
		}


		public void setCheShortName(String inCheShortName){
			_fieldValues.put(ArgoField.CHE_SHORT_NAME, inCheShortName);
		}

        @Override
        public CheKindEnum getCheKindEnum() {
			return (CheKindEnum) _fieldValues.get(ArgoField.CHE_KIND_ENUM);
		}

        public void setCheKindEnum(CheKindEnum inCheKindEnum){
			_fieldValues.put(ArgoField.CHE_KIND_ENUM, inCheKindEnum);

			// Any kind other than AGV, ASH or ASC clears the automated flag here, so a test that
			// needs an automated SC or other kind must call setAutomatedChe after setCheKindEnum,
			// not before.
			setAutomatedChe(inCheKindEnum == CheKindEnum.AGV ||
							inCheKindEnum == CheKindEnum.ASH ||
							inCheKindEnum == CheKindEnum.ASC);

		}

		@Override
		public boolean isAutomatedChe() {
			// Once a kind is set, the answer comes only from the three narrower checks below. A
			// kind that is none of them reports false even if the flag is on. Without a kind, the
			// raw flag is returned.
			if(getCheKindEnum() != null) {
				return isAutomatedItv() || isAutomatedYardCrane() || isAutomatedSc();
			}
			return _isAutomatedChe;
		}

		@Override
		public boolean isAutomatedYardCrane() {
			if (getCheKindEnum() != null) {
				// Both a yard crane kind and the automated flag are needed. A manual crane kind
				// with the flag off reports false.
				return Che.isYardCrane(getCheKindEnum()) && _isAutomatedChe;
			}
			return _isAutomatedChe;
		}

		@Override
		public boolean isAutomatedItv() {
			if(getCheKindEnum() != null) {
				return Che.isAutomatedItv(getCheKindEnum(), _isAutomatedChe);
			}
			return _isAutomatedChe;
		}

		/** Answer true if this CHE is of one of the AGV-AutoTruck types kinds (taken from Che.AGV_AUTOTRUCK_CHE_KINDS ), and is Automated. */
		@Override public boolean isAgvOrAutoTruck() {
			if (getCheKindEnum() != null) {
				return Che.AGV_AUTOTRUCK_CHE_KINDS.contains(getCheKindEnum()) && _isAutomatedChe;
			}
			return _isAutomatedChe;
		}

		public boolean isAutomatedSc() {
			// Only the SC kind with the automated flag on counts.
			return getCheKindEnum() == CheKindEnum.SC && _isAutomatedChe;
		}

		public void setAutomatedChe(boolean inIsAutomatedChe){
			_isAutomatedChe = inIsAutomatedChe;
		}

		public void setCheMaximumWeightKg(Double inCheMaxWeightInKg) {
			_fieldValues.put(ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG, inCheMaxWeightInKg);
		}

		@Override
		public Double getCheMaximumWeightInKg(){
			return (Double) _fieldValues.get(ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG);
		}

		@Override
		public Double getAgvLiftCapacityInKg() {
			return (Double) _fieldValues.get(ArgoField.CHE_LIFT_CAPACITY_IN_KG);
		}

		public void setAgvMaximumLiftWeightKg(Double inMaxWeight) {
			_fieldValues.put(ArgoField.CHE_LIFT_CAPACITY_IN_KG, inMaxWeight);
		}

		@Override
		public CheLiftOperationalStatusEnum getCheLiftOperationalStatusEnum() {
			return (CheLiftOperationalStatusEnum) _fieldValues.get(ArgoField.CHE_LIFT_OPERATIONAL_STATUS);
		}

		public void setCheLiftOperationalStatusEnum(CheLiftOperationalStatusEnum inLiftOperationalStatusEnum){
			_fieldValues.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS,inLiftOperationalStatusEnum);
		}

		@Override
		public Double getCheTwinDiffWgtAllowanceInKg() {
			return (Double) _fieldValues.get(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG);
		}

		public void setCheTwinDiffWgtAllowanceKg(Double inCheTwinDiffWgtAllowanceKg) {
			_fieldValues.put(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG, inCheTwinDiffWgtAllowanceKg);
		}

		@Override
		public CheJobStepStateEnum getCheJobStepStateEnum() {
			// With nothing stored under the job step state key, the CHE reports IDLE.
			if (_fieldValues.containsKey(ArgoField.CHE_JOB_STEP_STATE_ENUM)) {
				return (CheJobStepStateEnum) _fieldValues.get(ArgoField.CHE_JOB_STEP_STATE_ENUM);
			}
			return CheJobStepStateEnum.IDLE;
		}

		@Override
		public LocPosition getCheLastKnownLocPos() {
			// Always the unknown position, so the bin block below comes only from whatever bin
			// that position carries.
			return LocPosition.getUnknownPosition();
		}

		@Override
		public AbstractBin getCheLastKnownBinBlock() {
			LocPosition locPos = getCheLastKnownLocPos();
			AbstractBin locBin = (locPos == null || locPos.getPosBin() == null)
					? null
					: locPos.getPosBin();

			// Null at either step gives a null block rather than an exception.
			return locBin == null
					? null
					: locBin.findAncestorBinAtLevel(2L);
		}

		@Override
		public Double getWeightLimitForChe(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
			// The limit comes from the wrapped Che, not from the value stored by
			// setCheMaximumWeightKg. Both handling arguments are ignored.
			return this.getChe().getCheMaximumWeightInKg();
		}

		@Override
		public boolean isWeightWithinLimit(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
			if (_isWeightWithinLimit) {
				return _isWeightWithinLimit;
			} else {
				if(this.getChe() != null) {
					return new CheFact(this.getChe()).isWeightWithinLimit(inWorkInstruction, inHandlingTypeEnum);
				}
			}
			return _isWeightWithinLimit;
		}

		@Override
		public boolean doesAycGantryOverMenWorkingStack(IWorkInstructionFact inWorkInstructionFact) {
			// Always false, so this check never holds a job back in these tests.
			return ASC_GANTRY_OVER_MEN_WORKING_STACKS;
		}

		@Override
		public Object getFieldValue(MetafieldId inMetafieldId) {
			// Only values put into the local map are visible. Anything never set reads as null,
			// not as the Che's own value.
			return _fieldValues.get(inMetafieldId);
		}

		private Boolean _isWeightWithinLimit = true;
		private Boolean _isAutomatedChe = false;
		private static final Boolean ASC_GANTRY_OVER_MEN_WORKING_STACKS = false;
		private final Map<MetafieldId, Object> _fieldValues = new HashMap<MetafieldId, Object>();
		private final Che _che;
	}

	// --------------------------------------------------------------------------
	/**
	 * Extension of AbstractWorkInstructionFact used for testing.
	 */
	public static class MockWorkInstruction extends AbstractWorkInstructionFact {
		public MockWorkInstruction() {
			this(null);
		}

		/**
		 * A null work instruction is allowed. The planned door direction starts as valid, so tests
		 * pass that check unless they turn it off.
		 */
		public MockWorkInstruction(WorkInstruction inWi) {
			_wi = inWi;
			_isPlannedDoorDirectionValid = true;
		}

		@Override
		public boolean isForTbdUnit() {
			return _isForTbdUnit;
		}

		public void setIsForTbdUnit(boolean inIsForTbdUnit) {
			_isForTbdUnit = inIsForTbdUnit;
		}

		@Override
		public boolean isReeferStowedInReeferSlot() {
			return _reeferSlot;
		}

		public void setUnitStowedInReeferSlot(boolean inReeferSlot) {
			_reeferSlot = inReeferSlot;
		}

		@Override
		public boolean isReeferPlugged() {
			return _reeferPlugged;
		}

		@Override
		public boolean isReeferWantsPower() {
			return _reeferWantsPower;
		}

		public void setReeferPlugged(boolean inReeferPlugged) {
			_reeferPlugged = inReeferPlugged;
		}

		public void setReeferWantsPower(boolean inReeferWantsPower) {
			_reeferWantsPower = inReeferWantsPower;
		}

		@Override
		public boolean isRackSuitable(ICheFact inChe){
			return _isRackSuitable;
		}

		public void setRackSuitable(boolean inRackSuitable){
			_isRackSuitable = inRackSuitable;
		}

		@Override
		public LocPosition getWiToPosition() {
			return (LocPosition) _fieldValues.get(MovesField.WI_POSITION);
		}

		public void setPlannedDoorDirectionValid(boolean inIsPlannedDoorDirectionValid) {
			_isPlannedDoorDirectionValid = inIsPlannedDoorDirectionValid;
		}

		@Override
		public boolean isPlannedDoorDirValid() {
			return _isPlannedDoorDirectionValid;
		}

		public void setWiToPosition(LocPosition inToPosition) {
			_fieldValues.put(MovesField.WI_POSITION, inToPosition);
		}

		@Override
		public LocPosition getWiFromPosition() {
			// The from position is kept under its own field id, separate from WI_POSITION, which
			// holds the to position.
			return (LocPosition) _fieldValues.get(WI_FROM_POS);
		}

		@Override
		public AbstractBin getWiFromBinBlock(){
			LocPosition locPos = getWiFromPosition();
			AbstractBin locBin = (locPos == null || locPos.getPosBin() == null)
					? null
					: locPos.getPosBin();

			return locBin == null
					? null
					: locBin.findAncestorBinAtLevel(2L);

		}

		public void setWiFromPosition(LocPosition inFromPosition) {
			_fieldValues.put(WI_FROM_POS, inFromPosition);
		}

		@Override
		public UnitYardVisit getUyv() {
			return (UnitYardVisit) _fieldValues.get(MovesField.WI_UYV);
		}

		public void setUyv(UnitYardVisit inUyv) {
			_fieldValues.put(MovesField.WI_UYV, inUyv);
		}


		@Override
		public Double getWiUfvUnitGrossWeight() {
			UnitYardVisit uyv = getUyv();
			// A yard visit set here must carry a facility visit, as it is dereferenced before the
			// unit check. With no yard visit or no unit, the weight from setUfvGrossWeight is
			// used, which is 0.0 if never set.
			if (uyv != null && uyv.getUyvUfv().getUfvUnit() != null) {
				return uyv.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
			} else {
				return _ufvGrossWeight;
			}
		}

		public void setUfvGrossWeight(double inUfvGrossWeight) {
			_ufvGrossWeight = inUfvGrossWeight;
		}

		/**
		 * Returns only what setTwinWi stored. The wrapped work instruction's companion is not
		 * consulted.
		 */
		@Override
		public IWorkInstructionFact getTwinCompanion() {
			return _twinWi;
		}

		public void setTwinWi(IWorkInstructionFact inTwinWi) {
			_twinWi = inTwinWi;
		}

		@Override
		public WiMoveStageEnum getWiMoveStage() {
			return (WiMoveStageEnum) _fieldValues.get(MovesField.WI_MOVE_STAGE);
		}

		public void setWiMoveStage(WiMoveStageEnum inMoveStage) {
			_fieldValues.put(MovesField.WI_MOVE_STAGE, inMoveStage);
		}

		@Override
		public WorkQueue getWiWorkQueue() {
			return (WorkQueue) _fieldValues.get(MovesField.WI_WORK_QUEUE);
		}

		public void setWiWorkQueue(WorkQueue inWorkQueue) {
			_fieldValues.put(MovesField.WI_WORK_QUEUE, inWorkQueue);
		}

		@Override
		public Long getWiGkey() {
			return (Long) _fieldValues.get(MovesField.WI_GKEY);
		}

		@Override
		public boolean isCarriedByChe(ICheFact inCheFact) {
			return false;
		}

		@Override
		public UnitFacilityVisit getUfv() {
			// Null when no yard visit has been set.
			if(getUyv() != null) {
				return getUyv().getUyvUfv();
			}
			return null;
		}

		@Override
		public WiMoveKindEnum getWiMoveKindEnum() {
			return (WiMoveKindEnum) _fieldValues.get(MovesField.WI_MOVE_KIND);
		}

		public void setWiMoveKindEnum(WiMoveKindEnum inMoveKind) {
			_fieldValues.put(MovesField.WI_MOVE_KIND, inMoveKind);
		}

		@Override
		public Date getWiEstimatedMoveTime() {
			return (Date) _fieldValues.get(MovesField.WI_ESTIMATED_MOVE_TIME);
		}

		@Override
		public String getWiContainerNumber() {
			return null;
		}

		@Override
		public String getWiChassisNumber() {
			return null;
		}

		@Override
		public boolean isCarryOrPutComplete() {
			// An unset stage counts as not complete. Plain COMPLETE also counts, as well as the
			// two partial stages.
			WiMoveStageEnum moveStage = (WiMoveStageEnum) _fieldValues.get(MovesField.WI_MOVE_STAGE);
			if (moveStage == null) {
				return false;
			}
			return moveStage == WiMoveStageEnum.COMPLETE ||
					moveStage == WiMoveStageEnum.CARRY_COMPLETE ||
					moveStage == WiMoveStageEnum.PUT_COMPLETE;
		}

		@Override
		public WorkInstruction getWorkInstruction() {
			return _wi;
		}

		public void setWiEstimatedMoveTime(Date inEstimatedMoveTime) {
			_fieldValues.put(MovesField.WI_ESTIMATED_MOVE_TIME, inEstimatedMoveTime);
		}

		@Override
		public WiSuspendStateEnum getWiSuspendStateEnum() {
			return (WiSuspendStateEnum) _fieldValues.get(MovesField.WI_SUSPEND_STATE);
		}

		public void setWiSuspendState(WiSuspendStateEnum inSuspendStateEnum) {
			_fieldValues.put(MovesField.WI_SUSPEND_STATE, inSuspendStateEnum);
		}

		@Override
		public boolean isSuspended() {
			return WiSuspendStateEnum.SUSPEND.equals(getWiSuspendStateEnum());
		}

		@Override
		public boolean isBypassed() {
			// Both the user bypass and the system bypass state count as bypassed. SUSPEND is
			// reported separately by isSuspended.
			return WiSuspendStateEnum.BYPASS.equals(getWiSuspendStateEnum()) || WiSuspendStateEnum.SYSTEM_BYPASS.equals(getWiSuspendStateEnum());
		}

		@Override
		public boolean isDispatchingSecondTwin() {
			// This reads the twin link from the wrapped work instruction, not the companion stored
			// by setTwinWi. Both must be set up for a test about second twins. It is always false
			// without a wrapped instruction.
			if(_wi!=null) {
				return TwinWithEnum.PREV.equals(_wi.getWiTwinWith()) && _wi.getTwinCompanion() != null;
			}
			return false;
		}

		@Override
		public boolean containerWillFloatInTz() {
			return false;
		}

		@Override
		public boolean isOverStowedInTz() {
			return false;
		}

		@Override
		public boolean isSlotOccupiedInTz(@NotNull LocPosition inPosition) {
			return false;
		}

		@Override
		public boolean isTwinIntendedCarry() {
			return _isTwinIntendedCarry;
		}

		@Override
		public long getStackHeightOfTheOriginStackMm() {
			return 0;
		}

		@Override
		public long getStackHeightOfTheDestinationStackMm() {
			return 0;
		}

		public void setTwinIntendedCarry(boolean inIsTwinIntendedCarry) {
			_isTwinIntendedCarry = inIsTwinIntendedCarry;
		}

		private final WorkInstruction _wi;
		private boolean _isForTbdUnit;
		private boolean _reeferPlugged;
		private boolean _reeferWantsPower;
		private boolean _reeferSlot;
		private double _ufvGrossWeight;
		private boolean _isRackSuitable;
		private IWorkInstructionFact _twinWi;
		private boolean _isTwinIntendedCarry;
		private boolean _isPlannedDoorDirectionValid;
		private final Map<MetafieldId, Object> _fieldValues = new HashMap<MetafieldId, Object>();
	}

	/**
	 * A field id made by name serves only as the map key for the from position. It needs no
	 * matching real field.
	 */
	private static final MetafieldId WI_FROM_POS = MetafieldIdFactory.valueOf("wiFromPosition");

	private static final String YARD_MODEL_CODE = "DSPTVX";
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
	private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml";
	private static final String TEST_ADVANCED_SCHEDULER_TWIN_DISCH_SAME_BLOCK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_SameBlock.xml";
}
