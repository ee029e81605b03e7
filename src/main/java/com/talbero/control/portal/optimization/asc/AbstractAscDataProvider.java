package com.talbero.control.portal.optimization.asc;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.BasicImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.BasicMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.BasicTimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedSocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.SingleCraneImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.reader.AscModelReaderContext;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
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
 * Loads the problem snapshot once in initialize() and posts it to the solver. Subclasses decide
 * how the snapshot is read and what the original model and snapshot are.
 */
public abstract class AbstractAscDataProvider extends AbstractDataProvider {

    public void initialize() {
        // The solve context must be an AscSchedulerSolveContext, or this cast throws
        // ClassCastException.
        AscSchedulerSolveContext solveContext = (AscSchedulerSolveContext) getProblemSolver().getSolveContext();

        IAscConfigurationProvider configProvider = resolveConfigProvider(solveContext);
        // _snapshot is assigned before the event is posted, so getProblemSnapshot() already works
        // for anything reacting to the event.
        this._snapshot = loadProblemSnapshot(configProvider, solveContext);
        getProblemSolver().postEvent(_snapshot);
    }

    protected IAscConfigurationProvider resolveConfigProvider(AscSchedulerSolveContext inSolveContext) {
        // An override on the solve context takes precedence. Only without one is the solver's
        // provider used.
        IAscConfigurationProvider configProvider = inSolveContext.getConfigProviderOverride();
        if (configProvider == null) {
            //noinspection unchecked
            configProvider = (IAscConfigurationProvider) getProblemSolver().getConfigurationProvider();
        } else {
            LOGGER.debug("overriding config provider: " + configProvider);
        }
        return configProvider;
    }

    public final IAscProblemSnapshot getProblemSnapshot() {
        // This fails fast instead of returning null when called before initialize() has loaded the
        // snapshot.
        if (_snapshot == null) {
            throw new IllegalStateException("snapshot is not available until after loadProblemSnapshot() has been called");
        }
        return _snapshot;
    }

    public abstract IAscProblemSnapshot loadProblemSnapshot(IAscConfigurationProvider inConfigProvider, AscSchedulerSolveContext inSolveContext);

    /**
     * @throws IllegalStateException if the snapshot has not been loaded
     */
    public abstract IAscModel getOriginalModel();

    /**
     * @throws IllegalStateException if the snapshot has not been loaded
     */
    public abstract IAscProblemSnapshot getOriginalSnapshot();

    /**
     *<p>
     *     This method models moves that are already in progress. Such a move is no longer planned but
     * modeled as the real-world ongoing behavior which cannot be changed: its move workflow and move steps
     * are replaced with a dedicated "Ongoing" workflow.
     * </p>
     *<p>
     *     The new workflow has a laden step from the snapshot time to the end of the move (or the snapshot
     * time if the move should already have ended), followed by an idle step.
     *
     * The Worker is set to use the "Laden to Row" job step state - to denote that whatever the worker is doing, it will not
     * be disturbed including idling.
     * </p>
     *
     * @param inModel
     */
    protected static void modifyWorkflowsForOngoingJobs(IAscModel inModel) {

        // The flag is set first. The "Ongoing" workflow must then exist before modifyOngoingMoves
        // assigns it to each in-progress move.
        inModel.setOptionalProperty("STRICT_DATABASE_MODEL_PROPERTY", Boolean.FALSE);
        IMoveWorkflow ongoingWorkflow = createOngoingWorkflowIfRequired(inModel);
        modifyOngoingMoves(inModel, ongoingWorkflow);
    }

