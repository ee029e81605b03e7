package com.talbero.control.business.rtg.harness;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.HasHarness;
import com.talbero.argo.testharness.RequiredFixture;
import com.talbero.argo.testharness.RequiredLogs;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.rtg.IRtgSequencerDataProvider;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitEventExtractManager;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;

public interface SingleWiRtgMixin extends LiveDataCacheMixin, N4Resolver
{
  Logger LOGGER = Logger.getLogger(SingleWiRtgMixin.class);

  /**
   * These keys are stored on moves and trucks to record which simulated steps have run. They make
   * repeated steps either no-ops or errors.
   */
  TypedKey<IRtgCrane> CRANE_ACCEPTS_MOVE = TypedKey.create("SingleWiRtgMixin.CRANE_ACCEPTS_MOVE", IRtgCrane.class);
  TypedKey<Boolean> CRANE_COMPLETES_MOVE = TypedKey.booleanKey("SingleWiRtgMixin.CRANE_COMPLETES_MOVE");
  TypedKey<Boolean> TRUCK_DISPATCHED = TypedKey.booleanKey("SingleWiRtgMixin.TRUCK_DISPATCHED");
  TypedKey<ITruck> TRUCK_ACCEPTS_MOVE = TypedKey.create("SingleWiRtgMixin.TRUCK_ACCEPTS_MOVE", ITruck.class);
  TypedKey<ITruck> TRUCK_RECEIVES_MOVE = TypedKey.create("SingleWiRtgMixin.TRUCK_RECEIVES_MOVE", ITruck.class);
  TypedKey<Boolean> TRUCK_CONFIRMS_AT_BLOCK = TypedKey.booleanKey("SingleWiRtgMixin.TRUCK_CONFIRMS_AT_BLOCK");



  /**
   * Returns the fixture to use for framework tests
   *
   * @return the fixture to use for tests with this mixin
   */
  @RequiredFixture
  static TestFixture required()
  {
    return SingleWiRtgFixture.INSTANCE;
  }

  /**
   * Configures logging for RTG tests by default
   *
   * @param inLogger the logger to configure
   */
  @RequiredLogs
  static void configureLogs(LoggerControl inLogger)
  {
    inLogger.setLevel("com.talbero.control.business.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.control.portal.optimization.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.extension.optimization.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.optimization.portal.solver", Level.DEBUG);
    inLogger.setLevel("com.talbero.framework.portal.cache", Level.ERROR);
    inLogger.setLevel(UnitEventExtractManager.class, Level.OFF);

    inLogger.setLevel("com.talbero.control.rise.visualization.YardCraneHtmlBuilder", Level.TRACE);
  }


  /**
   * Creates an implementation of this mixin from a test harness instance
   *
   * @param inHarness the test harness instance
   * @return the created mixin
   */
  static SingleWiRtgMixin create(HasHarness inHarness)
  {
    // The mixin has exactly one abstract method, so delegating to inHarness's harness() is enough
    // to implement it.
    return inHarness::harness;
  }



  /**
   * Creates a new RTG model builder for a yard with two transtainer blocks without transfer zones, using the
   * RTG_1WI bin model.
   */
  default RtgModelBuilder newBuilderForLaneA()
  {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
    yardModel.setBinModelCode("RTG_1WI");
    return new RtgModelBuilder(yardModel);
  }


  /**
   * Creates a new RTG model builder for a yard with one transtainer block without a transfer zone, using the
   * RTG_1WI bin model.
   */
  default RtgModelBuilder newBuilderForLaneB()
  {
    YardModel yardModel = YardModelFactory.oneTranstainerBlockWithoutTz();
    yardModel.setBinModelCode("RTG_1WI");
    return new RtgModelBuilder(yardModel);
  }


