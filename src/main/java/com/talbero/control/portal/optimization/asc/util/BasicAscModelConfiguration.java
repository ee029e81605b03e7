/*
 * Supplies one fixed ASC model configuration: transfer types, operation types, move workflows,
 * move categories, a minimum operational distance and kinematic constants. Each IndexSet is built
 * on the first call to its getter, cached in a field and returned as is after that. Workflows are
 * built from the operation types, and each one is registered with a predicate in an
 * insertion-ordered map. assignWorkflow walks that map and gives a move the first workflow whose
 * predicate accepts it. Kinematic constants are computed per call from the stowage block's tier
 * count and the worker's home waypoint.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.BaseAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A basic implementation provider for {@code IAscModelConfiguration}.
 *
 */
public class BasicAscModelConfiguration extends BaseAscConfigurationProvider implements IAscModelConfiguration {


    @Override
    public IndexSet<ITransferType> getTransferTypes() {
        // Built only on the first call and reused afterwards; the seven names are added in this
        // order, which fixes their order in the set.
        if (_transferTypes == null) {
            _transferTypes = new IndexSet<ITransferType>(1);
            _transferTypes.add(new BasicTransferType("Void"));
            _transferTypes.add(new BasicTransferType("SyncHard"));
            _transferTypes.add(new BasicTransferType("AsyncPutHard"));
            _transferTypes.add(new BasicTransferType("AsyncFetchHard"));
            _transferTypes.add(new BasicTransferType("SyncSoft"));
            _transferTypes.add(new BasicTransferType("AsyncFetchSoft"));
            _transferTypes.add(new BasicTransferType("AsyncPutSoft"));
        }
        return _transferTypes;
    }

    
    @Override
    public IndexSet<IAscOperationType> getOperationTypes() {
        if (_operationTypes == null) {
            _operationTypes = new IndexSet<IAscOperationType>(1);
            // Each operation type lists the CHE job step states it covers; TZWait is the only one
            // that covers two states, the laden and the empty at-row states.
            _operationTypes.add(new BasicAscOperationType("Laden", Lists.newArrayList(CheJobStepStateEnum.LADENTOROW))
            );
            _operationTypes.add(new BasicAscOperationType("Unladen", Lists.newArrayList(CheJobStepStateEnum.EMPTYTOROW))
            );
            _operationTypes.add(new BasicAscOperationType("TZWait", Lists.newArrayList(CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.EMPTYATROW))
            );
            _operationTypes.add(new BasicAscOperationType("Idle", Lists.newArrayList(CheJobStepStateEnum.IDLE)));
        }

        return _operationTypes;
    }


    @Override
    public IndexSet<IMoveWorkflow> getWorkflows() {
        // The first call also fills _workflowPredicates as a side effect of createWorkflows; later
        // calls return the cached set.
        if (_workflows == null) {
            _workflows = createWorkflows();
        }
        return _workflows;
    }


    @Override
    public void assignWorkflow(IAscMove inAscMove) {

        // force an eager load of workflows
        getWorkflows();

        // Entries come back in insertion order, so the first match wins: inbound is tested first,
        // then outbound, then intrastack, while the alwaysFalse entries never match.
        for (Map.Entry<IMoveWorkflow, Predicate> e : _workflowPredicates.entrySet()) {
            IMoveWorkflow workflow = e.getKey();
            Predicate predicate = e.getValue();
            if (predicate.apply(inAscMove)) {
                inAscMove.getMutator().setMoveWorkflow(workflow);
                return;
            }
        }
        // Reached when no registered predicate accepts the move, so every move must match inbound,
        // outbound or intrastack.
        throw new IllegalStateException("cannot locate workflow for move: " + inAscMove);
    }


