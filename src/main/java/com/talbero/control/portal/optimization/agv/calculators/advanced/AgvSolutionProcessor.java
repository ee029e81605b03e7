/*
 * Turns the solver's output into control actions on the snapshot. processSolution picks each
 * solution calculator by name: the "che_action" and "job_action" vectors are only logged, while
 * the "job_che_action" matrix is decoded into actions. In that matrix, row i selects the move at
 * the moves' base index plus i, and column j selects the worker at the workers' base index plus j.
 * A positive cell is an index into the control action types. The "lJobs" and "lChes" scalars split
 * the rows and columns into pool and non-pool ranges, and these ranges decide which action names
 * count. Matching actions are collected and then added to the snapshot as assigned.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIlogSolutionCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Solution post process.
 *
 *
 */
public class AgvSolutionProcessor implements IAgvSolutionProcessor {


  /**
   * create the control actions in the snapshot from the solution calculators.
   *
   * @param inSnapshot
   */
  @Override
  public void processSolution(AhtProblemSnapshot inSnapshot) {
    // Calculators with any other name are skipped. Each of the three named ones is cast to
    // BasicIlogSolutionCalculator.
    for (IIlogSolutionCalculator calculator : inSnapshot.getSolutionCalculators()) {
      String calculatorName = calculator.getCalculatorName();
      if ("che_action".equals(calculatorName)) {
        processCheActions(inSnapshot, (BasicIlogSolutionCalculator)calculator);
      } else if ("job_action".equals(calculatorName)) {
        processJobActions(inSnapshot, (BasicIlogSolutionCalculator)calculator);
      } else if ("job_che_action".equals(calculatorName)) {
        processJobCheActions(inSnapshot, (BasicIlogSolutionCalculator)calculator);
      }
    }
  }

  /**
   * Process Job-to-Che assignments.
   *
   * @param inSnapshot
   * @param inCalculator
   */
  protected void processJobCheActions(AhtProblemSnapshot inSnapshot,
      BasicIlogSolutionCalculator inCalculator) {
    Collection<IAhtControlAction> dispatch = new ArrayList<IAhtControlAction>();
    // Rows below this count are the parking-pool rows: only a "Park" cell is accepted there, and
    // every other action needs i at or above it.
    int parkingPoolSize = ((BasicIntScalarCalculator)inSnapshot.findCalculator("lJobs"))
        .getDataAsIntScalar();
    // Columns below this count are the deferral-pool columns: only a "Defer" cell is accepted
    // there, and "Dispatch" and "Park" need j at or above it.
    int deferralPoolSize = ((BasicIntScalarCalculator)inSnapshot.findCalculator("lChes"))
        .getDataAsIntScalar();

    int[][] data = ((BasicIntMatrixCalculator)inCalculator.getDelegateCalculator())
        .getDataAsIntMatrix();
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[i].length; j++) {
        // A cell of zero means no action for that move and worker pair.
        if (data[i][j] > 0) {
          IAhtControlActionType type = inSnapshot.getAgvControlActionTypes()
              .getByIndex(data[i][j]);
          // Example with lJobs = 2 and lChes = 1: a Dispatch at [3][2] is dispatched, a Park at
          // [1][2] is parked, a Defer at [3][0] is only logged, and a Dispatch at [1][2] matches
          // no branch and is dropped.
          if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals(
              "Dispatch")
              && j >= deferralPoolSize && i >= parkingPoolSize) {
            addDispatchAction(inSnapshot, dispatch, i, j, type);
          } else if ((type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
              .equals("Keep")
              && i >= parkingPoolSize) {
            addKeepAction(inSnapshot, dispatch, i);
          } else if ((type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
              .equals("Cancel")
              && i >= parkingPoolSize) {
            addCancelAction(inSnapshot, dispatch, i);
          } else if ((type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
              .equals("Park")
              && j >= deferralPoolSize && i < parkingPoolSize) {
            addParkingAction(inSnapshot, dispatch, data, i, j, type);
          } else if ((type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
              .equals("Defer")
              && i >= parkingPoolSize && j < deferralPoolSize) {
            logDeferAction(inSnapshot, dispatch, data, i, j, type);
          }
        }
      }
    }
    // Actions reach the snapshot only after the whole matrix is scanned, in the order they were
    // found. Keep and Cancel cells may add an existing action once per matching cell.
    for (IAhtControlAction ctrlAction : dispatch) {
      inSnapshot.addAssignedControlAction(ctrlAction);
    }

  }

  /**
   * Log deferral assignments
   * 
   * @param inSnapshot
   * @param inDispatch
   * @param inData
   * @param inI
   * @param inJ
   * @param inType
   */
  protected void logDeferAction(AhtProblemSnapshot inSnapshot,
      Collection<IAhtControlAction> inDispatch, int[][] inData, int inI, int inJ,
      IAhtControlActionType inType) {
    // Builds an action from move row inI and worker column inJ only so it can be logged. It is not
    // added to inDispatch, so a deferral never becomes an assigned action.
    IAhtMove deferMove = inSnapshot.getMoves()
        .getByIndex(inSnapshot.getMoves().getBaseIndex() + inI);
    IAhtControlAction controlAction = new AhtControlAction(
        inSnapshot.getWorkers()
            .getByIndex(inSnapshot.getWorkers().getBaseIndex() + inJ), deferMove, inType);
    LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
        + controlAction.getMove().getNameKey() + "-"
        + controlAction.getControlActionType().getNameKey());
  }

