package com.talbero.control.portal;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.EquipmentState;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBlock;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests for ControlUtils and related helpers, run against yard 1111. Each step opens and ends its
 * own Hibernate session. Only keys and plain values cross between sessions; entities are reloaded
 * by key in the next session.
 */
public class ControlUtilsSaTestSuite extends BaseControlTestCase {

    //---------------------------------------------------------------------------
    // Constants

    // Test ctr id
    private static final String TEST_CTR_ID1 = "CTRU1000111";
    private static final String TEST_CTR_ID2 = "CTRU1000222";
    // Test chs id
    private static final String TEST_CHS_ID = "CHSU100333";

    /**
     * Prefix for ids used by the move-kind tests: CONTAINER_ID is CTLU0000001 and CHE_SHORT_NAME
     * is CTLU01.
     */
    private static final String PREFIX = "CTLU";
    private static final String CONTAINER_ID = PREFIX + "0000001";
    private static final String CHE_SHORT_NAME = PREFIX + "01";

    private static final String YARD_MODEL_CODE = "CTLUTL";

    private static final String VISIT_ID_NO_OP = "VVD_12346";
    /**
     * The slot used for the vessel destination position in the VesselLoad tests.
     */
    private static final String VESSEL_POSITION = "011082";

    //---------------------------------------------------------------------------
    // Instance variables

    // Unit yard visit keys
    private Serializable _ctrUyvKey1;
    /**
     * Filled by createTestEquipments and read only by testEquipmentMarryOperations.
     */
    private Serializable _ctrUyvKey2;
    private Serializable _chsUyvKey;
    private Long _ctrUnit1Gkey;
    private String _initChassisPosition;
    private String _newChassisPosition;

    private static final Logger LOGGER = Logger.getLogger(ControlUtilsSaTestSuite.class);

    //---------------------------------------------------------------------------
    public ControlUtilsSaTestSuite(String inS) {
        super(inS);
    }

    // --------------------------------------------------------------------------
    @Override
    protected void setUp() throws Exception {
        // The yard model is switched, then moves and history are purged in a session. throwIfError
        // makes a setup failure stop the test before it runs.
        super.setUp();

        // Make sure we're looking at FACILITY-BIN-MODEL for Yard.
        changeModelForYard1111(YARD_MODEL_CODE);
        sessionForYard1111().invokeRunnable(new Runnable() {
            @Override
            public void run() {
                purgeMovesAndHistory();
            }
        }).throwIfError();
    }


    /**
     * This is only Sa test case
     */
    public void testEquipmentMarryOperations() throws Exception {

        // -----------------------------------------------------
        //Create test equipments
        createTestEquipments();
        // These are Java asserts, so they only run when the JVM has assertions enabled (-ea);
        // otherwise a missing key shows up later as a failure in the marry calls.
        assert _ctrUyvKey1 != null;
        assert _ctrUyvKey2 != null;
        assert _chsUyvKey != null;

        // -----------------------------------------------------
        // CASE 1 : Test chassis marry to container
        // -----------------------------------------------------
        startHibernateAtYard1111();
        // Each case runs in its own session, so CASE 2 starts from what CASE 1 persisted. The data
        // source is set again in every session that marries or divorces.
        try {
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            boolean validate = ControlUtils.canChassisMarryToContainer(_ctrUyvKey1, _chsUyvKey);
            assertTrue("No severe errors should be in marrying chassis to container", validate);

            // Test marry chassis to container
            ControlUtils.equipmentMarryRequest(_ctrUyvKey1, _chsUyvKey);

            // Reloaded by gkey in this session, since the unit objects from createTestEquipments
            // belonged to an ended session.
            Unit ctrUnitAttached = (Unit) _hibernateApi.load(Unit.class, _ctrUnit1Gkey);
            assertTrue("Container unit should have an attached chassis.",
                    ctrUnitAttached.hasAnyAttachedUe());
        } finally {
            endHibernate();
        }


        //-----------------------------------------------------
        //CASE 2 : Test chassis DIvorce from container
        // -----------------------------------------------------
        startHibernateAtYard1111();
        try {
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            // Test chassis divorce from container
            ControlUtils.equipmentDivorceRequest(_ctrUyvKey1, _newChassisPosition);

            // The divorce request above named _newChassisPosition as the chassis drop slot; the
            // relocation block checks the chassis against that same string.
            Unit ctrUnitDetached = (Unit) _hibernateApi.load(Unit.class, _ctrUnit1Gkey);
            assertFalse("Container unit should not have an attached chassis.",
                    ctrUnitDetached.hasAnyAttachedUe());
        } finally {
            endHibernate();
        }

        //-----------------------------------------------------
        // Test Chassis relocation
        // -----------------------------------------------------
        startHibernateAtYard1111();
        // This block depends on CASE 2 having divorced the chassis to _newChassisPosition, so the
        // cases must keep their order. The chassis is found by its id digits, not by _chsUyvKey.
        try {
            // Check if a chassis ufv has a last known location
            UnitFacilityVisit chsUfv = getUnitManager().findActiveUfvForUnitDigits(TEST_CHS_ID);
            assertNotNull("The chassis ufv associated with the chassis uyv cannot be found in the database", chsUfv);
            LocPosition cheUfvLastKnownPosition = chsUfv.getUfvLastKnownPosition();
            assertNotNull("The chassis ufv has not last known location", cheUfvLastKnownPosition);
            assertTrue("The chassis ufv last known location is not correct", _newChassisPosition.equals(cheUfvLastKnownPosition.getPosSlot()));
        } finally {
            endHibernate();
        }

        //-----------------------------------------------------
        // CASE 3 : Test chassis not allowed to attach  to wrong container
        // -----------------------------------------------------
        startHibernateAtYard1111();
        // CASE 3 differs from CASE 1 only in the container. Container 2 has line TST2, while the
        // chassis unit and its equipment state both carry TST1, as container 1 does.
        try {
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            //Try marry chassis to container that is not allowed for the chassis.
            boolean validate = ControlUtils.canChassisMarryToContainer(_ctrUyvKey2, _chsUyvKey);
            // false because the pools are not same.
            assertFalse("There should be severe errors in marrying chassis to container due to pool violation", validate);
        } finally {
            endHibernate();
        }
    }

