/*
 * Test helpers, supplied as default methods, that run the HT scheduler for a CHE pool, run single
 * data provider components, and assert on the work instructions a run leaves behind. A run first
 * resolves a pool gkey, either from a point of work's owner pool or from an ITV's pool, and fails
 * fast if there is none. It then builds a solver from three Groovy script paths, starts it with a
 * solve context holding that pool, and blocks until it completes. Entity reads and assertions run
 * inside session().openAndRun or openAndGet. Only the one-argument runHtScheduler installs the
 * drive-time refinement extension before solving.
 */
package com.talbero.control.business.htscheduler.harness;

import com.google.common.util.concurrent.Futures;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.N4TestMixin;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerSolveCompletionEvent;
import com.talbero.control.business.htscheduler.TestHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.TestHtSchedulerDataProvider;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.portal.solver.context.HtSchedulerSolveContext;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.stat.Statistics;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Test helper methods for running the HT scheduler and checking its results
 */
public interface HtSchedulerMixin extends N4Resolver,N4TestMixin {
    /**
     * The solver scripts are loaded by path in buildHtSchedulerSolver; the drive-time script is
     * read as text by createDriveTimeManagerExtension.
     */
    String HT_SCHEDULER_CONFIG_PROVIDER_PATH = "extension/system/htscheduler/HtSchedulerConfigProvider.groovy";
    String HT_SCHEDULER_DATA_PROVIDER_PATH = "extension/system/htscheduler/HtSchedulerDataProvider.groovy";
    String HT_SCHEDULER_SOLVE_STRATEGY_PATH = "extension/system/htscheduler/HtSchedulerSolveStrategy.groovy";
    String HT_SCHEDULER_SOLVE_STATUS_HANDLER_PATH = "extension/system/htscheduler/HtSchedulerSolveStatusHandler.groovy";
    String DEFAULT_DRIVE_TIME_HANDLER_PATH = "extension/system/dtm/DriveTimeRefinementHandler.groovy";

    /**
     * Static, so it is called without an instance. It reads the Groovy source, logs it at debug,
     * and creates or updates one extension named DriveTimeRefinementHandler at global scope.
     * Repeated runs therefore reuse that named extension.
     */
    static void createDriveTimeManagerExtension(UserContext inUserContext) {
        String groovy = TestFileUtils.getFileContentsAsString(DEFAULT_DRIVE_TIME_HANDLER_PATH);
        LOGGER.debug(groovy);

        ExtensionTestUtils.createOrUpdateExtension(
                inUserContext,
                ControlExtensionTypes.CTL_DRIVE_TIME_REFINEMENT_HANDLER.getTypeId(),
                ExtensionLanguageEnum.GROOVY,
                "DriveTimeRefinementHandler",
                groovy,
                ScopeCoordinates.GLOBAL_SCOPE);
    }

    /**
     * Installs the drive-time extension as the yard user and then solves with a fresh test config
     * provider; the completion event is discarded.
     */
    default void runHtScheduler(@NotNull Serializable inChePoolGkey) {
        createDriveTimeManagerExtension(harness().getUserForYard());
        runHtScheduler(inChePoolGkey, getHtSchedulerConfigProvider());
    }

    default void runHtSchedulerForPow(@NotNull Serializable inPowGkey) {
        // The lambda returns null instead of throwing when the point of work has no owner pool, so
        // the check below can raise one clear failure.
        Serializable chePoolGkey = session().openAndGet(() -> {
            PointOfWork pow = getEntity(PointOfWork.class, inPowGkey);
            ChePool chePool = pow.getPointofworkOwnerPool();
            return chePool != null ? chePool.getPoolGkey() : null;
        });
        // Stops here so no solver is started without a pool.
        if (chePoolGkey == null) {
            throw BizFailure.createProgrammingFailure("Che pool is Null, scheduler is not invoked");
        }
        runHtScheduler(chePoolGkey);
    }

    /**
     * resolveOwningChePool throws when the ITV has no pool, so this never runs the scheduler with
     * a null gkey.
     */
    default void runHtSchedulerForOwningPool(@NotNull Serializable inItvGkey) {
        runHtScheduler(resolveOwningChePool(inItvGkey));
    }

