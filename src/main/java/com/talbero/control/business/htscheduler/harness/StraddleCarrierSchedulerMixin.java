/*
 * Test harness mixin that runs the horizontal transport scheduler with a straddle-carrier setup
 * and checks the ItvMove rows it leaves behind. runScScheduler first registers a drive-time
 * refinement handler from a Groovy test file, then calls runHtScheduler with a config provider
 * loaded from a Groovy script. buildHtSchedulerSolver replaces the inherited solver builder so
 * that the straddle solve strategy is used. The assertion helpers each open a session and query
 * ItvMove by work instruction or CHE gkey, filtered to the active status set from
 * AbstractHtSchedulerDataAccessor. createScheduledItvMove writes a SCHEDULED move directly, so a
 * test can start from an existing schedule.
 */
package com.talbero.control.business.htscheduler.harness;

import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.access.AbstractHtSchedulerDataAccessor;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

@SuppressWarnings("squid:S3437")
public interface StraddleCarrierSchedulerMixin extends HtSchedulerMixin {

  /**
   * Groovy script that getStraddleCarrierConfigProvider instantiates and casts to
   * IHtSchedulerConfigProvider.
   */
  String SC_SCHEDULER_CONFIG_PROVIDER_PATH =
      "extension/system/htscheduler/itvstraddle/ItvStraddleCarrierSchedulerConfigProvider.groovy";
  /**
   * Only the solve strategy is straddle-specific; the data provider and status handler in
   * buildHtSchedulerSolver remain the generic htscheduler scripts.
   */
  String SC_SCHEDULER_SOLVE_STRATEGY_PATH =
      "extension/system/htscheduler/itvstraddle/ItvStraddleCarrierSchedulerSolveStrategy.groovy";
  /**
   * Test-data Groovy source that createDriveTimeManagerExtension registers as the drive time
   * refinement handler.
   */
  String YARD_PATH_BASED_DTM_HANDLER_PATH = "testdata/itvstraddle/DriveTimeRefinementHandler.groovy";

  /**
   * The extension is written as the yard user before the scheduler runs, so the handler is already
   * registered when runHtScheduler starts.
   */
  default void runScScheduler(@NotNull Serializable inChePoolGkey) {
    createDriveTimeManagerExtension(harness().getUserForYard());
    runHtScheduler(inChePoolGkey, getStraddleCarrierConfigProvider());
  }

  @Override
  default IProblemSolverBuilder buildHtSchedulerSolver() {
    // Builds the solver for the HORIZONTAL_TRANSPORT_SCHEDULER problem type and swaps in the
    // straddle solve strategy script.
    return IProblemSolver.newBuilder()
            .setProblemType(ControlProblemTypeEnum.HORIZONTAL_TRANSPORT_SCHEDULER.getId())
            .setDataProviderFromPath("extension/system/htscheduler/HtSchedulerDataProvider.groovy")
            .setSolveStrategyFromPath(SC_SCHEDULER_SOLVE_STRATEGY_PATH)
            .setStatusHandlerFromPath("extension/system/htscheduler/HtSchedulerSolveStatusHandler.groovy");
  }

  /**
   * Creates a new instance of the Groovy class on every call; a checked IOException or
   * BizViolation is rethrown unchecked through Throwables.propagate, so callers need no throws
   * clause.
   */
  static IHtSchedulerConfigProvider getStraddleCarrierConfigProvider() {
    try {
      return (IHtSchedulerConfigProvider) ArgoTestUtil.createGroovyClassInstance(SC_SCHEDULER_CONFIG_PROVIDER_PATH);
    } catch (IOException | BizViolation e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Simple method to assert that an active move was scheduled for the given WI.
   *
   * @param inWiGkey gkey of the work instruction
   */
  default void assertMoveScheduled(@NotNull Serializable inWiGkey) {
    session().openAndRun(() -> {
      Assert.assertTrue("Straddle move should be scheduled for given WI Gkey",
          itvMoveExistsForWi(inWiGkey, AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET));
    });
  }

  default void assertTwinMovesScheduled(@NotNull Serializable inWiGkey,
                                        @NotNull Serializable inTwinWiGkey) {
    session().openAndRun(() -> {
      // Both lookups go through getItvMoveForWi, so each one takes the active move with the latest
      // snapshot time for its WI.
      ItvMove itvMove = getItvMoveForWi(inWiGkey);
      ItvMove twinItvMove = getItvMoveForWi(inTwinWiGkey);

      // The move with the lower WI sequence is expected to be dispatched first; for example,
      // sequences 3 and 5 give 1 for itvMove and 2 for the twin, while equal sequences give 2 and
      // 1 because the comparison is strict.
      Integer itvMoveDispatchOrder = (itvMove.getItvmoveWiSequence() < twinItvMove.getItvmoveWiSequence()
          ? 1
          : 2);
      Integer twinItvMoveDispatchOrder = (itvMove.getItvmoveWiSequence() < twinItvMove.getItvmoveWiSequence()
          ? 2
          : 1);

      // Both moves must carry TWIN_COLLECT_TWIN_CARRY and point at each other's gkey, so the twin
      // link is checked in both directions.
      Assert.assertEquals("Itv Move should have the correct twin carry type",
          ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY,
          itvMove.getItvmoveTwinCarryType());
      Assert.assertEquals("Twin Itv Move should have the correct twin carry type",
          ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY,
          twinItvMove.getItvmoveTwinCarryType());

      Assert.assertEquals("Itv Move should have the correct Twin Gkey",
          twinItvMove.getItvmoveGkey(),
          itvMove.getItvmoveTwinItvMoveGkey());
      Assert.assertEquals("Twin Itv Move should have the correct Itv Move's Gkey",
          itvMove.getItvmoveGkey(),
          twinItvMove.getItvmoveTwinItvMoveGkey());

      Assert.assertEquals("Itv Move should have the expected dispatch order",
          itvMoveDispatchOrder,
          itvMove.getItvmoveDispatchOrder());
      Assert.assertEquals("Twin Itv Move should have the expected dispatch order",
          twinItvMoveDispatchOrder,
          twinItvMove.getItvmoveDispatchOrder());
    });
  }

  /**
   * Reads the handler source, logs it at debug level, and stores it at global scope under the name
   * DriveTimeRefinementHandler as a Groovy CTL_DRIVE_TIME_REFINEMENT_HANDLER extension.
   */
  static void createDriveTimeManagerExtension(UserContext inUserContext) {
    String groovy = TestFileUtils.getFileContentsAsString(YARD_PATH_BASED_DTM_HANDLER_PATH);
    LOGGER.debug(groovy);
    ExtensionTestUtils.createOrUpdateExtension(inUserContext,
        ControlExtensionTypes.CTL_DRIVE_TIME_REFINEMENT_HANDLER.getTypeId(), ExtensionLanguageEnum.GROOVY,
        "DriveTimeRefinementHandler", groovy, ScopeCoordinates.GLOBAL_SCOPE);
  }

  default ItvMove getItvMoveForWi(@NotNull Serializable inWiGkey) {
    // Must run inside an open session, as assertTwinMovesScheduled does; only moves in an active
    // status are matched.
    DomainQuery dq = QueryUtils.createDomainQuery("ItvMove")
        .addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_WI_GKEY, inWiGkey))
        .addDqPredicate(PredicateFactory.in(ControlField.ITVMOVE_STATUS,
            AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET))
        .addDqOrdering(Ordering.desc(ControlField.ITVMOVE_SNAPSHOT_TIME));
    // The descending snapshot-time ordering makes the first row the latest active move when a WI
    // has several; when none exists, the get(0) call fails instead of returning null.
    return (ItvMove) getHibernateApi().findEntitiesByDomainQuery(dq).get(0);
  }

