/*
 * Reuses the rehandle test cases of AscidRehandleSaTestSuite, but sends every scheduler run, model
 * read, snapshot read and configuration lookup made through the Ascid hooks to the matching Ascst
 * method of the superclass. Java dispatches these calls virtually, so superclass code that calls a
 * hook on an instance of this class reaches the Ascst variant. The class adds no state of its own;
 * each override only forwards its arguments and returns the result unchanged.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidRehandleSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The shortterm remixed version of AscidRehandleSaTestSuite
 */
public class AscstRehandleSaTestSuite extends AscidRehandleSaTestSuite {


  /**
   * The test method name is passed unchanged to the superclass constructor.
   */
  public AscstRehandleSaTestSuite(final String inTestMethod) {
    super(inTestMethod);
  }

  /**
   * Calling through super skips any override of runAscstScheduler in a further subclass, so this
   * hook always reaches the inherited Ascst run.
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
   * Unlike the one-argument model read, this passes a provider explicitly. It gets the Ascst
   * provider through normal dispatch rather than through super.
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
   * The narrower AscTestConfigurationProvider return type is kept. Callers that ask for the Ascid
   * provider receive the Ascst one.
   */
  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    return super.getAscstConfigProvider();
  }
}