    public IndexSet<IMoveWorkflow> createWorkflows() {
        IndexSet<IAscOperationType> operations = getOperationTypes();

        // These keys must match the names given in getOperationTypes exactly, such as "Unladen",
        // for the lookups to find them.
        IAscOperationType unladen = operations.getByKey("Unladen");
        IAscOperationType laden = operations.getByKey("Laden");
        IAscOperationType tzwait = operations.getByKey("TZWait");
        IAscOperationType idle = operations.getByKey("Idle");


        // The outbound map differs from allOthersMap only in the state for TZWait: outbound uses
        // LADENATROW and the others use EMPTYATROW.
        Map<IAscOperationType, CheJobStepStateEnum> outboundMap = new HashMap<IAscOperationType, CheJobStepStateEnum>();
        outboundMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        outboundMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        outboundMap.put(idle, CheJobStepStateEnum.IDLE);
        outboundMap.put(tzwait, CheJobStepStateEnum.LADENATROW);

        Map<IAscOperationType, CheJobStepStateEnum> allOthersMap = new HashMap<IAscOperationType, CheJobStepStateEnum>();
        allOthersMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        allOthersMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        allOthersMap.put(idle, CheJobStepStateEnum.IDLE);
        allOthersMap.put(tzwait, CheJobStepStateEnum.EMPTYATROW);

        IndexSet<IMoveWorkflow> workflows = new IndexSet<IMoveWorkflow>(1);
        IMoveWorkflow myWorkflow;
        // The inbound order puts TZWait before the laden step, while the outbound order puts it
        // after the laden step.
        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INBOUND.getName(), Arrays.asList(unladen, tzwait, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, IAscMove.INBOUND_PREDICATE);
        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_OUTBOUND.getName(), Arrays.asList(unladen, laden, tzwait, idle), outboundMap);
        _workflowPredicates.put(myWorkflow, IAscMove.OUTBOUND_PREDICATE);
        // workflow3, 4, 5, 7 and 8 get alwaysFalse, so assignWorkflow never picks them, but they
        // are still part of the returned workflow set.
        myWorkflow = new BasicMoveWorkflow("workflow3", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.alwaysFalse());
        myWorkflow = new BasicMoveWorkflow("workflow4", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.alwaysFalse());
        myWorkflow = new BasicMoveWorkflow("workflow5", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.alwaysFalse());
        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INTRASTACK.getName(), Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, IAscMove.INTRASTACK_PREDICATE);
        myWorkflow = new BasicMoveWorkflow("workflow7", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.alwaysFalse());
        myWorkflow = new BasicMoveWorkflow("workflow8", Arrays.asList(unladen, laden, idle), allOthersMap);
        _workflowPredicates.put(myWorkflow, Predicates.alwaysFalse());

        // The set is filled from the LinkedHashMap's keys, so its order follows the registration
        // order above.
        workflows.addAll(_workflowPredicates.keySet());
        return workflows;
    }

    @Override
    public IndexSet<IAscMoveCategory> getMoveCategories() {
        if (_moveCategories == null) {
            _moveCategories = createMoveCategories();
        }
        return _moveCategories;
    }


    IndexSet<IAscMoveCategory> createMoveCategories() {
        IndexSet<IAscMoveCategory> moveCategories = new IndexSet<IAscMoveCategory>(1);
        // Eight categories are added in this fixed order.
        moveCategories.add(new BasicAscMoveCategory("Discharge"));
        moveCategories.add(new BasicAscMoveCategory("Load"));
        moveCategories.add(new BasicAscMoveCategory("Preposition"));
        moveCategories.add(new BasicAscMoveCategory("Receival"));
        moveCategories.add(new BasicAscMoveCategory("Delivery"));
        moveCategories.add(new BasicAscMoveCategory("Housekeeping"));
        moveCategories.add(new BasicAscMoveCategory("Rehandle"));
        moveCategories.add(new BasicAscMoveCategory("Yard"));
        // Each category is registered with an alwaysTrue predicate.
        for (IAscMoveCategory c : moveCategories) {
            _categoryPredicates.put(c, Predicates.alwaysTrue());
        }
        return moveCategories;
    }


    @Override
    public double getMinimumOperationalDistance() {
        // Fixed value that is the same for every caller and does not depend on the worker or the
        // layout.
        return 24.384;
    }


    @Override
    public IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout) {
    	
    	IAscBlock stowageBlock = inLayout.getStowageBlock();		
		int maxTierIndex = stowageBlock.getLastTierIndex();		
		// The height in feet is the last tier index times 8.5 plus 9.0, then it is converted at
		// 30.48 cm per foot; for example, last tier index 4 gives 4 × 8.5 + 9.0 = 43 ft, which is
		// 1310.64 cm.
		double heightFeet = maxTierIndex * 8.5 + 9.0;
		double spreaderHeightCm = heightFeet * 30.48;
		
		// pick constants based on the tz block association
    	IAscKinematicConstants constants;
    	// The constant is the receiver of equals, so a null association does not throw and falls
    	// into the first branch, as does any value other than COLHIGH or COLLOW.
    	TZBlockAssociationEnum tzAssociation = inWorker.getHomeWaypoint().getCoordinates().getTzAssociation();
    	if (!TZBlockAssociationEnum.COLHIGH.equals(tzAssociation) &&
    			!TZBlockAssociationEnum.COLLOW.equals(tzAssociation)) { 
    		// home waypoint not in a COLHIGH/COLLOW zone
    		constants = new BasicAscKinematicConstants(4.25, 4.25,  4.25, 4.25,  1.0, 1.0,  0.67, 0.67,  spreaderHeightCm, null);
    	} else {
    		// home waypoint in a COLHIGH/COLLOW zone
    		constants = new BasicAscKinematicConstants(2.5, 2.5,  2.5, 2.5,  1.5, 1.5,  0.67, 0.67,  spreaderHeightCm, null);
    	}
		return constants;
		
	}

    /**
     * Returns the live map rather than a copy, so changes made by a caller change which workflow
     * assignWorkflow picks.
     */
    public LinkedHashMap<IMoveWorkflow, Predicate> getWorkflowPredicates() { return _workflowPredicates; }
    /**
     * Filled by createWorkflows; its insertion order sets the order in which assignWorkflow tests
     * the predicates.
     */
    private final LinkedHashMap<IMoveWorkflow, Predicate> _workflowPredicates = new LinkedHashMap<IMoveWorkflow, Predicate>();
    /**
     * Filled by createMoveCategories with one alwaysTrue predicate per category.
     */
    private final LinkedHashMap<IAscMoveCategory, Predicate> _categoryPredicates = new LinkedHashMap<IAscMoveCategory, Predicate>();
    /**
     * Null until getMoveCategories first builds it.
     */
    private IndexSet<IAscMoveCategory> _moveCategories;
    /**
     * Null until getWorkflows first builds it through createWorkflows.
     */
    private IndexSet<IMoveWorkflow> _workflows;
    /**
     * Null until getTransferTypes first builds it.
     */
    private IndexSet<ITransferType> _transferTypes;
    /**
     * Null until getOperationTypes first builds it; createWorkflows also reads it through that
     * getter.
     */
    private IndexSet<IAscOperationType> _operationTypes;

}
