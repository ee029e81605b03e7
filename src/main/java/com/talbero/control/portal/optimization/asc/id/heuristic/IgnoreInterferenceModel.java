package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

import java.util.Collection;
import java.util.Date;

/**
 * Sometimes we might want to just drop all (interference) constraints.
 * <p>
 * This implementation is provided for that purpose.
 */
public class IgnoreInterferenceModel implements IInterferenceModel {

  private final Date _snapshotTime;

  public IgnoreInterferenceModel(Date inSnapshotTime) {
    _snapshotTime = inSnapshotTime;
  }

  @Override
  public void findNonInterferingTimes(IProposedAssignment inAssignment, int inStartHere) {

    // Steps are laid back to back with no gaps. Starting at 100 with durations 60, 0 and 200 gives
    // 100–160, 160–160 and 160–360.
    int currentTime = inStartHere;
    ISimWorker worker = inAssignment.getProposedWorker();

    for (IAscMoveStep moveStep : inAssignment.getProposedMove().getMoveSteps()) {

      moveStep.setStartTime(AscSchedulerUtils.getAbsoluteTime(currentTime, _snapshotTime));
      // The duration is asked for at the step's actual start, so a TZWait lasts only until the
      // interchange.
      int duration = worker.getMoveStepDuration(moveStep, currentTime);
      currentTime += duration;
      moveStep.setEndTime(AscSchedulerUtils.getAbsoluteTime(currentTime, _snapshotTime));

    }

  }

  /**
   * Support for calculating times when the problem context is sufficiently complex
   * we might have to take the whole problem into account - the only way to do this
   * is if we know about all of the workers who might be impacted by our actions.
   */
  @Override
  public void setWorkers(Collection<ISimWorker> inWorkers) {
    // noop
  }

  /**
   * After a move gets assigned to a sim worker we might need to propagate this and
   * block the time off this move for the unfortunate others.
   */
  @Override
  public void reserveSpace(IProposedAssignment inAssignment) {
    // noop
  }
}