    /**
     * Builds a fresh solver, sets the config provider, the yard user and a solve context for the
     * pool, then starts it and waits. Unlike the one-argument overload, it does not install the
     * drive-time extension, so callers of this form must do that themselves if needed.
     */
    default IHtSchedulerSolveCompletionEvent runHtScheduler(Serializable inChePoolGkey, IHtSchedulerConfigProvider inConfigProvider) {

        IProblemSolverClient client = buildHtSchedulerSolver()
                .setConfigProvider(inConfigProvider)
                .setUserContext(harness().getUserForYard())
                .setSolveContext(createHtSchedulerSolveContext(inChePoolGkey))
                .buildClientAndStart();

        // Guava Futures.getUnchecked blocks until the client's future completes and wraps a failed
        // solve in an unchecked exception, so a test fails with the solver's error.
        ISolveStatusEvent solveStatusEvent = Futures.getUnchecked(client);
        // The cast assumes the completion event is an HT scheduler event; any other type raises
        // ClassCastException.
        return (IHtSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    /**
     * Uses two sessions, one to resolve the pool from the point of work and one to run the
     * component. The component is run through a test data provider built with the given config
     * provider, and its model is returned.
     */
    default IHtSchedulerModel executeDataProviderComponentForPow(@NotNull Serializable inPowGkey, @NotNull IHtSchedulerConfigProvider inConfigProvider, @NotNull Class inDataProviderComponent) {
        Serializable chePoolGkey = session().openAndGet(() -> {
            PointOfWork pow = getEntity(PointOfWork.class, inPowGkey);
            ChePool chePool = pow.getPointofworkOwnerPool();
            return chePool!=null ? chePool.getPoolGkey(): null;
        });
        if(chePoolGkey==null){
            throw BizFailure.createProgrammingFailure("Che pool is Null, scheduler is not invoked");
        }

        return session().openAndGet(()->{
            return (new TestHtSchedulerDataProvider(chePoolGkey, inConfigProvider).executeDataProviderComponent(inDataProviderComponent));
        });
    }

    /**
     * Uses the default test config provider.
     */
    default IHtSchedulerModel executeDataProviderComponentForPow(@NotNull Serializable inPowGkey, @NotNull Class inDataProviderComponent){
       return executeDataProviderComponentForPow(inPowGkey, getHtSchedulerConfigProvider(), inDataProviderComponent);
    }

    /**
     * Goes through the pool-gkey form, whose test data provider is built without a config
     * provider, unlike the point-of-work forms.
     */
    default IHtSchedulerModel executeDataProviderComponentForOwningPool(@NotNull Serializable inItvGkey, @NotNull Class inDataProviderComponent) {
        return executeDataProviderComponent(resolveOwningChePool(inItvGkey), inDataProviderComponent);
    }

    default IHtSchedulerModel executeDataProviderComponent(@NotNull Serializable inChePoolGkey, @NotNull Class inDataProviderComponent) {
        return session().openAndGet(()->(new TestHtSchedulerDataProvider(inChePoolGkey).executeDataProviderComponent(inDataProviderComponent)));
    }

    /**
     * Resolves the ITV's pool inside a session and throws a programming failure when the CHE has
     * no pool.
     */
    default Serializable resolveOwningChePool(@NotNull Serializable inItvGkey) {
        return session().openAndGet(()->{
            Che itv=getEntity(Che.class, inItvGkey);
            ChePool chePool=itv.getChePool();
            if(chePool==null){
                throw BizFailure.createProgrammingFailure("Che pool is Null, scheduler is not invoked");
            }
            return chePool.getPoolGkey();
        });

    }

    /**
     * Returns a new builder on each call with the problem type and three script paths set. Callers
     * add the config provider, user context and solve context before starting it.
     */
    default IProblemSolverBuilder buildHtSchedulerSolver() {
        return IProblemSolver.newBuilder()
                             .setProblemType(ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_SCHEDULER.getId())
                             .setDataProviderFromPath(HT_SCHEDULER_DATA_PROVIDER_PATH)
                             .setSolveStrategyFromPath(HT_SCHEDULER_SOLVE_STRATEGY_PATH)
                             .setStatusHandlerFromPath(HT_SCHEDULER_SOLVE_STATUS_HANDLER_PATH);
    }

    /**
     * The solve context carries only the pool gkey; the other inputs reach the solver through the
     * builder.
     */
    default ISolveContext createHtSchedulerSolveContext(@NotNull Serializable inChePoolGkey) {
        HtSchedulerSolveContext solveContext = new HtSchedulerSolveContext();
        solveContext.setChePoolGkey(inChePoolGkey);
        return solveContext;
    }

    /**
     * A new instance on each call, so settings changed on one provider do not carry into later
     * runs.
     */
    default IHtSchedulerConfigProvider getHtSchedulerConfigProvider() {
        return new TestHtSchedulerConfigProvider();
    }

    /**
     * Checks only that each WI has an ITV Wa; the first WI without one fails the test, and an
     * empty list passes.
     */
    default void assertMoveScheduled(@NotNull List<Serializable> inWiGkeys) {
        session().openAndRun(() -> {
            for (Serializable wiGkey : inWiGkeys) {
                WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
                Assert.assertNotNull("Move is not scheduled " + wi.describeWi(), wi.getWiItvWorkAssignment());
            }
        });
    }
    /**
     * inIntendedCheGkey must be of the same boxed type as getCheGkey() returns, because
     * assertEquals uses equals: a Long 5 does not equal an Integer 5. Besides the intended CHE, it
     * also requires the Wa to be PENDING_DISPATCH.
     */
    default void assertMoveScheduled(@NotNull Serializable inWiGkey, @NotNull Serializable inIntendedCheGkey) {
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
            WorkAssignment itvWa = wi.getWiItvWorkAssignment();
            Assert.assertNotNull("Move is not scheduled " + wi.describeWi(), itvWa);
            Assert.assertEquals("Work assignment must be ", WaStatusEnum.PENDING_DISPATCH, itvWa.getWorkassignmentStatusEnum());
            Assert.assertNotNull("Intended che is not set", wi.getWiIntendedChe());
            Assert.assertEquals("Move must be scheduled to: ", inIntendedCheGkey, wi.getWiIntendedChe().getCheGkey());
        });
    }

