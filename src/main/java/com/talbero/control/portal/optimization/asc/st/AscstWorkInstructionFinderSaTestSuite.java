/*
 * Adds two short-term scenarios to the work-instruction finder cases of
 * AscidWorkInstructionFinderSaTestSuite, and redirects the Ascid scheduler, model, snapshot and
 * configuration hooks to the superclass's Ascst methods. Each new test follows a fixed order: read
 * a spreadsheet model, write it to the database to get a block key, run the Ascst scheduler on
 * that key, check success, then inspect the resulting moves. The two tests differ only in the
 * spreadsheet file they load.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidWorkInstructionFinderSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The shortterm remixed version of AscidWorkInstructionFinderSaTestSuite
 */
@SuppressWarnings("unused")
public class AscstWorkInstructionFinderSaTestSuite extends AscidWorkInstructionFinderSaTestSuite {


  /**
   * Forwards the test method name to the superclass constructor unchanged.
   */
  public AscstWorkInstructionFinderSaTestSuite(final String inTestMethod) {
    super(inTestMethod);
  }

  /**
   * Like every override here, this only forwards to the super Ascst method, so inherited code
   * using the Ascid hook runs the short-term scheduler.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey)
      throws Exception {
    return super.runAscstScheduler(inBlockGkey);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey,
                                                   final IAscConfigurationProvider inConfigProvider)
      throws Exception {
    return super.runAscstScheduler(inBlockGkey, inConfigProvider);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext)
      throws Exception {
    return super.runAscstSchedulerWithSolveContext(inSolveContext);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
    return super.readAscstModelFromDatabase(inBlockGkey);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.readAscstModelFromDatabase(inBlockGkey, inConfigProvider);
  }

  /**
   * Passes the Ascst provider from normal dispatch, so the one-argument snapshot read always
   * supplies a provider.
   */
  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
    return super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider());
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey,
                                                           final IAscConfigurationProvider inConfigProvider)
      throws Exception {
    return super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider);
  }

  /**
   * Narrow AscTestConfigurationProvider type kept; callers of the Ascid getter get the Ascst
   * provider.
   */
  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    return super.getAscstConfigProvider();
  }

  /**
   * This test loads the short-term spreadsheet and calls the Ascst scheduler directly rather than
   * through the overridden hook.
   */
  public void testStackStatusMenWorking() throws Exception {
    // Only one move may be scheduled; none for the listed units
    final String excelModelFileSpec = "testdata/ascdata/shortterm/AscstWorkInstructionFinderSaTestSuite.testStackStatusMenWorking.xlsx";
    // Parses the spreadsheet into an in-memory model; nothing reaches the database until the next
    // step.
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(excelModelFileSpec);

    // The scheduler is given only the returned block key, so the model has to be stored before the
    // run.
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    // This is the same inherited method that the overridden runAscidScheduler forwards to, called
    // here by name.
    final AscSchedulerTestResults results = runAscstScheduler(blockGkey);
    // Fails the test on an unsuccessful run before any move checks, so the assertions below only
    // ever see a successful result.
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // The count covers every move in the results model, so the one expected move must belong to a
    // unit other than the five checked next.
    assertEquals("expected one move", 1, resultsModel.getMoves().size());
    // A null result means the unit got no move. Each unit is asserted separately, so a failure
    // message names the unit that was scheduled.
    assertNull("should not find move for 01XYDLVY01", resultsModel.findFirstMoveForUnit("01XYDLVY01"));
    assertNull("should not find move for 01XYRCVL01", resultsModel.findFirstMoveForUnit("01XYRCVL01"));
    assertNull("should not find move for 01XYCNTR02", resultsModel.findFirstMoveForUnit("01XYCNTR02"));
    assertNull("should not find move for 01XYCNTR03", resultsModel.findFirstMoveForUnit("01XYCNTR03"));
    assertNull("should not find move for 01XYCNTR04", resultsModel.findFirstMoveForUnit("01XYCNTR04"));
  }
  /**
   * Repeats the single-move and five-unit checks against the two-zone spreadsheet. The assertions
   * are copied rather than shared, so changing the expected units means editing both methods.
   */
  public void testStackStatusMenWorking2Zones() throws Exception {
    // Same expectations as testStackStatusMenWorking, with a two-zone model
    final String excelModelFileSpec = "testdata/ascdata/shortterm/AscstWorkInstructionFinderSaTestSuite.testStackStatusMenWorking2Zones.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(excelModelFileSpec);

    final Serializable blockGkey = writeModelToDatabase(excelModel);
    // Runs the Ascst scheduler directly by name, exactly as in the one-zone test.
    final AscSchedulerTestResults results = runAscstScheduler(blockGkey);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // With two zones the expected total is still one move across the whole results model.
    assertEquals("expected one move", 1, resultsModel.getMoves().size());
    assertNull("should not find move for 01XYDLVY01", resultsModel.findFirstMoveForUnit("01XYDLVY01"));
    assertNull("should not find move for 01XYRCVL01", resultsModel.findFirstMoveForUnit("01XYRCVL01"));
    assertNull("should not find move for 01XYCNTR02", resultsModel.findFirstMoveForUnit("01XYCNTR02"));
    assertNull("should not find move for 01XYCNTR03", resultsModel.findFirstMoveForUnit("01XYCNTR03"));
    assertNull("should not find move for 01XYCNTR04", resultsModel.findFirstMoveForUnit("01XYCNTR04"));
  }

}
