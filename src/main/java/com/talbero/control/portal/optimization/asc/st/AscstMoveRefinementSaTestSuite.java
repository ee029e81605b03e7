/*
 * Reuses every test inherited from the ID move refinement suite but points each scheduler run,
 * model read and snapshot read at the ST scheduler. Each override forwards through super to the
 * matching ST helper, so the ID test bodies stay unchanged while the ST configuration and
 * scheduler are what gets exercised. The ID config getter also returns the ST provider, so any
 * inherited test that builds on the ID provider starts from the ST settings.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMoveRefinementSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the ID move refinement tests against the ST scheduler.
 */
@SuppressWarnings("UnusedDeclaration")
public class AscstMoveRefinementSaTestSuite extends AscidMoveRefinementSaTestSuite {

	public AscstMoveRefinementSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// Calls super explicitly; the ST getter is not overridden in this class, so this is the
		// base ST provider.
		return super.getAscstConfigProvider();
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		return super.runAscstScheduler(inBlockGkey);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.runAscstScheduler(inBlockGkey, inConfigProvider);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return super.runAscstSchedulerWithSolveContext(inSolveContext);
	}

	/**
	 * Leaves the choice of configuration to the one-argument ST reader, unlike the one-argument
	 * snapshot reader below, which passes a provider explicitly.
	 */
	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return super.readAscstModelFromDatabase(inBlockGkey);
	}

	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readAscstModelFromDatabase(inBlockGkey, inConfigProvider);
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
		// Unqualified call, so a subclass that overrides getAscstConfigProvider would have its
		// provider used here.
		return super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider());
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider);
	}
}