    /**
     * Test to confirm Sa  API isStackInSameTzLane returns true if both the stack bins are in same TZ lane
     */
    public void testIsStackInSameTzLaneUtilContract() throws Exception {

        // Keys start as null and are set only if the first session completes. If it fails, the
        // exception leaves the test before the second session uses them.
        Serializable yardStackGkey1 = null;
        Serializable vesselStackGkey = null;
        Serializable yardStackGkey2 = null;

        // Get yard stack 1 key guid
        startHibernateAtYard1111();
        try {
            Yard thisYard = ContextHelper.getThreadYard();
            YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);

            // Create yard structure and create a stack bin in yard
            StackBlock ascBlock = StackBlock.findOrCreateStackBlock(yardModel, "M");
            YardSection yardSection = YardSection.findOrCreateYardSection(ascBlock, 1L, true);
            // Both yard stacks sit in the same section of block M, which is why the pair is
            // expected to be in the same TZ lane.
            YardStack yardBin1 = YardStack.createYardStack(yardSection, 1L);
            YardStack yardBin2 = YardStack.createYardStack(yardSection, 2L);
            yardStackGkey1 = yardBin1.getAbnGkey();
            yardStackGkey2 = yardBin2.getAbnGkey();

            // Create a vessel stack binmodel
            ShipBinModel binModel = ShipBinModel.findOrCreateShipBinModel("VSL001");
            String deckBlockCode = "A";
            int floor = 0;
            int foundationOffset = 0;
            // The ship block belongs to bin model VSL001, not to the yard model, so the vessel
            // stack key can never share a TZ lane with a yard stack.
            ShipBlock block = ShipBlock.updateOrCreateShipBlock(binModel, 2L, "A", floor, 0, foundationOffset);

            long borderAftRow = 0L;
            long borderPortCol = 0;
            long borderStarboardCol = 0;
            CellSection section = CellSection.findOrCreateCellSection(block, 1L, floor,
                    borderAftRow, borderPortCol, borderStarboardCol, true);
            long groove = section.column2Groove(borderPortCol);
            CellStack vesselBin = CellStack.updateOrCreateCellStack(section, 0L, 1L, 1L, groove);
            assertNotNull("Vessel position should be created", vesselBin);
            vesselStackGkey = vesselBin.getAbnGkey();
        } finally {
            endHibernate();
        }


