/*
 * Checks the spreader orientation that SpreaderOrientationResolver gives for single, twin, tandem
 * 40, triplet and quad vessel moves at quay crane QC102, and checks whether QC
 * container-identification processing acknowledges a transfer for a reported crane position. setUp
 * builds the shared yard, crane and vessel-visit data once per JVM, then purges moves before every
 * test. Each test plans moves through private helpers that wrap ControlLoadDischargeTestUtils in
 * their own Hibernate session and return gkeys, which then carry the moves across later sessions.
 * It then berths the vessel port side or starboard, and only afterwards reads orientations or runs
 * transfer validation, rehydrating the work instructions each time.
 */
package com.talbero.control.business.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.VesselTestUtils;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils.UnitPlanDetails;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.Atom;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests the spreader orientation resolved for work instructions and the transfer validation that depends on it.
 */
public class WiSpreaderOrientationSaTestSuite extends BaseMockEciControlTestCase {

  /**
   * The test name is handed unchanged to the base test case; no other state is set here because
   * all fixtures come from setUp.
   */
  public WiSpreaderOrientationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Plans an ordinary twin load, then clears the twin-intended-put flag on both work instructions.
   * The expected result is CENTER hoist and CENTER spreader for each, whereas testTwinLoad expects
   * LOWBOLLARD and HIGHBOLLARD for the same slots. That contrast makes this flag the thing under
   * test.
   */
  public void testTwinCarrySingleLift() throws BizViolation {

     String cvId = COLUMN1_CV_ID;

    // Slot strings are six digits; the suite's own comments read "210402" as bay 21, column 04, so
    // this plans a pair in bays 21 and 23 of column 04.
    Serializable[] wiGkeys = planTwinLoad(COLUMN1_CV_ID, "210402", "230402");

    // Make the twins single moves.
    startHibernateAtYard1111();
    // Both work instructions are hydrated in one session so both flag updates are made before the
    // session ends; checkNotNull fails the test at once if a gkey no longer resolves.
    WorkInstruction workInstruction1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
    WorkInstruction workInstruction2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
    //Carrying both containers as single moves
    workInstruction1.updateWiTwinIntendedPut(false);
    workInstruction2.updateWiTwinIntendedPut(false);
    // The session is closed before berthing because berthVessel and getSpreaderOrientation each
    // open and close their own session and rehydrate the work instruction from its gkey.
    endHibernate();


    //For Twin Carry Single Instructions System shall orient both Hoists for the WI to the CENTER.
    berthVesselPortSide(COLUMN1_CV_ID);
    // Orientation is read only after berthing; the resolved values depend on the berth side, so
    // reading before berthVesselPortSide would test a different state.
    SpreaderOrientation firstTwinPos = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER,
            firstTwinPos.getHoistPosition());
    assertEquals("spreader position for a single lift should always be ", SpreaderPositionEnum.CENTER, firstTwinPos.getSpreaderPosition());                           

