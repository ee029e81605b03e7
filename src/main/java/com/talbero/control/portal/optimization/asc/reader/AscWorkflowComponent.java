/*
 * Fills the model with operation types and move workflows, then gives every model move a workflow.
 * The calls must run in order: createWorkflows looks up the operation types by name, and
 * assignWorkflows reads the workflow-to-predicate map that createWorkflows fills. The map keeps
 * insertion order, so the first workflow whose predicate accepts a move wins. A move that no
 * predicate accepts aborts the run with an IllegalStateException.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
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

/**
 * Adds the workflows to the model
 */
public class AscWorkflowComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        createOperationTypes();
        createWorkflows();
        assignWorkflows();
    }

    /**
     * These names are the keys that createWorkflows passes to getByKey, so renaming one here
     * requires the same change there.
     */
    protected void createOperationTypes() {
        IndexSet<IAscOperationType> operationTypes = getContext().getModel().getOperationTypes();
        operationTypes.add(new BasicAscOperationType("Laden", Collections.singletonList(CheJobStepStateEnum.LADENTOROW)));
        operationTypes.add(new BasicAscOperationType("Unladen", Collections.singletonList(CheJobStepStateEnum.EMPTYTOROW)));
        // TZWait stands for two states, waiting at the row either laden or empty.
        operationTypes.add(new BasicAscOperationType("TZWait", Arrays.asList(CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.EMPTYATROW)));
        operationTypes.add(new BasicAscOperationType("Idle", Collections.singletonList(CheJobStepStateEnum.IDLE)));
    }

    /**
     * Syntax:
     * operations into a workflow:  Add IAscOperationType objects
     * If we know the next operation will have a specific status (for example, Laden=LADENTOROW), then we should
     * add a key value pair to the Map
     */
    protected void createWorkflows() {
        IndexSet<IAscOperationType> operations = getContext().getModel().getOperationTypes();
        IAscOperationType unladen = operations.getByKey("Unladen");
        IAscOperationType laden = operations.getByKey("Laden");
        IAscOperationType tzwait = operations.getByKey("TZWait");
        IAscOperationType idle = operations.getByKey("Idle");

        // The outbound map and the shared map differ only in TZWait, which is LADENATROW for
        // outbound and EMPTYATROW for all other workflows.
        Map<IAscOperationType, CheJobStepStateEnum> outboundMap = new HashMap<>();
        outboundMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        outboundMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        outboundMap.put(idle, CheJobStepStateEnum.IDLE);
        outboundMap.put(tzwait, CheJobStepStateEnum.LADENATROW);
        Map<IAscOperationType, CheJobStepStateEnum> allOthersMap = new HashMap<>();
        allOthersMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        allOthersMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        allOthersMap.put(idle, CheJobStepStateEnum.IDLE);
        allOthersMap.put(tzwait, CheJobStepStateEnum.EMPTYATROW);

        // Inbound work waits at the row after the unladen leg and before the laden leg, and it
        // uses the map where TZWait means EMPTYATROW.
        IMoveWorkflow myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INBOUND.getName(), Arrays.asList(unladen, tzwait, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, IAscMove.INBOUND_PREDICATE);

        // Outbound work waits after the laden leg, which matches TZWait meaning LADENATROW in
        // outboundMap.
        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_OUTBOUND.getName(), Arrays.asList(unladen, laden, tzwait, idle), outboundMap);
        _workflowPredicates.put(myWorkflow, IAscMove.OUTBOUND_PREDICATE);

        // With an alwaysFalse predicate this workflow is added to the model but is never assigned
        // to any move. The same holds for workflow4, workflow5, workflow7 and workflow8.
        myWorkflow = new BasicMoveWorkflow("workflow3", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.<IAscMove>alwaysFalse());

        myWorkflow = new BasicMoveWorkflow("workflow4", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.<IAscMove>alwaysFalse());

        myWorkflow = new BasicMoveWorkflow("workflow5", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.<IAscMove>alwaysFalse());

        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INTRASTACK.getName(), Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, IAscMove.INTRASTACK_PREDICATE);

        myWorkflow = new BasicMoveWorkflow("workflow7", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.<IAscMove>alwaysFalse());

        myWorkflow = new BasicMoveWorkflow("workflow8", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.<IAscMove>alwaysFalse());

        // keySet follows insertion order, so the model receives all eight workflows in the order
        // they were created.
        getContext().getModel().getMoveWorkflows().addAll(_workflowPredicates.keySet());

    }


    protected void assignWorkflows() {
        IAscModel model = getContext().getModel();

        for (IAscMove move : model.getMoves()) {
            // Insertion order sets the priority: inbound is tested first, then outbound, then
            // intrastack, because the alwaysFalse workflows never match.
            for (Map.Entry<IMoveWorkflow, Predicate<IAscMove>> e : _workflowPredicates.entrySet()) {
                IMoveWorkflow workflow = e.getKey();
                Predicate<IAscMove> predicate = e.getValue();
                if (predicate.apply(move)) {
                    move.getMutator().setMoveWorkflow(workflow);
                    break;
                }
            }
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
     * Filled by createWorkflows and read by assignWorkflows. Its iteration order decides which
     * predicate is tried first.
     */
    protected final LinkedHashMap<IMoveWorkflow, Predicate<IAscMove>> _workflowPredicates = new LinkedHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(AscWorkflowComponent.class);
}