  /**
   * Runs the rtg sequencer data provider for a lane using the single-WI test configuration settings, and returns
   * the resulting rtg model.
   *
   * @param inLaneName the name of the lane
   *
   * @return the rtg model data read by the rtg sequencer's data provider
   */
  default IRtgModel runRtgSequencerDataProvider(String inLaneName)
  {
    return runRtgSequencerDataProvider(inLaneName, RtgTestUtils.getRtgSequencerSingleWiConfigForTests());
  }


  /**
   * Runs the rtg sequencer data provider for a lane using the given configuration settings, and returns
   * the resulting rtg model.
   *
   * @param inLaneName the name of the lane
   * @param inConfigProvider the configuration settings for the run
   *
   * @return the rtg model data read by the rtg sequencer's data provider
   */
  default IRtgModel runRtgSequencerDataProvider(String inLaneName, IRtgSequencerConfigProvider inConfigProvider)
  {
    // The cache is rebuilt before each run so the data provider reads the current database state,
    // including changes made by the simulation methods.
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    IProblemSolver problemSolver = RtgTestUtils.buildRtgSequencer()
        .setUserContext(harness().getUserForYard())
        .setSolveContext(RtgMixin.createRtgSequencerSolveContext(inLaneName))
        .setConfigProvider(inConfigProvider)
        .buildProblemSolver();
    // Only the data provider runs here, not a solve.
    problemSolver.callDataProvider();

    IRtgModel model = ((IRtgSequencerDataProvider)problemSolver.getDataProvider()).getRtgModel();
    return RtgMixin.assertModel(model);
  }


  /**
   * Runs the rtg sequencer using the single-WI test configuration settings.
   * <p>
   * This method is synchronous.
   *
   * @param inLaneName the name of the lane
   *
   * @return the summary of results from the run
   */
  default RtgSequencerResults runRtgSequencer(String inLaneName)
  {
    return runRtgSequencer(inLaneName, RtgTestUtils.getRtgSequencerSingleWiConfigForTests());
  }


  /**
   * Runs the rtg sequencer using a configuration settings object specific to this test condition.
   * <p>
   * This method is synchronous.
   *
   * @param inLaneName the name of the lane
   * @param inConfigProvider the configuration settings for the run
   *
   * @return the summary of results from the run
   */
  default RtgSequencerResults runRtgSequencer(String inLaneName, IRtgSequencerConfigProvider inConfigProvider)
  {
    // The cache is rebuilt here for the same reason as in runRtgSequencerDataProvider.
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    IProblemSolverClient client = RtgTestUtils.buildRtgSequencer()
        .setConfigProvider(inConfigProvider)
        .setUserContext(harness().getUserForYard())
        .setSolveContext(RtgMixin.createRtgSequencerSolveContext(inLaneName))
        .buildClientAndStart();

    // getUnchecked blocks until the solve finishes, which makes this method synchronous. A failure
    // is rethrown as an unchecked exception.
    ISolveStatusEvent solveStatusEvent = Futures.getUnchecked(client);
    return new RtgSequencerResults(solveStatusEvent, client.getProblemSolver());
  }