        // We have the yard stack guid. Lets call isStackInSameTzLane
        startHibernateAtYard1111();
        try {
            // Api will return false even if valid vessel stack key is passed into the api.
            Boolean isSameTz = YardStack.isStackInSameTzLane(yardStackGkey1, vesselStackGkey);
            assertFalse("The api isStackInSameTzLane should return false for vessel position ", isSameTz);

            // Api will return true for the yard stack 2
            isSameTz = YardStack.isStackInSameTzLane(yardStackGkey1, yardStackGkey2);
            assertTrue("The api isStackInSameTzLane should return true for same TZ position ", isSameTz);

        } finally {
            endHibernate();
        }
    }

    /**
     * 1. Set CHE ENERGY state xml
     * 2. Create ASH
     * 3. update CHE's energy level
     * 4. fetch che again and check for battery state
     */
    public void testDeriveCheEnergyStateFromEnergyLevel() {
        // The same string serves as the yard model code here and as the ASH name below.
        String THREAD_DATA_SOURCE_YARD = "775151";
        changeModelForYard1111(THREAD_DATA_SOURCE_YARD);

        final String ashName = "775151";
        startHibernateAtYard1111();
        // The energy-state XML is saved and committed in its own session before the CHE is
        // created, so every later level change is mapped with it.
        setSetting(ArgoConfig.CHE_ENERGY_STATE, ControlTestUtils.getTestEnergyStateXml());
        endHibernate();
        startHibernateAtYard1111();

        Che ash = ControlTestUtils.initAhtChe(ashName, CheKindEnum.ASH);
        Serializable ashGkey = ash.getCheGkey();

        // Each level is committed by ending the session, and the CHE is then rehydrated. The
        // assertion therefore checks the persisted derived state, not an in-memory value. Expected
        // mapping: 65 gives YELLOW, 25 RED, 100 GREEN.
        ash.setCheEnergyLevel((long) 65); // yellow
        endHibernate();
        startHibernateAtYard1111();
        ash = Che.hydrate(ashGkey);
        assertEquals("Che energy state is not updated", BatteryStateEnum.YELLOW, ash.getCheEnergyStateEnum());

        ash.setCheEnergyLevel((long) 25); // red
        endHibernate();
        startHibernateAtYard1111();
        ash = Che.hydrate(ashGkey);
        assertEquals("Che energy state is not updated", BatteryStateEnum.RED, ash.getCheEnergyStateEnum());

        ash.setCheEnergyLevel((long) 100); // green
        endHibernate();
        startHibernateAtYard1111();
        ash = Che.hydrate(ashGkey);
        assertEquals("Che energy state is not updated", BatteryStateEnum.GREEN, ash.getCheEnergyStateEnum());

        // 150 is expected to fall outside every band of the test XML, which gives UNKNOWN.
        ash.setCheEnergyLevel((long) 150); // unknown
        endHibernate();
        startHibernateAtYard1111();
        ash = Che.hydrate(ashGkey);
        assertEquals("Che energy state is not updated", BatteryStateEnum.UNKNOWN, ash.getCheEnergyStateEnum());
        endHibernate();

    }
    //---------------------------------------------------------------------------
    // Private methods

    private void createTestEquipments() throws Exception {
        // The purge runs and commits in its own transaction before the create session starts.
        // Reruns therefore do not find leftover units with these ids.
        sessionForYard1111().invoke(
                // Crudely remove the previously created units if they are there
                new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        InventoryTestUtils.purgeUnitsByEqId(TEST_CTR_ID1, ContextHelper.getThreadComplex());
                        InventoryTestUtils.purgeUnitsByEqId(TEST_CTR_ID2, ContextHelper.getThreadComplex());
                        InventoryTestUtils.purgeUnitsByEqId(TEST_CHS_ID, ContextHelper.getThreadComplex()); //Delete Chassis
                    }
                }
        );

        startHibernateAtYard1111();
        try {
            // Lets change the data source so that no gate checks will happen
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            // Create chassis model in ASC block
            StackBlock ascBlock = ControlTestUtils.initAscBlock("CH");
            // Row 003, column 1, tier 1 is where the chassis is first placed. The position string
            // must come back non-empty, or the chassis cannot be created in the yard.
            AbstractBin initStackBin = ascBlock.findYardBinFromRowAndColumnStrings("003", "1");
            _initChassisPosition = initStackBin.getUiFullPositionWithTier(BinNameTypeEnum.STANDARD, "1");

            //Ensure that position is created
            assertNotNull("A yard position could not be created [yard position null]", _initChassisPosition);
            assertFalse("A yard position could not be created [yard position empty]", _initChassisPosition.isEmpty());

            // Row 005, column 3, tier 1 is the drop position for the divorce. It must differ from
            // the initial slot so the relocation check means something.
            AbstractBin newStackBin = ascBlock.findYardBinFromRowAndColumnStrings("005", "3");
            _newChassisPosition = newStackBin.getUiFullPositionWithTier(BinNameTypeEnum.STANDARD, "1");

            //Ensure that position is created
            assertNotNull("A yard position could not be created [yard position null]", _newChassisPosition);
            assertFalse("A yard position could not be created [yard position empty]", _newChassisPosition.isEmpty());


            // Container 1 and the chassis share line TST1, and container 2 gets TST2. This split
            // is what makes CASE 1 pass validation and CASE 3 fail it.
            LineOperator line = LineOperator.findOrCreateLineOperator("TST1");
            try {
                //Create Container
                UnitFacilityVisit ufv1 = InventoryTestUtils.makeUfv(TEST_CTR_ID1, UfvTransitStateEnum.S40_YARD);
                assert(ufv1 != null);
                Unit ctrUnit1 = ufv1.getUfvUnit();
                assert(ctrUnit1 != null);
                ctrUnit1.updateLineOperator(line);
                _ctrUnit1Gkey = ctrUnit1.getUnitGkey();
                UnitYardVisit ctrUyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
                assert(ctrUyv1 != null);
                _ctrUyvKey1 = ctrUyv1.getPrimaryKey();
            } catch (BizViolation inBizViolation) {
                failOnException("", inBizViolation);
            }
            // Flushed before the next unit is made, so each container's inserts are written in
            // order within this session.
            flushHibernate();

            LineOperator line2 = LineOperator.findOrCreateLineOperator("TST2");
            try {
                //Create Container
                UnitFacilityVisit ufv2 = InventoryTestUtils.makeUfv(TEST_CTR_ID2, UfvTransitStateEnum.S40_YARD);
                assert(ufv2 != null);
                Unit ctrUnit2 = ufv2.getUfvUnit();
                assert(ctrUnit2 != null);
                ctrUnit2.updateLineOperator(line2);
                UnitYardVisit ctrUyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());
                assert(ctrUyv2!= null);
                _ctrUyvKey2 = ctrUyv2.getPrimaryKey();
            } catch (BizViolation inBizViolation) {
                failOnException("", inBizViolation);
            }
            flushHibernate();

            //Create chassis
            UnitFacilityVisit chassisUfv = null;
            try {
                Chassis chs = findOrCreateTestChs(TEST_CHS_ID);
                chassisUfv = InventoryTestUtils.createInYardUfv(chs, _initChassisPosition);
                Unit chsUnit = chassisUfv.getUfvUnit();
                assert(chsUnit != null);
                chsUnit.updateLineOperator(line);
                EquipmentState eqs = EquipmentState.findOrCreateEquipmentState(chs, ContextHelper.getThreadOperator());
                // The operator is set on both the chassis unit and its equipment state, so the
                // pool check in CASE 3 sees TST1 whichever one it reads.
                eqs.upgradeEquipmentOperator(line, DataSourceEnum.TESTING);
                assert(chassisUfv != null);
                UnitYardVisit chsUyv = chassisUfv.getUyvForYard(ContextHelper.getThreadYard());
                assert(chsUyv != null);
                _chsUyvKey = chsUyv.getPrimaryKey();
            } catch (Exception e) {
                failOnException("", e);
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Vessel Load" hold exists on a Unit.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     * In this test scenario, hold that applied on Unit should be UnitLoad hold
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadWithVesselLoadHold() throws Exception {
        // The position is built in the setup session and used after that session has ended, when
        // the hold check runs in later sessions.
        LocPosition vesselPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            vesselPosition = createVesselPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_LOAD; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // UNIT_LOAD maps to VeslLoad, so with a vessel destination the hold must block the move.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, vesselPosition, true);
    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Rail Load" hold exists on a Unit.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     * In this test scenario, hold that applied on Unit should be UnitRamp hold, which is not associated with VesselLoad move kind
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadWithRailLoadHold() throws Exception {
        LocPosition vesselPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            vesselPosition = createVesselPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_RAMP; // hold should NOT apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // A ramp hold belongs to rail load; for a vessel load it must not block.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, vesselPosition, false);
    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Unhandled" hold exists on a Unit.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     * In this test scenario, hold that applied on Unit should be UnitAccessoryBringBackIntoYard hold, which is "Unhandled" hold type
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadWithUnhandledHold() throws Exception {
        LocPosition vesselPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            vesselPosition = createVesselPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --

        EventEnum eventEnum = EventEnum.UNIT_ACCESSORY_BRING_BACK_INTO_YARD; // hold should NOT apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // A hold on an event not tied to any move kind must not block VeslLoad.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, vesselPosition, false);
    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Vessel Load" hold exists on a Unit.
     * But the difference from testIsMoveKindAllowedForVesselLoadWithVesselLoadHold method is, the toPosition is null here.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     * In this test scenario, hold that applied on Unit should be UnitLoad hold.
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadWithNullToPosition() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // No toPosition
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_LOAD; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // Even with no destination the load hold still blocks, so a null to-position must be
        // accepted by isMoveKindAllowed.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);

    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Vessel Load" hold exists on a Unit.
     * But the difference from testIsMoveKindAllowedForVesselLoadWithVesselLoadHold method is, the toPosition is x-ray block position here.
     * Hold that is tested here is Vessel Load Hold. But since toPosition is x-ray block position, hold should not be applied.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadToXrayWithVesselLoadHold() throws Exception {
        LocPosition xrayPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            xrayPosition = createXrayPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_LOAD; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // Same hold as the vessel case; only the x-ray destination changes, and that lifts the
        // load hold.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, xrayPosition, false);

    }

    /**
     * The purpose of this test method is to test "VesselLoad" -related moves in case "Yard hold" exists on a Unit.
     * The toPosition is x-ray block position here.
     * Hold that is tested here is Yard Hold. Since toPosition is x-ray block position, hold should be applied.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForVesselLoadToXrayWithYardHold() throws Exception {
        LocPosition xrayPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            xrayPosition = createXrayPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad; // perform function test for this move kind

        // With an x-ray destination the yard-move hold decides instead, so it blocks the load.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, xrayPosition, true);
    }

    /**
     * The purpose of this test method is to test "RailLoad" -related moves in case "Yard hold" exists on a Unit.
     * But the difference from testIsMoveKindAllowedForVesselLoadToXrayWithYardHold method is, the moveKind is RailLoad here
     * Hold that is tested here is Yard Hold. Since toPosition is x-ray block position, hold should be applied.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForRailLoadToXrayWithYardHold() throws Exception {
        LocPosition xrayPosition = null;

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();

            // Create destination Position for moves of VesselLoad
            xrayPosition = createXrayPositionAndAssert();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.RailLoad; // perform function test for this move kind

        // Same as the vessel-load x-ray case with RailLoad, so the yard-hold rule for x-ray does
        // not depend on the load kind.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, xrayPosition, true);
    }


    /**
     * The purpose of this test method is to test "VesselDisch" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) Discharge hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is VesselDisch here
     * Hold that is tested here is Discharge Hold.
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForVesselDischWithDischargeHold() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_DISCH; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.VeslDisch; // perform function test for this move kind

        // No destination here or in the following move-kind tests, so only the mapping from hold
        // event to move kind decides the result.
        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);

    }

    /**
     * The purpose of this test method is to test "RailLoad" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) Ramp hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is RailLoad here
     * Hold that is tested here is Ramp Hold
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForRailLoadWithRampHold() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_RAMP; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.RailLoad; // perform function test for this move kind

        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);
    }


    /**
     * The purpose of this test method is to test "RailDisch" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) DERAMP hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is RailDisch here
     * Hold that is tested here is DERAMP Hold
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForRailDischWithDerampHold() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_DERAMP; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.RailDisch; // perform function test for this move kind

        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);

    }

    /**
     * The purpose of this test method is to test "Receival" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) RECEIVE hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is Receival here
     * Hold that is tested here is RECEIVE Hold
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */
    public void testIsMoveKindAllowedForReceivalWithReceiveHold() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_RECEIVE; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.Receival; // perform function test for this move kind

        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);

    }

    /**
     * The purpose of this test method is to test "Delivery" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) DELIVER hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is Delivery here
     * Hold that is tested here is DELIVER Hold
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForDeliveryWithDeliverHold() throws Exception {
        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_DELIVER; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.Delivery; // perform function test for this move kind

        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);
    }

    /**
     * The purpose of this test method is to test "YardMove" -related moves in case associated hold exists on a Unit.
     * Associated Hold means, 1) YARD hold, 2) "Unhandled" hold type.
     * But the difference from other tests is, the moveKind is YardMove here
     * Hold that is tested here is YARD Hold
     * isMoveKindAllowed(..) function should be calculated considering toPosition last known Position and Hold related to MoveKind
     *
     * @throws Exception
     */

    public void testIsMoveKindAllowedForYardMoveWithYardHold() throws Exception {

        startHibernateAtYard1111();
        try {
            // Initialize data
            purgeAndInitializeData();
        } finally {
            endHibernate();
        }

        // -- TEST --
        EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE; // hold should apply to move kind specified below
        WiMoveKindEnum moveKind = WiMoveKindEnum.YardMove; // perform function test for this move kind

        runIsMoveKindAllowedTest(CONTAINER_ID, eventEnum, moveKind, null, true);

    }

    /**
     * Create an WA mock at pick phase and check if it's eligible for system cancellation.
     */
    public void testIsItvReceiveCheEligibleForReset() {
        WorkAssignment wa = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ACCEPTED).once();
        EasyMock.expect(wa.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.ITV_RECEIVE).once();
        // AUTO_TRUCK
        Che che = (Che) EasyMock.createMock(Che.class);
        EasyMock.expect(che.isAgvOrAutoTruck()).andReturn(true).once();
        // These counts pin the implementation: status, purpose and the AGV/auto-truck check are
        // read once each, and the job step state exactly three times. Reading them a different
        // number of times makes verify fail.
        EasyMock.expect(che.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR).times(3);
        EasyMock.replay(wa, che);
        assertTrue("Expecting agv to be eligible for reset", ControlUtils.isItvReceiveWaEligibleForCancellation(che, wa));
        // verify checks that every once() and times(3) expectation was actually met.
        EasyMock.verify(wa, che);
    }


    /**
     * For the test, let's start shuttle WI
     */
    public void testLateForCancelShuttleAlreadyAtBrForDisch() throws BizViolation {
        changeModelForYard1111("1054391");
        startHibernateAtYard1111();

        // setup
        TlsVesselDischargeJobTestData tlsDischData = TlsVesselDischargeJobTestData.getTestData();
        tlsDischData.reset();

        tlsDischData.dispatchCarryWi(); //will give the che to the carrying WI, will not activate the itv

        // put the carry ASH at the BR .
        final Serializable brBlockGkey = getYardUtils().getQcTransferZoneBlockGkey(tlsDischData.getFetchCheName());
        assertNotNull(brBlockGkey);
        StackBlock brBlock = StackBlock.hydrate(brBlockGkey);
        AgvTestUtils.positionAhtAtTz(tlsDischData.getCarryChe(), brBlock.getBlockName());
        // Ending the session commits the CHE position before the cancel check reads it in a new
        // session.
        endHibernate();

        //test
        startHibernateAtYard1111();

        boolean tooLateToCancel = ControlUtils.isTooLateForOpportunisticItvCancel(tlsDischData.getCarryWi());
        assertTrue("Should not cancel a discharge job when shuttle is already at backreach", tooLateToCancel);
        endHibernate();
    }

    /**
     * For the test, let's start shuttle WI
     */
    public void testLateForCancelShuttleDrivingToFetchCtrAlreadyAtWsTz() throws BizViolation {
        final String ashName = "1054392";
        changeModelForYard1111(ashName);
        startHibernateAtYard1111();

        // setup
        TlsVesselLoadJobTestData tlsLoadData = TlsVesselLoadJobTestData.getTestData();
        tlsLoadData.reset();
        WorkAssignment carryWa = tlsLoadData.dispatchCarryWi(); //will give the che to the carrying WI, will not activate the itv

        // The ASH travel task must run before performMoveTo1stTz so the ASC is dispatchable when
        // the container is moved to the transfer zone.
        new AshTasks().processAhtTravelToAscToLoad(carryWa, new Date()); //asc is now dispatchable

        // put the che at WS .
        tlsLoadData.performMoveTo1stTz();
        endHibernate();

        //test
        startHibernateAtYard1111();

        // Checked in a fresh session so the committed TZ state of the load job is what is read.
        boolean tooLateToCancel = ControlUtils.isTooLateForOpportunisticItvCancel(tlsLoadData.getCarryWi());
        assertTrue("Should not cancel receive order - shuttle driving to the TZ and container is already at TZ", tooLateToCancel);
        endHibernate();
    }


    public void testIsAscDispatched() {
        WorkInstruction ascWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        // No call count is given, so EasyMock expects this once. No getWiCheWorkAssignment is
        // recorded on this mock, so when the dispatch flag is false, isAscDispatched must not read
        // the WA; a read would fail with an unexpected-call error.
        EasyMock.expect(ascWi.getWiEcStateDispatch()).andReturn(Boolean.FALSE);

        WorkInstruction ahtWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        // anyTimes leaves the number of calls free. No EasyMock.verify follows in this test, so
        // only unexpected calls can fail it.
        EasyMock.expect(ahtWi.getNextWorkInstruction()).andReturn(ascWi).anyTimes();
        EasyMock.replay(ascWi, ahtWi);

        // Scenario 1: the ASC WI is not dispatched, so the result is false.
        boolean result  = ControlUtils.isAscDispatched(Collections.singletonList(ahtWi));
        assertFalse("isAscDispatched=", result);

        WorkAssignment ascWa = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(ascWa.isWorkAssignmentAbortedOrRejected()).andReturn(Boolean.FALSE).anyTimes();

        ascWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ascWi.getWiEcStateDispatch()).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(ascWi.getWiCheWorkAssignment()).andReturn(ascWa).anyTimes();

        ahtWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ahtWi.getNextWorkInstruction()).andReturn(ascWi).anyTimes();
        EasyMock.replay(ascWa, ascWi, ahtWi);

        // Scenario 2: the ASC WI is dispatched and its WA is neither aborted nor rejected, so the
        // result is true.
        result  = ControlUtils.isAscDispatched(Collections.singletonList(ahtWi));
        assertTrue("isAscDispatched=", result);

        ascWa = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(ascWa.isWorkAssignmentAbortedOrRejected()).andReturn(Boolean.TRUE).anyTimes();

        ascWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ascWi.getWiEcStateDispatch()).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(ascWi.getWiCheWorkAssignment()).andReturn(ascWa).anyTimes();

        ahtWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ahtWi.getNextWorkInstruction()).andReturn(ascWi).anyTimes();
        EasyMock.replay(ascWa, ascWi, ahtWi);

        // Scenario 3: the dispatch flag is false and the WA is aborted, so both point to not
        // dispatched.
        result  = ControlUtils.isAscDispatched(Collections.singletonList(ahtWi));
        assertFalse("isAscDispatched=", result);

        ascWa = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(ascWa.isWorkAssignmentAbortedOrRejected()).andReturn(Boolean.FALSE).anyTimes();

        ascWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ascWi.getWiEcStateDispatch()).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(ascWi.getWiCheWorkAssignment()).andReturn(ascWa).anyTimes();

        ahtWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ahtWi.getNextWorkInstruction()).andReturn(ascWi).anyTimes();

        WorkInstruction ahtWi2 = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        // A WI with no next instruction must be tolerated in the list without error.
        EasyMock.expect(ahtWi2.getNextWorkInstruction()).andReturn(null).anyTimes();
        EasyMock.replay(ascWa, ascWi, ahtWi, ahtWi2);

        // One dispatched ASC among the list is enough for true.
        result  = ControlUtils.isAscDispatched(Arrays.asList(ahtWi, ahtWi2));
        assertTrue("isAscDispatched=", result);


        ascWa = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(ascWa.isWorkAssignmentAbortedOrRejected()).andReturn(Boolean.TRUE).anyTimes();

        ascWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ascWi.getWiEcStateDispatch()).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(ascWi.getWiCheWorkAssignment()).andReturn(ascWa).anyTimes();

        ahtWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ahtWi.getNextWorkInstruction()).andReturn(ascWi).anyTimes();

        WorkAssignment ascWa2 = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(ascWa2.isWorkAssignmentAbortedOrRejected()).andReturn(Boolean.FALSE).anyTimes();

        WorkInstruction ascWi2 = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ascWi2.getWiEcStateDispatch()).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(ascWi2.getWiCheWorkAssignment()).andReturn(ascWa2).anyTimes();

        ahtWi2 = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(ahtWi2.getNextWorkInstruction()).andReturn(ascWi2).anyTimes();
        EasyMock.replay(ascWa, ascWi, ahtWi, ascWa2, ascWi2, ahtWi2);

        // Order does not matter: the dispatched ASC is on the second AHT WI and the result is
        // still true.
        result  = ControlUtils.isAscDispatched(Arrays.asList(ahtWi, ahtWi2));
        assertTrue("isAscDispatched=", result);
    }

    /**
     * Lay out a straddle WS transfer zone with racks and check the transfer points found by type and lane
     */
    public void testGetTpByTypeAndLane() {
        final String ashName = "1230733";
        changeModelForYard1111(ashName);
        startHibernateAtYard1111();

        StackBlock tz = YardTestUtils.findOrCreateStackBlock("77WS", TlsControlTestUtils.getStraddleTzBlockFieldsChanges());
        assertNotNull(tz);
        // Racks are set up on top of the sections and stacks created here, then committed before
        // the lookups.
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 2, 1, 4, TlsControlTestUtils.getStraddleTzSectionFieldsChanges(), true);

        ControlTestUtils.setupRackForStraddleWsTz(tz);
        endHibernate();
        // A new session, so the lookups read the committed layout, not unflushed objects.
        startHibernateAtYard1111();

        // Starting WA01, lane 1
        AbstractBin rack1Lane1 = ControlTestUtils.getOneTpOfType(tz.getAbnGkey(), true);
        // Lane 1 bins are named 77WA and lane 2 bins 77WB. Racks take the 01–02 slots and DI
        // points the 03–04 slots.
        assertNotNull("No rack found in lane 1", rack1Lane1);
        assertEquals("", "77WA01", rack1Lane1.getAbnName());

        // 2nd rack lane 1 next to WA01
        AbstractBin rack2Lane1 = ControlUtils.getTpByTypeAndLane(rack1Lane1, null, true, true);
        // The third argument picks rack (true) or DI (false). The fourth picks the same lane as
        // the start bin (true) or the other lane (false).
        assertNotNull("Rack 2 not found in lane 1", rack2Lane1);
        assertEquals("", "77WA02", rack2Lane1.getAbnName());

        // 1st DI lane 1 next to WA01
        AbstractBin di1Lane1 = ControlUtils.getTpByTypeAndLane(rack1Lane1, null, false, true);
        assertNotNull("DI 1 not found in lane 1", di1Lane1);
        assertEquals("", "77WA03", di1Lane1.getAbnName());

        // 2nd DI lane 1 next to 1st DI
        AbstractBin di2Lane1 = ControlUtils.getTpByTypeAndLane(di1Lane1, null, false, true);
        // Starting from a DI and asking for a DI in the same lane returns the next one, 77WA04,
        // not the start bin itself.
        assertNotNull("DI 2 not found in lane 1", di2Lane1);
        assertEquals("", "77WA04", di2Lane1.getAbnName());


        // 1st rack lane 2 next to WA01
        AbstractBin rack1Lane2 = ControlUtils.getTpByTypeAndLane(rack1Lane1, null, true, false);
        // For the other lane the search returns that lane's first bin of the type: 77WB01 for a
        // rack, 77WB03 for a DI.
        assertNotNull("Rack 1 not found in lane 2", rack1Lane2);
        assertEquals("", "77WB01", rack1Lane2.getAbnName());

        // 1st DI lane 2 next to WA01
        AbstractBin di1Lane2 = ControlUtils.getTpByTypeAndLane(rack1Lane1, null, false, false);
        assertNotNull("DI 1 not found in lane 2", di1Lane2);
        assertEquals("", "77WB03", di1Lane2.getAbnName());

        endHibernate();
    }
    /**
     * Test the service events service
     */
    public void testRecordAndAcknowledgeCheServiceEvent() {
        LogUtils.setShowSql(true);

        // A one-element array is used because a lambda can only capture effectively final locals.
        // This lets the first session hand the created CHE to the later ones.
        Che[] che = new Che[1];
        // Step 1: record service event for CHE
        sessionForYard1111().invokeRunnable(() -> {
            che[0] = ControlTestUtils.initAgvChe("AGV01");
        }).throwIfError();
        // Recording and acknowledging each run in their own committed session, so the check
        // session sees each result.
        sessionForYard1111().invokeRunnable(() -> {
                    ControlUtils.recordServiceEventCheOffline(che[0].getCheGkey(), getTestUserContextAtYrd1111());
        }).throwIfError();
        // The CHE is passed both as the event's entity and as its related entity. Exactly one
        // unacknowledged CHE_DISPATCH_ERROR must exist.
        assertCheServiceEvent(1, false, che[0],che[0]); // Assert one alarm exists in agv
        // Step 2: Acknowledge CHE online event
        sessionForYard1111().invokeRunnable(() -> {
            ControlUtils.acknowledgeServiceEventOnCheOnline(che[0].getCheGkey(), getTestUserContextAtYrd1111());
        }).throwIfError();
        // After acknowledgement the unacknowledged finder must return nothing; the expected count
        // is ignored in this branch.
        assertCheServiceEvent(1, true, che[0], che[0]); // Assert alarms in agv is acknowledged
    }

    /**
     * Reads unacknowledged CHE_DISPATCH_ERROR events for the given CHE and related entity in a
     * separate session. If acknowledged, none may remain; otherwise the count must match.
     */
    private void assertCheServiceEvent(int inExpectedCount, boolean inIsAcknowledged, Che inChe, Entity inRelatedEntity) {
        sessionForYard1111().invokeRunnable(() -> {
            List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inChe.getEntityName(), inChe.getCheGkey(),
                    inRelatedEntity.getEntityName(), inRelatedEntity.getPrimaryKey(), EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));
            if (inIsAcknowledged) {
                assertTrue(events.isEmpty());
            } else {
                assertEquals("Incorrect alarm count", inExpectedCount, events.size());
            }

        }).throwIfError();
    }

    //---------------------------------------------------------------------------
    // Private methods

    /**
     * Method will create a unit with a hold, then test to ensure that the hold
     * creates an exception if the given WiMoveKindEnum is applied to the unit.
     * @param inContainerId A container id.
     * @param inEventEnum An event enum. The hold created for this test will explicitly
     * reference this event.
     * @param inMoveKindEnum Tested WiMoveKindEnum entity.
     * @param inToPosition Destination position of test WI
     * @param inHoldAppliesToMoveKind if true, asserts that hold blocks movekind, otherwise asserts it doesn't block
     * @throws Exception
     */

    private void runIsMoveKindAllowedTest(
            @NotNull String inContainerId,
            @NotNull EventEnum inEventEnum,
            @NotNull WiMoveKindEnum inMoveKindEnum,
            @Nullable LocPosition inToPosition,
            boolean inHoldAppliesToMoveKind) throws Exception {

        // The hold is created and committed in its own session, so the check session reads it from
        // the database.
        startHibernateAtYard1111();
        try {
            // Create hold for unit
            ControlTestUtils.createHoldForUnit(inEventEnum.getKey(), inContainerId);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // The flag is inverted relative to the call under test: true means isMoveKindAllowed
            // must return false, because the hold blocks the move.
            if (inHoldAppliesToMoveKind) {
                assertHoldAppliesToMoveKind(inMoveKindEnum, inContainerId, inToPosition);
            } else {
                assertHoldDoesNotApplyToMoveKind(inMoveKindEnum, inContainerId, inToPosition);
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * Purge units, initially there should be no constrains for move kinds related to test data
     */
    private void purgeAndInitializeData() throws Exception {

        // Runs inside the caller's open session and opens none itself. Every test calls it before
        // creating the destination position.
        InventoryTestUtils.purgeUnitsByEqId(CONTAINER_ID);

        // Create ASC block and CHE.
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", CHE_SHORT_NAME);

        // Create container with last known position on ASC.
        ControlTestUtils.createUnitInYard(CONTAINER_ID, "4200", "010281.1");
    }

    /**
     * Requires an open session and a hold already committed for the container.
     */
    private void assertHoldAppliesToMoveKind(@NotNull WiMoveKindEnum inWiMoveKindEnum,
                                             @NotNull String inContainerId,
                                             @Nullable LocPosition inWiToPosition) throws Exception {
        // Test that hold applies to move kind
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inContainerId));

        assertFalse("Move kind should not be allowed", InventoryUtil.isMoveKindAllowed(inWiMoveKindEnum, unit, inWiToPosition));
    }

    /**
     * Mirror of assertHoldAppliesToMoveKind: here isMoveKindAllowed must return true.
     */
    private void assertHoldDoesNotApplyToMoveKind(@NotNull WiMoveKindEnum inWiMoveKindEnum,
                                         @NotNull String inContainerId,
                                         @Nullable LocPosition inWiToPosition) throws Exception {
        // Test that hold does not apply to move kind
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inContainerId));

        assertTrue("Move kind should be allowed", InventoryUtil.isMoveKindAllowed(inWiMoveKindEnum, unit, inWiToPosition));
    }


    /**
     * The vessel class bin model is set up before the position at VESSEL_POSITION is created on
     * the visit.
     */
    private LocPosition createVesselPositionAndAssert() throws Exception {

        // Create vessel visit
        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(VISIT_ID_NO_OP, "POPEYE", ContextHelper.getThreadFacility());

        // Get Vessel Class
        VesselClass vesselClass = (VesselClass) vesselVisit.getCarrierVesselClass();
        // The cast above throws ClassCastException if the visit's vessel class is of another type;
        // this assertion only catches null.
        assertNotNull("vesselClass is null", vesselClass);

        // Create Bin Model of Vessel Class
        ControlTestUtils.setUpVesselClassWithBinModel(vesselClass.getVesclassId());

        // Now create a Position
        LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, VESSEL_POSITION, DoorDirectionEnum.AFT.getKey(), true);

        assertNotNull("A vessel position should have been created", vesselPosition);

        return vesselPosition;
    }

    /**
     * The x-ray block must be laid out before it can be found as XRY. The position is made for a
     * 20-foot basic length.
     */
    private LocPosition createXrayPositionAndAssert() throws Exception {
        ControlTestUtils.layoutXrayBlock();

        AbstractBin xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.getContextYardBinModel(), "XRY");
        LocPosition xrayPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), xrayBlock, null, EquipBasicLengthEnum.BASIC20, null);
        assertNotNull("A position to the x-ray block should have been created", xrayPosition);

        return xrayPosition;
    }
}
