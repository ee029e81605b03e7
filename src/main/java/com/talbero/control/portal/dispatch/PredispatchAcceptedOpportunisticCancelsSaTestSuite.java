/*
 * Tests how the CHE dispatch strategy's predispatchAcceptedOpportunisticCancels moves a carry
 * CHE's twin load WIs off a rejected AGV work assignment onto the carry CHE's pending one. Each
 * test loads a twin load data set, and createTestData attaches both WIs to the rejected WA. The
 * test may then adjust dispatch order or door direction before running the strategy for the carry
 * CHE. assertWaInWi then checks which WA each WI ended up on. The order is fixed: load data, then
 * create WAs, then tweak, then predispatch, then assert, each in its own yard 1111 session.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class PredispatchAcceptedOpportunisticCancelsSaTestSuite extends BaseControlTestCase {

  public PredispatchAcceptedOpportunisticCancelsSaTestSuite( @NotNull final String inTestName ) {
    super( inTestName );
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The yard model is switched first, and existing AHTs are purged before the AGV is
    // initialised, so the rejected WA created later belongs to this AGV.
    changeModelForYard1111( "737581" );
    sessionForYard1111().invokeRunnable( () -> {
      ControlTestUtils.purgeAllAhts();
      _agv = ControlTestUtils.initAhtChe( AGV_NAME, CheKindEnum.AGV );
    }).throwIfError();
  }

  /**
   * Tests pre-dispatch of alternate ITV jobs when both current twin load WIs are in different blocks.
   */
  public void testPreDispatchTwinLoadDifferentBlock() throws BizViolation {
    getTwinLoadDataFromDiffBlocks();
    createTestData();
    preDispatchAcceptedOpportunisticCancels();
    // With the WIs in different blocks and no dispatch order, the expected result is that WI 1
    // moves to the pending WA and WI 2 stays on the rejected one, because assertWaInWi takes its
    // arguments crosswise.
    assertWaInWi( _rejectedWaGkey, _pendingWaGkey );
  }

  /**
   * Tests pre-dispatch of alternate ITV jobs when both current twin load WIs are in different blocks and have an
   * explicit ITV dispatch order.
   */
  public void testPreDispatchTwinLoadDifferentBlockWithDispatchOrder() throws BizViolation {
    getTwinLoadDataFromDiffBlocks();
    createTestData();
    sessionForYard1111().invokeRunnable( () -> {
      WorkInstruction wi1 = ( WorkInstruction ) _hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey() );
      WorkInstruction wi2 = ( WorkInstruction ) _hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi2Gkey() );
      // WI 2 gets the lower dispatch order (1 against 2), and the expectation flips compared with
      // the test above: WI 2 moves to the pending WA and WI 1 keeps the rejected one.
      wi1.updateWiItvDispatchOrder( 2L);
      wi2.updateWiItvDispatchOrder( 1L);
    } ).throwIfError();
    preDispatchAcceptedOpportunisticCancels();
    assertWaInWi( _pendingWaGkey, _rejectedWaGkey );
  }

  /**
   * Tests pre-dispatch of alternate ITV jobs when both current twin load WIs are in the same block
   * and have the same door directions.
   */
  public void testPreDispatchTwinLoadSameBlockSameDoorDirection() throws BizViolation {
    getVesselTwinLoadJobTestData();
    createTestData();
    sessionForYard1111().invokeRunnable( () -> {
      // Both units get EAST as their current door direction, so the twin can be carried together
      // and both WIs are expected on the pending WA.
      UnitFacilityVisit ufv1 = _dataVslLoad.getCarryWi1().getWiUfv();
      ufv1.updateCurrentDoorDir( DoorDirectionEnum.EAST );
      UnitFacilityVisit ufv2 = _dataVslLoad.getCarryWi2().getWiUfv();
      ufv2.updateCurrentDoorDir( DoorDirectionEnum.EAST );
    } ).throwIfError();
    preDispatchAcceptedOpportunisticCancels();
    assertWaInWi( _pendingWaGkey, _pendingWaGkey );
  }

  /**
   * Tests pre-dispatch of alternate ITV jobs when both current twin load WIs are in the same block
   * but have different door directions.
   */
  public void testPreDispatchTwinLoadSameBlockDifferentDoorDirection() throws BizViolation {
    getVesselTwinLoadJobTestData();
    createTestData();
    sessionForYard1111().invokeRunnable( () -> {
      UnitFacilityVisit ufv1 = _dataVslLoad.getCarryWi1().getWiUfv();
      ufv1.updateCurrentDoorDir( DoorDirectionEnum.EAST );
      UnitFacilityVisit ufv2 = _dataVslLoad.getCarryWi2().getWiUfv();
      ufv2.updateCurrentDoorDir( DoorDirectionEnum.WEST );
    } );
    // With EAST and WEST door directions only one WI is expected to move: WI 1 goes to the pending
    // WA and WI 2 stays on the rejected one.
    preDispatchAcceptedOpportunisticCancels();
    assertWaInWi( _rejectedWaGkey, _pendingWaGkey );
  }


  /**
   * The first argument is the expected WA gkey for WI 2 and the second is the one for WI 1. For
   * example, assertWaInWi( rejected, pending ) means WI 1 is on the pending WA and WI 2 is on the
   * rejected WA.
   */
  private void assertWaInWi( Serializable inWaGkey1, Serializable inWaGkey2 ) {
    sessionForYard1111().invokeRunnable( () -> {
      WorkInstruction wi1 = (WorkInstruction)_hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey() );
      WorkInstruction wi2 = (WorkInstruction)_hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi2Gkey() );
      assertNotNull("Work instruction does not have itv Work assignment", wi1.getWiItvWorkAssignment());
      assertNotNull("Work instruction does not have itv Work assignment", wi2.getWiItvWorkAssignment());
      assertEquals("WorkInstruction 1 is not pre-dispatched to correct WorkAssignment",
          inWaGkey2, wi1.getWiItvWorkAssignment().getPrimaryKey());
      assertEquals("WorkInstruction 2 is not pre-dispatched to correct WorkAssignment",
          inWaGkey1, wi2.getWiItvWorkAssignment().getPrimaryKey());
    } ).throwIfError();
  }

  /**
   * Requires _dataVslLoad to be loaded first. The rejected WA is owned by the AGV, not the carry
   * CHE, while the pending WA is owned by the carry CHE. Both WIs start on the rejected WA, so any
   * WI later found on the pending WA was moved by the predispatch.
   */
  private void createTestData(){
    sessionForYard1111().invokeRunnable( () -> {
      Che carryChe = _dataVslLoad.getCarryChe();
      WorkAssignment rejectedWa = WorkAssignment.create( _agv, WaStatusEnum.REJECTED, WaMovePurposeEnum.ITV_DELIVER );
      _rejectedWaGkey = rejectedWa.getPrimaryKey();
      WorkAssignment wa = WorkAssignment.create( carryChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE );
      _pendingWaGkey = wa.getPrimaryKey();
      WorkInstruction wi1 = (WorkInstruction)_hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey() );
      WorkInstruction wi2 = (WorkInstruction)_hibernateApi.load( WorkInstruction.class, _dataVslLoad.getCarryWi2Gkey() );
      wi1.updateIntendedChe( carryChe );
      wi1.updateWiItvWorkAssignment( rejectedWa );
      wi2.updateIntendedChe( carryChe );
      wi2.updateWiItvWorkAssignment( rejectedWa );
    } ).throwIfError();
  }

  /**
   * Either loader must run before createTestData, which reads the carry CHE and both carry WI
   * gkeys from _dataVslLoad.
   */
  private void getTwinLoadDataFromDiffBlocks(){
    sessionForYard1111().invokeRunnable( () -> {
      _dataVslLoad = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
      _dataVslLoad.reset();
    } ).throwIfError();
  }

  private void getVesselTwinLoadJobTestData() {
    sessionForYard1111().invokeRunnable( () -> {
      _dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
      _dataVslLoad.reset();
    } ).throwIfError();
  }

  private void preDispatchAcceptedOpportunisticCancels() {
    // Runs against the carry CHE of the loaded data, and any error raised in the session fails the
    // test through throwIfError.
    sessionForYard1111().invokeRunnable( () -> getCheDispatchSolveStrategy().predispatchAcceptedOpportunisticCancels( _dataVslLoad.getCarryChe() ) ).throwIfError();
  }

  /**
   * These gkeys are null until createTestData runs; the assertions compare WI assignments against
   * them.
   */
  private Serializable _rejectedWaGkey = null;
  private Serializable _pendingWaGkey = null;
  private static String AGV_NAME = "AGV001";
  private Che _agv = null;
  private BasicVesselTwinLoadJobTestData _dataVslLoad;
}
