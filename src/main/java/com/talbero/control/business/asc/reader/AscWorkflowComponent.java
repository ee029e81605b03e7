/*
 * Sets up how moves are split into crane operations. Four operation types are added to the model,
 * and three workflows are built, each giving an order of operations and a map from each operation
 * to a job step state. Each workflow is stored with the move predicate that selects it, and then
 * each move is given the first workflow whose predicate matches. doRun's order is required:
 * workflows look up the operation types by key, and assignment reads the predicate map filled
 * while creating workflows.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AscWorkflowComponent extends AbstractAscModelReaderComponent {

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    createOperationTypes();
    createWorkflows();
    assignWorkflows();
  }

  protected void createOperationTypes() {
    IndexSet<IAscOperationType> operationTypes  = getContext().getModel().getOperationTypes();
    // createWorkflows fetches these with getByKey using the same strings, so a renamed key here
    // must change there too.
    operationTypes.add(new BasicAscOperationType(
        "Laden", Collections.singletonList(CheJobStepStateEnum.LADENTOROW)));
    operationTypes.add(new BasicAscOperationType(
        "Unladen", Collections.singletonList(CheJobStepStateEnum.EMPTYTOROW)));
    // TZWait covers two step states; each workflow's map picks one of them, laden at row for
    // outbound and empty at row otherwise.
    operationTypes.add(new BasicAscOperationType(
        "TZWait", Arrays.asList(CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.EMPTYATROW)));
    operationTypes.add(new BasicAscOperationType(
        "Idle", Collections.singletonList(CheJobStepStateEnum.IDLE)));
  }

  protected void createWorkflows() {
    IndexSet<IAscOperationType> operations = getContext().getModel().getOperationTypes();
    IAscOperationType unladen = operations.getByKey("Unladen");
    IAscOperationType laden = operations.getByKey("Laden");
    IAscOperationType tzwait = operations.getByKey("TZWait");
    IAscOperationType idle = operations.getByKey("Idle");

    // outbound waits at the row laden
    Map<IAscOperationType, CheJobStepStateEnum> outboundMap = new HashMap<>();
    outboundMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
    outboundMap.put(laden, CheJobStepStateEnum.LADENTOROW);
    outboundMap.put(idle, CheJobStepStateEnum.IDLE);
    outboundMap.put(tzwait, CheJobStepStateEnum.LADENATROW);

    // others
    Map<IAscOperationType, CheJobStepStateEnum> allOthersMap = new HashMap<>();
    allOthersMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
    allOthersMap.put(laden, CheJobStepStateEnum.LADENTOROW);
    allOthersMap.put(idle, CheJobStepStateEnum.IDLE);
    // Inbound and intrastack share this map; intrastack's operation list has no tzwait, so that
    // entry only matters for inbound.
    allOthersMap.put(tzwait, CheJobStepStateEnum.EMPTYATROW);

    IMoveWorkflow myWorkflow;

    // inbound has empty transfer -> tzwait -> loaded transfer
    myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INBOUND.getName(),
        Arrays.asList(unladen, tzwait, laden, idle), allOthersMap);
    // Insertion order sets priority: a move matching several predicates gets inbound before
    // outbound before intrastack.
    _workflowPredicates.put(myWorkflow, IAscMove.INBOUND_PREDICATE);

    // outbound has empty transfer -> loaded transfer -> tzwait
    myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_OUTBOUND.getName(),
        Arrays.asList(unladen, laden, tzwait, idle), outboundMap);
    _workflowPredicates.put(myWorkflow, IAscMove.OUTBOUND_PREDICATE);

    // intrastack
    myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INTRASTACK.getName(),
        Arrays.asList(unladen, laden, idle), allOthersMap);
    _workflowPredicates.put(myWorkflow, IAscMove.INTRASTACK_PREDICATE);

    // Only the workflows registered in the predicate map are added to the model, so the model and
    // the assignment loop use the same set.
    getContext().getModel().getMoveWorkflows().addAll(_workflowPredicates.keySet());
  }

  protected void assignWorkflows() {
    IAscModel model = getContext().getModel();

    // loop through each move, and assign the first workflow (in insertion order) whose predicate matches.
    for (IAscMove move : model.getMoves()) {
      for (Map.Entry<IMoveWorkflow, Predicate<IAscMove>> e : _workflowPredicates.entrySet()) {
        IMoveWorkflow workflow = e.getKey();
        Predicate<IAscMove> predicate = e.getValue();
        if (predicate.apply(move)) {
          move.getMutator().setMoveWorkflow(workflow);
          break;
        }
      }
      // The first move with no match aborts the run; moves already processed keep the workflows
      // assigned to them. A workflow already set on the move before this loop would also pass this
      // check.
      if (move.getMoveWorkflow() == null) {
        throw new IllegalStateException("cannot locate workflow for move: " + move);
      }
    }

  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Shared by createWorkflows, which fills it, and assignWorkflows, which reads it in insertion
   * order to pick the first matching workflow.
   */
  protected final LinkedHashMap<IMoveWorkflow, Predicate<IAscMove>> _workflowPredicates = new LinkedHashMap<>();
  private static final Logger LOGGER = Logger.getLogger(AscWorkflowComponent.class);

}