  /**
   * Process parking actions
   * 
   * @param inSnapshot
   * @param inDispatch
   * @param inData
   * @param inI
   * @param inJ
   * @param inType
   */
  protected void addParkingAction(AhtProblemSnapshot inSnapshot,
      Collection<IAhtControlAction> inDispatch, int[][] inData, int inI, int inJ,
      IAhtControlActionType inType) {
    // Unlike the other handlers, a parking action is created here instead of being looked up. It
    // gets the "AGV_REPOSITION" job step model.
    IAhtMove parkingMove = inSnapshot.getMoves()
        .getByIndex(inSnapshot.getMoves().getBaseIndex() + inI);
    IAhtControlAction controlAction = new AhtControlAction(
        inSnapshot.getWorkers()
            .getByIndex(inSnapshot.getWorkers().getBaseIndex() + inJ), parkingMove, inType);
    controlAction.setJobStepModelContext(inSnapshot.getJobStepModels().findByNameKey(
        "AGV_REPOSITION"));
    // Look for other control actions to pair up
    if ("SecondCycle".equals(inType.getStructuredRepresentation().get(
        ControlActionTypeCategory.ORDER))) {
      // For a "SecondCycle" park, every row of worker column inJ is scanned. The first row holding
      // a Cancel type that also has an existing Cancel action for its move is linked to this park
      // in both directions, and the scan stops.
      for (int k = 0; k < inData.length; k++) {
        if (inData[k][inJ] > 0) {
          IAhtControlActionType relType = inSnapshot.getAgvControlActionTypes().getByIndex(
              inData[k][inJ]);
          if (relType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {
            Collection<String> filter = Arrays.asList("Cancel");
            IAhtControlAction relControlAction = null;
            // The lookup passes no worker. It matches on the move at row k and the "Cancel"
            // filter.
            relControlAction = inSnapshot.findActionWithInclusiveFilter(null,
                inSnapshot.getMoves().getByIndex(inSnapshot.getMoves().getBaseIndex() + k), filter);
            if (relControlAction != null) {
              LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
                  + controlAction.getMove().getNameKey() + "-"
                  + controlAction.getControlActionType().getNameKey());
              LOGGER.debug("CheJobAction2: " + relControlAction.getWorker().getNameKey() + "-"
                  + relControlAction.getMove().getNameKey() + "-"
                  + relControlAction.getControlActionType().getNameKey());
              controlAction.setRelatedAction(relControlAction);
              relControlAction.setRelatedAction(controlAction);
              break;
            }
          }
        }
      }
    }

    LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
        + controlAction.getMove().getNameKey() + "-"
        + controlAction.getControlActionType().getNameKey());
    // The new parking action is marked assigned here. Cancel actions are added as found, without
    // markAssigned.
    controlAction.markAssigned();
    inDispatch.add(controlAction);
  }

  /**
   * Process AGV 1st cycle move cancelation
   *
   * @param inSnapshot
   * @param inDispatch
   * @param inI
   */
  protected void addCancelAction(AhtProblemSnapshot inSnapshot,
      Collection<IAhtControlAction> inDispatch, int inI) {
    // Only the row's move is used. The matrix column does not pick which Cancel action is
    // returned.
    Collection<String> filter = Arrays.asList("Cancel");
    IAhtControlAction controlAction = null;
    controlAction = inSnapshot
        .findActionWithInclusiveFilter(
            null,
            inSnapshot.getMoves().getByIndex(inSnapshot.getMoves().getBaseIndex() + inI), filter);
    if (controlAction != null) {
      LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
          + controlAction.getMove().getNameKey() + "-"
          + controlAction.getControlActionType().getNameKey());
      // No action is added when the move has no matching Cancel action.
      inDispatch.add(controlAction);
    }
  }


  /**
     * Process Keep actions
     *
     * @param inSnapshot
     * @param inDispatch
     * @param inI
     */
    protected void addKeepAction(AhtProblemSnapshot inSnapshot,
        Collection<IAhtControlAction> inDispatch, int inI) {
      // Same lookup as for Cancel, but with the "Keep" filter. A found action is also marked
      // assigned.
      Collection<String> filter = Arrays.asList("Keep");
      IAhtControlAction controlAction = null;
      controlAction = inSnapshot
          .findActionWithInclusiveFilter(
              null,
              inSnapshot.getMoves().getByIndex(inSnapshot.getMoves().getBaseIndex() + inI), filter);
      if (controlAction != null) {
        controlAction.markAssigned();
        LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
            + controlAction.getMove().getNameKey() + "-"
            + controlAction.getControlActionType().getNameKey());
        inDispatch.add(controlAction);
      }
    }

  /**
   * Process Dispatch actions
   *
   * @param inSnapshot
   * @param inDispatch
   * @param inI
   * @param inJ
   * @param inType
   */
  protected void addDispatchAction(AhtProblemSnapshot inSnapshot,
      Collection<IAhtControlAction> inDispatch, int inI, int inJ, IAhtControlActionType inType) {
    IAhtControlAction controlAction = null;

    // The key is built from the worker at column inJ, the move at row inI and the cell's type. An
    // action is dispatched only if it already exists in the snapshot's control actions.
    controlAction = inSnapshot.getControlActions().getByKey(
        AhtControlAction.synthesizeKey(
            inSnapshot.getWorkers().getByIndex(
                inSnapshot.getWorkers().getBaseIndex() + inJ), inSnapshot.getMoves().getByIndex(
                inSnapshot.getMoves().getBaseIndex() + inI), inType));
    if (controlAction != null) {
      controlAction.markAssigned();
      LOGGER.debug("CheJobAction: " + controlAction.getWorker().getNameKey() + "-"
          + controlAction.getMove().getNameKey() + "-"
          + controlAction.getControlActionType().getNameKey());
      inDispatch.add(controlAction);
    }
  }

  /**
   * Process Job actions
   *
   * @param inSnapshot
   * @param inCalculator
   */
  protected void processJobActions(AhtProblemSnapshot inSnapshot,
      BasicIlogSolutionCalculator inCalculator) {
    // form message of solution
    int parkingPoolSize = ((BasicIntScalarCalculator)inSnapshot.findCalculator("lJobs"))
        .getDataAsIntScalar();
    // Each vector entry is logged next to the move at parkingPoolSize + i. An index with no move
    // prints an empty name.
    int[] data = ((BasicIntVectorCalculator)inCalculator.getDelegateCalculator()).getDataAsIntVector();
    StringBuilder s = new StringBuilder();
    s.append("Assigned " + inCalculator.getCalculatorName() + ": [");
    for (int i = 0; i < data.length; i++) {
      IAhtMove move = inSnapshot.getMoves().getByIndex(parkingPoolSize + i);
      s.append((move != null ? move.getNameKey() : "") + ": " + data[i] + ", ");
    }
    // The last comma is turned into the closing bracket. Example: for data {4, 7} the log reads
    // "Assigned job_action: [M1: 4, M2: 7] " with a trailing space. Empty data has no comma, so
    // "]" is appended instead.
    if (s.lastIndexOf(",") > -1) {
      s.replace(s.lastIndexOf(","), s.lastIndexOf(",") + 1, "]");
    } else {
      s.append("]");
    }
    LOGGER.info(s.toString());
  }

  /**
   * Process Che actions
   *
   * @param inSnapshot
   * @param inCalculator
   */
  protected void processCheActions(AhtProblemSnapshot inSnapshot,
      BasicIlogSolutionCalculator inCalculator) {
    // form message of solution
    int deferralPoolSize = ((BasicIntScalarCalculator)inSnapshot.findCalculator("lChes"))
        .getDataAsIntScalar();
    int[] data = ((BasicIntVectorCalculator)inCalculator.getDelegateCalculator()).getDataAsIntVector();
    StringBuilder s = new StringBuilder();
    s.append("Assigned " + inCalculator.getCalculatorName() + ": [");
    for (int i = 0; i < data.length; i++) {
      // Workers are read from deferralPoolSize + i, just as moves are offset by the "lJobs" count
      // in processJobActions.
      IAhtWorker worker = inSnapshot.getWorkers().getByIndex(deferralPoolSize + i);
      s.append((worker != null ? worker.getNameKey() : "") + ": " + data[i] + ", ");
    }
    if (s.lastIndexOf(",") > -1) {
      s.replace(s.lastIndexOf(","), s.lastIndexOf(",") + 1, "]");
    } else {
      s.append("]");
    }
    LOGGER.info(s.toString());
  }

  /**
   * Shared by all handlers. The action lines are written at debug level and the vector summaries
   * at info level.
   */
  private static final Logger LOGGER = LogManager
      .getLogger(AgvSolutionProcessor.class);

}
