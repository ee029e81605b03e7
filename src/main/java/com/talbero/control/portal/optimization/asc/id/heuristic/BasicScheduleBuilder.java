package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wrapper for capturing details around the overall process of schedule building.
 */
public class BasicScheduleBuilder implements IScheduleBuilder {


  protected final IAscProblemSnapshot _snapshot;
  protected final Collection<ISimWorker> _simWorkers;
  protected final IAscModel _resultsModel;
  protected IInterferenceModel _interferenceModel;
  protected IChoiceGenerator<IProposedAssignment> _generator;
  protected IChoiceFunction<IProposedAssignment> _choiceFunction;
  protected final Date _snapshotTime;
  private static final Logger LOGGER = Logger.getLogger(BasicScheduleBuilder.class);




  public BasicScheduleBuilder(IAscProblemSnapshot inSnapshot)  {
    super();
    _snapshot = inSnapshot;
    // Assignments and times are written into this model. Moves and workers are looked up in it by
    // gkey instead of being taken from the snapshot's own model.
    _resultsModel = AscSchedulerUtils.copySerializableObject(_snapshot.getModel());
    _snapshotTime = _resultsModel.getSnapshotTime();
    _simWorkers = new LinkedList<ISimWorker>();

  }


  @Override
  public void addToScheduler(IProposedAssignment inAssignment)   {

    LOGGER.info("assigning move " + inAssignment.getProposedMove().getNameKey() +  " to worker " + inAssignment.getProposedWorker());

    IAscMove proposedMove = inAssignment.getProposedMove();
    // The proposed move belongs to the snapshot model, so its counterpart in the results model is
    // found by gkey.
    IAscMove resultsMove = _resultsModel.getMoves().getByKey(proposedMove.getGkey());
    IAscWorker resultsWorker = _resultsModel.getWorkers().getByKey(inAssignment.getWorkerGkey());


    // update the move steps
    for (IAscMoveStep step : resultsMove.getMoveSteps()) {
      // Steps are matched by operation type name, so the proposal must hold a step of every type
      // the results move has.
      IAscMoveStep other = inAssignment.getMoveStep(step.getOperationType().getNameKey());
      step.setStartTime(other.getStartTime());
      step.setEndTime(other.getEndTime());
    }

    // update the worker vs the move
    resultsWorker.getMutator().addNextAssignedMove(resultsMove);
    // The index is taken after the add, so a worker's first assigned move gets 1, its second 2.
    resultsMove.getMutator().setAssignedWorker(resultsWorker, resultsWorker.getAssignedMoves().size());


    // reserve and track
    _interferenceModel.reserveSpace(inAssignment);


    // update the sim workers current position & time
    IAscMove move = inAssignment.getProposedMove();
    // The proposed move's end, in seconds after the snapshot, becomes the sim worker's current
    // time. None of its later choices can start before it.
    int time = AscSchedulerUtils.getRelativeTimeSeconds(move.getEndTime(), _snapshotTime);
    IAscWaypoint location = move.getEndWaypoint();
    inAssignment.getProposedWorker().updateLocationAndTime(location, time);


  }

    /**
     * This is the main entry point to the whole process.  This will fully run
     * and return a model that represents the scheduled (or maybe not) state of all of the results.
     */
    public IAscModel runAndGetResults() {


      LOGGER.debug("entering run and get results...");


      // The interference model, choice generator and choice function must all be set before this
      // call.
      beforeRun();
      

      
      // The loop stops when no choices are offered or the choice function returns null. Moves
      // never selected stay unassigned in the results model.
      Collection<IProposedAssignment> choices = _generator.generateChoices();
      while (!choices.isEmpty()) {

        // let the choice function pick one of the offered assignments
        IProposedAssignment selected = _choiceFunction.select(choices);
        
        // it can either be null or ready...
        if (selected == null) break;

        // and now add to the scheduler
        addToScheduler(selected);


        // loop back for more
        choices = _generator.generateChoices();
        
      } // all done

      // Waypoints are filled in before idle steps are stretched.
      AscSchedulerUtils.populateMoveStepWaypoints(_resultsModel);

      // stretch each 'Idle' step up to the start of the step that follows it
      expandIdleMoveSteps();


      // an optional but frequently used property - this model is the result of fallback schedule/assign processing
      _resultsModel.setOptionalProperty("FALLBACK_STRATEGY_ACTIVATED", Boolean.TRUE);

      // all done - just let this go home
      return _resultsModel;

    }


  /**
   * For the purposes of subsequent utilization checks the idle time needs to be convincing.
   */
  private void expandIdleMoveSteps() {



    for (IAscWorker worker : _resultsModel.getWorkers()) {


      // Steps of moves already in progress are left out. The rest are concatenated in the worker's
      // assigned order, so an Idle step may be stretched up to the first step of the next move.
      List<IAscMoveStep> steps = new LinkedList<IAscMoveStep>();
      for (IAscMove move : worker.getAssignedMoves()) {
        if (!move.isMoveInProgress()) {
          steps.addAll(move.getMoveSteps());
        }
      }
      if (!steps.isEmpty()) {


        Iterator<IAscMoveStep> it = steps.iterator();
        IAscMoveStep prev = it.next();
        while(it.hasNext()) {

          IAscMoveStep current = it.next();

          // The last step in the list is never changed, and a single step is left as it is.
          if ("Idle".equals(prev.getOperationType().getNameKey())) {
             prev.setEndTime(current.getStartTime());
          }
          prev = current;
        }
      }

    }

  }


  /**
     * Prepare the interference (or whatever) model for its first use
     */
    protected void beforeRun() {
      _interferenceModel.setWorkers(_simWorkers);
    }

  /**
   * Utility for determining whether the indicated asc move even requires scheduling.
   */
  @Override
  public boolean hasMoveBeenAssigned(Serializable inMoveGkey) {
    return _resultsModel.getMoves().getByKey(inMoveGkey).isAssigned();
  }



  @Override
  public int getEndTime(Serializable inMoveGkey) {

    Date endTime = _resultsModel.getMoves().getByKey(inMoveGkey).getEndTime();
    // A move with no end time counts as ending as late as possible.
    return endTime == null ? Integer.MAX_VALUE : AscSchedulerUtils.getRelativeTimeSeconds(endTime, _snapshotTime);
  }

  /**
   * The copy of the snapshot model that receives the assignments and times.
   * This is returned for inspection during the various move choicing and scheduling operations.
   */
  @Override
  public IAscModel getResultsModel() {
    return _resultsModel;
  }


  /**
   * Indicates the interference model to be used for the problem snapshot we're trying to solve
   */
  @Override
  public IInterferenceModel getInterferenceModel() {
    return _interferenceModel;
  }

  public void addSimWorker(ISimWorker inSimWorker) {
    LOGGER.info("add sim worker: " + inSimWorker);
    _simWorkers.add(inSimWorker);
  }

  public void setInterferenceModel(IInterferenceModel inModel) {
    LOGGER.info("set interference model: " + inModel);
    _interferenceModel = inModel;
  }

  public void setChoiceGenerator(IChoiceGenerator<IProposedAssignment> inGenerator) {
    LOGGER.info("set choice generator: " + inGenerator);
    _generator = inGenerator;
  }

  public void setChoiceFunction(IChoiceFunction<IProposedAssignment> inChoiceFunction) {
    LOGGER.info("set choice function: " + inChoiceFunction);
    _choiceFunction = inChoiceFunction;
  }

  public Collection<ISimWorker> getSimWorkers() {
    return _simWorkers;
  }

  @Override
  public IAscProblemSnapshot getSnapshot() {
    return _snapshot;
  }
}
