/*
 * Runs the scenarios inherited from AscidPluggedReeferComponentSaTestSuite against the ascst
 * scheduler by overriding each ascid run and read hook to call its ascst counterpart with the same
 * arguments. The configuration hook is redirected too, so base code asking for the ascid provider
 * receives the ascst one. Inherited tests keep their fixtures and assertions, and only the
 * scheduler and read path they reach changes. The class holds no state of its own; everything runs
 * through the shared base.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidPluggedReeferComponentSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscstPluggedReeferSaTestSuite extends AscidPluggedReeferComponentSaTestSuite {

  public AscstPluggedReeferSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // Returning the ascst provider keeps configuration lookups in inherited code consistent with
    // the ascst runs below.
    return(super.getAscstConfigProvider());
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
    // The configuration is supplied here as getAscstConfigProvider(), while the one-argument model
    // read leaves that choice to readAscstModelFromDatabase.
    return(super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider()));
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
    return(super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider));
  }
}
