/*
 * Answers the control layer's read-only lookups by building DomainQuery criteria over work
 * instructions, work assignments, drive instructions, EC events, CHEs, CHE zones, CHE swaps and
 * points of work, then running them through the Hibernate API. Many public finders are thin
 * wrappers over a few shared builders: a WI-by-WA query that picks ITV or CHE assignment fields
 * from the CHE kind, a dispatched-to-CHE WI query, a WA-by-CHE-and-status query, and a
 * carried-by-CHE WI query. Twin lookup chains several of these: it tries the twin relation, then a
 * backreach search, then up to five query strategies in a fixed order, and passes each candidate
 * list to identifyTwinWiUsing. Yard and complex scoping come from the thread context, and the
 * static move-stage and status lists are shared by several finders.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.InvField;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.PositionableQueryManager;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.api.RailCompoundField;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates common database searches related to the Control domain.
 */
public class ControlFinderPea extends BaseSessionPea implements IControlFinder {

  /**
   * Passes VeslLoad as the move kind. That makes the shared routine both reject non-load input and
   * limit candidates to load WIs.
   */
  @Override
  @Nullable
  public WorkInstruction findLogicalPredecessorForLoadWi(@NotNull WorkInstruction inLoadWorkInstruction) {
    return findLogicalPredecessorForWiInWq(inLoadWorkInstruction, WiMoveKindEnum.VeslLoad);
  }

