/*
 * Runs the scenarios inherited from AscidMultipleRoadMoveSaTestSuite through the ascst scheduler
 * and ascst database reads instead of the ascid ones. Each override keeps the ascid signature and
 * forwards its arguments unchanged to the matching ascst method of the shared base. An inherited
 * test that calls runAscidScheduler, runAscidSchedulerWithSolveContext, readAscidModelFromDatabase
 * or readAscidSnapshotFromDatabase therefore exercises the ascst path against the same fixtures.
 * No state is added; the suite relies entirely on the base for setup and on the ascst
 * configuration provider.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMultipleRoadMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscstMultipleRoadMoveSaTestSuite extends AscidMultipleRoadMoveSaTestSuite {

  public AscstMultipleRoadMoveSaTestSuite(final String inS) {
    super(inS);
  }

  @NotNull
  @Override
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
    return(super.runAscstScheduler(inBlockGkey));
  }

  @NotNull
  @Override
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return(super.runAscstScheduler(inBlockGkey, inConfigProvider));
  }

  @NotNull
  @Override
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext) throws Exception {
    return(super.runAscstSchedulerWithSolveContext(inSolveContext));
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
    return(super.readAscstModelFromDatabase(inBlockGkey));
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return(super.readAscstModelFromDatabase(inBlockGkey, inConfigProvider));
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
    // Unlike the one-argument model read above, which leaves the choice of configuration to
    // readAscstModelFromDatabase, this read passes getAscstConfigProvider() itself, so the
    // snapshot is built from the ascst provider.
    return(super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider()));
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return(super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider));
  }


  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // Base-class code that asks for the ascid configuration gets the ascst provider, the same
    // object the one-argument snapshot read passes on.
    return(super.getAscstConfigProvider());
  }
}
