package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.TwinTransferTypeResolver;
import com.talbero.control.business.model.TwinWiFromDifferentBlockDispatchOrderSelector;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Tests to verify that AGV manual dispatch logic and related util methods work properly.
 *
 * This basic test suite only contains tests for AGV Twin load from the same block/different block .
 */
public class AgvManualDispatchSaTestSuite extends BaseControlTestCase {

  /**
   * Runs before every test, but the yard, CHEs and AHT pool are built only once because _data is
   * static. Each test rebuilds just its own units through one of the createData methods below.
   */
  @Override
  public void setUp() throws Exception {
    super.setUp();
    sessionForYard1111().invokeRunnable(() -> {
      // Only the first test in the JVM gets past this check. Every later test reuses the yard and
      // CHEs built here.
      if (_data == null) {
        ControlTestUtils.setAhtPoolName("AGVVESSEL");
        _data = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
        LOGGER.info("Initializing the yard and ches");
        _data.initYardAndChes();
      }
    }).throwIfError();
  }

  /**
   * Builds a twin pair with the default WI values. The second origin is left at its default, which
   * the same-block tests rely on.
   */
  public void createDataForTwinInSameBlock() {
    sessionForYard1111().invokeRunnable(() -> {
      // Purge first so that WIs and work assignments left by earlier tests, which share the static
      // _data, cannot take part in this dispatch.
      ControlTestUtils.purgeMovesAndHistory();
      _data.populateWitDefaultValues();
      _data.initUnits();
    }).throwIfError();
  }

  /**
   * Builds a twin pair whose second unit sits in block 02ASC and is fetched by ASC02, while the
   * first keeps its default block.
   */
  public void createDataForTwinInDifferentBlock() {

    sessionForYard1111().invokeRunnable(() -> {
      //First clear all pre-existing work instructions.
      ControlTestUtils.purgeMovesAndHistory();
      _data.populateWitDefaultValues();

      // These setters sit after populateWitDefaultValues and before initUnits, so the second unit
      // is created at the 02ASC positions set here.
      _data.setFetchChe2Name("ASC02");
      _data.setOrigin2("020111.1");
      _data.setOrigin2AscBlockName("02ASC");
      _data.setOrigin2AscBlockTzName("02WS");
      _data.setOrigin2TzPosition("020421.1");
      _data.setAutoDbPos2Origin("YARD.02ASC.1.011.1");
      _data.setAutoDbPosOrigin2WsTzSlot("WSTP.02WS.1");

      _data.initUnits();
    }).throwIfError();
  }