  /**
   * Simple method to assert that no active move was scheduled for the given WI.
   *
   * @param inWiGkey gkey of the work instruction
   */
  @Override
  default void assertMoveNotScheduled(@NotNull Serializable inWiGkey) {
    session().openAndRun(() -> {
      Assert.assertFalse("Straddle move should not be scheduled for given WI Gkey",
          itvMoveExistsForWi(inWiGkey, AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET));
    });
  }

  /**
   * An existence check only: it is true if any ItvMove for the WI has one of the given statuses.
   */
  default boolean itvMoveExistsForWi(@NotNull Serializable inWiGkey,
                                     @NotNull Set<ControlItvMoveStatusEnum> inItvMoveStatuses) {
    DomainQuery dq = QueryUtils.createDomainQuery("ItvMove")
        .addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_WI_GKEY, inWiGkey))
        .addDqPredicate(PredicateFactory.in(ControlField.ITVMOVE_STATUS, inItvMoveStatuses));

    return getHibernateApi().existsByDomainQuery(dq);
  }

  /**
   * Simple method to assert that an active move was scheduled for the given straddle carrier.
   *
   * @param inCheGkey gkey of the straddle carrier
   */
  default void assertCheScheduled(@NotNull Serializable inCheGkey) {
    session().openAndRun(() -> {
      Assert.assertTrue("Straddle move should be scheduled for given WI Gkey",
          itvMoveExistsForChe(inCheGkey, AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET));
    });
  }

  /**
   * Matches on the CHE gkey instead of the WI, so any move held by that carrier in the given
   * statuses counts, whatever its work instruction.
   */
  default boolean itvMoveExistsForChe(@NotNull Serializable inCheGkey,
                                      @NotNull Set<ControlItvMoveStatusEnum> inItvMoveStatuses) {
    DomainQuery dq = QueryUtils.createDomainQuery("ItvMove")
        .addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_CHE_GKEY, inCheGkey))
        .addDqPredicate(PredicateFactory.in(ControlField.ITVMOVE_STATUS, inItvMoveStatuses));

    return getHibernateApi().existsByDomainQuery(dq);
  }

  default void createScheduledItvMove(@NotNull Long inWiGkey, @NotNull Long inStraddleGkey, @NotNull Long inPoolGkey) {
    session().openAndRun(() -> {
      // Both entities are loaded and asserted non-null before use, so a bad gkey fails with a
      // clear message rather than an exception on getCheShortName or getWiToPosition.
      Che straddle = (Che) getEntity(Che.class, inStraddleGkey);
      WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
      Assert.assertNotNull("Straddle is null", straddle);
      Assert.assertNotNull("Wi is null", wi);
      // The move is SCHEDULED, single-collect single-carry, with purpose UNKNOWN, the carrier's
      // short name, and the name of the WI's to-position as its destination.
      ItvMove move = new ItvMove(inWiGkey, inStraddleGkey, straddle.getCheShortName(), inPoolGkey, new Date(),
          ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED,
          wi.getWiToPosition().getPosName(), ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_SINGLE_CARRY, 1);
      // Sets a snapshot time, which getItvMoveForWi sorts on when it picks among active moves.
      move.setItvmoveSnapshotTime(Date.from(Instant.now()));
      getHibernateApi().save(move);
    });
  }

  default IWorkAssignmentManager getWorkAssignmentManager(){
    // Looks up the bean named workAssignmentManager from Roastery on every call.
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }
}