  /**
   * Returns the nearest incomplete WI earlier in the same work queue, meaning the one with the
   * highest sequence still below the input's sequence. A non-null inWiMoveKindEnum acts only as a
   * switch: the kind checked on the input and used to filter candidates is VeslLoad, whatever
   * non-null value is passed. With null, any move kind qualifies, both for the input and for the
   * predecessor.
   */
  @Override
  @Nullable
  public WorkInstruction findLogicalPredecessorForWiInWq(@NotNull WorkInstruction inLoadWorkInstruction,
                                                         @Nullable WiMoveKindEnum inWiMoveKindEnum) {
    // The load-only gate applies only when a move kind is requested, so callers passing null can
    // look up predecessors for discharge or other WIs.
    if (inWiMoveKindEnum != null) {
      WiMoveKindEnum wiMoveKind = inLoadWorkInstruction.getWiMoveKind();
      if (!WiMoveKindEnum.VeslLoad.equals(wiMoveKind)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
              LOGICAL, inLoadWorkInstruction.describeWi(), NOT_A_LOAD_WI));
        }
        return null;
      }
    }

    // A completed WI has no logical predecessor, so no query is run.
    if (inLoadWorkInstruction.isWiMoveComplete()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
            LOGICAL, inLoadWorkInstruction.describeWi(), MOVE_IS_COMPLETE));
      }
      return null;
    }

    // The work queue defines the sequence space; without one there is nothing to compare the
    // sequence against.
    WorkQueue wiWorkQueue = inLoadWorkInstruction.getWiWorkQueue();
    if (wiWorkQueue == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
            LOGICAL, inLoadWorkInstruction.describeWi(), HAS_NO_WQ));
      }
      return null;
    }

    // These asserts only run when assertions are enabled. With assertions off, a null sequence or
    // WQ gkey goes straight into the predicates below.
    Long wiSequence = inLoadWorkInstruction.getWiSequence();
    assert wiSequence != null;

    Long wqGkey = wiWorkQueue.getWqGkey();
    assert wqGkey != null;

    // Both the live and the confirmed move stage must differ from COMPLETE, so a WI that is only
    // confirmed complete is also skipped. With descending sequence order and one result,
    // candidates at sequences 3, 5 and 8 give 8 for an input at sequence 9.
    DomainQuery domainQuery =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
            .addDqPredicate(PredicateFactory.ne(MovesField.WI_CONFIRMED_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wqGkey))
            .addDqPredicate(PredicateFactory.lt(MovesField.WI_SEQUENCE, wiSequence))
            .addDqOrdering(Ordering.desc(MovesField.WI_SEQUENCE));
    // The filter uses the constant VeslLoad, not the caller's argument.
    if (inWiMoveKindEnum != null) {
      domainQuery.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad));
    }
    // Only the top row is needed, because the ordering already puts the closest lower sequence
    // first.
    domainQuery.setDqMaxResults(1);

    // The raw list holds WorkInstruction entities, so the first element can be cast directly.
    final List entities = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    if (entities != null && !entities.isEmpty()) {
      return (WorkInstruction) entities.get(0);
    }

    return null;
  }

  /**
   * Finds the incomplete load WI planned directly beneath this one in the same vessel slot: same
   * location gkey and bin, a lower tier, and the highest such tier. Missing position data is
   * logged at error level because a planned load should carry it. Expected early exits (not a
   * load, already complete, bottom tier) are logged only at debug.
   */
  @Override
  @Nullable
  public WorkInstruction findPhysicalPredecessorForLoadWi(@NotNull WorkInstruction inLoadWorkInstruction) {
    WiMoveKindEnum wiMoveKind = inLoadWorkInstruction.getWiMoveKind();
    if (!WiMoveKindEnum.VeslLoad.equals(wiMoveKind)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
            PHYSICAL, inLoadWorkInstruction.describeWi(), NOT_A_LOAD_WI));
      }
      return null;
    }

    if (inLoadWorkInstruction.isWiMoveComplete()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
            PHYSICAL, inLoadWorkInstruction.describeWi(), MOVE_IS_COMPLETE));
      }
      return null;
    }

    LocPosition wiPosition = inLoadWorkInstruction.getWiPosition();
    if (null == wiPosition) {
      LOGGER.error(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
          PHYSICAL, inLoadWorkInstruction.describeWi(), HAS_NO_POSITION));
      return null;
    }

    // The tier drives the less-than predicate below, so a missing tier makes the lookup
    // impossible.
    Long tier = wiPosition.getPosTier();
    if (null == tier) {
      LOGGER.error(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
          PHYSICAL, inLoadWorkInstruction.describeWi(), HAS_NO_TIER));
      return null;
    }

    // With tier 0 the code returns early instead of querying for tiers below 0.
    if (0L == tier) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
            PHYSICAL, inLoadWorkInstruction.describeWi(), TIER_IS_0));
      }
      return null;
    }

    // Both the bin and its gkey are needed for the WI_POS_BIN predicate, so each is checked
    // separately.
    AbstractBin posBin = wiPosition.getPosBin();
    if (posBin == null) {
      LOGGER.error(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
          PHYSICAL, inLoadWorkInstruction.describeWi(), HAS_NO_BIN));
      return null;
    }
    Long abnGkey = posBin.getAbnGkey();
    if (abnGkey == null) {
      LOGGER.error(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
          PHYSICAL, inLoadWorkInstruction.describeWi(), HAS_NO_BIN_GKEY));
      return null;
    }

    // The location gkey keeps the match within the same carrier location, since bin and tier alone
    // could match WIs elsewhere.
    Long posLocGkey = wiPosition.getPosLocGkey();
    if (posLocGkey == null) {
      LOGGER.error(String.format(NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S,
          PHYSICAL, inLoadWorkInstruction.describeWi(), HAS_NO_LOC_GKEY));
      return null;
    }

    // Example: an input at tier 6 with incomplete load WIs in the same location and bin at tiers 2
    // and 4 returns the one at tier 4, because tiers are sorted descending.
    DomainQuery domainQuery =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad))
            .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
            .addDqPredicate(PredicateFactory.ne(MovesField.WI_CONFIRMED_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
            .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_POS_GKEY, posLocGkey))
            .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_POS_BIN, abnGkey))
            .addDqPredicate(PredicateFactory.lt(MovesCompoundField.WI_POS_TIER, tier))
            .addDqOrdering(Ordering.desc(MovesCompoundField.WI_POS_TIER));
    // One row is requested, so the result is the WI on the closest lower tier.
    domainQuery.setDqMaxResults(1);

    final List entities = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    if (entities != null && !entities.isEmpty()) {
      WorkInstruction physicalPredecessorWi = (WorkInstruction) entities.get(0);
      // Compares the first two results. If both sit on the same tier, the predecessor is
      // ambiguous; this is logged at forced info level, and the first row is still returned.
      if (entities.size() > 1) {
        LocPosition physicalPredecessorWiPosition = physicalPredecessorWi.getWiPosition();
        if (physicalPredecessorWiPosition != null) {
          WorkInstruction priorPhysicalPredecessorWi = (WorkInstruction) entities.get(1);
          if (priorPhysicalPredecessorWi != null) {
            LocPosition priorPhysicalPredecessorWiPosition = priorPhysicalPredecessorWi.getWiPosition();
            if (priorPhysicalPredecessorWiPosition != null) {
              Long priorPhysicalPredecessorWiPositionTier = priorPhysicalPredecessorWiPosition.getPosTier();
              if (priorPhysicalPredecessorWiPositionTier != null && priorPhysicalPredecessorWiPositionTier.equals(physicalPredecessorWiPosition.getPosTier())) {
                // an ambiguous predecessor is only logged; the first result is still returned
                LogUtils.forceLogAtInfo(LOGGER, String.format("detected ambiguous physical predecessor WI(s) (e.g., %s); ignoring",
                    priorPhysicalPredecessorWi.describeWi()));
              }
            }
          }
        }
      }
      return physicalPredecessorWi;
    }

    return null;
  }

  /**
   * A null WA gives an empty immutable list. Otherwise the WIs are ordered by the ITV or CHE
   * dispatch order chosen by the WA's CHE kind, then by WI gkey.
   */
  @Override
  @NotNull
  public List<WorkInstruction> findWorkInstructionsForWorkAssignment(WorkAssignment inWorkAssignment) {
    if (inWorkAssignment == null) { return Collections.emptyList(); }
    DomainQuery dq = newFindWorkInstructionForWorkAssignmentDomainQuery(inWorkAssignment);
    return _hibernateApi.findEntitiesByDomainQuery(dq);
  }

  /**
   * Runs the same WI-by-WA query as an existence check, so it stays consistent with
   * findWorkInstructionsForWorkAssignment. The query builder reads the WA's CHE, so a non-null WA
   * is expected here.
   */
  @Override
  public boolean isWorkInstructionExistsForWorkAssignment(WorkAssignment inWorkAssignment) {
    DomainQuery dq = newFindWorkInstructionForWorkAssignmentDomainQuery(inWorkAssignment);
    return _hibernateApi.existsByDomainQuery(dq);
  }

  /**
   * Falls back to the WIs currently dispatched to the WA's CHE in PLANNED or CARRY_UNDERWAY when
   * none are linked to the WA itself. The fallback reads the WA's CHE, so it needs a non-null WA.
   */
  @Override
  public List<WorkInstruction> findWisForWaOrWaChe(WorkAssignment inWorkAssignment) {
    List<WorkInstruction> wiList = findWorkInstructionsForWorkAssignment(inWorkAssignment);
    if (wiList.isEmpty()) {
      wiList = findWisDispatchedToItvOrChe(inWorkAssignment.getWorkassignmentChe(), Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY));
    }
    return wiList;
  }

  /**
   * Unlike the single-argument overload, this matches only on the CHE work-assignment field,
   * whatever the CHE kind, and adds no ordering.
   */
  @Override
  @NotNull
  public List<WorkInstruction> findWorkInstructionsForWorkAssignment(@Nullable WorkAssignment inWorkAssignment, @NotNull WiMoveKindEnum inMoveKindEnum) {
    if (inWorkAssignment == null) { return Collections.emptyList(); }

    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()))
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, inMoveKindEnum));

    // No need to retrieve the total count.
    dq.setRequireTotalCount(false);

    return _hibernateApi.findEntitiesByDomainQuery(dq);
  }

  /**
   * Returns only the primary keys from the shared WI-by-WA query; a null WA gives an empty array
   * rather than null.
   */
  @Override
  public Serializable[] findWorkInstructionKeysForWorkAssignment(WorkAssignment inWorkAssignment) {
    if (inWorkAssignment == null) { return new Serializable[0]; }
    DomainQuery dq = newFindWorkInstructionForWorkAssignmentDomainQuery(inWorkAssignment);
    return _hibernateApi.findPrimaryKeysByDomainQuery(dq);
  }

  /**
   * Delegates to the controlManager bean, passing null as its second argument.
   */
  @Override
  public List<Che> findChesWithZonesInBlock(AbstractBin inBlockBin) {
    IControlManager manager = (IControlManager) Roastery.getBean("controlManager");
    return manager.getChesWithZonesInBlock(inBlockBin, null);
  }

  /**
   * The show-active filter drops obsolete CHEs from the CHEs the yard-bin query finds in the given
   * bins.
   */
  @NotNull
  @Override
  public List<Che> findChesLastKnownInBins(List<Serializable> inBinGkeys) {
    DomainQuery cheDq = YardBinInventoryQueryManager.getChesInYardBinsDq(inBinGkeys);
    cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    return _hibernateApi.findEntitiesByDomainQuery(cheDq);
  }

  /**
   * Loads every CHE zone for the stack's owning block in the thread's yard, ordered by CHE id. It
   * picks the first zone whose row and column ranges, both inclusive, contain the stack, then
   * returns the active CHE with that zone's CHE id. Example: a zone covering rows 1-5 and columns
   * 1-10 matches a stack at row 3, column 7.
   */
  @Override
  public Che findFirstCheWithZoneInStack(@NotNull YardStack inYardStack) {
    Long colIndex = inYardStack.getAstColIndex();
    Long rowIndex = (Long) inYardStack.getFieldValue(BlockCompoundField.AST_ROW_INDEX);
    StackBlock owningBlock = inYardStack.getOwningBlock();
    DomainQuery cheZoneQuery =
        QueryUtils.createDomainQuery(CheZone.class.getSimpleName()).
            addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, owningBlock.getAbnName())).
            addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, ContextHelper.getThreadYardKey())).
            addDqOrdering(Ordering.asc(ArgoField.CHEZONE_CHE_ID));

    // The zone query runs before the index checks below, so a stack with a missing row or column
    // index still costs one query before it returns null.
    List cheZoneList = HibernateApi.getInstance().findEntitiesByDomainQuery(cheZoneQuery);
    CheZone cheZone = null;
    // The range tests below unbox the indices, so null indices must be ruled out first.
    if (rowIndex == null) {
      LOGGER.error("Cannot find che zone because row index is null for bin " + inYardStack.getAbnName());
      return null;
    }
    if (colIndex == null) {
      LOGGER.error("Cannot find che zone because column index is null for bin " + inYardStack.getAbnName());
      return null;
    }
    // Zones are sorted by ascending CHE id, so where zones overlap, the zone of the lowest CHE id
    // wins.
    for (Object cheZoneObject : cheZoneList) {
      CheZone nextCheZone = (CheZone) cheZoneObject;
      if (nextCheZone.getChezoneOrdFirstRow() <= rowIndex && rowIndex <= nextCheZone.getChezoneOrdLastRow() &&
          nextCheZone.getChezoneOrdFirstColumn() <= colIndex && colIndex <= nextCheZone.getChezoneOrdLastColumn()) {
        cheZone = nextCheZone;
        break;
      }
    }
    // A matching zone with no CHE id gives null, the same as no matching zone.
    if (cheZone == null || cheZone.getChezoneCheId() == null) {
      return null;
    } else {
      // A second query is needed because the zone holds only the CHE id. The active filter means a
      // zone pointing at an obsolete CHE gives null.
      DomainQuery chesQuery = QueryUtils.createDomainQuery(Che.class.getSimpleName())
          .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, cheZone.getChezoneCheId()))
          .addDqOrdering(Ordering.asc(ArgoField.CHE_ID));
      chesQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
      final List ches = HibernateApi.getInstance().findEntitiesByDomainQuery(chesQuery);
      if (!ches.isEmpty()) {
        return (Che) ches.get(0);
      } else {
        return null;
      }
    }
  }

  /**
   * Returns every EC event for the unit reference, in no set order.
   */
  @Override
  @NotNull
  public List<EcEvent> findEcEvent(@NotNull String inUnitReference) {
    DomainQuery ecEventsDq =
        QueryUtils.createDomainQuery(EcEvent.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitReference));
    return _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
  }

  /**
   * Takes the WA of the first event that carries a WA gkey. The event query has no ordering, so
   * when several events name different WAs, which one wins depends on the database row order.
   */
  @Override
  @Nullable
  public WorkAssignment findWorkAssignment(String inUnitReference) {
    WorkAssignment workAssignment = null;
    List<EcEvent> ecEvents = findEcEvent(inUnitReference);
    for (EcEvent ecEvent : ecEvents) {
      Long eceventWorkAssignmentGkey = ecEvent.getEceventWorkAssignmentGkey();
      if (eceventWorkAssignmentGkey != null) {
        workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, eceventWorkAssignmentGkey);
        break;
      }
    }

    return workAssignment;
  }

  /**
   * The isNotNull predicate ensures the first event has a WA gkey to hydrate. Among several
   * matches, the query has no ordering, so the chosen event depends on row order.
   */
  @Override
  public WorkAssignment findWaFromEcEvents(@NotNull String inUnitReference,
                                           @NotNull WaMovePurposeEnum inMovePurpose) {
    if (inUnitReference == null || inMovePurpose == null) return null;

    DomainQuery ecEventsDq =
        QueryUtils.createDomainQuery(EcEvent.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitReference))
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_MOVE_PURPOSE_ENUM, inMovePurpose))
            .addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY));

    List<EcEvent> events = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);

    return events.isEmpty() ? null : WorkAssignment.hydrate(events.get(0).getEceventWorkAssignmentGkey());
  }

  /**
   * Resolves the WA an EC event refers to. A non-zero gkey wins and is fetched directly. Otherwise
   * a non-blank WA id is looked up on the event's CHE through
   * findWorkAssignmentForCheByIdentifierAndMovePurpose with no move purpose, which also limits the
   * match to recently updated WAs. With neither, or with an id but no resolvable CHE, the result
   * is null.
   */
  @Nullable
  @Override
  public WorkAssignment findWorkAssignmentForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation {
    if (inEcEvent == null) {
      return null;
    }

    WorkAssignment wa = null;
    Long waGkey = inEcEvent.getEceventWorkAssignmentGkey();
    String waId = inEcEvent.getEceventWorkAssignmentId();
    // A gkey of 0 is treated the same as a missing one.
    boolean canLookupByWaGkey = (waGkey != null && waGkey != 0);
    // Trimming means a whitespace-only id also counts as absent.
    boolean canLookupByWaId = (waId != null && !waId.trim().isEmpty());

    if (canLookupByWaGkey) {
      wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
    } else if (canLookupByWaId) {
      Long cheId = inEcEvent.getEceventCheId();
      Che che = (cheId != null ? Che.findChe(cheId, ContextHelper.getThreadYard()) : null);
      if (che != null) {
        wa = findWorkAssignmentForCheByIdentifierAndMovePurpose(che, waId, null);
      } else if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("findWorkAssignmentForEcEvent: failed for WA ID " + waId +
            " because invalid waGKey and invalid che for event: " + inEcEvent.toString());
      }
    } else if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("findWorkAssignmentForEcEvent: return null because no WA referenced in the event: " +
          inEcEvent.toString());
    }

    return wa;
  }

  /**
   * Goes from the event's unit id name to equipment, then to the active unit in the thread's
   * complex, then to the WI of that unit within the event's WA. A missing unit raises
   * UNSUPPORTED_OPERATION. A null equipment is checked only by the assert.
   */
  @Nullable
  @Override
  public WorkInstruction findWorkInstructionForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation {
    if (inEcEvent == null) {
      return null;
    }

    Complex cpx = ContextHelper.getThreadComplex();
    Equipment equipment = Equipment.findEquipment(inEcEvent.getEceventUnitIdName());
    assert equipment != null;
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    Unit unit = unitFinder.findActiveUnit(cpx, equipment);
    if (unit == null) {
      throw BizViolation.create(ControlPropertyKeys.UNSUPPORTED_OPERATION, null, inEcEvent.getHumanReadableKey());
    }

    return findWorkInstructionForWaUnit(unit.getUnitGkey(), inEcEvent.getEceventWorkAssignmentGkey());
  }

  /**
   * Same unit resolution as findWorkInstructionForEcEvent, but returns only the WI's primary key.
   */
  @Nullable
  @Override
  public Serializable findWorkInstructionKeyForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation {
    if (inEcEvent == null) {
      return null;
    }

    Complex cpx = ContextHelper.getThreadComplex();
    Equipment equipment = Equipment.findEquipment(inEcEvent.getEceventUnitIdName());
    assert equipment != null;
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    Unit unit = unitFinder.findActiveUnit(cpx, equipment);
    if (unit == null) {
      throw BizViolation.create(ControlPropertyKeys.UNSUPPORTED_OPERATION, null, inEcEvent.getHumanReadableKey());
    }

    return findWorkInstructionKeyForWaUnit(unit.getUnitGkey(), inEcEvent.getEceventWorkAssignmentGkey());
  }

  /**
   * Only unit events whose related entity is a WorkAssignment are supported. For those, the
   * applied-to gkey is taken as the unit and the related gkey as the WA. Any other event, rather
   * than giving null, raises UNSUPPORTED_OPERATION.
   */
  @Nullable
  @Override
  public WorkInstruction findWorkInstructionForEvent(@Nullable Event inEvent) throws BizViolation {
    if (inEvent == null) {
      return null;
    }

    LogicalEntityEnum appliedToClass = inEvent.getEvntAppliedToClass();
    String relatedEntityClass = inEvent.getEvntRelatedEntityClass();

    if (LogicalEntityEnum.UNIT.equals(appliedToClass) && "WorkAssignment".equals(relatedEntityClass)) {
      return findWorkInstructionForWaUnitEvent(inEvent);
    }

    throw BizViolation.create(ControlPropertyKeys.UNSUPPORTED_OPERATION, null, inEvent.getHumanReadableKey());
  }

  /**
   * Key-only variant of findWorkInstructionForEvent, with the same supported-event rule.
   */
  @Nullable
  @Override
  public Serializable findWorkInstructionKeyForEvent(@Nullable Event inEvent) throws BizViolation {
    if (inEvent == null) {
      return null;
    }

    LogicalEntityEnum appliedToClass = inEvent.getEvntAppliedToClass();
    String relatedEntityClass = inEvent.getEvntRelatedEntityClass();

    if (LogicalEntityEnum.UNIT.equals(appliedToClass) && "WorkAssignment".equals(relatedEntityClass)) {
      return findWorkInstructionKeyForWaUnitEvent(inEvent);
    }

    throw BizViolation.create(ControlPropertyKeys.UNSUPPORTED_OPERATION, null, inEvent.getHumanReadableKey());
  }

  @Override
  public DriveInstruction findDriveInstructionForWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    return DriveInstruction.findBy(inWorkAssignment);
  }

  @Nullable
  @Override
  public Serializable findDriveInstructionKeyForWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    return DriveInstruction.findKeyBy(inWorkAssignment);
  }

  /**
   * Checks by WA gkey rather than by entity, so it can be called with a WA that has not been
   * loaded.
   */
  @Override
  public boolean isDriveInstructionExistsForWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    return DriveInstruction.isDriveInstructionExistsForWorkAssignment(inWorkAssignment.getWorkassignmentGkey());
  }

  /**
   * Returns true if any servicing DI is planned into one of the given bins or their descendants,
   * for a CHE with a red battery whose WA is still incomplete. Only the gkey and type are
   * projected, since the query is used only for existence.
   */
  @Override
  public boolean isDriveInstructionPlannedToBins(@NotNull List<Serializable> inOwningBinGkeys) {
    // servicing DIs into the bins for red-battery CHEs whose WA is still incomplete
    DomainQuery dq = QueryUtils.createDomainQuery(DriveInstruction.class.getSimpleName())
        .addDqField(ControlField.DI_GKEY)
        .addDqField(ControlField.DI_TYPE)
        .addDqPredicate(AbstractBin.buildAncestorBinPredicate(inOwningBinGkeys, ControlCompoundField.DI_POS_BIN))
        .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.SERVICING))
        .addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_CHE_ENERGY_STATE, BatteryStateEnum.RED))
        .addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WorkAssignment.INCOMPLETE_WA_STATUS_SET));
    return _hibernateApi.existsByDomainQuery(dq);
  }

  /**
   * A drive instruction takes precedence: when the WA has one, the list holds just that DI, and
   * the WA's WIs are read only when there is no DI.
   */
  @Override
  @NotNull
  public List<IJobStepModelInstruction> findJobStepModelInstructionsForWorkAssignment(
      @NotNull WorkAssignment inWorkAssignment) {
    List<IJobStepModelInstruction> instructions = new ArrayList<>();
    DriveInstruction driveInstruction = findDriveInstructionForWorkAssignment(inWorkAssignment);
    if (driveInstruction != null) {
      instructions.add(driveInstruction);
    } else {
      List<WorkInstruction> workInstructions = findWorkInstructionsForWorkAssignment(inWorkAssignment);
      if (workInstructions != null) {
        instructions.addAll(workInstructions);
      }
    }
    return instructions;
  }

  /**
   * Short-circuits, so the WI query runs only when no DI exists for the WA.
   */
  @Override
  public boolean isJobStepModelInstructionExistsForWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    return isDriveInstructionExistsForWorkAssignment(inWorkAssignment) ||
        isWorkInstructionExistsForWorkAssignment(inWorkAssignment);
  }

  /**
   * Loads the WA by gkey, then narrows the WI-by-WA query to the unit id. At most one match is
   * expected. The assert checks this only when assertions are enabled; otherwise the first WI in
   * dispatch order is returned.
   */
  @Override
  @Nullable
  public WorkInstruction findWorkInstructionForWaUnitId(
      @NotNull String inUnitId, @NotNull Serializable inWaGkey) {
    WorkAssignment workAssignment = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);

    DomainQuery wiDomainQuery = newFindWorkInstructionForWorkAssignmentDomainQuery(workAssignment)
        .addDqPredicate(PredicateFactory.eq(ControlCompoundField.WI_UYV_UFV_UNIT_ID, inUnitId));

    List<WorkInstruction> foundWis = _hibernateApi.findEntitiesByDomainQuery(wiDomainQuery);

    if (foundWis != null && !foundWis.isEmpty()) {
      // should be maximum one
      assert (foundWis.size() == 1);
      return foundWis.get(0);
    }

    return null;
  }

  /**
   * Builds a single-field projection over the EC events of this WA and its CHE for the given event
   * types, newest timestamp first, one row. It reads the WA's CHE id, so the WA must have a CHE.
   */
  private DomainQuery dqToFindLatestEcEventField(@NotNull WorkAssignment inWorkAssignment,
                                                 @NotNull MetafieldId inFieldToRetrieve,
                                                 @NotNull String... inEventTypesToLookFor) {
    DomainQuery ecEventsDq =
        QueryUtils.createDomainQuery(EcEvent.class.getSimpleName())
            .addDqField(inFieldToRetrieve)
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inWorkAssignment.getWorkassignmentChe().getCheId()))
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWorkAssignment.getWorkassignmentGkey()))
            .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEventTypesToLookFor))
            .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
    ecEventsDq.setDqMaxResults(1);
    return ecEventsDq;
  }

  /**
   * Turns the operational position id of the latest matching event into an EciPosition, always
   * using the 20-foot basic length. The result is null both when no event matches and when the
   * newest event has no position id; each case logs at info.
   */
  @Override
  @Nullable
  public EciPosition findLatestEcEventPosition(@NotNull WorkAssignment inWorkAssignment, @NotNull String... inEventTypesToLookFor) {
    EciPosition retVal = null;
    MetafieldId opsPosIdField = ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID;
    QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dqToFindLatestEcEventField(inWorkAssignment, opsPosIdField, inEventTypesToLookFor));
    if (qr.getTotalResultCount() > 0) {
      String prevOpPosId = (String) qr.getValue(0, opsPosIdField);     //"[H13, F13, 14]"
      if (prevOpPosId != null) {
        retVal = new EciPosition(ContextHelper.getThreadUserContext(), prevOpPosId, EquipBasicLengthEnum.BASIC20);
      } else {
        retVal = null;
        LOGGER.info("did not find any position for " + inWorkAssignment);
      }
    } else {
      LOGGER.info("did not find any event(s) for " + inWorkAssignment);
    }
    return retVal;
  }

  /**
   * Returns the transaction id of the newest matching event, or null when no event matches. A
   * matching event with a null transaction id also gives null, but without a log.
   */
  @Override
  @Nullable
  public String findLatestEcEventTransactionId(@NotNull WorkAssignment inWorkAssignment, @NotNull String... inEventTypesToLookFor) {
    String retVal = null;
    MetafieldId tranIdField = ArgoField.ECEVENT_TRANSACTION_ID;
    QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dqToFindLatestEcEventField(inWorkAssignment, tranIdField, inEventTypesToLookFor));
    if (qr.getTotalResultCount() > 0) {
      retVal = (String) qr.getValue(0, tranIdField);
    } else {
      LOGGER.info("did not find any event(s) for " + inWorkAssignment);
    }
    return retVal;
  }

  /**
   * Matches UFVs whose unit reference is any of the given references, with no ordering.
   */
  @Override
  @NotNull
  public List<UnitFacilityVisit> findUfvsWithUnitRefs(String[] inReferences) {
    DomainQuery dq = QueryUtils.createDomainQuery(UnitFacilityVisit.class.getSimpleName());
    dq.addDqPredicate(PredicateFactory.in(UnitField.UFV_CAS_UNIT_REFERENCE, inReferences));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Returns a gkey only when exactly one UFV has the ECS unit reference. Zero or several matches
   * both return null with an info log; for example, two matches log a count of 2 and give null.
   */
  @Nullable
  @Override
  public Long findUfvGkeyWithEcsUnitReference(@NotNull String inEcsUnitReference) {
    DomainQuery domainQuery = QueryUtils.createDomainQuery(UnitFacilityVisit.class.getSimpleName());

    DomainQuery dq = domainQuery.addDqPredicate(PredicateFactory.eq(InvField.UFV_ECS_UNIT_REFERENCE, inEcsUnitReference));
    Serializable[] gkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
    if (gkeys.length == 1) {
      return (Long) gkeys[0];
    } else {
      LOGGER.info(String.format("Expecting one ufvGkey for ufvEcsUnitReference=%s, but found: %s", inEcsUnitReference, gkeys.length));
    }

    return null;
  }

  /**
   * Collects the distinct unit references from EC events of one type within one transaction. The
   * distinct flag keeps a unit that appears in several events from being listed twice.
   */
  @Override
  @NotNull
  public List<String> findUnitRefsFromQcTranEcEvents(String inTransactionId, String inEcEventType)
  {
    DomainQuery dq = QueryUtils.createDomainQuery(EcEvent.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId))
        .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
        .setDqFieldsDistinct(true);

    QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
    // The list is presized to the result count, and each row's single projected field is cast to
    // String.
    List<String> unitRefs = new ArrayList<String>(qr.getTotalResultCount());
    for (int index = 0; index < qr.getTotalResultCount(); ++index)
    {
      unitRefs.add((String) qr.getValue(index, ArgoField.ECEVENT_UNIT_REFERENCE));
    }

    return unitRefs;
  }

  /**
   * Builds the shared WI-by-WA query. For an ITV WA it matches the ITV assignment field and orders
   * by ITV dispatch order; for any other CHE it uses the CHE assignment field and CHE dispatch
   * order. The WA's CHE must be non-null.
   */
  @NotNull
  private DomainQuery newFindWorkInstructionForWorkAssignmentDomainQuery(@NotNull WorkAssignment inWorkAssignment) {
    DomainQuery domainQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName());

    if (inWorkAssignment.getWorkassignmentChe().isItv()) {
      domainQuery.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()));
      domainQuery.addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER));
    } else {
      domainQuery.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()));
      domainQuery.addDqOrdering(Ordering.asc(MovesField.WI_CHE_DISPATCH_ORDER));
    }

    // The gkey tie-breaker gives a stable order when dispatch orders repeat or are null.
    // findWorkInstruction and findWiForWa depend on that order.
    domainQuery.addDqOrdering(Ordering.asc(MovesField.WI_GKEY));

    return domainQuery;
  }

  /**
   * Narrows the WI-by-WA query to one unit gkey. At most one WI is expected per unit within a WA,
   * and the assert enforces this only when assertions are on.
   */
  @Nullable
  private WorkInstruction findWorkInstructionForWaUnit(Serializable inUnitGkey, Serializable inWaGkey) {
    WorkAssignment workAssignment = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);

    DomainQuery wiDomainQuery = newFindWorkInstructionForWorkAssignmentDomainQuery(workAssignment)
        .addDqPredicate(PredicateFactory.eq(ControlCompoundField.WI_UYV_UFV_UNIT_GKEY, inUnitGkey));

    List<WorkInstruction> foundWis = _hibernateApi.findEntitiesByDomainQuery(wiDomainQuery);

    if (foundWis != null && !foundWis.isEmpty()) {
      // should be maximum one
      assert (foundWis.size() == 1);

      return foundWis.get(0);
    }

    return null;
  }

  /**
   * Key-only twin of findWorkInstructionForWaUnit, using the same query and the same one-result
   * expectation.
   */
  @Nullable
  private Serializable findWorkInstructionKeyForWaUnit(Serializable inUnitGkey, Serializable inWaGkey) {
    WorkAssignment workAssignment = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);

    DomainQuery wiDomainQuery = newFindWorkInstructionForWorkAssignmentDomainQuery(workAssignment)
        .addDqPredicate(PredicateFactory.eq(ControlCompoundField.WI_UYV_UFV_UNIT_GKEY, inUnitGkey));

    Serializable[] keys = _hibernateApi.findPrimaryKeysByDomainQuery(wiDomainQuery);

    if (keys != null && keys.length != 0) {
      // should be maximum one
      assert (keys.length == 1);

      return keys[0];
    }

    return null;
  }

  /**
   * Scans all WIs of the unit facility visit for the first one whose CHE WA belongs to an
   * automated yard crane, is incomplete, and is not PENDING_DISPATCH. A null gkey, no WIs, or no
   * qualifying WI give null. The WI query has no ordering, so if several qualify, the pick depends
   * on row order.
   */
  @Override
  @Nullable
  public WorkInstruction findOngoingAscWorkInstructionForUnit(Serializable inUfvGkey) {

    WorkInstruction ongoingWorkInstruction = null;

    if (inUfvGkey != null) {

      DomainQuery wiDomainQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
          .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_UYV_UFV, inUfvGkey));

      List<WorkInstruction> foundWis = _hibernateApi.findEntitiesByDomainQuery(wiDomainQuery);

      if (foundWis != null && !foundWis.isEmpty()) {

        // Find out if there is any WI assigned to CHE which is also ASC and in inProgress status
        for (WorkInstruction wi : foundWis) {
          WorkAssignment cheWorkAssignment = wi.getWiCheWorkAssignment();
          if (cheWorkAssignment != null && cheWorkAssignment.getWorkassignmentChe() != null) {

            // WAs still pending dispatch do not count as in progress
            if (cheWorkAssignment.getWorkassignmentChe().isAutomatedYardCrane() &&
                cheWorkAssignment.isWorkAssignmentIncomplete() &&
                !WaStatusEnum.PENDING_DISPATCH.equals(cheWorkAssignment.getWorkassignmentStatusEnum())) {

              ongoingWorkInstruction = wi;
              break;
            }
          }
        }
      }
    }

    return ongoingWorkInstruction;
  }

  /**
   * For a unit event, the applied-to gkey is the unit and the related-entity gkey is the WA.
   */
  @Nullable
  private WorkInstruction findWorkInstructionForWaUnitEvent(@NotNull Event inEvent) {
    Serializable unitGkey = inEvent.getEventAppliedToGkey();
    Serializable waGkey = inEvent.getEvntRelatedEntityGkey();

    return findWorkInstructionForWaUnit(unitGkey, waGkey);
  }

  @Nullable
  private Serializable findWorkInstructionKeyForWaUnitEvent(@NotNull Event inEvent) {
    Serializable unitGkey = inEvent.getEventAppliedToGkey();
    Serializable waGkey = inEvent.getEvntRelatedEntityGkey();

    return findWorkInstructionKeyForWaUnit(unitGkey, waGkey);
  }

  /**
   * Applies no suspend-state or dispatch-order filter.
   */
  @Override
  public List<WorkInstruction> findWisDispatchedToItvOrChe(@NotNull Che inChe, List<WiMoveStageEnum> inMoveStages) {
    return findWisDispatchedToItvOrChe(inChe, inMoveStages, null);
  }

  /**
   * Limits to the in-progress stages and to WIs not suspended at all (suspend state NONE).
   */
  @Override
  public List<WorkInstruction> findActiveInProgressWisDispatchedToItvOrChe(@NotNull Che inChe) {
    List<WiMoveStageEnum> moveStages = Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.FETCH_UNDERWAY);
    List<WiSuspendStateEnum> suspendStates = Arrays.asList(WiSuspendStateEnum.NONE);
    return findWisDispatchedToItvOrChe(inChe, moveStages, suspendStates);
  }

  /**
   * Keeps active points of work in the given dispatch mode that have a CHE id set. A CHE id of 0
   * is excluded as well as null.
   */
  @Override
  public List<PointOfWork> findActiveVesselPows(@NotNull PowDispatchModeEnum inDispatchMode) {
    DomainQuery dq = QueryUtils.createDomainQuery(PointOfWork.class.getSimpleName());
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, inDispatchMode));
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE));
    dq.addDqPredicate(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_CHE_ID));
    dq.addDqPredicate(PredicateFactory.ne(ArgoField.POINTOFWORK_CHE_ID, 0));

    final List objList = _hibernateApi.findEntitiesByDomainQuery(dq);

    return objList;
  }

  /**
   * Lists the WIs of one POW's blue shift work queues that are due within the next inNextSeconds.
   * The horizon is now plus that offset; for example, 10:00:00 plus 120 seconds accepts estimated
   * move times up to 10:02:00. The WIs must also be in an ITV-active stage and not bypassed by the
   * user or the system.
   */
  @Override
  @SuppressWarnings({"checkstyle.InnerAssignment"})
  public List<WorkInstruction> findActivePowWis(@NotNull Serializable inPowPkey, int inNextSeconds) {

    final Date horizon = DateUtils.addSeconds(ArgoUtils.timeNow(), inNextSeconds);

    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName());
    dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPowPkey));
    dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE));
    dq.addDqPredicate(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, horizon));
    dq.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, ITV_ACTIVE_MOVE_STAGES));
    dq.addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(MovesField.WI_SUSPEND_STATE,
        Arrays.asList(WiSuspendStateEnum.BYPASS, WiSuspendStateEnum.SYSTEM_BYPASS))));
    // important: set proper order for end result list!
    dq.addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME));
    // Ties on estimated move time are broken by work-queue order, then by WI sequence.
    dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
    dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
    // enable full left outer join to retrieve WQ even without WIs
    dq.setFullLeftOuterJoin(true);

    // Because of the outer join, a row can come back either as a WorkInstruction or as an Object[]
    // tuple, so both shapes are handled. Rows that hold no WI are dropped.
    final List objList = _hibernateApi.findEntitiesByDomainQuery(dq);
    final List<WorkInstruction> wiList = new ArrayList<WorkInstruction>(objList.size());
    for (Object obj : objList) {
      if (obj instanceof WorkInstruction) {
        wiList.add((WorkInstruction) obj);
      } else if (obj instanceof Object[]) {
        Object[] array = (Object[]) obj;
        for (int i = 0; i < array.length; i++) {
          if (array[i] instanceof WorkInstruction) {
            // the WI need not be the first element of the result array
            wiList.add((WorkInstruction) array[i]);
            break;
          }
        }
      }
    }
    return wiList;
  }

  /**
   * Returns up to two WIs dispatched to the CHE with a twin dispatch order, in the order
   * findWisDispatchedToItvOrChe gives. The first WI is always taken. A later WI is added when its
   * order differs from the first's, is null, or is TWIN_BOTH. Example: orders TWIN_FIRST,
   * TWIN_FIRST, TWIN_SECOND yield the first and third. With fewer candidates the list can hold one
   * WI or none; it is not null.
   */
  @Override
  @Nullable
  public List<WorkInstruction> findMostRecentTwinPairDispatchedToItvOrChe(@NotNull Che inChe,
                                                                          List<WiMoveStageEnum> inWiMoveStageValues) {
    List<WorkInstruction> wis = findWisDispatchedToItvOrChe(inChe, inWiMoveStageValues, null, TWIN_DISPATCH_ORDER_VALUE_LIST);
    List<WorkInstruction> result = new ArrayList<>(2);
    for (WorkInstruction wi : wis) {
      JobExecutionOrderEnum order = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());
      if (result.isEmpty()) {
        result.add(wi);
      } else {
        WorkInstruction firstAddedWi = result.get(0);
        JobExecutionOrderEnum firstAddedWiOrder = AbstractJobExecutionOrderEnum.convertFrom(firstAddedWi.getWiItvDispatchOrder());


        // Only the first WI's order is compared, so two TWIN_BOTH WIs also pair.
        if (order == null || !order.equals(firstAddedWiOrder) || JobExecutionOrderEnum.TWIN_BOTH.equals(order)) {
          result.add(wi);
        }
      }
      if (result.size() == 2) {
        return result;
      }
    }
    return result;
  }

  @Override
  @NotNull
  public List<WorkInstruction> findWorkInstructionsCarriedByItvOrChe(@NotNull Che inChe) {
    // Passes the CHE id, not the gkey, because the carried-WI query matches on CHE index fields.
    return findWorkInstructionsCarriedByItvOrChe(inChe.getCheId(), inChe.getCheKindEnum());
  }

  @Override
  @NotNull
  public List<WorkInstruction> findWorkInstructionsCarriedByItvOrChe(@NotNull Long inCheId,
                                                                     @NotNull CheKindEnum inCheKindEnum) {
    DomainQuery dq = getWisCarriedByItvOrCheDq(inCheId, inCheKindEnum);

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Runs the same carried-by query as findWorkInstructionsCarriedByItvOrChe but returns only
   * primary keys.
   */
  @Override
  public Serializable[] findPrimaryKeyForaWICarriedByItvOrChe(@NotNull Long inCheId,
                                                              @NotNull CheKindEnum inCheKindEnum) {
    DomainQuery dq = getWisCarriedByItvOrCheDq(inCheId, inCheKindEnum);

    return HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
  }

  /**
   * Checks whether the CHE is carrying anything in CARRY_UNDERWAY. An ITV is matched through the
   * move-history carry CHE index; any other CHE through the WI's CHE index. Both are compared
   * against the CHE id, not the gkey.
   */
  @Override
  public boolean isWorkInstructionCarriedByItvOrChe(@NotNull Che inChe) {
    MetafieldId cheMetafieldId = null;
    if (inChe.isItv()) {
      cheMetafieldId = MovesField.MVHS_CARRY_CHE_INDEX;
    } else {
      cheMetafieldId = MovesField.WI_CHE_INDEX;
    }

    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
        .addDqPredicate(PredicateFactory.eq(cheMetafieldId, inChe.getCheId()));

    return HibernateApi.getInstance().existsByDomainQuery(dq);
  }

  @Override
  @NotNull
  public List<WorkInstruction> findIncompleteItvWisForWq(@NotNull WorkQueue inWorkQueue) {
    // ITV_ACTIVE_MOVE_STAGES includes NONE, so WIs with no stage yet are counted as incomplete
    // here.
    return findWisForWq(inWorkQueue, ITV_ACTIVE_MOVE_STAGES);
  }

  @Override
  @NotNull
  public List<WorkInstruction> findIncompleteLoadWorkInstrunctionsForWorkQueue(@NotNull WorkQueue inWorkQueue) {
    // The load variant also counts CARRY_COMPLETE as incomplete, but not NONE.
    return findWisForWq(inWorkQueue, Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY,
        WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE));
  }

  /**
   * Returns the work queue's WIs in the given stages, ordered by WQ sequence. A null queue gives
   * an empty immutable list rather than a query.
   */
  @NotNull
  private List<WorkInstruction> findWisForWq(@NotNull WorkQueue inWorkQueue, @NotNull Collection<WiMoveStageEnum> inMoveStages) {
    if (inWorkQueue == null) {
      return Collections.emptyList();
    }

    DomainQuery dqIncompleteWIs =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueue.getWqGkey()))
            .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, inMoveStages))
            .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dqIncompleteWIs);
  }

  /**
   * Finds WIs flagged for EC ITV dispatch that no longer point at any ITV work assignment.
   */
  @Override
  public List<WorkInstruction> findAbandonedItvWorkInstructions() {
    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.TRUE))
        .addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  private List<WorkInstruction> findWisDispatchedToItvOrChe(@NotNull Che inChe,
                                                            List<WiMoveStageEnum> inMoveStages,
                                                            List<WiSuspendStateEnum> inAllowedSuspendStates) {
    return findWisDispatchedToItvOrChe(inChe, inMoveStages, inAllowedSuspendStates, null);
  }

  /**
   * Matches an ITV through the WI's ITV field and any other CHE through the WI's CHE field, both
   * by CHE gkey. The suspend-state and dispatch-order filters are added only when non-empty.
   * inMoveStages must be non-null because its contains() is called. For active stages the order is
   * ITV dispatch order. When CARRY_COMPLETE or COMPLETE is requested, the order is ITV WA gkey
   * descending, so findMostRecentTwinPairDispatchedToItvOrChe reads the newest pair first.
   */
  private static List<WorkInstruction> findWisDispatchedToItvOrChe(@NotNull Che inChe,
                                                                   List<WiMoveStageEnum> inMoveStages,
                                                                   List<WiSuspendStateEnum> inAllowedSuspendStates,
                                                                   List<Long> inItvDispatchOrderValues) { // needed to find twins
    MetafieldId cheMetafieldId = null;
    if (inChe.isItv()) {
      cheMetafieldId = MovesField.WI_ITV;
    } else {
      cheMetafieldId = MovesField.WI_CHE;
    }

    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, inMoveStages))
        .addDqPredicate(PredicateFactory.eq(cheMetafieldId, inChe.getCheGkey()));
    if (inAllowedSuspendStates != null && !inAllowedSuspendStates.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(MovesField.WI_SUSPEND_STATE, inAllowedSuspendStates));
    }
    if (inItvDispatchOrderValues != null && !inItvDispatchOrderValues.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(MovesField.WI_ITV_DISPATCH_ORDER, inItvDispatchOrderValues));
    }
    if (!inMoveStages.contains(WiMoveStageEnum.CARRY_COMPLETE) && !inMoveStages.contains(WiMoveStageEnum.COMPLETE)) {
      dq.addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER));
    } else { // stages include CARRY_COMPLETE or COMPLETE
      // most recent ITV WA first
      dq.addDqOrdering(Ordering.desc(ControlCompoundField.WI_ITV_WA_GKEY));
    }
    // The WI gkey comes last as a tie-breaker, so the order is stable.
    dq.addDqOrdering(Ordering.asc(MovesField.WI_GKEY));
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Finds AGV or ITV work assignments in UNKNOWN, SENDING, SENT or ACCEPTED that have no WI
   * pointing at them through the ITV assignment field. The subquery is correlated with the outer
   * WA gkey, and wrapping it in NOT EXISTS keeps only WAs without WIs.
   */
  @Override
  public List<WorkAssignment> findIncompleteItvWorkAssignmentsWithoutWi() {
    Set<WaStatusEnum> validStates = new HashSet<WaStatusEnum>();
    validStates.add(WaStatusEnum.UNKNOWN);
    validStates.add(WaStatusEnum.SENDING);
    validStates.add(WaStatusEnum.SENT);
    validStates.add(WaStatusEnum.ACCEPTED);
    DomainQuery subQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS, validStates))
        .addDqPredicate(PredicateFactory.in(MetafieldIdFactory.getCompoundMetafieldId(ArgoField.WORKASSIGNMENT_CHE,
            ArgoField.CHE_KIND_ENUM), new Object[]{CheKindEnum.AGV, CheKindEnum.ITV}))
        .addDqPredicate(PredicateFactoryBase.not(PredicateFactoryBase.subQueryExists(subQuery)));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  @Override
  public WorkAssignment findActiveWorkAssignmentForChe(@NotNull Che inChe) throws BizViolation {
    return findActiveWorkAssignmentForChe(inChe, null);
  }

  @Override
  public Serializable findActiveWorkAssignmentKeyForChe(@NotNull Che inChe) throws BizViolation {
    return findActiveWorkAssignmentKeyForChe(inChe, null);
  }

  /**
   * Expects at most one active WA, where active means UNKNOWN, SENDING, SENT, ACCEPTED or
   * PENDING_REJECTION, optionally with the given move purpose. No WA gives null. Two or more are
   * logged and raise ERROR_MULTIPLE_WA_EXISTS_FOR_CHE with the CHE's short name.
   */
  @Override
  public WorkAssignment findActiveWorkAssignmentForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    List<WorkAssignment> waList = findActiveWAsForChe(inChe, inWaMovePurpose);
    WorkAssignment wa = null;

    if (!waList.isEmpty()) {
      if (waList.size() != 1) {
        LOGGER.error("Found multiple Active WA " + waList);
        throw BizViolation.create(ControlPropertyKeys.ERROR_MULTIPLE_WA_EXISTS_FOR_CHE,
            null, inChe.getCheShortName());
      } else {
        wa = waList.get(0);
      }
    }

    return wa;
  }

  /**
   * Key-only version with the same rule: 0 keys give null, 1 key is returned, and more raise the
   * multiple-WA violation.
   */
  @Override
  public Serializable findActiveWorkAssignmentKeyForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    Serializable[] waGkeyList = findActiveWAKeysForChe(inChe, inWaMovePurpose);

    if (waGkeyList.length == 0) {
      return null;
    } else if (waGkeyList.length == 1) {
      return waGkeyList[0];
    } else {
      LOGGER.error("Found multiple Active WA " + Arrays.toString(waGkeyList));
      throw BizViolation.create(ControlPropertyKeys.ERROR_MULTIPLE_WA_EXISTS_FOR_CHE,
          null, inChe.getCheShortName());
    }
  }

  /**
   * Unlike findActiveWorkAssignmentForChe, this tolerates duplicates. It logs each WA at warn
   * level and returns the first, which is the lowest WA gkey because the list is sorted ascending.
   */
  @Nullable
  @Override
  public WorkAssignment findFirstActiveWorkAssignmentForChe(@NotNull Che inChe) {
    List<WorkAssignment> workAssignments = findActiveWAsForChe(inChe, null);

    if (workAssignments.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No active WA found for che [" + inChe.toString() + "]");
      }

      return null;
    } else {
      if (workAssignments.size() > 1) {
        LOGGER.warn("findCurrentWorkAssignmentForChe() found more than one work assignment");
        for (WorkAssignment wa : workAssignments) {
          LOGGER.warn("... wa gkey=" + wa.getWorkassignmentGkey() + " waStatus=" + wa.getWorkassignmentStatusEnum() +
              " waMovePurpose=" + wa.getWorkassignmentMovePurposeEnum());
        }
      }
      return workAssignments.get(0);
    }
  }

  /**
   * Loads the full entity list only to test for emptiness. doesWaExistForChe answers the same
   * question with an existence query.
   */
  @Override
  public boolean activeWorkAssignmentsForCheExist(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) {
    List<WorkAssignment> activeWas = findActiveWAsForChe(inChe, inWaMovePurpose);
    return !activeWas.isEmpty();
  }

  @Override
  public boolean activeWorkAssignmentKeysForCheExist(@NotNull Long inCheGkey, @NotNull String inCheShortName, @Nullable WaMovePurposeEnum inWaMovePurpose) {
    // Uses the same five active statuses as findActiveWAsForChe, but through an existence query.
    return doesWaExistForChe(inCheGkey, new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT,
        WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION}, inWaMovePurpose);
  }

  @Override
  public List<WorkAssignment> findWorkAssignmentForChe(@NotNull Che inChe, WaStatusEnum[] inStatusEnum) throws BizViolation {
    return findWorkAssignmentForChe(inChe, inStatusEnum, null);
  }

  /**
   * Takes the WA with the highest gkey among the given statuses for the CHE in the thread's yard
   * as the most recent one.
   */
  @Override
  public WorkAssignment findMostRecentWorkAssignmentForChe(@NotNull Long inCheGkey, WaStatusEnum[] inStatusEnum) {
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheGkey))
        .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inStatusEnum))
        .addDqOrdering(Ordering.desc(ArgoField.WORKASSIGNMENT_GKEY))
        .setDqMaxResults(1);

    List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    return workAssignments.isEmpty() ? null : workAssignments.get(0);
  }

  @Override
  public List<WorkAssignment> findWorkAssignmentForChe(@NotNull Che inChe, WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose) {
    return findWorkAssignmentForCheAndWis(inChe, null, inStatusEnum, inWaMovePurpose);
  }

  @Override
  public Serializable[] findWorkAssignmentKeyForChe(@NotNull Che inChe, WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    return findWorkAssignmentKeyForCheAndWis(inChe, null, inStatusEnum, inWaMovePurpose);
  }

  /**
   * Copies each entity's primary key into an array in iteration order. A null list gives null and
   * an empty list gives an empty array.
   */
  @Nullable
  static Serializable[] getArrayOfPrimaryKeys(@Nullable List<? extends HibernatingEntity> inEntities) {
    if (inEntities == null) {
      return null;
    }

    Serializable[] keys = new Serializable[inEntities.size()];
    int index = 0;
    for (HibernatingEntity he : inEntities) {
      keys[index++] = he.getPrimaryKey();
    }

    return keys;
  }

  @Override
  public List<WorkAssignment> findWorkAssignmentForCheAndWis(@NotNull Che inChe,
                                                             @Nullable List<WorkInstruction> inWis,
                                                             @Nullable WaStatusEnum[] inStatusEnum,
                                                             @Nullable WaMovePurposeEnum inWaMovePurpose) {
    return findWorkAssignmentForCheAndWis(inChe.getCheGkey(), inChe.isItv(), inWis, inStatusEnum, inWaMovePurpose);
  }

  /**
   * Lists the CHE's WAs in the thread's yard with the given statuses, by ascending gkey,
   * optionally filtered by move purpose. When WIs are given, a correlated EXISTS keeps only WAs
   * that one of those WIs points to, through the ITV assignment field for an ITV and the CHE
   * assignment field otherwise.
   */
  @Override
  public List<WorkAssignment> findWorkAssignmentForCheAndWis(@NotNull Long inCheGkey,
                                                             boolean inIsItv,
                                                             @Nullable List<WorkInstruction> inWis,
                                                             WaStatusEnum[] inStatusEnum,
                                                             @Nullable WaMovePurposeEnum inWaMovePurpose) {
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheGkey))
        .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inStatusEnum))
        .addDqOrdering(Ordering.asc(ArgoField.WORKASSIGNMENT_GKEY));

    if (inWaMovePurpose != null) {
      dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose));
    }

    if (inWis != null && !inWis.isEmpty()) {
      Serializable[] wiGeys = getArrayOfPrimaryKeys(inWis);
      // The flag decides which WI field links back to the WA. Picking the wrong one for the CHE
      // kind would match no WAs.
      MetafieldId waTypeField = (inIsItv) ? MovesField.WI_ITV_WORK_ASSIGNMENT : MovesField.WI_CHE_WORK_ASSIGNMENT;
      final DomainQuery wiSubQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
          .addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, wiGeys))
          .addDqPredicate(PredicateFactory.eq(waTypeField, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
      dq.addDqPredicate(PredicateFactoryBase.subQueryExists(wiSubQuery));
    }

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Key-only counterpart of the Long-gkey overload. It takes the ITV flag from the CHE itself.
   */
  @Override
  public Serializable[] findWorkAssignmentKeyForCheAndWis(@NotNull Che inChe,
                                                          @Nullable List<WorkInstruction> inWis,
                                                          @Nullable WaStatusEnum[] inStatusEnum,
                                                          @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey()))
        .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inStatusEnum))
        .addDqOrdering(Ordering.asc(ArgoField.WORKASSIGNMENT_GKEY));

    if (inWaMovePurpose != null) {
      dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose));
    }

    if (inWis != null && !inWis.isEmpty()) {
      Serializable[] wiGeys = getArrayOfPrimaryKeys(inWis);
      MetafieldId waTypeField = (inChe.isItv()) ? MovesField.WI_ITV_WORK_ASSIGNMENT : MovesField.WI_CHE_WORK_ASSIGNMENT;
      final DomainQuery wiSubQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
          .addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, wiGeys))
          .addDqPredicate(PredicateFactory.eq(waTypeField, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));

      dq.addDqPredicate(PredicateFactoryBase.subQueryExists(wiSubQuery));
    }

    return HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
  }

  /**
   * Existence check for WAs of the CHE in the thread's yard with the given statuses, optionally
   * narrowed by move purpose. The statuses are passed straight into an IN predicate.
   */
  @Override
  public boolean doesWaExistForChe(@NotNull Serializable inCheGkey,
                                   @Nullable WaStatusEnum[] inStatusEnum,
                                   @Nullable WaMovePurposeEnum inWaMovePurpose) {
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheGkey))
        .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inStatusEnum));

    if (inWaMovePurpose != null) {
      dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose));
    }

    return HibernateApi.getInstance().existsByDomainQuery(dq);
  }

  /**
   * Pairs an AGV WI with its ASC leg through the transfer zone. If the AGV WI ends at a transfer
   * zone, the ASC WI is the next WI. Otherwise it is the previous WI, but only if that one ends at
   * a transfer zone. The input WI's to-position must be non-null.
   */
  @Override
  @Nullable
  public WorkInstruction findRelatedAscWi(WorkInstruction inAgvWi) {
    WorkInstruction ascWi = null;

    if (inAgvWi == null) {
      return ascWi;
    }

    if (inAgvWi.getWiToPosition().isTransferZone()) {
      ascWi = inAgvWi.getNextWorkInstruction();
    } else {
      WorkInstruction prevWi = inAgvWi.getPreviousWorkInstruction();
      if (prevWi != null && prevWi.getWiToPosition().isTransferZone()) {
        ascWi = prevWi;
      }
    }

    return ascWi;

  }

  @Override
  @Nullable
  public WorkInstruction findRelatedItvWi(WorkInstruction inAscWi) {
    WorkInstruction agvWi = null;

    if (inAscWi == null) {
      return agvWi;
    }

    WorkAssignment cheWA = inAscWi.getWiCheWorkAssignment();

    // Neighbours are searched only when the WI has no ITV WA and has at least one neighbour.
    // Outbound CHE WAs look forward and inbound ones look back; a purpose that is neither leaves
    // the result null. Without a CHE WA, the transfer-zone positions decide the direction.
    if (inAscWi.getWiItvWorkAssignment() == null && (inAscWi.getNextWorkInstruction() != null || inAscWi.getPreviousWorkInstruction() != null)) {
      if (cheWA != null) {
        WaMovePurposeEnum cheMovePurpose = cheWA.getWorkassignmentMovePurposeEnum();
        if (AscMove.isOutbound(cheMovePurpose)) {
          agvWi = inAscWi.getNextWorkInstruction();
        } else if (AscMove.isInbound(cheMovePurpose)) {
          agvWi = inAscWi.getPreviousWorkInstruction();
        }
      } else if (inAscWi.getWiToPosition().isTransferZone()) {
        agvWi = inAscWi.getNextWorkInstruction();
      } else {
        WorkInstruction prevWi = inAscWi.getPreviousWorkInstruction();
        // The previous WI is accepted only when this WI starts at a transfer zone.
        if (prevWi != null && inAscWi.getWiFromPosition().isTransferZone()) {
          agvWi = prevWi;
        }
      }
    } else {
      // no related agv WI resolved: the given WI itself is taken as the agv WI
      agvWi = inAscWi;
    }

    return agvWi;
  }

  /**
   * Given an AscMove, it finds the associated agv WI
   *
   * @param inAscMove AscMove
   * @return WorkInstruction containing the agv WI
   */
  @Override
  @Nullable
  public WorkInstruction findRelatedItvWi(AscMove inAscMove) {
    WorkInstruction itvWi = null;
    if (inAscMove == null) {
      return itvWi;
    }

    WorkInstruction wi = inAscMove.getAscmoveWorkInstruction();

    // Because && binds tighter than ||, the first test passes when the WI has no WAs at all or has
    // an ITV WA; either way the WI itself is the ITV WI. A QC CHE WA also keeps the WI itself. An
    // automated yard crane WA resolves through the neighbour logic. Any other CHE kind gives null.
    if (wi != null) {
      if (wi.getWiCheWorkAssignment() == null && wi.getWiItvWorkAssignment() == null ||
          wi.getWiItvWorkAssignment() != null) {
        itvWi = wi;
      } else if (wi.getWiCheWorkAssignment() != null &&
          wi.getWiCheWorkAssignment().getWorkassignmentChe() != null) {
        if (CheKindEnum.QC.equals(wi.getWiCheWorkAssignment().getWorkassignmentChe().getCheKindEnum())) {
          itvWi = wi;
        } else if (wi.getWiCheWorkAssignment().getWorkassignmentChe().isAutomatedYardCrane()) {
          itvWi = findRelatedItvWi(wi);
        }
      }
    }

    return itvWi;
  }

  /**
   * Gives null for a null, bypassed or no-longer-incomplete WI. For a WI flagged for EC ITV
   * dispatch with an ITV, the ITV's first active WA is preferred unless its purpose is
   * ITV_REPOSITION. Failing that, the first pending ITV_DELIVER WA is used, then the first pending
   * ITV_RECEIVE WA. Otherwise the WI's own ITV WA is used while it is incomplete.
   */
  @Override
  @Nullable
  public WorkAssignment findActiveItvWorkAssignment(@Nullable WorkInstruction inItvWi) throws BizViolation {
    if (inItvWi == null || inItvWi.isBypassed() || !isAGVMoveIncomplete(inItvWi)) {
      return null;
    }

    Che itv = inItvWi.getWiItv();
    if (inItvWi.getWiEcStateItvDispatch() && itv != null) {
      List<WorkAssignment> waList = findActiveWAsForChe(itv, null);
      // Only the first active WA's purpose is checked; for a repositioning WA the code falls
      // through to the pending deliver and receive WAs.
      if (!waList.isEmpty() && !WaMovePurposeEnum.ITV_REPOSITION.equals(waList.get(0).getWorkassignmentMovePurposeEnum())) {
        return waList.get(0);
      } else {
        WorkAssignment pendingDelivery = findFirstPendingWorkAssignmentForChe(itv, WaMovePurposeEnum.ITV_DELIVER);

        if (pendingDelivery == null) {
          return findFirstPendingWorkAssignmentForChe(itv, WaMovePurposeEnum.ITV_RECEIVE);
        } else {
          return pendingDelivery;
        }

      }
    }

    WorkAssignment wa = inItvWi.getWiItvWorkAssignment();
    Long itvDispatchOrder = inItvWi.getWiItvDispatchOrder();
    // Applies only to twin dispatch orders. When this WI's WA is missing or has no job type, the
    // twin's WA is used if it has one, by repeating the lookup on the twin.
    if ((wa == null || wa.getWorkassignmentJobType() == null) &&
        !JobExecutionOrderEnum.SINGLE.equals(AbstractJobExecutionOrderEnum.convertFrom(itvDispatchOrder))) {
      // without a job type on this WA, use the twin's WA if that one has a job type
      WorkInstruction twin = findScheduledTwinCarryCompanion(inItvWi);
      if (twin != null && twin.getWiItvWorkAssignment() != null && twin.getWiItvWorkAssignment().getWorkassignmentJobType() != null) {
        return findActiveItvWorkAssignment(twin);
      }
    }
    // An existing but completed WA gives null, the same as no WA.
    return wa != null ? (wa.isWorkAssignmentIncomplete() ? wa : null) : null;
  }

  /**
   * Stricter than findActiveItvWorkAssignment. It looks only at the WI's own ITV WA, and a WA
   * still in PENDING_DISPATCH does not count as dispatched.
   */
  @Nullable
  @Override
  public WorkAssignment findDispatchedItvWorkAssignment(@Nullable WorkInstruction inItvWi) throws BizViolation {
    if (inItvWi == null) {
      return null;
    }

    if (inItvWi.isBypassed()) {
      return null;
    }

    if (isAGVMoveIncomplete(inItvWi)) {
      WorkAssignment wa = inItvWi.getWiItvWorkAssignment();
      if (wa == null) {
        return null;
      }

      if (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
        return null;
      }

      return (wa.isWorkAssignmentIncomplete()) ? wa : null;
    }

    return null;
  }

  @Nullable
  @Override
  public Che findCheByShortName(@NotNull String inShortName, @NotNull Yard inYard) {
    return Che.findCheByShortName(inShortName, inYard);
  }

  @Nullable
  @Override
  public Che findCheByGkey(@NotNull Serializable inGkey) throws BizViolation {
    return Che.hydrate(inGkey);
  }

  /**
   * Lists unladen WIs (PLANNED, FETCH_UNDERWAY or CARRY_READY) intended for this CHE whose ITV WA
   * is one of the given WA gkeys, ordered by ITV dispatch order and then WI gkey.
   */
  @Override
  public List<WorkInstruction> findUnladenWisIntendedForItvDispatch(@NotNull Che inChe,
                                                                    @NotNull Collection<Long> inWaGkeys) {
    DomainQuery dq =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, CARRY_UNLADEN_MOVE_STAGE_LIST))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getPrimaryKey()))
            .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
            .addDqPredicate(PredicateFactory.in(MovesField.WI_ITV_WORK_ASSIGNMENT, inWaGkeys))
            .addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER))
            .addDqOrdering(Ordering.asc(MovesField.WI_GKEY));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  @Override
  public List<WorkInstruction> findUnladenWisIntendedForADifferentItv(@NotNull Che inChe) {

    // The CHE gkey is compared through the ITV WA for an ITV and through the CHE WA for any other
    // CHE.
    MetafieldId waCheKeyField = inChe.isItv() ?
        ControlCompoundField.WI_ITV_WA_CHE_GKEY : ControlCompoundField.WI_CHE_WA_CHE_GKEY;

    // Keeps unladen WIs intended for this CHE whose WA belongs to some other CHE, meaning work
    // promised to this CHE but assigned elsewhere.
    DomainQuery dq =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, CARRY_UNLADEN_MOVE_STAGE_LIST))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getPrimaryKey()))
            .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
            .addDqPredicate(PredicateFactory.ne(waCheKeyField, inChe.getPrimaryKey()))
            .addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER))
            .addDqOrdering(Ordering.asc(MovesField.WI_GKEY));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Existence form of findUnladenWisIntendedForADifferentItv, with the same predicates and no
   * ordering.
   */
  @Override
  public boolean doUnladenWisIntendedForADifferentItvExist(@NotNull Che inChe) {
    MetafieldId waCheKeyField = inChe.isItv() ?
        ControlCompoundField.WI_ITV_WA_CHE_GKEY : ControlCompoundField.WI_CHE_WA_CHE_GKEY;

    DomainQuery dq =
        QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, CARRY_UNLADEN_MOVE_STAGE_LIST))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getPrimaryKey()))
            .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
            .addDqPredicate(PredicateFactory.ne(waCheKeyField, inChe.getPrimaryKey()));

    return HibernateApi.getInstance().existsByDomainQuery(dq);
  }

  /**
   * Looks for the WI that travels with this one as a twin. The twin relation is tried first,
   * unless the input's twin mark is to be ignored. A relation twin is dropped if its own mark is
   * to be ignored or it sits on a different shuttle WA. Only when the relation gives nothing is a
   * twin at the backreach searched for. If that still finds nothing, the query strategies below
   * run in order.
   */
  @Override
  @Nullable
  public WorkInstruction findScheduledTwinCarryCompanion(@NotNull WorkInstruction inAgvWi) throws BizViolation {
    if (inAgvWi == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("findScheduledTwinCarryCompanion: Found null work instruction ");
      }
      return null;
    }
    WorkInstruction twin = null;
    if (!shouldIgnoreTwinMark(inAgvWi)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Attempting to find companion using twin relation for " + inAgvWi);
      }
      // First attempt to find twin companion using the relation
      twin = inAgvWi.getTwinCompanion(true);

      // discard the twin found by relation if its mark is to be ignored or it is on a different shuttle;
      // without a twin by relation, search for one at the backreach
      if(twin!=null){
        // A dropped relation twin leaves twin null but does not trigger the backreach search; the
        // query strategies below are tried next.
        if (shouldIgnoreTwinMark(twin) || isTwinDispatchedToDifferentShuttles(inAgvWi, twin))
        {
          LOGGER.debug("Ignoring companion " + twin + "found for " + inAgvWi);
          twin = null;
        }
      }else{
         twin = findTwinCompanionAtBackreach(inAgvWi);
          if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found twin companion for " + inAgvWi + " at backreach " + twin);
      }
      }
    }


    Long itvDispatchOrder = inAgvWi.getWiItvDispatchOrder();
    int attemptCounter = 1;
    List<WorkInstruction> wis = null;
    WorkAssignment itvWa = inAgvWi.getWiItvWorkAssignment();
    JobExecutionOrderEnum order = AbstractJobExecutionOrderEnum.convertFrom(itvDispatchOrder);
    if (LOGGER.isDebugEnabled()) {
      if (itvWa != null) {
        LOGGER.debug("Found itvWa " + itvWa + " and the dispatch order of the twin work instruction " + inAgvWi + " is " + itvDispatchOrder);
      }
    }
    WorkAssignment relatedWa = null;
    // A SINGLE dispatch order, a missing ITV WA, or an aborted or rejected WA means there is no
    // twin to search for, so the loop is skipped.
    boolean cantFindTwin = JobExecutionOrderEnum.SINGLE.equals(order) || itvWa == null || itvWa.isWorkAssignmentAbortedOrRejected();
    // Each pass runs one strategy chosen by attemptCounter (1 to 5), then tests the list it
    // produced. When a case assigns nothing, wis keeps the list from an earlier pass, and that
    // list is tested again. The pass after strategy 5 sets cantFindTwin and ends the loop.
    while (twin == null && !cantFindTwin) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Attempting to find work instruction list for " + inAgvWi);
      }
      switch (attemptCounter) {
        // Strategy 1 looks among the other WIs of the same ITV WA.
        case 1:
          wis = findWorkInstructionsForWorkAssignment(itvWa);
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("found " + wis.size() + " work instructions by case 1");
          }

          break;
        case 2:
          // Strategy 2, for a laden TWIN_FIRST move only, takes the most recent twin pair
          // dispatched to the WA's CHE among PLANNED, CARRY_READY and CARRY_UNDERWAY WIs.
          if (isAGVMoveLadenAndIncomplete(inAgvWi) && JobExecutionOrderEnum.TWIN_FIRST.equals(order)) {
            final List<WiMoveStageEnum> wiMoveStageValues = Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY,
                WiMoveStageEnum.CARRY_UNDERWAY);
            wis = findMostRecentTwinPairDispatchedToItvOrChe(itvWa.getWorkassignmentChe(), wiMoveStageValues);
            if (LOGGER.isTraceEnabled() && wis != null) {
              LOGGER.trace("found " + wis.size() + " work instructions " + wis + " by case 2");
            }
          }
          break;
        case 3:
          if (isAGVMoveIncomplete(inAgvWi)) {
            // Strategy 3 runs for an incomplete move that is either unladen or TWIN_FIRST. It
            // picks another pending ITV_RECEIVE WA of the same CHE and purpose and reads its WIs.
            // A null relatedWa yields an empty list here.
            if (!isAGVMoveLadenAndIncomplete(inAgvWi) || JobExecutionOrderEnum.TWIN_FIRST.equals(order)) {
              final List<WorkAssignment> was = findPendingWAsForChe(itvWa.getWorkassignmentChe(), WaMovePurposeEnum.ITV_RECEIVE);
              relatedWa = identifyTwinWaUsing(was, itvWa);
              wis = findWorkInstructionsForWorkAssignment(relatedWa);
              if (LOGGER.isTraceEnabled() && wis != null) {
                LOGGER.trace("found " + wis.size() + " work instructions for the related " + relatedWa + " by case 3");
              }
            }
          }
          break;
        case 4:
          // Strategy 4 follows the job step projections: first the WA scheduled just before this
          // one on the same CHE, then the one scheduled after it.
          relatedWa = findRelatedAssignmentScheduledBefore(itvWa);
          if (relatedWa == null) {
            relatedWa = findRelatedAssignmentScheduledAfter(itvWa);
          }
          wis = findWorkInstructionsForWorkAssignment(relatedWa);
          if (LOGGER.isTraceEnabled() && wis != null) {
            LOGGER.trace("Found " + wis.size() + " work instructions for the related " + relatedWa + " by case 4");
          }
          break;
        case 5:
          if (isAGVMoveIncomplete(inAgvWi)) {
            if (JobExecutionOrderEnum.TWIN_SECOND.equals(order)) {
              List<WiMoveStageEnum> wiMoveStageValues = new ArrayList<>();
              // Strategy 5 handles TWIN_SECOND. A laden move looks among the later stages, where
              // the first twin may already be carried or finished. An unladen move looks among the
              // earlier stages.
              if (isAGVMoveLadenAndIncomplete(inAgvWi)) {
                wiMoveStageValues = Arrays.asList(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE,
                    WiMoveStageEnum.COMPLETE);
              } else {
                wiMoveStageValues = Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY,
                    WiMoveStageEnum.CARRY_UNDERWAY);
              }

              wis = findMostRecentTwinPairDispatchedToItvOrChe(itvWa.getWorkassignmentChe(), wiMoveStageValues);
              if (LOGGER.isTraceEnabled() && wis != null) {
                LOGGER.trace("Found " + wis.size() + " work instructions by case 5 ");
              }
            }
          }
          break;
        default:
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Could not find twin companion for " + inAgvWi);
          }
          cantFindTwin = true;
          break;
      }
      if (wis != null) {
        twin = identifyTwinWiUsing(wis, inAgvWi);
      }
      attemptCounter++;
    }

    if (twin != null) {
      // attemptCounter - 1 is the strategy that found the twin. A value of 0 means the twin came
      // from the relation or the backreach search before the loop.
      LOGGER.debug("For Wi " + inAgvWi + " , twin companion " + twin + " was found by case " + (attemptCounter - 1));
    }

    return twin;
  }

  /**
   * Applies only to WIs marked for twin fetch whose from-position is a backreach. It scans the
   * other twin-fetch WIs at the same move stage and returns the first whose from-position is the
   * same. The scan query has no ordering.
   */
  @Override
  @Nullable
  public WorkInstruction findTwinCompanionAtBackreach(WorkInstruction inWi) {
    if(inWi.getMvhsTwinFetch() == null || !inWi.getMvhsTwinFetch())
      return null;

    LOGGER.debug("Attempting to find twin companion at backreach for "+inWi.describeWi());
    LocPosition fromPos = inWi.getWiFromPosition();
    if( fromPos!=null && fromPos.isBackReach()) {
      DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
              .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, inWi.getWiMoveStage()))//moveStage
              .addDqPredicate(PredicateFactory.eq(MovesField.MVHS_TWIN_FETCH, Boolean.TRUE))
              .addDqPredicate(PredicateFactory.ne(MovesField.WI_GKEY, inWi.getPrimaryKey()));//excluding asked twin
      List<WorkInstruction> wiList = _hibernateApi.findEntitiesByDomainQuery(dq);
      for(WorkInstruction wi : wiList){
        if(fromPos.isSamePosition(wi.getWiFromPosition())){
          LOGGER.debug(String.format("Given Wi %s, companion found %s", inWi.describeWi(),wi.describeWi()));
          return wi;
        }
      }
    }
    return null;
  }


  /**
   * For a coupled UTR operation the companion is the first other WI in the same ITV WA, in
   * dispatch order. For any other operation the result is null.
   */
  @Nullable
  @Override
  public WorkInstruction findTwinCarryWiForCoupledTT(@NotNull WorkInstruction inUtrWi) {
    WorkInstruction twinWi = null;
    if (ControlUtils.isCoupledUtrOperation(inUtrWi)) {
      WorkAssignment itvWa = inUtrWi.getWiItvWorkAssignment();
      List<WorkInstruction> wis = findWorkInstructionsForWorkAssignment(itvWa);
      for (WorkInstruction wi : wis) {
        if (!inUtrWi.equals(wi)) {
          twinWi = wi;
          break;
        }
      }
    }
    return twinWi;
  }

  /**
   * Picks the oldest undispatched ITV receive DI for the work queue: the earliest created, with
   * gkey breaking ties.
   */
  @Override
  @Nullable
  public DriveInstruction findItvReceiveDriveInstructionToDispatch(@NotNull Long inWqGkey) {
    Ordering[] orderings = {Ordering.asc(ControlField.DI_CREATED), Ordering.asc(ControlField.DI_GKEY)};
    List<DriveInstruction> results = findUndispatchedDriveInstruction(inWqGkey, orderings, 1);
    if (results.isEmpty()) {
      return null;
    }

    return results.get(0);
  }

  /**
   * Orders newest first, so cancelling trims the most recently created undispatched DIs. A
   * quantity of 0 or less applies no limit.
   */
  @Override
  @NotNull
  public List<DriveInstruction> findItvReceiveDiToCancel(@NotNull Long inWqGkey, int inQtyToCancel) {
    Ordering[] orderings = {Ordering.desc(ControlField.DI_CREATED), Ordering.desc(ControlField.DI_GKEY)};
    return findUndispatchedDriveInstruction(inWqGkey, orderings, inQtyToCancel);
  }

  /**
   * Lists active WAs (excluding PENDING_REJECTION), newest first, that hold an ITV receive DI for
   * this work queue and still have no WI. These WAs can be cancelled without losing work. A
   * quantity of 0 or less returns them all.
   */
  @Override
  @NotNull
  public List<WorkAssignment> findActiveWaWithItvReceiveDiToCancel(@NotNull Long inWqGkey, int inQtyToFetch) {
    DomainQuery dq =
        QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
            .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION))
            .addDqOrdering(Ordering.desc(ArgoField.WORKASSIGNMENT_CREATED))
            .addDqOrdering(Ordering.desc(ArgoField.WORKASSIGNMENT_GKEY));

    // Must have a related ITV receive DI for the WQ
    DomainQuery diDq = QueryUtils.createDomainQuery(DriveInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.ITV_RECEIVE))
        .addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, inWqGkey))
        .addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_GKEY,
            OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));

    // Must not have any child WIs (No WIs with WA ID = WA GKEY)
    DomainQuery wiDq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName());
    wiDq.addDqPredicate(PredicateFactory.eq(ControlCompoundField.WI_ITV_WA_GKEY,
        OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));

    dq.addDqPredicate(PredicateFactoryBase.subQueryExists(diDq));
    // A count-equals-zero subquery expresses that no WI points at the WA, since the WI is linked
    // through its ITV WA gkey.
    dq.addDqPredicate(PredicateFactoryBase.subQueryCountEq(wiDq, 0L));

    if (inQtyToFetch > 0) {
      dq.setDqMaxResults(inQtyToFetch);
    }

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Resolves the QC's platform block from its short name, then every yard stack that block owns,
   * and returns the WIs whose unit's yard position is in one of those stacks. A lookup failure is
   * logged and gives an empty list. An empty stage list means no stage filter.
   */
  @Override
  @NotNull
  public List<WorkInstruction> findWorkInstructionsOnQcPlatform(@NotNull Che inQcChe,
                                                                @NotNull List<WiMoveStageEnum> inMoveStagesToConsider) {
    StackBlock stackBlock = null;
    try {
      stackBlock = ControlUtils.getQcPlatformBlock(inQcChe.getCheShortName());
    } catch (BizViolation inBv) {
      LOGGER.error("Error finding QC platform block - " + inBv.getLocalizedMessage(), inBv);
    }
    if (stackBlock == null) {
      return Collections.emptyList();
    }
    // find all bins network wide owned by QC platform
    // and build predicate to find all WIs in these bins
    Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(stackBlock.getAbnGkey());
    if (ArrayUtils.isEmpty(yardStacks)) {
      LOGGER.error(String.format("No yard stacks found for QC platform (%s)", stackBlock.getAbnName()));
      return Collections.emptyList();
    }

    DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_UYV_POS_BIN, yardStacks));

    if (!inMoveStagesToConsider.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, inMoveStagesToConsider));
    }

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * An undispatched ITV receive DI is one that is PLANNED for the work queue and not yet tied to a
   * WA. The caller's orderings decide which end of the list is taken. A fetch quantity of 0 or
   * less returns all.
   */
  private static List<DriveInstruction> findUndispatchedDriveInstruction(@NotNull Long inWqGkey,
                                                                         Ordering[] inOrdering,
                                                                         int inFetchQty) {
    DomainQuery dq =
        QueryUtils.createDomainQuery(DriveInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ControlField.DI_STATUS, DriveInstructionStatusEnum.PLANNED))
            .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.ITV_RECEIVE))
            .addDqPredicate(PredicateFactory.isNull(ControlField.DI_WORK_ASSIGNMENT))
            .addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, inWqGkey))
            .addDqOrderings(inOrdering);

    if (inFetchQty > 0) {
      dq.setDqMaxResults(inFetchQty);
    }

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * A move counts as incomplete if the WI is in PLANNED through CARRY_UNDERWAY, or if its ITV WA
   * is still incomplete. For example, a CARRY_COMPLETE WI whose WA is still open counts as
   * incomplete.
   */
  private boolean isAGVMoveIncomplete(@NotNull WorkInstruction inWorkInstruction) {
    WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
    if (itvWa == null) {
      return CARRY_INCOMPLETE_MOVE_STAGE_LIST.contains(inWorkInstruction.getWiMoveStage());
    }
    return CARRY_INCOMPLETE_MOVE_STAGE_LIST.contains(inWorkInstruction.getWiMoveStage()) ||
        inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentIncomplete();
  }

  /**
   * Without an ITV WA, laden means the WI is being carried. With a WA, the move must also be
   * incomplete and either be on an ITV_DELIVER WA or be physically carried.
   */
  private boolean isAGVMoveLadenAndIncomplete(@NotNull WorkInstruction inWorkInstruction) {
    WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
    if (itvWa == null) {
      return inWorkInstruction.isBeingCarried();
    }
    return isAGVMoveIncomplete(inWorkInstruction) &&
        (WaMovePurposeEnum.ITV_DELIVER.equals(itvWa.getWorkassignmentMovePurposeEnum()) ||
            inWorkInstruction.isBeingCarried());
  }

  /**
   * A discharge WI whose ITV WA is live (neither aborted nor rejected) has its twin mark ignored.
   * That suppresses the relation lookup and rejects it as a relation-found companion.
   */
  private static boolean shouldIgnoreTwinMark(@NotNull WorkInstruction inWorkInstruction) {
    return WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) &&
        inWorkInstruction.getWiItvWorkAssignment() != null &&
        !inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentAbortedOrRejected();
  }

  /**
   * True only when at least one of the two ITV WAs belongs to an ASH CHE and the WAs differ.
   * Objects.equals handles a null on one side: a WA on an ASH with a twin that has no WA gives
   * true. Two null WAs give false.
   */
  @Override
  public boolean isTwinDispatchedToDifferentShuttles(WorkInstruction inWi, WorkInstruction inTwinWi){
    WorkAssignment wa = inWi.getWiItvWorkAssignment();
    WorkAssignment twinWa = inTwinWi.getWiItvWorkAssignment();
    if (wa ==null && twinWa==null)
      return false;
    Che che1 = wa!=null?wa.getWorkassignmentChe():null;
    Che che2 = twinWa!=null ?twinWa.getWorkassignmentChe():null;
    boolean isShuttle = (che1!=null && che1.isCheOfKind(CheKindEnum.ASH))||(che2!=null && che2.isCheOfKind(CheKindEnum.ASH));
    return isShuttle && !Objects.equals(wa,twinWa);
  }

  /**
   * Attempt to find the twin companion among the given WIs.
   *
   * @param inWorkInstructions List of Work Instructions
   * @param inWorkInstruction    Work Instruction whose twin is sought
   * @return the twin companion Work Instruction OR null
   */
  @Nullable
  private WorkInstruction identifyTwinWiUsing(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull WorkInstruction inWorkInstruction) {
    JobExecutionOrderEnum order = AbstractJobExecutionOrderEnum.convertFrom(inWorkInstruction.getWiItvDispatchOrder());
    WiMoveKindEnum moveKind = inWorkInstruction.getWiMoveKind();
    // No twin is possible for an empty list, a SINGLE or unknown dispatch order, or a WI without a
    // move kind.
    if (inWorkInstructions.isEmpty() || JobExecutionOrderEnum.SINGLE.equals(order) || order == null || moveKind == null) {
      return null;
    }
    // Find first other WI which has same MoveKind and a matching twin order.
    for (WorkInstruction wi : inWorkInstructions) {
      JobExecutionOrderEnum twinOrder = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());
      // A candidate must be a different WI of the same move kind with a non-SINGLE twin order that
      // differs from the input's; TWIN_BOTH pairs with anything. Example: an input of TWIN_FIRST
      // matches a TWIN_SECOND candidate but not another TWIN_FIRST.
      if (!wi.getPrimaryKey().equals(inWorkInstruction.getPrimaryKey())
          && moveKind.equals(wi.getWiMoveKind())
          && twinOrder != null
          && !JobExecutionOrderEnum.SINGLE.equals(twinOrder)
          && (!order.equals(twinOrder) || JobExecutionOrderEnum.TWIN_BOTH.equals(order))) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("The twin work instruction for " + inWorkInstruction + "is" + wi);
        }
        return wi;
      }
    }
    return null;
  }

  /**
   * Attempt to find the twin companion among the incomplete WAs for given Work Assignments and Che
   *
   * @param inWorkAssignments List of Work Assignments
   * @param inWorkAssignment  Work Assignment
   * @return the twin companion Work Assignments OR null
   */
  @Nullable
  private WorkAssignment identifyTwinWaUsing(@NotNull List<WorkAssignment> inWorkAssignments, @NotNull WorkAssignment inWorkAssignment) {
    // The first match in list order wins, so the callers' ascending gkey order favours the oldest
    // qualifying WA.
    WaMovePurposeEnum movePurpose = inWorkAssignment.getWorkassignmentMovePurposeEnum();
    Che waChe = inWorkAssignment.getWorkassignmentChe();
    if (waChe == null || movePurpose == null) {
      return null;
    }

    // Find first incomplete WA which has same Che and MovePurpose
    for (WorkAssignment wa : inWorkAssignments) {
      if (wa.isWorkAssignmentIncomplete() &&
          !wa.getPrimaryKey().equals(inWorkAssignment.getPrimaryKey()) &&
          waChe.equals(wa.getWorkassignmentChe()) &&
          movePurpose.equals(wa.getWorkassignmentMovePurposeEnum())) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Selected twin wa" + wa + "for the given itv wa " + inWorkAssignment);
        }
        return wa;
      }
    }
    return null;
  }

  /**
   * Returns the execution order of the first job step projection that has one. Which projection
   * counts as first depends on the set's iteration order.
   */
  private JobExecutionOrderEnum getExecutionOrder(WorkAssignment inWorkAssignment) {
    Set<JobStepProjection> jsps = inWorkAssignment.getWorkassignmentJobStepProjections();
    if (jsps != null && !jsps.isEmpty()) {
      for (JobStepProjection jsp : jsps) {
        if (jsp == null || jsp.getJobExecutionOrder() == null) {
          continue;
        } else {
          return jsp.getJobExecutionOrder();
        }
      }
    }
    return null;
  }

  /**
   * The gkey lookup takes priority. A pkey that disagrees with the WQ found by gkey is only warned
   * about, and the gkey result is kept. The pkey, scoped to the thread's yard, is used only when
   * the gkey is null or finds nothing.
   */
  @Override
  @Nullable
  public WorkQueue findWorkQueueByGkeyOrPkey(@Nullable Long inGkey, @Nullable Long inPkey) {
    WorkQueue wq = null;
    if (inGkey != null) {
      wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inGkey);
      if (inPkey != null && wq != null && (wq.getWqPkey() != null) && !inPkey.equals(wq.getWqPkey())) {
        LOGGER.warn(String.format("findWorkQueueByGkeyOrPkey : supplied params : gkey=%s pkey=%s : found a WQ " + wq
            + " by gkey which does not have the same pkey supplied for lookup!", inGkey, inPkey));
      }
    }

    // if can't find WQ by gkey, see if WQ can be found based upon its pkey
    if (wq == null && inPkey != null) {
      LOGGER.warn(String.format("Attempting WQ lookup by pkey %s", inPkey));
      wq = WorkQueue.findByPkey(ContextHelper.getThreadYard().getYrdGkey(), inPkey);
    }
    if (wq == null) {
      LOGGER.warn(String.format("Found no WQ using either gkey %s or pkey %s ", inGkey, inPkey));
    }
    return wq;
  }

  /**
   * Active means UNKNOWN, SENDING, SENT, ACCEPTED or PENDING_REJECTION. The same five statuses are
   * used by activeWorkAssignmentKeysForCheExist and findActiveWAKeysForChe.
   */
  @Override
  @NotNull
  public List<WorkAssignment> findActiveWAsForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) {
    return findWorkAssignmentForChe(inChe, new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT,
        WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION}, inWaMovePurpose);
  }

  @Override
  @NotNull
  public Serializable[] findActiveWAKeysForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    return findWorkAssignmentKeyForChe(inChe, new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT,
        WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION}, inWaMovePurpose);
  }

  @SuppressWarnings("checkstyle.OverloadMethodsDeclarationOrder")
  @Override
  public List<WorkAssignment> findActiveWAsForChe(@NotNull Che inChe) {
    return findActiveWAsForChe(inChe, null);
  }

  @Override
  @NotNull
  public List<WorkAssignment> findPendingWAsForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) {
    // Pending means exactly PENDING_DISPATCH.
    return findWorkAssignmentForChe(inChe, new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH}, inWaMovePurpose);
  }

  /**
   * Returns the active and the pending WAs of the Che
   *
   * @param inChe Che
   * @param inWaMovePurposeEnum Move Purpose
   * @return List of active and pending Che WAs
   */
  @Override
  @NotNull
  public List<WorkAssignment> findActiveWAsInclPendingForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurposeEnum) {
    // Active WAs come first, then pending ones, each block in ascending gkey order. The two status
    // sets do not overlap, so no WA appears twice.
    List<WorkAssignment> listOfWa = new ArrayList<>();
    listOfWa.addAll(findActiveWAsForChe(inChe, inWaMovePurposeEnum));
    listOfWa.addAll(findPendingWAsForChe(inChe, inWaMovePurposeEnum));
    return listOfWa;
  }

  @NotNull
  @Override
  public List<WorkAssignment> findPendingWAsForChe(@NotNull Che inChe) {
    return findPendingWAsForChe(inChe, null);
  }

  /**
   * Returns the pending WA with the lowest gkey. Duplicates are logged at warn level rather than
   * rejected.
   */
  @Override
  public WorkAssignment findFirstPendingWorkAssignmentForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    List<WorkAssignment> waList = findPendingWAsForChe(inChe, inWaMovePurpose);
    WorkAssignment wa = null;

    if (!waList.isEmpty()) {
      wa = waList.get(0);
      if (waList.size() > 1) {
        LOGGER.warn("Found multiple Pending WAs " + waList + " for " + inChe.getCheShortName() + ", returning " + ControlUtils.describeWaInclWi(wa));
      }
    }

    return wa;
  }

  @Override
  public WorkAssignment findWorkAssignmentForCheByIdentifierAndMovePurpose(
      @NotNull Che inChe, @NotNull String inIdentifier, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    // only WAs whose status was updated within the last day
    Date cutoff = new Date(ArgoUtils.timeNowMillis() - 86400000L);
    // A WA identifier is matched only within the thread's yard and this CHE, and only if its last
    // status update is after the cutoff. This excludes older WAs that share the identifier.
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_IDENTIFIER, inIdentifier))
        .addDqPredicate(PredicateFactory.gt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, cutoff));

    if (inWaMovePurpose != null) {
      dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose));
    }

    return (WorkAssignment) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  @Override
  public Serializable findWorkAssignmentKeyForCheByIdentifierAndMovePurpose(@NotNull Che inChe, @NotNull String inIdentifier, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation {
    // Unlike the entity variant, this has no recency cutoff. More than one match raises a
    // non-unique-result failure instead of picking one.
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey()))
        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_IDENTIFIER, inIdentifier));

    if (inWaMovePurpose != null) {
      dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose));
    }

    Serializable[] keys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);

    if (keys == null || keys.length == 0) {
      return null;
    } else if (keys.length == 1) {
      return keys[0];
    } else {
      LOGGER.error("Found multiple WorkAssignment for given Identifier : " + inIdentifier
          + " and WaMovePurposeEnum : " + inWaMovePurpose);
      throw BizFailure.create(FrameworkPropertyKeys.FRAMEWORK__NON_UNIQUE_RESULT,
          null, Long.valueOf(keys.length), dq);
    }
  }

  @SuppressWarnings("checkstyle.IllegalCatch")
  @Nullable
  @Override
  public Che findAssociatedCraneCheForPOW(@Nullable PointOfWork inPointOfWork) {
    // Delegates to the controlManager bean.
    IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
    return manager.findAssociatedCraneCheForPOW(inPointOfWork);
  }

  @Nullable
  @Override
  public Serializable findAssociatedCraneCheKeyForPOW(@Nullable PointOfWork inPointOfWork) {
    IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
    return manager.findAssociatedCraneCheKeyForPOW(inPointOfWork);
  }

  @Override
  @SuppressWarnings("checkstyle.IllegalCatch")
  @Nullable
  public BerthMarker findClosestBollardForQC(@NotNull Che inQCChe, @NotNull String inBollardName) {
    // Non-QC CHEs have no bollard, so they return null before any lookup.
    if (!CheKindEnum.QC.equals(inQCChe.getCheKindEnum())) {
      return null;
    }

    // If bollard name exists, try finding the associated Bollard Marker first
    return findClosestBollardFromCheAndBollardName(inQCChe, inBollardName);

  }

  @Override
  @SuppressWarnings("checkstyle.IllegalCatch")
  @Nullable
  public BerthMarker findClosestBollardForQC(@NotNull Che inQCChe) {
    if (!CheKindEnum.QC.equals(inQCChe.getCheKindEnum())) {
      return null;
    }

    // The QC's last position string is used as the bollard name.
    String bollardName = inQCChe.getCheLastPosition();
    // If bollard name exists, try finding the associated Bollard Marker first
    return findClosestBollardFromCheAndBollardName(inQCChe, bollardName);
  }

  /**
   * Collects the CHE id of every zone in the given blocks in the thread's yard. There is no
   * distinct flag, so a CHE with zones in several of the blocks appears more than once.
   */
  @Override
  public Long[] findCheIdsAssignedForBlocks(List<String> inBlockNames) {
    DomainQuery dq = QueryUtils.createDomainQuery(CheZone.class.getSimpleName())
        .addDqField(ArgoField.CHEZONE_CHE_ID)
        .addDqPredicate(PredicateFactory.in(ArgoField.CHEZONE_SEL_BLOCK, inBlockNames))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, ContextHelper.getThreadYardKey()));

    QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);

    Long[] cheIds = new Long[qr.getTotalResultCount()];
    for (int index = 0; index < qr.getTotalResultCount(); ++index) {
      cheIds[index] = (Long) qr.getValue(index, ArgoField.CHEZONE_CHE_ID);
    }
    return cheIds;
  }


  @Override
  public Serializable[] findPowGKeysByCheId(Serializable[] inCheIds) {
    // Only points of work in A4 dispatch mode are matched.
    DomainQuery dq = QueryUtils.createDomainQuery(PointOfWork.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(ArgoField.POINTOFWORK_CHE_ID, inCheIds))
        .addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, PowDispatchModeEnum.A4));
    return _hibernateApi.findPrimaryKeysByDomainQuery(dq);
  }

  /**
   * Maps CHE gkeys to CHE ids, then finds the A4 points of work by those ids. With no matching CHE
   * it returns an empty array without the second query.
   */
  @Override
  public Serializable[] findPowGKeysByCheGkeys(Serializable[] inCheGkeys) {
    DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
        .addDqField(ArgoField.CHE_ID)
        .addDqPredicate(PredicateFactory.in(ArgoField.CHE_GKEY, inCheGkeys));

    QueryResult queryResult = _hibernateApi.findValuesByDomainQuery(dq);
    if (queryResult.getTotalResultCount() == 0) {
      return new Serializable[0];
    }
    Serializable[] cheIds = new Serializable[queryResult.getTotalResultCount()];
    for (int i = 0; i < queryResult.getTotalResultCount(); i++) {
      cheIds[i] = (Serializable) queryResult.getValue(i, ArgoField.CHE_ID);
    }
    return findPowGKeysByCheId(cheIds);
  }

  /**
   * Expects exactly one logical block with the purpose in the yard's bin model. None gives null.
   * Several are each logged at warn level and then raise a non-unique-result violation.
   */
  @Override
  public AbstractYardBlock findLogicalBlock(YardBlockPurposeEnum inBlockPurpose) throws BizViolation {
    YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
    List<AbstractYardBlock> blocks = model.findLogicalBlocksWithPurpose(inBlockPurpose);
    if (blocks != null && !blocks.isEmpty()) {
      if (blocks.size() != 1) {
        LOGGER.warn("ControlFinderPea.findLogicalBlock(" + inBlockPurpose + ") found multiple matching blocks:");
        for (AbstractYardBlock block : blocks) {
          LOGGER.warn("  " + block + ", created " + block.getAbnCreated() + ", parent: " + block.getAbnParentBin());
        }
        throw BizViolation.create(FrameworkPropertyKeys.FRAMEWORK__NON_UNIQUE_RESULT,
            null, blocks.size(), "yardModelGkey=" + model.getAbnGkey() + " method=findLogicalBlocksWithPurpose(" + inBlockPurpose.getKey() + ")");
      }
      return blocks.get(0);
    }
    return null;
  }

  /**
   * Attempt to find the closest bollard to the Crane QC (based on her last known position)
   *
   * @param inQCChe    crane-type
   * @param inBollardName the name of the bollard which will be used to search for a Bollard Marker object
   * @return found Bollard Marker OR null
   */
  @SuppressWarnings("checkstyle.IllegalCatch")
  @Nullable
  private BerthMarker findClosestBollardFromCheAndBollardName(@NotNull Che inQCChe, @Nullable String inBollardName) {

    BerthMarker retBollard = null;

    if (inBollardName != null) {
      // If bollard name exists, try finding the associated Bollard Marker first
      LOGGER.debug("Attempting to find bollard by name " + inBollardName + " & Che " + inQCChe.getCheShortName());
      retBollard = BerthMarker.findBollardInYardModelFromName(YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel()), inBollardName);
    }
    if (retBollard == null) {
      // If the Bollard is not found, try a fallback approach to get the closest bollard using the Bay Berth location of the Work Queue
      IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

      WorkQueue queue = null;
      // Fallback: find the QC's point of work, take its current work queue, and choose the bollard
      // closest to that queue's bay berth location in centimetres. Any Throwable on this path is
      // logged, and the method then returns null.
      try {
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQCChe.getCheId(), inQCChe.getCheYard());
        queue = workFinder.findCurrentWorkQueueForPOW(pow);
        if (queue != null) {
          final long wqBayBerthLocCm = controlManager.findWQBayBerthLocationCm(queue);
          retBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, queue.getWqYard());
          LOGGER.debug("Fell back to finding bollard for " + inQCChe.getCheShortName() + " for bollard name " + inBollardName + " using the WQ bay berth location of " + wqBayBerthLocCm + " (queue = " + queue + ") & found " + retBollard);
        }
      } catch (Throwable t) {
        LOGGER.error("Could not get closest bollard for work queue [" + queue + "]", t);
      }
    }

    if (retBollard == null) {
      LOGGER.error("Could not get nearest bollard for QC [" + inQCChe + "]");
    }

    return retBollard;
  }

  /**
   * Reaches the AGV side through the ASC move for the WA when one exists. Otherwise it uses the
   * WA's last WI in dispatch order. It then returns that AGV WI's active ITV WA, or null if no AGV
   * WI is found.
   */
  @Override
  @Nullable
  public WorkAssignment resolveAgvWaFromAscWa(@NotNull WorkAssignment inAscWa) throws BizViolation {
    WorkInstruction agvWi = null;
    IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
    AscMove ascMove = ascMoveManager.findMoveByWorkAssignment(inAscWa.getWorkassignmentGkey());
    if (ascMove != null) {
      agvWi = findRelatedItvWi(ascMove);
    } else {
      WorkInstruction ascWi = findWorkInstruction(inAscWa);
      if (ascWi != null) {
        agvWi = findRelatedItvWi(ascWi);
      }
    }

    return agvWi != null ? findActiveItvWorkAssignment(agvWi) : null;
  }

  /**
   * Returns an active automated CHE of any given kind in the thread's yard. The query has no
   * ordering, so which CHE comes back is not fixed.
   */
  @Override
  @Nullable
  public Che findAnAutoChe(CheKindEnum... inCheKindEnum) {
    DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKindEnum))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, ContextHelper.getThreadYardKey()));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    List<Che> cheList = (List<Che>) _hibernateApi.findEntitiesByDomainQuery(dq);
    return !cheList.isEmpty() ? cheList.get(0) : null;
  }

  @Override
  @NotNull
  public Serializable[] findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum inBatteryState, List<CheKindEnum> inCheKinds) {
    // Matches automated, online, non-obsolete CHEs of the given kinds in the given battery state.
    // This query has no yard filter.
    DomainQuery domainQuery = QueryUtils.createDomainQuery(Che.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKinds))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE))
        .addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ENERGY_STATE_ENUM, inBatteryState));

    domainQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    return HibernateApi.getInstance().findPrimaryKeysByDomainQuery(domainQuery);
  }

  /**
   * Starts from the AGV WA's last WI, finds the associated ASC instruction, and resolves that
   * instruction's WA. A break anywhere in the chain gives null.
   */
  @Override
  @Nullable
  public WorkAssignment resolveAscWaFromAgvWa(@NotNull WorkAssignment inAgvWa) {
    WorkInstruction agvWi = findWorkInstruction(inAgvWa);
    if (agvWi != null) {
      IJobStepModelInstruction ascInstruction = JsmUtils.getAssociatedAscInsturction(agvWi);
      if (ascInstruction != null) {
        return JsmUtils.resolveAscWaFromAscInstruction(ascInstruction);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Takes the last WI in dispatch order rather than the first; findWiForWa returns the first.
   */
  @Nullable
  private WorkInstruction findWorkInstruction(WorkAssignment inWa) {
    List<WorkInstruction> wiList = findWorkInstructionsForWorkAssignment(inWa);
    return !wiList.isEmpty() ? wiList.get(wiList.size() - 1) : null;
  }

  /**
   * Uses the last projection in the set's iteration order. It returns the WA of the related
   * projection only when the relation is PRECEDES and both WAs share the same CHE. The CHE
   * comparison dereferences both WAs' CHEs.
   */
  @Override
  @Nullable
  public WorkAssignment findRelatedAssignmentScheduledAfter(@NotNull WorkAssignment inWorkAssignment) {
    if (inWorkAssignment == null) {
      return null;
    }
    final Set<JobStepProjection> jsps = inWorkAssignment.getWorkassignmentJobStepProjections();
    if (jsps != null && !jsps.isEmpty()) {
      JobStepProjection lastStep = jsps.toArray(new JobStepProjection[jsps.size()])[jsps.size() - 1];
      JobStepProjection relatedProjection = lastStep.getJspRelatedProjection();
      if (relatedProjection != null &&
          JobStepProjectionRelationTypeEnum.PRECEDES.equals(lastStep.getJspRelationType()) &&
          inWorkAssignment.getWorkassignmentChe().getPrimaryKey().equals(
              relatedProjection.getJspWorkAssignment().getWorkassignmentChe().getPrimaryKey())) {
        return relatedProjection.getJspWorkAssignment();
      }
      return null;
    }
    return null;
  }

  /**
   * Takes the first projection of this WA, then looks for any projection whose related projection
   * is that first step, meaning one that points forward into this WA. That projection's WA is
   * returned only for a PRECEDES relation on the same CHE.
   */
  @Override
  @Nullable
  public WorkAssignment findRelatedAssignmentScheduledBefore(@NotNull WorkAssignment inWorkAssignment) {
    if (inWorkAssignment == null) {
      return null;
    }
    final List<JobStepProjection> jsps = JobStepProjection.findAllProjections(inWorkAssignment.getPrimaryKey());
    if (jsps != null && !jsps.isEmpty()) {
      // select first JSP
      JobStepProjection firstStep = jsps.iterator().next();
      JobStepProjection relatedProjection = null;
      DomainQuery dq = QueryUtils.createDomainQuery(JobStepProjection.class.getSimpleName()).addDqPredicate(
          PredicateFactory.eq(ArgoField.JSP_RELATED_PROJECTION, firstStep.getPrimaryKey()));
      List<JobStepProjection> result = _hibernateApi.findEntitiesByDomainQuery(dq);
      if (!result.isEmpty()) {
        relatedProjection = result.get(0);
      }
      if (relatedProjection != null &&
          JobStepProjectionRelationTypeEnum.PRECEDES.equals(relatedProjection.getJspRelationType()) &&
          inWorkAssignment.getWorkassignmentChe().getPrimaryKey().equals(
              relatedProjection.getJspWorkAssignment().getWorkassignmentChe().getPrimaryKey())) {
        return relatedProjection.getJspWorkAssignment();
      }
      return null;
    }
    return null;
  }

  /**
   * Collects the IDs of the carrier visits whose active berthings enclose the QC's last known
   * anchor point. The set drops duplicates. With no position, anchor or berthing, the set is
   * empty, not null.
   */
  @Override
  @NotNull
  public Collection<String> findCarrierVisitIDsByQcLocation(@NotNull Che inQcChe) {
    Set<String> cvIDSet = new HashSet<String>();
    if (inQcChe.getCheLastKnownLocPos() == null ||
        inQcChe.getCheLastKnownLocPos().getPosAnchor() == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Last known position for " + inQcChe + " is unknown or does not have anchor pos, cannot find VesselVisitBerthing");
      }
      return cvIDSet;
    }

    List<VesselVisitBerthing> vvbList = VesselVisitBerthing.findActiveVvbsEnclosingThePoint(inQcChe.getCheLastKnownLocPos().getPosAnchor());
    if (vvbList.isEmpty()) {
      LOGGER.debug("Cannot find VesselVisitBerthing for the given anchor point");
      return cvIDSet;
    }

    for (VesselVisitBerthing vvb : vvbList) {
      CarrierVisit cv = vvb.getBrthgVvd().getCvdCv();
      if (cv != null) {
        cvIDSet.add(cv.getCvId());
      }
    }
    return cvIDSet;
  }

  /**
   * One row of the shared WI-by-WA query gives the first WI in dispatch order.
   */
  @Nullable
  @Override
  public WorkInstruction findWiForWa(@NotNull WorkAssignment inWorkAssignment) {
    final DomainQuery dq = newFindWorkInstructionForWorkAssignmentDomainQuery(inWorkAssignment);

    dq.setMaxResults(1);
    final List<WorkInstruction> workInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    return (workInstructions.isEmpty()) ? null : workInstructions.get(0);
  }

  /**
   * Lists rail discharge and load WIs that are PLANNED or CARRY_UNDERWAY in blue work queues,
   * grouped by work queue and ordered by sequence within each.
   */
  @Nullable
  @Override
  public List<WorkInstruction> findWorkInstructionsForRailcars() {
    final DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY)))
        .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_KIND, Arrays.asList(WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad)))
        .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_WORK_QUEUE))
        .addDqPredicate(PredicateFactory.eq(MetafieldIdFactory.getCompoundMetafieldId(MovesField.WI_WORK_QUEUE, MovesField.WQ_IS_BLUE), Boolean.TRUE))
        .addDqOrdering(Ordering.asc(MovesField.WI_WORK_QUEUE))
        .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

    return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
  }

  /**
   * Gives null, not an empty list, when the track plan is missing or has no rail tracks. Otherwise
   * it returns the railcar visits positioned on any of the plan's tracks.
   */
  @Nullable
  @Override
  public List<RailcarVisit> findRailcarVisitsForTrackPlan(final Long inTrackPlanGkey) {

    final TrackPlan trackPlan = (TrackPlan) Roastery.getHibernateApi().get(TrackPlan.class, inTrackPlanGkey);

    if (trackPlan == null) {
      return null;
    }
    final List<RailTrack> railTracks = RailTrack.findAllRailTracksFromPlan(trackPlan);
    List<Long> tracksGkeys = new ArrayList<>();
    for (RailTrack track : railTracks) {
      tracksGkeys.add(track.getAbnGkey());
    }
    if (railTracks != null && !railTracks.isEmpty()) {

      final DomainQuery dq = QueryUtils.createDomainQuery(RailcarVisit.class.getSimpleName())
          .addDqPredicate(PredicateFactory.in(RailCompoundField.RCARV_POS_BIN, tracksGkeys));

      return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }
    return null;
  }

  /**
   * Finds the unit sitting directly beneath a planned load position in a vessel cell stack.
   * Positions that are not vessel positions, lack a bin or tier, sit at the bin's minimum tier, or
   * are not in a cell stack give null.
   */
  @Nullable
  @Override
  public UnitFacilityVisit findUfvStowedUnderPlannedLoadWorkInstruction(@NotNull WorkInstruction inLoadWorkInstruction) {
    LocPosition wiPosition = inLoadWorkInstruction.getWiPosition();
    if (wiPosition == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction does not have position [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }
    if (!wiPosition.isVesselPosition()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction does not have vessel position [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }
    if (wiPosition.getPosBin() == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction position does not have bin [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }
    if (wiPosition.getPosTier() == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction position does not have tier [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }
    Long minTier = wiPosition.getPosBin().getAbnZIndexMin();
    // The bin's minimum tier has nothing beneath it, so no unit can be stowed under it.
    if (Objects.equals(wiPosition.getPosTier(), minTier)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction plan position is at min tier [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }

    if ((wiPosition.getPosBin() != null) && !AbstractBin.isBinInstanceOf(wiPosition.getPosBin(), CellStack.class)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction position is not a CellStack [" + inLoadWorkInstruction.toString() + "]");
      }
      return null;
    }

    // Lists the UFVs in the same bin that have not departed or retired and have the same location
    // id, so units on other visits to the same bin are excluded.
    DomainQuery ufvDq = PositionableQueryManager.getUfvsInBinsDq(Arrays.<Serializable>asList(inLoadWorkInstruction.getWiPosition().getPosBin().getAbnGkey()));
    ufvDq.addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(InventoryField.UFV_VISIT_STATE,
        new UnitVisitStateEnum[]{UnitVisitStateEnum.DEPARTED,
        UnitVisitStateEnum.RETIRED})));
    ufvDq.addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_LOC_ID, wiPosition.getPosLocId()));

    List<UnitFacilityVisit> ufvs = HibernateApi.getInstance().findEntitiesByDomainQuery(ufvDq);
    if (ufvs == null || ufvs.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Load work instruction [" + inLoadWorkInstruction.toString() + "] does not have any unit stowed below it");
      }
      return null;
    }

    Long loadWiTier = wiPosition.getPosTier();
    // Example: a load planned at tier 6 looks for a unit whose last known tier is 5. The first
    // such UFV in query order is returned.
    Long tierBelowLoadWi = loadWiTier - 1L;
    for (UnitFacilityVisit ufv : ufvs) {
      if (ufv.getUfvLastKnownPosition() != null) {
        if (tierBelowLoadWi.equals(ufv.getUfvLastKnownPosition().getPosTier())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found unit [" + ufv.getUfvUnit().getUnitId() + "] stowed under load workinstruction [" + inLoadWorkInstruction.toString() + "]");
          }
          return ufv;
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Load work instruction [" + inLoadWorkInstruction.toString() + "] does not have any unit occupying tier below it.");
    }
    return null;
  }

  @Override
  public List<DriveInstruction> findActiveDriveInstructions(Serializable[] inChePrimaryKeys, @Nullable Collection<DriveInstructionTypeEnum> inDriveInstructionTypes) {
    // Active means DI status NONE, PLANNED or UNDERWAY, with the owning WA still incomplete.
    return findDriveInstructions(inChePrimaryKeys, ACTIVE_DI_STATUS_LIST, inDriveInstructionTypes, WorkAssignment.INCOMPLETE_WA_STATUS_SET);
  }

  @Override
  public List<DriveInstruction> findDriveInstructions(Serializable[] inChePrimaryKeys,
                                                      @Nullable Collection<DriveInstructionStatusEnum> inDriveInstructionStatuses,
                                                      @Nullable Collection<DriveInstructionTypeEnum> inDriveInstructionTypes,
                                                      @Nullable Collection<WaStatusEnum> inWaStatuses) {
    // With no CHE keys the query is skipped and an empty mutable list is returned. Each null or
    // empty filter collection below is simply not applied.
    if (inChePrimaryKeys == null || inChePrimaryKeys.length == 0) {
      return new ArrayList<>();
    }
    final DomainQuery dq = QueryUtils.createDomainQuery(DriveInstruction.class.getSimpleName());
    dq.addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_WORK_ASSIGNMENT_CHE, inChePrimaryKeys));

    if (inDriveInstructionStatuses != null && !inDriveInstructionStatuses.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(ControlField.DI_STATUS, inDriveInstructionStatuses));
    }

    // if types are not set - return all types of DI (not recommended)
    if (inDriveInstructionTypes != null && !inDriveInstructionTypes.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(ControlField.DI_TYPE, inDriveInstructionTypes));
    }

    if (inWaStatuses != null && !inWaStatuses.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, inWaStatuses));
    }
    return _hibernateApi.findEntitiesByDomainQuery(dq);
  }

  /**
   * Returns manual, online, non-obsolete ITVs last seen in the given stacks, newest job-step
   * transition first. The job-step-state filter is applied only when states are given.
   */
  @Override
  public List<Che> findUtrLastKnownInBins(@NotNull Long[] inStackGkeys, CheJobStepStateEnum[] inCheJobStepStateEnums) {
    DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.ITV))
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.FALSE))
        .addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES))
        .addDqPredicate(PredicateFactory.in(ArgoCompoundField.CHE_LAST_BIN, inStackGkeys))
        .addDqOrdering(Ordering.desc(ArgoField.CHE_LAST_JOBSTEP_TRANSITION));

    if (!ArrayUtils.isEmpty(inCheJobStepStateEnums)) {
      dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_JOB_STEP_STATE_ENUM, Arrays.asList(inCheJobStepStateEnums)));
    }
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  @Override
  public Che findItvAtTpToCollectContainer(@NotNull LocPosition inTransferPointPosition) {
    final AbstractBin fromBin = inTransferPointPosition.getPosBin();
    if (fromBin == null) {
      LOGGER.debug(String.format("Position (%s) does not resolve to a valid bin", inTransferPointPosition));
      return null;
    }
    // Only UTRs in the at-row-to-collect-container job-step state qualify. The most recent
    // transition comes first, so that UTR is chosen when several are present.
    final List<Che> utrsParkedInBin = findUtrLastKnownInBins(new Long[]{fromBin.getAbnGkey()}, new CheJobStepStateEnum[]{CheJobStepStateEnum.ATROWTOCOLLECTCNTR});
    if (utrsParkedInBin != null && !utrsParkedInBin.isEmpty()) {
      if (utrsParkedInBin.size() >= 2) {
        LOGGER.warn(String.format("More than one UTR found (%s); using the first one in the list", utrsParkedInBin));
      }
      return utrsParkedInBin.get(0);
    }
    LOGGER.debug(String.format("No UTR found at (%s)", inTransferPointPosition));
    return null;
  }

  @Override
  @Nullable
  public WorkAssignment findMostRecentInactiveItvWorkAssignment(@NotNull Che inChe) {
    // Takes the WA created most recently for the CHE that has reached COMPLETED, REJECTED or
    // ABORTED. This query has no yard filter.
    DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inChe.getCheGkey()))
            .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, new WaStatusEnum[]{WaStatusEnum.COMPLETED, WaStatusEnum.REJECTED, WaStatusEnum.ABORTED}))
            .addDqOrdering(Ordering.desc(ArgoField.WORKASSIGNMENT_CREATED));
    dq.setDqMaxResults(1);
    final List<WorkAssignment> waList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    return waList.isEmpty() ? null : waList.get(0);
  }

  @Override
  @Nullable
  public CheSwap findActiveSwapForItvWi(Long inWiGkey) {

    // A correlated subquery ties the WI to the swap: the WI's ITV WA must equal any of the swap's
    // four WA references, whether old or new, from-CHE or to-CHE.
    DomainQuery wiSubQuery = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, inWiGkey))
            .addDqPredicate(PredicateFactoryBase.disjunction()
                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_FROM_CHE_OLD_WA)))
                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_TO_CHE_OLD_WA)))
                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_FROM_CHE_NEW_WA)))
                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ControlField.CSW_TO_CHE_NEW_WA)))
            );

    // Among incomplete swaps, ascending gkey returns the earliest created. More than one is logged
    // as an error but not rejected.
    DomainQuery activeCheSwapForWiDq = QueryUtils.createDomainQuery(CheSwap.class.getSimpleName())
            .addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET))
            .addDqPredicate(PredicateFactoryBase.subQueryExists(wiSubQuery))
            .addDqOrdering(Ordering.asc(ControlField.CSW_GKEY));

    List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(activeCheSwapForWiDq);
    CheSwap result = swaps.isEmpty() ? null : swaps.get(0);

    if (swaps.size() > 1) {
      LOGGER.error("More than one active CheSwap found for WI gkey=" + inWiGkey + ", returning the earliest one.");
    }

    LOGGER.debug("findActiveSwapForItvWi() is returning " + result + " for WI gkey " + inWiGkey);
    return result;
  }

  @Override
  @Nullable
  public CheSwap findActiveSwapForFromOrToChe(Long inCheGkey) {
    // Matches a swap in which the CHE is either the from-CHE or the to-CHE. The earliest
    // incomplete swap is returned.
    DomainQuery activeCheSwapForCheDq = QueryUtils.createDomainQuery(CheSwap.class.getSimpleName())
            .addDqPredicate(PredicateFactoryBase.disjunction()
                    .add(PredicateFactory.eq(ControlField.CSW_FROM_CHE, inCheGkey))
                    .add(PredicateFactory.eq(ControlField.CSW_TO_CHE, inCheGkey))
            )
            .addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET))
            .addDqOrdering(Ordering.asc(ControlField.CSW_GKEY));

    List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(activeCheSwapForCheDq);
    CheSwap result = swaps.isEmpty() ? null : swaps.get(0);

    if (swaps.size() > 1) {
      LOGGER.error("More than one active CheSwap found for from/to CHE with gkey=" + inCheGkey + ", returning the earliest one.");
    }

    LOGGER.debug("findActiveSwapForFromOrToChe() is returning " + result + " for CHE gkey " + inCheGkey);

    return result;
  }

  @Override
  @Nullable
  public CheSwap findActiveSwapForRelatedChe(Long inRelatedCheGkey) {
    // Same earliest-incomplete rule, keyed on the swap's related CHE.
    DomainQuery activeCheSwapForRelCheDq = QueryUtils.createDomainQuery(CheSwap.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ControlField.CSW_RELATED_CHE, inRelatedCheGkey))
            .addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET))
            .addDqOrdering(Ordering.asc(ControlField.CSW_GKEY));

    List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(activeCheSwapForRelCheDq);
    CheSwap result = swaps.isEmpty() ? null : swaps.get(0);

    if (swaps.size() > 1) {
      LOGGER.error("More than one active CheSwap found for related CHE with gkey=" + inRelatedCheGkey + ", returning the earliest one.");
    }

    LOGGER.debug("findActiveSwapForRelatedChe() is returning " + result + " for CHE gkey " + inRelatedCheGkey);
    return result;
  }

  /**
   * Keys each A4 point of work in the pool by its CHE id. If two rows share a CHE id, the later
   * row replaces the earlier one in the map.
   */
  @Override
  @NotNull
  public Map<Long, ValueHolder> findPows(@NotNull Serializable inChePoolGkey) {
    DomainQuery powQuery = getPowQuery(inChePoolGkey);
    QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(powQuery);
    Map<Long, ValueHolder> pows = new HashMap<>(qr.getTotalResultCount());
    for (int i = 0; i < qr.getTotalResultCount(); i++) {
      ValueHolder vh = qr.getValueHolder(i);
      pows.put((Long) vh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID), vh);
    }

    return pows;

  }

  /**
   * Projects only the rail flag and CHE id, enough for findPows' value holders, for A4 points of
   * work owned by the pool.
   */
  protected DomainQuery getPowQuery(Serializable inChePoolKey) {
    DomainQuery dq = QueryUtils.createDomainQuery(PointOfWork.class.getSimpleName()).
                addDqField(ArgoField.POINTOFWORK_IS_RAIL_POW).
                addDqField(ArgoField.POINTOFWORK_CHE_ID);
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolKey));
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, PowDispatchModeEnum.A4 ));
    return dq;
  }


  @Override
  @NotNull
  public Serializable[] findRmgCheGkeys(@NotNull Collection<Long> inPowGkeys) {
    // An empty collection returns an empty array, so no IN predicate is built from an empty
    // collection.
    if (inPowGkeys.isEmpty()) {
      return new Serializable[0];
    }

    // select active RMG with specified PWGs
    DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
            .addDqField(ArgoField.CHE_SHORT_NAME)
            .addDqField(ArgoField.CHE_POINT_OF_WORK)
            .addDqPredicate(PredicateFactory.in(ArgoField.CHE_POINT_OF_WORK, inPowGkeys))
            .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.RMG));

    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    return (Serializable[]) Roastery.getHibernateApi().findPrimaryKeysByDomainQuery(dq);
  }

  @Override
  @NotNull
  public Serializable[] findQcCheGkeys(@NotNull Collection<Long> inCheIds) {

    // Same empty-input shortcut as findRmgCheGkeys. Here the input is CHE ids and the kind is QC.
    if (inCheIds.isEmpty()) {
      return new Serializable[0];
    }

    // select active QC with specified IDs
    DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
            .addDqField(ArgoField.CHE_SHORT_NAME)
            .addDqPredicate(PredicateFactory.in(ArgoField.CHE_ID, inCheIds))
            .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.QC));

    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

    return (Serializable[]) Roastery.getHibernateApi().findPrimaryKeysByDomainQuery(dq);
  }

  @Override
  @Nullable
  public CheSwap findActiveSwapForFromOrToNewWa(Long inWaGkey) {
    // Matches swaps whose new from-CHE WA or new to-CHE WA is this WA. The old WA references are
    // not checked here.
    DomainQuery activeCheSwapForNewWaDq = QueryUtils.createDomainQuery(CheSwap.class.getSimpleName())
            .addDqPredicate(PredicateFactoryBase.disjunction()
                    .add(PredicateFactory.eq(ControlField.CSW_FROM_CHE_NEW_WA, inWaGkey))
                    .add(PredicateFactory.eq(ControlField.CSW_TO_CHE_NEW_WA, inWaGkey))
            )
            .addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET))
            .addDqOrdering(Ordering.asc(ControlField.CSW_GKEY));

    List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(activeCheSwapForNewWaDq);
    CheSwap result = swaps.isEmpty() ? null : swaps.get(0);

    if (swaps.size() > 1) {
      LOGGER.error("More than one active CheSwap found for from/to WA with gkey=" + inWaGkey + ", returning the earliest one.");
    }

    LOGGER.debug("findActiveSwapForFromOrToNewWa() is returning " + result + " for WA gkey " + inWaGkey);

    return result;
  }

  @Override
  @Nullable
  public CheSwap findLastCheSwapForRelatedWi(Long inRelatedWiGkey) {
    // Considers swaps in any status and takes the highest gkey as the last swap for the WI.
    DomainQuery cheSwapForRelWiDq = QueryUtils.createDomainQuery(CheSwap.class.getSimpleName())
            .addDqPredicate(PredicateFactory.eq(ControlField.CSW_RELATED_WI_GKEY, inRelatedWiGkey))
            .addDqOrdering(Ordering.desc(ControlField.CSW_GKEY))
            .setDqMaxResults(1);

    List<CheSwap> swaps = HibernateApi.getInstance().findEntitiesByDomainQuery(cheSwapForRelWiDq);
    CheSwap result = swaps.isEmpty() ? null : swaps.get(0);

    LOGGER.debug("findLastCheSwapForRelatedWi() is returning " + result + " for WI gkey " + inRelatedWiGkey);
    return result;
  }

  /**
   * ITVs are matched through the move-history carry CHE index and other CHEs through the WI's CHE
   * index, always against the CHE id in CARRY_UNDERWAY. Ordering by ITV dispatch order keeps twin
   * WIs next to each other.
   */
  private static DomainQuery getWisCarriedByItvOrCheDq(@NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum) {
    MetafieldId cheMetafieldId = null;
    if (Che.isItv(inCheKindEnum)) {
      cheMetafieldId = MovesField.MVHS_CARRY_CHE_INDEX;
    } else {
      cheMetafieldId = MovesField.WI_CHE_INDEX;
    }

    return QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
        .addDqPredicate(PredicateFactory.eq(cheMetafieldId, inCheId))
        .addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER)) // needed to find twins
        .addDqOrdering(Ordering.asc(MovesField.WI_GKEY));
  }

  /**
   * Collects the Long value of each non-SINGLE job execution order in enum-list order, skipping
   * nulls and repeats. The resulting list is the IN filter that
   * findMostRecentTwinPairDispatchedToItvOrChe uses to keep only twin WIs.
   */
  private static List<Long> getTwinDispatchOrderList() {
    final List<Long> result = new ArrayList<>();
    for (Object item : JobExecutionOrderEnum.getEnumList())
      if (!JobExecutionOrderEnum.SINGLE.equals(item)) {
        Long value = ((JobExecutionOrderEnum) item).convertTo();
        if (value != null && !result.contains(value)) {
          result.add(value);
        }
      }
    return result;
  }

  /**
   * Unlike CARRY_INCOMPLETE_MOVE_STAGE_LIST, this set includes NONE, so WIs without a stage yet
   * count as active.
   */
  private static final Set<WiMoveStageEnum> ITV_ACTIVE_MOVE_STAGES = new HashSet<WiMoveStageEnum>(Arrays.asList(WiMoveStageEnum.NONE,
      WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY));

  /**
   * Computed once when the class is initialised.
   */
  private static List<Long> TWIN_DISPATCH_ORDER_VALUE_LIST = getTwinDispatchOrderList();

  /**
   * The stages in which a carry is not yet finished. isAGVMoveIncomplete uses this list.
   */
  private static Collection<WiMoveStageEnum> CARRY_INCOMPLETE_MOVE_STAGE_LIST = Arrays.asList(
      WiMoveStageEnum.PLANNED,
      WiMoveStageEnum.FETCH_UNDERWAY,
      WiMoveStageEnum.CARRY_READY,
      WiMoveStageEnum.CARRY_UNDERWAY);

  /**
   * The stages before the container is picked up, used by the unladen-WI finders.
   */
  private static Collection<WiMoveStageEnum> CARRY_UNLADEN_MOVE_STAGE_LIST = Arrays.asList(WiMoveStageEnum.PLANNED,
      WiMoveStageEnum.FETCH_UNDERWAY,
      WiMoveStageEnum.CARRY_READY);
  /**
   * The DI statuses that count as active for findActiveDriveInstructions.
   */
  private static Collection<DriveInstructionStatusEnum> ACTIVE_DI_STATUS_LIST = Arrays.asList(
      DriveInstructionStatusEnum.NONE,
      DriveInstructionStatusEnum.PLANNED,
      DriveInstructionStatusEnum.UNDERWAY);


  private static final Logger LOGGER = Logger.getLogger(ControlFinderPea.class);

  /**
   * The three placeholders take, in order, the predecessor kind (logical or physical), the WI
   * description, and one of the reason strings below.
   */
  private static final String NULL_S_PREDECESSOR_RETURNED_FOR_S_BECAUSE_S = "null %s predecessor returned for(%s) because(%s)";

  private static final String NOT_A_LOAD_WI = "not a load WI";
  private static final String PHYSICAL = "physical";
  private static final String LOGICAL = "logical";
  private static final String MOVE_IS_COMPLETE = "move is complete";
  private static final String TIER_IS_0 = "tier==0";
  private static final String HAS_NO_WQ = "has no WQ";
  private static final String HAS_NO_BIN = "has no bin";
  private static final String HAS_NO_BIN_GKEY = "has no bin gkey";
  private static final String HAS_NO_LOC_GKEY = "has no loc gkey";
  private static final String HAS_NO_TIER = "has no tier";
  private static final String HAS_NO_POSITION = "has no position";
}