  /**
   * Simulates an RTG accepting the inbound (discharge) or outbound (load) move to follow.
   * <p>
   * If the move has already been accepted by <tt>inCrane</tt>, the method returns harmlessly; if it was accepted by a
   * different crane, an exception is thrown.
   * <p>
   * <b>Database Updates:</b>
   * <ul>
   * <li>a new crane work assignment is created and set on the WI</li>
   * <li>the crane job step state is changed to {@link CheJobStepStateEnum#LADENTOROW}</li>
   * </ul>
   * <p>
   * Afterwards, the WI-to-crane work assignment gkey links may randomly be cleared, leaving only the pkey link.
   *
   * @param inCrane the RTG accepting the move
   * @param inMove  the move accepted
   */
  default void craneAcceptsMove(IRtgCrane inCrane, IRtgMove inMove)
  {
    // The CRANE_ACCEPTS_MOVE value on the move records which crane took it. A repeat call by the
    // same crane returns without touching the database. A call by another crane fails with
    // IllegalArgumentException, because the check compares instances with ==.
    if (inMove.containsKey(CRANE_ACCEPTS_MOVE))
    {
      Preconditions.checkArgument(inCrane == inMove.findResource(CRANE_ACCEPTS_MOVE),
                                  "move was already accepted by a different crane");
      return;
    }

    session().joinOrCreate().openAndRun(() -> {

      WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getLiftWiGkey());
      Che crane = getEntity(Che.class, inCrane.getCheGkey());

      // The crane must be IDLE to accept a move. Completing a move sets IDLE again, so a crane can
      // take its next move only after its previous one is complete.
      Assert.assertEquals(CheJobStepStateEnum.IDLE, crane.getCheJobStepStateEnum());
      crane.setCheJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);

      WorkAssignment cheWa = new WorkAssignment();
      cheWa.setWorkassignmentPkey(UniquePkeys.next());
      cheWa.setWorkassignmentChe(crane);
      cheWa.setWorkassignmentYard(ContextHelper.getThreadYard());
      cheWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      cheWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
      getHibernateApi().save(cheWa);

      wi.updateWiCheWorkAssignment(cheWa);

    });

    // The marker is written only after the session block returns. If the block throws, the move
    // still counts as unaccepted and a retry repeats the database updates.
    inMove.putValue(CRANE_ACCEPTS_MOVE, inCrane);

    // The UPDATE below clears che_work_assignment_gkey on every inv_wi row that has a pkey link,
    // not only this move's WI. Later lookups therefore have to resolve the crane WA by pkey as
    // well as gkey.
    boolean chaos = new Random().nextBoolean();
    if (chaos)
    {
      DatabaseHelper helper = (DatabaseHelper) Roastery.getBean("dbHelper");
      helper.execute("UPDATE inv_wi SET che_work_assignment_gkey = null where che_work_assignment_pkey is not null");
    }
  }

  /**
   * Simulates an RTG conducting the inbound (discharge) or outbound (load) move to follow.
   * <p>
   * The move is first accepted by the crane if needed. If the move has already been completed, an
   * {@link IllegalStateException} is thrown.
   * <p>
   * <b>Database Updates:</b>
   * <ul>
   * <li>the crane job step state is changed to {@link CheJobStepStateEnum#IDLE}</li>
   * <li>the crane's last known position is changed to the yard position of the move's stowage block coordinate</li>
   * <li>the crane work assignment is completed</li>
   * <li>for gate moves, the UFV position is corrected (outbound) or updated (inbound) and the WI is completed</li>
   * <li>for ITV moves, the truck's position and job step state are updated</li>
   * <li>otherwise the WI's move stage is changed to {@link WiMoveStageEnum#COMPLETE} or
   * {@link WiMoveStageEnum#CARRY_UNDERWAY}</li>
   * </ul>
   *
   * @param inCrane the RTG completing the move
   * @param inMove  the move completed
   */
  default void craneCompletesMove(IRtgCrane inCrane, IRtgMove inMove)
  {
    // Accepting first makes completion imply acceptance. When the same crane already accepted the
    // move, this call does nothing, so the IDLE check is skipped.
    craneAcceptsMove(inCrane, inMove);

    // This check runs after acceptance, so a second completion call reaches it and throws
    // IllegalStateException.
    if (inMove.containsKey(CRANE_COMPLETES_MOVE))
    {
      throw new IllegalStateException("move has already been completed: " + inMove);
    }

    session().joinOrCreate().openAndRun(() -> {

      WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getLiftWiGkey());
      Che crane = getEntity(Che.class, inCrane.getCheGkey());
      UnitFacilityVisit ufv = wi.getWiUfv();

      crane.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
      // The crane position is always computed as a 20-foot (BASIC20) yard position, whatever the
      // container length.
      LocPosition pos = RtgTestUtils.getYardPositionForCoordinate(inMove.getStowageBlockCoordinate(), EquipBasicLengthEnum.BASIC20);
      crane.setCheLastKnownLocPos(pos);

      // The lookup falls back to the pkey because the random step in craneAcceptsMove may have
      // already nulled the gkey link.
      WorkAssignment cheWa = wi.findCheWaFromGkeyOrPkey();
      cheWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);

      // Gate moves return early, so none of the truck updates or the move-stage branch below apply
      // to them.
      if (inMove.isGateMove())
      {
        if (inMove.isOutbound())
        {
          // An outbound gate unit is placed at RtgModelWriter.getYardPosition(). An inbound one
          // goes to the WI's to-position.
          ufv.correctPosition(RtgModelWriter.getYardPosition(), false);
        }
        else
        {
          ufv.updateLastKnownPosition(wi.getWiToPosition(), new Date());
        }

        wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        return;
      }

      if (inMove.isItvMove())
      {
        Che itv = getEntity(Che.class, (Serializable)inMove.getTruck().findResource(RtgModelBuilder.TT_GKEY));
        // The truck is given the same position as the crane.
        itv.setCheLastKnownLocPos(pos);

        CheJobStepStateEnum truckState;
        // An inbound truck has delivered its container and becomes IDLE. An outbound truck heads
        // to its drop target: the ship for VeslLoad, the rail for RailLoad, and a row for any
        // other kind.
        if (inMove.isInbound())
        {
          truckState = CheJobStepStateEnum.IDLE;
        }
        else if (inMove.getWiMoveKind() == WiMoveKindEnum.VeslLoad)
        {
          truckState = CheJobStepStateEnum.TOSHIPTODROPCNTR;
        }
        else if (inMove.getWiMoveKind() == WiMoveKindEnum.RailLoad)
        {
          truckState = CheJobStepStateEnum.TORAILTODROPCNTR;
        }
        else
        {
          truckState = CheJobStepStateEnum.TOROWTODROPCNTR;
        }

        itv.setCheJobStepStateEnum(truckState);

        // for inbound moves the truck's part is done, so its work assignment is completed
        if (inMove.isInbound())
        {
          // The ITV WA is also resolved by gkey or pkey, because randomlyBreakItvWorkAssignment
          // may clear the gkey link.
          wi.findItvWaFromGkeyOrPkey().setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
        }
      }

      // Intrastack moves without an ITV fall into the else branch and complete here, like inbound
      // moves.
      if (inMove.isOutbound() || (inMove.isIntrastack() && inMove.isItvMove()))
      {
        // the container is now on the truck, which still has to carry it
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
      }
      else
      {
        ufv.updateLastKnownPosition(wi.getWiToPosition(), new Date());
        wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        // The ITV-from id is cleared once the WI completes.
        wi.setItvFromItvId(null);
      }
    });

    inMove.putValue(CRANE_COMPLETES_MOVE, Boolean.TRUE);
  }


  /**
   * Simulates dispatching a terminal truck on all of its moves by creating a work assignment for it in the database.
   * <p>
   * This method is <b>idempotent</b>; if <tt>inTruck</tt> has already been dispatched, the method returns harmlessly.
   * <p>
   * <b>Database Updates:</b>
   * <ul>
   * <li>a new WA is created for the truck with status {@link WaStatusEnum#UNKNOWN} and move purpose
   * {@link WaMovePurposeEnum#UNKNOWN}</li>
   * <li>each carry WI of the truck gets the truck's WA, the ITV dispatch flag and the truck itself</li>
   * </ul>
   * <p>
   * Afterwards, the wi-itvWa link of each move may randomly be set to null.
   *
   * @param inTruck the truck to dispatch
   */
  default void assignTruck(ITruck inTruck)
  {
    // These preconditions run before the idempotency check, so misuse throws even on a repeated
    // call.
    Preconditions.checkArgument(!inTruck.isRoadTruck(), "method not applicable for road/gate moves");
    Preconditions.checkArgument(inTruck.containsKey(ITruck.TERMINAL_TRUCK_CHE_GKEY), "method requires terminal truck in database");
    if (inTruck.containsKey(TRUCK_DISPATCHED))
    {
      return;
    }

    // A single WA is created for the truck and shared by all of its carry WIs.
    session().joinOrCreate().openAndRun(() -> {

      Che itv = getEntity(Che.class, (Serializable)inTruck.findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
      WorkAssignment itvWa = new WorkAssignment();
      itvWa.setWorkassignmentPkey(UniquePkeys.next());
      itvWa.setWorkassignmentChe(itv);
      itvWa.setWorkassignmentYard(ContextHelper.getThreadYard());
      itvWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      itvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
      getHibernateApi().save(itvWa);

      for (IRtgMove move : inTruck.getTruckMoves())
      {
        WorkInstruction itvWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
        // Every carry WI must still be undispatched and PLANNED. If an assertion fails,
        // TRUCK_DISPATCHED is never set.
        Assert.assertNull("wi.itvWa should be null", itvWi.getWiItvWorkAssignment());
        Assert.assertEquals("unexpected wi move stage", WiMoveStageEnum.PLANNED, itvWi.getWiMoveStage());

        itvWi.updateWiItvWorkAssignment(itvWa);
        itvWi.updateWiEcStateItvDispatch(Boolean.TRUE);
        itvWi.updateWiItv(itv);
      }
    });

    inTruck.putValue(TRUCK_DISPATCHED, Boolean.TRUE);
    inTruck.getTruckMoves().forEach(SingleWiRtgMixin::randomlyBreakItvWorkAssignment);
  }


  /**
   * Randomly clears the wi.itvWa link of the move's carry WI, if its truck has been dispatched and no transaction
   * is bound.
   *
   * @param inMove the move whose carry WI may lose its ITV work assignment link
   */
  static void randomlyBreakItvWorkAssignment(IRtgMove inMove)
  {
    if (!inMove.getTruck().containsKey(TRUCK_DISPATCHED))
    {
      return;
    }

    // The raw SQL update below is only issued when no transaction is bound to the thread.
    if (TransactionParms.isBound())
    {
      return;
    }

    // The link is cleared only when nextBoolean() returns false, so each call has even odds of
    // changing anything.
    boolean chaos = new Random().nextBoolean();
    if (chaos)
    {
      return;
    }

    // Unlike the crane update, this UPDATE targets only this move's carry WI, keyed by its gkey.
    String sql = "UPDATE inv_wi SET itv_work_assignment_gkey = null WHERE gkey = " + inMove.getCarryWiGkey();
    LOGGER.debug("breaking the wi.itvWa link: " + sql);
    DatabaseHelper helper = (DatabaseHelper) Roastery.getBean("dbHelper");
    helper.execute(sql);
  }


  /**
   * Simulates a terminal truck accepting the inbound (discharge) or outbound (load) move to follow.
   *
   * @param inMove the move accepted
   */
  default void truckAcceptsMove(IRtgMove inMove)
  {
    // Dispatching is idempotent, so every truck step can start by ensuring the truck has its WA.
    assignTruck(inMove.getTruck());
    if (inMove.containsKey(TRUCK_ACCEPTS_MOVE))
    {
      // The check compares truck instances with ==. A move held by another truck fails with
      // IllegalArgumentException.
      Preconditions.checkArgument(inMove.getTruck() == inMove.findResource(TRUCK_ACCEPTS_MOVE),
                                  "move already accepted by a different truck");
      return;
    }

    session().joinOrCreate().openAndRun(() -> {
      Che itv = getEntity(Che.class, (Serializable)inMove.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));

      CheJobStepStateEnum truckState;
      // An outbound truck goes to the row to collect. An inbound truck goes to the ship for
      // VeslDisch, the rail for RailDisch, and a row for any other kind.
      if (inMove.isOutbound())
      {
        truckState = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
      }
      else if (inMove.getWiMoveKind() == WiMoveKindEnum.VeslDisch)
        {
          truckState = CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR;
        }
        else if (inMove.getWiMoveKind() == WiMoveKindEnum.RailDisch)
        {
          truckState = CheJobStepStateEnum.TORAILTOCOLLECTCNTR;
        }
        else
        {
          truckState = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
        }

        itv.setCheJobStepStateEnum(truckState);
    });

    inMove.putValue(TRUCK_ACCEPTS_MOVE, inMove.getTruck());
  }


  /**
   * Simulates a terminal truck receiving the container during an inbound move.
   *
   * @param inMove the move confirmed
   */
  default void truckReceivesContainer(IRtgMove inMove)
  {
    // Calling this for an outbound move throws IllegalArgumentException.
    Preconditions.checkArgument(inMove.isInbound(), "method is only applicable for inbound moves");

    truckAcceptsMove(inMove);

    if (inMove.containsKey(TRUCK_RECEIVES_MOVE))
    {
      Preconditions.checkArgument(inMove.getTruck() == inMove.findResource(TRUCK_RECEIVES_MOVE),
                                  "move already received by a different truck");
      return;
    }

    session().joinOrCreate().openAndRun(() -> {
      // Truck steps act on the carry WI, while crane steps act on the lift WI.
      WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
      Che itv = getEntity(Che.class, (Serializable)inMove.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));

      // Once the container is received, the carry is underway and the truck heads to the row to
      // drop it.
      wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
      itv.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
    });

    inMove.putValue(TRUCK_RECEIVES_MOVE, inMove.getTruck());
  }


  /**
   * Simulates a terminal truck acknowledgement of physically arriving at the bay where the container will be
   * loaded/unloaded on the move.  This is equivalent to the truck driver confirming he's at the block.
   * <p>
   * If <tt>inMove</tt> has already been confirmed at-row, an {@link IllegalStateException} is thrown.
   *
   * @param inMove the move confirmed
   */
  default void truckConfirmsAtRow(IRtgMove inMove)
  {
    // Acceptance and, for inbound moves, receipt are idempotent, so they run first. Only the
    // at-row confirmation itself rejects a repeat.
    truckAcceptsMove(inMove);

    if (inMove.isInbound())
    {
      truckReceivesContainer(inMove);
    }

    if (inMove.containsKey(TRUCK_CONFIRMS_AT_BLOCK))
    {
      throw new IllegalStateException("truck has already confirmed at block: " + inMove);
    }

    session().joinOrCreate().openAndRun(() -> {
      WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
      Che itv = getEntity(Che.class, (Serializable)inMove.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));

      // The truck is placed at the yard section position of the coordinate, unlike the crane's
      // 20-foot yard position.
      LocPosition pos = RtgTestUtils.getYardSectionLocPosition(inMove.getStowageBlockCoordinate());
      itv.setCheLastKnownLocPos(pos);

      if (inMove.isInbound())
      {
        // Inbound trucks wait to drop their container. Outbound trucks wait to collect one.
        itv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
      }
      else
      {
        itv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      }
    });

    inMove.putValue(TRUCK_CONFIRMS_AT_BLOCK, Boolean.TRUE);
  }

  /**
   * Verifies the number of RTG move entities that currently exist in the database.
   *
   * @param inExpected the number of moves expected to exist in the database
   */
  default void assertRtgMoveEntityCount(int inExpected)
  {
    // This delegates to an RtgMixin built on the same harness.
    RtgMixin.create(this).assertRtgMoveEntityCount(inExpected);
  }

  /**
   * Updates the trkDir and trkSSQ EC parameters.
   *
   * @param inTrkdir        the trkDir value
   * @param inTrkssq        the trkSSQ value
   */
  default void updateTrkEcParameters(String inTrkdir, String inTrkssq)
  {
    RtgMixin.create(this).updateTrkEcParameters(inTrkdir, inTrkssq);
  }
}