    /**
     * Each WI is checked in its own session against the same CHE, so both halves of the twin must
     * land on one CHE in pending dispatch.
     */
    default void assertTwinsScheduled(@NotNull Serializable inWiGkey1, @NotNull Serializable inWiGkey2, @NotNull Serializable inIntendedCheGkey) {
        assertMoveScheduled(inWiGkey1, inIntendedCheGkey);
        assertMoveScheduled(inWiGkey2, inIntendedCheGkey);
    }

    /**
     * Passes only when the WI has no ITV Wa at all.
     */
    default void assertMoveNotScheduled(@NotNull Serializable inWiGkey) {
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
            Assert.assertNull("Move must not be scheduled " + wi.describeWi(), wi.getWiItvWorkAssignment());
        });
    }
    /**
     * Checks the intended CHE alone, with no Wa or status check, so it also passes for WIs that
     * have no ITV Wa.
     */
    default void assertMoveIntendedChe(@NotNull Serializable inWiGkey, @NotNull Serializable inIntendedCheGkey){
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
            Assert.assertNotNull("Intended che is not set", wi.getWiIntendedChe());
            Assert.assertEquals("Move must be scheduled to: ", inIntendedCheGkey, wi.getWiIntendedChe().getCheGkey());
        });
    }
    /**
     * Precondition: both WIs already have an intended CHE set, since it is read directly before
     * the gkeys are compared.
     */
    default void assertTwinsToBeCollectedBySameItv(@NotNull Long inWiGkey, @NotNull Long inWiGkey1) {
        session().openAndRun((()->{
            WorkInstruction wi=getEntity(WorkInstruction.class, inWiGkey);
            WorkInstruction twinWi=getEntity(WorkInstruction.class, inWiGkey1);
            Assert.assertEquals("WIs should be assigned to the same ITV",wi.getWiIntendedChe().getCheGkey(), twinWi.getWiIntendedChe().getCheGkey());
        }));
    }
    /**
     * Same precondition as the same-ITV check; passes when the two intended CHE gkeys differ.
     */
    default void assertTwinsToBeCollectedByDiffItvs(@NotNull Long inWiGkey1,@NotNull Long inWiGkey2) {
        session().openAndRun((()->{
            WorkInstruction wi=getEntity(WorkInstruction.class, inWiGkey1);
            WorkInstruction twinWi=getEntity(WorkInstruction.class, inWiGkey2);
            Assert.assertNotEquals("WIs should be assigned to the different ITVs",wi.getWiIntendedChe().getCheGkey(), twinWi.getWiIntendedChe().getCheGkey());
        }));
    }

    /**
     * For each WI, requires an ITV Wa whose move purpose is ITV_RECEIVE and which has at least one
     * job step projection.
     */
    default void assertWaJsmResult(@NotNull List<Serializable> inWiGkeys) {
        session().openAndRun(() -> {
            for (Serializable wiGkey : inWiGkeys) {
                WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
                WorkAssignment itvWa = wi.getWiItvWorkAssignment();
                Assert.assertNotNull("Move is not scheduled " + wi.describeWi(), itvWa);
                Assert.assertEquals("Move purpose must be: ", WaMovePurposeEnum.ITV_RECEIVE, itvWa.getWorkassignmentMovePurposeEnum());
                Assert.assertTrue("No JSP found", !itvWa.getWorkassignmentJobStepProjections().isEmpty());
            }
        });
    }

    /**
     * Asserts the WI has an ITV Wa before returning its gkey, so a missing Wa fails the test
     * instead of returning null.
     */
    default Long getWaGkeyForWi(@NotNull Long inWiGkey){
        return session().openAndGet(()->{
            WorkInstruction wi=getEntity(WorkInstruction.class, inWiGkey);
            WorkAssignment wa=wi.getWiItvWorkAssignment();
            Assert.assertNotNull(wa);
                return wa.getWorkassignmentGkey();
        });
    }
    /**
     * The untwinned state means TwinWithEnum.NONE and all three twin intended flags false.
     */
    default void assertWiTwinFieldsNotSet(@NotNull Long inWiGkey) {
        session().openAndRun(()->{
            WorkInstruction wi=getEntity(WorkInstruction.class, inWiGkey);
            Assert.assertEquals(TwinWithEnum.NONE,wi.getWiTwinWith());
            Assert.assertFalse(wi.getWiTwinIntendedFetch());
            Assert.assertFalse(wi.getWiTwinIntendedCarry());
            Assert.assertFalse(wi.getWiTwinIntendedPut());
        });

    }
    /**
     * The lower WI gkey must point NEXT and the higher PREV, whichever order the arguments come
     * in. For gkeys 10 and 11, WI 10 is NEXT and WI 11 is PREV; equal gkeys take the else branch.
     */
    default void assertWiTwinFieldsSet(@NotNull Long inWiGkey,@NotNull Long inTwinWiGkey) {
        session().openAndRun(()->{
            WorkInstruction wi=getEntity(WorkInstruction.class, inWiGkey);
            WorkInstruction twinWi=getEntity(WorkInstruction.class, inTwinWiGkey);
            if(wi.getWiGkey() < twinWi.getWiGkey()){
                Assert.assertEquals(TwinWithEnum.NEXT,wi.getWiTwinWith());
                Assert.assertEquals(TwinWithEnum.PREV,twinWi.getWiTwinWith());
            }
            else{
                Assert.assertEquals(TwinWithEnum.PREV,wi.getWiTwinWith());
                Assert.assertEquals(TwinWithEnum.NEXT,twinWi.getWiTwinWith());
            }

        });

    }

   default void layoutYard() {
        session().openAndRun(()->{
            ControlTestUtils.layoutYardWithBollards();
        });
    }

    /**
     * The x-ray block is laid out after the bollard yard in the same session, so it is added to
     * that layout.
     */
    default void layoutYardWithXrayBlock() {
        session().openAndRun(()->{
            ControlTestUtils.layoutYardWithBollards();
            YardTestUtils.layoutXrayBlock();
        });
    }
    /**
     * Passes when Hibernate's query execution count is at most inMaxExpected: with a limit of 5, a
     * count of 5 passes and 6 fails.
     */
    default void assertQueryExecutionCountDoesNotExceed(int inMaxExpected, Statistics inStatistics) {
        long executionCount = inStatistics.getQueryExecutionCount();
        String message = "expecting no more than " + inMaxExpected + " queries, but found " + executionCount + " "
                + "(if this starts failing, we should review the recent changes and consider raising the limit)";
        Assert.assertTrue(message, executionCount <= inMaxExpected);
    }

    /**
     * Raises the listed loggers to Level.ALL; nothing here restores their previous levels.
     */
    default void enableSchedulerLogging() {
        LogUtils.setLogLevel("com.talbero.control.business.htscheduler", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.business.agv.AgvSchedulerDbHelper", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.portal.optimization.agv.snapshot.move", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.portal.optimization.autoshuttle.brpriority", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.business.ash.brpriority", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.business.model.ControlManagerPea", Level.ALL);
        LogUtils.setLogLevel("com.talbero.control.business.dispatch.ControlDispatcherPea", Level.ALL);
    }

    /**
     * An interface field, so it is implicitly static final and shared by every implementer;
     * createDriveTimeManagerExtension logs through it.
     */
    Logger LOGGER = Logger.getLogger(HtSchedulerMixin.class);
}
