package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This calculator is responsible for initializing feasibility calculators. These will guide some of the
 * constraints in the ILOG assignment execution.
 * Design of the data calculators:
 * 1. Dispatch jobs to ches
 * 2. Park ches to locations
 * 3. Defer jobs
 * 4. Keep jobs with assigned vehicles
 *
 */
@SuppressWarnings("serial")
public class FeasibilityActionCompositeInputCalculator extends BaseAhtCompositeInputCalculator {

  // -------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  @Override
  public List<IIlogInputCalculator> run(@NotNull final IAhtModel inModel,
                                        @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                                        @NotNull final AssertionCollector inAssertionCollector) {
    // The che matrix is added first, then the job matrix.
    List<IIlogInputCalculator> calculators = new ArrayList<>();

    // This must run first. It fills the per-action vector lists that both matrix builders read,
    // and it adds the dispatch and keep control actions to the model.
    initFeasibilityCalculators(inModel, inAssertionCollector);
    calculators.add(createCheFeasibilityActionCalculator(inModel, inAssertionCollector));
    calculators.add(createJobFeasibilityActionCalculator(inModel, inAssertionCollector));

    return calculators;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<BasicInputCalculatorSetting> getCalculatorSettings() {
    return Arrays.asList(FEAS_ACTION_CHES_SETTING, FEAS_ACTION_JOBS_SETTING);
  }


  // -------------------------------------------------------------------------
  private void initFeasibilityCalculators(@NotNull final IAhtModel inModel,
                                          @NotNull final AssertionCollector inAssertionCollector) {
    // Each method appends its vectors to the instance lists. Matrix rows are placed by action name
    // later, so this order only decides the order in which control actions are added to the model.
    createFeasDispatchActionCalculators(inModel, inAssertionCollector);
    createFeasKeepActionCalculators(inModel, inAssertionCollector);
    createFeasDeferActionCalculators(inModel, inAssertionCollector);
    createFeasParkActionCalculators(inModel, inAssertionCollector);
  }

  private BasicIntMatrixCalculator createJobFeasibilityActionCalculator(@NotNull final IAhtModel inModel,
                                                                        @NotNull final AssertionCollector inAssertionCollector) {
    // Create the data function
    final IndexSet actions = inModel.getAgvControlActionTypes();
    // Only the row count is fixed here. Each row becomes the vector of the matching action, with
    // length moves plus parking types. Rows of action types without a vector stay null.
    int[][] moveData = new int[actions.size()][];

    for (Object calculator : _jobFeasibilityActionCalculators) {
      BasicIntVectorCalculator moveFeasCalculator = (BasicIntVectorCalculator) calculator;
      // This strips the 5-character "feas_" prefix and the 5-character "_jobs" or "_ches" suffix,
      // so "feas_Park_jobs" gives "Park". The remainder must match an action type name key for the
      // row lookup to succeed.
      String actionName = moveFeasCalculator.getCalculatorName().substring(5, moveFeasCalculator.getCalculatorName().length() - 5);
      int a = actions.findByNameKey(actionName).getZeroBasedIndex();
      moveData[a] = moveFeasCalculator.getDataAsIntVector();
    }

    BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(FEAS_ACTION_JOBS_SETTING.getCalculatorName());
    feasCalculator.setDataAsIntMatrix(moveData);
    feasCalculator.validateData(inAssertionCollector, FEAS_ACTION_JOBS_SETTING);

    return feasCalculator;
  }

  private BasicIntMatrixCalculator createCheFeasibilityActionCalculator(@NotNull final IAhtModel inModel,
                                                                        @NotNull final AssertionCollector inAssertionCollector) {
    // Create the data function
    final IndexSet workers = inModel.getWorkers();
    final IndexSet deferrals = inModel.getDeferralTypes();
    final IndexSet actions = inModel.getAgvControlActionTypes();
    // Unlike the job matrix, these rows are preallocated. An action type with no vector keeps a
    // row of zeros, not -1.
    int[][] cheData = new int[actions.size()][workers.size() + deferrals.size()];

    // Build the data from the calculators in the list
    for (Object calculator : _cheFeasibilityActionCalculators) {
      BasicIntVectorCalculator cheFeasCalculator = (BasicIntVectorCalculator) calculator;
      String actionName = cheFeasCalculator.getCalculatorName().substring(5, cheFeasCalculator.getCalculatorName().length() - 5);
      int a = actions.findByNameKey(actionName).getZeroBasedIndex();
      cheData[a] = cheFeasCalculator.getDataAsIntVector();
    }

    BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(FEAS_ACTION_CHES_SETTING.getCalculatorName());
    feasCalculator.setDataAsIntMatrix(cheData);
    feasCalculator.validateData(inAssertionCollector, FEAS_ACTION_CHES_SETTING);
    return feasCalculator;
  }


  // The names in here have a very rigid pattern, so tread carefully
  /**
   * Create feasibility calculators for dispatch actions.
   */
  private void createFeasDispatchActionCalculators(@NotNull final IAhtModel inModel,
                                                   @NotNull final AssertionCollector inAssertionCollector) {
    for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
      // Every action type must carry an ACTION entry, or this comparison throws. Each dispatch
      // action type gets its own pair of vectors.
      if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Dispatch")) {
        Collection<IAhtControlAction> actions = inModel.buildControlActions(inModel.getMoves().getCollection(),
                                                                            inModel.getWorkers().getCollection(),
                                                                            actionType);
        LOGGER.debug("AGV control action builder has created " + actions.size() + " control actions of the type [" + actionType.getNameKey() + "]");

        IndexSet moves = inModel.getMoves();
        IndexSet workers = inModel.getWorkers();
        IndexSet parkings = inModel.getParkingTypes();
        IndexSet deferrals = inModel.getDeferralTypes();

        /*
         * Our goal is to avoid creating logical actions that will never make sense. This calculator will also
         * block control actions that simply are not eligible based on the rest of the current data model. We
         * cannot allow our solution to take actions that we are not affirmatively willing to make.
		  */
        int[] moveData = new int[moves.size() + parkings.size()];
        int[] cheData = new int[workers.size() + deferrals.size()];

        // Start with all of the destination matrix as not eligible
        for (int i = 0; i < moveData.length; i++) {
          moveData[i] = -1; // Fill with placeholders "not feasible"
        }
        for (int j = 0; j < cheData.length; j++) {
          cheData[j] = -1; // Fill with placeholders "not feasible"
        }

        // Removals are collected and applied after the loop, because removing from actions while
        // iterating over it would break the for-each.
        Collection<IAhtControlAction> toRemove = new ArrayList<>();
        for (IAhtControlAction controlAction : actions) {
          IAhtMove move = controlAction.getMove();
          IAhtWorker worker = controlAction.getWorker();

          // A move with a job gkey keeps -1 for this action type and its action is dropped. Worker
          // entries are set only through unpaired moves.
          if (move.getJobGKey() == null) {
            // The move is not a paired job, so it is eligible for individual dispatch
            moveData[move.getIndex()] = workers.getBaseIndex() + workers.size(); // Move feasible only into 1 che
            cheData[worker.getIndex()] = moves.getBaseIndex() + moves.size(); // Che feasible for 1 job
          } else {
            // This is a twin, which we would prefer to instead dispatch as a dual container move.
            // Therefore, let's preemptively get rid of this control actions as a possibility
            toRemove.add(controlAction);
          }
        }

        // Drop the twin actions from the built set
        for (IAhtControlAction action : toRemove) {
          actions.remove(action);
        }

        // Only unpaired dispatch actions reach the model.
        inModel.getControlActions().addAll(actions);

        // Keep the "feas_" prefix and the 5-character suffix, because the matrix builders recover
        // the action name by trimming exactly 5 characters from each end.
        String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
        String cheCalculatorName = "feas_" + actionType.getNameKey() + "_ches";

        BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
        moveFeasCalculator.setDataAsIntVector(moveData);
        _jobFeasibilityActionCalculators.add(moveFeasCalculator);

        BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);
        cheFeasCalculator.setDataAsIntVector(cheData);
        _cheFeasibilityActionCalculators.add(cheFeasCalculator);

        // Validation runs after the vectors are already in the lists. A failed check is recorded
        // in the collector, but the vector still goes into the matrices.
        cheFeasCalculator.validateData(inAssertionCollector, FEAS_DISPATCH_SETTING);
        moveFeasCalculator.validateData(inAssertionCollector, FEAS_DISPATCH_SETTING);
      }
    }
  }

  /**
   * Create feasibility calculators around territory coloring. Use the structured representation of the action about
   * a destination zone, checking for geography eligibility within the model.
   */
  private void createFeasParkActionCalculators(@NotNull final IAhtModel inModel,
                                               @NotNull final AssertionCollector inAssertionCollector) {
    // One pair of vectors, named Park, covers all parking types. An action type with name key
    // "Park" must exist for the matrix builders.
    IndexSet moves = inModel.getMoves();
    IndexSet workers = inModel.getWorkers();
    IndexSet parkings = inModel.getParkingTypes();
    IndexSet deferrals = inModel.getDeferralTypes();

    int[] moveData = new int[moves.size() + parkings.size()];
    int[] cheData = new int[workers.size() + deferrals.size()];

    for (int i = 0; i < moveData.length; i++) {
      moveData[i] = -1; // Fill with placeholders "not feasible"
    }
    for (int j = 0; j < cheData.length; j++) {
      // Every che entry starts feasible. The deferral entries are reset to -1 further down, so
      // only real workers can park.
      cheData[j] = moves.getBaseIndex() + moves.size(); // Fill with placeholders "feasible"
    }

    // TODO For each zone, put the CHE home anywhere within the zone.
    for (IAhtInstructionType type : inModel.getParkingTypes()) {
      // The parking type's ZONE entry is read as a zone type name key. An unknown name gives null
      // and leaves that parking type infeasible.
      IZoneType zoneType = inModel.getZoneTypes().findByNameKey(type.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE));
      if (zoneType != null) {
        Collection<IAhtZone> matchingZones = inModel.findMatchingZones(zoneType);
        if (!matchingZones.isEmpty()) {
          // Only the first matching zone is checked for eligible waypoints
          if (!matchingZones.iterator().next().getEligibleWaypoints(type).isEmpty()) {
            // A parking type's entry is its zero-based index, so parking types occupy the front of
            // moveData and moves are indexed after them. Move entries stay -1 in this vector.
            moveData[type.getZeroBasedIndex()] = workers.getBaseIndex() + workers.size(); // Move feasible only into 1 che
          }
        }
      }
    }

    // The first deferrals.size() che entries are the deferral types, so worker indexes must lie
    // after them.
    for (int j = 0; j < deferrals.size(); j++) {
      cheData[j] = -1;
    }

    String moveCalculatorName = "feas_Park_jobs";
    String cheCalculatorName = "feas_Park_ches";

    BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
    moveFeasCalculator.setDataAsIntVector(moveData);
    _jobFeasibilityActionCalculators.add(moveFeasCalculator);

    BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);
    cheFeasCalculator.setDataAsIntVector(cheData);
    _cheFeasibilityActionCalculators.add(cheFeasCalculator);

    cheFeasCalculator.validateData(inAssertionCollector, FEAS_PARK_SETTING);
    moveFeasCalculator.validateData(inAssertionCollector, FEAS_PARK_SETTING);
  }

  /**
   * Create feasibility calculators for defer actions.
   */
  private void createFeasDeferActionCalculators(@NotNull final IAhtModel inModel,
                                                @NotNull final AssertionCollector inAssertionCollector) {
    // Each move can be deferred, except moves that belong to a paired job.
    IndexSet         moves      = inModel.getMoves();
    IndexSet<IAhtWorker> workers    = inModel.getWorkers();
    IndexSet         parkings   = inModel.getParkingTypes();
    IndexSet         deferrals  = inModel.getDeferralTypes();

    int[] moveData = new int[moves.size() + parkings.size()];
    int[] cheData  = new int[workers.size() + deferrals.size()];

    for (int i = 0; i < moveData.length; i++) {
      moveData[i] = -1; // Fill with placeholders "not feasible"
    }
    for (int j = 0; j < cheData.length; j++) {
      cheData[j]  = -1; // Fill with placeholders "not feasible"
    }

    // Every move and parking entry is set feasible here, overwriting the -1 fill. Parking entries
    // and paired moves are reset afterwards.
    for (int i = 0; i < moveData.length; i++) {
      moveData[i] = workers.getBaseIndex() + workers.size(); // Move feasible if any che is available
    }
    for (int i = 0; i < parkings.size(); i++) {
      moveData[i] = -1; // Parking entries cannot be deferred
    }

    // A move with a job gkey cannot be deferred on its own, so its entry goes back to -1.
    for(IAhtMove move : inModel.getMoves()) {
      if (move.getJobGKey() != null) { // So this is a dual container move.
        moveData[moves.getByKey(move.getMoveGkey()).getIndex()] = -1;
      }
    }

    // Only the deferral entries become feasible and worker entries stay -1, the reverse of the
    // park vector.
    for (int j = 0; j < deferrals.size(); j++) {
      cheData[j] = moves.getBaseIndex() + moves.size(); // CHE feasible for 1 job
    }

    String moveCalculatorName = "feas_Defer_jobs";
    String cheCalculatorName  = "feas_Defer_ches";

    BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
    moveFeasCalculator.setDataAsIntVector(moveData);
    _jobFeasibilityActionCalculators.add(moveFeasCalculator);

    BasicIntVectorCalculator  cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);
    cheFeasCalculator.setDataAsIntVector(cheData);
    _cheFeasibilityActionCalculators.add(cheFeasCalculator);

    cheFeasCalculator.validateData(inAssertionCollector, FEAS_DEFER_SETTING);
    moveFeasCalculator.validateData(inAssertionCollector, FEAS_DEFER_SETTING);
  }

  /**
   * Create feasibility calculators for keep actions. Each move is tied to the vehicle it is already assigned to,
   * and twinned moves get their control actions linked to each other.
   */
  private void createFeasKeepActionCalculators(@NotNull final IAhtModel inModel,
                                               @NotNull final AssertionCollector inAssertionCollector) {
    for (IAhtControlActionType action : inModel.getAgvControlActionTypes()) {
      // Every action type must carry an ACTION entry. Each keep action type gets its own vectors,
      // named from its name key.
      if (action.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
        Collection<IAhtControlAction> actions = inModel.buildControlActions(inModel.getMoves().getCollection(),
                                                                            inModel.getWorkers().getCollection(),
                                                                            action);
        LOGGER.debug("AGV control action builder has created " + actions.size() + " control actions of the type [" + action.getNameKey() + "]");

        IndexSet<IAhtMove> moves = inModel.getMoves();
        IndexSet workers    = inModel.getWorkers();
        IndexSet parkings   = inModel.getParkingTypes();
        IndexSet deferrals  = inModel.getDeferralTypes();

		  /*
		   * Our goal is to avoid creating logical actions that will never make sense. This calculator will also
		   * block control actions that simply are not eligible based on the rest of the current data model. We
		   * cannot allow our solution to take actions that we are not affirmatively willing to make.
		   */
        int[] moveData = new int[moves.size() + parkings.size()];
        int[] cheData  = new int[workers.size() + deferrals.size()];

        // Start with all of the destination matrix as not eligible
        for (int i = 0; i < moveData.length; i++) {
          moveData[i] = -1; // Fill with placeholders "not feasible"
        }
        for (int j = 0; j < cheData.length; j++) {
          cheData[j]  = -1; // Fill with placeholders "not feasible"
        }

        Collection<String> filter = new ArrayList<>();
        filter.add("Keep");
        for (IAhtControlAction controlAction : actions) {
          IAhtMove   move   = controlAction.getMove();

          // Each twin pair is linked once. Both sides are set together, so when the loop reaches
          // the twin its related action is already set and it is skipped. If a move has several
          // related keys, the last twin found wins.
          if (!move.getRelatedMoveKeys().isEmpty() && controlAction.getRelatedControlAction() == null) {
            for (Serializable key : move.getRelatedMoveKeys()) {
              // Related keys that are not in the model's move set are skipped.
              IAhtMove twinnedMove = moves.getByKey(key);
              if (twinnedMove != null) {
                IAhtControlAction twinAction = null;
                for(IAhtControlAction relatedAction : actions) {
                  // Twins are matched by move gkey, and the first action found for the twinned
                  // move is used.
                  if (relatedAction.getMove().getGkey().equals(twinnedMove.getGkey())) {
                    twinAction = relatedAction;
                    break;
                  }
                }

                if (twinAction != null) {
                  controlAction.setRelatedAction(twinAction);
                  twinAction.setRelatedAction(controlAction);
                }
              }
            }
          }

          // Unlike dispatch, which stores a range end, keep stores the exact partner: the move
          // entry gets the worker index and the worker entry gets the move index. A worker with
          // several keep actions keeps the last one.
          if(moves.containsKey(move.getMoveGkey())) {
            moveData[moves.getByKey(move.getMoveGkey()).getIndex()] = workers.getByKey(controlAction.getWorker().getGkey()).getIndex();
            cheData[workers.getByKey(controlAction.getWorker().getGkey()).getIndex()] = moves.getByKey(move.getMoveGkey()).getIndex();
          }
        }

        // This runs after the loop so the deferral slots end up -1, whatever the loop wrote there.
        for (int j = 0; j < deferrals.size(); j++) {
          cheData[j]  = -1;
        }

        // Twin links are set before the actions are added to the model.
        inModel.getControlActions().addAll(actions);

        String moveCalculatorName = "feas_" + action.getNameKey() + "_jobs";
        String cheCalculatorName  = "feas_" + action.getNameKey() + "_ches";

        BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
        moveFeasCalculator.setDataAsIntVector(moveData);
        _jobFeasibilityActionCalculators.add(moveFeasCalculator);

        BasicIntVectorCalculator  cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);
        cheFeasCalculator.setDataAsIntVector(cheData);
        _cheFeasibilityActionCalculators.add(cheFeasCalculator);

        cheFeasCalculator.validateData(inAssertionCollector, FEAS_KEEP_SETTING);
        moveFeasCalculator.validateData(inAssertionCollector, FEAS_KEEP_SETTING);
      }
    }
  }

  /**
   * These per-action vectors are filled by the four create methods and read by the two matrix
   * builders. They are package-private instance state.
   */
  List<BasicIntVectorCalculator> _jobFeasibilityActionCalculators = new ArrayList<>();
  List<BasicIntVectorCalculator> _cheFeasibilityActionCalculators = new ArrayList<>();
  // -------------------------------------------------------------------------


  // -------------------------------------------------------------------------
  private static final BasicInputCalculatorSetting FEAS_ACTION_JOBS_SETTING =
      new BasicInputCalculatorSetting("feas_action_jobs", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3);

  private static final BasicInputCalculatorSetting FEAS_ACTION_CHES_SETTING =
      new BasicInputCalculatorSetting("feas_action_ches", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3);

  /**
   * One setting validates every dispatch vector, both the jobs and the ches vectors.
   */
  private static final BasicInputCalculatorSetting FEAS_DISPATCH_SETTING =
      new BasicInputCalculatorSetting("feas_dispatch", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

  private static final BasicInputCalculatorSetting FEAS_PARK_SETTING =
      new BasicInputCalculatorSetting("feas_park", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

  private static final BasicInputCalculatorSetting FEAS_DEFER_SETTING =
      new BasicInputCalculatorSetting("feas_defer", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

  private static final BasicInputCalculatorSetting FEAS_KEEP_SETTING =
      new BasicInputCalculatorSetting("feas_keep", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);


  private static final Logger LOGGER = LogManager.getLogger(FeasibilityActionCompositeInputCalculator.class);
}
