package com.talbero.control.business.model.decking;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.Arrays;
import org.apache.log4j.Logger;

/**
 * Decking tests for ASH transfer zones next to ASC blocks, run against YARD_MODEL_CODE with
 * one-time block setup.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {


    /**
     * Overweight twins dispatched to one ASH are decked to different lanes of the TZ.
     */
    public void testOverWeightTwinsToDifferentLanes() throws BizViolation {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0204";

        // The test weight limits are written first, in their own session, so the dispatch below
        // sees them.
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits()))
                .throwIfError();
        startHibernateAtYard1111();

        //Prepare and create
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();  // For e.g., block pair: 02CMP with W2

        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP",
                YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        // The blocks are committed before the purge and the move-kind change run in the next
        // session.
        endHibernate();

        startHibernateAtYard1111();
        // The TZ block starts with no stack status, which the assertNull below checks.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock,true);
        endHibernate();
        startHibernateAtYard1111();
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        // This matches ABN_Z_INDEX_MAX in getBlockFieldChangesForAshTz and NUM_TZ_TIERS.
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section,
                blTzPair._tzBlock.getMinColumn());
        assertNull(stack.getStackStatusChars());
        // PROVIDE LOCATION
        LocPosition locForAsh =
                LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                        blTzPair._tzBlock,
                        "",
                        EquipBasicLengthEnum.BASIC20,
                        Long.valueOf(1));

        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh23 = ControlTestUtils.initAhtChe("ASH23", CheKindEnum.ASH);
        theAsh23.setCheLastKnownLocPos(locForAsh);
        // Keep only the key, because the CheAssignment is built in a later session.
        Serializable ash23Key = theAsh23.getPrimaryKey();

        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, "02", false);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                "01.02.82", _qcCheKey, "0012.1", equipmentId3, null, "02", false);

        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable loadWi2Key = loadWi2.getPrimaryKey();

        Serializable uyv2Key = loadWi1.getWiUyv().getPrimaryKey();
        Serializable uyv3Key = loadWi2.getWiUyv().getPrimaryKey();
        // The twin pairing has to happen before the doors and weights are set and committed, so
        // the dispatch sees both units as one twin.
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        // The current doors face opposite ways, EAST and WEST, while both plans ask for FWD.
        loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        // Setting 30000 kg on each unit is what makes this twin pair the overweight case, under
        // the weight limits set at the start.
        loadWi1.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);
        loadWi2.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);

        endHibernate();
        startHibernateAtYard1111();

        // The assignments are built from keys saved earlier because they span sessions.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv2Key, loadWi1.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv3Key, loadWi2.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferTypeRequest(false));
        // Both units go to ASH23 in one ITV_RECEIVE assignment, so they are decked as a single
        // dispatch.
        CheAssignment cheAssignment = new CheAssignment(ash23Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        // Rehydrate in the new session, since the previous session has ended; the work
        // instructions are read from these new instances.
        loadWi1=WorkInstruction.hydrate(loadWi1Key);
        loadWi2 = WorkInstruction.hydrate(loadWi2Key);
        IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher(TEST1_TZDECKER_PROBLEM_TYPE);
        WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // Both twins land on slot 007, tier 1, but in different lanes, A and B. The lane letters
        // come from the alpha bin name table that getBlockFieldChangesForAshTz sets as row naming.
        assertEquals("W2A007.1",loadWi1.getWiFromPosition().getPosSlot());
        assertEquals("W2B007.1",loadWi2.getWiFromPosition().getPosSlot());

        endHibernate();
        // Clears the weight limits in their own session so later tests run without them.
        sessionForYard1111().invokeRunnable(() -> setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, null)).throwIfError();
    }

    /**
     * Stores a tank rail type on the container resolved from the visit's primary equipment. It
     * hydrates and updates through the open session, so a session must be active.
     */
    private void updateTankRailType(Serializable inUfvGKey, TankRailTypeEnum inTankRailType) {
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
        Equipment eq = ufv.getUfvUnit().getPrimaryEq();
        Container ctr = Container.resolveCtrFromEq(eq);
        ctr.setFieldValue(ArgoRefField.EQ_TANK_RAILS, inTankRailType);
        _hibernateApi.update(ctr);
    }

    @Override
    protected void createAllBlocksForTZDeckingTests() {
        super.createAllBlocksForTZDeckingTests();
        DeckingTestUtils.findOrCreateAscBlocks("01CMP", TZ_WS_NAME1, 3, 3, 2, 2, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        DeckingTestUtils.findOrCreateAscBlocks("02CMP", TZ_WS_NAME2, 3, 3, 2, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        DeckingTestUtils.findOrCreateAscBlocks("03CMP", TZ_WS_NAME3, 3, 3, 4, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                getBlockFieldChangesForAshTz(), false);
        // The "0A" pair uses the wheeled TZ field changes instead of the ASH TZ changes used for
        // the other three blocks.
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", TZ_WS_NAMEA, 3, 3, 4, 4, NUM_TZ_TIERS, 1, false, TZBlockAssociationEnum.ROWHIGH, true,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), false);
        // A failed bollard layout is only logged. The blocks created above are kept and setup goes
        // on.
        try {
           ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            Logger.getLogger(AshTzDeckingSaTestSuite.class.getName()).error(e.getMessage());
        }
    }

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    @Override
    protected boolean isSetupInvoked() {
        // The flag is static, so the one-time setup state survives across instances of this class.
        return _setupInvokedForAshTest;
    }

    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForAshTest = inSetupInvoked;
    }

    /**
     * Field changes for an ASH TZ block: straddle TZ defaults with alphabetic row names, a SOUTH
     * block direction and two tiers.
     */
    private FieldChanges getBlockFieldChangesForAshTz() {
        BinNameTable alphaBinNameTable = YardTestUtils.findOrCreateAlphaBinNameTable();
        FieldChanges tzBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TEST_WSTZ_FULL_POS_FORMAT);
        tzBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TEST_WSTZ_POSITION_FORMAT);
        // Alpha bin names for both row conventions give letter lanes, as in "W2A007.1".
        tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, alphaBinNameTable.getBntGkey());
        tzBlockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, alphaBinNameTable.getBntGkey());
        tzBlockFieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        // The tier range runs from 1 to 2, which is NUM_TZ_TIERS tiers.
        tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN,Integer.valueOf(1));
        tzBlockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX,Integer.valueOf(2));

        return tzBlockFieldChanges;
    }

    private static boolean _setupInvokedForAshTest = false;
    private static final Logger LOGGER = Logger.getLogger(AshTzDeckingSaTestSuite.class);
    private static final String YARD_MODEL_CODE = "77569";

    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIX1 = "01";
    private static final String BLOCK_PREFIX2 = "02";
    private static final String BLOCK_PREFIX3 = "03";
    private static final String BLOCK_PREFIXA = "0A";
    private static final String TZ_WS_NAME1 = "W1";
    private static final String TZ_WS_NAME2 = "W2";
    private static final String TZ_WS_NAME3 = "W3";
    private static final String TZ_WS_NAMEA = "WA";
    private static final int NUM_TZ_TIERS = 2;

    private boolean _isTzDeckingTemporalModelOn;
    private static final String TEST_WSTZ_POSITION_FORMAT = "B2R2C3";
    private static final String TEST_WSTZ_FULL_POS_FORMAT = "B2R2C3.T1";

    private static final String TEST1_TZDECKER_DATA_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerTestDataProviderNonUrgentJobs.groovy";
    private static final String TEST1_TZDECKER_PROBLEM_TYPE = "TEST1_TZ_DECKER";
    private static final String TEST2_TZDECKER_DATA_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerTestDataProviderUrgentJobs.groovy";
    private static final String TEST2_TZDECKER_PROBLEM_TYPE = "TEST2_TZ_DECKER";

    private static final String TEST_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String DEFAULT_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "extension/system/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_EXT_NAME = "TZDeckerModifiedPenaltiesProvider";
    private static final String DEFAULT_TZ_DECKER_DATA_PROVIDER_EXT_NAME = "TransferZoneDeckerDefaultDataProvider";

    private static final String EQID_ATTP1 = "TEST_ATTP01";
    private static final String EQID_ATTP2 = "TEST_ATTP02";
    private static final String EQID_ATTP3 = "TEST_ATTP03";
    private static final String EQID_ATTP4 = "TEST_ATTP04";

    private final AshTasks _ashTasks = new AshTasks();
    private final AscTasks _ascTasks = new AscTasks();
}
