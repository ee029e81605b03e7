package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

/**
 * Unit test cases for Ash TZ decking service.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Load/discharge penalty on the W3 TZ block served by two ASHs.
     *
     * initial   W3A007.1 L
     * then add  W3B001.1 D
     * then add  W3C001.1 D
     * then add  W3D007.1 L
     * then add  W3B001.2 L
     */
    public void testLoadDischargePenalty4Stack4LaneCaseLDDLL() throws BizViolation {

        String loadEqid1 = "TEST0301";
        String loadEqid2 = "TEST0302";
        String loadEqid3 = "TEST0303";
        String loadEqid4 =  "TEST0304";
        String loadEqid5 =  "TEST0305";
        String loadEqid6 =  "TEST0306";
        String loadEqid7 =  "TEST0307";
        String loadEqid8 =  "TEST0308";
        String loadEqid9 =  "TEST0309";
        // The blocks are created in their own session, and that session ends before the stack
        // status purge. The purge therefore runs in a new session, on blocks that already exist.
        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        endHibernate();
        startHibernateAtYard1111();
        // Clears stack status left on W3 by earlier tests. This keeps the expected slots below
        // from depending on prior state; the assertNull further down checks the first stack.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        // The assertions run in a fresh session, after the setup session has ended.
        startHibernateAtYard1111();

        // The expected slots rely on these tier limits. The TZ block holds at most 2 tiers, so no
        // expected slot goes above ".2", and a stack holding .1 and .2 is full.
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        // Looks up the first stack of the TZ block (minimum row and minimum column) only to check
        // that the purge left it without status.
        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // Both ASHs are placed at this one TZ position at tier 1. The same position is passed to
        // every verifyDeckingResult call, so the two machines start from identical positions.
        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        // The session ends before any work instruction is prepared; each prepare and verify call
        // below runs outside it.
        endHibernate();

        // initial   W3A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "03", 1L);

        // Each expected slot assumes the units decked before it are still in place. Reordering or
        // removing a step changes the expected slots of every step after it.
        verifyDeckingResult(wigkey, ashLoc, "W3A007.1");

        // then add  W3B001.1 D
        Long wigkey2 = getPreparedDischargeWIForDecking(loadEqid2, "2200", "01.03.82", "0021.1", "03", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W3B001.1");

        // then add  W3C001.1 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "03", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W3C001.1");

        // then add  W3D007.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.02.82", "0012.1", "03", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W3D007.1");

        // then add  W3B001.2 L
        Long wigkey5 =  getPreparedLoadWIForDecking(loadEqid5, "2200", "01.02.82", "0012.1", "03", 5L);

        // Reuses the previous load's arguments except the last, yet expects a different slot. The
        // difference comes from the units already decked, W3B001.1 among them.
        verifyDeckingResult(wigkey5, ashLoc, "W3B001.2");
    }

    /**
     * StackReach Penalty.
     * Every row of the TZ block except the first is blocked at first.
     *
     * initial   W2A007.1 L
     * then add  W2A005.1 D
     * then add  W2A005.2 D
     *    unblock
     * then       W2B001.1 D
     */
    public void testStackReachPenalty() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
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

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        // With every row after the first temp-blocked, each expected slot before the unblock is in
        // row A.
        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W2A007.1");

        // then add  W2A005.1 D
        Long wigkey2 = getPreparedDischargeWIForDecking(loadEqid2, "2200", "01.03.82", "0021.1", "02", 1L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A005.1");

        // then add  W2A005.2 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 1L);

        // W2A005 now holds tiers 1 and 2, the block's maximum of 2, so it is full before the
        // unblock.
        verifyDeckingResult(wigkey3, ashLoc, "W2A005.2");
        // unblock stack
        startHibernateAtYard1111();
        // Removing all stack status lifts the temporary block on every row after the first. The
        // next expected slot, W2B001.1, is in a row that was blocked until here.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        // Repeated after this purge, as in the setup, so WS moves stay allowed for the TZ block.
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();
        // then       W2B001.1 D
        Long wigkey4 = getPreparedDischargeWIForDecking(loadEqid4, "2200", "01.04.82", "0022.1", "02", 1L);

        // Same arguments as the previous discharge apart from the last. With W2A005 full and row B
        // open again, the expected slot moves to W2B001.1.
        verifyDeckingResult(wigkey4, ashLoc, "W2B001.1");
    }

    /**
     * StackMix Penalty for loads.
     * Every row of the TZ block except the first is blocked.
     *
     * initial                 W2A007.1 L
     * then add  TEST0202      W2A005.1 L
     * then add  TEST0203      W2A003.1 L
     * then add  TEST0204      W2A003.2 L (stacking factor STKFCT40)
     * then add  TEST0205      W2A005.2 L
     */
    public void testStackMixPenaltyForLoads() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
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

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial                 W2A007.1 L
        Long wigkey = getPreparedLoadWIForDecking(loadEqid1, "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wigkey, ashLoc, "W2A007.1");

        // then add  TEST0202      W2A005.1 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A005.1");

        // then add  TEST0203      W2A003.1 L
        Long wigkey3 = getPreparedLoadWIForDecking(loadEqid3, "2200", "01.05.82", "0013.1", "02", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A003.1");

        // then add  TEST0204      W2A003.2 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.01.82", "0011.1", "02", 1L);

        // give this load a different stacking factor
        startHibernateAtYard1111();
        // The stacking factor is changed in a separate session, which ends before
        // verifyDeckingResult runs for this unit.
        WorkInstruction wi = WorkInstruction.hydrate(wigkey4);
        // TEST0204 is prepared with the same arguments as the first load, which went to W2A007.1.
        // Only this stacking factor sets it apart, and the expected slot is W2A003.2 instead.
        wi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT40");
        endHibernate();
        // Verified only after the factor change; verifying before it would deck TEST0204 as if it
        // were the first load again.
        verifyDeckingResult(wigkey4, ashLoc, "W2A003.2");

        // then add  TEST0205      W2A005.2 L
        Long wigkey5 = getPreparedLoadWIForDecking(loadEqid5, "2200", "01.01.82", "0011.1", "02", 1L);

        // Again the first load's arguments, with no factor change; the expected slot is W2A005.2,
        // on top of TEST0202.
        verifyDeckingResult(wigkey5, ashLoc, "W2A005.2");
    }

    /**
     * Load/discharge penalty on the W2 TZ block with every row except the first blocked.
     *
     * initial   W2A001.1 D
     * then add  W2A001.2 L
     * then add  W2A003.1 D
     * then add  W2A007.1 L
     * then add  W2A005.1 D
     */
    public void testLoadDischargePenalty4Stack1LaneCaseDLDLD() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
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

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        // block every row except the first one
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A001.1 D
        Long wigkey = getPreparedDischargeWIForDecking(loadEqid1, "2200", "01.02.82", "0021.1", "02", 1L);

        // Only row A is open here, so loads and discharges share its stacks. The expected slots
        // fill W2A001 to tier 2 and then use W2A003, W2A007 and W2A005.
        verifyDeckingResult(wigkey, ashLoc, "W2A001.1");

        // then add  W2A001.2 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        verifyDeckingResult(wigkey2, ashLoc, "W2A001.2");

        // then add  W2A003.1 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 3L);

        verifyDeckingResult(wigkey3, ashLoc, "W2A003.1");

        // then add  W2A007.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.05.82", "0013.1", "02", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W2A007.1");

        // then add  W2A005.1 D
        Long wigkey5 = getPreparedDischargeWIForDecking(loadEqid5,  "2200", "01.04.82", "0022.1", "02", 5L);

        // Same arguments as the discharge at W2A003.1 apart from the last. It is expected at
        // W2A005.1, not on top of W2A003.
        verifyDeckingResult(wigkey5, ashLoc, "W2A005.1");
    }

    /**
     * Load/discharge penalty on the unblocked W2 TZ block.
     *
     * initial   W2A001.1 D
     * then add  W2B007.1 L
     * then add  W2A001.2 D
     * then add  W2B005.1 L
     * then add  W2A003.1 D
     */
    public void testLoadDischargePenalty4Stack2LaneCaseDLDLD() throws BizViolation {

        String loadEqid1 = "TEST0201";
        String loadEqid2 = "TEST0202";
        String loadEqid3 = "TEST0203";
        String loadEqid4 = "TEST0204";
        String loadEqid5 = "TEST0205";
        String loadEqid6 = "TEST0206";
        String loadEqid7 = "TEST0207";
        String loadEqid8 = "TEST0208";
        String loadEqid9 = "TEST0209";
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

        YardSection s = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack ys = YardStack.findYardStackFromSectionAndColumnIndex(s, blTzPair._tzBlock.getMinColumn());

        assertNull(ys.getStackStatusChars()); // this is a fresh/clean block

        LocPosition ashLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        // add ash(es)
        Che ash1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        ash1.setCheLastKnownLocPos(ashLoc);

        Che ash2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        ash2.setCheLastKnownLocPos(ashLoc);

        endHibernate();

        // initial   W2A001.1 D
        Long wigkey = getPreparedDischargeWIForDecking(loadEqid1, "2200", "01.02.82", "0021.1", "02", 1L);

        // Row B is not blocked in this test. The expected slots keep discharges in row A and loads
        // in row B.
        verifyDeckingResult(wigkey, ashLoc, "W2A001.1");

        // then add  W2B007.1 L
        Long wigkey2 = getPreparedLoadWIForDecking(loadEqid2, "2200", "01.03.82", "0012.1", "02", 2L);

        // First load of this test; with row B open it goes to W2B007.1, not onto the discharge in
        // W2A001.
        verifyDeckingResult(wigkey2, ashLoc, "W2B007.1");

        // then add  W2A001.2 D
        Long wigkey3 = getPreparedDischargeWIForDecking(loadEqid3, "2200", "01.04.82", "0022.1", "02", 3L);

        // Stacks on the earlier discharge, bringing W2A001 to the block's maximum of 2 tiers.
        verifyDeckingResult(wigkey3, ashLoc, "W2A001.2");

        // then add  W2B005.1 L
        Long wigkey4 = getPreparedLoadWIForDecking(loadEqid4, "2200", "01.05.82", "0013.1", "02", 4L);

        verifyDeckingResult(wigkey4, ashLoc, "W2B005.1");

        // then add  W2A003.1 D
        Long wigkey5 = getPreparedDischargeWIForDecking(loadEqid5, "2200", "01.04.82", "0022.1", "02", 5L);

        // W2A001 is full at tier 2, so this discharge is expected at W2A003.1, still in row A.
        verifyDeckingResult(wigkey5, ashLoc, "W2A003.1");
    }

}
