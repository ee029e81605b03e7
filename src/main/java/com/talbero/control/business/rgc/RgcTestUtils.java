/*
 * Static helpers for RGC scheduler tests. They load a Groovy scheduler configuration provider, run
 * the scheduler solver with a timeout, look up CHE pools and work shifts in the thread's yard, and
 * tear down test data: track plans, transfer zone blocks, CHEs, railcars and train visits. The
 * purge methods call one another in a fixed dependency order, deleting referencing rows before the
 * rows they point at and flushing the current Hibernate session between steps. Every lookup
 * depends on the yard, operator or complex that ContextHelper holds for the current thread.
 */
package com.talbero.control.business.rgc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoRailManager;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.rgc.RgcSchedulerSolveContext;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryCompoundField;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarState;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrackPriority;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.PrestageGroup;
import com.talbero.yard.business.model.PrestageLocation;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below prevents instantiation.
 */
public class RgcTestUtils {

  private RgcTestUtils() {
  }

  public static IRgcSchedulerConfigurationProvider getDefaultRgcSchedulerConfigProvider() {
    try {
      // The Groovy script at the shared default path is instantiated and cast. Any exception,
      // including a failed cast, is logged and rethrown as an unchecked BizFailure, so callers
      // need no checked-exception handling.
      return (IRgcSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance(RGC_SCHEDULER_CONFIG_PROVIDER_PATH);
    } catch (Exception e) {
      LOGGER.error("failed to load " + RGC_SCHEDULER_CONFIG_PROVIDER_PATH, e);
      throw BizFailure.wrap(e);
    }
  }

  public static IRgcSchedulerConfigurationProvider getRgcSchedulerConfigProvider(String inFileName) {
    try {
      // Same as the default loader, but the caller's path is passed unchanged to ArgoTestUtil.
      return (IRgcSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance(inFileName);
    } catch (Exception e) {
      LOGGER.error("failed to load " + inFileName, e);
      throw BizFailure.wrap(e);
    }
  }

  /**
   * Runs the RGC scheduler for the given solve context and waits for the solver to report a status,
   * giving up after the given timeout.
   *
   * @see com.talbero.optimization.portal.solver.events.ISolveStatusEvent
   */
  @NotNull
  public static ISolveStatusEvent runRgcScheduler(
      @NotNull UserContext inUserContext,
      long inTimeOutInMillis,
      @NotNull RgcSchedulerSolveContext inSolveContext) {

    // The RGC scheduler problem type id selects the solver. The delegate takes the timeout as its
    // last argument, unlike this method's parameter order.
    return OptimizationTestUtils.runProblemSolver(
        inUserContext,
        ControlProblemTypeEnum.RGC_SCHEDULER.getId(), inSolveContext, inTimeOutInMillis);

  }

  /**
   * Find chepool instance by name
   *
   * @param inPoolName
   * @return
   */
  @Nullable
  public static ChePool findChePoolById(String inPoolName) {
    //fetch the yard entity
    Yard yard = ContextHelper.getThreadDefaultYard();

    // This uses the thread default yard, while findWorkShiftById uses the thread yard. A missing
    // yard is a hard failure here rather than a null result.
    if (yard == null) {
      throw BizFailure.create("Unable to determine the yard for current context");
    } else {
      Long yrdGkey = yard.getYrdGkey();
      // Matches on pool name and yard gkey, so a pool with the same name in another yard is not
      // returned.
      final DomainQuery dq = QueryUtils
          .createDomainQuery("ChePool")
          .addDqPredicate(PredicateFactory.eq(ArgoField.POOL_NAME, inPoolName))
          .addDqPredicate(PredicateFactory.eq(ArgoField.POOL_YARD, yrdGkey));
      final List chePoolList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
      // Returns null when nothing matches. If several pools match, only the first in list order is
      // returned.
      return ((chePoolList != null && !chePoolList.isEmpty()) ? (ChePool) chePoolList.get(0) : null);
    }
  }

  /**
   * Find workshift instance by name
   *
   * @param inName
   * @param inPow
   * @return
   */
  @Nullable
  public static WorkShift findWorkShiftById(String inName, PointOfWork inPow) {

    final Yard yard = ContextHelper.getThreadYard();

    // The assert only runs when assertions are enabled; otherwise a null yard raises a
    // NullPointerException on the next line.
    assert (yard != null);

    Long yrdGkey = yard.getYrdGkey();

    // inPow must not be null because its gkey is read directly. The shift must match owner point
    // of work, shift name and yard together.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkShift")
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW, inPow.getPointofworkGkey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_SHIFT_NAME, inName))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_YARD, yrdGkey));
    final List shiftList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    // As with CHE pools, this returns null on no match and the first entry otherwise.
    return ((shiftList != null && !shiftList.isEmpty()) ? (WorkShift) shiftList.get(0) : null);
  }

  public static void purgePrestageEntities(TrackPlan inTrackPlan) {
    // Each group's locations are deleted before the group itself, so no deleted group is left with
    // locations pointing at it.
    List<PrestageGroup> prestageGroupList = PrestageGroup.findAllPrestageGroupsForTrackPlan(inTrackPlan);
    for (PrestageGroup psg : prestageGroupList) {
      List<PrestageLocation> prestageLocationList = PrestageLocation.findAllPrestageLocationsForGroup(psg, false);
      for (PrestageLocation psl : prestageLocationList) {
        HibernateApi.getInstance().getCurrentSession().delete(psl);
      }
      HibernateApi.getInstance().getCurrentSession().delete(psg);
      // Flushing once per group sends that group's deletes to the database before the next group
      // is processed.
      HibernateApi.getInstance().flush();
    }
  }

  /**
   * Delete a track plan and all objects owned by the track plan.
   *
   * @param inTrackPlanId
   */
  public static void purgeTrackPlan(String inTrackPlanId) {

    // A null plan id, or a name with no plan under the thread yard's bin model, makes the whole
    // purge a no-op.
    if (inTrackPlanId != null) {
      final AbstractBin yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();
      final TrackPlan trackPlan = TrackPlan.findTrackPlanFromParentBinAndName(yardBinModel, inTrackPlanId);
      if (trackPlan != null) {
        // Prestage entities and track priorities go first. Transfer zone blocks follow, then
        // railcar visits and the units on their trains, and finally the collected train visits.
        purgePrestageEntities(trackPlan);
        purgeTrackPriority(trackPlan.getAbnGkey());
        // Delete all transfer zones under the track plan
        List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(trackPlan);
        for (TransferZoneAssociation tza : tzAssociations) {
          AbstractBin tzBin = tza.getTzaTransferZoneBin();
          Serializable tzBlockGkey = tzBin.getAbnGkey();
          try {
            // Each transfer zone bin is purged as a whole block. A BizViolation from one block is
            // logged and the loop moves on to the next association.
            purgeSingleBlock(tzBlockGkey);
          } catch (BizViolation inBizViolation) {
            LOGGER.warn("BizViolation [" + inBizViolation.getMessage() + "] purging TZ block with gkey [" + tzBlockGkey + "].");
          }
        }

        // Delete all railcar visits on the rail tracks of the track plan
        List<RailTrack> railTracks = RailTrack.findAllRailTracksFromPlan(trackPlan);
        // Collects distinct train visits across all tracks, so a train visit that serves several
        // tracks is purged only once at the end.
        List<CarrierVisit> trainVisitsForAllTracks = new ArrayList<>();
        for (RailTrack railTrack : railTracks) {
          Collection rcvCollection = RailcarVisit.findRailcarsOnTrack(railTrack.getTrackName());

          if (rcvCollection != null && !rcvCollection.isEmpty()) {
            List<RailcarVisit> rcvList = new ArrayList<>(rcvCollection.size());
            rcvList.addAll(rcvCollection);
            // The visits' inbound and outbound train visits are gathered before the loop below
            // deletes those railcar visits.
            List<CarrierVisit> trainVisitsForThisTrack = getRailcarTrainVisits(rcvList);

            for (RailcarVisit rcv : rcvList) {
              // Purge the units referencing the rcv's inbound and outbound train visits before removing the rcv
              detachUnitsReferencingRailcarTrainVisits(rcv);

              purgeRailcarVisitData(rcv);
            }
            // We group the train visits together so that we do not end up issuing multiple deletes/updates
            // for units referencing the same train visit
            for (CarrierVisit cv : trainVisitsForThisTrack) {
              // contains() relies on CarrierVisit equality to drop duplicates; list order follows
              // first appearance.
              if (!trainVisitsForAllTracks.contains(cv)) {
                trainVisitsForAllTracks.add(cv);
              }
            }
          }
        }
        // Purge the train visits processed and select only the non-generic ones
        for (CarrierVisit trainVisit : trainVisitsForAllTracks) {
          // Generic carrier visits are left in place; only specific train visits are purged.
          if (trainVisit.isGenericCv()) {
            continue;
          }
          purgeTrainVisit(trainVisit);
        }
      }
    }
  }

  private static void detachUnitsReferencingRailcarTrainVisits(@NotNull RailcarVisit inRcv) {
    // Collects the railcar visit's inbound and outbound visit gkeys into a set. When both are the
    // same visit, the set has one element. Both getters must return non-null visits.
    Set<Long> trainVisitGkeys = Stream.of(
        inRcv.getInboundCv().getCvGkey(),
        inRcv.getOutboundCv().getCvGkey()
    ).collect(Collectors.toSet());

    // A unit matches if either its UNIT_DECLARED_IB_CV or its UNIT_RTG_DECLARED_CV is one of the
    // collected gkeys.
    DomainQuery cvRefByUnit = QueryUtils
        .createDomainQuery("Unit")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(PredicateFactory.in(InventoryField.UNIT_DECLARED_IB_CV, trainVisitGkeys))
            .add(PredicateFactory.in(InventoryCompoundField.UNIT_RTG_DECLARED_CV, trainVisitGkeys))
        );

    @SuppressWarnings("unchecked")
    List<Unit> units = HibernateApi.getInstance().findEntitiesByDomainQuery(cvRefByUnit);

    for (Unit unit : units) {
      // Every matched unit is purged, not just detached, before the railcar visit is removed.
      unit.purge();
    }
  }

  /**
   * Delete a block along with its CHEs, transfer zone associations and the units referencing its bins.
   *
   * @param inBlockGkey
   * @throws BizViolation
   */
  public static void purgeSingleBlock(Serializable inBlockGkey) throws BizViolation {
    // A null gkey or an unknown block only logs and returns, so a repeated purge of the same block
    // does not fail.
    if (inBlockGkey == null) {
      LOGGER.info("purgeSingleBlock() will not run, null block gkey provided");
      return;
    }
    final StackBlock stackBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inBlockGkey);
    if (stackBlock == null) {
      LOGGER.info("block cannot be found, purge will not occur");
      return;
    }

    // sanity check that the block's yard is the same as the yard in the thread context
    final YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(stackBlock.getAbnParentBin(), YardBinModel.class);

    Long yardKey = yardBinModel.getYrdmdlOwningYard().getYrdGkey();
    // The yard check runs before anything is deleted. A block owned by another yard causes an
    // IllegalStateException and leaves all data untouched.
    if (!yardKey.equals(ContextHelper.getThreadYardKey())) {
      throw new IllegalStateException("yard mismatch:  purging block " + stackBlock.getAbnName() + " in yard gkey=" +
          yardKey + " (" + yardBinModel.getYrdmdlOwningYard().getYrdName() + "), but thread local yard is " +
          ContextHelper.getThreadYardKey());
    }

    LOGGER.info("purging block: " + stackBlock.getAbnName() + " [gkey=" + inBlockGkey + "]");

    LOGGER.info("deleting CHEs for this block...");
    // CHEs with zones in the block are handled before the block itself is removed.
    deleteChesInBlock(inBlockGkey);

    LOGGER.info("deleting block and transfer zones...");
    purgeAndDeleteBlock(inBlockGkey);

    MessageCollector mc = MessageCollectorUtils.getMessageCollector();
    // After the deletions, any SEVERE message in the collector returned by MessageCollectorUtils,
    // including one recorded earlier, turns into a thrown BizViolation.
    if (mc.containsMessageLevel(MessageLevel.SEVERE)) {
      throw CarinaUtils.convertToBizViolation(mc);
    }
  }

  protected static void deleteChesInBlock(Serializable inBlockGkey) {
    // The finder bean supplies every CHE that has a zone inside the hydrated block.
    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    StackBlock mainBlock = StackBlock.hydrate(inBlockGkey);
    Collection<Che> ches = controlFinder.findChesWithZonesInBlock(mainBlock);
    for (Che c : ches) {
      //Ignore ITV's with a zone in the block
      if (c.isItv()) {
        LOGGER.warn("Attempting to delete ITV with a zone in the block; Skipping... Why does ITV have a che zone? [che=" + c.getCheShortName() + " block=" + mainBlock.getAbnName() + "]");
        deleteCheZones(c);

      } else {
        RgcTestUtils.purgeReferencesToChe(c);
        HibernateApi.getInstance().delete(c, true);
      }
    }
  }

  protected static void purgeAndDeleteBlock(Serializable inBlockGkey) {
    // Steps run in this order: CHEs by last position, transfer zone associations, flush, stack
    // status, move-kinds-allowed, flush, units, yard path model, then the bin with its owned
    // objects.
    final StackBlock tzBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inBlockGkey);

    purgeChesReferencingBins(tzBlock);

    LOGGER.info("deleting tz associations referencing bins");
    RgcTestUtils.deleteTransferZoneAssociationsReferencingBin(inBlockGkey);

    LOGGER.info("starting hibernate flush");
    // Flushing here sends the CHE and association deletes to the database before the status and
    // move-kind purges run their own queries.
    HibernateApi.getInstance().flush();

    //delete the block status and
    LOGGER.info("purging status status for block [" + tzBlock.getAbnName() + "]");
    YardTestUtils.purgeStackStatusForBlock(tzBlock);

    //the move kind allowed objects
    LOGGER.info("purging move kind allowed for block [" + tzBlock.getAbnName() + "]");
    YardTestUtils.purgeMoveKindAllowedForBlock(tzBlock);

    HibernateApi.getInstance().flush();

    //delete the units
    LOGGER.info("purging units referencing bins [" + tzBlock.getAbnName() + "]");
    YardTestUtils.purgeUnitsReferencingBin(tzBlock);

    final Yard thisYard = ContextHelper.getThreadYard();
    final YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
    // The path model purge covers the thread yard's whole bin model, not just this block.
    YardTestUtils.purgeYardPathModel(yardModel);

    AbstractBin.deleteBinAndOwnedObjects(tzBlock.getPrimaryKey(), false);
    HibernateApi.getInstance().flush();
  }

  /**
   * Delete the Transfer Zones associated within the specified block, along with
   * any Move Kind Allowed entities referencing those Transfer Zones.
   *
   * @param inBinGkey
   */
  public static void deleteTransferZoneAssociationsReferencingBin(Serializable inBinGkey) {
    //
    //delete any TZA's that reference this bin
    //
    final PredicateIntf transferZoneBlockPredicate =
        PredicateFactory.eq(
            YardField.TZA_TRANSFER_ZONE_BIN,
            inBinGkey);

    final DomainQuery dq = QueryUtils
        .createDomainQuery("TransferZoneAssociation")
        .addDqPredicate(transferZoneBlockPredicate);

    final HibernateApi hapi = HibernateApi.getInstance();

    final List transferZoneAssociations = hapi.findEntitiesByDomainQuery(dq);
    for (final Object o : transferZoneAssociations) {
      final TransferZoneAssociation tzAssociation = (TransferZoneAssociation) o;
      // Move-kind-allowed rows under the zone's stacks are removed before the association that
      // owns the zone.
      deleteMoveKindAllowEntitiesReferencingTz(tzAssociation);
      HibernateApi.getInstance().delete(o, true);
    }
  }

  private static void deleteMoveKindAllowEntitiesReferencingTz(@NotNull TransferZoneAssociation inTransferZoneAssociation) {
    final AbstractBin tzBin = inTransferZoneAssociation.getTzaTransferZoneBin();

    // Only descendants of bin type ABM_STACK are checked. Each stack has at most the one
    // MoveKindAllowed the yard utilities return, and it is deleted when present.
    List<AbstractBin> decendentBins = tzBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    for (AbstractBin bin : decendentBins) {
      MoveKindAllowed moveKindsAllowed = yardUtils.findMoveKindAllowedForBin(bin);
        if (moveKindsAllowed != null) {
          Roastery.getHibernateApi().delete(moveKindsAllowed, true);
        }
    }
  }

  /**
   * Purge CHEs.
   * Delete all active CHE's with last known position inside tz (note that it is possible the CHE is in a different spot)
   *
   * @param inTzBlock
   */
  protected static void purgeChesReferencingBins(StackBlock inTzBlock) {
    LOGGER.info("purgeChesReferencingBins: [" + inTzBlock + "]");

    // Queries every active CHE, with no yard predicate, and filters each one by its last known
    // position in memory.
    final DomainQuery dq = QueryUtils.createDomainQuery("Che");
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    List<Che> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    for (Che che : results) {

      LocPosition position = che.getCheLastKnownLocPos();
      if (position != null) {
        /*
         * there is a position set on the CHE, we see if it is in the block passed in.
         */
        boolean isPositionInBlock = RgcTestUtils.isPositionInBlock(position, inTzBlock);

        // A CHE without a last known position, or positioned elsewhere, is kept.
        if (isPositionInBlock) {
          RgcTestUtils.purgeReferencesToChe(che);
          HibernateApi.getInstance().delete(che, true);
        }
      }

      // The flush runs once per CHE examined, whether or not that CHE was deleted.
      HibernateApi.getInstance().flush();
    }
  }

  /**
   * Returns true if the location for inPosition is in the specified block
   *
   * @param inPosition
   * @param inTzBlock
   * @return
   */
  public static boolean isPositionInBlock(@NotNull LocPosition inPosition, @NotNull StackBlock inTzBlock) {
    // Only YARD positions can be inside a block. Other location types, positions without a bin,
    // and bins of an unrecognised type all return false.
    if (!LocTypeEnum.YARD.equals(inPosition.getPosLocType())) {
      return false;
    }
    AbstractBin positionBin = inPosition.getPosBin();
    if (positionBin == null) {
      return false;
    }

    /*
     * We want only positions with a LocType = LocTypeEnum.YARD whose bin belongs to the block.
     */
    StackBlock owningBlock = RgcTestUtils.getOwningBlock(positionBin);
    if (owningBlock == null) {
      LOGGER.warn("unexpected bin type found in LocPosition: " + inPosition);
      return false;
    }
    Serializable owningBlockGkey = owningBlock.getAbnGkey();
    // Blocks are compared by gkey. A position on a stack whose owning block has the same gkey as
    // inTzBlock returns true.
    if (owningBlockGkey.equals(inTzBlock.getAbnGkey())) {
      return true;
    }

    return false;
  }

  @Nullable
  public static StackBlock getOwningBlock(AbstractBin inBin) {
    // A stack maps to its owning block, a section to its parent bin downcast to a block, and a
    // block to itself. The checks run in that order, and any other bin type returns null.
    StackBlock owningBlock = null;
    if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
      YardStack myStack = YardStack.downcast(inBin);
      owningBlock = myStack.getOwningBlock();
    } else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
      YardSection mySection = (YardSection) HibernateApi.getInstance().downcast(inBin, YardSection.class);
      owningBlock = (StackBlock) HibernateApi.getInstance().downcast(mySection.getAbnParentBin(), StackBlock.class);
    } else if (AbstractBin.isBinInstanceOf(inBin, StackBlock.class)) {
      owningBlock = (StackBlock) HibernateApi.getInstance().downcast(inBin, StackBlock.class);
    }
    return owningBlock;
  }

  /**
   * Detach all references to a CHE so that it can be deleted. The following references are handled:
   * <p/>
   * + EcEvents                ** purged
   * + MoveEvents              ** purged
   * + TransferTimeHistory     ** purged
   * + WorkInstruction         ** deleted
   * + WorkAssignment          ** deleted
   * + CheZone                 ** deleted
   *
   * @param inChe
   */
  public static void purgeReferencesToChe(Che inChe) {
    LOGGER.info("purging references to che " + inChe);

    // These three purge helpers take no CHE argument, so they are not limited to this CHE.
    ControlTestUtils.purgeAllEcEvents();
    ControlTestUtils.purgeAllMoveEvents();
    ControlTestUtils.purgeAllTransferTimeHistoryRecords();

    // Delete the workinstructions with a ShiftTargetWi attached first
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
            .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
            .add(PredicateFactory.eq(MovesField.WI_CHE, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_ITV, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, inChe.getCheGkey()))
        ).addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_YARD_SHIFT_TARGET_WI))
    );
    // The flush finishes deleting instructions that point at a shift target before the second pass
    // deletes instructions without one, which may be those targets.
    HibernateApi.getInstance().flush();

    // Now delete the workinstructions that do NOT have a ShiftTargetWi attached
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
            .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
            .add(PredicateFactory.eq(MovesField.WI_CHE, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_ITV, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getCheGkey()))
            .add(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, inChe.getCheGkey()))
        ).addDqPredicate(PredicateFactory.isNull(MovesField.WI_YARD_SHIFT_TARGET_WI))
    );
    HibernateApi.getInstance().flush();

    // Now delete the Work Assignments
    HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment")
        .addDqPredicate(PredicateFactory.disjunction()
            .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey()))
        )
    );
    HibernateApi.getInstance().flush();

    // CHE zones go last, after everything else tied to the CHE.
    deleteCheZones(inChe);
  }

  public static void deleteCheZones(Che inChe) {
    final DomainQuery dq = createCheZoneDomainQuery(inChe);
    // A bulk delete by query followed by a flush, so callers see the zones gone immediately.
    HibernateApi.getInstance().deleteByDomainQuery(dq);
    HibernateApi.getInstance().flush();
  }

  public static DomainQuery createCheZoneDomainQuery(final Che inChe) {
    final Yard yard = ContextHelper.getThreadYard();

    final DomainQuery dq = QueryUtils.createDomainQuery("CheZone");

    // Zones are matched by the thread yard's primary key and the CHE's id, not its gkey.
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, yard.getPrimaryKey()));
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()));

    return dq;
  }

  /**
   * Purge the Rcv and Rcar data
   *
   * @param inRailcarVisit
   */
  public static void purgeRailcarVisitData(RailcarVisit inRailcarVisit) {
    // Works through the railcar id, so every railcar visit with that id is purged, not only
    // inRailcarVisit, and then the railcar itself. A null id skips both steps.
    String railcarId = inRailcarVisit.getRcarvRailcar().getRcarId();
    if (railcarId != null) {
      purgeRailcarVisits(railcarId);
      purgeRailcar(railcarId);
    }
  }

  /**
   * Each railcar visit adds its outbound then its inbound visit, unless already present. Two
   * visits that both run inbound T1 and outbound T2 produce [T2, T1].
   */
  public static List<CarrierVisit> getRailcarTrainVisits(List<RailcarVisit> inRailcarVisits) {
    List<CarrierVisit> trainVisits = new ArrayList<>();
    for (RailcarVisit railcarVisit : inRailcarVisits) {
      CarrierVisit outTv = railcarVisit.getOutboundCv();
      if (!trainVisits.contains(outTv)) {
        trainVisits.add(outTv);
      }
      CarrierVisit inTv = railcarVisit.getInboundCv();
      if (!trainVisits.contains(inTv)) {
        trainVisits.add(inTv);
      }

    }
    return trainVisits;
  }

  /**
   * Find and Purge Railcar Visits
   *
   * @param inRCarId
   */
  public static void purgeRailcarVisits(String inRCarId) {
    final DomainQuery dq = QueryUtils.createDomainQuery("RailcarVisit")
        .addDqPredicate(PredicateFactory.eq(RailField.RCARV_ID, inRCarId));
    final List railCarVisits = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (Object object : railCarVisits) {
      RailcarVisit rcv = (RailcarVisit) object;
      // Each matching visit is removed through ArgoUtils.carefulDelete, one entity at a time.
      ArgoUtils.carefulDelete(rcv);
    }

  }

  /**
   * Find and Purge Railcar
   *
   * @param inRailcarId
   */
  public static void purgeRailcar(String inRailcarId) {
    Railcar railcar = null;
    try {
      // A failed lookup is only logged. The railcar then stays null and nothing is deleted.
      railcar = Railcar.findRailcar(inRailcarId);
    } catch (Exception e) {
      LOGGER.warn("Exception in purgeRailcar() trying to find Railcar = " + e);

    }

    if (railcar != null) {

      RailcarState railcarState = null;
      List<RailcarPlatform> plfs = null;
      try {
        final Operator operator = ContextHelper.getThreadOperator();
        // The state is looked up for the thread's operator. If finding the platforms throws after
        // the state is found, the state is still deleted below while the platforms are skipped.
        railcarState = RailcarState.findRailcarState(railcar, operator);
        plfs = RailcarPlatform.findPlatformsForRailcar(railcar.getRcarGkey());
      } catch (Exception e) {
        LOGGER.warn("Exception in purgeRailcar() trying to find RailcarState = " + e);
      }

      if (plfs != null) {
        // Platform deletes are not wrapped in try/catch, so a failure here propagates and stops
        // the purge before the state and railcar are deleted.
        for (RailcarPlatform plf : plfs) {
          RailcarPlatform railcarPlatform = plf;
          HibernateApi.getInstance().delete(railcarPlatform);
        }
      }

      if (railcarState != null) {
        try {
          // deleteEntity logs and rethrows its failures. This catch and the one below turn those
          // failures into warnings, so the purge continues.
          deleteEntity(railcarState);
        } catch (Exception e) {
          LOGGER.warn("Exception in purgeRailcar() trying to delete RailcarState = " + e);
        }

      }

      try {
        deleteEntity(railcar);
      } catch (Exception e) {
        LOGGER.warn("Failed to delete Railcar in purgeRailcar()" + e);
      }
    }
  }

  /**
   * Utility Delete method
   */
  public static void deleteEntity(HibernatingEntity inEntity) {
    // A null entity is ignored. Name, readable key and primary key are read before the delete so
    // that both log messages can report them.
    if (inEntity != null) {
      final String entityName = inEntity.getEntityName();
      final String humanKey = inEntity.getHumanReadableKey();
      final Serializable primaryKey = inEntity.getPrimaryKey();

      try {
        final HibernateApi hibernateApi = HibernateApi.getInstance();

        // Each delete is flushed at once, so a failure surfaces inside this try rather than at a
        // later flush.
        hibernateApi.delete(inEntity, true);
        hibernateApi.flush();

        LOGGER.warn("notSoCarefulDelete: successfully deleted [" + entityName + '/' + humanKey + '/' + primaryKey + ']');

      } catch (RuntimeException e) {
        Throwable rootCause = CarinaUtils.unwrap(e);
        String msg = "\n\nnotSoCarefulDelete: Delete failed for entity of class <" + entityName + "> + with id [" + humanKey + '/' +
            primaryKey + "]\n" + rootCause.getMessage();

        LOGGER.error(msg);
        // The unwrapped root cause is only used for the log message. The original RuntimeException
        // is rethrown unchanged.
        throw e;
      }
    }
  }

  /**
   * Purge Train Visits data
   *
   * @param inTv
   */
  public static void purgeTrainVisit(CarrierVisit inTv) {
    // Purges every track priority that prioritizes by train visits, not only those tied to inTv,
    // and does so on each call.
    purgeTrackPriorityForTrainVisits();

    Serializable cvGkey = inTv.getCvGkey();

    // Find all units on board of a train visit
    final ArgoRailManager argoRailManager = (ArgoRailManager) Roastery.getBean("argoRailManager");
    // The rail manager supplies the junction that selects unit facility visits on board this train
    // visit.
    final Junction junction = argoRailManager.getUnitsOnBoardTvQueryJunction(cvGkey);
    final DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit").addDqPredicate(junction);
    List<UnitFacilityVisit> ufvs = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    // Purge units
    for (UnitFacilityVisit ufv : ufvs) {
      // Units are purged by their primary equipment id, which purgeUnitsById matches with a
      // substring pattern.
      purgeUnitsById(ufv.getPrimaryEqId());
    }

    HibernateApi.getInstance().flush();

    // The carrier visit is removed last, by the thread complex's key and the visit's id, once no
    // units reference it.
    ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadComplex().getPrimaryKey(), inTv.getCvId());
  }

  public static void purgeUnitsById(String inUnitId) {
    LOGGER.info("entering purgeUnitsById " + inUnitId);

    // Wrapping the id in % makes the LIKE match any active container whose full id contains it.
    // For example, "1234" matches both "ABCU1234567" and "XYZU5123499".
    String unitId = "%" + inUnitId + "%";

    final DomainQuery dq = QueryUtils.createDomainQuery("Container")
        .addDqField(ArgoRefField.EQ_ID_FULL)
        .addDqPredicate(PredicateFactory.like(ArgoRefField.EQ_ID_FULL, unitId));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    final QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    // For each matching container id, any truck in a lane is cleared before the units with that
    // equipment id are purged.
    for (int index = 0; index < qr.getTotalResultCount(); index++) {

      String ctrNbr = (String) qr.getValue(index, ArgoRefField.EQ_ID_FULL);
      RoadTestUtils.clearTruckFromLane(ctrNbr);

      InventoryTestUtils.purgeUnitsByEqId(ctrNbr);
    }

    HibernateApi.getInstance().flush();
  }

  public static String getDefaultOutputPath(@NotNull String inTestCaseName) {
    // The test case name is placed between fixed segments, so "caseA" gives
    // "/build/testresults/rgc/caseA/".
    return "/build/testresults/rgc/" + inTestCaseName + "/";
  }

  public static String getDefaultRgcSchedulerConfigProviderPath() {
    return RGC_SCHEDULER_CONFIG_PROVIDER_PATH;
  }

  /**
   * Purge TrackPriority entity
   *
   * @param inTrackPlanGkey
   */
  public static void purgeTrackPriority(Long inTrackPlanGkey) {
    // A null plan gkey is a no-op; otherwise each priority for the plan is deleted and flushed
    // individually through deleteEntity.
    if (inTrackPlanGkey != null) {
      List<TrackPriority> tpList = TrackPriority.findTrackPriorityForTrackPlan(inTrackPlanGkey);
      for (TrackPriority tp : tpList) {
        RgcTestUtils.deleteEntity(tp);
      }
    }
  }

  public static void purgeTrackPriorityForTrainVisits() {
    // Each priority found is deleted through deleteEntity, so the first failure is logged and
    // stops the loop.
    List<TrackPriority> tpList = TrackPriority.findTrackPriorityPrioritizeByTrainVisits();
    for (TrackPriority tp : tpList) {
      RgcTestUtils.deleteEntity(tp);
    }
  }


  private static final Logger LOGGER = Logger.getLogger(RgcTestUtils.class);

  /**
   * Relative script path used by the default provider loader and returned by
   * getDefaultRgcSchedulerConfigProviderPath.
   */
  private static final String RGC_SCHEDULER_CONFIG_PROVIDER_PATH = "extension/system/rgc/RgcSchedulerConfigProvider.groovy";
}
