/*
 * Static helpers for ASC data tests: they run a solver for one of four problem types and wait for
 * its status, read ASC models from spreadsheet files, build and dispatch ASC moves and work
 * instructions, move trucks and UTRs through gate and transfer stages, and tear down blocks, CHEs,
 * points of work and units in dependency order. Most helpers act through HibernateApi and Roastery
 * beans inside the current thread's yard, facility and user context, so callers must have that
 * context set. The clean-up methods build on each other. purgeSingleBlock deletes the block's
 * moves, then its CHEs via purgeReferencesToChe, then the block and its transfer zones. Each step
 * flushes the session so the next one sees the earlier deletes.
 */
package com.talbero.control.business.asc;

import com.google.common.base.Predicate;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.DocTypeUsageEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.DocumentType;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.candidate.BasicCandidateMoveCollection;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.control.business.asc.reader.BasicAscModelConfiguration;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.AscSnapshotWriter;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.ilog.AscidIlogTranslator;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscExcelBlockFileReader;
import com.talbero.control.portal.optimization.asc.util.AscExcelModelAssertions;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.portal.optimization.asc.util.AscidResultsDirectoryWriter;
import com.talbero.control.portal.optimization.carmg.CarmgIlogTranslator;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.SparcsInventoryUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.util.RoadBizUtil;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static utility methods for use in ASC data tests.
 */
public class AscTestUtils extends AscSchedulerUtils {

  /**
   * Disable constructor
   */
  private AscTestUtils() {
    // empty
  }

  /**
   * Solves the ASC_IDR_SCHEDULER problem type. Like the other three run methods, it returns only a
   * successful status event and otherwise throws, as runCommon decides.
   */
  public static ISolveStatusEvent runAscidScheduler(@NotNull UserContext inUserContext, @NotNull AscSchedulerSolveContext inSolveContext) throws Exception {
    return runCommon(inUserContext, inSolveContext, ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId());
  }

  /**
   * Same flow for CARMG_SCHEDULER, taking the same AscSchedulerSolveContext type as the ASC
   * problem types.
   */
  public static ISolveStatusEvent runCarmgScheduler(@NotNull UserContext inUserContext, @NotNull AscSchedulerSolveContext inSolveContext) throws Exception {
    return runCommon(inUserContext, inSolveContext, ControlProblemTypeEnum.CARMG_SCHEDULER.getId());
  }

  /**
   * Same as runAscidScheduler, but for the ASC_ST_SCHEDULER (short-term) problem type.
   */
  public static ISolveStatusEvent runAscstScheduler(@NotNull UserContext inUserContext, @NotNull AscSchedulerSolveContext inSolveContext) throws Exception {
    return runCommon(inUserContext, inSolveContext, ControlProblemTypeEnum.ASC_ST_SCHEDULER.getId());
  }

  /**
   * Same as runAscidScheduler, but for the ASC_GM_SCHEDULER (grand model) problem type.
   */
  public static ISolveStatusEvent runAscgmScheduler(@NotNull UserContext inUserContext, @NotNull AscSchedulerSolveContext inSolveContext) throws Exception {
    return runCommon(inUserContext, inSolveContext, ControlProblemTypeEnum.ASC_GM_SCHEDULER.getId());
  }

