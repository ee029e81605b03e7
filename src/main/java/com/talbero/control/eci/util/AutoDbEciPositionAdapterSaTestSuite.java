/*
 * Exercises AutoDbEciPositionAdapter by building it from a user context and a dotted position
 * string, then checking what it reports: location type, location id, slot and ECI position type,
 * and for some kinds also door direction, carry position, trolley, lift mode and spreader
 * orientation. Most tests build the adapter directly. Tests that need yard data open a Hibernate
 * session at yard 1111 with startHibernateAtYard1111 and endHibernate, or run their body through
 * sessionForYard1111().invokeRunnable and throwIfError. A few tests first build blocks, sections
 * and stacks so the adapter has bins to resolve against. Together the expected values form a table
 * of input strings and outputs that any change to the adapter's parsing must keep.
 */
package com.talbero.control.eci.util;

import com.google.common.base.Function;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinAncestor;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class tests the various position components of the AutoDbEciPositionAdapter.
 */
public class AutoDbEciPositionAdapterSaTestSuite extends EciPositionAdapterTestCase {
	/**
	 * The test name goes straight to the base test case; _userContext is set during construction,
	 * after this super call returns.
	 */
	public AutoDbEciPositionAdapterSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {
		// The base setup must run first; after it, the adapter's logger is raised to DEBUG so its
		// output appears for every test in this suite.
		super.setUp();
		// Turn on debug logging for our adapter:
		Logger.getLogger(AutoDbEciPositionAdapter.class.getName()).setLevel(Level.DEBUG);
	}

	public void testUnparseablePosition() {
		// XYZ has no recognised prefix, so the adapter is expected to report an unknown position
		// with a null location type rather than throw.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "XYZ");
		assertTrue(adapter.isUnknownPosition());
		assertEquals(EciPosType.UNKNOWN, adapter.getEciPosType());
		assertNull(adapter.getLocType());
	}

	public void testUndefinedPosition() {
		// UNDEFINED is expected to be handled the same way as an unparseable string: unknown,
		// UNKNOWN type and a null location type.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "UNDEFINED");
		assertTrue(adapter.isUnknownPosition());
		assertEquals(EciPosType.UNKNOWN, adapter.getEciPosType());
		assertNull(adapter.getLocType());
	}

	public void testYardPosition() {
		startHibernateAtYard1111();

		// A non-numeric trailing component such as WS-PARK is expected to pass through unchanged
		// as the slot; this case runs inside the session opened above.
		IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "YARD.A101.WS-PARK");
		assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
		assertEquals("YRD1111", adapter4.getLocId());
		assertEquals("WS-PARK", adapter4.getLocSlot());
		assertEquals(EciPosType.YARD, adapter4.getEciPosType());

