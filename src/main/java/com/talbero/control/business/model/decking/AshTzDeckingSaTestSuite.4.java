package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

/**
 * Decking tests for a TZ block worked by ASH machines and paired with an ASC block. Each test
 * varies how many lanes are usable and the order of load (L) and discharge (D) work instructions.
 * The method name's suffix spells out that order, and the test checks the slot picked for every
 * move.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {


  /**
   * Only the first row of W2 is left open, so every expected slot is in lane A. The expected slots
   * hold only for this order of calls, since each one is checked after the earlier moves.
   */
  public void testLoadDischargePenalty4Stack1LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    // Each phase opens and closes its own session. The purge and move-kind setting below act on
    // the blocks found or created here.
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    // W2 is found by name and reused across tests, and the 1-lane tests temp-block its rows.
    // Without this purge, that blocking would carry into the 2-lane tests.
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    // These assert the block shape the expected slots rely on: ASC max tier 6, TZ max tier 2 and
    // abn z index max 2. Every expected TZ slot ends in .1 or .2, within that tier limit.
    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    // This confirms the purge took effect before new status is set. Next, every row after the
    // first is temp-blocked across all columns.
    assertNull(stack.getStackStatusChars());

    //Block all lanes except the first one
    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    // Both ASH machines start at the same tier-1, 20-foot position in the TZ block, so neither one
    // is placed nearer to any slot.
    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    // The discharge goes to a different stack (A005) than the first load (A007), even with only
    // lane A open.
    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "02", 3L);
    // The second load lands at tier 2 of A005, on top of the discharge.
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.2");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
  }

  /**
   * This is the LDLDL order again, but with no rows temp-blocked, so lane B is available too.
   */
  public void testLoadDischargePenalty4Stack2LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "02", 2L);
    // With lane B open, this discharge takes B001.1 instead of A005.1 as in the 1-lane case.
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.2");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B003.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "02", 5L);
    // The last load goes back to lane A at A005.1 instead of stacking on B001.
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");
  }

  /**
   * This test uses separate W3 and 03CMP blocks and TEST03 equipment ids. The first four moves
   * each take tier 1 in a different lane, A to D, and the fifth stacks on B001.
   */
  public void testLoadDischargePenalty4Stack4LaneCaseLDLDL() throws BizViolation {
    String equipmentId1 = "TEST0301";
    String equipmentId2 = "TEST0302";
    String equipmentId3 = "TEST0303";
    String equipmentId4 = "TEST0304";
    String equipmentId5 = "TEST0305";
    String equipmentId6 = "TEST0306";
    String equipmentId7 = "TEST0307";
    String equipmentId8 = "TEST0308";
    String equipmentId9 = "TEST0309";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "03", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W3A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.02.82", "0021.1", "03", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W3B001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.03.82", "0012.1", "03", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.04.82", "0022.1", "03", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.05.82", "0013.1", "03", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W3B001.2");
  }

  /**
   * This is the same 1-lane setup as the LDLDL case, but two discharges come before the remaining
   * loads.
   */
  public void testLoadDischargePenalty4Stack1LaneCaseLDDLL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    // This uses the same row range as the LDLDL case: every row after the first is temp-blocked in
    // all columns, leaving lane A.
    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.2");

    // Loads 4 and 5 pass the same arguments apart from equipment id and sequence number. They must
    // still get different slots, A003.1 then A001.1.
    wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.02.82", "0012.1", "02", 4L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A003.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.02.82", "0012.1", "02", 5L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");
  }

  /**
   * This is the 2-lane variant of LDDLL with no temp block. The two discharges stack together on
   * B001, while the loads take tier 1 slots.
   */
  public void testLoadDischargePenalty4Stack2LaneCaseLDDLL() throws BizViolation {
    String equipmentId1 = "TEST0201";
    String equipmentId2 = "TEST0202";
    String equipmentId3 = "TEST0203";
    String equipmentId4 = "TEST0204";
    String equipmentId5 = "TEST0205";
    String equipmentId6 = "TEST0206";
    String equipmentId7 = "TEST0207";
    String equipmentId8 = "TEST0208";
    String equipmentId9 = "TEST0209";
    startHibernateAtYard1111();
    DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
    endHibernate();

    startHibernateAtYard1111();
    YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
    endHibernate();

    startHibernateAtYard1111();

    assertEquals(6L, blTzPair._ascBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getMaxTier());
    assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
    YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
    assertNull(stack.getStackStatusChars());

    //For ash
    LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

    Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
    theAsh1.setCheLastKnownLocPos(locForAsh);
    Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
    theAsh2.setCheLastKnownLocPos(locForAsh);

    endHibernate();

    //Occupy the tz stack
    Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
    verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0021.1", "02", 2L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.1");

    wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "02", 3L);
    verifyDeckingResult(wiGkey, locForAsh, "W2B001.2");

    wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.02.82", "0012.1", "02", 4L);
    // The first load after the discharges stays in lane A at A005.1.
    verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

    wiGkey = getPreparedLoadWIForDecking(equipmentId5, "2200", "01.02.82", "0012.1", "02", 5L);
    // The last load goes to lane B at B007.1 rather than stacking on a lane-A load.
    verifyDeckingResult(wiGkey, locForAsh, "W2B007.1");
  }
}