  /**
   * Builds a solver client from the database configuration for the problem type, starts it and
   * blocks up to 3600 seconds (one hour) for the status event. A failure status becomes a
   * BizViolation built from the event's messages. A status that is neither failure nor success
   * raises IllegalStateException, so a caller only ever receives a successful event.
   */
  private static ISolveStatusEvent runCommon(UserContext inUserContext, AscSchedulerSolveContext inSolveContext, String inProblemType) throws Exception {
    IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemType,
        inSolveContext).buildClientAndStart();
    ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) client.get(3600L, TimeUnit.SECONDS);
    if (solveStatusEvent.isFailure()) {
      throw CarinaUtils.convertToBizViolation(solveStatusEvent.getMessages());
    } else if (!solveStatusEvent.isSuccess()) {
      throw new IllegalStateException("solver reports status other than SUCCESS");
    }
    return solveStatusEvent;
  }

  /**
   * Convenience method; returns filepath used as default test source in ASCID test data
   */
  public static String getDefaultImminentDispatchFilepath() {
    return DEFAULT_IMMINENT_DISPATCH_FILEPATH;
  }

  /**
   * Convenience method; returns filepath used as default test source in CARMG test data
   */
  public static String getDefaultCarmgFilepath() {
    return DEFAULT_CARMG_FILEPATH;
  }

  /**
   * Lists four spreadsheet models, with the 02XY default from the constant first, then the 01XY,
   * 03XY and 04XY models. Arrays.asList gives a fixed-size list, so callers cannot add or remove
   * entries.
   */
  public static List<String> getImminentDispatchFilepaths() {
    return Arrays.asList(
        getDefaultImminentDispatchFilepath(),
        "testdata/ascdata/id/defaultModels/01XY default model.xlsx",
        "testdata/ascdata/id/defaultModels/03XY default model.xlsx",
        "testdata/ascdata/id/defaultModels/04XY default model.xlsx"
    );
  }

  public static IAscModel readDefaultImminentDispatchModel() {
    // Uses the current time as snapshot time and runs the model assertions.
    return readImminentDispatchModel(getDefaultImminentDispatchFilepath(), new Date(), true);
  }

  public static IAscModel readDefaultCarmgModel() {
    // CARMG models go through the same imminent dispatch reader. Only the file path differs, taken
    // from DEFAULT_CARMG_FILEPATH.
    return readImminentDispatchModel(getDefaultCarmgFilepath(), new Date(), true);
  }

  /**
   * Read an ASCID model from .xlsx file specified by filepath. Perform assertions of the model against the source .xls file.
   */
  public static IAscModel readImminentDispatchModel(String inFilepath) {
    // Always runs the model assertions; the three-argument overload lets a caller skip them or fix
    // the snapshot time.
    return readImminentDispatchModel(inFilepath, new Date(), true);
  }

  /**
   * Read a grand model from the .xlsx file at the filepath, through the same block file reader as the imminent
   * dispatch models, with the current time as the snapshot time and the model assertions run.
   */
  public static IAscModel readGrandModel(String inFilepath) {
    return readImminentDispatchModel(inFilepath, new Date(), true);
  }

  /**
   * Reads one model from a spreadsheet with a fresh default model configuration and optionally
   * checks it with AscExcelModelAssertions. It then waits up to 5000 ms for the reader to be
   * garbage collected and returns the model. Any Throwable, including a failed assertion, is
   * logged and rethrown wrapped in a BizFailure.
   */
  public static IAscModel readImminentDispatchModel(@NotNull String inFilepath, @NotNull Date inSnapshotTime, boolean inPerformModelAssertions) {
    // The @NotNull annotations are not enforced at runtime, so a null path or time is rejected
    // here before any reader is built.
    if (inFilepath == null) {
      throw new NullPointerException();
    }
    if (inSnapshotTime == null) {
      throw new NullPointerException();
    }

    LOGGER.info("reading imminent dispatch model at: " + inFilepath);
    try {
      IAscModelConfiguration modelConfig = getDefaultAscModelConfiguration();
      AscExcelBlockFileReader reader = new AscExcelBlockFileReader(inFilepath, inSnapshotTime, modelConfig);
      IAscModel model = reader.readModel();

      if (inPerformModelAssertions) {
        // run some assertions on the model
        new AscExcelModelAssertions(model).doAssert();
      }

      // release the reader and give the garbage collector a chance to collect it
      WeakReference reference = new WeakReference(reader, REF_QUEUE);
      // Clearing the local reference leaves the reader reachable only through the WeakReference
      // registered with REF_QUEUE, which is enqueued once the collector reclaims the reader.
      reader = null;
      // The boolean result is not inspected, so after 5000 ms the model is returned whether or not
      // collection was seen. With this limit the wait sleeps 500 ms between polls.
      waitForReferenceToBeCollected(REF_QUEUE, 5000L);

      return model;
    } catch (Throwable t) {
      LOGGER.error("failed to read imminent dispatch model", t);
      // Wrapping turns checked exceptions and assertion errors into an unchecked BizFailure, so
      // callers need no throws clause for model reading.
      throw BizFailure.wrap(t);
    }
  }

  /**
   * With inSuppressValidation true, returns a new anonymous ControlDispatcherPea whose
   * performDispatchValidations always returns null, which means no violation, so dispatch goes
   * ahead whatever the CHE and WI state. Otherwise returns the controlDispatcher bean from
   * Roastery.
   */
  public static IControlDispatcher getControlDispatcher(boolean inSuppressValidation) {
    if (inSuppressValidation) {
      return new ControlDispatcherPea() {
        @Override
        @Nullable
        public BizViolation performDispatchValidations(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) throws BizViolation {
          return null;
        }
      };
    } else {
      return (IControlDispatcher) Roastery.getBean("controlDispatcher");
    }
  }

  // used to see if the garbage collector has collected the excel reader
  private static final ReferenceQueue<Object> REF_QUEUE = new ReferenceQueue<Object>();

  /**
   * Wait until an object is remove from the ReferenceQueue (indicating that it has been garbage collected).
   * This method waits for at most the timeout period (in milliseconds) and returns true if/when the object is
   * GC'ed or false if the wait times out.
   */
  public static boolean waitForReferenceToBeCollected(ReferenceQueue<Object> inQueue, long inTimeMillis) throws InterruptedException {
    Object o;
    // keep polling the queue until either we get an object or the timeout period expires
    long expireTime = System.currentTimeMillis() + inTimeMillis;
    // Polls once before any sleep, so a reference already in the queue returns true at once.
    o = inQueue.poll();

    // Each round sleeps a tenth of the timeout, requests a collection and polls again; with 5000
    // ms that is 500 ms per round, about ten rounds. The deadline is checked only before sleeping,
    // so the total wait can run past the timeout by one sleep. A timeout under 10 ms gives a sleep
    // of 0.
    while (o == null && (System.currentTimeMillis() < expireTime)) {
      Thread.sleep(inTimeMillis / 10L);
      // System.gc only requests a collection; the poll after it decides the result.
      System.gc();
      o = inQueue.poll();
    }

    // return true if the queue returned an object (it has been GC'ed)
    return o != null;
  }

  public static IAscMoveManager getAscMoveManager() {
    return (IAscMoveManager) Roastery.getBean("ascMoveManager");
  }

  /**
   * Deletes the CHE's zone rows through the domain query from AscSchedulerUtils and flushes at
   * once, so later deletes in the same session see the zones gone.
   */
  public static void deleteCheZones(Che inChe) {
    DomainQuery dq = AscSchedulerUtils.createCheZoneDomainQuery(inChe);
    HibernateApi.getInstance().deleteByDomainQuery(dq);
    HibernateApi.getInstance().flush();
  }

  /**
   * Finds every CHE with a zone in the given block. ITVs keep their entity and lose only their
   * zones. Every other CHE is unlinked by purgeReferencesToChe and then deleted.
   */
  public static void deleteAscChesInBlock(Serializable inBlockGkey) {
    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    StackBlock mainBlock = StackBlock.hydrate(inBlockGkey);
    Collection<Che> ches = controlFinder.findChesWithZonesInBlock(mainBlock);
    for (Che c : ches) {
      if (c.isItv()) {
        LOGGER.warn("Attempting to delete ITV with a zone in the block; Skipping... Why does ITV have a che zone? [che=" + c.getCheShortName() + " block=" + mainBlock.getAbnName() + "]");
        deleteCheZones(c);
      } else {
        // call the normal clean-up method to un-link the che from existing entities
        purgeReferencesToChe(c);
        // delete the che entity
        HibernateApi.getInstance().delete(c, true);
      }
    }
  }

  /**
   * Method clean ups the references that could exists for a che object in the array of objects below.
   * The cleanup would be done before deleting the che object.
   * <p/>
   * EcEvent objects.
   * WorkInstruction objects.
   * CheSwap Relationship objects.
   * WorkAssignment objects.
   * Che Zones Objects.
   */
  public static void purgeReferencesToChe(Che inChe) {
    // Each numbered step below flushes before the next, so rows that point at the CHE are gone
    // before the rows they reference are deleted. Zones go last.
    LOGGER.info("purging references to che " + inChe);
    // <1>. Purge the EcEvent objects
    ControlTestUtils.purgeAllEcEvents();
    // Purge the Move events
    ControlTestUtils.purgeAllMoveEvents();
    // Purge the TransferTimeHistory records
    ControlTestUtils.purgeAllTransferTimeHistoryRecords();

    // <2>. Delete the Work Instructions involving the CHE, yard shift WIs first
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(
            PredicateFactory.disjunction()
                .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
                .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
                .add(PredicateFactory.eq(MovesField.WI_CHE, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_ITV, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, inChe.getCheGkey()))
        )
        .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_YARD_SHIFT_TARGET_WI))
    );

    // This flush makes the WIs that have a yard shift target WI disappear before the remaining
    // WIs, which they may point at, are deleted in the second pass.
    HibernateApi.getInstance().flush();

    // Same disjunction, now limited to WIs without a yard shift target. It matches any WI that has
    // an ITV or CHE work assignment at all, whichever CHE that is. It also matches WIs naming this
    // CHE as CHE, ITV, intended or nominated CHE.
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(
            PredicateFactory.disjunction()
                .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
                .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
                .add(PredicateFactory.eq(MovesField.WI_CHE, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_ITV, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getCheGkey()))
                .add(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, inChe.getCheGkey()))
        )
        .addDqPredicate(PredicateFactory.isNull(MovesField.WI_YARD_SHIFT_TARGET_WI))
    );

    HibernateApi.getInstance().flush();

    // <3>. Drop any CHE Swap entities
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("CheSwap")
        .addDqPredicate(PredicateFactory.eq(ControlField.CSW_RELATED_CHE, inChe.getCheGkey()))
    );

    // CheSwap rows that name this CHE as related CHE are removed and flushed before its work
    // assignments go.
    HibernateApi.getInstance().flush();

    // <4>. Drop all WA which involve this CHE
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey())))
    );

    // The CHE's work assignments are dropped only after the WIs that may reference them through
    // their work assignment fields were deleted above.
    HibernateApi.getInstance().flush();

    // <5>. Drop CHE Zone entities related to this CHE
    deleteCheZones(inChe);
  }

  /**
   * Removes every TransferZoneAssociation in which the bin is either the stowage bin or the
   * transfer zone bin. For each one, the MoveKindAllowed rows under its transfer zone are deleted
   * first, then the association itself.
   */
  public static void deleteTransferZoneAssociationsReferencingBin(Serializable inBinGkey) {
    PredicateIntf stowageBlockPredicate = PredicateFactory.eq(YardField.TZA_STOWAGE_BIN, inBinGkey);
    PredicateIntf transferZoneBlockPredicate = PredicateFactory.eq(YardField.TZA_TRANSFER_ZONE_BIN, inBinGkey);
    DomainQuery dq = QueryUtils.createDomainQuery("TransferZoneAssociation")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(stowageBlockPredicate)
            .add(transferZoneBlockPredicate)
        );

    HibernateApi hapi = HibernateApi.getInstance();
    for (Object o : hapi.findEntitiesByDomainQuery(dq)) {
      // delete the move kinds allowed under the transfer zone before deleting the association
      TransferZoneAssociation tzAssociation = (TransferZoneAssociation) o;
      deleteMoveKindAllowEntitiesReferencingTz(tzAssociation);
      HibernateApi.getInstance().delete(o, true);
    }
  }

  /**
   * Walks the ABM_STACK descendants of the association's transfer zone bin and deletes the
   * MoveKindAllowed found for each stack. Stacks without one are skipped.
   */
  private static void deleteMoveKindAllowEntitiesReferencingTz(@NotNull TransferZoneAssociation inTransferZoneAssociation) {
    AbstractBin tzBin = inTransferZoneAssociation.getTzaTransferZoneBin();
    List<AbstractBin> decendentBins = tzBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

    IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    for (AbstractBin bin : decendentBins) {
      MoveKindAllowed moveKindsAllowed = yardUtils.findMoveKindAllowedForBin(bin);
      if (moveKindsAllowed != null) {
        Roastery.getHibernateApi().delete(moveKindsAllowed, true);
      }
    }
  }

  /**
   * Gathers the transfer zone blocks of the main block and the main block itself, purges CHEs
   * standing in any of them and removes transfer zone associations. Then the block-level rows and
   * finally the bins are deleted.
   */
  protected static void purgeAndDeleteBlock(Serializable inBlockGkey) {
    // hydrate collection of all the transfer zone blocks around this main block
    List<StackBlock> allBlocks = AscSchedulerUtils.getTransferZones(inBlockGkey);
    // hydrate main block
    StackBlock stackBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inBlockGkey);

    List<Serializable> blockGkeys = new ArrayList<Serializable>();

    for (StackBlock block : allBlocks) {
      blockGkeys.add(block.getPrimaryKey());
    }

    // The main block and its gkey are put at index 0, so every loop below handles the main block
    // before its transfer zones.
    allBlocks.add(0, stackBlock);
    blockGkeys.add(0, inBlockGkey);

    // purge and delete all the CHEs whose last known position is in these blocks
    purgeChesReferencingBins(allBlocks);

    LOGGER.info("deleting tz associations referencing bins");
    // Only the main block's gkey is passed, so associations are matched against the main block bin
    // and not against each transfer zone block.
    deleteTransferZoneAssociationsReferencingBin(inBlockGkey);

    LOGGER.info("starting hibernate flush");
    HibernateApi.getInstance().flush();

    // Two loops. The first purges stack status and move-kind rows for every block. The second
    // purges units and deletes each bin with its owned objects, flushing after each block.
    for (StackBlock b : allBlocks) {
      LOGGER.info("purging status status for block [" + b.getAbnName() + "]");
      YardTestUtils.purgeStackStatusForBlock(b);
      LOGGER.info("purging move kind allowed for block [" + b.getAbnName() + "]");
      YardTestUtils.purgeMoveKindAllowedForBlock(b);
    }
    for (StackBlock b : allBlocks) {
      LOGGER.info("purging units referencing bins [" + b.getAbnName() + "]");
      YardTestUtils.purgeUnitsReferencingBin(b);
      AbstractBin.deleteBinAndOwnedObjects(b.getPrimaryKey(), true);
      HibernateApi.getInstance().flush();
    }
  }

  /**
   * Loads every CHE in the system and keeps those whose last known position lies in one of the
   * given blocks; CHEs with no position are skipped. Each match is unlinked and deleted, and the
   * session is flushed after every CHE examined.
   */
  protected static void purgeChesReferencingBins(List<StackBlock> inStackBlocks) {
    LOGGER.info("purgeChesReferencingBins: [" + inStackBlocks + "]");

    // hydrate all of the CHEs in the system
    DomainQuery dq = QueryUtils.createDomainQuery("Che");
    List<Che> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    for (Che c : results) {
      // see if the CHE's position is in any of our protected bins
      LocPosition position = c.getCheLastKnownLocPos();
      if (position == null) {
        continue;
      }
      boolean isPositionInBlock = isPositionInBlock(position, inStackBlocks);
      if (position != null && isPositionInBlock) {
        AscTestUtils.purgeReferencesToChe(c);
        HibernateApi.getInstance().delete(c, true);
      }
      HibernateApi.getInstance().flush();
    }
  }

  /**
   * Delegates to ControlTestUtils so ASC tests can reach it through this class.
   */
  public static void cancelAllTruckTransactions() {
    ControlTestUtils.cancelAllTruckTransactions();
  }

  /**
   * This method is used to delete a single ASC (stack) block specified by the gkey. It will attempt to purge all CHE who have a reference
   * to this block. It will also purge all WIs related to units in this block and attempt to purge all the units themselves
   * and finally purge the block itself and any block transfer zones around it.
   *
   * @param inBlockGkey
   * @throws BizViolation
   */
  public static void purgeSingleBlock(Serializable inBlockGkey) throws BizViolation {

    // A null gkey or an unknown block only logs and returns, so purging a block that is already
    // gone does nothing.
    if (inBlockGkey == null) {
      LOGGER.info("purgeSingleBlock() will not run, null block gkey provided");
      return;
    }

    StackBlock stackBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inBlockGkey);
    if (stackBlock == null) {
      LOGGER.info("block cannot be found, purge will not occur");
      return;
    }

    // assert there is no transaction yard mismatch when purging blocks
    YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(stackBlock.getAbnParentBin(), YardBinModel.class);
    // The block's parent bin is downcast to its YardBinModel to find the owning yard. If that
    // yard's gkey differs from the thread's yard key, the purge stops with IllegalStateException
    // before anything is deleted.
    Long yardKey = yardBinModel.getYrdmdlOwningYard().getYrdGkey();
    if (!yardKey.equals(ContextHelper.getThreadYardKey())) {
      throw new IllegalStateException(
          "yard mismatch:  purging block "
              + stackBlock.getAbnName() + " in yard gkey=" + yardKey + " (" + yardBinModel.getYrdmdlOwningYard().getYrdName() +
              ")" + ", but thread local yard is " + ContextHelper.getThreadYardKey());
    }


    LOGGER.info("purging block: " + stackBlock.getAbnName() + " [gkey=" + inBlockGkey + "]");

    LOGGER.info("deleting existing AscMove entities for this block...");
    // AscMove rows for the block carry crane and work assignment gkeys, so they are deleted and
    // flushed before the CHEs.
    getAscMoveManager().deleteMoves(inBlockGkey);

    HibernateApi.getInstance().flush();

    LOGGER.info("deleting CHEs for this block...");
    deleteAscChesInBlock(inBlockGkey);

    LOGGER.info("deleting block and transfer zones...");
    purgeAndDeleteBlock(inBlockGkey);

    // Any SEVERE message collected in the thread's message collector during the purge is raised as
    // one BizViolation at the end.
    MessageCollector mc = MessageCollectorUtils.getMessageCollector();
    if (mc.containsMessageLevel(MessageLevel.SEVERE)) {
      throw CarinaUtils.convertToBizViolation(mc);
    }
  }

  /**
   * Finds active containers whose full equipment id contains the fragment anywhere, through the
   * LIKE pattern %fragment%; only the id column is fetched. Each container's truck is cleared from
   * its lane before its units are purged, and a single flush follows the loop.
   */
  public static void purgeUnitsWithNameLike(String inNameFragment) {
    LOGGER.info("entering purgeUnitsWithNameLike " + inNameFragment);

    String likeName = "%" + inNameFragment + "%";
    DomainQuery dq = QueryUtils.createDomainQuery("Container")
        .addDqField(ArgoRefField.EQ_ID_FULL)
        .addDqPredicate(PredicateFactory.like(ArgoRefField.EQ_ID_FULL, likeName));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    // Iterates up to the total result count and reads the id value by row index.
    for (int index = 0; index < qr.getTotalResultCount(); index++) {
      String ctrNbr = (String) qr.getValue(index, ArgoRefField.EQ_ID_FULL);
      RoadTestUtils.clearTruckFromLane(ctrNbr);
      InventoryTestUtils.purgeUnitsByEqId(ctrNbr);
    }

    HibernateApi.getInstance().flush();
  }

  /**
   * Each CHE whose short name contains the fragment gets the full purgeReferencesToChe clean-up
   * before deletion. Unlike deleteAscChesInBlock, ITVs are handled the same as other CHEs.
   */
  public static void purgeChesWithNamesLike(String inNameFragment) {
    LOGGER.info("entering purgeChesWithNamesLike " + inNameFragment);

    String likeName = "%" + inNameFragment + "%";
    DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.like(ArgoField.CHE_SHORT_NAME, likeName));
    List<Che> ches = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (Che c : ches) {
      // call the normal clean-up method to un-link the che from existing entities
      purgeReferencesToChe(c);
      // delete the che entity
      HibernateApi.getInstance().delete(c, true);
    }
  }

  /**
   * Deletes points of work whose name contains the fragment, each only after its work queues and
   * owned work shifts are removed.
   */
  public static void purgePowsWithNamesLike(String inNameFragment) {
    LOGGER.info("entering purgePowsWithNamesLike " + inNameFragment);

    String likeName = "%" + inNameFragment + "%";
    DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork")
        .addDqPredicate(PredicateFactory.like(ArgoField.POINTOFWORK_NAME, likeName));

    List<PointOfWork> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (PointOfWork pow : results) {
      purgeEntitiesReferencingPow(pow);

      HibernateApi.getInstance().delete(pow, true);
    }
  }

  /**
   * Delete entities which reference the POW.
   */
  public static void purgeEntitiesReferencingPow(PointOfWork inPow) {
    // <1>. Purge the WorkQueues records.
    ControlTestUtils.purgeAllWorkQueues();

    // <2>. Work shift records.
    DomainQuery shiftDq = QueryUtils.createDomainQuery("WorkShift").addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW, inPow.getPointofworkGkey()));
    // Only WorkShift rows owned by this POW are deleted here; the work queue purge before it is
    // left to ControlTestUtils.
    List<WorkShift> results = HibernateApi.getInstance().findEntitiesByDomainQuery(shiftDq);
    for (WorkShift shift : results) {
      HibernateApi.getInstance().delete(shift, true);
    }

    HibernateApi.getInstance().flush();
  }

  /**
   * Returns ASC-type stack blocks whose name contains the fragment. Blocks of other types with a
   * matching name are left out.
   */
  public static List<StackBlock> getAllAscBlocksContaining(String inNameFragment) {
    DomainQuery dq = QueryUtils.createDomainQuery("StackBlock");
    dq.addDqPredicate(PredicateFactory.eq(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.ASC));
    dq.addDqPredicate(PredicateFactory.like(BinField.ABN_NAME, "%" + inNameFragment + "%"));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Create a junk ASC move assigned to block stack block with gkey = 1
   * Use this ONLY if you really don't care what the move is or what block it belongs to; otherwise use another creation method.
   */
  public static AscMove createGarbageMove() {
    return createGarbageMove(1L);
  }

  /**
   * Uses the thread's yard; the fixed field values are set in createGarbageMove(Serializable,
   * Yard).
   */
  public static AscMove createGarbageMove(Serializable inBlockGkey) {
    Yard yard = ContextHelper.getThreadYard();
    return createGarbageMove(inBlockGkey, yard);
  }


  /*
 * Creates a garbage move with the given WI gkey
 */
  public static AscMove createGarbageMoveWithWi(Serializable inBlockGkey, Serializable inWorkInstructionGkey) {

    Yard yard = ContextHelper.getThreadYard();
    AscMove move = createGarbageMove(inBlockGkey, yard);
    // The cast to Long throws ClassCastException for a gkey of any other Serializable type.
    move.setAscmoveWorkInstructionGkey((Long) inWorkInstructionGkey);
    return move;

  }

  /*
 * Creates a garbage move with the given Move Purpose
 */
  public static AscMove createGarbageMoveWithMovePurpose(Serializable inBlockGkey, WaMovePurposeEnum inMovePurpose) {

    Yard yard = ContextHelper.getThreadYard();
    // Fails with BizFailure when no thread yard is set, before any move is built.
    if (yard == null) {
      throw BizFailure.create("The thread yard obtained from the ContextHelper is null!");
    }
    AscMove move = createGarbageMove(inBlockGkey, yard);
    move.setAscmovePurpose(inMovePurpose);
    return move;

  }

  /**
   * Builds a CANDIDATE move with NO_TRANSFER and purpose UNKNOWN, not saved here. The constructor
   * call in createWaAndAscMove takes its arguments in this order, so the four 1L values fill
   * origin bin gkey, origin tier, destination bin gkey and destination tier. The block gkey must
   * be a Long.
   */
  public static AscMove createGarbageMove(Serializable inBlockGkey, Yard inYard) {
    return new AscMove(
        inYard,
        (Long) inBlockGkey,
        ControlAscTimeHorizonEnum.CANDIDATE,
        ControlHorizTransferTypeEnum.NO_TRANSFER,
        1L,
        1L,
        1L,
        1L,
        WaMovePurposeEnum.UNKNOWN);
  }

  /**
   * Create a WorkInstuction of the given UnitId to be performed in the Yard.  Creates a Unit in the yard at the origin
   * and plans its move to the destination.
   *
   * @param inUnitId
   * @param inOrigin : e.g. "A01-01", must not be blank
   * @param inDestination : e.g. "A01-02", must not be blank
   * @return the planned work instruction
   * @throws com.talbero.framework.util.BizViolation
   *
   */
  public static final WorkInstruction createGarbageWorkInstruction(String inUnitId, String inOrigin, String inDestination) throws BizViolation {
    // Creates the unit in the yard at the origin slot through ControlTestUtils, then plans its
    // yard move to the destination and returns that work instruction.
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "4200", inOrigin);
    return ControlTestUtils.planUnitYardMoveRegardlessOfSlot(uyv, inDestination);
  }

  /**
   * Checks the WI's endpoints against the purpose and creates a PENDING_DISPATCH work assignment
   * for the ASC CHE. It then saves an IMMINENT, SYNC_SOFT AscMove that ties together WI,
   * container, unit facility visit, work assignment and crane at the given sequence.
   */
  public static AscMove createWaAndAscMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose,
                                           @NotNull WorkInstruction inAscWi, long inMoveSequence) {
    LocPosition origin = inAscWi.getWiFromPosition();
    LocPosition destination = inAscWi.getWiToPosition();
    // TRANSFER_IN must go from a transfer zone into the block, and TRANSFER_OUT the reverse. Any
    // other purpose, such as UNKNOWN, must start and end inside the protected block. A failed
    // check throws AssertionFailedError.
    if (inMovePurpose == WaMovePurposeEnum.TRANSFER_IN) {
      Assert.assertTrue(inAscWi.describeWi() + " originates in TZ", origin.isTransferZone());
      Assert.assertTrue(inAscWi.describeWi() + " ends in ASC block", destination.isProtectedYardPosition());
    } else if (inMovePurpose == WaMovePurposeEnum.TRANSFER_OUT) {
      Assert.assertTrue(inAscWi.describeWi() + " originates in ASC block", origin.isProtectedYardPosition());
      Assert.assertTrue(inAscWi.describeWi() + " ends in TZ", destination.isTransferZone());
    } else {
      Assert.assertTrue(inAscWi.describeWi() + " originates in ASC block", origin.isProtectedYardPosition());
      Assert.assertTrue(inAscWi.describeWi() + " ends in ASC block", destination.isProtectedYardPosition());
    }
    // Both ends must also lie in the same ASC block, since the move is filed under a single block
    // gkey.
    Assert.assertTrue(ControlUtils.doPositionsBelongToSameAscBlock(origin, destination));
    // The block bin is the origin bin's ancestor at level 2, and its gkey becomes the move's block
    // gkey.
    AbstractBin ascBlockBin = origin.getPosBin().findAncestorBinAtLevel(2L);
    WorkAssignment ascWa = WorkAssignment.create(inAscChe, WaStatusEnum.PENDING_DISPATCH, inMovePurpose);
    AscMove move = new AscMove(ContextHelper.getThreadYard(), ascBlockBin.getAbnGkey(), ControlAscTimeHorizonEnum.IMMINENT, ControlHorizTransferTypeEnum.SYNC_SOFT,
      origin.getPosBin().getAbnGkey(), origin.getPosTier(), destination.getPosBin().getAbnGkey(), destination.getPosTier(), inMovePurpose);
    move.setAscmoveContainerId(inAscWi.getPrimaryEqId());
    move.setAscmoveWorkInstructionGkey(inAscWi.getWiGkey());
    move.setAscmoveUfvGkey(inAscWi.getWiUfv().getUfvGkey());
    move.setAscmoveWorkAssignmentGkey(ascWa.getWorkassignmentGkey());
    // Assigns the crane and the move's place in that crane's order; for example a caller passes 1
    // for a crane's first move.
    move.setAssignedCrane(inAscChe.getCheGkey(), inMoveSequence);
    move.setAscmoveStartTime(new Date());
    HibernateApi.getInstance().save(move);
    return move;
  }

  /**
   * Orders the model's waypoints by bay coordinate, then by index. Waypoints at bay 120.0 and 60.0
   * sort 60.0 first, and two at the same bay with index 5 and 3 sort 3 first because 3 - 5 is
   * negative. The TreeSet keeps only one of two waypoints equal on both keys.
   */
  public static Collection<IAscWaypoint> getSortedWaypoints(IAscModel inModel) {
    TreeSet<IAscWaypoint> sorted = new TreeSet<IAscWaypoint>(new Comparator<IAscWaypoint>() {
      @Override
      public int compare(IAscWaypoint inWaypoint1, IAscWaypoint inWaypoint2) {
        // first sort by bay coordinate
        int compare = Double.compare(inWaypoint1.getCoordinates().getBayCoord(), inWaypoint2.getCoordinates().getBayCoord());
        if (compare == 0) {
          // then sort by index
          compare = inWaypoint1.getIndex() - inWaypoint2.getIndex();
        }
        return compare;
      }
    });
    sorted.addAll(inModel.getWaypoints().getCollection());
    return sorted;
  }

  /**
   * Logs one slot per bay and cell over the inclusive index ranges, at the block's first tier
   * only; bays 1 to 3 with cells 0 to 1 give six lines. Setting LOGGER to INFO changes the level
   * for the rest of the run.
   */
  public static void printASCBlock(IAscBlock inBlock) {
    LOGGER.setLevel(Level.INFO);
    for (int i = inBlock.getFirstBayIndex(), n = inBlock.getLastBayIndex(); i <= n; ++i) {
      for (int j = inBlock.getFirstCellIndex(), m = inBlock.getLastCellIndex(); j <= m; ++j) {
        LOGGER.info(inBlock.getSlot(i, j, inBlock.getFirstTierIndex()));
      }
    }
  }

  public static void printWorkers(IAscModel inModel) {
    LOGGER.setLevel(Level.INFO);
    for (IAscWorker w : inModel.getWorkers()) {
      LOGGER.info(w.toString());
    }
  }

  /**
   * Reuses one builder, cleared per move, to log index, unit id, unit facility visit gkey, purpose
   * and start and end bay indexes. It logs at the current level, while most other print helpers
   * force INFO first.
   */
  public static void printMoves(IAscModel inModel) {
    StringBuilder sb = new StringBuilder();
    for (IAscMove move : inModel.getMoves()) {
      sb.setLength(0);
      sb.append("MoveIndex: " + move.getIndex());
      sb.append(" UnitId: " + move.getUnit().getUnitId());
      sb.append(" GKey: " + move.getUnit().getUfvGkey());
      sb.append(" Purpose: " + move.getMovePurpose());
      sb.append(" StartBay: " + move.getStartWaypoint().getCoordinates().getBayIndex());
      sb.append(" EndBay: " + move.getEndWaypoint().getCoordinates().getBayIndex());
      LOGGER.info(sb.toString());
    }
  }

  /**
   * Logs each worker's block ranges under a header naming the worker.
   */
  public static void printCheRanges(IAscModel inModel) {
    for (IAscWorker worker : inModel.getWorkers()) {
      LOGGER.info("printing che ranges for worker: " + worker.getNameKey());
      for (IAscBlockRange r : worker.getRanges()) {
        LOGGER.info(r.toString());
      }
    }
  }

  public static void printWaypoints(IAscProblemSnapshot inSnapshot) {
    LOGGER.setLevel(Level.INFO);
    for (IAscWaypoint w : inSnapshot.getModel().getWaypoints()) {
      LOGGER.info(w.toString());
    }
  }

  public static void printWaypointCoordinates(Collection<IAscWaypoint> inWaypoints) {
    LOGGER.setLevel(Level.INFO);
    for (IAscWaypoint w : inWaypoints) {
      IAscCoordinates c = w.getCoordinates();
      LOGGER.info("block: " + c.getBlockName()
          + " bay: " + c.getBayIndex()
          + " cell: " + c.getCellIndex()
          + " bay(cm): " + (float) c.getBayCoord()
          + " cell(cm): " + (float) c.getCellCoord());
    }
  }

  /**
   * Looks up the move time calculator registered in the snapshot under its name key and delegates
   * to the two-argument version.
   */
  public static void printUnladenTravelMatrix(IAscProblemSnapshot inSnapshot) {
    printUnladenTravelMatrix(inSnapshot, (IMoveTimeCalculator) inSnapshot.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY));
  }

  /**
   * For each worker logs a square matrix, one line per first move and one value per second move.
   * Each value is the unladen travel time between the two moves as a float, so 3 moves give a
   * worker 3 lines of 3 values. Row and column order follow getMoves.
   */
  public static void printUnladenTravelMatrix(IAscProblemSnapshot inSnapshot, IMoveTimeCalculator<IAscWorker, IAscMove> inMoveTimeCalculator) {
    LOGGER.setLevel(Level.INFO);
    StringBuilder sb = new StringBuilder();
    IAscModel model = inSnapshot.getModel();
    for (IAscWorker worker : model.getWorkers()) {
      LOGGER.info("printing unladen travel matrix for worker " + worker.getGkey());
      for (IAscMove move1 : model.getMoves()) {
        sb.setLength(0);
        sb.append("[");
        for (IAscMove move2 : model.getMoves()) {
          sb.append((float) inMoveTimeCalculator.getUnladenTravelTime(worker, move1, move2));
          sb.append(" ");
        }
        sb.append("]");
        LOGGER.info(sb.toString());
      }
    }
  }

  /**
   * Logs one line per worker with the laden carry time of every move, or NA where the calculator
   * says the worker cannot take the move, each value followed by a comma and a space.
   */
  public static void printLadenCarryMatrix(IAscProblemSnapshot inSnapshot) {
    LOGGER.setLevel(Level.INFO);
    IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator) inSnapshot.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
    IAscModel model = inSnapshot.getModel();
    StringBuilder sb = new StringBuilder();
    for (IAscWorker worker : model.getWorkers()) {
      LOGGER.info("printing laden carry times for worker " + worker.getGkey());
      sb.setLength(0);
      for (IAscMove move : model.getMoves()) {
        if (calculator.isAssignable(worker, move)) {
          sb.append((float) calculator.getLadenCarryTime(worker, move));
        } else {
          sb.append("NA");
        }
        sb.append(", ");
      }
      LOGGER.info(sb.toString());
    }
  }

  @Nullable
  /**
   * Update the rack status of all stacks of the TZ block: same as {@link ControlTestUtils#updateTzBlockRackStatus(StackBlock, boolean)}.
   */
  public static void updateTzBlockRackStatus(@NotNull StackBlock inTzStackBlock, boolean inIsRack) {
    ControlTestUtils.updateTzBlockRackStatus(inTzStackBlock, inIsRack);
  }

  /**
   * Looks the block up by name in the thread yard's bin model and returns whatever findStackBlock
   * returns for an unknown name; runSchedulerAndSaveResults checks that result for null.
   */
  public static StackBlock findBlockByName(String inBlockName) {
    return StackBlock.findStackBlock(getYardBinModel(), inBlockName);
  }

  /**
   * Unlike the AscSchedulerUtils version it wraps, this never returns null and throws
   * IllegalStateException when no bin model is found for the thread yard.
   */
  @NotNull
  public static YardBinModel getYardBinModel() {
    YardBinModel yardBinModel = AscSchedulerUtils.getYardBinModel();
    if (yardBinModel == null) {
      throw new IllegalStateException("cannot locate YardBindModel for " + ContextHelper.getThreadYard());
    }
    return yardBinModel;
  }


  /**
   * Unchecked cast to whatever type the caller assigns, so a Groovy class of the wrong type fails
   * with ClassCastException at the call site and not here.
   */
  public static <T> T loadGroovyAt(String inPath) throws BizViolation, IOException {
    return (T) ArgoTestUtil.createGroovyClassInstance(inPath);
  }

  /**
   * Returns the AscMove entities the ascMoveManager bean finds for the block.
   */
  public static Collection<AscMove> findAscMovesInDatabase(Serializable inBlockGkey) {
    IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
    return ascMoveManager.findMoves(inBlockGkey);
  }

  /**
   * Moves the WI's truck visit through the ingate stage. It asserts the WI, truck visit details
   * and truck transaction exist and enables the gate tasks it needs. It then submits ingate
   * keeping the existing exchange lane, logs severe road messages as warnings, and asserts both
   * visit and transaction go to the yard stage next.
   */
  public static void advanceTruckToYardFromIngate(Serializable inWiGkey) {
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    Assert.assertNotNull("work instruction must exist for road move", workInstruction);

    Serializable wiTvGkey = workInstruction.getWiTvGkey();
    Assert.assertNotNull("No truck visit gkey found for work instruction: " + workInstruction, wiTvGkey);
    TruckVisitDetails truckVisitDetails = getTvDetails(wiTvGkey);
    Assert.assertNotNull("No truck visit details found for work instruction:" + workInstruction, truckVisitDetails);

    Serializable wiTranGkey = workInstruction.getWiTranGkey();
    Assert.assertNotNull("No truck transaction gkey found for work instruction: " + workInstruction, wiTranGkey);
    TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, wiTranGkey);
    Assert.assertNotNull("No truck transaction found for work instruction: " + workInstruction, truckTransaction);

    LOGGER.info("TVDTLS: Before Advancing work instruction for asc road move to Exchange lane from Yard: " + truckVisitDetails +
        " gkey =[" + truckVisitDetails.getCvdGkey() + " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "] and exchangeLane =[" +
        truckVisitDetails.getTvdtlsExchangeLane() + "]");

    LOGGER.info("WI: Before Advancing work instruction for asc road move to Yard from Ingate: " + workInstruction +
        " fromPosition =[" + workInstruction.getWiFromPosition() + "] and toPosition =[" + workInstruction.getWiToPosition() + "]");

    // Set the Gate Task configuration for truck visit.
    adjustGateConfigurationForTruckVisit();

    try {

      // The lane is saved before submitting and written back afterwards when one was set, so the
      // truck keeps the lane the test gave it whatever the stage submission assigns.
      ExchangeLane originalLane = truckVisitDetails.getTvdtlsExchangeLane();
      RoadTestUtils.submitStageDone(truckVisitDetails, truckTransaction, "ingate");
      if (originalLane != null) {
        truckVisitDetails.setTvdtlsExchangeLane(originalLane);
      }

    } catch (Exception e) {
      // Any exception from the submission is rethrown as BizFailure carrying only its localized
      // message text.
      throw BizFailure.create("Exception while advancing the truck visit to yard " + e.getLocalizedMessage());
    }

    // Severe road messages are only logged here; the stage assertions below decide whether the
    // call fails.
    if (RoadBizUtil.getMessageCollector() != null && RoadBizUtil.getMessageCollector().hasError()) {
      Iterator itr = RoadBizUtil.getMessageCollector().getMessages(MessageLevel.SEVERE).iterator();
      while (itr.hasNext()) {
        UserMessage um = (UserMessage) itr.next();
        LOGGER.warn("Truck Visit submitStageDone failed with business error:" + um.getMessageKey().getKey());
      }
    }

    LOGGER.info("TVDTLS: After Advancing work instruction for asc road move to Exchange lane from Yard: " + truckVisitDetails +
        " gkey =[" + truckVisitDetails.getCvdGkey() + " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "] and exchangeLane =[" +
        truckVisitDetails.getTvdtlsExchangeLane() + "]");

    LOGGER.info("WI: After Advancing work instruction for asc road move to Yard from Ingate: " + workInstruction +
        " fromPosition =[" + workInstruction.getWiFromPosition() + "] and toPosition =[" + workInstruction.getWiToPosition() + "]");


    // After ingate has been submitted, the transaction stage must be ingate and both visit and
    // transaction must name yard as the next stage.
    Assert.assertTrue("The next stage of TruckVisitDetails is not yard",
        "yard".equals(truckVisitDetails.getTvdtlsNextStageId()));
    Assert.assertTrue("The current stage of TruckTransaction is not ingate",
        "ingate".equals(truckTransaction.getTranStageId()));
    Assert.assertTrue("The next stage of TruckTransaction is not yard",
        "yard".equals(truckTransaction.getTranNextStageId()));
  }

  /**
   * On the test gate, found or created, enables two ingate tasks run on submit and two yard tasks
   * run on arrival, then makes sure a ROUTE document type exists.
   */
  public static void adjustGateConfigurationForTruckVisit() {
    Gate gate = RoadTestUtils.findOrCreateTestGate();

    // Modify the Ingate Gate Task Configuration
    RoadTestUtils.includeTask(gate, false, "ingate", "SequenceTransactions", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);
    RoadTestUtils.includeTask(gate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);

    // Modify the Yard Gate Task Configuration
    RoadTestUtils.includeTask(gate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
    RoadTestUtils.includeTask(gate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);

    // Add a Gate Document "Route" for different test scenarios.
    DocumentType.findOrCreateDocumentType("ROUTE", "ROUTE", DocTypeUsageEnum.ANY);
  }

  /**
   * Fills the NOTIFY_ARRIVAL_MESSAGE placeholders with gate TEST_GATE, stage yard and the given
   * exchange area, lane and truck ids, then sends the XML through the basic web service under the
   * given scope. A lane id L1 becomes the text of the lane-id element.
   */
  public static void advanceTruckToExchangeLaneFromYard(UserContext inUserContext, String inScopeString, String inTranExchangeAreaId, String inLaneId, String inTruckId) {

    String notifyArrivalMsg = NOTIFY_ARRIVAL_MESSAGE.replace("%gateId%", "TEST_GATE").replace(
        "%stageId%", "yard").replace("%exchAreaId%", inTranExchangeAreaId).replace("%laneId%", inLaneId)
        .replace("%truckId%", inTruckId);
    ArgoTestUtil.invokeBasicWS(inUserContext, inScopeString, notifyArrivalMsg);

  }

  /**
   * This method specializes in setting the SuspendState classifier for a WI through its
   * XPW Work-Instruction extension.
   *
   * @param inWorkInstruction
   * @param inSuspendStateEnum
   */
  public static void setWorkInstructionSuspendState(@NotNull WorkInstruction inWorkInstruction, @NotNull WiSuspendStateEnum inSuspendStateEnum) {
    // Builds the XPW extension of the WI for the thread yard and stores the suspend state as the
    // character SparcsInventoryUtils maps the enum to.
    XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), inWorkInstruction);
    Character suspendStateChar = SparcsInventoryUtils.getXpsWiSuspendState(inSuspendStateEnum);
    xpwWi.setWorkinstructionSuspendState(suspendStateChar);
  }

  /**
   * This method specializes in setting the IsDefiniteMove classifier for a WI through its
   * XPW Work-Instruction extension.
   *
   * @param inWorkInstruction
   * @param inIsDefinite
   */
  public static void setWorkInstructionDefinite(@NotNull WorkInstruction inWorkInstruction, boolean inIsDefinite) {
    // Same XPW wrapper as above, here for the definite-move flag.
    XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), inWorkInstruction);
    xpwWi.setWorkinstructionIsDefiniteMove(inIsDefinite);
  }

  /**
   * Returns an Admin User Context with Facility Scope for the specified Facility.
   *
   * @param inFacilityGkey : The gkey of the Facility at which the user needs to be set.
   */
  public static UserContext getAdminUserContextAtFacility(Serializable inFacilityGkey) {
    // Creates a BaseArgoTestCase only to reach its helper that builds an admin context for the
    // facility.
    BaseArgoTestCase baseArgoTestCase = new BaseArgoTestCase("AscTestUtilsUsage");
    return baseArgoTestCase.getAdminUserContextForFacility(inFacilityGkey);
  }

  /**
   * Returns an Admin User Context with Facility Scope for the specified Yard UserContext.
   *
   * @param inYardContext : The Yard User Context for which we need the corresponding Admin Facility Scoped context.
   */
  public static UserContext getAdminUserContextAtFacility(UserContext inYardContext) {

    // Accepts only a context whose most specific scope level is 4, yard scope as the message says.
    // The level 3 coordinate of that context is then taken as the facility gkey.
    if (inYardContext.getScopeCoordinate().getMostSpecificScopeLevel() != ScopeCoordinates.SCOPE_LEVEL_4.longValue()) {
      throw new IllegalArgumentException("requires user context at yard scope");
    }

    Serializable facilityGkey = inYardContext.getScopeCoordinate().getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_3.intValue());

    return getAdminUserContextAtFacility(facilityGkey);
  }

  /**
   * Returns an Argo User Context with Facility Scope for the specified Facility.
   *
   * @param inFacilityGkey : The gkey of the Facility at which the user needs to be set.
   */
  public static UserContext getUserContextAtFacility(Serializable inFacilityGkey) {
    // Asks the userContextProvider bean for a system user context at facility scope, rather than
    // the admin context of the methods above.
    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    return contextProvider.getSystemUserContextForScope(ScopeEnum.FACILITY, inFacilityGkey, Roastery.getBeanFactory());
  }

  /**
   * Returns an Argo User Context with Facility Scope for the specified Yard UserContext.
   *
   * @param inYardContext : The Yard User Context for which we need the corresponding Facility Scoped context.
   */
  public static UserContext getUserContextAtFacility(UserContext inYardContext) {

    // Same scope check and facility lookup as the admin variant.
    if (inYardContext.getScopeCoordinate().getMostSpecificScopeLevel() != ScopeCoordinates.SCOPE_LEVEL_4.longValue()) {
      throw new IllegalArgumentException("requires user context at yard scope");
    }

    Serializable facilityGkey = inYardContext.getScopeCoordinate().getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_3.intValue());

    return getUserContextAtFacility(facilityGkey);
  }

  /**
   * Gets the shared default ASC model configuration implementation for testing.
   */
  @Deprecated
  public static IAscModelConfiguration getDefaultAscModelConfiguration() {
    // Returns a new BasicAscModelConfiguration on every call, so callers never share one instance.
    return new BasicAscModelConfiguration();
  }

  /**
   * Loads the Groovy ASCID configuration provider from its extension path. Any load failure is
   * logged and rethrown as BizFailure.
   */
  public static IAscConfigurationProvider getDefaultAscidConfigProvider() {
    try {
      return loadGroovyAt(ASCID_CONFIG_PROVIDER_PATH);
    } catch (Exception e) {
      LOGGER.error("failed to load " + ASCID_CONFIG_PROVIDER_PATH, e);
      throw BizFailure.wrap(e);
    }
  }

  /**
   * CARMG counterpart, loading CARMG_CONFIG_PROVIDER_PATH the same way.
   */
  public static IAscConfigurationProvider getDefaultCarmgConfigProvider() {
    try {
      return loadGroovyAt(CARMG_CONFIG_PROVIDER_PATH);
    } catch (Exception e) {
      LOGGER.error("failed to load " + CARMG_CONFIG_PROVIDER_PATH, e);
      throw BizFailure.wrap(e);
    }
  }

  /**
   * get TvDetails for Wi
   *
   * @param inWiTvGkey
   * @return the truck visit details, or null
   */
  @Nullable
  public static TruckVisitDetails getTvDetails(Serializable inWiTvGkey) {
    if (inWiTvGkey == null) {
      return null;
    }
    // The WI's truck visit gkey is a CarrierVisit key, and the visit's details gkey then loads the
    // TruckVisitDetails. Returns null when no carrier visit is found.
    CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWiTvGkey);
    if (truckVisit != null) {
      return (TruckVisitDetails) Roastery.getHibernateApi().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());

    }

    return null;
  }

  /**
   * Asserts the move has a work assignment and a WI. It sets the work assignment to COMPLETED
   * directly and moves the WI to the COMPLETE stage through applyFieldChanges.
   */
  public static void completeWorkAssignmentTestsOnly(AscMove inMoveEntity) {

    // complete the work assignment
    WorkAssignment wa = inMoveEntity.getAscmoveWorkAssignment();
    Assert.assertNotNull("could not locate work assignment for move: " + inMoveEntity, wa);
    wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);

    // complete the work instruction
    WorkInstruction wi = inMoveEntity.getAscmoveWorkInstruction();
    Assert.assertNotNull("could not locate work instruction for move: " + inMoveEntity, wi);
    FieldChanges fieldChanges = new FieldChanges();
    fieldChanges.setFieldChange(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
    wi.applyFieldChanges(fieldChanges);
  }

  public static IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  /**
   * Dispatch a carmg asc move.
   *
   * @param inMoveEntity
   * @throws BizViolation
   */
  public static void dispatchCarmgMoveToAwaitingUtrTestsOnly(AscMove inMoveEntity) throws BizViolation {

    WorkInstruction ascMoveWi = inMoveEntity.getAscmoveWorkInstruction();
    // Picks a UTR parked at a transfer point in job step ATROWTOCOLLECTCNTR as the candidate for
    // this outbound move; the lines below expect one to be found.
    Che utrChe = new CandidateUtrForOutboundAscMoveFinder(ascMoveWi, new CheJobStepStateEnum[]{CheJobStepStateEnum.ATROWTOCOLLECTCNTR}).selectCandidateItvParkedAtTpForOutboundMove();

    // set the UTR Che destination as the utr's current location in this test implementation
    // and create the wi for the che unit assignment
    LocPosition destination = utrChe.getCheLastKnownLocPos();
    // The UTR's current position becomes the destination. A WI for the crane's unit assignment to
    // it is found or created before dispatch.
    CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inMoveEntity.getAscmoveUyv().getUyvGkey(), destination);
    Che crane = (Che) HibernateApi.getInstance().get(Che.class, inMoveEntity.getAscmoveCraneGkey());
    getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, crane);

    // Dispatch runs with validation on and replaces the WI's destination with the UTR position.
    dispatchAscMoveTestsOnly(inMoveEntity, false, destination);
  }

  /**
   * Dispatches to the WI's own to-position.
   */
  public static void dispatchAscMoveTestsOnly(AscMove inMoveEntity, boolean inSuppressValidation) throws BizViolation {
    dispatchAscMoveTestsOnly(inMoveEntity, inSuppressValidation, null);
  }

  /**
   * Asserts the move has a WI, a crane and a PENDING_DISPATCH work assignment. It then dispatches
   * one CHE unit assignment for the WI's unit to that crane, with the move's purpose and work
   * assignment gkey. A non-null inDestination replaces the WI's to-position.
   */
  public static void dispatchAscMoveTestsOnly(AscMove inMoveEntity, boolean inSuppressValidation, LocPosition inDestination) throws BizViolation {

    WorkInstruction wi = inMoveEntity.getAscmoveWorkInstruction();
    Assert.assertNotNull("could not find work instruction for move: " + inMoveEntity, wi);

    Serializable cheGkey = inMoveEntity.getAscmoveCraneGkey();
    Assert.assertNotNull("move must be assigned to a che: " + inMoveEntity, cheGkey);

    WorkAssignment wa = inMoveEntity.getAscmoveWorkAssignment();
    Assert.assertNotNull("could not locate wa for move: " + inMoveEntity, wa);
    Assert.assertEquals(WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());

    LocPosition destination = wi.getWiToPosition();
    if (inDestination != null) {
      destination = inDestination;
    }

    CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(wi.getWiUyv().getUyvGkey(), destination);
    getControlDispatcher(inSuppressValidation).dispatch(Collections.singletonList(cheUnitAssignment), cheGkey, inMoveEntity.getAscmovePurpose(), inMoveEntity.getAscmoveWorkAssignmentGkey());
  }

  /**
   * Raises the ASC, heuristic and utility packages and most listed classes to DEBUG. It keeps this
   * class, the snapshot utilities and the CPLEX helper at INFO, and holds the Excel reader and
   * both ILOG translators at WARN.
   */
  public static void setLogsMoreVerbose() {
    LogUtils.setLogLevel("com.talbero.control.business.asc", Level.DEBUG);
    LogUtils.setLogLevel("com.talbero.control.portal.optimization.asc.id.heuristic", Level.DEBUG);
    LogUtils.setLogLevel("com.talbero.control.portal.optimization.asc.util", Level.DEBUG);
    Logger.getLogger(AscSnapshotWriter.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscSchedulerUtils.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscTestUtils.class.getName()).setLevel(Level.INFO);
    Logger.getLogger(AscSnapshotTestUtils.class.getName()).setLevel(Level.INFO);
    Logger.getLogger(CplexTestUtil.class.getName()).setLevel(Level.INFO);
    Logger.getLogger(AscExcelBlockFileReader.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AbstractAscDataProvider.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscidIlogTranslator.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(BasicCandidateMove.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(BasicCandidateMoveCollection.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscidResultsDirectoryWriter.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscModelCompareAssertions.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscSchedulerAgvUtil.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(AscTestConfigurationProvider.class).setLevel(Level.DEBUG);
    Logger.getLogger(AbstractAscSolveStatusHandler.class).setLevel(Level.DEBUG);
    Logger.getLogger(AscImminentPenaltyCalculator.class).setLevel(Level.DEBUG);

    ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

    LogUtils.setLogLevel("com.talbero.external.optimization.AscidSchedulerStatusHandler", Level.DEBUG);
    LogUtils.setLogLevel("com.talbero.external.optimization.AscgmSchedulerStatusHandler", Level.DEBUG);

    Logger.getLogger(CarmgIlogTranslator.class.getName()).setLevel(Level.WARN);
    LogUtils.setLogLevel("com.talbero.extension.optimization.carmg", Level.DEBUG);
  }

  /**
   * Sets the same loggers to WARN; runSchedulerAndSaveResults calls it after writing results to
   * undo setLogsMoreVerbose.
   */
  public static void setLogsLessVerbose() {
    LogUtils.setLogLevel("com.talbero.control.business.asc", Level.WARN);
    LogUtils.setLogLevel("com.talbero.control.portal.optimization.asc.id.heuristic", Level.WARN);
    LogUtils.setLogLevel("com.talbero.control.portal.optimization.asc.util", Level.WARN);
    Logger.getLogger(AscSnapshotWriter.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscSchedulerUtils.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscTestUtils.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscSnapshotTestUtils.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(CplexTestUtil.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscExcelBlockFileReader.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AbstractAscDataProvider.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscidIlogTranslator.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(BasicCandidateMove.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(BasicCandidateMoveCollection.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscidResultsDirectoryWriter.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscModelCompareAssertions.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscSchedulerAgvUtil.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(AscTestConfigurationProvider.class).setLevel(Level.WARN);
    Logger.getLogger(AbstractAscSolveStatusHandler.class).setLevel(Level.WARN);
    Logger.getLogger(AscImminentPenaltyCalculator.class).setLevel(Level.WARN);

    ControlTestUtils.setCodeExtensionLogLevelLessVerbose();

    LogUtils.setLogLevel("com.talbero.external.optimization.AscidSchedulerStatusHandler", Level.WARN);

    Logger.getLogger(CarmgIlogTranslator.class.getName()).setLevel(Level.WARN);
    LogUtils.setLogLevel("com.talbero.extension.optimization.carmg", Level.WARN);
  }

  /**
   * Turns a waypoint's coordinates into a bin name. Several bays give the block's internal name
   * and several cells the section for the bay. Several tiers give the stack's standard or
   * alternate name, otherwise the stack name with the tier. A null length means the STANDARD name
   * type.
   */
  public static String lookupSlotString(@NotNull IAscWaypoint inWaypoint, @Nullable EquipBasicLengthEnum inEquipBasicLengthEnum) {
    IAscCoordinates coord = inWaypoint.getCoordinates();
    // Throws IllegalArgumentException when the coordinates name a block not found in the thread
    // yard's bin model.
    StackBlock parentBlock = StackBlock.findStackBlock(getYardBinModel(), coord.getBlockName());
    if (parentBlock == null) {
      throw new IllegalArgumentException("cannot locate stack block with name: " + coord.getBlockName());
    }

    if (coord.spansMultipleBays()) {
      return parentBlock.computeInternalBinName(BinNameTypeEnum.STANDARD);
    } else {
      BinNameTypeEnum binNameTypeEnum;
      if (inEquipBasicLengthEnum == null) {
        // default to the standard bin name
        binNameTypeEnum = BinNameTypeEnum.STANDARD;
      } else {
        binNameTypeEnum = LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(inEquipBasicLengthEnum);
      }

      // For example, a waypoint at bay 3 that spans cells resolves to the section for bay index 3;
      // one at bay 3, cell 2 spanning tiers resolves to that stack's name.
      if (coord.spansMultipleCells()) {
        YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(parentBlock, coord.getBayIndex());
        return yardSection.computeInternalBinName(binNameTypeEnum);
      } else if (coord.spansMultipleTiers()) {
        YardStack yardStack = findYardStack(parentBlock, coord.getBayIndex(), coord.getCellIndex());
        if (BinNameTypeEnum.STANDARD == binNameTypeEnum) {
          return yardStack.getAbnName();
        } else {
          return yardStack.getAbnNameAlt();
        }
      } else {
        YardStack yardStack = findYardStack(parentBlock, coord.getBayIndex(), coord.getCellIndex());
        // The tier index is boxed into a Long to look up the stack's tier name, then combined with
        // the chosen name type.
        return yardStack.getBinNameWithTier(binNameTypeEnum, yardStack.getTierName(new Long(coord.getTierIndex())));
      }
    }
  }

  /**
   * Run the scheduler using the specified filepath and generate results in the specified directory.
   * Return the results in string form from the AscModelPrintStreamWriter
   *
   * @param inExcelFilepath
   * @param inTargetDirPath
   * @return the results model as printed by the AscModelPrintStreamWriter
   * @throws Exception
   */
  public static String runSchedulerAndSaveResults(String inExcelFilepath, String inTargetDirPath) throws Exception {
    // Turns logging up for the run; the level is lowered again only after the results are written.
    setLogsMoreVerbose();

    // The spreadsheet is read with model assertions, and its block name must match a stack block
    // in the thread yard.
    IAscModel excelModel = readImminentDispatchModel(inExcelFilepath);
    String blockName = excelModel.getBlockName();
    StackBlock b = findBlockByName(blockName);
    if (b == null) {
      throw new IllegalStateException("cannot locate stack block with name: " + blockName);
    }
    Serializable blockGkey = b.getAbnGkey();

    // Wraps the default ASCID Groovy provider so the output path can point at the target
    // directory.
    AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(getDefaultAscidConfigProvider());
    configProvider.setOutputPath(inTargetDirPath);
    AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(blockGkey, configProvider);

    BaseAscDataTestCase.AscSchedulerCallable schedulerCallable = new BaseAscDataTestCase.AscSchedulerCallable(ContextHelper.getThreadUserContext(), solveContext);
    // Runs the scheduler in this thread through the test case's callable with the thread's user
    // context.
    AscSchedulerTestResults results = schedulerCallable.call();

    results.assertSuccess();
    // write the results model to a string so the caller can see it
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // try-with-resources closes the PrintStream, which flushes the writer output into the byte
    // buffer before it is read as a string.
    try (PrintStream ps = new PrintStream(baos)) {
      new AscModelPrintStreamWriter(results.getResultsModel()).writeTo(ps);
    }
    setLogsLessVerbose();
    return baos.toString();
  }

  /**
   * This method corrects the container's position in the ASC block to the given position, using the
   * AUTOMATION data source.
   *
   * @param inCorrectedPosition
   * @param inUfv
   * @throws BizViolation
   */
  public static void correctContainerPositionInAscBlock(@NotNull String inCorrectedPosition, @NotNull UnitFacilityVisit inUfv) throws BizViolation {
    // The thread data source is switched to AUTOMATION only for the correction and flush, and
    // restored in finally even when the correction throws.
    DataSourceEnum originalDataSource = ContextHelper.getThreadDataSource();
    try {
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
      // Parses the position string as a yard position in the thread yard, sized by the unit's
      // basic length.
      LocPosition newContainerPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inCorrectedPosition, "", inUfv.getBasicLength(), true);
      inUfv.correctPosition(newContainerPosition, false);
      HibernateApi.getInstance().flush();
    } finally {
      ContextHelper.setThreadDataSource(originalDataSource);
    }
  }

  public static YardStack incrementYardStackByOneCell(IAscWaypoint inWaypoint) {
    YardBinModel ybm = getYardBinModel();
    IAscCoordinates c = inWaypoint.getCoordinates();
    // Looks up the stack one cell further in the same block and bay; a waypoint at bay 3, cell 4
    // gives bay 3, cell 5.
    return AscSchedulerUtils.findYardStack(ybm, c.getBlockName(), c.getBayIndex(), c.getCellIndex() + 1);
  }

  /**
   * Exact, case-sensitive comparison with VESSEL.
   */
  public static boolean isVesselBlock(@NotNull String inBlockName) {
    return "VESSEL".equals(inBlockName);
  }

  /**
   * Find the work instructions associated with container having specified id at the specified stage.
   *
   * @param inUnitNbr
   * @param inMoveStage; must not be null
   * @return found work instructions, or null
   */
  @Nullable
  public static List<WorkInstruction> findWorkInstructionForContainer(String inUnitNbr, WiMoveStageEnum inMoveStage) {
    // get current yard and facility
    Yard yard = ContextHelper.getThreadYard();
    Facility fcy = ContextHelper.getThreadFacility();

    Equipment equipment = Equipment.findEquipment(inUnitNbr);
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

    // Returns null when the equipment, thread yard, facility or a live unit facility visit is
    // missing. Otherwise returns the WIs of the unit's yard visit in this yard at the stage, a
    // list that may be empty.
    if (equipment != null && yard != null && fcy != null) {
      UnitFacilityVisit ufv = unitFinder.findLiveUfvByEquipment(fcy, equipment);
      if (ufv != null) {
        UnitYardVisit uyv = ufv.getUyvForYard(yard);
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, uyv.getUyvGkey()))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, inMoveStage));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
      }
    }
    return null;
  }


  /**
   * Sets, through the move's mutator, the first workflow whose predicate accepts the move. When
   * several accept, the iteration order of the map from getWorkflowPredicates decides. If none
   * accepts, IllegalStateException is thrown.
   */
  public static void assignWorkflow(@NotNull IAscMove inAscMove, @NotNull IAscModelConfiguration inModelConfiguration) {
    // assign the first workflow whose predicate accepts the move
    inModelConfiguration.getWorkflows();
    for (Map.Entry<IMoveWorkflow, Predicate> e : inModelConfiguration.getWorkflowPredicates().entrySet()) {
      IMoveWorkflow workflow = e.getKey();
      Predicate predicate = e.getValue();
      if (predicate.apply(inAscMove)) {
        inAscMove.getMutator().setMoveWorkflow(workflow);
        return;
      }
    }
    throw new IllegalStateException("cannot locate workflow for move: " + inAscMove);
  }

  /**
   * Update entities to reflect the UTR arriving at the transfer point for an inbound ASC move:
   * the WI move stage is set to planned, the unit position is corrected to the transfer zone position,
   * an AYDR event is registered for the UTR work assignment and the UTR job step state is updated.
   *
   * @param inUtrChe
   * @param inTzLocPosition
   * @param inWi
   * @param inIsDecoupledOperations: whether decoupled operations is enabled update chejob state accordingly
   */
  public static void arriveUtrAtTpForInboundMove(@NotNull Che inUtrChe, @NotNull LocPosition inTzLocPosition,
                                                 @NotNull WorkInstruction inWi, Boolean inIsDecoupledOperations) throws BizViolation {
    // Sets the WI to PLANNED and, when the WI has a unit facility visit, corrects the unit's
    // position to the transfer zone position. It then registers an AYDR event there unless the UTR
    // work assignment already has one, and sets the UTR job step.
    inWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);

    // register AYDR for UTR work assignment
    WorkAssignment utrWa = inWi.getWiItvWorkAssignment();
    UnitFacilityVisit ufv = inWi.getWiUfv();
    if (ufv != null) {
      ufv.correctPosition(inTzLocPosition, false);
    }
    if (inUtrChe != null && utrWa != null) {
      // Checking for existing AYDR events first means repeated calls register at most one.
      List<EcEvent> events = EcEvent.findByWaAndEventType(utrWa.getWorkassignmentGkey(), "AYDR");
      if (events == null || events.isEmpty()) {
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        String ecEventName = "AYDR";
        controlManager.registerEcEvent(ecEventName , new Date(), utrWa, inTzLocPosition);
      }
    }

    CheJobStepStateEnum jobStepStateEnum = null;
    // The Boolean flag is unboxed here, so it must not be null. True gives IDLE and false gives
    // ATROWTODROPCNTR.
    if (inIsDecoupledOperations) {
      jobStepStateEnum = CheJobStepStateEnum.IDLE;
    } else {
      jobStepStateEnum = CheJobStepStateEnum.ATROWTODROPCNTR;
    }
    inUtrChe.setCheJobStepStateEnum(jobStepStateEnum);
  }

  /**
   * Update entities to reflect the UTR arriving at the TRANSFER zone for an outbound ASC move
   *
   * @param inUtrChe
   * @param inTzPosition
   * @param inUtrWorkAssignment
   */
  public static void arriveUtrAtTzForOutboundMove(@NotNull Che inUtrChe,
                                                  @NotNull LocPosition inTzPosition,
                                                  @NotNull WorkAssignment inUtrWorkAssignment) throws BizViolation {
    // update the che last known position and jobstep
    inUtrChe.setCheLastKnownLocPos(inTzPosition);
    // Records the UTR at the transfer zone position in job step TOROWTOCOLLECTCNTR, with the
    // transition time set to now.
    inUtrChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    inUtrChe.setCheLastJobstepTransition(new Date());

    // register TYCO for UTR work assignment
    if (inUtrWorkAssignment != null) {
      // TYCO is registered only when the work assignment has none yet, so a repeated call adds no
      // second event.
      List<EcEvent> events = EcEvent.findByWaAndEventType(inUtrWorkAssignment.getWorkassignmentGkey(), "TYCO");
      if (events == null || events.isEmpty()) {
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        String ecEventName = "TYCO";
        controlManager.registerEcEvent(ecEventName, new Date(), inUtrWorkAssignment, inTzPosition);
      }
    }
  }

  /**
   * Update entities to reflect the UTR arriving at the TRANSFER POINT for an outbound ASC move
   *
   * @param inUtrChe
   * @param inTzPosition
   * @param inUtrWorkAssignment
   */
  public static void arriveUtrAtTpForOutboundMove(@NotNull Che inUtrChe,
                                                  @NotNull LocPosition inTzPosition,
                                                  @NotNull WorkAssignment inUtrWorkAssignment) throws BizViolation {
    // update the che last known position and jobstep
    inUtrChe.setCheLastKnownLocPos(inTzPosition);
    // Same as the transfer zone arrival above, but with job step ATROWTOCOLLECTCNTR and event
    // AYCO.
    inUtrChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    inUtrChe.setCheLastJobstepTransition(new Date());

    // register AYCO for UTR work assignment
    if (inUtrWorkAssignment != null) {
      List<EcEvent> events = EcEvent.findByWaAndEventType(inUtrWorkAssignment.getWorkassignmentGkey(), "AYCO");
      if (events == null || events.isEmpty()) {
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        String ecEventName = "AYCO";
        controlManager.registerEcEvent(ecEventName, new Date(), inUtrWorkAssignment, inTzPosition);
      }
    }
  }

  // ---- variables and constants used by other methods in this class ----
  private static final Logger LOGGER = Logger.getLogger(AscTestUtils.class);
  /**
   * Also the first entry returned by getImminentDispatchFilepaths.
   */
  private static final String DEFAULT_IMMINENT_DISPATCH_FILEPATH = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
  /**
   * Read through readImminentDispatchModel, the same reader as the imminent dispatch models.
   */
  private static final String DEFAULT_CARMG_FILEPATH = "testdata/ascdata/carmg/default models/carmg 02XY default model.xlsx";
  /**
   * Loaded through loadGroovyAt by getDefaultAscidConfigProvider; the CARMG path below is loaded
   * the same way by getDefaultCarmgConfigProvider.
   */
  private static final String ASCID_CONFIG_PROVIDER_PATH = "extension/system/asc/id/AscidSchedulerConfigProvider.groovy";
  private static final String CARMG_CONFIG_PROVIDER_PATH = "extension/system/asc/carmg/CarmgSchedulerConfigProvider.groovy";
  /**
   * advanceTruckToExchangeLaneFromYard fills each %name% placeholder with String.replace, which
   * replaces every occurrence.
   */
  private static final String NOTIFY_ARRIVAL_MESSAGE = "<gate> \n <notify-arrival> \n" +
      "<gate-id>%gateId%</gate-id> \n" +
      "<stage-id>%stageId%</stage-id> \n<exchange-area-id>%exchAreaId%</exchange-area-id>" +
      " \n<lane-id>%laneId%</lane-id> \n<truck id=\"%truckId%\"/></notify-arrival> \n</gate>";

}
