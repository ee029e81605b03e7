/*
 * Runs the inherited ID move revision tests with the ST scheduler and ST readers in place of the
 * ID ones. Scheduler runs, model reads and snapshot reads each forward one-to-one to the ST helper
 * with the same arguments. The ID config getter hands back the ST provider, so inherited tests
 * that fetch and change the ID provider are changing ST settings. Unlike the refinement and split
 * suites in this package, it also overrides the ST config getter itself, which only forwards to
 * super.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMoveRevisionSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the ID move revision tests against the ST scheduler.
 */
@SuppressWarnings("UnusedDeclaration")
public class AscstMoveRevisionSaTestSuite extends AscidMoveRevisionSaTestSuite {

	public AscstMoveRevisionSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Behaves exactly as the inherited getter; any change made here also reaches the one-argument
	 * snapshot reader, which calls this method unqualified.
	 */
	@Override
	protected AscTestConfigurationProvider getAscstConfigProvider() {
		// Both config getters give the ST provider. Each one calls super, so they do not recurse
		// into each other.
		return super.getAscstConfigProvider();
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// Returns the ST provider, not the ID one, so any setting an inherited test applies to the
		// ID provider lands on the provider used for the ST run.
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
		// getAscstConfigProvider() dispatches to the override in this class, which gives the ST
		// provider.
		return super.readAscstSnapshotFromDatabase(inBlockGkey, getAscstConfigProvider());
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readAscstSnapshotFromDatabase(inBlockGkey, inConfigProvider);
	}
}
