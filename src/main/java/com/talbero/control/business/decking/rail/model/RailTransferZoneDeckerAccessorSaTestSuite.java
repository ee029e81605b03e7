/*
 * Integration tests for the rail transfer zone decker data accessors. Two tests hand hand-built
 * work instruction value objects straight to makeMoveInfoWithoutFromSlot and check that each field
 * is copied. The rest create a real unit visit or TBD unit with a yard work instruction, get an
 * accessor from the provider bean and check addFromSlotInfoToRailWiInfo. Which accessor the
 * provider returns depends on the live positionable cache: setUp clears it, and the Cache tests
 * rebuild it after creating their data. Persistence work runs inside sessionForYard1111 lambdas,
 * and throwIfError rethrows any failure.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.AbstractInventoryTestCase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RailTransferZoneDeckerAccessorSaTestSuite extends AbstractInventoryTestCase {

    public RailTransferZoneDeckerAccessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Primary key of yard 1111. It is read in setUp inside a session, then used outside sessions
     * to clear and rebuild that yard's live positionable cache.
     */
    private Long _yardKey;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The yard entity is only read inside the session; keeping its key lets the cache calls
        // run without one.
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard = getYrd1111();
            _yardKey = yard.getYrdGkey();
        }).throwIfError();
        // Clearing the cache means each test starts without it. That is what lets the Db tests
        // expect the provider to fall back to RailTransferZoneDeckerDbDataAccessor, while the
        // Cache tests rebuild the cache after creating their data.
        YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }


    //  Test making a move info without from slot for a unit visit work instruction.
    public void testMakeMoveInfoWithoutFromSlotUfv(){

        // Setup the vo with all the columns, for this moment it is VeslLoad.

        ValueObject ufvVo = new ValueObject("WorkInstruction");
        // The keys are arbitrary negative values. Nothing is persisted: the value object goes
        // straight to the accessor.
        ufvVo.setEntityPrimaryKey(-9087987L);
        ufvVo.setFieldValue(MovesField.WI_GKEY, -9087987L);
        ufvVo.setFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID, "MMIWFS1234");
        ufvVo.setFieldValue(MovesCompoundField.WI_UYV_UFV, -998768687L); // VeslLoad, so it will the UFV field.
        ufvVo.setFieldValue(MovesCompoundField.WI_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC40);
        ufvVo.setFieldValue(MovesCompoundField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
        ufvVo.setFieldValue(MovesCompoundField.WI_POS_BIN, -97897L);
        ufvVo.setFieldValue(MovesCompoundField.WI_POS_SLOT, "ABCD.1");
        ufvVo.setFieldValue(MovesCompoundField.WI_POS_LOC_GKEY, -97897978L);
        ufvVo.setFieldValue(MovesCompoundField.WI_MOVE_NUMBER, 1.5d);

        // Constructed directly rather than through the provider, so no cache or session is
        // involved.
        RailTransferZoneDeckerDbDataAccessor da = new RailTransferZoneDeckerDbDataAccessor();
        RailWiInfo rwi = da.makeMoveInfoWithoutFromSlot(ufvVo);

        assertNotNull("Expected rwi to be non-null", rwi);
        // Here the owner id and gkey come from the unit visit compound fields; the TBD test
        // expects them from the WI_TBD_UNIT fields instead.
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID), rwi.getOwnerId());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_UYV_UFV), rwi.getOwnerGkey());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_PRIMARY_EQ_BASIC_LENGTH), rwi.getBasicLength());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_MOVE_KIND), rwi.getMoveKind());

        // The WI_POS fields fill the to-slot info; the from slot is left for
        // addFromSlotInfoToRailWiInfo to fill.
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_POS_BIN), rwi.getToSlotInfo().getBinGkey());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_POS_SLOT), rwi.getToSlotInfo().getSlot());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_POS_LOC_GKEY), rwi.getToSlotInfo().getLocGkey());
        assertEquals(ufvVo.getFieldValue(MovesCompoundField.WI_MOVE_NUMBER), rwi.getMoveNumber());
    }

    /**
     * Same checks as the unit visit case, but with VeslDisch and the WI_TBD_UNIT fields, whose
     * equipment type id is expected to become the owner id.
     */
    public void testMakeMoveInfoWithoutFromSlotTbdu(){
        // Setup the vo for TBD unit, for now it will be discharge but this all other fields.
        ValueObject tbduVo = new ValueObject("WorkInstruction");
        tbduVo.setEntityPrimaryKey(-9087987L);
        tbduVo.setFieldValue(MovesField.WI_GKEY, -9087987L);
        tbduVo.setFieldValue(MovesCompoundField.WI_TBD_UNIT_EQUIP_TYPE_ID, "MMIWFS1234");
        tbduVo.setFieldValue(MovesCompoundField.WI_TBD_UNIT, -9886786L);
        tbduVo.setFieldValue(MovesCompoundField.WI_TBD_UNIT_EQTYPE_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
        tbduVo.setFieldValue(MovesCompoundField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
        tbduVo.setFieldValue(MovesCompoundField.WI_POS_BIN, -977897L);
        tbduVo.setFieldValue(MovesCompoundField.WI_POS_SLOT, "ABCD.2");
        tbduVo.setFieldValue(MovesCompoundField.WI_POS_LOC_GKEY, -9787978L);
        tbduVo.setFieldValue(MovesCompoundField.WI_MOVE_NUMBER, 0.5d);

        RailTransferZoneDeckerDbDataAccessor da = new RailTransferZoneDeckerDbDataAccessor();
        RailWiInfo rwi = da.makeMoveInfoWithoutFromSlot(tbduVo);

        assertNotNull("Expected rwi to be non-null", rwi);
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_TBD_UNIT_EQUIP_TYPE_ID), rwi.getOwnerId());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_TBD_UNIT), rwi.getOwnerGkey());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_TBD_UNIT_EQTYPE_BASIC_LENGTH), rwi.getBasicLength());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_MOVE_KIND), rwi.getMoveKind());

        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_POS_BIN), rwi.getToSlotInfo().getBinGkey());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_POS_SLOT), rwi.getToSlotInfo().getSlot());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_POS_LOC_GKEY), rwi.getToSlotInfo().getLocGkey());
        assertEquals(tbduVo.getFieldValue(MovesCompoundField.WI_MOVE_NUMBER), rwi.getMoveNumber());
    }


    /**
     * Cache variant for a TBD unit. The data is created first and the cache is rebuilt afterwards
     * so the new work instruction is in it; the provider must then return the cache accessor.
     */
    public void testAddFromSlotInfoToRailWiInfoCacheTbdu() {
        Long wiGkey = setUpAddFromSlotInfoToRailWiInfoTestTbdu();

        // Rebuilt outside any session, after the setup session has returned.
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

        sessionForYard1111().invokeRunnable(() -> {
            IRailTransferZoneDeckerDataAccessor da = getRailTransferZoneDeckerDataAccessor();
            assertTrue("RailTransferZoneDeckerCacheDataAccessor was not returned, instead got " + da,
                    da instanceof RailTransferZoneDeckerCacheDataAccessor);

            // The cast is needed because addFromSlotInfoToRailWiInfo is protected on the abstract
            // class, so it cannot come from the public interface the provider returns.
            doAddFromSlotInfoToRailWiInfoTestTbdu(wiGkey, (AbstractRailTransferZoneDataAccessor)da);
        }).throwIfError();


    }

    /**
     * Database variant: the cache cleared in setUp is not rebuilt, so the provider is expected to
     * return the database accessor.
     */
    public void testAddFromSlotInfoToRailWiInfoDbTbdu() {
        Long wiGkey = setUpAddFromSlotInfoToRailWiInfoTestTbdu();

        // No need to have the cache, just use database data.

        sessionForYard1111().invokeRunnable(() -> {
            IRailTransferZoneDeckerDataAccessor da = getRailTransferZoneDeckerDataAccessor();
            assertTrue("RailTransferZoneDeckerDbDataAccessor was not returned, instead got " + da,
                    da instanceof RailTransferZoneDeckerDbDataAccessor);

            doAddFromSlotInfoToRailWiInfoTestTbdu(wiGkey, (AbstractRailTransferZoneDataAccessor)da);
        }).throwIfError();
    }


    // must have multiple test cases for ufvs: first work instruction has from position, second has not.

    // test where wi has from position.
    public void testAddFromSlotInfoToRailWiInfoCacheUfv() {
        // Creates a storage unit visit placed at E04B.1 and one planned yard move to E04A.1 with
        // move number 1.0.
        Long wiGkey = setUpAddFromSlotInfoToRailWiInfoTestUfv();
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

        sessionForYard1111().invokeRunnable(() -> {
            IRailTransferZoneDeckerDataAccessor da = getRailTransferZoneDeckerDataAccessor();
            assertTrue("RailTransferZoneDeckerCacheDataAccessor was not returned, instead got " + da,
                    da instanceof RailTransferZoneDeckerCacheDataAccessor);

            doAddFromSlotInfoToRailWiInfoTestUfv(wiGkey, (AbstractRailTransferZoneDataAccessor)da);
        }).throwIfError();
    }

    // Test where wi does not have a from position set... need to use the unit visit position.
    public void testAddFromSlotInfoToRailWiInfoCacheWi() {
        // Set up the first work instruction
        Long wiGkey = setUpAddFromSlotInfoToRailWiInfoTestUfv();

        // Set up the second work instruction
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull("wi is not expected to be null", wi);
            LocPosition wiLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E04B.1",
                    null, EquipBasicLengthEnum.BASIC20, true);
            // The second instruction goes to E04B.1, the unit's own slot, with move number 0.5
            // against the first one's 1.0. The from slot expected for the first instruction is
            // therefore E04B.1 whether it is taken from this instruction or from the unit.
            createWiForUfv(wi.getWiUfv().getUfvGkey(), wiLocPos, 0.5d);
        }).throwIfError();

        // Rebuild the cache and run the test.
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
        // The cache is rebuilt only after both instructions exist, so both are present when
        // getPreviousWiPositionable runs.
        sessionForYard1111().invokeRunnable(() -> {
            IRailTransferZoneDeckerDataAccessor da = getRailTransferZoneDeckerDataAccessor();
            assertTrue("RailTransferZoneDeckerCacheDataAccessor was not returned, instead got " + da,
                    da instanceof RailTransferZoneDeckerCacheDataAccessor);

            doAddFromSlotInfoToRailWiInfoTestUfv(wiGkey, (AbstractRailTransferZoneDataAccessor)da);
        }).throwIfError();

    }


    public void testAddFromSlotInfoToRailWiInfoDbUfv() {
        Long wiGkey = setUpAddFromSlotInfoToRailWiInfoTestUfv();

        // No need to rebuild the cache, just use database data.

        sessionForYard1111().invokeRunnable(() -> {
            IRailTransferZoneDeckerDataAccessor da = getRailTransferZoneDeckerDataAccessor();
            assertTrue("RailTransferZoneDeckerDbDataAccessor was not returned, instead got " + da,
                    da instanceof RailTransferZoneDeckerDbDataAccessor);
            doAddFromSlotInfoToRailWiInfoTestUfv(wiGkey, (AbstractRailTransferZoneDataAccessor)da);
        }).throwIfError();
    }


    /**
     * Shared check for the unit visit tests. The from slot must be E04B.1, the slot createWiForUfv
     * gave the unit, not E04A.1, the instruction's own to-position.
     */
    private static void doAddFromSlotInfoToRailWiInfoTestUfv(Long inWiGkey,
                                                             AbstractRailTransferZoneDataAccessor inDataAccessor) {
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        assertNotNull(wi);
        // The cache accessor's from-slot lookup reads only the wi gkey, the owner gkey (the unit
        // visit, used when there is no earlier instruction) and isForTbdUnit; the other arguments
        // are not checked here.
        RailWiInfo railWiInfo = new RailWiInfo(inWiGkey, "", wi.getWiUfv().getUfvGkey(),
                wi.getWiUfv().getBasicLength(), wi.getWiMoveKind(), null, new SlotInfo("", 0L, 0L), -1.0,
                false);

        inDataAccessor.addFromSlotInfoToRailWiInfo(railWiInfo);

        assertNotNull("from slot info was null", railWiInfo.getFromSlotInfo());
        assertEquals("From slot should have been E04B.1", "E04B.1", railWiInfo.getFromSlotInfo().getSlot());
    }


    /**
     * Unlike the unit visit check, the RailWiInfo is loaded through the accessor under test, so it
     * is built from the stored instruction, and the expected from slot is null.
     */
    private static void doAddFromSlotInfoToRailWiInfoTestTbdu(Long inWiGkey, AbstractRailTransferZoneDataAccessor inDataAccessor) {
        // For a work instruction that is for a TBD unit, a from slot info should never exist.
        // use real data for this test. Use loadRailWiInfos(List<Long> wiGkeys to set it up)
        List<RailWiInfo> railWiInfos = inDataAccessor.loadRailWiInfos(Collections.singletonList(inWiGkey));
        // An empty list means the instruction was not found (the cache accessor logs and skips
        // gkeys missing from the cache), and get(0) would then fail.
        assertFalse("railWiInfos was empty", railWiInfos.isEmpty());

        RailWiInfo railWiInfo = railWiInfos.get(0);
        inDataAccessor.addFromSlotInfoToRailWiInfo(railWiInfo);

        assertNull("from slot info was not null", railWiInfo.getFromSlotInfo());
    }

    private long setUpAddFromSlotInfoToRailWiInfoTestUfv() {
        // Fixed container id; createWiForUfv also uses it as the work queue name.
        String cntrId = "AFSITRWIU";
        sessionForYard1111().invokeRunnable(() -> {
            // Removes units left over from an earlier run with the same id, so createUfv starts
            // from a clean state.
            purgeUnitsByEqId(cntrId);
        }).throwIfError();

        Long ufvGkey = (Long) createUfv(cntrId, UfvTransitStateEnum.S40_YARD, UnitCategoryEnum.STORAGE);
        // invokeCallable hands the lambda's return value back through the PersistenceTemplate,
        // which is read with getResult once throwIfError has passed.
        PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
            LocPosition wiLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E04A.1",
                    null, EquipBasicLengthEnum.BASIC20, true);
            WorkInstruction wi = createWiForUfv(ufvGkey, wiLocPos, 1.0d);
            return wi.getWiGkey();
        }).throwIfError();
        Long wiGkey = pt.getResult();

        assertNotNull("wiGkey found to be null", wiGkey);
        // The Long is unboxed by the long return type, so the assertNotNull above guards this
        // unboxing.
        return wiGkey;
    }


    /**
     * Moves the unit to E04B.1, then creates a planned YardMove instruction for its yard visit in
     * queue AFSITRWIU and sets the instruction's to-position and move number. It must run inside a
     * session, because it hydrates entities and reads the thread yard.
     */
    @NotNull
    private static WorkInstruction createWiForUfv(long inUfvGkey, @NotNull LocPosition inToPos, double inMoveNumber) throws BizViolation {
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
        // Update yard slot ensures that the live positions are kept in sync.
        ufv.updateYardSlot("E04B.1");
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("AFSITRWIU", WqTypeEnum.YARD);
        assertNotNull(wq);
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);

        // This to-position is what the cache accessor reads from WI_POS_SLOT, WI_POS_LOC_GKEY and
        // WI_POS_BIN when this instruction is the previous one for another instruction.
        wi.updatePosition(inToPos);
        wi.updateWiMoveNumber(inMoveNumber);
        return wi;
    }

    /**
     * Creates an empty TBD unit of equipment type 2200 on the complex's generic railcar visit,
     * plus one yard move instruction for it to E04A.1 with move number 1, and returns the
     * instruction's gkey.
     */
    @NotNull
    private Long setUpAddFromSlotInfoToRailWiInfoTestTbdu() {
        PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
            CarrierVisit rcv = CarrierVisit.getGenericRailcarVisit(ContextHelper.getThreadComplex());

            TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(), rcv,
                    EquipType.findEquipType("2200"), getTestLineOp1(), UnitCategoryEnum.STORAGE);
            assertNotNull(tbdu);

            // Its queue name differs from the AFSITRWIU queue used by the unit visit setup.
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("AFSITRWIT", WqTypeEnum.YARD);
            assertNotNull(wq);


            LocPosition wiLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E04A.1",
                    null, EquipBasicLengthEnum.BASIC20, true);
            WorkInstruction wi = WorkInstruction.createWorkInstruction(tbdu, 1d, WiMoveKindEnum.YardMove, wq,
                    wiLocPos);

            return wi.getWiGkey();
        }).throwIfError();
        Long wiGkey = pt.getResult();

        assertNotNull("wiGkey found to be null", wiGkey);
        return wiGkey;
    }

    /**
     * Looks the provider up as a bean by name. The accessor it returns depends on the cache state
     * for the thread's user context and yard, so this is called inside a session.
     */
    @NotNull
    private static IRailTransferZoneDeckerDataAccessor getRailTransferZoneDeckerDataAccessor() {
        IRailTransferZoneDeckerDataAccessorProvider railTzDeckerDataAccessorProvider =
                (IRailTransferZoneDeckerDataAccessorProvider)PortalApplicationContext.getBean("railTransferZoneDeckerDataAccessorProvider");
        return railTzDeckerDataAccessorProvider.getRailTransferZoneDeckerDataAccessor();
    }

    /**
     * Builds a RailWiInfo in memory with owner id 2200, RailDisch and true as the last argument,
     * then expects no from slot. Because null is passed as the from slot, the assertion also holds
     * when the accessor returns early without setting it, as the cache accessor does for a gkey
     * that is not in the cache.
     */
    private static void doAddFromSlotInfoToRailWiInfoTbduTest(AbstractRailTransferZoneDataAccessor inDa) {
        RailWiInfo railWiInfo = new RailWiInfo(-98797L, "2200", -9797L, EquipBasicLengthEnum.BASIC20,
                WiMoveKindEnum.RailDisch,null, new SlotInfo("ABC", null, -98798787L), 0.5d, true);

        inDa.addFromSlotInfoToRailWiInfo(railWiInfo);

        SlotInfo fromSlotInfo = railWiInfo.getFromSlotInfo();
        assertNull("fromSlotInfo expected to be null", fromSlotInfo);
    }
}
