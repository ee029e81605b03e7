package com.talbero.control.business.ash.brpriority;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation class for component which is responsible for generating a D-t-m for the AHT workers versus moves.
 *
 */
public class DtmBasedAssignmentProviderComponent implements IDtmBasedAssignmentProviderComponent {

  protected IDriveTimeManager _driveTimeManager;

  public DtmBasedAssignmentProviderComponent(@NotNull final IDriveTimeManager inDriveTimeManager) {
    _driveTimeManager = inDriveTimeManager;
  }

  @Override
  public List<IWorkerJobAssignment> createDtmBasedJobAssignment(@NotNull final Collection<IAhtWorker> inWorkers, @NotNull final Collection<IAhtMove> inMoves) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    List<IWorkerJobAssignment> assignments = new ArrayList<>();
    // Every move is paired with every worker. For example, 3 moves and 4 workers give 12 entries,
    // grouped by move. An empty input gives an empty list.
    for (final IAhtMove move : inMoves) {
      for (final IAhtWorker worker : inWorkers) {
        double driveTime = resolveDriveTime(move, worker);
        assignments.add(new WorkerJobAssignment(move, worker, driveTime));
      }
    }
    ct.reportInterval("createDtmBasedJobAssignment");
    return assignments;
  }

  /**
   * Resolve DTM for a particular move-worker pair.
   *
   * @param inMove   : Input move.
   * @param inWorker : Input worker.
   * @return Estimated drive time for a particular move-worker pair. Double.MAX_VALUE is returned if the drive time could not be resolved.
   */
  protected double resolveDriveTime(@NotNull final IAhtMove inMove, @NotNull final IAhtWorker inWorker) {
    // Kept when the lookup throws, so a failed pair still gets an entry, carrying the largest
    // possible drive time.
    double driveTime = Double.MAX_VALUE;
    try {
      // Drive time runs from the worker's planned destination to the move's start waypoint. It is
      // computed as if the worker were IDLE, whatever its current state.
      driveTime = _driveTimeManager.getDriveTime(
          inWorker,
          inWorker.getPlannedDestination(),
          inMove.getStartWaypoint(),
          CheJobStepStateEnum.IDLE);
    } catch (Exception e) {
      //Failures are not rethrown from this method's call stack.
      //They are only logged and driveTime is kept as MAX_VALUE.
      LOGGER.warn("Error in resolveDriveTime" + e);
    }
    return driveTime;
  }

  protected static final Logger LOGGER = Logger.getLogger(DtmBasedAssignmentProviderComponent.class);
}
