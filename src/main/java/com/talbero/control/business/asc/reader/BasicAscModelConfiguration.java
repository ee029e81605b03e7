/*
 * Supplies a fixed configuration for an ASC planning model: named transfer types, operation types
 * tied to CHE job step states, three move workflows each paired with the predicate that selects
 * its moves, eight move categories, and crane kinematic constants. Each set is built lazily on
 * first request and then reused, while kinematic constants are made afresh on every call.
 * Workflows are built from the operation types, fetched by name, so the names used in
 * createWorkflows must match those given in getOperationTypes exactly. The workflow predicate map
 * stays empty until getWorkflows or createWorkflows has run, because only createWorkflows fills
 * it.
 */
package com.talbero.control.business.asc.reader;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicAscModelConfiguration extends BaseAscConfigurationProvider implements IAscModelConfiguration {

    @Override
    public IndexSet<ITransferType> getTransferTypes() {
        // Built on the first call only; later calls return the same set with these seven names.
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
            // Each operation type lists the job step states it covers; TZWait is the only one
            // covering two, the laden and empty at-row states.
            _operationTypes.add(new BasicAscOperationType("Laden", Lists.newArrayList(CheJobStepStateEnum.LADENTOROW)));
            _operationTypes.add(new BasicAscOperationType("Unladen", Lists.newArrayList(CheJobStepStateEnum.EMPTYTOROW)));
            _operationTypes.add(new BasicAscOperationType("TZWait", Lists.newArrayList(CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.EMPTYATROW)));
            _operationTypes.add(new BasicAscOperationType("Idle", Lists.newArrayList(CheJobStepStateEnum.IDLE)));
            }

        return _operationTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSet<IMoveWorkflow> getWorkflows() {
        // Delegates to createWorkflows once; afterwards the cached set is returned.
        if (_workflows == null) {
            _workflows = createWorkflows();
        }
        return _workflows;
    }

    /**
     * Create the workflows.
     *
     * @return   the workflows
     */
    public IndexSet<IMoveWorkflow> createWorkflows()  {

        // Calling the getter here ensures the operation types exist even if no caller has asked
        // for them yet.
        IndexSet<IAscOperationType> operations = getOperationTypes();
        IAscOperationType unladen = operations.getByKey("Unladen");
        IAscOperationType laden = operations.getByKey("Laden");
        IAscOperationType tzwait = operations.getByKey("TZWait");
        IAscOperationType idle = operations.getByKey("Idle");
        // Instruction state per operation type for outbound moves
        Map<IAscOperationType, CheJobStepStateEnum> outboundMap = new HashMap<IAscOperationType, CheJobStepStateEnum>();
        outboundMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        outboundMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        outboundMap.put(idle, CheJobStepStateEnum.IDLE);
        // In both maps TZWait maps to an at-row state; here it is the laden one.
        outboundMap.put(tzwait, CheJobStepStateEnum.LADENATROW);

        // Instruction state per operation type for inbound and intrastack moves
        Map<IAscOperationType, CheJobStepStateEnum> allOthersMap = new HashMap<IAscOperationType, CheJobStepStateEnum>();
        allOthersMap.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        allOthersMap.put(laden, CheJobStepStateEnum.LADENTOROW);
        allOthersMap.put(idle, CheJobStepStateEnum.IDLE);
        // This map differs from the outbound one only in this entry, where TZWait maps to
        // EMPTYATROW instead of LADENATROW.
        allOthersMap.put(tzwait, CheJobStepStateEnum.EMPTYATROW);

        IndexSet<IMoveWorkflow> workflows = new IndexSet<IMoveWorkflow>(1);

        // Inbound lists TZ wait before the laden step, outbound lists it after the laden step, and
        // intrastack has no TZ wait step at all.
        IMoveWorkflow myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INBOUND.getName(),
                Arrays.asList(unladen, tzwait, laden, idle),
                allOthersMap);
        // Each workflow is paired with its move predicate; the map keeps insertion order, so
        // inbound, outbound and intrastack come out in that order.
        _workflowPredicates.put(myWorkflow, IAscMove.INBOUND_PREDICATE);

        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_OUTBOUND.getName(),
                Arrays.asList(unladen, laden, tzwait, idle),
                outboundMap);
        _workflowPredicates.put(myWorkflow, IAscMove.OUTBOUND_PREDICATE);

        myWorkflow = new BasicMoveWorkflow(CheInstructionTypeEnum.ASC_INTRASTACK.getName(),
                Arrays.asList(unladen, laden, idle),
                allOthersMap);
        _workflowPredicates.put(myWorkflow, IAscMove.INTRASTACK_PREDICATE);

        // The returned set takes its workflows from the predicate map's keys, so it holds them in
        // that same insertion order.
        workflows.addAll(_workflowPredicates.keySet());
        return workflows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSet<IAscMoveCategory> getMoveCategories() {
        // Built once through createMoveCategories and then reused.
        if (_moveCategories == null) {
            _moveCategories = createMoveCategories();
        }
        return _moveCategories;
    }

    IndexSet<IAscMoveCategory> createMoveCategories() {
        IndexSet<IAscMoveCategory> moveCategories = new IndexSet<IAscMoveCategory>(1);
        moveCategories.add(new BasicAscMoveCategory("Discharge"));
        moveCategories.add(new BasicAscMoveCategory("Load"));
        moveCategories.add(new BasicAscMoveCategory("Preposition"));
        moveCategories.add(new BasicAscMoveCategory("Receival"));
        moveCategories.add(new BasicAscMoveCategory("Delivery"));
        moveCategories.add(new BasicAscMoveCategory("Housekeeping"));
        moveCategories.add(new BasicAscMoveCategory("Rehandle"));
        moveCategories.add(new BasicAscMoveCategory("Yard"));

        // Every category accepts every move.
        for (IAscMoveCategory c : moveCategories) {
            // The predicates are stored in _categoryPredicates, which is filled only here, when
            // the categories are first created.
            _categoryPredicates.put(c, Predicates.<IAscMove>alwaysTrue());
        }
        return moveCategories;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout) {
        // Unlike the configuration sets, these constants are not cached and are rebuilt on every
        // call.
        IAscBlock stowageBlock = inLayout.getStowageBlock();
        // The stowage block's last tier index is the only layout value used; it sets the spreader
        // height.
        int maxTierIndex = stowageBlock.getLastTierIndex();

        // We assume these two parameters.
        double heightFeet = maxTierIndex * 8.5 + 9;
        // 30.48 converts feet to centimetres; for a last tier index of 5 the height is 5 × 8.5 + 9
        // = 51.5 feet, which gives 1569.72 cm.
        double spreaderHeightCm = heightFeet * 30.48;


        // Workers without a home waypoint and side loading cranes share the slower constants.
        IAscKinematicConstants constants;
        // The home waypoint test comes first, so a worker without one takes this branch whether or
        // not it is a side loading crane.
        if (inWorker.getHomeWaypoint() == null) {
            constants = new BasicAscKinematicConstants(
                    2.5, 2.5,   // x/y travel speed
                    2.5, 2.5,   //x/y acceleration
                    1.5, 1.5,   // TP/TD speed
                    0.67, 0.67, // TP/TD acceleration
                    spreaderHeightCm, null);
        } else if (inWorker.isSideLoadingCrane()) {
            constants = new BasicAscKinematicConstants(
                    2.5, 2.5,   // x/y travel speed
                    2.5, 2.5,   //x/y acceleration
                    1.5, 1.5,   // TP/TD speed
                    0.67, 0.67, // TP/TD acceleration
                    spreaderHeightCm, null);
        } else {
            // These cranes have faster x/y travel and acceleration (4.25 against 2.5) but a slower
            // TP/TD speed (1.0 against 1.5), while TP/TD acceleration, spreader height and the
            // null last argument are the same in all three branches.
            constants = new BasicAscKinematicConstants(
                    4.25, 4.25,     // x/y travel speed
                    4.25, 4.25,     //x/y acceleration
                    1.0, 1.0,       // TP/TD speed
                    0.67, 0.67,     // TP/TD acceleration
                    spreaderHeightCm, null);
        }

        return constants;
    }

    @Override
    public LinkedHashMap<IMoveWorkflow, Predicate> getWorkflowPredicates() {
        // Returns the live map rather than a copy, so any change a caller makes alters this
        // configuration.
        return _workflowPredicates;
    }

    /**
     * These four sets stay null until their getter first runs and builds them.
     */
    private IndexSet<ITransferType> _transferTypes;
    private IndexSet<IAscOperationType> _operationTypes;
    private IndexSet<IMoveWorkflow> _workflows;
    private IndexSet<IAscMoveCategory> _moveCategories;
    /**
     * Insertion-ordered so that workflows come out in the order createWorkflows adds them.
     */
    private final LinkedHashMap<IMoveWorkflow, Predicate> _workflowPredicates = new LinkedHashMap<IMoveWorkflow, Predicate>();
    /**
     * Holds an alwaysTrue predicate for each move category, filled the first time the categories
     * are created.
     */
    private final LinkedHashMap<IAscMoveCategory, Predicate> _categoryPredicates = new LinkedHashMap<IAscMoveCategory, Predicate>();

}