    /**
     * This method creates a new "Ongoing" workflow with a Laden operation and an Idle operation.
     * If it already exists it is returned unchanged.
     * @param inModel
     */
    protected static IMoveWorkflow createOngoingWorkflowIfRequired(IAscModel inModel) {
       // Looking up by key makes repeated calls reuse one workflow instead of adding a duplicate
       // "Ongoing" entry.
       IMoveWorkflow ongoingWorkflow = inModel.getMoveWorkflows()
                .getByKey("Ongoing");
        if (ongoingWorkflow == null) {
            IAscOperationType laden = inModel.getOperationTypes().getByKey("Laden");

            IAscOperationType idle = inModel.getOperationTypes().getByKey("Idle");
            Map<IAscOperationType, CheJobStepStateEnum> jobStepStateEnumMap = new HashMap<>();
            jobStepStateEnumMap.put(laden, CheJobStepStateEnum.LADENTOROW);
            jobStepStateEnumMap.put(idle, CheJobStepStateEnum.IDLE);
            // The operation order (laden, then idle) matches the two steps modifyOngoingMoves
            // builds for every ongoing move.
            ongoingWorkflow = new BasicMoveWorkflow(
                    "Ongoing",
                    Arrays.asList(laden, idle),
                    jobStepStateEnumMap);
            inModel.getMoveWorkflows().add(ongoingWorkflow);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("added workflow: " + ongoingWorkflow);
            }
        }
        return ongoingWorkflow;
    }

    /**
     *<p>
     *      This operates on the mutable snapshot object, so do not try and compare for entity identity
     * as it will not work.
     *</p>
     *
     *<p>
     *    For every move in progress it changes the workflow to the given "Ongoing" workflow.
     *  When the workflow is changed, the move steps must be changed too to model where the end positions are.
     *
     *  Then it sets the jobStepStateEnum of the worker assigned to the move to
     * LADENTOROW. This will ensure that their labor operations are never changed.
     *</p>
     * @param inModel
     * @param inOngoingWorkflow
     */
    protected static void modifyOngoingMoves(IAscModel inModel, IMoveWorkflow inOngoingWorkflow) {
        IAscOperationType laden = inModel.getOperationTypes().getByKey("Laden");
        IAscOperationType idle = inModel.getOperationTypes().getByKey("Idle");
        Date snapshotTime = inModel.getSnapshotTime();
        for (IAscMove move : inModel.getMoves()) {
            if (move.isMoveInProgress()) {
                List<IAscMoveStep> oldMoveSteps = move.getMoveSteps();
                Date endTime = move.getEndTime();
                // The laden step never ends before it starts. For example, with snapshot 10:00 and
                // planned end 09:55, the laden step becomes 10:00–10:00 and the idle step sits at
                // 10:00.
                if (endTime.before(snapshotTime)) {
                    endTime = snapshotTime;
                }
                // The old move steps are removed from the model and replaced with new ones.
                IndexSet<IAscMoveStep> moveStepIndexSet = inModel.getMoveSteps();
                // Stale steps are taken out of the model-wide step index before replacements are
                // added, so each ongoing move is indexed only with its new steps.
                for (IAscMoveStep moveStep : oldMoveSteps) {
                    moveStepIndexSet.remove(moveStep);
                }
                move.getMutator().setMoveWorkflow(inOngoingWorkflow);
                List<IAscMoveStep> myMoveSteps = new LinkedList<IAscMoveStep>();
                // Names combine the move gkey and the operation name key, so each ongoing move
                // gets distinct laden and idle step names.
                String moveStepName = "ongoing move step " + move.getGkey() + " operation " + laden.getNameKey();
                BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepName, moveStepName);
                moveStep.setMoveAndOperationType(move, laden);
                moveStep.setStartTime(inModel.getSnapshotTime());
                moveStep.setEndTime(endTime);
                myMoveSteps.add(moveStep);
                moveStepIndexSet.add(moveStep);
                String moveStepName1 = "ongoing move step " + move.getGkey() + " operation " + idle.getNameKey();
                BasicAscMoveStep moveStep1 = new BasicAscMoveStep(moveStepName1, moveStepName1);
                moveStep1.setMoveAndOperationType(move, idle);
                // The idle step has zero length and only marks the time at which the ongoing move
                // finishes.
                moveStep1.setStartTime(endTime);
                moveStep1.setEndTime(endTime);
                myMoveSteps.add(moveStep1);
                moveStepIndexSet.add(moveStep1);
                // The move's step list is replaced only after both new steps are in the index,
                // keeping the move and the index consistent.
                move.getMutator().setMoveSteps(myMoveSteps);
                // pin the worker so that its labor operation is not changed
                move.getAssignedWorker().getMutator().setJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("modified workflow for ongoing move (gkey="
                            + move.getMoveGkey()
                            + "): "
                            + inOngoingWorkflow
                    );
                }
            }
        }
    }


    /**
     * This method creates the set of Imminent Dispatch calculators
     * @param inModel
     * @param inConfigProvider
     */
    public static IAscCalculators createDefaultImminentDispatchCalculators(IAscModel inModel,
                                                                           IAscConfigurationProvider inConfigProvider) {

        CodeTimer codeTimer = new CodeTimer(LOGGER, Level.DEBUG);

        IAscCalculators myCalculators = new BasicAscCalculators();

        // Exactly two workers select the two-crane collision calculator. Any other count,
        // including zero, one or more than two, gets the single-crane calculator.
        if(inModel.getWorkers().size() == 2) {
          myCalculators.addCalculator(
                  IImminentCollisionCalculator.NAME_KEY,
                  new BasicImminentCollisionCalculator());
        } else {
            myCalculators.addCalculator(
                    IImminentCollisionCalculator.NAME_KEY,
                    new SingleCraneImminentCollisionCalculator());
        }


        myCalculators.addCalculator(
                IMovePrecedenceTree.NAME_KEY,
                new BasicMovePrecedenceTree());

      myCalculators.addCalculator(
            IMoveTimeCalculator.NAME_KEY,
            new DistanceBasedMoveTimeCalculator());

        myCalculators.addCalculator(
              ISocketCalculator.NAME_KEY,
              new DistanceBasedSocketCalculator());


        // A single instance is registered under both the time-window key and the imminent-horizon
        // key, so both lookups share one object and its state.
        BasicTimeWindowCalculator timeWindowCalculator = new BasicTimeWindowCalculator();
        myCalculators.addCalculator(
                ITimeWindowCalculator.NAME_KEY,
                timeWindowCalculator);
        myCalculators.addCalculator(
                IImminentHorizonCalculator.NAME_KEY,
                timeWindowCalculator);


        // Runs after every calculator is registered. A calculator added later would not receive
        // the model.
        for(IAscCalculator c : myCalculators) {
            c.setAscModel(inModel);
        }

        codeTimer.reportInterval("create calculators");
        return myCalculators;
    }


    /**
     * This sets the scheduling required for imminent dispatch. This requires
     * at least one worker, at least one move, and at least one move that is not ongoing.
     * @param inModel
     */
    protected static void setSchedulingRequiredImminentDispatch(IAscModel inModel) {

        // Checks run in order, and the first failing one records its reason and returns. If all
        // pass, the model's scheduling-required state is left as it was.
        if (inModel.getWorkers().size() < 1) {
            inModel.setSchedulingNotRequired("No workers are operational on this block.");
            return;
        }

        int moveCount = inModel.getMoves().size();

        if (moveCount < 1 ) {
            inModel.setSchedulingNotRequired("No moves from this block are imminent");
            return;
        }

        // Iterables.all is true for an empty collection, but the empty case has already returned
        // above.
        if (Iterables.all(inModel.getMoves(), IAscMove.ONGOING_PREDICATE)) {
            // no scheduling required as the only tasks available are
            // ongoing moves and no other moves that should be assigned
            
            inModel.setSchedulingNotRequired("All moves are ongoing moves");
            return;
        }
    }



    public boolean isSchedulingRequired() {
        // Reads _snapshot directly, so this needs initialize() to have run.
        return  _snapshot.getModel().isSchedulingRequired();
    }








      // ------------------------------------------------------------
    // Snapshot Model Loading
    // ------------------------------------------------------------

    protected  static IAscModelReaderContext createModelReaderContext(
            Serializable inBlockGkey,
            IAscConfigurationProvider inConfigProvider)
    {
        Long blockGkeyLong;
        // The gkey may be a String of digits or a Long; for example, "1234" becomes 1234L. Null
        // gives NullPointerException, and any other type or an unparsable string gives
        // IllegalArgumentException.
        if (inBlockGkey == null) {
            throw new NullPointerException("block gkey cannot be null, solveContext must contain a valid block gkey");
        }
        if (inBlockGkey instanceof String) {
            try {
                blockGkeyLong = Long.parseLong((String)inBlockGkey);
            } catch  (NumberFormatException nfExc) {
                throw new IllegalArgumentException("the provided block gkey cannot be parsed as a long value [gkey provided="
                        + inBlockGkey
                        + ", exc="
                        + nfExc
                        + "]");
            }
        } else if (inBlockGkey instanceof Long) {
            blockGkeyLong = (Long) inBlockGkey;
        } else {
            throw new IllegalArgumentException("the provided block gkey cannot be parsed as a long value [gkey provided="
                    + inBlockGkey
                    + "]");
        }

        // A gkey with no matching StackBlock is rejected rather than producing an empty model.
        StackBlock mainStowageBlock = (StackBlock)HibernateApi.getInstance().get(StackBlock.class, blockGkeyLong);
        if (mainStowageBlock == null) {
            throw new IllegalArgumentException("cannot locate StackBlock with gkey=" + inBlockGkey);
        }

        // The parent bin is downcast so that its owning yard can be reached.
        YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(
                mainStowageBlock.getAbnParentBin(),
                YardBinModel.class);
        Yard yard = yardBinModel.getYrdmdlOwningYard();

        String blockName=mainStowageBlock.getAbnName();
        Long yardKey=yard.getYrdGkey();

        // The block must belong to the thread's current yard. A mismatch throws before any model
        // or context is created.
        if (!yardKey.equals(ContextHelper.getThreadYardKey())) {
            throw new IllegalStateException("yard mismatch:  loading block " + blockName + " in yard gkey="
                    + yardKey + " (" + yard.getYrdName() + ")"
                    + ", but thread local yard is " + ContextHelper.getThreadYardKey());
        }

        LogUtils.forceLogAtInfo(LOGGER, "reading asc block data from database " + blockName
                + "[gkey=" + mainStowageBlock.getAbnGkey() + "] "
                + yardBinModel);

        // The context keeps the gkey as passed in (String or Long), not the parsed Long.
        AscModelReaderContext context = new AscModelReaderContext(inBlockGkey, inConfigProvider);
        context.setModel(createAscModel());
        // The block, bin model and yard are stored under fixed keys for the reader components to
        // look up.
        context.setOptionalProperty("MAIN_STOWAGE_BLOCK", mainStowageBlock);
        context.setOptionalProperty("YARD_BIN_MODEL_ENTITY", yardBinModel);
        context.setOptionalProperty("YARD_ENTITY", yard);
        context.setCandidateMoves(new BasicCandidateMoveCollection(context));
        return context;
    }

    protected static void runModelReaderComponents(IAscConfigurationProvider inConfigProvider, IAscModelReaderContext inContext) throws BizViolation {
        // Components run in the configured order, and disabled ones are skipped.
        for (IAscModelReaderComponent component : inConfigProvider.getModelReaderComponents()) {
            if (component.isEnabled(inContext)) {
                component.run(inContext);
            } else {
                LOGGER.debug("skipping component: " + component);
            }
            // Checked after every component, including skipped ones. Once the model reports that
            // scheduling is not required, the remaining components never run.
            if (!inContext.getModel().isSchedulingRequired()) {
                break;  // nothing more to do
            }
        }
    }

    protected static IAscModelMutator createAscModel() {
        BasicAscProblemSnapshot model = new BasicAscProblemSnapshot();
        // The snapshot time is fixed when the model is created, before any component reads data.
        // Ongoing moves are later clamped and started at this time.
        model.setSnapshotTime(new Date());
        return model;
    }

    /**
     * This method creates a calculators object based on the provided context and model
     * @param inModelReaderContext
     */
    protected static IAscCalculators createCalculators(IAscModelReaderContext inModelReaderContext) {
        IAscModel model = inModelReaderContext.getModel();
        IAscConfigurationProvider configProvider = inModelReaderContext.getConfigProvider();
        // Calculators come from the configuration provider, and each one is pointed at this
        // context's model before being returned.
        IAscCalculators calculators = configProvider.getCalculators();
        for(IAscCalculator c : calculators ) {
            c.setAscModel(model);
        }
        return calculators;
    }


    // ------------------------------------------------------------
    // DATA
    // ------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(AbstractAscDataProvider.class);


    // ------------------------------------------------------------
    // MEMBERS
    // ------------------------------------------------------------

    // technically not "final", but once loaded, it should never change.
    private IAscProblemSnapshot _snapshot;
}