		endHibernate();
		// Verify that we recognize "canonical" positions:
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "YARD.A101.3.002.1");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("A10023.1", adapter1.getLocSlot());
		assertEquals(EciPosType.YARD, adapter1.getEciPosType());

		// Verify that we recognize "canonical" positions:
		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "YARD.A101.3.2.1");
		assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
		assertEquals("YRD1111", adapter2.getLocId());
		// The slot matches the 002 case above, so zero padding in that component does not change
		// the result.
		assertEquals("A10023.1", adapter2.getLocSlot());
		assertEquals(EciPosType.YARD, adapter2.getEciPosType());


		// STR gives a slot in a different layout from A101's, with three-digit groups, so the slot
		// format depends on the block named and not only on the numbers.
		IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "YARD.STR.2.3.1");
		assertEquals(LocTypeEnum.YARD, adapter3.getLocType());
		assertEquals("YRD1111", adapter3.getLocId());
		assertEquals("S002003.1", adapter3.getLocSlot());
		assertEquals(EciPosType.YARD, adapter3.getEciPosType());
	}

	public void test20TranstainerBlockPos() {
		// The assertions run inside a session for yard 1111; throwIfError rethrows any failure
		// from the runnable, so a failed assertion still fails this test.
		sessionForYard1111().invokeRunnable(
				() -> {
					IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "YARD.3RTG.2.003.1");
					assertEquals("Unexpected LocType", LocTypeEnum.YARD, adapter.getLocType());
					assertEquals("Unexpected LocId", "YRD1111", adapter.getLocId());
					assertEquals("Unexpected slot transformation", "3R0032.1", adapter.getLocSlot());
					assertEquals("Unexpected EciPosType", EciPosType.YARD, adapter.getEciPosType());
				}).throwIfError();
	}

	public void test40TranstainerBlockPos() {
		sessionForYard1111().invokeRunnable(
				() -> {
					// This is the same block as the 20-foot case with 004 instead of 003; the
					// expected slot differs only in that digit, 3R0032.1 versus 3R0042.1.
					IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "YARD.3RTG.2.004.1");
					assertEquals("Unexpected LocType", LocTypeEnum.YARD, adapter.getLocType());
					assertEquals("Unexpected LocId", "YRD1111", adapter.getLocId());
					assertEquals("Unexpected slot transformation", "3R0042.1", adapter.getLocSlot());
					assertEquals("Unexpected EciPosType", EciPosType.YARD, adapter.getEciPosType());

				}).throwIfError();
	}

	// Verify positions like 'A56.A.017.1' works
	public void testYardPositionWithDifferentNamingScheme() {
		// Here the second component is the letter A, and the expected slot keeps it between the
		// block and the three-digit number: A56, A, 017, then .1.
		IEciPositionAdapter adapter017 = new AutoDbEciPositionAdapter(_userContext, "YARD.A56.A.017.1");
		assertEquals(LocTypeEnum.YARD, adapter017.getLocType());
		assertEquals("YRD1111", adapter017.getLocId());
		assertEquals("A56A017.1", adapter017.getLocSlot());
		assertEquals(EciPosType.YARD, adapter017.getEciPosType());

		// Testing for an 'A' column.
		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "YARD.A56.A.2.1");
		// An unpadded 2 is expected to be padded to 002 here, while for A101 the padding was
		// dropped; the layout follows the block.
		assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
		assertEquals("YRD1111", adapter2.getLocId());
		assertEquals("A56A002.1", adapter2.getLocSlot());
		assertEquals(EciPosType.YARD, adapter2.getEciPosType());
	}

	// Verify positions like 'VESSEL.9850905.15.01.82' works
	public void testVesselPositionFull() {
		// For vessels the location id is the visit component as given, and the remaining
		// components are joined without separators into the slot, so 15, 01 and 82 become 150182.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "VESSEL.9850905.15.01.82");
		assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
		assertEquals("9850905", adapter.getLocId());
		assertEquals("150182", adapter.getLocSlot());
		assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
	}

	// Verify positions like 'VESSEL.9850905' works
	public void testVesselPositionVisitOnly() {
		// With nothing after the visit id, the slot is expected to be an empty string, not null.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "VESSEL.9850905");
		assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
		assertEquals("9850905", adapter.getLocId());
		assertEquals("", adapter.getLocSlot());
		assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
	}

	//Verify generic vessel position "VESSEL"
	public void testVesselPositionGenericVisit() {
		// A bare VESSEL with no visit id is expected to resolve to the generic carrier visit key
		// for vessels, again with an empty slot.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "VESSEL");
		assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
		assertEquals(CarrierVisit.getGenericCvKey(LocTypeEnum.VESSEL), adapter.getLocId());
		assertEquals("", adapter.getLocSlot());
		assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
	}

	/**
	 * Deletes every ABM_STACK bin under the given block whose parent section has a row index above
	 * 2 and whose own column index is 2 or more. For example, row 3 column 2 is removed, while row
	 * 2 column 5 and row 4 column 1 stay. It is called only while a Hibernate session is open,
	 * because it loads parent sections and issues batch deletes.
	 */
	private static void deleteAllStackOfTz(@NotNull final StackBlock inTzBlock) {
		List<Serializable> stacksToDelete = new ArrayList<>();
		List<AbstractBin> allStacks = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin aStack : allStacks) {

			Long column = (Long) aStack.getFieldValue(BlockField.AST_COL_INDEX);
			// These asserts run only when Java assertions are enabled; otherwise a null index
			// would surface later as a NullPointerException when it is unboxed in the comparison
			// below.
			assert column != null : "column is null";
			final AbstractStack astack = (AbstractStack) aStack;
			// The row index lives on the stack's parent section, not on the stack, so the section
			// has to be loaded before the filter can be applied.
			AbstractSection aSection = astack.loadAndGetParentAbstractSection();
			assert aSection != null : "aSection is null";
			Long row = (Long) aSection.getFieldValue(BlockField.ASN_ROW_INDEX);
			assert row != null : "row is null";
			if (row > 2 && column >= 2) {
				// Only gkeys are collected, so both batch deletes below work on the same set of
				// bins.
				stacksToDelete.add(aStack.getAbnGkey());
			}
		}

		// Ancestor entries for the chosen bins are removed before the YardStack rows themselves,
		// so no ancestor entry is left pointing at a stack that no longer exists.
		BinAncestor.batchDeleteAncestorsForBins(stacksToDelete);
		Roastery.getHibernateApi().batchDelete("YardStack", stacksToDelete.toArray());
	}

	// Verify positions like 'WSTP.A101.3' or 'WSTP.A101.5.003'
	public void testWatersideTPPosition() {
		startHibernateAtYard1111();
		StackBlock tzBlock = StackBlock.findStackBlock("A101");
		assertNotNull(tzBlock);
		// Rebuild the sections and stacks of A101, then delete the stacks past row 2 from column 2 on.
		YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock, 1, 4, 1, 10, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
		deleteAllStackOfTz(tzBlock);
		// With the stacks beyond row 2 removed from column 2 on, WSTP with a single number is
		// expected to give A10023.1, the same slot as YARD.A101.3.2.1.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "WSTP.A101.3");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("A10023.1", adapter1.getLocSlot());
		assertEquals(EciPosType.WSTP, adapter1.getEciPosType());
		endHibernate();

		startHibernateAtYard1111();
		// The expected slot A10045.1 does not repeat the input digits 5 and 003, so this case
		// checks a slot derived by the adapter rather than one copied from the input.
		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "WSTP.A101.5.003");
		assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
		assertEquals("YRD1111", adapter2.getLocId());
		assertEquals("A10045.1", adapter2.getLocSlot());
		assertEquals(EciPosType.WSTP, adapter2.getEciPosType());
		endHibernate();

		// STR with only one number still yields a complete three-group slot ending in tier .1.
		IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "WSTP.STR.3");
		assertEquals(LocTypeEnum.YARD, adapter3.getLocType());
		assertEquals("YRD1111", adapter3.getLocId());
		assertEquals("S003002.1", adapter3.getLocSlot());
		assertEquals(EciPosType.WSTP, adapter3.getEciPosType());
		endHibernate();

		// The second group of the expected slot, 006, is one more than the input's 005, so the
		// numbers are not copied through as given.
		IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "WSTP.STR.1.005");
		assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
		assertEquals("YRD1111", adapter4.getLocId());
		assertEquals("S001006.1", adapter4.getLocSlot());
		assertEquals(EciPosType.WSTP, adapter4.getEciPosType());
	}


	// Verify positions like 'LSTP.L101.3.2.1' works
	public void testLandsideTPPosition() {
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "LSTP.L101.3.2.1");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("L10023.1", adapter.getLocSlot());
		assertEquals(EciPosType.LSTP, adapter.getEciPosType());

		// For STR the three-digit layout applies again, with 1 and 2 written as 001 and 002.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "LSTP.STR.1.2.1");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("S001002.1", adapter1.getLocSlot());
		assertEquals(EciPosType.LSTP, adapter1.getEciPosType());

	}

	// Verify positions like 'RCTP.R101.002' works
	public void testRailTPPosition() {
		// R101.002 is expected to give R002004.1: the input number appears in the slot, followed
		// by a second group that is not in the input.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "RCTP.R101.002");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("R002004.1", adapter.getLocSlot());
		assertEquals(EciPosType.RCTP, adapter.getEciPosType());
	}

	//Verify positions like 'RCRACK.R101.001' works
	public void testRailRackPosition() {
		// The rack uses the same slot layout and the same trailing 004 as the rail transfer point,
		// but reports the RCRACK type.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "RCRACK.R101.001");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("R001004.1", adapter.getLocSlot());
		assertEquals(EciPosType.RCRACK, adapter.getEciPosType());
	}

	// Verify asc waterside rack position works
	public void testWsRackAscPosition() {
		// The four-number WSRACK form follows the A101-style layout, so W104 with 1.002.1 gives
		// W10021.1.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.W104.1.002.1");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("W10021.1", adapter1.getLocSlot());
		assertEquals(EciPosType.WSRACK, adapter1.getEciPosType());

		// Verifying position 'WSRACK.WSRK.E.04.A'

		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.WSRK.E.04.A");
		assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
		assertEquals("YRD1111", adapter2.getLocId());
		assertEquals("WSRKE04.A", adapter2.getLocSlot());
		assertEquals(EciPosType.WSRACK, adapter2.getEciPosType());

	}

	// Verify agv waterside rack position works
	public void testWsRackAgvPosition() {
		// The two-component AGV rack form L101.2 is expected to give L10022.1; the next check
		// shows that 3 in the same place is not accepted.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.L101.2");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("L10022.1", adapter1.getLocSlot());
		assertEquals(EciPosType.WSRACK, adapter1.getEciPosType());

		// Verifying position 'WSRACK.L101.3' is unknown
		IEciPositionAdapter adapter5 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.L101.3");
		assertTrue(adapter5.isUnknownPosition());

		// Verifying position 'WSRACK.WSRK.A'

		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.WSRK.A");
		// WSRK with only A is expected to be unknown, while B and C below resolve to slots padded
		// with 00 and ending in .A.
		assertTrue(adapter2.isUnknownPosition());
		// The B and C cases are checked inside a session for yard 1111, which endHibernate closes
		// after them.
		startHibernateAtYard1111();
		// Verifying position 'WSRACK.WSRK.B'
		IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.WSRK.B");
		assertEquals(LocTypeEnum.YARD, adapter3.getLocType());
		assertEquals("YRD1111", adapter3.getLocId());
		assertEquals("WSRKB00.A", adapter3.getLocSlot());
		assertEquals(EciPosType.WSRACK, adapter3.getEciPosType());

		// Verifying position 'WSRACK.WSRK.C'
		IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "WSRACK.WSRK.C");
		assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
		assertEquals("YRD1111", adapter4.getLocId());
		assertEquals("WSRKC00.A", adapter4.getLocSlot());
		assertEquals(EciPosType.WSRACK, adapter4.getEciPosType());
		endHibernate();

	}

	// Verify positions like 'LSRACK.L101.3.002.1' works
	public void testLsAscRackPosition() {
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "LSRACK.L101.3.002.1");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("L10023.1", adapter.getLocSlot());
		assertEquals(EciPosType.LSRACK, adapter.getEciPosType());
	}

	// Verify positions like 'LSRACK.L101.2' works
	public void testLsAgvRackPosition() {

		// The two-component form matches WSRACK.L101.2, with the same slot L10022.1, and 3 in that
		// place is again unknown.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "LSRACK.L101.2");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("L10022.1", adapter.getLocSlot());
		assertEquals(EciPosType.LSRACK, adapter.getEciPosType());

		// Verifying position 'LSRACK.L101.3' is unknown
		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "LSRACK.L101.3");
		assertTrue(adapter2.isUnknownPosition());
	}

	// Verify positions like 'CLRACK.C101.3.002.1' works
	public void testCantileverRackPosition() {
		// For the cantilever block C101 the slot uses the three-digit layout, C003002.1, whereas
		// the same numbers on L101 give L10023.1.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "CLRACK.C101.3.002.1");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("C003002.1", adapter.getLocSlot());
		assertEquals(EciPosType.CLRACK, adapter.getEciPosType());
	}

	// Verify positions like 'CLTP.C101.004.02' works
	public void testCantileverTPPosition() {
		// The expected slot C0012.1 contains neither 004 nor 02 as given, so the cantilever
		// transfer point slot is derived rather than copied.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "CLTP.C101.004.02");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		String slot = adapter.getLocSlot();
		assertEquals("C0012.1", slot);
		assertEquals(EciPosType.CLTP, adapter.getEciPosType());
	}

	/**
	 * This method checks the slot and operational position produced for a 20ft position in a transtainer TZ block.
	 */
	public void test20ftPosInTranstainerTzBlock() {
		sessionForYard1111().invokeRunnable(
				() -> {
					// The string goes through TransformersHelper with a 40-foot basic length and
					// the AGV equipment kind and produces a LocPosition instead of an adapter; the
					// expected operational id turns 009 into 010 and drops the trailing .1.
					LocPosition locPosition = TransformersHelper.createLocPositionFromLocString("CLTP.3TZ.1.009.1",
																								EquipBasicLengthEnum.BASIC40,
																								CheKindEnum.AGV);
					assertEquals("Unexpected LocType", LocTypeEnum.YARD, locPosition.getPosLocType());
					assertEquals("Unexpected LocId", "YRD1111", locPosition.getPosLocId());
					assertEquals("Unexpected slot transformation", "3T0101.1", locPosition.getPosSlot());
					assertEquals("Unexpected operational pos id", "CLTP.3TZ.1.010", locPosition.getPosOperationalPosId());
				}).throwIfError();
	}

	/**
	 * This method checks the slot and operational position produced for a 40ft position in a transtainer TZ block.
	 */
	public void test40FtPosInTranstainerTzBlock() {
		sessionForYard1111().invokeRunnable(
				() -> {
					// This is the same call with 008, but unlike 009 above the number is kept,
					// giving operational id CLTP.3TZ.1.008 and slot 3T0081.1.
					LocPosition locPosition = TransformersHelper.createLocPositionFromLocString("CLTP.3TZ.1.008.1",
																								EquipBasicLengthEnum.BASIC40,
																								CheKindEnum.AGV);
					assertEquals("Unexpected LocType", LocTypeEnum.YARD, locPosition.getPosLocType());
					assertEquals("Unexpected LocId", "YRD1111", locPosition.getPosLocId());
					assertEquals("Unexpected slot transformation", "3T0081.1", locPosition.getPosSlot());
					assertEquals("Unexpected operational pos id", "CLTP.3TZ.1.008", locPosition.getPosOperationalPosId());
				}).throwIfError();
	}

	// Verify positions like 'AGV.AGV01.F.F' works
	public void testAgvPosition() {
		// The vehicle id and both letters form the slot as given; F and F are expected to give
		// forward for both door direction and carry position.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "AGV.AGV01.F.F");
		assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
		assertEquals("YRD1111", adapter1.getLocId());
		assertEquals("AGV01.F.F", adapter1.getLocSlot());
		assertEquals(EciPosType.AHT, adapter1.getEciPosType());
		assertEquals(DoorDirectionEnum.FWD, adapter1.getDoorDir());
		assertEquals(CarryPositionEnum.FWD, adapter1.getCarryPosOnItv());

		IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "AGV.AGV01.R.R");
		assertEquals(EciPosType.AHT, adapter2.getEciPosType());
		assertEquals(DoorDirectionEnum.AFT, adapter2.getDoorDir());
		assertEquals(CarryPositionEnum.AFT, adapter2.getCarryPosOnItv());

		// C.U separates the two letters: the first, C, gives the CENTER carry position and the
		// second, U, an UNKNOWN door direction.
		IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "AGV.AGV01.C.U");
		assertEquals(EciPosType.AHT, adapter3.getEciPosType());
		assertEquals(DoorDirectionEnum.UNKNOWN, adapter3.getDoorDir());
		assertEquals(CarryPositionEnum.CENTER, adapter3.getCarryPosOnItv());

		// Wildcards are kept in the slot as given, but they give UNKNOWN for both door direction
		// and carry position.
		IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "AGV.AGV01.*.*");
		assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
		assertEquals("YRD1111", adapter4.getLocId());
		assertEquals("AGV01.*.*", adapter4.getLocSlot());
		assertEquals(EciPosType.AHT, adapter4.getEciPosType());
		assertEquals(DoorDirectionEnum.UNKNOWN, adapter4.getDoorDir());
		assertEquals(CarryPositionEnum.UNKNOWN, adapter4.getCarryPosOnItv());

		// With a single component the slot is that component, and both directions fall back to
		// UNKNOWN.
		IEciPositionAdapter adapter5 = new AutoDbEciPositionAdapter(_userContext, "AGV.UNKNOWN");
		assertEquals(LocTypeEnum.YARD, adapter5.getLocType());
		assertEquals("YRD1111", adapter5.getLocId());
		assertEquals("UNKNOWN", adapter5.getLocSlot());
		assertEquals(EciPosType.AHT, adapter5.getEciPosType());
		assertEquals(DoorDirectionEnum.UNKNOWN, adapter5.getDoorDir());
		assertEquals(CarryPositionEnum.UNKNOWN, adapter5.getCarryPosOnItv());

		// AGV.C becomes the slot as given; here the lone C is not read as a carry position, unlike
		// in AGV01.C.U.
		IEciPositionAdapter adapter6 = new AutoDbEciPositionAdapter(_userContext, "AGV.AGV.C");
		assertEquals(LocTypeEnum.YARD, adapter6.getLocType());
		assertEquals("YRD1111", adapter6.getLocId());
		assertEquals("AGV.C", adapter6.getLocSlot());
		assertEquals(EciPosType.AHT, adapter6.getEciPosType());
		assertEquals(DoorDirectionEnum.UNKNOWN, adapter6.getDoorDir());
		assertEquals(CarryPositionEnum.UNKNOWN, adapter6.getCarryPosOnItv());
	}


	// Verify positions like 'ASCSPREADER.ASC01' works
	public void testAscSpreaderPosition() {
		// For a yard crane spreader the slot is the crane id alone.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "ASCSPREADER.ASC01");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("ASC01", adapter.getLocSlot());
		assertEquals(EciPosType.ASCSPREADER, adapter.getEciPosType());
	}

	// Verify positions like 'QCTP.QC101.1' works
	public void testQcTPPosition() {
		{
			// QCTP with the number 1 or 2 is expected to give QC101 followed by 1 and that number,
			// as in QC10111.1 and QC10112.1.
			IEciPositionAdapter adapter0 = new AutoDbEciPositionAdapter(_userContext, "QCTP.QC101.1");
			assertEquals(LocTypeEnum.YARD, adapter0.getLocType());
			assertEquals("YRD1111", adapter0.getLocId());
			assertEquals("QC10111.1", adapter0.getLocSlot());
			assertEquals(EciPosType.QCTP, adapter0.getEciPosType());
		}
		{
			IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "QCTP.QC101.2");
			assertEquals("QC10112.1", adapter1.getLocSlot());
			assertEquals(EciPosType.QCTP, adapter1.getEciPosType());
		}
		{
			// Only quay crane ids resolve; an AGV id or an unknown equipment id in the crane place
			// makes the position unknown.
			IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "QCTP.AGV01.1");
			assertTrue(adapter2.isUnknownPosition());
		}
		{
			IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "QCTP.UNKNOWNCHE.1");
			assertTrue(adapter3.isUnknownPosition());
		}
		{
			// With no number, or with 6, the slot falls back to QC101T.1, so 6 is not among the
			// numbers that get their own slot.
			IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "QCTP.QC101");
			assertEquals("QC101T.1", adapter4.getLocSlot());
		}
		{
			IEciPositionAdapter adapter5 = new AutoDbEciPositionAdapter(_userContext, "QCTP.QC101.6");
			assertEquals("QC101T.1", adapter5.getLocSlot());
		}
	}

	public void testQcPlatformPosition() {
		{
			// WS and C become the W and C in slot QC101WC.1; the raw strings are also returned by
			// getHoistPosition and getSpreaderPosition, next to their enum forms in the
			// orientation.
			IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "QCPLATFORM.QC101.WS.C");
			assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
			assertEquals("YRD1111", adapter1.getLocId());
			assertEquals("QC101WC.1", adapter1.getLocSlot());
			assertEquals(EciPosType.QCPLATFORM, adapter1.getEciPosType());
			assertEquals("WS", adapter1.getHoistPosition());
			assertEquals("C", adapter1.getSpreaderPosition());
			final SpreaderOrientation orientation1 = adapter1.getSpreaderOrientation();
			assertEquals(SpreaderOrientation.HoistPositionEnum.WATERSIDE, orientation1.getHoistPosition());
			assertEquals(SpreaderOrientation.SpreaderPositionEnum.CENTER, orientation1.getSpreaderPosition());
		}
		{
			// As with QCTP, a platform position needs a quay crane id; an AGV id or an unknown id
			// gives an unknown position.
			IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "QCPLATFORM.AGV01.WS.C");
			assertTrue(adapter2.isUnknownPosition());
		}
		{
			IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "QCPLATFORM.UnknownChe.WS.C");
			assertTrue(adapter3.isUnknownPosition());
		}
	}

	// Verify positions like 'QCSPREADER.QC101.M.C.C' works
	public void testQcSpreaderPosition() {
		{
			// In this form the slot is just the crane id; M gives the MAIN trolley, and the C.C
			// pair gives the SINGLE lift mode as well as the hoist and spreader positions.
			IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "QCSPREADER.QC101.M.C.C");
			assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
			assertEquals("YRD1111", adapter1.getLocId());
			assertEquals("QC101", adapter1.getLocSlot());
			assertEquals(EciPosType.QCSPREADER, adapter1.getEciPosType());
			assertEquals(EciCraneTrolleyType.MAIN, adapter1.getQcTrolley());
			assertEquals(EciCraneLiftMode.SINGLE, adapter1.getCraneLiftMode());
			assertEquals("C", adapter1.getHoistPosition());
			assertEquals("C", adapter1.getSpreaderPosition());
			final SpreaderOrientation orientation1 = adapter1.getSpreaderOrientation();
			assertEquals(SpreaderOrientation.HoistPositionEnum.CENTER, orientation1.getHoistPosition());
			assertEquals(SpreaderOrientation.SpreaderPositionEnum.CENTER, orientation1.getSpreaderPosition());
		}
		{
			IEciPositionAdapter adapter2 = new AutoDbEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.C.R");
			assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
			assertEquals("YRD1111", adapter2.getLocId());
			assertEquals("QC101", adapter2.getLocSlot());
			assertEquals(EciPosType.QCSPREADER, adapter2.getEciPosType());
			assertEquals(EciCraneTrolleyType.PORTAL, adapter2.getQcTrolley());
			assertEquals(EciCraneLiftMode.TWIN, adapter2.getCraneLiftMode());
		}
		{
			// An unrecognised trolley letter z makes the position unknown, with null type, id and
			// slot, yet the ECI type, an UNKNOWN trolley and the TANDEM lift mode are still
			// reported, so the lift mode does not depend on the trolley.
			IEciPositionAdapter adapter3 = new AutoDbEciPositionAdapter(_userContext, "QCSPREADER.QC101.z.R.C");
			assertTrue(adapter3.isUnknownPosition());
			assertNull(adapter3.getLocType());
			assertNull(adapter3.getLocId());
			assertNull(adapter3.getLocSlot());
			assertEquals(EciPosType.QCSPREADER, adapter3.getEciPosType());
			assertEquals(EciCraneTrolleyType.UNKNOWN, adapter3.getQcTrolley());
			assertEquals(EciCraneLiftMode.TANDEM, adapter3.getCraneLiftMode());
		}
		{
			// Across these cases the lift mode follows the last two components: C.C gives SINGLE,
			// C.R TWIN, R.C TANDEM and LS.H QUAD, while R.R gives UNKNOWN.
			IEciPositionAdapter adapter4 = new AutoDbEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.R.R");
			assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
			assertEquals("YRD1111", adapter4.getLocId());
			assertEquals("QC101", adapter4.getLocSlot());
			assertEquals(EciPosType.QCSPREADER, adapter4.getEciPosType());
			assertEquals(EciCraneTrolleyType.PORTAL, adapter4.getQcTrolley());
			assertEquals(EciCraneLiftMode.UNKNOWN, adapter4.getCraneLiftMode());
		}
		{
			// LS and H map to LANDSIDE and HIGHBOLLARD in the orientation, and the raw strings are
			// kept as given.
			IEciPositionAdapter adapter5 = new AutoDbEciPositionAdapter(_userContext, "QCSPREADER.QC101.M.LS.H");
			assertEquals(LocTypeEnum.YARD, adapter5.getLocType());
			assertEquals("YRD1111", adapter5.getLocId());
			assertEquals("QC101", adapter5.getLocSlot());
			assertEquals(EciPosType.QCSPREADER, adapter5.getEciPosType());
			assertEquals(EciCraneTrolleyType.MAIN, adapter5.getQcTrolley());
			assertEquals(EciCraneLiftMode.QUAD, adapter5.getCraneLiftMode());
			assertEquals("LS", adapter5.getHoistPosition());
			assertEquals("H", adapter5.getSpreaderPosition());
			final SpreaderOrientation orientation5 = adapter5.getSpreaderOrientation();
			assertEquals(SpreaderOrientation.HoistPositionEnum.LANDSIDE, orientation5.getHoistPosition());
			assertEquals(SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, orientation5.getSpreaderPosition());
		}
	}

	// Verify positions like 'QCSTACK.QC101.C' works
	public void testQcStackPosition() {
		// The adapter is built before the session opens, but its slot is expected to equal the
		// name of the yard's apron block, which is looked up inside the session.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "QCSTACK.QC101.C");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		startHibernateAtYard1111();
		Yard yard = ContextHelper.getThreadYard();
		assert yard != null : "null yard";
		AbstractBin ybm = yard.getYrdBinModel();
		AbstractBin apronBin = null;
		if (ybm != null) {
			// findApronBlock takes the bin model's gkey; a missing bin model leaves apronBin null,
			// and the assertNotNull below then fails with the model in its message.
			apronBin = YardBinModel.findApronBlock(ybm.getAbnGkey());
		}
		assertNotNull(String.format("No apron defined in YardBinModel(%s)", ybm), apronBin);
		assertEquals(apronBin.getAbnName(), adapter.getLocSlot());
		endHibernate();
		assertEquals(EciPosType.QCSTACK, adapter.getEciPosType());

	}

	// Verify outside of terminal positions
	public void testOutTerminalPosition() {
		// OUT.NOT_ON_TERMINAL counts as a known position rather than an unknown one; it reports
		// the COMMUNITY location type with a null id and slot.
		IEciPositionAdapter adapter1 = new AutoDbEciPositionAdapter(_userContext, "OUT.NOT_ON_TERMINAL");
		assertFalse(adapter1.isUnknownPosition());
		assertEquals(EciPosType.NOT_ON_TERMINAL, adapter1.getEciPosType());
		assertEquals(LocTypeEnum.COMMUNITY, adapter1.getLocType());
		assertNull(adapter1.getLocId());
		assertNull(adapter1.getLocSlot());
	}


	public void testMaintenanceRechargeXrayPosition() {
		// MAINT and RECH share one layout: W104 with 1 gives W10421.1 for both, and they differ
		// only in the ECI type.
		IEciPositionAdapter maintAdapter = new AutoDbEciPositionAdapter(_userContext, "MAINT.W104.1");
		assertEquals(LocTypeEnum.YARD, maintAdapter.getLocType());
		assertEquals("YRD1111", maintAdapter.getLocId());
		assertEquals("W10421.1", maintAdapter.getLocSlot());
		assertEquals(EciPosType.MAINT, maintAdapter.getEciPosType());

		IEciPositionAdapter rechAdapter = new AutoDbEciPositionAdapter(_userContext, "RECH.W104.1");
		assertEquals(LocTypeEnum.YARD, rechAdapter.getLocType());
		assertEquals("YRD1111", rechAdapter.getLocId());
		assertEquals("W10421.1", rechAdapter.getLocSlot());
		assertEquals(EciPosType.RECH, rechAdapter.getEciPosType());

	}

	public void testXrayPosition() {
		// The X-RAY prefix contains a hyphen and is still expected to be recognised, giving the
		// XRAY type and slot XR0023.1 for 3.
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(_userContext, "X-RAY.XRY.3");
		assertEquals(LocTypeEnum.YARD, adapter.getLocType());
		assertEquals("YRD1111", adapter.getLocId());
		assertEquals("XR0023.1", adapter.getLocSlot());
		assertEquals(EciPosType.XRAY, adapter.getEciPosType());
		endHibernate();
	}


	/**
	 * This method tests parallel buffer position information.
	 */
	public void testParallelBufferPosition() {
		/*
			Create or find block "PB" of type YardBlockTypeEnum.BUFFER_PARALLEL
			Block Labelling Scheme //B2R3C2
			Positional Labelling Scheme //B2R3C2.T1
			Maximum Tiers //1
			The block is set up in its own session, ended before the positions are checked.
		 */
		startHibernateAtYard1111();
		FieldChanges fcs = YardTestUtils.getDefaultStraddleBlockFieldChanges();
		fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1L);
		fcs.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3C2");
		fcs.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3C2.T1");
		final String pbBlockCode = "PB";
		StackBlock parallelBuffersBlock = YardTestUtils.findOrCreateStackBlock(pbBlockCode, fcs);
		assertNotNull(parallelBuffersBlock);
		// The block type is set after the find-or-create step, so a PB block that already exists
		// is also switched to BUFFER_PARALLEL.
		parallelBuffersBlock.updateAyblkBlockType(YardBlockTypeEnum.BUFFER_PARALLEL);

		/*
			Create the sections and stacks of block "PB" with the default straddle section settings
		 */
		YardTestUtils.createOrUpdateSectionsAndStacks(parallelBuffersBlock, 1, 25, 1, 1,
				YardTestUtils.getDefaultStraddleSectionFieldChanges(), true);
		// Confirms that section bins exist before the session is closed and the adapter checks
		// begin.
		assertTrue(parallelBuffersBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
		endHibernate();


		final String pb001BlockName = "PB001";
		// The component after the PB prefix is expected to come back unchanged as the slot, with
		// the PBUFFER type.
		IEciPositionAdapter pbAdapter1 = new AutoDbEciPositionAdapter(_userContext, String.format("PB.%s", pb001BlockName));
		assertEquals(LocTypeEnum.YARD, pbAdapter1.getLocType());
		assertEquals("YRD1111", pbAdapter1.getLocId());
		assertEquals("PB001", pbAdapter1.getLocSlot());
		assertEquals(EciPosType.PBUFFER, pbAdapter1.getEciPosType());

		final String pb002BlockName = "PB002";
		IEciPositionAdapter pbAdapter2 = new AutoDbEciPositionAdapter(_userContext, String.format("PB.%s", pb002BlockName));
		assertEquals(LocTypeEnum.YARD, pbAdapter2.getLocType());
		assertEquals("YRD1111", pbAdapter2.getLocId());
		assertEquals("PB002", pbAdapter2.getLocSlot());
		assertEquals(EciPosType.PBUFFER, pbAdapter2.getEciPosType());

		// A name that does not resolve, xxx, is unknown with a null id and slot, yet the ECI type
		// is still reported as PBUFFER.
		IEciPositionAdapter pbAdapterXxx = new AutoDbEciPositionAdapter(_userContext, "PB.xxx");
		assertTrue(pbAdapterXxx.isUnknownPosition());
		assertNull(pbAdapterXxx.getLocId());
		assertNull(pbAdapterXxx.getLocSlot());
		assertEquals(EciPosType.PBUFFER, pbAdapterXxx.getEciPosType());
	}

	/**
	 * Verify that a position component which exceeds DB limit does not cause an exception. Instead, position is
	 * reported as unknown with a null location type.
	 */
	public void testPositionComponentTooLongDetection() {
		// A Guava Function serves as a local helper; its return type is Void, so apply has to
		// return null.
		Function<String, Void> validateFunction =
				new Function<String, Void>() {
					@Override
					public Void apply(@Nullable String inInvalidAutoDbPosition) {
						final IEciPositionAdapter adapter =
								new AutoDbEciPositionAdapter(
										_userContext,
										inInvalidAutoDbPosition);
						LogUtils.forceLogAtDebug(LOGGER,
								"asserting(" + inInvalidAutoDbPosition + ") is invalid and produces null locType");
						// The checks go through _assertionCollector instead of failing at once,
						// and assertTested below is called only after all five inputs have been
						// applied.
						_assertionCollector.assertTrue(
								"position(" + inInvalidAutoDbPosition + ") not reported as 'unknown'",
								adapter.isUnknownPosition());
						_assertionCollector.assertNull(
								"position(" + inInvalidAutoDbPosition + ") did not produce null 'locType'",
								adapter.getLocType());
						return null;
					}
				};
		// A101000 and P23456 are longer forms of names used elsewhere in this suite; WSTP.WS.31234
		// and WSTP.WS vary the WSTP form, and UNDEFINED checks that the same outcome holds for an
		// input that is not too long.
		validateFunction.apply("YARD.A101000.3.002.1");
		validateFunction.apply("WSTP.WS.31234");
		validateFunction.apply("WSTP.WS");
		validateFunction.apply("PB.P23456");
		validateFunction.apply("UNDEFINED");
		assertTested();
	}

	@NotNull
	@Override
	protected String getYardModelCode() {
		// Supplies the base test case with this suite's yard model code.
		return YARD_MODEL_CODE;
	}

	/**
	 * Used only for the forced debug line in testPositionComponentTooLongDetection.
	 */
	private static final Logger LOGGER = Logger.getLogger(AutoDbEciPositionAdapterSaTestSuite.class);

	private static final String YARD_MODEL_CODE = "EciPaAdb";

	/**
	 * Created as each instance is constructed, after the base constructor runs, and shared by
	 * every adapter built in that instance's tests.
	 */
	private final UserContext _userContext = getTestUserContextAtYrd1111();


}
