package com.talbero.control.business.asc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.candidate.BasicCandidateMoveCollection;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.asc.reader.AscModelReaderContext;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.ICandidateMoveFactory;
import com.talbero.control.portal.optimization.asc.calculators.AscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.BasicImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.BasicTimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedSocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.SingleCraneImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base for data providers that load an ASC problem snapshot. Subclasses supply the loading and the
 * original model. The provider is also its own candidate move factory.
 */
public abstract class AbstractAscDataProvider extends AbstractDataProvider
    implements ICandidateMoveFactory {

    public void initialize() {
        // The solver's solve context must be an AscSchedulerSolveContext, or this cast throws
        // ClassCastException.
        AscSchedulerSolveContext solveContext = (AscSchedulerSolveContext) getProblemSolver().getSolveContext();
        IAscConfigurationProvider configProvder = getConfigProvder();
        initialize(configProvder, solveContext);
    }

    /**
     * Initializes the snapshot given the specified configuration provider and
     * the solveContext.
     *
     * @param inConfigProvider
     *            the configuration provider to use for initialization. If you
     *            set the configuration provider to a fixed value other than
     *            what is returned by #getConfigProvder, then the configuration
     *            returned by #getConfigProvder will not be used in this
     *            invocation.
     *
     * @param inContext
     *            the solve context associated with this invocation
     */
    public void initialize(IAscConfigurationProvider inConfigProvider,
                           AscSchedulerSolveContext inContext) {
        Preconditions.checkNotNull(inConfigProvider);
        Preconditions.checkNotNull(inContext);
        // The snapshot is stored before it is posted, so any listener reached through postEvent
        // can already read it through getProblemSnapshot.
        _snapshot = loadProblemSnapshot(inConfigProvider, inContext);

        /*
            the problem solver may be null here
         */
        if (getProblemSolver() != null) {
            // Only the two-argument initialize may run without a problem solver. The no-argument
            // form dereferences the solver and fails without one.
            getProblemSolver().postEvent(_snapshot);
        }
    }

    /**
     * Gets the config provder associated with the current problem solver
     * @return the config provder associated with the current problem solver
     * @see com.talbero.external.optimization.AbstractDataProvider#getProblemSolver()
     */
    public IAscConfigurationProvider getConfigProvder() {
        return (IAscConfigurationProvider) getProblemSolver()
            .getConfigurationProvider();
    }

    /**
     * Gets the loaded asc problem snapshot.
     *
     * @return the loaded asc problem snapshot.
     */
    public final IAscProblemSnapshot getProblemSnapshot() {
        // This throws until initialize has assigned the snapshot, and it also throws if
        // loadProblemSnapshot returned null.
        if (_snapshot == null) {
            throw new IllegalStateException("snapshot is not available until" +
                " after loadProblemSnapshot() has been called");
        }
        return _snapshot;
    }

    /**
     * Loads a problem snapshot.
     *
     * @param inConfigProvider
     *            the config provider to use when loading the snapshot
     *
     * @param inContext
     *            the solve context to use when loading the snapshot
     *
     * @return the loaded asc problem snapshot.
     */
    public abstract IAscProblemSnapshot loadProblemSnapshot(
        IAscConfigurationProvider inConfigProvider,
        AscSchedulerSolveContext inContext);

    /**
     * Gets the model that was originally created for pre-solve
     * processing. Once present, this value does not change over the lifetime of
     * the data provider.
     *
     * @return the model
     */
    public abstract IAscModel getOriginalModel();

    /**
     * Gets the model reader context.
     * 
     * @return the model reader context
     */
    public abstract IAscModelReaderContext getAscModelReaderContext();

    /**
     * Gets the original snapshot that was created by the data provider.
     *
     * @return the current original snapshot
     */
    public abstract IAscProblemSnapshot getOriginalSnapshot();

    /**
     * Modifies the current move workflows based on any ongoing moves that may
     * exist.
     */
    protected static void modifyWorkflowsForOngoingJobs(IAscModel inModel) {
        // The order matters: the workflow and category must exist in the model before
        // modifyOngoingMoves assigns them to each in-progress move.
        IMoveWorkflow ongoingWorkflow = createOngoingWorkflowIfRequired(inModel);
        IAscMoveCategory ongoingCategory = createOngoingMoveCategoryIfRequired(inModel);
        modifyOngoingMoves(inModel, ongoingWorkflow, ongoingCategory);
    }

    protected static IMoveWorkflow createOngoingWorkflowIfRequired(IAscModel inModel) {
        IMoveWorkflow ongoingWorkflow;
        // An existing "Ongoing" workflow is reused, so repeated calls on one model never add a
        // second one.
        ongoingWorkflow = inModel.getMoveWorkflows().getByKey("Ongoing");
        /*
            Create the workflow if needed
         */
        if (ongoingWorkflow == null) {
            final IAscOperationType laden = inModel.getOperationTypes().getByKey("Laden");
            final IAscOperationType idle = inModel.getOperationTypes().getByKey("Idle");

            Map<IAscOperationType, CheJobStepStateEnum> jobStepStateEnumMap = new HashMap<IAscOperationType, CheJobStepStateEnum>();
            jobStepStateEnumMap.put(laden, CheJobStepStateEnum.LADENTOROW);
            jobStepStateEnumMap.put(idle, CheJobStepStateEnum.IDLE);

            // The operation order Laden then Idle matches the two steps modifyOngoingMoves builds
            // for each ongoing move.
            ongoingWorkflow = new BasicMoveWorkflow(
                "Ongoing",
                Arrays.asList(laden, idle), jobStepStateEnumMap);
            inModel.getMoveWorkflows().add(ongoingWorkflow);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("added workflow: " + ongoingWorkflow);
            }
        }
        return ongoingWorkflow;
    }

    protected static IAscMoveCategory createOngoingMoveCategoryIfRequired(IAscModel inModel) {
        // As with the workflow, an existing "Ongoing" category is reused, so the model never holds
        // two.
        IAscMoveCategory ongoingCategory = inModel.getMoveCategories()
            .findByNameKey("Ongoing");
        if (ongoingCategory == null) {
            IAscMoveCategory moveCategory = new BasicAscMoveCategory("Ongoing");
            inModel.getMoveCategories().add(moveCategory);
            ongoingCategory = moveCategory;
        }
        return ongoingCategory;
    }

    protected static void modifyOngoingMoves(IAscModel inModel,
                                             IMoveWorkflow inWorkflow,
                                             IAscMoveCategory inOngoingCategory) {
        final IAscOperationType laden = inModel.getOperationTypes().getByKey("Laden");
        final IAscOperationType idle = inModel.getOperationTypes().getByKey("Idle");
        Date snapshotTime = inModel.getSnapshotTime();

        for (IAscMove move : inModel.getMoves()) {
            // Only in-progress moves are rewritten. All other moves keep their workflow, category
            // and steps.
            if (move.isMoveInProgress()) {
                List<IAscMoveStep> oldMoveSteps = move.getMoveSteps();
                Date endTime = move.getEndTime();

                // if the expected end time of the move is already in the past, use the snapshot time instead
                if (endTime.before(snapshotTime)) {
                    // The end time is clamped so the laden step never ends before it starts.
                    // Example: an end of 10:05 with a snapshot at 10:10 gives a laden step from
                    // 10:10 to 10:10, which has zero length.
                    endTime = snapshotTime;
                }

                // remove all old move steps
                IndexSet<IAscMoveStep> moveStepIndexSet = inModel.getMoveSteps();
                // The old steps are removed from the model's step index before the replacements
                // are added, so the index never holds steps the move no longer owns.
                for (IAscMoveStep moveStep : oldMoveSteps) {
                    moveStepIndexSet.remove(moveStep);
                }

                // update move workflow and category
                move.getMutator().setMoveWorkflow(inWorkflow);
                move.getMutator().setMoveCategory(inOngoingCategory);

                // create new move steps to represent the ongoing job
                List<IAscMoveStep> myMoveSteps = new LinkedList<IAscMoveStep>();

                // LADEN step
                String moveStepName = "ongoing move step " + move.getGkey() + " operation " + laden.getNameKey();
                BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepName, moveStepName);

                moveStep.setMoveAndOperationType(move, laden);
                moveStep.setStartTime(inModel.getSnapshotTime());
                moveStep.setEndTime(endTime);
                myMoveSteps.add(moveStep);
                moveStepIndexSet.add(moveStep);

                // IDLE step
                String idleMoveStepName = "ongoing move step " + move.getGkey() + " operation " + idle.getNameKey();
                BasicAscMoveStep idleMoveStep = new BasicAscMoveStep(idleMoveStepName, idleMoveStepName);
                idleMoveStep.setMoveAndOperationType(move, idle);
                // The idle step has zero length at the end time, which marks the instant the
                // worker becomes free.
                idleMoveStep.setStartTime(endTime);
                idleMoveStep.setEndTime(endTime);
                myMoveSteps.add(idleMoveStep);
                moveStepIndexSet.add(idleMoveStep);

                // set move steps and update assigned worker
                move.getMutator().setMoveSteps(myMoveSteps);
                // An in-progress move must have an assigned worker, otherwise this throws
                // NullPointerException. The worker's state is set to match the laden step just
                // created.
                move.getAssignedWorker().getMutator().setJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("modified workflow for ongoing move (gkey=" + move.getMoveGkey() + "): " + inOngoingCategory);
                }
            }
        }
    }

    /**
     * Creates all the calculators required by the imminent dispatch scheduler.
     *
     * @param inModel
     *            the ASC problem snapshot model
     *
     * @param inConfigProvider
     *            the config provider.
     *
     * @return the calculators collection which contains all required
     *         calculators.
     */
    public static IAscCalculators createDefaultImminentDispatchCalculators(IAscModel inModel,
        IAscConfigurationProvider inConfigProvider) {

        CodeTimer codeTimer = new CodeTimer(LOGGER, Level.DEBUG);
        IAscCalculators myCalculators = new BasicAscCalculators();
        // Exactly two workers select the two-crane collision calculator. Zero, one, or three or
        // more workers all get the single-crane calculator.
        if (inModel.getWorkers().size() == 2) {
            myCalculators.addCalculator(IImminentCollisionCalculator.NAME_KEY, new BasicImminentCollisionCalculator());
        } else {
            myCalculators.addCalculator(IImminentCollisionCalculator.NAME_KEY, new SingleCraneImminentCollisionCalculator());
        }
        myCalculators.addCalculator(IPrecedenceTree.NAME_KEY, new AscMovePrecedenceTree());

        // add the standard set of calculators
        myCalculators.addCalculator(IMoveTimeCalculator.NAME_KEY, new DistanceBasedMoveTimeCalculator());
        myCalculators.addCalculator(ISocketCalculator.NAME_KEY, new DistanceBasedSocketCalculator());
        
        BasicTimeWindowCalculator timeWindowCalculator = new BasicTimeWindowCalculator();
        myCalculators.addCalculator(ITimeWindowCalculator.NAME_KEY, timeWindowCalculator);
        
        // the time window calculator also serves as imminent horizon calculator
        myCalculators.addCalculator(IImminentHorizonCalculator.NAME_KEY, timeWindowCalculator);

        myCalculators.addCalculator(IAscImminentPenaltyCalculator.NAME_KEY, new AscImminentPenaltyCalculator());

        // Every calculator is initialised only after all of them are registered, and against the
        // same model and config, before the collection is returned.
        for (IAscCalculator c : myCalculators) {
            c.init(inModel, inConfigProvider);
        }

        codeTimer.reportInterval("create calculators");
        return myCalculators;
    }

    /**
     * Checks if scheduling is required for this problem snapshot, and sets the
     * scheduling required property on the model appropriately.
     */
    protected static void setSchedulingRequiredImminentDispatch(IAscModel inModel) {
        // if there are no operational workers, then there is no reason to solve, even if imminent moves exist
        if (inModel.getWorkers().size() < 1) {
            // The worker check runs first, so this reason is reported even when there are also no
            // moves. This method only ever marks scheduling as not required and never sets it back
            // to required.
            inModel.setSchedulingNotRequired("No workers are operational on this block.");
            return;
        }

        // if there are no imminent moves, then there is no reason to solve
        int moveCount = inModel.getMoves().size();
        if (moveCount < 1) {
            inModel.setSchedulingNotRequired("No moves from this block are imminent");
            return;
        }

        // if all moves in the snapshot are ongoing moves, then there is no work to do since ongoing
        // moves just tie up the worker
        if (Iterables.all(inModel.getMoves(), IAscMove.ONGOING_PREDICATE)) {
            // Iterables.all is true for an empty collection, but the empty case already returned
            // above. This branch therefore fires only when at least one move exists and every move
            // is ongoing.
            inModel.setSchedulingNotRequired("All moves are ongoing moves");
            return;
        }
    }

    public boolean isSchedulingRequired() {
        // This reads the field directly, so it throws NullPointerException, not
        // IllegalStateException, if called before initialize.
        return _snapshot.getModel().isSchedulingRequired();
    }

    /**
     * Creates the model and executes all model reader components.
     *
     * @param inBlockGkey
     *            the block gkey that the model is being created for
     *
     * @param inConfigProvider
     *            the config provider to use.
     *
     * @return the model reader context.
     */
    protected static IAscModelReaderContext createModelReaderContext(Serializable inBlockGkey,
                                                                     IAscConfigurationProvider inConfigProvider) {

        if (inBlockGkey == null) {
            throw new NullPointerException("block gkey cannot be null, solveContext must contain a valid block gkey");
        }

        // convert the block gkey to a Long
        Long blockGkeyLong;
        // Only String and Long are accepted. For example "1234" becomes 1234L, while an Integer
        // 1234 or "12a" is rejected with IllegalArgumentException.
        if (inBlockGkey instanceof String) {
            try {
                blockGkeyLong = Long.parseLong((String) inBlockGkey);
            } catch (NumberFormatException nfExc) {
                throw new IllegalArgumentException(
                    "the provided block gkey cannot be parsed as a long value [gkey provided="
                        + inBlockGkey + ", exc=" + nfExc + "]");
            }
        } else if (inBlockGkey instanceof Long) {
            blockGkeyLong = (Long) inBlockGkey;
        } else {
            throw new IllegalArgumentException(
                "the provided block gkey cannot be parsed as a long value [gkey provided="
                    + inBlockGkey + "]");
        }

        // fetch the stowage block entity
        StackBlock mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(
            StackBlock.class, blockGkeyLong);

        if (mainStowageBlock == null) {
            // A gkey with no StackBlock is reported as an argument error rather than left to fail
            // later in the readers.
            throw new IllegalArgumentException("cannot locate StackBlock with gkey=" + inBlockGkey);
        }

        // fetch the yard bin model entity
        YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance()
            .downcast(mainStowageBlock.getAbnParentBin(), YardBinModel.class);

        // fetch the yard entity
        Yard yard = yardBinModel.getYrdmdlOwningYard();

        String blockName = mainStowageBlock.getAbnName();

        // check for possible yard mismatch conditions
        Long yardKey = yard.getYrdGkey();
        // The block must belong to the yard bound to the current thread. A mismatch throws here,
        // before any model or context is built.
        if (!yardKey.equals(ContextHelper.getThreadYardKey())) {
            throw new IllegalStateException("yard mismatch:  loading block " + blockName + " in yard gkey=" + yardKey +
                " (" + yard.getYrdName() + "), but thread local yard is " + ContextHelper.getThreadYardKey());
        }

        // create the context object
        AscModelReaderContext context = new AscModelReaderContext(inBlockGkey, inConfigProvider);
        // The model's snapshot time is fixed at this point, and the ongoing-move end-time clamp is
        // later measured against it.
        context.setModel(createAscModel());
        context.setOptionalProperty("MAIN_STOWAGE_BLOCK", mainStowageBlock);
        context.setOptionalProperty("YARD_BIN_MODEL_ENTITY", yardBinModel);
        context.setOptionalProperty("YARD_ENTITY", yard);
        // The candidate collection is created last, after the model and optional properties are
        // set on the context.
        context.setCandidateMoves(new BasicCandidateMoveCollection(context));

        LogUtils.forceLogAtInfo(LOGGER, "reading asc block data from database " + blockName +
            "[gkey=" + mainStowageBlock.getAbnGkey() + "] " + yardBinModel + " snapshot time:" + context.getModel().getSnapshotTime());

        return context;
    }

    public final ICandidateMoveCollection getCandidateMoves() {
        // This returns null until runModelReaderComponents has completed.
        return _candidateMoves;
    }

    /**
     * Creates the basic structure of the IAscProblemSnapshot model.
     *
     * @return the new asc model
     */
    protected static IAscModelMutator createAscModel() {
        BasicAscProblemSnapshot model = new BasicAscProblemSnapshot();
        // The snapshot time is taken once here and never refreshed by this class.
        model.setSnapshotTime(ArgoUtils.timeNow());
        return model;
    }

    /**
     * Creates the set of calculators that must be used to process the model.
     *
     * @return the set of calculators that must be used to process the model
     */
    protected static IAscCalculators createCalculators(IAscModelReaderContext inModelReaderContext) {
        IAscModel model = inModelReaderContext.getModel();
        IAscConfigurationProvider configProvider = inModelReaderContext.getConfigProvider();
        // Each calculator from the config provider is initialised against this context's model
        // every time this method is called.
        IAscCalculators calculators = configProvider.getCalculators();
        for (IAscCalculator c : calculators) {
            c.init(model, configProvider);
        }
        return calculators;
    }

    @Override
    public ICandidateMove createCandidateMove(AscMove inAscMove, String inCreationReason, CandidateMoveState inInitState) {
        return new BasicCandidateMove(inAscMove, inCreationReason, inInitState);
    }

    @Override
    public ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason) {
        return new BasicCandidateMove(inWorkInstruction, inCreationReason);
    }

    @Override
    public ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason, CandidateMoveState inInitState) {
        return new BasicCandidateMove(inWorkInstruction, inCreationReason, inInitState);
    }

    @Override
    public ICandidateMove createCandidateMove(UnitFacilityVisit inUfv, String inCreationReason, CandidateMoveState inInitState) {
        return new BasicCandidateMove(inUfv, inCreationReason, inInitState);
    }

    @Override
    public ICandidateMove createCandidateMove(String inCreationReason, CandidateMoveState inInitState) {
        return new BasicCandidateMove(inCreationReason, inInitState);
    }

    public ICandidateMoveFactory getCandidateMoveFactory() {
        // Candidate moves are always built by this provider's own createCandidateMove overloads.
        return this;
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractAscDataProvider.class);

    /**
     * This is the snapshot read by the data provider.
     */
    private IAscProblemSnapshot _snapshot;

    /**
     * May be instantiated while reading the model.
     */
    private ICandidateMoveCollection _candidateMoves;

    /**
     * Runs all model reader components. This method stops running each
     * component if #isSchedulingRequired returns false.
     *
     * @param inConfigProvider
     *            the configuration provider
     *
     * @param inContext
     *            the model reader context
     *
     * @throws BizViolation
     *             when the model reading fails
     */
    protected void runModelReaderComponents(IAscConfigurationProvider inConfigProvider,
                                            IAscModelReaderContext inContext) throws BizViolation {
        // The scheduling check runs after every component, whether it ran or was skipped. The loop
        // therefore stops right after the first component that leaves scheduling not required.
        for (IAscModelReaderComponent component : inConfigProvider.getModelReaderComponents()) {
            if (component.isEnabled(inContext)) {
                component.run(inContext);
            } else {
                LOGGER.debug("skipping component: " + component);
            }

            // if not scheduling required then there is no reason to run further components
            if (!inContext.getModel().isSchedulingRequired()) {
                break;
            }
        }

        // The candidate moves are captured even when the loop stopped early, so they reflect
        // whatever the components added before the stop.
        _candidateMoves = inContext.getCandidateMoves();
    }
}
