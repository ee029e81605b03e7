/*
 * Runs a series of stored spreadsheet models through the base class's runModelAndSaveResults, one
 * model per test method. The methods differ only in the file they name under
 * testdata/ascdata/id/singleTestCases, so any assertion or saved output comes from that shared
 * helper.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;

public class AscidBasicModelsSaTestSuite extends BaseAscDataTestCase {

    public AscidBasicModelsSaTestSuite(String testName) {
        super(testName);
    }

    /**
     * Each test hands its path straight to runModelAndSaveResults. A missing or unreadable file
     * therefore fails inside that helper.
     */
    public void testBasicModel1() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test1.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel2() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test2.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel3() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test3.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel4() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test4.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel5() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test5.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel6() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test6.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel7() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test7.xlsx";
        runModelAndSaveResults(filepath);
    }

    /**
     * The 8a to 8e tests are separate spreadsheets sharing the test8 prefix. Each runs on its own,
     * like the numbered tests.
     */
    public void testBasicModel8a() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test8a.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel8b() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test8b.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel8c() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test8c.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel8d() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test8d.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel8e() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test8e.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModel9() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test9.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testBasicModelArgo45420() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.testARGO45420.xlsx";
        runModelAndSaveResults(filepath);
    }

    /**
     * Declared last, but it is picked up and run like every other method whose name starts with
     * test.
     */
    public void testBasicModel10() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        runModelAndSaveResults(filepath);
    }
}
