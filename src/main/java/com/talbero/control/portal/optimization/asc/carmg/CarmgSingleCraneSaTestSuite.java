/*
 * Reuses the inherited single-crane SA test suite for carmg by overriding three hooks. Scheduler
 * runs are routed to runCarmgScheduler. Test names are mapped to carmg spreadsheet inputs. The
 * default imminent-dispatch model is the carmg one.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.id.AscidSingleCraneSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;
import java.util.HashMap;

public class CarmgSingleCraneSaTestSuite extends AscidSingleCraneSaTestSuite {

  public CarmgSingleCraneSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
    // Every inherited test that runs the scheduler goes through this method, so it exercises the
    // carmg scheduler with the same block key.
    return runCarmgScheduler(inBlockGkey);
  }

  @Override
  protected void createDataPathMap() {
    // A fresh map replaces any previous one, so only these four test names have input data. Each
    // key is a test name, for example "test2a", mapped to its xlsx file.
    _dataPathMap = new HashMap<String, String>();
    _dataPathMap.put("testNoJobs1",
        "testdata/ascdata/carmg/singleTestCases/CarmgSingleCraneSaTestSuite.testNoJobs1.xlsx");
    _dataPathMap.put("test1",
        "testdata/ascdata/carmg/singleTestCases/CarmgSingleCraneSaTestSuite.test1.xlsx");
    _dataPathMap.put("test2a",
        "testdata/ascdata/carmg/singleTestCases/CarmgSingleCraneSaTestSuite.test2a.xlsx");
    _dataPathMap.put("test2b",
    "testdata/ascdata/carmg/singleTestCases/CarmgSingleCraneSaTestSuite.test2b.xlsx");
  }

  @Override
  protected IAscModel readDefaultImminentDispatchModel() {
    // Tests that need a default model get the carmg one from AscTestUtils.
    return AscTestUtils.readDefaultCarmgModel();
  }

}