  public AgvManualDispatchSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Test Scenario: WIs to be loaded from same block, same door direction ,lower
   * twin has asc as its destination position(load - transfer),upper twin has AGV
   * as its destination position (direct - fetch)
   * <p>
   * Expected Behaviour: Both WIs should be manually dispatched to the AGV.
   */
  public void testTwinLoadSameBlockSameDoorDirection() throws BizViolation {

    createDataForTwinInSameBlock();

    // Door directions are set in their own session, which is closed before manualDispatch, so the
    // dispatch reads the updated values.
    startHibernateAtYard1111();
    UnitFacilityVisit ufv1 = _data.getCarryWi1().getWiUfv();
    ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
    UnitFacilityVisit ufv2 = _data.getCarryWi2().getWiUfv();
    ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    // A fresh session reads back what manualDispatch stored.
    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();
    assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNotNull("Work instruction does not have itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Test Scenario: WIs to be loaded from same block, different door direction ,lower
   * twin has asc as its destination position(load - transfer),upper twin has AGV
   * as its destination position (direct - fetch)
   * <p>
   * Expected Behaviour: Only the lower WI will be manually dispatched to the AGV.
   */
  public void testTwinLoadSameBlockDifferentDoorDirection() throws BizViolation {

    createDataForTwinInSameBlock();

    startHibernateAtYard1111();
    UnitFacilityVisit ufv1 = _data.getCarryWi1().getWiUfv();
    ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
    UnitFacilityVisit ufv2 = _data.getCarryWi2().getWiUfv();
    ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();
    assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNull("Work instruction has itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }


  /**
   * Test Scenario: WIs to be loaded from same block, different door direction ,lower
   * twin has asc as its destination position(fetch - transfer),upper twin has AGV
   * as its destination position (direct - load)
   * <p>
   * Expected Behaviour: Only the upper WI will be manually dispatched to the AGV.
   */
  public void testTwinLoadSameBlockDifferentDoorDirectionModifiedWiSeq() throws BizViolation {

    createDataForTwinInSameBlock();

    startHibernateAtYard1111();
    // Modify the WI Sequence.
    _data.getCarryWi1().updateWiSequence(2L);
    _data.getCarryWi2().updateWiSequence(1L);
    UnitFacilityVisit ufv1 = _data.getCarryWi1().getWiUfv();
    ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
    UnitFacilityVisit ufv2 = _data.getCarryWi2().getWiUfv();
    ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();
    assertNull("Work instruction has itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNotNull("Work instruction does not have itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }


  /**
   * Test Scenario: AGV is at stack 01, Block 01.
   * <p>
   * Scenario A: Block 01 work instructions are used(because of distance/door direction)
   * <p>
   * Expected Behaviour: Wi1 must be dispatched, Wi2 must not be dispatched.
   */
  public void testTwinLoadDifferentBlockAgvNearUnit1() throws BizViolation {

    createDataForTwinInDifferentBlock();

    startHibernateAtYard1111();
    // Puts the AGV at 01WS, the first block's transfer zone, so WI1 is the one expected to be
    // dispatched.
    LocPosition testPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "01WS", null, EquipBasicLengthEnum.BASIC20, true);
    _data.getCarryChe().setCheLastKnownLocPos(testPosition);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();
    assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNull("Work instruction has itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Test Scenario: Yard TZ positions are unknown, agv position is unknown
   * <p>
   * Scenario A: Based on door directions
   * <p>
   * Expected Behaviour: Wi1 must be dispatched, Wi2 must not be dispatched.
   */
  public void testTwinLoadDifferentBlockDispatchedBasedOnDoorDirection() throws BizViolation {

    createDataForTwinInDifferentBlock();

    startHibernateAtYard1111();
    // With no known AGV position, the choice between the two blocks can only come from door
    // directions.
    _data.getCarryChe().setCheLastKnownLocPos(null);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();

    TwinWiFromDifferentBlockDispatchOrderSelector dispatchOrderSelector =
        new TwinWiFromDifferentBlockDispatchOrderSelector(wi1, wi2);

    // The resolver is checked in both argument orders. Only (wi1, wi2) requires a direct fetch,
    // which matches WI1 being first in dispatch order.
    assertTrue(new TwinTransferTypeResolver(wi1, wi2).mustFetchDirectIfSecondTwin());
    assertFalse(new TwinTransferTypeResolver(wi2, wi1).mustFetchDirectIfSecondTwin());

    assertEquals("Wi1 is supposed to be the first in the dispatch order list", dispatchOrderSelector.getWiToDispatchFirst(), wi1);

    assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNull("Work instruction has itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Test Scenario: Yard TZ positions are known, agv position known at 01_block, Door directions values:  1 -> fwd, 2 -> fwd, 1 -> aft, 2 -> aft
   * <p>
   * Scenario A: Based on Door directions
   * <p>
   * Expected Behaviour: Wi2 must be dispatched, Wi1 must not be dispatched.
   */
  public void testTwinLoadDifferentBlockWithDoorDirectionConsidered() throws BizViolation {

    createDataForTwinInDifferentBlock();

    // Door directions are given in the order of the javadoc: 1 fwd, 2 fwd, 1 aft, 2 aft. With
    // these values the expected order flips, and WI2 goes first.
    sessionForYard1111().invokeRunnable(() ->
      _data.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT)
    ).throwIfError();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    sessionForYard1111().invokeRunnable(() -> {

      WorkInstruction wi1 = _data.getCarryWi1();
      WorkInstruction wi2 = _data.getCarryWi2();
      TwinWiFromDifferentBlockDispatchOrderSelector dispatchOrderSelector =
          new TwinWiFromDifferentBlockDispatchOrderSelector(_data.getCarryWi1(), _data.getCarryWi2());
      assertFalse(new TwinTransferTypeResolver(wi1, wi2).mustFetchDirectIfSecondTwin());
      assertTrue(new TwinTransferTypeResolver(wi2, wi1).mustFetchDirectIfSecondTwin());
      assertEquals("Wi2 is supposed to be the first in the dispatch order list", dispatchOrderSelector.getWiToDispatchFirst(), wi2);

      assertNotNull("This should be the WI that should have been dispatched", wi2.getWiItvWorkAssignment());
      assertNull("This wi should not have been dispatched", wi1.getWiItvWorkAssignment());

    }).throwIfError();

  }


  /**
   * Test Scenario: Yard TZ positions are known at different blocks, Door directions values:  1 -> fwd, 2 -> fwd, 1 -> aft, 2 -> aft
   * <p>
   * Scenario A: Based on Door directions , AGV in Fwd
   * <p>
   * Expected Behaviour: Wi2 must be dispatched, Wi1 must not be dispatched.
   */
  public void testTwinLoadDifferentBlockWithBothMustFetchDirect() {
    createDataForTwinInDifferentBlock();

    sessionForYard1111().invokeRunnable(() -> {
      _data.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
      // Puts the AGV at 02WS, the second block's transfer zone.
      LocPosition testPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "02WS", null, EquipBasicLengthEnum.BASIC20, true);
      _data.getCarryChe().setCheLastKnownLocPos(testPosition);

      // Moving WI2's vessel slot to the FWD door makes both resolver orders require a direct
      // fetch. Only one WI may be dispatched, and WI2 is the one expected.
      String destination2 = "010284";
      LocPosition pos = LocPosition.createVesselPosition(_data.getCarryWi2().getWiPosition().resolveOutboundCarrierVisit(), destination2, DoorDirectionEnum.FWD.getKey(), true);
      _data.getCarryWi2().updateWiPosition(pos);
    }).throwIfError();


    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());


    sessionForYard1111().invokeRunnable(() -> {

      WorkInstruction wi1 = _data.getCarryWi1();
      WorkInstruction wi2 = _data.getCarryWi2();

      assertTrue(new TwinTransferTypeResolver(wi1, wi2).mustFetchDirectIfSecondTwin());
      assertTrue(new TwinTransferTypeResolver(wi2, wi1).mustFetchDirectIfSecondTwin());

      assertNull("Work instruction should not have itv Work assignment", wi1.getWiItvWorkAssignment());
      assertNotNull("Work instruction should have itv Work assignment", wi2.getWiItvWorkAssignment());
    }).throwIfError();
  }


  /**
   * Test Scenario: Vessel load, AGV position is unknown
   * <p>
   * Scenario A: According to basic job logic
   * <p>
   * Expected Behaviour: WI1 must be dispatched, WI2 must not be dispatched.
   */
  public void testTwinLoadFromDifferentBlocksAgvPosUnknown() throws BizViolation {

    createDataForTwinInDifferentBlock();

    startHibernateAtYard1111();
    _data.getCarryChe().setCheLastKnownLocPos(null);
    endHibernate();

    manualDispatch(_data.getCarryCheGkey(), _data.getCarryWi1Gkey(), _data.getCarryWi2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _data.getCarryWi1();
    WorkInstruction wi2 = _data.getCarryWi2();
    assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
    assertNull("Work instruction has itv Work assignment", wi2.getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Test Scenario: Vessel load, AGV position is unknown
   * <p>
   * Scenario A: WI1 is not linked to a work queue.
   * <p>
   * Expected Behaviour: Manual dispatch must fail and must provide message stating what the problem is.
   */
  public void testVesselLoadWiWithNoWq() throws BizViolation {
    // Single-element arrays carry the keys out of the lambda, because captured locals must be
    // effectively final.
    final Serializable[] agvGkey = new Serializable[1];
    final Serializable[] wiGkey = new Serializable[1];
    sessionForYard1111().invokeRunnable(() -> {
      BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
      loadData.reset();

      agvGkey[0] = loadData.getCarryCheGkey();
      WorkInstruction agvWi = _hibernateApi.load(WorkInstruction.class, loadData.getCarryWiGkey());
      wiGkey[0] = agvWi.getPrimaryKey();
      // This queue key is expected to match no work queue, so the dispatch must report
      // WQ_NULL_FOR_WI in the collector.
      agvWi.setFieldValue(MovesField.WI_WQ_PKEY, 111L); //Random WQ Gkey.
    });

    MessageCollector mc = manualDispatch(agvGkey[0], wiGkey[0]);

    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(InventoryPropertyKeys.WQ_NULL_FOR_WI));
  }

  /**
   * Test Scenario: Vessel load TWIN.
   * <p>
   * Scenario A: WI WQ Gkey is set to random Gkey so that we do not find a matching WQ. Manual dispatch should fail.
   * <p>
   * Expected Behaviour: Manual dispatch must fail and a message must be sent to the user.
   */
  public void testVesselTwinLoadWiWithNoWq() throws BizViolation {
    final Serializable[] agvGkey = new Serializable[1];
    final Serializable[] wiGkeys = new Serializable[2];
    createDataForTwinInSameBlock();

    sessionForYard1111().invokeRunnable(() -> {
      wiGkeys[0] = _data.getCarryWi1Gkey();
      wiGkeys[1] = _data.getCarryWi2Gkey();
      agvGkey[0] = _data.getCarryCheGkey();

      WorkInstruction wi2 = _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
      // Only WI2 gets the unmatched queue key. The collector must still hold the error for the
      // pair.
      wi2.setFieldValue(MovesField.WI_WQ_PKEY, 111L);

    });

    MessageCollector mc = manualDispatch(agvGkey[0], wiGkeys[0], wiGkeys[1]);
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(InventoryPropertyKeys.WQ_NULL_FOR_WI));
  }

  /**
   * Test Scenario: Single Item load.
   */
  public void testCancelExistingSingleItvWa() throws BizViolation {
    createDataForTwinInSameBlock();
    Long orphanedWaGkey = sessionForYard1111().invokeCallable(() -> {
      // The existing assignment belongs to AGV02, not the carry CHE. Dispatching the WI to the
      // carry CHE must therefore reject it.
      Che agv02 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);
      WorkAssignment wa = WorkAssignment.create(agv02, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
      _data.getCarryWi1().updateWiItvWorkAssignment(wa);
      return wa.getWorkassignmentGkey();
    }).throwIfError().getResult();

    // The keys are already strings here. String.valueOf leaves them unchanged when the overload
    // converts them again.
    manualDispatch(String.valueOf(_data.getCarryCheGkey()), String.valueOf(_data.getCarryWi1Gkey()));

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = _hibernateApi.load(WorkInstruction.class, _data.getCarryWi1Gkey());
      WorkAssignment orphanedWa = _hibernateApi.load(WorkAssignment.class, orphanedWaGkey);
      // The old assignment ends up REJECTED. The WI then carries a new ITV assignment whose status
      // is UNKNOWN right after manual dispatch.
      Assert.assertEquals(WaStatusEnum.REJECTED, orphanedWa.getWorkassignmentStatusEnum());
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum());
    }).throwIfError();
  }


  /**
   * Test Scenario: TWIN load in the same block where we want to also cancel existing work assignments.
   * <p>
   * Scenario A: Carry1 and 2 both have work assignments. We then want to to go on to manual dispatch and watch the work
   * assignments be canceled.
   * </p>
   * Expected Behaviour: The old work assignment gets rejected.
   */
  public void testCancelExistingTwinItvWa() throws BizViolation {
    createDataForTwinInSameBlock();
    Long orphanedWaGkey = sessionForYard1111().invokeCallable(() -> {
      Che agv02 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);
      WorkAssignment wa = WorkAssignment.create(agv02, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
      _data.getCarryWi1().updateWiItvWorkAssignment(wa);
      // Both twins point at the same assignment, so one rejection has to clear it for both.
      _data.getCarryWi2().updateWiItvWorkAssignment(wa);
      return wa.getWorkassignmentGkey();
    }).throwIfError().getResult();

    manualDispatch(String.valueOf(_data.getCarryCheGkey()), String.valueOf(_data.getCarryWi1Gkey()), String.valueOf(_data.getCarryWi2Gkey()));

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = _hibernateApi.load(WorkInstruction.class, _data.getCarryWi1Gkey());
      WorkInstruction wi2 = _hibernateApi.load(WorkInstruction.class, _data.getCarryWi2Gkey());
      WorkAssignment orphanedWa = _hibernateApi.load(WorkAssignment.class, orphanedWaGkey);
      Assert.assertEquals(WaStatusEnum.REJECTED, orphanedWa.getWorkassignmentStatusEnum());
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wi1.getWiItvWorkAssignment().getWorkassignmentStatusEnum());
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wi2.getWiItvWorkAssignment().getWorkassignmentStatusEnum());
    }).throwIfError();
  }

  /**
   * Single-WI dispatch. The collector is returned so tests can assert on the errors the facade
   * reported.
   */
  private MessageCollector manualDispatch(Serializable inCheGkey, Serializable inWiGkey) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), mc, String.valueOf(inCheGkey), String.valueOf(inWiGkey), null);
    return mc;
  }

  /**
   * Twin dispatch: the WI1 key comes first and then the WI2 key, each followed by null.
   */
  private MessageCollector manualDispatch(Serializable inCheGkey, Serializable inWi1Gkey, Serializable inWi2Gkey) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), mc, String.valueOf(inCheGkey),
        String.valueOf(inWi1Gkey), null, String.valueOf(inWi2Gkey), null);
    return mc;
  }

  private static final Logger LOGGER = Logger.getLogger(AgvManualDispatchSaTestSuite.class);
  /**
   * This is static, so it outlives each test instance. Every test after the first depends on the
   * setUp initialization done by the first.
   */
  private static BasicVesselTwinLoadJobTestData _data;
}
