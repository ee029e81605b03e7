/*
 * Checks the door directions that work instructions and their ufv get as a unit passes through
 * transfer zones in interblock, vessel load, vessel discharge, rail discharge and rail load moves,
 * and the stack-based door direction update of a single yard move. Each scenario test sets block
 * and transfer zone directions plus a starting ufv and wi direction, then calls a private perform
 * helper. The helper resets fixture data, plans transfer wis through
 * TransferZoneWorkInstructionProvider and records completed yard moves. After each plan or move it
 * asserts the wi or ufv door direction against the expected value passed in. The helpers open and
 * close their own Hibernate sessions at yard 1111, and each call sets again the block directions
 * and association it relies on.
 */
package com.talbero.control.business.doordir;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test class for testing door direction calculations for ufv and work instructions. We test for different transfer zone caSe.
 * TzWiDirections mentioned are for 2 wis together and same for ufv in tz. Example of below method parameters for interblock caSe.
 * UfvInitialDirection - Sourcce
 * WiinitialDirection - Origin pos wi
 * TzWi1Direction - Transfer Zone Wi For Reaching Org Block Tz / First Transfer wi
 * TzWi2Direction - Transfer Zone Wi For Reaching Dest Block Tz / Second Transfer Wi
 * UfvTzWi1Position - Ufv in To Position Of First Transfer Zone Wi
 * UfvTzWi2Position - Ufv in To Position Of Second Transfer Zone Wi
 * DestUfvPosition - Final ufv position
 *
 *
 */

public class DoorDirectionCalculationForUfvsAndWisSaTestSuite extends BaseControlTestCase {
  /**
   * Passes the test name through to the base test case unchanged.
   */
  public DoorDirectionCalculationForUfvsAndWisSaTestSuite(@NotNull String inName) {
    super(inName);
  }

  /**
   * Source Direction = Dest Direction
   */
  public void testInterblockMoveWithSameStackBlockDirection() throws BizViolation {

    // All four block and transfer zone directions stay SOUTH for every case in this method, so
    // only the ufv and wi starting directions vary between calls.
    CompassDirectionEnum originAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum originAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    //****************** ufv.direction = wi.direction = Pos1.Direction = Pos4.Direction *****************************88
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.SOUTH;
    // With the ufv and wi both starting SOUTH, the case expects SOUTH for both transfer wis, for
    // the ufv in each transfer zone and for the ufv at the destination.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedUfvDirectionInTz2 = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);
    //**********************  wi.direction = Pos4.Direction **************************

    ufvInitialDirection = DoorDirectionEnum.NORTH;
    // The ufv starts NORTH and the wi SOUTH. The first transfer wi and the ufv in the origin zone
    // keep the ufv's NORTH, while the second transfer wi and the ufv in the destination zone and
    // at the end follow the wi's SOUTH.
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    // The helper resets the fixture and sets the ufv and wi directions again, so consecutive calls
    // in one test method do not depend on the directions left by the previous call.
    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

    // Relative directions: the transfer wis keep FWD and AFT as given, but the ufv is expected in
    // compass terms. With all blocks facing SOUTH, FWD becomes SOUTH in the origin zone, and AFT
    // becomes NORTH in the destination zone and at the end.
    ufvInitialDirection = DoorDirectionEnum.FWD;
    wiInitialDirection = DoorDirectionEnum.AFT;
    expectedTzWi1Direction = DoorDirectionEnum.FWD;
    expectedTzWi2Direction = DoorDirectionEnum.AFT;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.NORTH;
    expectedFinalUfvDirection = DoorDirectionEnum.NORTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

  }


  /**
   * Stack block direction differs from its transfer zone direction
   */

  public void testInterblockMoveWithDifferentStackBlockDirection() throws BizViolation {

    // The blocks face SOUTH while both transfer zones face NORTH for the first five cases; the
    // last case changes all four directions.
    CompassDirectionEnum originAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum originAscBlockTzDirection = CompassDirectionEnum.NORTH;
    CompassDirectionEnum destinationAscBlockTzDirection = CompassDirectionEnum.NORTH;
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.NORTH;
    // Ufv NORTH, wi AFT: the first transfer wi takes NORTH and the second keeps AFT, while the ufv
    // is expected NORTH in both zones and at the destination.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.AFT;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    DoorDirectionEnum expectedTzWi2Direction = DoorDirectionEnum.AFT;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    DoorDirectionEnum expectedUfvDirectionInTz2 = DoorDirectionEnum.NORTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.NORTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

    // Ufv SOUTH, wi NORTH: the first transfer wi copies the ufv and the second copies the wi, and
    // from the destination zone on the ufv takes the wi's NORTH.
    ufvInitialDirection = DoorDirectionEnum.SOUTH;
    wiInitialDirection = DoorDirectionEnum.NORTH;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedTzWi2Direction = DoorDirectionEnum.NORTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.NORTH;
    expectedFinalUfvDirection = DoorDirectionEnum.NORTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

    //***************ufv.direction = wi.direction = Pos1.Direction = Pos4.Direction **************************

    ufvInitialDirection = DoorDirectionEnum.SOUTH;
    // Same all-SOUTH start as the first case of the same-direction test, now with NORTH-facing
    // transfer zones; every expectation is still SOUTH.
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

    ufvInitialDirection = DoorDirectionEnum.NORTH;
    // Repeats the NORTH-ufv, SOUTH-wi case of the same-direction test with NORTH transfer zones
    // and expects the same results.
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);

