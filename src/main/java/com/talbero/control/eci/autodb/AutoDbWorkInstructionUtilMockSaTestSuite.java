/*
 * Checks how AutoDbWorkInstructionUtil picks an AGV order type and builds lift references, using
 * EasyMock mocks of ValueSource and WorkInstruction. Each test records expectations, calls replay,
 * invokes the utility, asserts the result and then calls verify. Because of verify, a recorded
 * read that never happens fails a test just as a wrong answer does. The order-type tests work
 * through four sources in turn: the destination prefix, the drive-instruction status and type, the
 * work-assignment move purpose and finally the move stage. The lift-reference tests read the
 * WIS_GKEYS_LIFT entries the utility adds to the caller's map and check them with one shared
 * helper.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * This class tests the functionality of {@link AutoDbWorkInstructionUtil}.
 */
@SuppressWarnings("static-access")
public class AutoDbWorkInstructionUtilMockSaTestSuite extends TestCase {


  /**
   * Appended to every destination so that only its leading part is fixed; for example "X-RAY" plus
   * this gives "X-RAYabc", which must still map to X-RAY.
   */
  private static final String RANDOM_SUFFIX = "abc";
  /**
   * Destination prefix without the X-RAY, RECH or MAINT prefixes, used where the tests expect the
   * order type to be decided by the mocked fields instead.
   */
  private static final String WS_TP = "WSTP";

  public void testGetAgvOrderTypeForXray() {
    // createMock rejects any call that was not recorded, so this test also requires
    // getAgvOrderType to read no field but DI_STATUS for an X-ray destination; anyTimes lets it
    // skip even that read.
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).anyTimes();
    replay(mockValueSource);

