/*
 * Unit tests for DtlsPositionOnTruckUtil.determineChassisIdxForPot, which takes a possibly null
 * Integer and a list of chassis and returns the list index of the chassis that value falls on, or
 * -1. Each scenario builds a list through createChassisList, so only the length of each chassis is
 * set and the list order is the order of the arguments. The expected results here follow one
 * pattern: a lone chassis always yields 0, whatever the value. With two chassis, a 20 foot chassis
 * covers one value, any longer chassis covers three, and the single value between them, as well as
 * null, out-of-range and negative values, yields -1.
 */
package com.talbero.control.esb.dtls.transformers;

import com.talbero.control.beans.dtls.ChassisInformation;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.framework.test.BaseTestCase;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtlsPositionOnTruckUtilSaTestSuite extends BaseTestCase {


  /**
   * Setting the package logger to DEBUG makes log4j emit debug output from every logger under this
   * package while the tests run, including class loggers such as the one in DtlsTransformerUtils.
   * The level is set each time a test instance is built and is never reset afterwards.
   */
  public DtlsPositionOnTruckUtilSaTestSuite(@NotNull String inTestName) {

    super(inTestName);

    String pkgName = DtlsPositionOnTruckUtilSaTestSuite.class.getPackage().getName();
    Logger logger = Logger.getLogger(pkgName);
    logger.setLevel(Level.DEBUG);
  }


  @SuppressWarnings("ConstantConditions")
  public void testDetermineChassisIdxForPot() {

    // Single-chassis lists, one for each supported length, used to show that the chassis length
    // does not change the result when there is nothing to choose between.
    List<ChassisInformation> iso20List = createChassisList(ChassisLengthEnum.FEET_20);
    List<ChassisInformation> iso30List = createChassisList(ChassisLengthEnum.FEET_30);
    List<ChassisInformation> iso40List = createChassisList(ChassisLengthEnum.FEET_40);
    List<ChassisInformation> iso45List = createChassisList(ChassisLengthEnum.FEET_45);
    List<ChassisInformation> iso60List = createChassisList(ChassisLengthEnum.FEET_60);

    // Test most common scenario with simple lists

    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso20List));
    // With one chassis even a value far past the end or a negative value maps to index 0, as does
    // null.
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso20List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-1, iso20List));

    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso20List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso20List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso20List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso20List));

    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso30List));

    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso40List));

    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso45List));

    // A 60 foot chassis is still a single entry, so values 4 and 5 both land on it.
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso60List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso60List));

    // Test two chassis lists starting with a 20 foot chassis

    List<ChassisInformation> iso2020List = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_20);
    // Short chassis first: the 20 foot chassis covers value 1 only, value 2 is the gap, and the
    // second chassis starts at 3.
    List<ChassisInformation> iso2030List = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_30);
    List<ChassisInformation> iso2040List = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_40);
    List<ChassisInformation> iso2045List = createChassisList(ChassisLengthEnum.FEET_20, ChassisLengthEnum.FEET_45);

    // Once the list holds two chassis, null no longer defaults to the first one and gives -1.
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso2020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso2020List));
    // For two 20 foot chassis the second covers value 3 only, so 4, 5 and 6 already fall past the
    // end.
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso2020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-1, iso2020List));

    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso2030List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso2030List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso2030List));
    // A 30 foot second chassis covers three values, 3 to 5, so 6 is the first value past the end.
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso2030List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso2030List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso2030List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso2030List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso2030List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-2, iso2030List));

    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso2040List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso2040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso2040List));
    // A 40 foot second chassis gives the same ranges as a 30 foot one: 1, a gap at 2, then 3 to 5.
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso2040List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso2040List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso2040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso2040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso2040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-3, iso2040List));

    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso2045List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso2045List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso2045List));
    // A 45 foot second chassis also covers 3 to 5, the same as the 30 and 40 foot cases.
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso2045List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso2045List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso2045List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso2045List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso2045List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-4, iso2045List));


    // Test configuration that should be treated differently

    List<ChassisInformation> iso3020List = createChassisList(ChassisLengthEnum.FEET_30, ChassisLengthEnum.FEET_20);
    // Long chassis first: the first chassis now covers values 1 to 3, the gap moves to 4, and the
    // trailing 20 foot chassis covers only 5.
    List<ChassisInformation> iso4020List = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_20);
    List<ChassisInformation> iso4520List = createChassisList(ChassisLengthEnum.FEET_45, ChassisLengthEnum.FEET_20);

    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso3020List));
    // Values 1, 2 and 3 all fall on the 30 foot first chassis, compared with only value 1 for a 20
    // foot first chassis.
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso3020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso3020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso3020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso3020List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso3020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso3020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso3020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(-5, iso3020List));

    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso4020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso4020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso4020List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso4020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso4020List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso4020List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso4020List));


    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso4520List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso4520List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso4520List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso4520List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso4520List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso4520List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso4520List));

    // Two long chassis: 1 to 3 give index 0, 4 is the gap, 5 to 7 give index 1, and 8 or higher
    // give -1.
    List<ChassisInformation> iso4040List = createChassisList(ChassisLengthEnum.FEET_40, ChassisLengthEnum.FEET_40);

    // Chassis list is 80 feet
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(null, iso4040List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(1, iso4040List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(2, iso4040List));
    assertEquals(0, DtlsPositionOnTruckUtil.determineChassisIdxForPot(3, iso4040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(4, iso4040List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(5, iso4040List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(6, iso4040List));
    assertEquals(1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(7, iso4040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(8, iso4040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(9, iso4040List));
    assertEquals(-1, DtlsPositionOnTruckUtil.determineChassisIdxForPot(99, iso4040List));

  }


  /**
   * Creates list of chassis with provided chassis lengths.
   */
  @NotNull
  private static List<ChassisInformation> createChassisList(@Nullable ChassisLengthEnum ... inChassisLengths) {

    // A null array only arrives when a caller passes an explicit null; a call with no arguments
    // passes an empty array, which also ends up as an empty list through the loop below.
    if (inChassisLengths == null) {
      return new ArrayList<ChassisInformation>(0);
    }

    // Elements are added in argument order, so the position of each chassis in this list is the
    // index the method under test is expected to return.
    List<ChassisInformation> chassisList = new ArrayList<ChassisInformation>(inChassisLengths.length);
    for (ChassisLengthEnum chassisLength : inChassisLengths) {
      // Only the length is filled in, so the method under test can depend on nothing but chassis
      // length and list order here.
      ChassisInformation chassis = new ChassisInformation();
      chassis.setLength(chassisLength);
      chassisList.add(chassis);
    }

    return chassisList;
  }


}