    // The last case uses four different directions: origin block NORTH with a SOUTH zone,
    // destination block EAST with a WEST zone.
    originAscBlockDirection = CompassDirectionEnum.NORTH;
    originAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    destinationAscBlockDirection = CompassDirectionEnum.EAST;
    destinationAscBlockTzDirection = CompassDirectionEnum.WEST;

    ufvInitialDirection = DoorDirectionEnum.NORTH;
    // Ufv NORTH, wi FWD: the ufv keeps NORTH in the origin zone, and FWD is expected to become
    // EAST once the ufv reaches the destination zone. That matches the EAST destination block
    // rather than its WEST zone.
    wiInitialDirection = DoorDirectionEnum.FWD;
    expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    expectedTzWi2Direction = DoorDirectionEnum.FWD;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    expectedUfvDirectionInTz2 = DoorDirectionEnum.EAST;
    expectedFinalUfvDirection = DoorDirectionEnum.EAST;

    performTestForDoorDirectionsForInterblockMove(originAscBlockDirection, originAscBlockTzDirection, destinationAscBlockDirection,
        destinationAscBlockTzDirection, ufvInitialDirection, wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction,
        expectedUfvDirectionInTz1, expectedUfvDirectionInTz2, expectedFinalUfvDirection, TZBlockAssociationEnum.ROWHIGH);
  }

  /**
   * A vessel load has one transfer wi, into the origin transfer zone, followed by the move onto
   * the vessel. The helper always uses a ROWLOW association, so no association argument is passed.
   */
  public void testVesselLoadMoveForDifferentDoorDirections() throws BizViolation {

    CompassDirectionEnum originAscBlockDirection = CompassDirectionEnum.NORTH;
    CompassDirectionEnum originAscBlockTzDirection = CompassDirectionEnum.NORTH;
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.NORTH;
    // Block and zone both NORTH, ufv NORTH, wi AFT: the transfer wi and the ufv keep NORTH through
    // the zone and onto the vessel.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.AFT;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.NORTH;

    performTestForDoorDirectionsForVesselLoadMove(originAscBlockDirection, originAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection);

    // Only the zone changes to SOUTH and the wi to FWD; all expectations stay NORTH, following the
    // ufv's start.
    originAscBlockDirection = CompassDirectionEnum.NORTH;
    originAscBlockTzDirection = CompassDirectionEnum.SOUTH;

    ufvInitialDirection = DoorDirectionEnum.NORTH;
    wiInitialDirection = DoorDirectionEnum.FWD;
    expectedTzWi1Direction = DoorDirectionEnum.NORTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    expectedFinalUfvDirection = DoorDirectionEnum.NORTH;


    performTestForDoorDirectionsForVesselLoadMove(originAscBlockDirection, originAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection);
  }

  /**
   * A vessel discharge has one transfer wi, into the destination zone, before the move into the
   * destination block; the association type is passed in.
   */
  public void testVesselDischMoveForDifferentDoorDirections() throws BizViolation {
    CompassDirectionEnum destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.NORTH;
    // Ufv NORTH, wi SOUTH, with a SOUTH block and zone: the transfer wi and the ufv take the wi's
    // SOUTH, not the ufv's starting NORTH.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForVesselDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);

    destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    destinationAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    //****************ufv.direction = wi.direction = Pos1.Direction = Pos4.Direction ***************************
    ufvInitialDirection = DoorDirectionEnum.SOUTH;
    // Same block directions, but with a ROWLOW association; every expectation stays SOUTH.
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;


    performTestForDoorDirectionsForVesselDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWLOW);

    // The block turns NORTH while its zone stays SOUTH, and the ufv starts AFT; the wi's SOUTH is
    // still expected in the zone and at the destination.
    destinationAscBlockDirection = CompassDirectionEnum.NORTH;

    ufvInitialDirection = DoorDirectionEnum.AFT;
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForVesselDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWLOW);
  }

  /**
   * A rail discharge plans two transfer wis but records only the first zone move and the final
   * block move, so there is just one in-zone ufv expectation.
   */
  public void testRailDischMoveForDifferentDoorDirections() throws BizViolation {
    CompassDirectionEnum destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.AFT;
    // Ufv AFT, wi SOUTH: both transfer wis and the ufv are expected SOUTH throughout.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForRailDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);

    ufvInitialDirection = DoorDirectionEnum.AFT;
    // Ufv and wi both AFT: both transfer wis stay AFT, while the ufv is expected NORTH in the zone
    // and at the end. The relative direction is resolved to a compass one only on the ufv.
    wiInitialDirection = DoorDirectionEnum.AFT;
    expectedTzWi1Direction = DoorDirectionEnum.AFT;
    expectedTzWi2Direction = DoorDirectionEnum.AFT;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.NORTH;
    expectedFinalUfvDirection = DoorDirectionEnum.NORTH;


    performTestForDoorDirectionsForRailDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);

    ufvInitialDirection = DoorDirectionEnum.FWD;
    // Ufv FWD, wi SOUTH: the expectations match the first case, all SOUTH.
    wiInitialDirection = DoorDirectionEnum.SOUTH;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedTzWi2Direction = DoorDirectionEnum.SOUTH;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForRailDischMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);
  }

  /**
   * Rail load: the first transfer wi goes into the origin zone and the second to the track plan
   * slot, where the ufv ends. The helper applies the block directions passed here to the fixture's
   * origin block and its transfer zone.
   */
  public void testRailLoadMoveForDifferentDoorDirections() throws BizViolation {
    CompassDirectionEnum destinationAscBlockDirection = CompassDirectionEnum.SOUTH;
    CompassDirectionEnum destinationAscBlockTzDirection = CompassDirectionEnum.SOUTH;
    DoorDirectionEnum ufvInitialDirection = DoorDirectionEnum.SOUTH;
    // Ufv SOUTH, wi AFT: the first transfer wi takes SOUTH and the second keeps AFT, and the ufv
    // stays SOUTH in the zone and at the slot.
    DoorDirectionEnum wiInitialDirection = DoorDirectionEnum.AFT;
    DoorDirectionEnum expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedTzWi2Direction = DoorDirectionEnum.AFT;
    DoorDirectionEnum expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    DoorDirectionEnum expectedFinalUfvDirection = DoorDirectionEnum.SOUTH;

    performTestForDoorDirectionsForRailLoadMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);

    ufvInitialDirection = DoorDirectionEnum.SOUTH;
    // Ufv SOUTH, wi FWD: the second transfer wi keeps FWD, and the ufv, SOUTH in the zone, is
    // expected NORTH once it reaches the track slot.
    wiInitialDirection = DoorDirectionEnum.FWD;
    expectedTzWi1Direction = DoorDirectionEnum.SOUTH;
    expectedTzWi2Direction = DoorDirectionEnum.FWD;
    expectedUfvDirectionInTz1 = DoorDirectionEnum.SOUTH;
    expectedFinalUfvDirection = DoorDirectionEnum.NORTH;

    performTestForDoorDirectionsForRailLoadMove(destinationAscBlockDirection, destinationAscBlockTzDirection, ufvInitialDirection,
        wiInitialDirection, expectedTzWi1Direction, expectedTzWi2Direction, expectedUfvDirectionInTz1, expectedFinalUfvDirection,
        TZBlockAssociationEnum.ROWHIGH);

  }

  /**
   * Testcase for updateDoorDirBasedOnDestPos().
   */

  public void testUpdateWiDoorDirBasedOnDestYardStack() {

    // Runs the whole check in one yard 1111 session through a Runnable, so every object below is
    // created and updated within that single session.
    sessionForYard1111().throwIfError().invokeRunnable(new Runnable() {

      @Override
      public void run() {
        String unitId = "TSTU0010101";
        // The yard's bin model is downcast to YardBinModel so a stack block can be found or
        // created under it.
        YardBinModel ybm = (YardBinModel) HibernateApi.getInstance().downcast(getYrd1111().getYrdBinModel(), YardBinModel.class);
        StackBlock yb = StackBlock.findOrCreateStackBlock(ybm, "MCUT");
        // Creates the block's ancestor bins, and later the stack's, before any names are derived
        // from them.
        yb.createBinAncestors();


        // Section 1 of the block and stack 1 within it form the destination bin that the wi will
        // point to.
        YardSection ybSection = YardSection.findOrCreateYardSection(yb, 1L, true);
        YardStack ybStack = YardStack.updateOrCreateYardStack(ybSection, 1L);
        ybStack.createBinAncestors();
        // The stack's names are its section's names with 1 appended as text; for example, a
        // section named X gives X1. The alt name built the same way is what the yard position
        // below is created from.
        ybStack.updateName(ybSection.getAbnName() + 1);
        ybStack.updateNameAlt(ybSection.getAbnNameAlt() + 1);

        UnitFacilityVisit ufv = null;
        try {
          // Removes any units with this id, then flushes, so makeUfv starts from none and creates
          // a fresh ufv in the S40_YARD state.
          InventoryTestUtils.purgeUnitsByEqId(unitId);
          HibernateApi.getInstance().flush();
          ufv = InventoryTestUtils.makeUfv(unitId, UfvTransitStateEnum.S40_YARD);

        } catch (BizViolation inBizViolation) {
          // A BizViolation here fails the test with this message; ufv would otherwise stay null
          // and be caught by the next assert.
          failOnException("Ufv creation failed!", inBizViolation);
        }
        assertNotNull(ufv);
        // The yard visit for the thread's yard supplies both the yard for the position and the
        // unit the wi is created for.
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

        assertNotNull(uyv);
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TSWQ", WqTypeEnum.YARD);

        assertNotNull(wq);

        // A position in the new stack, found by its alt name and sized by the ufv's basic length.
        LocPosition tpStackPos = LocPosition.createYardPosition(uyv.getUyvYard(), ybStack.getAbnNameAlt(), null, ufv.getBasicLength(), true);

        // A planned yard move wi towards that stack, placed in the TSWQ yard queue.
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED,
            tpStackPos);
        assertNotNull(wi);
        assertNotNull(wi.getWiPosition());

        // A freshly created wi is expected to start at ANY.
        assertEquals(DoorDirectionEnum.ANY, wi.getWiDoorDirection());

        // The checks below walk through pairs of section default and block direction. ANY or SAME
        // with an UNKNOWN block give ANY, and SAME with EAST gives EAST. ODD and ALT1 give ANY,
        // OPPOSITE with EAST gives WEST, and OPPOSITE with SOUTH gives NORTH.
        ybSection.updateAcnsnDefaultDoorDirections(SectionDoorDirectionEnum.ANY);
        yb.updateStkblkDirection(CompassDirectionEnum.UNKNOWN);
        // updateDoorDirBasedOnDestPos is called again after every settings change, since the wi's
        // door direction only changes when it runs.
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.ANY, wi.getWiDoorDirection());


        // SAME alone is not enough while the block direction is still UNKNOWN; the wi stays ANY.
        ybSection.updateAcnsnDefaultDoorDirections(SectionDoorDirectionEnum.SAME);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.ANY, wi.getWiDoorDirection());


        // Once the block has a known direction, SAME copies it to the wi.
        yb.updateStkblkDirection(CompassDirectionEnum.EAST);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.EAST, wi.getWiDoorDirection());

        // ODD is expected to reset the wi to ANY even with an EAST block.
        ybSection.updateAcnsnDefaultDoorDirections(SectionDoorDirectionEnum.ODD);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.ANY, wi.getWiDoorDirection());


        // ALT1 is expected to give ANY as well.
        ybSection.updateAcnsnDefaultDoorDirections(SectionDoorDirectionEnum.ALT1);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.ANY, wi.getWiDoorDirection());


        // OPPOSITE gives the reverse of the block direction, here EAST to WEST.
        ybSection.updateAcnsnDefaultDoorDirections(SectionDoorDirectionEnum.OPPOSITE);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.WEST, wi.getWiDoorDirection());

        // A SOUTH block under OPPOSITE gives NORTH, so the result follows the block direction and
        // not the wi's previous WEST.
        yb.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        wi.updateDoorDirBasedOnDestPos();

        assertEquals(DoorDirectionEnum.NORTH, wi.getWiDoorDirection());

      }
    });
  }

  /**
   * Runs one interblock scenario. It sets block, zone and association settings and gives the ufv
   * and carry wi their starting directions. It then plans and records the transfer into the origin
   * zone, the move into the destination zone and the final move, asserting each expected direction
   * in that order.
   */
  private void performTestForDoorDirectionsForInterblockMove(@NotNull CompassDirectionEnum inOriginAscBlockDirection,
                                                             @NotNull CompassDirectionEnum inOriginAscBlockTzDirection,
                                                             @NotNull CompassDirectionEnum inDestinationAscBlockDirection,
                                                             @NotNull CompassDirectionEnum inDestinationAscBlockTzDirection,
                                                             @NotNull DoorDirectionEnum inUfvInitialDirection,
                                                             @NotNull DoorDirectionEnum inWiInitialDirection,
                                                             @NotNull DoorDirectionEnum inExpectedTzWi1Direction,
                                                             @NotNull DoorDirectionEnum inExpectedTzWi2Direction,
                                                             @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz1,
                                                             @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz2,
                                                             @NotNull DoorDirectionEnum inExpectedFinalUfvDirection,
                                                             TZBlockAssociationEnum inTZBlockAssociationEnum) throws
      BizViolation {

    // The fixture is reset in a session of its own and a new session is started, so the setup
    // below runs on the reset data.
    startHibernateAtYard1111();
    BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
    testData.reset();
    endHibernate();
    startHibernateAtYard1111();

    // Setup the origin and dest ACN, TZ doors directions
    String orgAscBlock = testData.getOriginAscBlockName();
    String destAscBlock = testData.getDestinationAscBlockName();
    String orgTzBlock = testData.getOriginAscBlockTzName();
    String destTzBlock = testData.getDestinationAscBlockTzName();
    // Block directions are set before any transfer wi is planned, since every expected direction
    // depends on them. ASC blocks and transfer zones are found or created with different default
    // field changes.
    updateBlockDoorDirection(orgAscBlock, inOriginAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(orgTzBlock, inOriginAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
    updateBlockDoorDirection(destAscBlock, inDestinationAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(destTzBlock, inDestinationAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

    // Make sure we have Tz-Block association
    updateTransferZoneAssociation(orgAscBlock, orgTzBlock, inTZBlockAssociationEnum);
    updateTransferZoneAssociation(destAscBlock, destTzBlock, inTZBlockAssociationEnum);

    // Set up the WI-UFV before door directions. update ufv direction based on the InitialPosition.
    WorkInstruction carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    UnitFacilityVisit ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    // The ufv direction is set before the wi direction, and both are saved. The session then ends
    // so that planning runs in a fresh session.
    updateUfvDoorDirection(ufv, inUfvInitialDirection);
    updateWiDoorDirection(carryWi, inWiInitialDirection);
    endHibernate();
    startHibernateAtYard1111();
    // Get the work queue, which will be required for work instruction creation
    carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    // The transfer wis are created in the transfer queue found or created here.
    WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
    assertNotNull(transferWq);

    // Check to create the interblock move when origin pos is the same as Org Tz block
    LocPosition originTzLocPosition = createLocPosition(testData.getOriginTzPosition());
    // The origin-side plan passes true; the destination-side plan below passes false.
    WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, originTzLocPosition, true);
    assertWiDoorDirection(tzWi1, inExpectedTzWi1Direction);
    // The transfer wi is flagged as a definite move before its completion is recorded.
    tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    // Recording the completed move into the origin zone is what sets the ufv door direction
    // checked next.
    updateUfvPosition(tzWi1, originTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz1);

    // Check to create the interblock move when destination pos is the same as Dest Tz block
    LocPosition destinationTzLocPosition = createLocPosition(testData.getDestinationTzPosition());
    // The second transfer wi is also planned from the carry wi, this time towards the destination
    // zone.
    WorkInstruction tzWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, destinationTzLocPosition, false);
    assertWiDoorDirection(tzWi2, inExpectedTzWi2Direction);
    tzWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    // The ufv's move into the destination zone is recorded against the carry wi, not tzWi2.
    updateUfvPosition(carryWi, destinationTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz2);

    //Now test new UfvPosition of From position of transfer wi by updating last wi and ufv position finally
    LocPosition destinationLocPosition = createLocPosition(testData.getDestination());
    // The final move, to the destination position, is recorded against tzWi2.
    updateUfvPosition(tzWi2, destinationLocPosition);
    assertUfvDoorDirection(ufv, inExpectedFinalUfvDirection);
    endHibernate();
  }


  /**
   * Vessel load scenario: only the origin block and zone are configured, with a fixed ROWLOW
   * association. One transfer wi into the origin zone is planned and completed, then the ufv is
   * moved onto a vessel position.
   */
  private void performTestForDoorDirectionsForVesselLoadMove(@NotNull CompassDirectionEnum inOriginAscBlockDirection,
                                                             @NotNull CompassDirectionEnum inOriginAscBlockTzDirection,
                                                             @NotNull DoorDirectionEnum inUfvInitialDirection,
                                                             @NotNull DoorDirectionEnum inWiInitialDirection,
                                                             @NotNull DoorDirectionEnum inExpectedTzWi1Direction,
                                                             @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz1,
                                                             @NotNull DoorDirectionEnum inExpectedFinalUfvDirection) throws BizViolation {

    startHibernateAtYard1111();
    // Uses the vessel load fixture, reset in its own session as in the interblock helper.
    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    testData.reset();
    endHibernate();
    startHibernateAtYard1111();


    //setup the origin ACN, TZ doors directions
    String orgAscBlock = testData.getOriginAscBlockName();
    String orgTzBlock = testData.getOriginAscBlockTzName();
    // Only the origin side is set for a load; the association set next is always ROWLOW here.
    updateBlockDoorDirection(orgAscBlock, inOriginAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(orgTzBlock, inOriginAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

    //make sure we have Tz - Block association

    updateTransferZoneAssociation(orgAscBlock, orgTzBlock, TZBlockAssociationEnum.ROWLOW);

    // Set up the WI-UFV before door directions. update ufv direction based on the InitialPosition.
    WorkInstruction carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    UnitFacilityVisit ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    // Starting directions are saved here, and the session closes so the next session reloads the
    // carry wi and ufv.
    updateUfvDoorDirection(ufv, inUfvInitialDirection);
    updateWiDoorDirection(carryWi, inWiInitialDirection);
    endHibernate();

    startHibernateAtYard1111();

    carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    ufv = carryWi.getWiUfv();
    assertNotNull(ufv);

    //Get the work queue, which will be required for work instruction creation
    WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
    assertNotNull(transferWq);

    //check to create the interblock move when oriogin pos is same as org Tz block

    LocPosition originTzLocPosition = createLocPosition(testData.getOriginTzPosition());
    // The origin-zone plan passes true, as in the interblock helper.
    WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, originTzLocPosition, true);
    assertWiDoorDirection(tzWi1, inExpectedTzWi1Direction);
    tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    updateUfvPosition(tzWi1, originTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz1);

    // Now move the ufv to its final vessel position
    CarrierVisit inCv = createTestVesselVisit(testData.getCvId(), "HANJIN");
    // The visit is created from the fixture's carrier id; the assert stops the test if none came
    // back.
    assertNotNull("CarrierVisit not found", inCv);
    // The vessel position is built from the fixture's destination slot with FWD's key as its
    // orientation in every case, so the final ufv expectation is always checked against that fixed
    // orientation.
    LocPosition vesselPosition = LocPosition.createVesselPosition(inCv, testData.getDestination(), DoorDirectionEnum.FWD.getKey(), true);
    // The move onto the vessel is recorded against the carry wi as a COMPLETE yard move, like
    // every move in this class.
    updateUfvPosition(carryWi, vesselPosition);
    assertUfvDoorDirection(ufv, inExpectedFinalUfvDirection);
    endHibernate();
  }

  /**
   * Vessel discharge scenario on the discharge fixture: destination block and zone settings, one
   * transfer wi into the destination zone, then the carry wi's move into the destination block.
   */
  private void performTestForDoorDirectionsForVesselDischMove(@NotNull CompassDirectionEnum inDestinationAscBlockDirection,
                                                              @NotNull CompassDirectionEnum inDestinationAscBlockTzDirection,
                                                              @NotNull DoorDirectionEnum inUfvInitialDirection,
                                                              @NotNull DoorDirectionEnum inWiInitialDirection,
                                                              @NotNull DoorDirectionEnum inExpectedTzWi1Direction,
                                                              @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz1,
                                                              @NotNull DoorDirectionEnum inExpectedFinalUfvDirection,
                                                              TZBlockAssociationEnum inTZBlockAssociationEnum) throws BizViolation {
    startHibernateAtYard1111();
    BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
    testData.reset();
    endHibernate();
    startHibernateAtYard1111();


    //setup the destination ACN, TZ doors directions
    String destAscBlock = testData.getDestinationAscBlockName();
    String destTzBlock = testData.getDestinationAscBlockTzName();
    // Only the destination side is configured, since a discharge has no origin block here.
    updateBlockDoorDirection(destAscBlock, inDestinationAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(destTzBlock, inDestinationAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

    //make sure we have Tz - Block association

    updateTransferZoneAssociation(destAscBlock, destTzBlock, inTZBlockAssociationEnum);

    // Set up the WI-UFV before door directions. update ufv direction based on the InitialPosition.
    WorkInstruction carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    UnitFacilityVisit ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    updateUfvDoorDirection(ufv, inUfvInitialDirection);
    // Starting directions are saved before the session closes, so they are in place when the next
    // session reloads the carry wi and ufv.
    updateWiDoorDirection(carryWi, inWiInitialDirection);
    endHibernate();

    startHibernateAtYard1111();

    carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    //Get the work queue, which will be required for work instruction creation
    WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
    assertNotNull(transferWq);

    //transfer to the destination Tz block

    LocPosition destinationTzLocPosition = createLocPosition(testData.getDestinationTzPosition());
    // Passes false, as the destination-side plan does in the interblock helper.
    WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, destinationTzLocPosition, false);
    assertWiDoorDirection(tzWi1, inExpectedTzWi1Direction);
    tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    updateUfvPosition(tzWi1, destinationTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz1);

    // Now move the ufv to its final destination block position
    LocPosition destinationAscLocPosition = createLocPosition(testData.getDestination());
    // The final move into the block is recorded against the carry wi.
    updateUfvPosition(carryWi, destinationAscLocPosition);
    assertUfvDoorDirection(ufv, inExpectedFinalUfvDirection);
    endHibernate();
  }

  /**
   * Rail discharge scenario: after the reset, the rail yard layout is built and two transfer wis
   * are planned from the carry wi. Only the first is completed before the carry wi's move to the
   * destination block.
   */
  private void performTestForDoorDirectionsForRailDischMove(@NotNull CompassDirectionEnum inDestinationAscBlockDirection,
                                                            @NotNull CompassDirectionEnum inDestinationAscBlockTzDirection,
                                                            @NotNull DoorDirectionEnum inUfvInitialDirection,
                                                            @NotNull DoorDirectionEnum inWiInitialDirection,
                                                            @NotNull DoorDirectionEnum inExpectedTzWi1Direction,
                                                            @NotNull DoorDirectionEnum inExpectedTzWi2Direction,
                                                            @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz1,
                                                            @NotNull DoorDirectionEnum inExpectedFinalUfvDirection,
                                                            TZBlockAssociationEnum inTZBlockAssociationEnum) throws BizViolation {

    startHibernateAtYard1111();
    BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
    testData.reset();
    // The rail yard layout is built in the reset session, so it is in place before the blocks are
    // configured in the next session.
    ControlRailTestUtils.layoutRailYard();
    endHibernate();
    startHibernateAtYard1111();

    String destAscBlock = testData.getDestinationAscBlockName();
    String destTzBlock = testData.getDestinationAscBlockTzName();
    updateBlockDoorDirection(destAscBlock, inDestinationAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(destTzBlock, inDestinationAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
    updateTransferZoneAssociation(destAscBlock, destTzBlock, inTZBlockAssociationEnum);

    // Set up the WI-UFV before door directions. update ufv direction based on the InitialPosition.
    WorkInstruction carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    UnitFacilityVisit ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    updateUfvDoorDirection(ufv, inUfvInitialDirection);
    updateWiDoorDirection(carryWi, inWiInitialDirection);
    endHibernate();

    startHibernateAtYard1111();

    carryWi = testData.getCarryWi();
    assertNotNull(carryWi);
    ufv = carryWi.getWiUfv();
    assertNotNull(ufv);
    //Get the work queue, which will be required for work instruction creation
    WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
    assertNotNull(transferWq);

    // First transfer zone position
    LocPosition lsTzLocPosition = createLocPosition(testData.getDestinationAscBlockTzName());
    // Both transfer positions below are created from the destination zone block name, so the two
    // transfer wis target the same position.
    WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, lsTzLocPosition, true);
    assertWiDoorDirection(tzWi1, inExpectedTzWi1Direction);
    tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    updateUfvPosition(tzWi1, lsTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz1);

    // Second transfer zone position
    LocPosition railTzLocPosition = createLocPosition(testData.getDestinationAscBlockTzName());
    // The second plan passes false and is only checked for its door direction; it is neither
    // flagged nor completed.
    WorkInstruction tzWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, railTzLocPosition, false);
    assertWiDoorDirection(tzWi2, inExpectedTzWi2Direction);
    // Third now destination block position
    LocPosition destinationAscLocPosition = createLocPosition(testData.getDestination());
    // The final move is recorded against the carry wi, and the ufv expectation follows directly
    // from the first zone move.
    updateUfvPosition(carryWi, destinationAscLocPosition);
    assertUfvDoorDirection(ufv, inExpectedFinalUfvDirection);

    endHibernate();
  }

  /**
   * Rail load scenario. Instead of a reset, it purges moves and history and builds the fixture's
   * yard, Ches and units. The ufv gets a generic truck visit as its actual inbound carrier. A
   * transfer wi into the origin zone and one to the track plan slot are then planned and
   * completed.
   */
  private void performTestForDoorDirectionsForRailLoadMove(@NotNull CompassDirectionEnum inDestinationAscBlockDirection,
                                                           @NotNull CompassDirectionEnum inDestinationAscBlockTzDirection,
                                                           @NotNull DoorDirectionEnum inUfvInitialDirection,
                                                           @NotNull DoorDirectionEnum inWiInitialDirection,
                                                           @NotNull DoorDirectionEnum inExpectedTzWi1Direction,
                                                           @NotNull DoorDirectionEnum inExpectedTzWi2Direction,
                                                           @NotNull DoorDirectionEnum inExpectedUfvDirectionInTz1,
                                                           @NotNull DoorDirectionEnum inExpectedFinalUfvDirection,
                                                           TZBlockAssociationEnum inTZBlockAssociationEnum) throws BizViolation {
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    BasicRailLoadJobTestData testData = BasicRailLoadJobTestData.getDefaultData();
    assertNotNull(testData);
    testData.initYardAndChes();
    testData.initUnits();
    endHibernate();
    startHibernateAtYard1111();


    // The rail load fixture's origin block and zone receive the directions passed in as
    // destination values.
    String destAscBlock = testData.getOriginAscBlockName();
    String destTzBlock = testData.getOriginAscBlockTzName();
    updateBlockDoorDirection(destAscBlock, inDestinationAscBlockDirection, YardTestUtils.getDefaultAscBlockFieldChanges());
    updateBlockDoorDirection(destTzBlock, inDestinationAscBlockTzDirection, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
    updateTransferZoneAssociation(destAscBlock, destTzBlock, inTZBlockAssociationEnum);

    // Set up the WI-UFV before door directions. update ufv direction based on the InitialPosition.
    WorkInstruction railLoadWi = testData.getCarryWi();
    assertNotNull(railLoadWi);
    UnitFacilityVisit ufv = railLoadWi.getWiUfv();
    // The ufv's actual inbound carrier is set to the generic truck visit of the unit's complex
    // before any direction is set or any wi planned.
    CarrierVisit genTruck = CarrierVisit.getGenericTruckVisit(ufv.getUfvUnit().getUnitComplex());
    ufv.updateActualIbCv(genTruck);

    assertNotNull(ufv);
    updateUfvDoorDirection(ufv, inUfvInitialDirection);
    // Unlike the other helpers, setup and planning share one session, so railLoadWi and ufv are
    // used here without being reloaded.
    updateWiDoorDirection(railLoadWi, inWiInitialDirection);
    //Get the work queue, which will be required for work instruction creation
    WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
    assertNotNull(transferWq);

    // First the origin transfer zone
    LocPosition originTzLocPosition = createLocPosition(testData.getOriginTzName());
    WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(railLoadWi, transferWq, originTzLocPosition, true);
    // A transfer wi planned from a rail load wi is expected to keep the RailLoad move kind.
    assertEquals(tzWi1.getWiMoveKind(), WiMoveKindEnum.RailLoad);
    assertWiDoorDirection(tzWi1, inExpectedTzWi1Direction);
    tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    updateUfvPosition(tzWi1, originTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedUfvDirectionInTz1);

    // Now destination as rail tarck slot
    LocPosition railTzLocPosition = createLocPosition(testData.getTrackPlanTzSlot());
    // The second plan targets the track plan slot and passes false.
    WorkInstruction fainalWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(railLoadWi, transferWq, railTzLocPosition, false);
    assertEquals(tzWi1.getWiMoveKind(), WiMoveKindEnum.RailLoad);
    assertWiDoorDirection(fainalWi, inExpectedTzWi2Direction);
    fainalWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    // The ufv's final move to the slot is recorded against the rail load wi itself.
    updateUfvPosition(railLoadWi, railTzLocPosition);
    assertUfvDoorDirection(ufv, inExpectedFinalUfvDirection);
    endHibernate();
  }

  /**
   * Checks for null first, so a missing ufv door direction is reported with its own message rather
   * than as a mismatch.
   */
  private static void assertUfvDoorDirection(@NotNull UnitFacilityVisit inUfv,
                                             @NotNull DoorDirectionEnum inExpectedDoorDirection) {
    DoorDirectionEnum ufvDoorDirection = inUfv.getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(inExpectedDoorDirection, ufvDoorDirection);
  }

  /**
   * Same null check followed by an equality check, applied to a wi's door direction.
   */
  private static void assertWiDoorDirection(@NotNull WorkInstruction inWi,
                                            @NotNull DoorDirectionEnum inExpectedDoorDirection) {
    DoorDirectionEnum wiDoorDirection = inWi.getWiDoorDirection();
    assertNotNull("null wiDoorDirection", wiDoorDirection);
    assertEquals(inExpectedDoorDirection, wiDoorDirection);
  }

  /**
   * Builds a yard position in yard 1111 from a position name and fails the test if none is
   * returned; a BizViolation passes up to the calling helper.
   */
  private LocPosition createLocPosition(@NotNull final String inPositionStr) throws BizViolation {
    LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), inPositionStr, null, null, true);
    assertNotNull(locPosition);
    return locPosition;
  }

  /**
   * Finds or creates the block by name with the given default field changes, sets its stack block
   * direction and saves it. Callers pass either ASC block defaults or wheeled transfer zone
   * defaults.
   */
  private static void updateBlockDoorDirection(@NotNull String inBlockName,
                                               @NotNull CompassDirectionEnum inDoorDirToSet,
                                               @NotNull FieldChanges inFieldChanges) {
    StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock(inBlockName, inFieldChanges);
    assertNotNull(stackBlock);
    stackBlock.updateStkblkDirection(inDoorDirToSet);

    HibernateApi.getInstance().saveOrUpdate(stackBlock);
  }

  /**
   * Looks up the ASC block and the wheeled zone, each with its own default field changes, then
   * links them with the given association type.
   */
  private static void updateTransferZoneAssociation(@NotNull String inAscBlock,
                                                    @NotNull String inWheeledTz,
                                                    @NotNull TZBlockAssociationEnum inAssociationEnum) {

    StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(inAscBlock, YardTestUtils.getDefaultAscBlockFieldChanges());
    assertNotNull(ascBlock);

    StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(inWheeledTz, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
    assertNotNull(tzBlock);

    YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, inAssociationEnum);
  }

  /**
   * Sets a ufv's starting door direction in two places. Its last known position is rebuilt with
   * the same location type, id, gkey and slot but the direction's key as orientation, and applied
   * through correctPosition. The current door direction field is then set too. The ufv must have a
   * last known position, since its fields are read without a null check.
   */
  private static void updateUfvDoorDirection(@NotNull UnitFacilityVisit inUfv, @NotNull DoorDirectionEnum inDoorDirToSet) throws
      BizViolation {
    LocPosition ufvPosition = inUfv.getUfvLastKnownPosition();
    LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition.getPosLocId(),
        ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), inDoorDirToSet.getKey());

    inUfv.correctPosition(ufvPositionWithPosOrientation, true);
    inUfv.updateCurrentDoorDir(inDoorDirToSet);
    HibernateApi.getInstance().saveOrUpdate(inUfv);
  }

  /**
   * Sets the wi's door direction and saves the wi so the next session reads it.
   */
  private static void updateWiDoorDirection(@NotNull WorkInstruction inWi, @NotNull DoorDirectionEnum inDoorDirToSet) {
    inWi.updateWiDoorDirection(inDoorDirToSet);
    HibernateApi.getInstance().saveOrUpdate(inWi);
  }

  /**
   * Completes inWi as a yard move to the given position through the control manager; the ufv
   * direction assertions after each call read the outcome of this move.
   */
  private static void updateUfvPosition(@NotNull WorkInstruction inWi, LocPosition inPosToUpdateTo) throws BizViolation {
    getControlManager().recordWiYardMove(inWi, WiMoveStageEnum.COMPLETE, inPosToUpdateTo);

  }

  /**
   * One log4j logger for the suite, named after this class.
   */
  private static final Logger LOGGER = Logger.getLogger(DoorDirectionCalculationForUfvsAndWisSaTestSuite.class);

}
