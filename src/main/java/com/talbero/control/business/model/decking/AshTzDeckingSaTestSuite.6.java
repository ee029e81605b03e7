package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

/**
 * ASH tier-zone decking tests: each test sets up a stack block and ASH cranes, prepares load and
 * discharge work instructions, and checks the resulting decking positions.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Four open lanes, alternating discharge and load. Discharges go to column 001 and loads to
	 * column 007, taking lanes A, B, C and D in turn. The fifth move then stacks in lane A.
	 */
	public void testLoadDischargePenalty4Stack4LaneCaseDLDLD() throws BizViolation {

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

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		// The block is found or created, so stack status from an earlier run is purged before the
		// decking checks.
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		// The expected results below use only tiers 1 and 2, which matches these max tier values.
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		// If status were left over in the TZ block, the expected lanes and tiers below would no
		// longer hold.
		assertNull(stack.getStackStatusChars());

		// This is a TZ position at tier 1 with an empty row name. Both ASHes get it as their last
		// known position, so neither starts nearer to any lane.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// (1) Discharge
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.02.82", "0021.1", "03", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W3A001.1");

		// (2) Load
		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W3B007.1");

		// (3) Discharge
		wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.04.82", "0022.1", "03", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W3C001.1");

		// (4) Load
		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.05.82", "0013.1", "03", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W3D007.1");

		// (5) Discharge
		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "03", 5L);
		// The fifth discharge repeats the third one's slot and position. With lanes A to D each
		// holding one container, it goes on top of A001 at tier 2, which the asserts above give as
		// the TZ block's max tier.
		verifyDeckingResult(wiGkey, locForAsh, "W3A001.2");
		}

	/**
	 * Uses the same block setup and first two moves as the DLDLD test, with only the ascending
	 * lane order setting turned off.
	 */
	public void testLaneAscendingPreferenceSettingFalse() throws BizViolation {

		String equipmentId1 = "TEST0301";
		String equipmentId2 = "TEST0302";
		startHibernateAtYard1111();

		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Turn off the ascending lane order preference of the TZ decker
		startHibernateAtYard1111();
		// With this setting off, the same first discharge and load as in the DLDLD test land in
		// lanes D and C instead of A and B.
		setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, false);
		endHibernate();

		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.02.82", "0021.1", "03", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");
		}

	/**
	 * Six 40 footer loads with identical slot and position arguments. They alternate between A006
	 * and B006 up to tier 2, then fill A002 tier 1 and tier 2.
	 */
	public void testTierStackPenaltyLength40LLLL() throws BizViolation {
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

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		// Here the purge, the WS setting and the ASH setup share one session, and no tier or stack
		// status asserts are made.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Six loads of 40 footers
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A006.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A006.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId5, "4200", "01.02.82", "0021.1", "02", 1L);
		// A006 and B006 both reached tier 2 on the previous two loads. The fifth 40 footer
		// therefore moves to a new stack, A002, and the sixth stacks on it.
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId6, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.2");
		}

	/**
	 * Expected sequence: 40 footer discharge A002.1, 40 footer load B006.1, 40 footer discharge
	 * stacked on A002.2, then 20 footer load A007.1 and 20 footer discharge A005.1.
	 */
	public void testTierStackPenaltyLengthMixedLength() throws BizViolation {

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

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Mix of 40 and 20 footers, discharges and loads
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "4200", "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "4200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B006.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId3, "4200", "01.04.82", "0022.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A002.2");

		wiGkey = getPreparedLoadWIForDecking(equipmentId4, "2200", "01.05.82", "0013.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		// This 20 footer discharge is expected at A005 rather than A001, even though A001 is used
		// for the first discharge in the all-20 cases.
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");
		}

	/**
	 * Only lane A is open. The three loads step down the columns, 007, 005, 003, each at tier 1.
	 * The two discharges then share 001, at tier 1 and tier 2.
	 */
	public void testLoadDischargePenalty4Stack1LaneCaseLLLDD() throws BizViolation {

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

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		// Block all lanes except for lane A
		String statusChars = StackStatusUtils.getStatusCharsForTempBlocked("", true);
		// Rows from minRow+1 to maxRow are temp-blocked across every column, so only the first row
		// stays open. The stack checked just above lies in that row and keeps no status.
		YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow()+1L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), statusChars);

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Three loads, then two discharges, all in lane A
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
		// Loads take the highest free column in the lane, and discharges are kept at column 001.
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A003.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
	}

	/**
	 * Same moves as the one lane case, but with lane B open. The second load goes to B007 instead
	 * of A005, so the third takes A005. The discharges still share A001.
	 */
	public void testLoadDischargePenalty4Stack2LaneCaseLLLDD() throws BizViolation {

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

		// Create block and W-block
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		// Clear the TZ block's stack status and allow WS move kinds on it
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

		// Make sure the first stack of the TZ block has no stack status
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);

		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate();

		// Three loads, then two discharges
		Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey, locForAsh, "W2B007.1");

		wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A005.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "02", 4L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

		wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.2");
	}

}
