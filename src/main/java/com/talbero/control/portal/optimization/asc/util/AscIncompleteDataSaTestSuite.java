package com.talbero.control.portal.optimization.asc.util;

/**
 * The test data of ASC blocks with incomplete data is kept in files named after this class, as in
 * "testdata/ascdata/id/singleTestCases/AscIncompleteDataSaTestSuite.testNoCheRanges.xlsx". The tests that read
 * them are AscExcelBlockFileSaTestSuite and AscidDataExceptionSaTestSuite.
 */
public class AscIncompleteDataSaTestSuite {
}
