/*
 * An anonymous subclass fixes every hook the estimator calls: the job order is TWIN_BOTH, the
 * drive stage is DELIVER_STAGE, and the instructions, work assignment, context and projections are
 * null. createMove hands out the two prepared moves in call order. The first move is due at the
 * crane 600000 ms after the epoch and its twin at 300000, so the twin is due earlier even though
 * it is made second, and the test expects it as the action's move.
 */
package com.talbero.external.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * Builds the control action of a twin-both job whose twin move is due at the crane first.
 */
public class DefaultAgvJobStepEstimatorTest {

	@Test
	public void twinBothJobPutsTheEarlierCraneMoveFirst() throws Exception {
		final AhtMove first = new AhtMove(1L, "WI1");
		final AhtMove twin = new AhtMove(2L, "WI2");
		// Both times are set for DELIVER_STAGE, the stage that getCurrentDriveStage returns below.
		first.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, new Date(600000L));
		twin.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, new Date(300000L));
		final DefaultAgvJobStepEstimator estimator = new DefaultAgvJobStepEstimator() {
			// Counts createMove calls: the first call returns first, and every later call returns
			// twin.
			private int _movesMade;

			@Override
			protected IAhtMove createMove(IJobStepModelInstruction inInstruction, WorkAssignment inWa, boolean inIsVerbose) {
				return _movesMade++ == 0 ? first : twin;
			}

			@Override
			protected JobExecutionOrderEnum getCurrentJobExecutionOrder() {
				return JobExecutionOrderEnum.TWIN_BOTH;
			}

			@Override
			protected IJobStepModelInstruction getCurrentInstruction() {
				return null;
			}

			@Override
			protected IJobStepModelInstruction getTwinInstruction() {
				return null;
			}

			@Override
			protected WorkAssignment getCurrentWorkAssignment() {
				return null;
			}

			@Override
			protected IAhtDriveStage getCurrentDriveStage() {
				return AhtDriveStage.DELIVER_STAGE;
			}

			@Override
			protected IAhtJobStepModelContext createJobStepModelContext() {
				return null;
			}

			@Override
			protected List<IJobStepProjection> getCurrentProjections() {
				return null;
			}
		};

		final IAhtControlAction primary = estimator.createControlAction(new AhtWorker(7L, "AGV7"), false);

		// assertSame requires the very twin object, not merely an equal move.
		assertSame(twin, primary.getMove());
	}
}