    final String agvDestination = "X-RAY" + RANDOM_SUFFIX;
    final String agvOrderTypeXray = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for X-Ray", "X-RAY", agvOrderTypeXray);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForRechargeAtBatteryStation() {
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).anyTimes();
    replay(mockValueSource);

    // Same setup as the X-ray case; only the prefix changes, and RECH is expected to give
    // RECHARGE.
    final String agvDestination = "RECH" + RANDOM_SUFFIX;
    final String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a recharge", "RECHARGE", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForMaintenance() {
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).anyTimes();
    replay(mockValueSource);

    // A MAINT prefix is expected to give MAINTENANCE, again without reading any unrecorded field.
    final String agvDestination = "MAINT" + RANDOM_SUFFIX;
    final String agvOrderTypeMaint = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a maintenance", "MAINTENANCE", agvOrderTypeMaint);

    verify(mockValueSource);
  }

  /**
   * DI_STATUS - PLANNED.
   * DI_TYPE - REPOSITION
   */
  public void testGetAgvOrderTypeForDiTypeReposition() throws Exception {
    // Both reads use atLeastOnce, so verify fails unless the utility consults DI_STATUS and
    // DI_TYPE; with status PLANNED and a WSTP destination, type REPOSITION must give REPOSITION.
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).atLeastOnce();
    expect(mockValueSource.getFieldValue(ControlField.DI_TYPE)).andReturn(DriveInstructionTypeEnum.REPOSITION).atLeastOnce();
    replay(mockValueSource);

    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    final String agvOrderTypeReposition = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a reposition", "REPOSITION", agvOrderTypeReposition);

    verify(mockValueSource);
  }

  /**
   * DI_STATUS - PLANNED.
   * DI_TYPE - SERVICING
   */
  public void testGetAgvOrderTypeForDiTypeService() throws Exception {
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).atLeastOnce();
    // A SERVICING drive instruction is expected to give RECHARGE, the same string that the RECH
    // destination prefix produces.
    expect(mockValueSource.getFieldValue(ControlField.DI_TYPE)).andReturn(DriveInstructionTypeEnum.SERVICING).atLeastOnce();
    replay(mockValueSource);

    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    final String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a recharge", "RECHARGE", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForDeliver() throws Exception {
    ValueSource mockValueSource = createMock(ValueSource.class);
    // With DI_STATUS null, the move purpose decides the type, and ITV_DELIVER must give DELIVER;
    // DI_TYPE is not recorded, so reading it would fail on this mock.
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.ITV_DELIVER).anyTimes();
    replay(mockValueSource);

    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    final String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a deliver", "DELIVER", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForReceive() throws Exception {
    ValueSource mockValueSource = createMock(ValueSource.class);
    // Mirror of the deliver case, where ITV_RECEIVE is expected to give RECEIVE.
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.ITV_RECEIVE).anyTimes();
    replay(mockValueSource);

    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    final String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a receive", "RECEIVE", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForDeliverWhenUnexpectedWaPurpose() throws Exception {
    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    // An UNKNOWN purpose leaves the decision to WI_MOVE_STAGE, recorded on the next line, and
    // CARRY_UNDERWAY is expected to give DELIVER.
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
    expect(mockValueSource.getFieldValue(MovesField.WI_MOVE_STAGE)).andReturn(WiMoveStageEnum.CARRY_UNDERWAY).anyTimes();
    replay(mockValueSource);


    String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a deliver", "DELIVER", agvOrderTypeRecharge);

    verify(mockValueSource);

    //Same test for different move stage
    mockValueSource = createMock(ValueSource.class);
    // Each stage gets a new mock, because a replayed mock takes no new expectations; PUT_UNDERWAY
    // must also give DELIVER.
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
    expect(mockValueSource.getFieldValue(MovesField.WI_MOVE_STAGE)).andReturn(WiMoveStageEnum.PUT_UNDERWAY).anyTimes();
    replay(mockValueSource);


    agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a deliver", "DELIVER", agvOrderTypeRecharge);

    verify(mockValueSource);

    //Same test for different move stage
    mockValueSource = createMock(ValueSource.class);
    // PUT_COMPLETE is the third move stage expected to give DELIVER when the purpose is UNKNOWN.
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
    expect(mockValueSource.getFieldValue(MovesField.WI_MOVE_STAGE)).andReturn(WiMoveStageEnum.PUT_COMPLETE).anyTimes();
    replay(mockValueSource);


    agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a deliver", "DELIVER", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testGetAgvOrderTypeForReceiveWhenUnexpectedWaPurpose() throws Exception {
    final String agvDestination = WS_TP + RANDOM_SUFFIX;
    ValueSource mockValueSource = createMock(ValueSource.class);
    expect(mockValueSource.getFieldValue(ControlField.DI_STATUS)).andReturn(null).atLeastOnce();
    expect(mockValueSource.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
    // With the purpose UNKNOWN, the PLANNED move stage is expected to give RECEIVE, unlike the
    // carry and put stages in the previous test.
    expect(mockValueSource.getFieldValue(MovesField.WI_MOVE_STAGE)).andReturn(WiMoveStageEnum.PLANNED).anyTimes();
    replay(mockValueSource);

    final String agvOrderTypeRecharge = AutoDbWorkInstructionUtil.getAgvOrderType(mockValueSource, agvDestination);

    assertEquals("The order type should be for a receive", "RECEIVE", agvOrderTypeRecharge);

    verify(mockValueSource);
  }

  public void testFindLiftRefSingle() {
    // A nice mock answers calls that were not recorded with default values (null, false, 0). Only
    // the empty tandem set and the false twin flag are set here.
    WorkInstruction wi = createNiceMock(WorkInstruction.class);
    expect(wi.getOtherWorkInstructionsInTandemSet()).andReturn(Collections.<WorkInstruction>emptySet());
    expect(wi.isTwinLiftAtQCIntended()).andReturn(false);
    replay(wi);

    Map<String, Object> wiMessageMap = new HashMap<>();
    // With nothing else in the spreader, the utility is expected to return null and to add no
    // WIS_GKEYS_LIFT entry to the map.
    assertNull("Expecting lift reference to be null", AutoDbWorkInstructionUtil.findLiftReferenceForThisWiAndOthersInSpreader(wi, wiMessageMap));
    assertFalse("The map should not contain WIS_GKEYS_LIFT", wiMessageMap.containsKey("WIS_GKEYS_LIFT"));
    verify(wi);
  }

  public void testFindLiftRefTwin() {
    // Twin lift case: wi has gkey 1 and its companion gkey 2, so the expected lift reference is 1,
    // with a single entry of primary 1 and container reference 2.
    WorkInstruction twinWi = createNiceMock(WorkInstruction.class);
    expect(twinWi.getWiGkey()).andReturn(2L).anyTimes();
    WorkInstruction wi = createNiceMock(WorkInstruction.class);
    expect(wi.getWiGkey()).andReturn(1L).anyTimes();
    expect(wi.getOtherWorkInstructionsInTandemSet()).andReturn(Collections.<WorkInstruction>emptySet());
    expect(wi.isTwinLiftAtQCIntended()).andReturn(true);
    expect(wi.getTwinCompanion()).andReturn(twinWi);
    replay(wi, twinWi);

    Map<String, Object> wiMessageMap = new HashMap<>();
    assertEquals(Long.valueOf(1L), AutoDbWorkInstructionUtil.findLiftReferenceForThisWiAndOthersInSpreader(wi, wiMessageMap));
    // The lift rows are read back from WIS_GKEYS_LIFT as a collection of maps; this cast is
    // unchecked.
    Collection<Map<String, Object>> wiGkeysLift = (Collection<Map<String, Object>>) wiMessageMap.get("WIS_GKEYS_LIFT");

    assertEquals("Expecting the size of lift reference map to be ", 1, wiGkeysLift.size());
    assertLiftReferenceMapContains(wiGkeysLift, 1L, Lists.newArrayList(2L), 1L);
    verify(wi, twinWi);
  }

    public void testFindLiftRefTandem() {
      // Tandem case: wi has gkey 4 and three partners with gkeys 1, 2 and 3; if
      // isTwinLiftAtQCIntended is called, the nice mock answers false.
      WorkInstruction tandem1 = createNiceMock(WorkInstruction.class);
      expect(tandem1.getWiGkey()).andReturn(1L).anyTimes();
      WorkInstruction tandem2 = createNiceMock(WorkInstruction.class);
      expect(tandem2.getWiGkey()).andReturn(2L).anyTimes();
      WorkInstruction tandem3 = createNiceMock(WorkInstruction.class);
      expect(tandem3.getWiGkey()).andReturn(3L).anyTimes();
      WorkInstruction wi = createNiceMock(WorkInstruction.class);
      expect(wi.getWiGkey()).andReturn(4L).anyTimes();
      expect(wi.getOtherWorkInstructionsInTandemSet()).andReturn(Sets.newHashSet(tandem1, tandem2, tandem3));
      replay(wi, tandem1, tandem2, tandem3);

      Map<String, Object> wiMessageMap = new HashMap<>();
      assertEquals(Long.valueOf(1L), AutoDbWorkInstructionUtil.findLiftReferenceForThisWiAndOthersInSpreader(wi, wiMessageMap));
      Collection<Map<String, Object>> wiGkeysLift = (Collection<Map<String, Object>>) wiMessageMap.get("WIS_GKEYS_LIFT");

      // One entry per partner is expected, each naming 4 as primary and 1 as the lift reference,
      // which here equals the smallest partner gkey.
      assertEquals("Expecting the size of lift reference map to be ", 3, wiGkeysLift.size());
      assertLiftReferenceMapContains(wiGkeysLift, 4L, Lists.newArrayList(1L, 2L, 3L), 1L);
      verify(wi, tandem1, tandem2, tandem3);
    }

  /**
   * Checks each entry against one primary gkey and one lift reference, and checks that its
   * CONTAINERWIREF is in inExpectedWis. It does not check that every expected gkey appears or that
   * entries are distinct, so callers assert the count themselves.
   */
  private static void assertLiftReferenceMapContains(@NotNull Collection<Map<String, Object>> inLiftReferences,
                                                     @NotNull Long inExpectedPrimaryWi,
                                                     @NotNull List<Long> inExpectedWis,
                                                     @NotNull Long inExpectedLiftReference) {
    for (Map<String, Object> liftRefMap : inLiftReferences) {
      assertEquals("Expecting the primary work instruction gkey to be ", inExpectedPrimaryWi, liftRefMap.get("WI_STATUS_PRIMARY_WI"));
      assertEquals("Expecting the lift reference to be ", inExpectedLiftReference, liftRefMap.get("LIFTREFERENCE"));
      // The cast throws ClassCastException if CONTAINERWIREF holds something other than a Long,
      // which ends the test with an error rather than an assertion failure.
      assertTrue("Expecting the work instruction to be one in ", inExpectedWis.contains(((Long) liftRefMap.get("CONTAINERWIREF"))));
    }
  }
}
