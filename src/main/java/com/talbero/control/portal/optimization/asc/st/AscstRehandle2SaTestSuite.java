/*
 * Runs the scenarios inherited from AscidRehandle2SaTestSuite against the ascst scheduler and
 * ascst model and snapshot reads. Each override keeps the ascid signature and passes its arguments
 * straight to the ascst method of the base, so inherited tests keep their fixtures and assertions
 * while reaching a different scheduler. The configuration hook also returns the ascst provider, so
 * base code asking for the ascid configuration gets the one used here. No state is added by this
 * class.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidRehandle2SaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscstRehandle2SaTestSuite extends AscidRehandle2SaTestSuite {

  public AscstRehandle2SaTestSuite(final String inS) {
    super(inS);
  }

  @NotNull
  @Override public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
    return (super.runAscstScheduler(inBlockGkey));
  }

  @NotNull
  @Override public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return (super.runAscstScheduler(inBlockGkey, inConfigProvider));
  }

  @NotNull
  @Override public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext) throws Exception {
    return (super.runAscstSchedulerWithSolveContext(inSolveContext));
  }

  @Override public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
    return (super.readAscstModelFromDatabase(inBlockGkey));
  }

  @Override public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return (super.readAscstModelFromDatabase(inBlockGkey, inConfigProvider));
  }

  @Override public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
    // Only this snapshot read supplies the configuration itself, as getAscstConfigProvider(); the
    // one-argument model read leaves that to readAscstModelFromDatabase.
    return (super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider()));
  }

  @Override public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return (super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider));
  }

  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // Any inherited code that fetches the ascid provider receives the ascst provider object
    // instead.
    return(super.getAscstConfigProvider());
  }
}