    //Carrying second container as single move
    SpreaderOrientation secondTwinPos = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER,
            secondTwinPos.getHoistPosition());
    assertEquals("spreader position for a single lift should always be ", SpreaderPositionEnum.CENTER, secondTwinPos.getSpreaderPosition());
  }

  /**
   * Discharge counterpart of testTwinCarrySingleLift: a twin discharge from bays 21 and 23 of
   * column 04 with twin-intended-fetch cleared on both work instructions must give CENTER hoist
   * and CENTER spreader for each.
   */
  public void testTwinFetchSingleMoves() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    Serializable[] wiGkeys = planTwinDsch(COLUMN1_CV_ID, "210402", "230402");
    startHibernateAtYard1111();
    WorkInstruction workInstruction1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
    WorkInstruction workInstruction2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
    //fetching first container as single move
    workInstruction1.updateWiTwinIntendedFetch(false);
    //fetching second container as single move
    workInstruction2.updateWiTwinIntendedFetch(false);
    // Flag changes are made in this session and the session is closed before berthing, in the same
    // order as the load variant.
    endHibernate();
    //For Twin Fetch Single Instructions System shall orient both Hoists for the WI to the CENTER.
    berthVesselPortSide(COLUMN1_CV_ID);
    SpreaderOrientation firstTwinPos = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER,
            firstTwinPos.getHoistPosition());    
    assertEquals("spreader position for a single lift should always be  ", SpreaderPositionEnum.CENTER, firstTwinPos.getSpreaderPosition());

    // Second container fetched as single move
    SpreaderOrientation secondTwinPos = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, secondTwinPos.getHoistPosition());
    assertEquals("spreader position for a single lift should always be  ", SpreaderPositionEnum.CENTER, secondTwinPos.getSpreaderPosition());
  }


  /**
   * A single 20' load at bay 21, column 04 is expected to resolve to CENTER hoist and CENTER
   * spreader when the vessel is berthed port side.
   */
  public void testSingleLoad() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    Serializable wiGkey = planSingleLoad(COLUMN1_CV_ID, "210402");

    // The vessel must be berthed before resolution; berthing port side here sets the starting side
    // for the comparison with starboard below.
    berthVesselPortSide(COLUMN1_CV_ID);
    SpreaderOrientation position = getSpreaderOrientation(wiGkey);

    // API validation
    assertEquals("Single work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, position.getHoistPosition());
    assertEquals("Single work instruction's spreader position should resolve to ", SpreaderPositionEnum.CENTER, position.getSpreaderPosition());

    // Change the bollard alignment of the vessel and ensure the resulting orientation doesn't change
    berthVesselStarboard(COLUMN1_CV_ID);
    assertEquals("Single work instruction's hoist position should always resolve to ",  HoistPositionEnum.CENTER, position.getHoistPosition());
    assertEquals("Single work instruction's spreader position should always resolve to", SpreaderPositionEnum.CENTER, position.getSpreaderPosition());
  }

  /**
   * Runs the twin-load expectations in assertForTwinLoad for a pair planned at bays 21 and 23 of
   * column 04.
   */
  public void testTwinLoad() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    assertForTwinLoad(COLUMN1_CV_ID, planTwinLoad(COLUMN1_CV_ID, "210402", "230402"));
  }

  /**
   * The same twin-load expectations as testTwinLoad, but with null slots passed to planTwinLoad;
   * the orientation must still come out as LOWBOLLARD then HIGHBOLLARD at port side and swapped at
   * starboard.
   */
  public void testTwinLoadForNullPosition() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    assertForTwinLoad(COLUMN1_CV_ID, planTwinLoad(COLUMN1_CV_ID, null, null));
  }

  /**
   * Twin discharge from bays 21 and 23, column 04, checked by assertTwinDisch at port side only.
   */
  public void testTwinDisch() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    assertTwinDisch(COLUMN1_CV_ID, planTwinDsch(COLUMN1_CV_ID, "210402", "230402"));
  }


  /**
   * Twin discharge planned with null slots must give the same port-side result as testTwinDisch.
   */
  public void testTwinDischForNullPosition() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    assertTwinDisch(COLUMN1_CV_ID, planTwinDsch(COLUMN1_CV_ID, null, null));
  }

  /**
   * Tandem 40' load in bay 22 at columns 04 and 06; assertTandem40Lift expects WATERSIDE then
   * LANDSIDE at port side and the reverse at starboard.
   */
  public void testTandem40PortSide() throws BizViolation {

      assertTandemLoadCase(COLUMN1_CV_ID, "220402", "220602");
  }

  /**
   * Discharge version of testTandem40PortSide, with the same columns and the same expected hoist
   * sides.
   */
  public void testTandem40Disch() throws BizViolation {

      assertTandemDischCase(COLUMN1_CV_ID, "220402", "220602");
  }

  /**
   * Tandem 40' discharge on the COLUMN0 vessel at columns 01 and 00, the columns named in the
   * method suffix; the first slot must still resolve WATERSIDE at port side.
   */
  public void testTandem40DischCenterCase0100() throws BizViolation {
      assertTandemDischCase(COLUMN0_CV_ID, "220102", "220002");
  }

  /**
   * Tandem 40' discharge on the COLUMN1 vessel at columns 01 and 02; the first slot is again
   * expected WATERSIDE at port side and LANDSIDE at starboard.
   */
  public void testTandem40DischCenterCase0102() throws BizViolation {
      assertTandemDischCase(COLUMN1_CV_ID, "220102", "220202");
  }


  /**
   * Tandem 40' load at columns 03 and 05 of bay 22. Here the first slot resolves LANDSIDE at port
   * side, the opposite of columns 04/06 in assertTandem40Lift, which is why this case is written
   * out instead of reusing that helper.
   */
  public void testTandem40StarBoardSide() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
      // These slots end in "82" rather than "02"; that is the only other change from
      // testTandem40PortSide besides the columns.
      Serializable[] tandem40WiGkeys = planTandem40ForLoad(COLUMN1_CV_ID, "220382", "220582");

    berthVesselPortSide(COLUMN1_CV_ID);
    SpreaderOrientation pSpreaderOrientation1 = getSpreaderOrientation(tandem40WiGkeys[0]);

    /* For both containers, spreader position should be CENTER */
    assertEquals("When berthed PORTSIDE side, column 03 should orient to ", HoistPositionEnum.LANDSIDE, pSpreaderOrientation1.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, pSpreaderOrientation1.getSpreaderPosition());
    SpreaderOrientation pSpreaderOrientation2 = getSpreaderOrientation(tandem40WiGkeys[1]);
    assertEquals("When berthed PORTSIDE side, column 05 should orient to ", HoistPositionEnum.WATERSIDE, pSpreaderOrientation2.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, pSpreaderOrientation2.getSpreaderPosition());

    /* while berthing STARBOARD side,both these containers orientation values would be opposite from above values*/
    berthVesselStarboard(COLUMN1_CV_ID);
    // Every orientation is resolved again after re-berthing; the earlier SpreaderOrientation
    // objects keep the port-side values.
    SpreaderOrientation sSpreaderOrientation1 = getSpreaderOrientation(tandem40WiGkeys[0]);
    assertEquals("When berthed STARBOARD side, column 03 should orient to ", HoistPositionEnum.WATERSIDE, sSpreaderOrientation1.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, sSpreaderOrientation1.getSpreaderPosition());
    SpreaderOrientation sSpreaderOrientation2 = getSpreaderOrientation(tandem40WiGkeys[1]);
    assertEquals("When berthed STARBOARD side, column 05 should orient to ", HoistPositionEnum.LANDSIDE, sSpreaderOrientation2.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, sSpreaderOrientation2.getSpreaderPosition());

  }

  /**
   * Triplet load: two 20' at bays 21 and 23 of column 04 plus one 40' at bay 22, column 06. At
   * port side the 20's resolve WATERSIDE with LOWBOLLARD and HIGHBOLLARD, and the 40' resolves
   * LANDSIDE CENTER. At starboard both the hoist side and the bollard end are swapped for each
   * move.
   */
  public void testTripletPlannedPortSide() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    // 21,04,02 and 23,04,02 will be 20's (LO, HI) and 22,06,02 a 40' (CENTER)
    Serializable[] wiGkeys = planTriplet(COLUMN1_CV_ID, "210402", "230402", "220602");
    // Berthing happens after planning so that the same planned moves can be compared across both
    // berth sides within one test.
    berthVesselPortSide(COLUMN1_CV_ID);

    // Given that the berth side is PORT, pos 21 ("04") will be WATERSIDE LOWBOLLARD
    SpreaderOrientation p20So1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed PORTSIDE side, column 04 should orient to ", HoistPositionEnum.WATERSIDE, p20So1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, p20So1.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("04") will be WATERSIDE HIGHBOLLARD
    SpreaderOrientation p20So2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed PORTSIDE side, column 04 should orient to ", HoistPositionEnum.WATERSIDE, p20So2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, p20So2.getSpreaderPosition());

    // Given that the berth side is PORT, pos 22 ("06") will be LANDSIDE CENTER for this 40'
    SpreaderOrientation p40So3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed PORTSIDE side, column 06 should orient to ", HoistPositionEnum.LANDSIDE, p40So3.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, p40So3.getSpreaderPosition());

    // Berth the vessel STARBOARD side; hoist and bollard positions are reversed
    berthVesselStarboard(COLUMN1_CV_ID);
    SpreaderOrientation s20So1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed STARBOARD side, column 04 should orient to ", HoistPositionEnum.LANDSIDE, s20So1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, s20So1.getSpreaderPosition());
    SpreaderOrientation s20So2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed STARBOARD side, column 04 should orient to ", HoistPositionEnum.LANDSIDE, s20So2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, s20So2.getSpreaderPosition());
    SpreaderOrientation s40So3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed STARBOARD side, column 06 should orient to ", HoistPositionEnum.WATERSIDE, s40So3.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, s40So3.getSpreaderPosition());
  }

  /**
   * Triplet mirrored onto columns 03 and 05. At port side the 20's resolve LANDSIDE and the 40'
   * resolves WATERSIDE, the opposite of testTripletPlannedPortSide. The LOWBOLLARD/HIGHBOLLARD
   * split by bay (21 low, 23 high at port) is the same in both tests.
   */
  public void testTripletPlannedStarBoardSide() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
      // Order of gkeys follows the argument order of planTriplet: two 20's first, then the 40', so
      // index 2 is the 40'.
      Serializable[] wiGkeys = planTriplet(COLUMN1_CV_ID, "210382", "230382", "220582");
      berthVesselPortSide(COLUMN1_CV_ID);

    // Given that the berth side is PORT, pos 21 ("03") will be LANDSIDE LOWBOLLARD
    SpreaderOrientation p20So1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed PORTSIDE side, column 03 should orient to ", HoistPositionEnum.LANDSIDE, p20So1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, p20So1.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("03") will be LANDSIDE HIGHBOLLARD
    SpreaderOrientation p20So2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed PORTSIDE side, column 03 should orient to ", HoistPositionEnum.LANDSIDE, p20So2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, p20So2.getSpreaderPosition());

    // Given that the berth side is PORT, pos 22 ("05") will be WATERSIDE CENTER for this 40'
    SpreaderOrientation p40So3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed PORTSIDE side, column 05 should orient to ", HoistPositionEnum.WATERSIDE, p40So3.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, p40So3.getSpreaderPosition());

    // Berth the vessel STARBOARD side; hoist and bollard positions are reversed
    berthVesselStarboard(COLUMN1_CV_ID);
    SpreaderOrientation s20So1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed STARBOARD side, column 03 should orient to ", HoistPositionEnum.WATERSIDE, s20So1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, s20So1.getSpreaderPosition());

    SpreaderOrientation s20So2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed STARBOARD side, column 03 should orient to ", HoistPositionEnum.WATERSIDE, s20So2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, s20So2.getSpreaderPosition());
    SpreaderOrientation s40So3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed STARBOARD side, column 05 should orient to ", HoistPositionEnum.LANDSIDE, s40So3.getHoistPosition());
    assertEquals("For tandem 40, spreader should always be ", SpreaderPositionEnum.CENTER, s40So3.getSpreaderPosition());
  }

  /**
   * Quad load of four 20's at bays 21/23 in columns 04 and 06. The column picks the hoist side (04
   * WATERSIDE, 06 LANDSIDE at port side), and the bay picks the bollard end (21 LOWBOLLARD, 23
   * HIGHBOLLARD). Starboard berthing swaps both.
   */
  public void testQuadPlannedPortSide() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
    // 21,04,02 and 23,04,02 are WATERSIDE LOWBOLLARD and WATERSIDE HIGHBOLLARD
    // 21,06,02 and 23,06,02 are LANDSIDE LOWBOLLARD and LANDSIDE HIGHBOLLARD
    Serializable[] wiGkeys = planTandem(COLUMN1_CV_ID, "210402", "230402", "210602", "230602");
    berthVesselPortSide(COLUMN1_CV_ID);

    // Given that the berth side is PORT, pos 21 ("04") will be WATERSIDE LOWBOLLARD
    SpreaderOrientation pPos1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed PORTSIDE side, column 04 should orient to ", HoistPositionEnum.WATERSIDE, pPos1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, pPos1.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("04") will be WATERSIDE HIGHBOLLARD
    SpreaderOrientation pPos2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed PORTSIDE side, column 04 should orient to ", HoistPositionEnum.WATERSIDE, pPos2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, pPos2.getSpreaderPosition());

    // Given that the berth side is PORT, pos 21 ("06") will be LANDSIDE LOWBOLLARD
    SpreaderOrientation pPos3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed PORTSIDE side, column 06 should orient to ", HoistPositionEnum.LANDSIDE, pPos3.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, pPos3.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("06") will be LANDSIDE HIGHBOLLARD
    SpreaderOrientation pPos4 = getSpreaderOrientation(wiGkeys[3]);
    assertEquals("When berthed PORTSIDE side, column 06 should orient to ", HoistPositionEnum.LANDSIDE, pPos4.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, pPos4.getSpreaderPosition());

    // Berth the vessel STARBOARD side; hoist and bollard positions are reversed
    berthVesselStarboard(COLUMN1_CV_ID);
    SpreaderOrientation sPos1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed STARBOARD side, column 04 should orient to ", HoistPositionEnum.LANDSIDE, sPos1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, sPos1.getSpreaderPosition());
    SpreaderOrientation sPos2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed STARBOARD side, column 04 should orient to ", HoistPositionEnum.LANDSIDE, sPos2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, sPos2.getSpreaderPosition());
    SpreaderOrientation sPos3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed STARBOARD side, column 06 should orient to ", HoistPositionEnum.WATERSIDE, sPos3.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, sPos3.getSpreaderPosition());
    SpreaderOrientation sPos4 = getSpreaderOrientation(wiGkeys[3]);
    assertEquals("When berthed STARBOARD side, column 06 should orient to ", HoistPositionEnum.WATERSIDE, sPos4.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, sPos4.getSpreaderPosition());
  }

  /**
   * Quad load mirrored onto columns 03 and 05. At port side 03 resolves LANDSIDE and 05 WATERSIDE,
   * while the bay still decides the bollard end. Starboard swaps both, so the bay-21 moves end as
   * HIGHBOLLARD.
   */
  public void testQuadPlannedStarBoardSide() throws BizViolation {

      String cvId = COLUMN1_CV_ID;
      // Slots end in "82" as in the other column 03/05 tests.
      Serializable[] wiGkeys = planTandem(COLUMN1_CV_ID, "210382", "230382", "210582", "230582");
      berthVesselPortSide(COLUMN1_CV_ID);

    // Given that the berth side is PORT, pos 21 ("03") will be LANDSIDE LOWBOLLARD
    SpreaderOrientation pPos1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed PORTSIDE side, column 03 should orient to ", HoistPositionEnum.LANDSIDE, pPos1.getHoistPosition());    
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, pPos1.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("03") will be LANDSIDE HIGHBOLLARD
    SpreaderOrientation pPos2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed PORTSIDE side, column 03 should orient to ", HoistPositionEnum.LANDSIDE, pPos2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, pPos2.getSpreaderPosition());

    // Given that the berth side is PORT, pos 21 ("05") will be WATERSIDE LOWBOLLARD
    SpreaderOrientation pPos3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed PORTSIDE side, column 05 should orient to ", HoistPositionEnum.WATERSIDE, pPos3.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, pPos3.getSpreaderPosition());

    // Given that the berth side is PORT, pos 23 ("05") will be WATERSIDE HIGHBOLLARD
    SpreaderOrientation pPos4 = getSpreaderOrientation(wiGkeys[3]);
    assertEquals("When berthed PORTSIDE side, column 05 should orient to ", HoistPositionEnum.WATERSIDE, pPos4.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, pPos4.getSpreaderPosition());

    // Berth the vessel STARBOARD side; hoist and bollard positions are reversed
    berthVesselStarboard(COLUMN1_CV_ID);
    SpreaderOrientation sPos1 = getSpreaderOrientation(wiGkeys[0]);
    assertEquals("When berthed STARBOARD side, column 03 should orient to ", HoistPositionEnum.WATERSIDE, sPos1.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, sPos1.getSpreaderPosition());

    SpreaderOrientation sPos2 = getSpreaderOrientation(wiGkeys[1]);
    assertEquals("When berthed STARBOARD side, column 03 should orient to ", HoistPositionEnum.WATERSIDE, sPos2.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, sPos2.getSpreaderPosition());

    SpreaderOrientation sPos3 = getSpreaderOrientation(wiGkeys[2]);
    assertEquals("When berthed STARBOARD side, column 05 should orient to ", HoistPositionEnum.LANDSIDE, sPos3.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, sPos3.getSpreaderPosition());
    
    SpreaderOrientation sPos4 = getSpreaderOrientation(wiGkeys[3]);  
    assertEquals("When berthed STARBOARD side, column 05 should orient to ", HoistPositionEnum.LANDSIDE, sPos4.getHoistPosition());  
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, sPos4.getSpreaderPosition());
    
  }

  /**
   * Tests that EC allows the transfer of a single load with the spreader at center.
   *
   * @throws BizViolation
   */
  public void testTransferAllowedForSingleLoad() throws BizViolation {

      // A single 20' load is expected to be acknowledged when the crane reports the position
      // string ending in ".C.C", matching the CENTER/CENTER orientation testSingleLoad resolves
      // for the same slot.
      String cvId = COLUMN1_CV_ID;
      Serializable wiGkey = planSingleLoad(COLUMN1_CV_ID, "210402");
      // The work assignment is created for the suite's QC CHE inside a session; only its gkey and
      // the unit id are used after the session ends.
      startHibernateAtYard1111();
      WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));
      String unitId = Preconditions.checkNotNull(wi.getPrimaryEqId());
      WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi);
      endHibernate();
      berthVesselPortSide(COLUMN1_CV_ID);

    // Validation runs after berthing; the position string goes through getEciPositionFor in
    // invokeTransferAllowedValidation.
    assertTransferAllowed(wa.getWorkassignmentGkey(), unitId, "QCSPREADER.QC102.M.C.C");
  }

  public void testTransferAllowedForTwinLoad() throws BizViolation {

      // Transfer validation for a twin load at bays 21/23, column 04, berthed port side. Each twin
      // is accepted for one reported position and rejected for three others.
      String cvId = COLUMN1_CV_ID;
      Serializable[] wiGkeys = planTwinLoad(COLUMN1_CV_ID, "210402", "230402");
      startHibernateAtYard1111();
    WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
    endHibernate();
      berthVesselPortSide(COLUMN1_CV_ID);

    // Spreader orientations other than the resolved one are rejected for the first twin.
    assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.C.C");
    assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.WS.C");
    assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.WS.H");

    // The first twin (bay 21) is acknowledged only for the string ending in ".WS.L"; the ".WS.H"
    // string that is rejected here is the one accepted for the second twin below.
    assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.WS.L");

    /* Verify TROK for second twin */
    startHibernateAtYard1111();
      WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
      String unitId2 = Preconditions.checkNotNull(wi2.getPrimaryEqId());
      WorkAssignment wa2 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi2);
    endHibernate();
    assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.C.C");
    assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.WS.C");
    assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.WS.L");

    // The second twin (bay 23) is accepted only with the ".WS.H" ending, mirroring the
    // LOWBOLLARD/HIGHBOLLARD split resolved in testTwinLoad.
    assertTransferAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.WS.H");
  }

  /**
   * Twins carried as single lifts are each allowed to transfer with the spreader at center.
   *
   * @throws BizViolation
   */
  public void testTransferAllowedForTwinCarrySingleLift() throws BizViolation {

      // Twins turned into single lifts by clearing twin-intended-put must each be accepted at the
      // ".C.C" position, the same string testTwinLoadForTransfer rejects for real twins.
      String cvId = COLUMN1_CV_ID;

      Serializable[] wiGkeys = planTwinLoad(COLUMN1_CV_ID, "210402", "230402");

      // twins are handled as single moves.
      startHibernateAtYard1111();
    WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
    //Carrying first container as single move
    wi1.updateWiTwinIntendedPut(false);
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
      assertNotNull("wa1 is null", wa1);
    endHibernate();

      berthVesselPortSide(COLUMN1_CV_ID);

      // a single lift is transferred with the spreader at center
      assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.C.C");

 /* Verify TROK for second twin */
      startHibernateAtYard1111();
    WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
    //Carrying second container as single move
    wi2.updateWiTwinIntendedPut(false);
      String unitId2 = Preconditions.checkNotNull(wi2.getPrimaryEqId());
      WorkAssignment wa2 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi2);
      assertNotNull("wa2 is null", wa2);
    endHibernate();

      // a single lift is transferred with the spreader at center
      assertTransferAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.C.C");

  }

  /**
   * A transfer reported at the unit's planned vessel slot is allowed.
   *
   * @throws BizViolation
   */
  public void testOrientationForUnitAlreadyOnVessel() throws BizViolation {

    // The reported position is a vessel slot string naming this suite's COLUMN1 visit id and the
    // first twin's planned slot 21/04/02, not a crane spreader position.
    String futureVesselScn = "VESSEL.SPRVV01.21.04.02";

      String cvId = COLUMN1_CV_ID;
      Serializable[] wiGkeys = planTwinLoad(COLUMN1_CV_ID, "210402", "230402");
      startHibernateAtYard1111();
      WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
      endHibernate();
      berthVesselPortSide(COLUMN1_CV_ID);

    // A transfer at the unit's own planned vessel slot is expected to get a positive TROK even
    // though the unit is a twin whose spreader position would otherwise be checked.
    assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, futureVesselScn);
  }

  public void testTransferAllowedForTripletLoad() throws BizViolation {

      // Triplet transfer checks at port side: each move is rejected for wrong positions and
      // accepted for exactly one position.
      String cvId = COLUMN1_CV_ID;
      Serializable[] wiGkeys = planTriplet(COLUMN1_CV_ID, "210402", "230402", "220602");

      // first twin: spreader orientations other than the resolved one are rejected.
      startHibernateAtYard1111();
      WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
    endHibernate();
      berthVesselPortSide(COLUMN1_CV_ID);
      assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.C.C");
      assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.LS.H");
    // Accepted ".WS.L" for the bay 21 20', matching its resolved WATERSIDE LOWBOLLARD orientation
    // in testTripletPlannedPortSide.
    assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.WS.L");

    /* Verify TROK for Second twin; location is Bollard  */
      startHibernateAtYard1111();
      WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
    String unitId2 = Preconditions.checkNotNull(wi2.getPrimaryEqId());
      WorkAssignment wa2 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi2);
    endHibernate();
    assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.C.C");
    assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.LS.H");
    // Accepted ".WS.H" for the bay 23 20', matching WATERSIDE HIGHBOLLARD in
    // testTripletPlannedPortSide.
    assertTransferAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.WS.H");
  
    /* Verify TROK for the 40' */
      startHibernateAtYard1111();
      WorkInstruction wi3 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[2]));
      String unitId3 = Preconditions.checkNotNull(wi3.getPrimaryEqId());
      WorkAssignment wa3 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi3);
    endHibernate();
    assertTransferNotAllowed(wa3.getWorkassignmentGkey(), unitId3, "QCSPREADER.QC102.M.C.C");
    assertTransferNotAllowed(wa3.getWorkassignmentGkey(), unitId3, "QCSPREADER.QC102.M.WS.C");
    // The 40' is accepted at ".LS.C" and rejected at ".WS.C", matching its resolved LANDSIDE
    // CENTER orientation.
    assertTransferAllowed(wa3.getWorkassignmentGkey(), unitId3, "QCSPREADER.QC102.M.LS.C");
  
  }

  public void testTransferAllowedForTandem() throws BizViolation {

      // Tandem 40' transfer checks use platform position strings rather than spreader strings.
      String cvId = COLUMN1_CV_ID;
      Serializable[] tandem40WiGkeys = planTandem40ForLoad(COLUMN1_CV_ID, "220402", "220602");
      startHibernateAtYard1111();
      WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(tandem40WiGkeys[0]));
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
    endHibernate();
      berthVesselPortSide(COLUMN1_CV_ID);

      assertTransferNotAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCPLATFORM.QC102.LS.C");
      // The first 40' (column 04) is accepted only at the ".WS.C" platform string, matching the
      // WATERSIDE result assertTandem40Lift expects at port side.
      assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCPLATFORM.QC102.WS.C");


      startHibernateAtYard1111();
      WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(tandem40WiGkeys[1]));
      String unitId2 = Preconditions.checkNotNull(wi2.getPrimaryEqId());
      WorkAssignment wa2 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi2);
    endHibernate();
      // counter case, opposite platform side
      assertTransferNotAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCPLATFORM.QC102.WS.C");
      // The second 40' (column 06) is accepted at ".LS.C", matching its LANDSIDE port-side
      // orientation.
      assertTransferAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCPLATFORM.QC102.LS.C");

  }

  public void testTransferAllowedForQuad() throws BizViolation {

      // Quad transfer checks assert only the accepted position for each move. The endings are
      // WS.L, WS.H, LS.L and LS.H in gkey order, matching the port-side orientations in
      // testQuadPlannedPortSide.
      String cvId = COLUMN1_CV_ID;
      Serializable[] wiGkeys = planTandem(COLUMN1_CV_ID, "210402", "230402", "210602", "230602");
      startHibernateAtYard1111();
      WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[0]));
      String unitId1 = Preconditions.checkNotNull(wi1.getPrimaryEqId());
      WorkAssignment wa1 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi1);
    endHibernate();
      // Berthing happens after the first work assignment is created and before any validation; the
      // later assignments are built with the vessel already berthed.
      berthVesselPortSide(COLUMN1_CV_ID);
      assertTransferAllowed(wa1.getWorkassignmentGkey(), unitId1, "QCSPREADER.QC102.M.WS.L");

      startHibernateAtYard1111();
      WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[1]));
      String unitId2 = Preconditions.checkNotNull(wi2.getPrimaryEqId());
      WorkAssignment wa2 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi2);
    endHibernate();
      assertTransferAllowed(wa2.getWorkassignmentGkey(), unitId2, "QCSPREADER.QC102.M.WS.H");

      startHibernateAtYard1111();
      WorkInstruction wi3 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[2]));
      String unitId3 = Preconditions.checkNotNull(wi3.getPrimaryEqId());
      WorkAssignment wa3 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi3);
    endHibernate();
      assertTransferAllowed(wa3.getWorkassignmentGkey(), unitId3, "QCSPREADER.QC102.M.LS.L");

      startHibernateAtYard1111();
      WorkInstruction wi4 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkeys[3]));
      String unitId4 = Preconditions.checkNotNull(wi4.getPrimaryEqId());
      WorkAssignment wa4 = ControlTestUtils.findOrCreateWorkAssignment(getChe(), wi4);
    endHibernate();
      assertTransferAllowed(wa4.getWorkassignmentGkey(), unitId4, "QCSPREADER.QC102.M.LS.H");
  }

  /**
   * Once the move stage is updated to Complete, getHoistPosition() and getSpreaderPosition() return UNKNOWN.
   *
   * @throws BizViolation
   */
  public void testSingleLoadSpreaderAndHoistPosition() throws BizViolation {

      // Marks a planned single load COMPLETE and expects both hoist and spreader positions to
      // resolve to UNKNOWN instead of the CENTER/CENTER a pending move gets in testSingleLoad.
      String cvId = COLUMN1_CV_ID;
      Serializable wiGkey = planSingleLoad(COLUMN1_CV_ID, "210402");

      startHibernateAtYard1111();
      // The work instruction is loaded by class and gkey through HibernateApi rather than hydrate;
      // both forms take the gkey returned by planSingleLoad.
      WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkey);
      // The move stage is changed before berthing so the resolver sees a completed move the first
      // time it runs.
      workInstruction.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      endHibernate();

      berthVesselPortSide(COLUMN1_CV_ID);

      startHibernateAtYard1111();

      //Expected Output
      SpreaderOrientation position = getSpreaderOrientation(wiGkey);
      assertEquals("wiToPosition is Vessel Position ", HoistPositionEnum.UNKNOWN, position.getHoistPosition());
      assertEquals("wiToPosition is Vessel Position ", SpreaderPositionEnum.UNKNOWN, position.getSpreaderPosition());

      endHibernate();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // The model change runs on every setUp, outside the one-time guard, so every test runs with
    // MODEL_CODE even if another suite in the same JVM changed it.
    changeModelForYard1111(MODEL_CODE);

    // Debug logging for extension callbacks is raised on each run; tearDown lowers code-extension
    // logging again through ControlTestUtils.
    Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.DEBUG);

    ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    // The guard also means a failure part way through leaves _testEnvInitialized false, so the
    // next setUp repeats the whole block.
    if (!_testEnvInitialized) {
      OptimizationTestUtils.loadSystemProvidedCodeExtensions();

      AutomationTestUtils.disableWorkFlows();

      startHibernateAtYard1111();

      // Berths with bollards must exist before any berthVessel call, which names bollards by the
      // FORE_/AFT_ constants.
      VesselDataLayoutFor3C.create3cBerthsWithBollards();

      // create or get the QC che
      Che qcChe = ControlTestUtils.initQcChe(QC_ID, QCTP);
      assertNotNull(qcChe);
      _cheId = qcChe.getCheId();
      endHibernate();

      // Ship bin models are loaded per vessel class outside a session; the helper then opens one
      // only to assert that the class has a model.
      loadShipBinModelForVesselClass(COLUMN0_VESSEL_CLASS_ID, COLUMN0_SHIP_FILE_LOCATION_FOR_CENTER);
      loadShipBinModelForVesselClass(COLUMN1_VESSEL_CLASS_ID, COLUMN1_SHIP_FILE_LOCATION_FOR_CENTER);

      // now create two vessels
      startHibernateAtYard1111();
      // Two vessel visits are created, one per vessel class; most tests use the COLUMN1 visit and
      // only testTandem40DischCenterCase0100 uses COLUMN0.
      ControlLoadDischargeTestUtils.createTestVesselVisit(COLUMN0_CV_ID, COLUMN0_VESSEL_CLASS_ID, COLUMN0_LINE_ID);
      ControlLoadDischargeTestUtils.createTestVesselVisit(COLUMN1_CV_ID, COLUMN1_VESSEL_CLASS_ID, COLUMN1_LINE_ID);
      endHibernate();

      _testEnvInitialized = true;
    }

    // Moves and history are purged before each test, so the same container ids in TEST_CTR_20 and
    // TEST_CTR_40 can be planned again every time.
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    endHibernate();
  }

  @Override
  protected void tearDown() throws Exception {
    // Restores the less verbose code-extension log level after the base teardown.
    super.tearDown();
    ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
  }

  @NotNull
  private static Che getChe() {
    // Needs an open session with a thread yard, since it looks up the CHE in
    // ContextHelper.getThreadYard(); the assert fails the test if setUp never stored a valid id.
    Che che = Che.findChe(_cheId, ContextHelper.getThreadYard());
    assertNotNull(che);
    return che;
  }

  private static PointOfWork getPow() {
    // Finds the point of work tied to the QC CHE in the current yard; checkNotNull fails fast when
    // called outside a session, where there is no thread yard.
    return PointOfWork.findPointOfWorkByQCCheId(_cheId, (Yard) Preconditions.checkNotNull(ContextHelper.getThreadYard()));
  }

  private void assertTandemDischCase(
          @NotNull String inCvId,
          @NotNull String... inTandem40Positions) throws BizViolation {
    // Plans the two 40' moves as a discharge, then applies the same hoist-side expectations as the
    // load case.
    assertTandem40Lift(inCvId, inTandem40Positions, planTandem40ForDisch(inCvId, inTandem40Positions));
  }

  private void assertTandemLoadCase(
          @NotNull String inCvId,
          @NotNull String... inTandem40Positions) throws BizViolation {
    // Load counterpart of assertTandemDischCase; both pass exactly two slots through to
    // assertTandem40Lift.
    assertTandem40Lift(inCvId, inTandem40Positions, planTandem40ForLoad(inCvId, inTandem40Positions));
  }

  /**
   * The bin model load runs first without a session; the assertion then opens its own session to
   * read the vessel class back.
   */
  private void loadShipBinModelForVesselClass(@NotNull String inVesselClassId, @NotNull String inShipFileLocation) {
    VesselTestUtils.loadShipBinModelForVesselClass(inVesselClassId, inShipFileLocation);
    startHibernateAtYard1111();
    VesselTestUtils.assertVesselClassHasBinModel(inVesselClassId);
    endHibernate();
  }

  private void assertTandem40Lift(
          @NotNull String inCvId,
          @NotNull String[] inTandem40Positions,
          @NotNull Serializable[] inTandem40WiGkeys) {
    // Exactly two slots and two gkeys are required; for example, three slots throw
    // IllegalArgumentException before any berthing happens.
    Preconditions.checkArgument(inTandem40Positions.length == 2);
    Preconditions.checkArgument(inTandem40WiGkeys.length == 2);
    // Expectations are fixed by index: the first move must be WATERSIDE at port side and LANDSIDE
    // at starboard, and the second the reverse. Callers must pass slots in that order, as with 04
    // then 06, or 01 then 00.
    berthVesselPortSide(inCvId);
    assertSpreaderOrientationForBerthing(HoistPositionEnum.WATERSIDE, BerthSideTypeEnum.PORTSIDE, inTandem40Positions[0], getSpreaderOrientation(inTandem40WiGkeys[0]));
    assertSpreaderOrientationForBerthing(HoistPositionEnum.LANDSIDE, BerthSideTypeEnum.PORTSIDE, inTandem40Positions[1], getSpreaderOrientation(inTandem40WiGkeys[1]));

    berthVesselStarboard(inCvId);
    assertSpreaderOrientationForBerthing(HoistPositionEnum.LANDSIDE, BerthSideTypeEnum.STARBOARD, inTandem40Positions[0], getSpreaderOrientation(inTandem40WiGkeys[0]));
    assertSpreaderOrientationForBerthing(HoistPositionEnum.WATERSIDE, BerthSideTypeEnum.STARBOARD, inTandem40Positions[1], getSpreaderOrientation(inTandem40WiGkeys[1]));
  }

  private void assertSpreaderOrientationForBerthing(
          @NotNull HoistPositionEnum inExpectedHoistPosition,
          @NotNull BerthSideTypeEnum inCurrentBerthing,
          @NotNull String inTandem40Position,
          @NotNull SpreaderOrientation inCalculatedOrientation) {
    // Uses the inherited _assertionCollector rather than a direct assertEquals. The message names
    // the slot and berth side, e.g. "incorrect hoist position for(220402) in(PORTSIDE)".
    _assertionCollector.assertEquals(String.format("incorrect hoist position for(%s) in(%s)", inTandem40Position, inCurrentBerthing), inExpectedHoistPosition,
            inCalculatedOrientation.getHoistPosition());
    // Every tandem 40' move checked here must resolve to a CENTER spreader whatever the berth
    // side.
    _assertionCollector.assertEquals("incorrect spreader position for tandem 40"
            , SpreaderPositionEnum.CENTER, inCalculatedOrientation.getSpreaderPosition());
  }

  @NotNull
  private Serializable planSingleLoad(
          @NotNull String inCvId,
          @Nullable String inPos1) throws BizViolation {
    startHibernateAtYard1111();
    // Plans the first 20' container. The slot may be null, in which case the planning helper
    // receives null as well.
    ControlLoadDischargeTestUtils.UnitPlanDetails planDetails = new UnitPlanDetails(
            TEST_CTR_20[0],
            "2200",
            null,
            inPos1,
            false);
    WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad(inCvId, getPow(), planDetails);
    endHibernate();
    // The primary key is read after the session closes and is the only handle later sessions use
    // to reach this work instruction.
    return wi.getPrimaryKey();
  }

  @NotNull
  private Serializable[] planTwinLoad(
          @NotNull String inCvId,
          @Nullable String inPos1,
          @Nullable String inPos2) throws BizViolation {
    // Logs the call at info level even when the logger is set higher, so each twin plan shows in
    // the test log with its visit id and slots.
    LogUtils.forceLogAtInfo(LOGGER, String.format("planTwinLoad(%s,%s,%s)", inCvId, inPos1, inPos2));
    startHibernateAtYard1111();
    // Uses the first two 20' containers; gkeys come back in the same order as the slots, index 0
    // for the first slot.
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTwinLoad(inCvId, QC_ID, TEST_CTR_20[0], TEST_CTR_20[1], inPos1, inPos2);
    endHibernate();
    return wiGkeys;
  }

  @NotNull
  private Serializable[] planTandem40ForLoad(@NotNull String inCvId, @NotNull String... inTandem40Positions) throws BizViolation {
    // Rejects anything but two slots with a message built from EXPECTED_2_POSITIONS_S_SUPPLIED,
    // e.g. "expected 2 positions; 1 supplied".
    Preconditions.checkArgument(inTandem40Positions.length == 2, EXPECTED_2_POSITIONS_S_SUPPLIED, inTandem40Positions.length);
    startHibernateAtYard1111();
    // Plans both 40' containers as a tandem load at QC102 in the given order.
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemLoad(inCvId, QC_ID, TEST_CTR_40[0], TEST_CTR_40[1], inTandem40Positions[0], inTandem40Positions[1]);
    endHibernate();
    return wiGkeys;
  }

  private Serializable[] planTwinDsch(
          @NotNull String inCvId,
          @Nullable String inPos1,
          @Nullable String inPos2) throws BizViolation {
    startHibernateAtYard1111();
    // Discharge plans use the four-argument UnitPlanDetails with the same fixed "EQPC" value and
    // true flag for both containers; slots may be null.
    UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(TEST_CTR_20[0], inPos1, "EQPC", true);
    UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(TEST_CTR_20[1], inPos2, "EQPC", true);
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTwinDsch(inCvId, QC_ID, unitPlanDetails1, unitPlanDetails2);
    endHibernate();
    return wiGkeys;
  }

  @NotNull
  private Serializable[] planTandem40ForDisch(
          @NotNull String inCvId,
          @NotNull String... inTandem40Positions) throws BizViolation {
    // Same two-slot check as planTandem40ForLoad, then both 40' containers are planned as a tandem
    // discharge.
    Preconditions.checkArgument(inTandem40Positions.length == 2, EXPECTED_2_POSITIONS_S_SUPPLIED, inTandem40Positions.length);
    startHibernateAtYard1111();
    UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(TEST_CTR_40[0], inTandem40Positions[0], "EQPC", true);
    UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(TEST_CTR_40[1], inTandem40Positions[1], "EQPC", true);
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planTandemDisch(inCvId, QC_ID, unitPlanDetails1, unitPlanDetails2);
    endHibernate();
    return wiGkeys;
  }

  @NotNull
  private Serializable[] planTriplet(
          @NotNull String inCvId,
          @Nullable String inWi20Pos1,
          @Nullable String inWi20Pos2,
          @Nullable String inWi40Pos) throws BizViolation {
    // Plans two 20's and one 40' together; the returned array order is 20', 20', 40', which the
    // triplet tests rely on when indexing.
    startHibernateAtYard1111();
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils
            .planTriplet(inCvId, QC_ID, TEST_CTR_20[0], TEST_CTR_20[1], TEST_CTR_40[0], inWi20Pos1, inWi20Pos2, inWi40Pos);
    endHibernate();
    return wiGkeys;
  }

  @NotNull
  private Serializable[] planTandem(
          @NotNull String inCvId,
          @Nullable String inWi20Pos1,
          @Nullable String inWi20Pos2,
          @Nullable String inWi20Pos3,
          @Nullable String inWi20Pos4) throws BizViolation {
    startHibernateAtYard1111();
    // All four 20' ids are used here, so this is the only plan that needs the third and fourth
    // entries of TEST_CTR_20.
    String[] unitIds = new String[]{TEST_CTR_20[0], TEST_CTR_20[1], TEST_CTR_20[2], TEST_CTR_20[3]};
    String[] positions = new String[]{inWi20Pos1, inWi20Pos2, inWi20Pos3, inWi20Pos4};
    Serializable[] wiGkeys = ControlLoadDischargeTestUtils.planQuadLoad(inCvId, QC_ID, unitIds, positions);
    endHibernate();
    return wiGkeys;
  }

  private void berthVesselPortSide(@NotNull String inCvId) {
    // Berths on berth "DS1" with the port-side bollard pair; the starboard version uses the same
    // two bollards and offsets with fore and aft exchanged.
    berthVessel(
            inCvId,
            "DS1",
            FORE_BOLLARD_NAME_PORTSIDE,
            FORE_BOLLARD_OFFSET_PORTSIDE,
            AFT_BOLLARD_NAME_PORTSIDE,
            AFT_BOLLARD_OFFSET_PORTSIDE,
            BerthSideTypeEnum.PORTSIDE);
  }

  private void berthVesselStarboard(@NotNull String inCvId) {
    // Re-berths the same visit starboard side; orientations must be resolved again afterwards to
    // see the change.
    berthVessel(
            inCvId,
            "DS1",
            FORE_BOLLARD_NAME_STARBOARD,
            FORE_BOLLARD_OFFSET_STARBOARD,
            AFT_BOLLARD_NAME_STARBOARD,
            AFT_BOLLARD_OFFSET_STARBOARD,
            BerthSideTypeEnum.STARBOARD);

  }

  private void berthVessel(
          @NotNull String inCvId,
          @NotNull String inBerthName,
          @NotNull String inForeBollardName,
          @NotNull Long inForeBollardOffset,
          @NotNull String inAftBollardName,
          @NotNull Long inAftBollardOffset,
          @NotNull BerthSideTypeEnum inBerthSideTypeEnum) {
    // The session opens before the try so that the finally block only closes a session that was
    // opened.
    startHibernateAtYard1111();
    try {
      ControlLoadDischargeTestUtils.berthVessel(inCvId,
              inBerthName,
              inForeBollardName,
              inForeBollardOffset,
              inAftBollardName,
              inAftBollardOffset,
              inBerthSideTypeEnum);
    } finally {
      // Closing in finally keeps the session from staying open if berthing throws, which would
      // otherwise carry into the next helper's startHibernateAtYard1111.
      endHibernate();
    }
  }

  /**
   * Opens a session, rehydrates the work instruction and asks the resolver for its orientation. A
   * fresh read on every call is what lets tests see the effect of re-berthing or of changed twin
   * flags.
   */
  private SpreaderOrientation getSpreaderOrientation(@NotNull Serializable inWiGkey) {
    startHibernateAtYard1111();
    WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
    SpreaderOrientation spreaderOrientation = SpreaderOrientationResolver.getSpreaderOrientation(wi);
    endHibernate();
    return spreaderOrientation;
  }

  /**
   * Runs QC identification for the unit at the given reported position, then asserts a positive
   * TROK EC event for this crane, work assignment and unit.
   */
  private void assertTransferAllowed(
          @NotNull Serializable inWaGkey,
          @NotNull String inUnitId,
          @NotNull String inCurrentPos) throws BizViolation {
    // Validation runs in its own session, and the event check opens a separate one afterwards.
    invokeTransferAllowedValidation(inWaGkey, inUnitId, inCurrentPos);
    startHibernateAtYard1111();
    super.assertEcEvent(QC_ID, "TROK", inWaGkey, inUnitId, true);
    endHibernate();
  }

  /**
   * Expects a negative TROK for the unit and a wrong-position-on-platform/spreader service event
   * recorded against the QC CHE.
   */
  private void assertTransferNotAllowed(
          @NotNull Serializable inWaGkey,
          @NotNull String inUnitId,
          @NotNull String inCurrentPos) throws BizViolation {
    invokeTransferAllowedValidation(inWaGkey, inUnitId, inCurrentPos);
    startHibernateAtYard1111();
    // Assert that the EC sent a negative ack
    super.assertEcEvent(QC_ID, "TROK", inWaGkey, inUnitId, false);
    // Only the presence of the first event of this type for the CHE is checked, so it does not
    // show which call produced it.
    assertServiceEventExists(EventEnum.CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER, getChe(), true);
    endHibernate();
  }

  @Nullable
  private Event assertServiceEventExists(
          @NotNull Atom inEventNum,
          @NotNull Serviceable inServiceable,
          boolean inEventExpected) {
    startHibernateAtYard1111();
    // The event type is looked up by the atom's key, and the event manager is fetched as the
    // "eventManager" bean.
    EventType eventType = EventType.findEventType(inEventNum.getKey());
    EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
    Event serviceEvent = eventManager.getFirstEventByType(eventType, inServiceable);
    if (inEventExpected) {
      assertNotNull(serviceEvent);
    } else {
      assertNull(serviceEvent);
    }
    endHibernate();
    return serviceEvent;
  }

  private void invokeTransferAllowedValidation(
          @NotNull Serializable inWaGkey,
          @NotNull String inUnitId,
          @NotNull String inCurrentPos) throws BizViolation {
    startHibernateAtYard1111();
    // The purge comes before processing, so the TROK assertion that follows is made after a fresh
    // purge.
    ControlTestUtils.purgeAllEcEvents();
    WorkAssignment wa = Preconditions.checkNotNull(WorkAssignment.hydrate(inWaGkey));

    EciPosition eciPosition = getEciPositionFor(inCurrentPos);
    _qcTasks.processQcKnownCntrIdentified(wa, inUnitId, inUnitId, inUnitId, null, null, EciCraneLiftMode.SINGLE, eciPosition);
    endHibernate();
  }

  /**
   * Twin-load expectations: hoist CENTER for both moves. At port side the first is LOWBOLLARD and
   * the second HIGHBOLLARD, and starboard berthing swaps the bollard ends while the hoist stays
   * CENTER.
   */
  private void assertForTwinLoad(@NotNull String inCvId, @NotNull Serializable[] inWiGkeys) {
    berthVesselPortSide(inCvId);
    SpreaderOrientation p1TwinPos = getSpreaderOrientation(inWiGkeys[0]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, p1TwinPos.getHoistPosition()); //all hoist positions will be in center
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, p1TwinPos.getSpreaderPosition());

    SpreaderOrientation p2TwinPos = getSpreaderOrientation(inWiGkeys[1]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, p2TwinPos.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, p2TwinPos.getSpreaderPosition());

    // Orientation is resolved again after re-berthing so the swapped bollard ends come from the
    // new berth side.
    berthVesselStarboard(inCvId);
    SpreaderOrientation s1TwinPos = getSpreaderOrientation(inWiGkeys[0]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, s1TwinPos.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, s1TwinPos.getSpreaderPosition());

    SpreaderOrientation s2TwinPos = getSpreaderOrientation(inWiGkeys[1]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, s2TwinPos.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, s2TwinPos.getSpreaderPosition());
  }

  /**
   * Twin discharge is checked at port side only: hoist CENTER for both moves, with the first move
   * LOWBOLLARD and the second HIGHBOLLARD.
   */
  private void assertTwinDisch(@NotNull String inCvId, @NotNull Serializable[] inWiGkeys) {
    berthVesselPortSide(inCvId);
    SpreaderOrientation firstTwinPos = getSpreaderOrientation(inWiGkeys[0]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, firstTwinPos.getHoistPosition());
    assertEquals("Work instruction planned at bay 21 should resolve to ", SpreaderPositionEnum.LOWBOLLARD, firstTwinPos.getSpreaderPosition());

    SpreaderOrientation secondTwinPos = getSpreaderOrientation(inWiGkeys[1]);
    assertEquals("Twin work instruction's hoist position should always resolve to ", HoistPositionEnum.CENTER, secondTwinPos.getHoistPosition());
    assertEquals("Work instruction planned at bay 23 should resolve to ", SpreaderPositionEnum.HIGHBOLLARD, secondTwinPos.getSpreaderPosition());
  }


  /**
   * Logger for this suite, used by planTwinLoad's forced info logging.
   */
  private static final Logger LOGGER = Logger.getLogger(WiSpreaderOrientationSaTestSuite.class);

  /**
   * The quay crane id used for planning, for initQcChe in setUp, and for the EC event checks; it
   * also appears inside the crane position strings in the transfer tests.
   */
  private static final String QC_ID = "QC102";

  /**
   * Passed to initQcChe together with QC_ID when the crane CHE is created in setUp.
   */
  private static final String QCTP = "QC102T";

  /**
   * Four 20' container ids: singles use the first, twins the first two, triplets the first two and
   * quads all four.
   */
  private static final String[] TEST_CTR_20 = new String[]{"TEST0000001", "TEST0000002",
          "TEST0000003", "TEST0000004"};
  /**
   * Two 40' container ids: tandem plans use both, and triplets use only the first.
   */
  private static final String[] TEST_CTR_40 = new String[]{"TEST0000005", "TEST0000006"};

  /**
   * Model code applied to the yard in every setUp.
   */
  private static final String MODEL_CODE = "80640";

  /**
   * Port-side fore bollard and offset. With the aft pair below, these are the same two
   * bollard/offset pairs that the starboard constants use in the opposite roles.
   */
  private static final String FORE_BOLLARD_NAME_PORTSIDE = "BM002";
  private static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
  private static final String AFT_BOLLARD_NAME_PORTSIDE = "BM017";
  private static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;

  /**
   * Starboard fore uses the port-side aft bollard and offset, and starboard aft uses the port-side
   * fore pair.
   */
  private static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
  private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
  private static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";
  private static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

  /**
   * Vessel class, visit and line for the COLUMN0 vessel, used only by
   * testTandem40DischCenterCase0100.
   */
  private static final String COLUMN0_SHIP_FILE_LOCATION_FOR_CENTER = "testdata/OOL.OMIA.OOCL MIAMI.nsd";
  private static final String COLUMN0_VESSEL_CLASS_ID = "OMIA";
  private static final String COLUMN0_CV_ID = "OOLVV01";
  private static final String COLUMN0_LINE_ID = "OOCL";

  /**
   * Vessel class, visit and line for the COLUMN1 vessel, which all other tests use.
   */
  private static final String COLUMN1_SHIP_FILE_LOCATION_FOR_CENTER = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
  private static final String COLUMN1_VESSEL_CLASS_ID = "HNKO";
  private static final String COLUMN1_CV_ID = "SPRVV01";
  private static final String COLUMN1_LINE_ID = "HANJIN";

  /**
   * Guava message template for the two-slot checks; the %s receives the number of slots supplied.
   */
  private static final String EXPECTED_2_POSITIONS_S_SUPPLIED = "expected 2 positions; %s supplied";

  /**
   * Static so the CHE id set by the one-time block in setUp is still available to later tests that
   * skip that block.
   */
  private static Long _cheId;
  /**
   * Static guard for the one-time setUp block; it is set only after every step in that block has
   * completed.
   */
  private static boolean _testEnvInitialized;

  /**
   * QC task handler that invokeTransferAllowedValidation calls; each test instance has its own.
   */
  private final IQcTaskDelegate _qcTasks = new QcTasks();
}
