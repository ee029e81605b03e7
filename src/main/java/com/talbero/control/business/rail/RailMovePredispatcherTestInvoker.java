package com.talbero.control.business.rail;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class hooks into the workflow infrastructure by correctly invoking the RAIL move predispatcher problem.
 * A fellow coder can invoke this class to run a predispatcher.
 */
public class RailMovePredispatcherTestInvoker {
	/**
	 * Run the predispatcher
	 * @param inUserContext - user context
	 * @param inTrackPlanGkey - the key of the track plan
	 * @return - success event or exception
	 * @throws Exception
	 */
	public static ISolveStatusEvent runRailMovePredispatcher(@Nullable @NotNull UserContext inUserContext, @Nullable Long inTrackPlanGkey) throws Exception {
		// Wraps the key, null included, in a new default context before solving.
		return runRailMovePredispatcher(inUserContext, createSolveContext(inTrackPlanGkey));
	}

	/**
	 * Run the predispatcher
	 * @param inUserContext - user context
	 * @param inSolveContext - imperative that the context is non-null at it contains vital data to solve the problem.
	 *                       The solver invoker looks for this context
	 * @return status event - success or exception, if it's caught, it's thrown.
	 * @throws Exception
	 */
	public static ISolveStatusEvent runRailMovePredispatcher(@Nullable @NotNull UserContext inUserContext, @NotNull IRailMovePredispatcherSolveContext inSolveContext) throws Exception {
		return runProblemSolverClient(inUserContext, inSolveContext, ControlProblemTypeEnum.RAIL_MOVE_PREDISPATCHER);
	}

	/**
	 * Returns only a successful event. A failure status becomes a BizViolation built from the
	 * event messages, and any other non-success status becomes an IllegalStateException.
	 */
	private static ISolveStatusEvent runProblemSolverClient(@NotNull UserContext inUserContext, @NotNull IRailMovePredispatcherSolveContext inSolveContext, @NotNull ControlProblemTypeEnum inProblemType) throws Exception {
		// The solver is built from the database definition of the problem type and started before
		// this method blocks on the result.
		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemType.getId(), inSolveContext).buildClientAndStart();

		// waits up to one hour for the solve to complete
		ISolveStatusEvent solveStatusEvent = client.get(60 * 60, TimeUnit.SECONDS);

		// Failure is checked first so that a failed solve reports its own messages rather than the
		// generic status error.
		if (solveStatusEvent.isFailure()) {
			throw CarinaUtils.convertToBizViolation(solveStatusEvent.getMessages());
		} else if (!solveStatusEvent.isSuccess()) {
			// Covers any status that is neither failure nor success.
			throw new IllegalStateException("solver reports status other than SUCCESS");
		}
		return solveStatusEvent;
	}

	private static IRailMovePredispatcherSolveContext createSolveContext(@Nullable Long inTrackPlanGkey) {
		return new DefaultRailMovePredispatcherSolveContext(inTrackPlanGkey);
	}
}
