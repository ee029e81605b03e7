/*
 * Checks how TlsPositionOnTruckUtil.convertPOT2POC maps an integer position, given a list of
 * chassis with set lengths, to a PositionOnChassisEnum value that names a chassis (front or back)
 * and a slot on it (front, middle or back). Each test builds its chassis lists with
 * createChassisList and asserts the enum returned for chosen positions. Taken together, the
 * assertions follow one layout: a 20ft chassis covers one position, a 30, 40 or 45ft chassis
 * covers three, and a 60ft chassis covers five. The second chassis starts two positions after the
 * first chassis's last one. The last test expects a BizViolation for a position past two chassis,
 * for an empty list and for a null position.
 */
package com.talbero.control.esb.tls.transformers;

import com.talbero.control.beans.tls.Chassis;
import com.talbero.control.beans.tls.ChassisLengthEnum;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each public method starting with test builds its own chassis lists and makes its own assertions,
 * so the tests share no state and can run in any order.
 */
public class TlsPositionOnTruckUtilSaTestSuite extends BaseTestCase {

	/**
	 * The test name goes straight to BaseTestCase; the only extra work here is the logging setup
	 * below.
	 */
	public TlsPositionOnTruckUtilSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		// Sets DEBUG on the log4j logger named for this package, which is also the package of
		// TlsPositionOnTruckUtil (it is used without an import). Loggers below that name that have
		// no level of their own inherit it, so their debug output appears while the tests run.
		Logger.getLogger(TlsPositionOnTruckUtilSaTestSuite.class.getPackage().getName()).setLevel(Level.DEBUG);
	}

	/**
	 * One chassis on the truck, so every expected value is one of the FRONT_* constants.
	 */
	public void testSingleChassisPositions() throws BizViolation {
		List<Chassis> chassis20ft = createChassisList(ChassisLengthEnum.FEET_20);
		List<Chassis> chassis30ft = createChassisList(ChassisLengthEnum.FEET_30);
		List<Chassis> chassis40ft = createChassisList(ChassisLengthEnum.FEET_40);
		List<Chassis> chassis45ft = createChassisList(ChassisLengthEnum.FEET_45);
		List<Chassis> chassis60ft = createChassisList(ChassisLengthEnum.FEET_60);

		// A lone 20ft chassis covers a single position, so position 1 maps to its middle slot and
		// no other position is asserted for it.
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis20ft, 1));
		// The 30, 40 and 45ft cases expect the same three positions: 1 to FRONT_FRONT, 2 to
		// FRONT_MIDDLE and 3 to FRONT_BACK.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis30ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis30ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis30ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis40ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis40ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis40ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis45ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis45ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis45ft, 3));
		// A 60ft chassis covers five positions, with two at each end: 1 and 2 give FRONT_FRONT, 3
		// gives FRONT_MIDDLE, and 4 and 5 give FRONT_BACK.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis60ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis60ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis60ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis60ft, 4));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis60ft, 5));
	}

	/**
	 * A 20ft front chassis paired with each length behind it; the first argument of
	 * createChassisList is the front chassis.
	 */
	public void testDouble20ftFrontChassisPositions() throws BizViolation {
		List<Chassis> chassis2020ft = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_20);
		List<Chassis> chassis2030ft = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_30);
		List<Chassis> chassis2040ft = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_40);
		List<Chassis> chassis2045ft = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_45);
		List<Chassis> chassis2060ft = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_60);

		// The 20ft front chassis takes only position 1, and position 2 is not asserted anywhere in
		// this method. That puts the start of the back chassis at 1 + 2 = 3.
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2020ft, 1));
		// A 20ft back chassis, like a lone 20ft one, has only a middle slot, so its single
		// position 3 gives BACK_MIDDLE.
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2020ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2030ft, 1));
		// A 30ft back chassis covers positions 3, 4 and 5, which give BACK_FRONT, BACK_MIDDLE and
		// BACK_BACK. The 40 and 45ft back chassis below expect the same three values.
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis2030ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2030ft, 4));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis2030ft, 5));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2040ft, 1));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis2040ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2040ft, 4));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis2040ft, 5));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2045ft, 1));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis2045ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2045ft, 4));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis2045ft, 5));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 1));
		// A 60ft back chassis covers five positions, from 3 to 7: 3 and 4 give BACK_FRONT, 5 gives
		// BACK_MIDDLE, and 6 and 7 give BACK_BACK.
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 4));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis2060ft, 7));
	}

	/**
	 * The reverse of the previous test: a longer front chassis with a 20ft chassis behind it.
	 */
	public void testDouble20ftBackChassisPositions() throws BizViolation {
		List<Chassis> chassis3020ft = createChassisList(ChassisLengthEnum.FEET_30, ChassisLengthEnum.FEET_20);
		List<Chassis> chassis4020ft = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_20);
		List<Chassis> chassis4520ft = createChassisList(ChassisLengthEnum.FEET_45, ChassisLengthEnum.FEET_20);
		List<Chassis> chassis6020ft = createChassisList(ChassisLengthEnum.FEET_60, ChassisLengthEnum.FEET_20);

		// The 30ft front chassis keeps its single-chassis mapping for positions 1 to 3.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3020ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3020ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3020ft, 3));
		// After a three-position front chassis, position 4 is skipped in the assertions, and the
		// 20ft back chassis sits at 3 + 2 = 5.
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3020ft, 5));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4020ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4020ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4020ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4020ft, 5));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4520ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4520ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4520ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4520ft, 5));
		// The 60ft front chassis maps positions 1 to 5 exactly as when it stands alone.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 4));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 5));
		// Because the 60ft front chassis fills positions 1 to 5, the 20ft back chassis moves to 5
		// + 2 = 7 rather than 5.
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6020ft, 7));
	}

	/**
	 * Pairs of three-position chassis (30, 40 and 45ft). Each expects the same layout whatever the
	 * two lengths are.
	 */
	public void testDouble4xftChassisPositions() throws BizViolation {
		List<Chassis> chassis3040ft = createChassisList(ChassisLengthEnum.FEET_30, ChassisLengthEnum.FEET_40);
		List<Chassis> chassis4040ft = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40);
		List<Chassis> chassis4540ft = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_45);
		List<Chassis> chassis4045ft = createChassisList(ChassisLengthEnum.FEET_45, ChassisLengthEnum.FEET_40);

		// Front positions 1 to 3 and back positions 5 to 7. Position 4, between the two chassis,
		// is not asserted for any pair.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3040ft, 7));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4040ft, 7));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4540ft, 7));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4045ft, 7));
	}

	/**
	 * Pairs that include at least one 60ft chassis, in front, behind, or both.
	 */
	public void testDouble60ftChassisPositions() throws BizViolation {
		List<Chassis> chassis6030ft = createChassisList(ChassisLengthEnum.FEET_60, ChassisLengthEnum.FEET_30);
		List<Chassis> chassis6040ft = createChassisList(ChassisLengthEnum.FEET_60, ChassisLengthEnum.FEET_40);
		List<Chassis> chassis6045ft = createChassisList(ChassisLengthEnum.FEET_60, ChassisLengthEnum.FEET_45);
		List<Chassis> chassis3060ft = createChassisList(ChassisLengthEnum.FEET_30, ChassisLengthEnum.FEET_60);
		List<Chassis> chassis4060ft = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_60);
		List<Chassis> chassis4560ft = createChassisList(ChassisLengthEnum.FEET_45, ChassisLengthEnum.FEET_60);
		List<Chassis> chassis6060ft = createChassisList(ChassisLengthEnum.FEET_60, ChassisLengthEnum.FEET_60);

		// With a 60ft front chassis, only positions 1, 3 and 5 are asserted on it. The 30ft back
		// chassis then takes 7, 8 and 9, since 5 + 2 = 7.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6030ft, 9));
		// The 40 and 45ft back chassis behind a 60ft front expect the same 7, 8 and 9 mapping as
		// the 30ft one.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6040ft, 9));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6045ft, 9));

		// A three-position front chassis with a 60ft one behind it: the back chassis spans 5 to 9,
		// with doubled ends. 5 and 6 give BACK_FRONT, 7 gives BACK_MIDDLE, and 8 and 9 give
		// BACK_BACK.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis3060ft, 9));

		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4060ft, 9));

		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis4560ft, 9));

		// Two 60ft chassis: the front one spans 1 to 5 and the back one 7 to 11. Position 6 is not
		// asserted.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 3));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 4));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 7));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 8));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 9));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 10));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis6060ft, 11));
	}

	/**
	 * Inputs outside the two-chassis layout: a third chassis, an empty list and a null position.
	 */
	public void testUnsupportedChassisPositions() throws BizViolation {
		// Three 40ft chassis, one more than the layouts above cover.
		List<Chassis> chassis404040ft =
				createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40);
		// Calling the varargs helper with no arguments passes an empty array, not null, so this is
		// an empty list.
		List<Chassis> chassisNone = createChassisList();

		// Positions on the first two chassis still resolve exactly as for two 40ft chassis. The
		// third chassis therefore does not make the whole call fail.
		assertEquals(PositionOnChassisEnum.FRONT_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 1));
		assertEquals(PositionOnChassisEnum.FRONT_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 2));
		assertEquals(PositionOnChassisEnum.FRONT_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 3));
		assertEquals(PositionOnChassisEnum.BACK_FRONT, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 5));
		assertEquals(PositionOnChassisEnum.BACK_MIDDLE, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 6));
		assertEquals(PositionOnChassisEnum.BACK_BACK, TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 7));

		try {
			// Position 9 is where a third 40ft chassis would begin (back chassis ends at 7, plus
			// 2). The test expects a BizViolation there, and the fail message treats this as the
			// more-than-two-chassis case.
			TlsPositionOnTruckUtil.convertPOT2POC(chassis404040ft, 9);
			fail("Didn't throw BizViolation on > 2 chassis");
		} catch (BizViolation e) {
			/* Expected */
		}

		// An empty chassis list must raise a BizViolation even for position 1.
		try {
			TlsPositionOnTruckUtil.convertPOT2POC(chassisNone, 1);
			fail("Didn't throw BizViolation on no chassis at all");
		} catch (BizViolation e) {
			/* Expected */
		}

		try {
			// Passes the empty list together with a null position, and the catch accepts a
			// BizViolation from either input.
			TlsPositionOnTruckUtil.convertPOT2POC(chassisNone, null);
			fail("Didn't throw BizViolation on null for POT");
		} catch (BizViolation e) {
			/* Expected */
		}
	}

	/**
	 * Builds one Chassis per length, in argument order, and sets only its length. Index 0 is the
	 * front chassis: a 20ft first argument yields FRONT_MIDDLE at position 1 in the tests above.
	 * An empty argument list and an explicit null array both give an empty list.
	 */
	@NotNull
	private static List<Chassis> createChassisList(@Nullable ChassisLengthEnum... inChassisLengths) {
		// Reached only when an explicit null array is passed, since a call with no arguments gets
		// an empty array. Returning an empty list keeps the method's @NotNull promise.
		if (inChassisLengths == null) {
			return new ArrayList<Chassis>(0);
		}

		// Sized to the argument count, because exactly one Chassis is added per length.
		List<Chassis> chassisList = new ArrayList<Chassis>(inChassisLengths.length);
		for (ChassisLengthEnum length : inChassisLengths) {
			Chassis chassis = new Chassis();
			// Only the length is set; no other Chassis field is filled in for these tests.
			chassis.setLength(length);
			chassisList.add(chassis);
		}

		return chassisList;
	}
}
