/*
 * Answers the rail auto-stow data requests from the database, using Hibernate domain queries and
 * entity hydration. Each unit-facility-visit positionable is built from the visit's value object,
 * read with the shared field list, and from its last known slot. populateUfvPositionables loads a
 * batch of these into the inherited map with one query; getUfvPositionable reads that map first
 * and falls back to one database load per miss. The stack, section, block and blocked-stack
 * lookups all begin with getYardStack, which returns null unless the gKey names a yard stack, and
 * then walk to the parent section or the owning block. Most lookups log a missing entity and
 * return null, an empty list or false.
 */
package com.talbero.control.business.ras.access;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.SavedValuePositionable;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data accessor used for interacting db with the RailAutoStowVAO model
 */
public class RailAutoStowDbDataAccessor extends AbstractRailAutoStowDataAccessor {

  /**
   * Populates all passed UFVs as IPositionable to limit db round trips for getting UFVs
   * The list of UFVs should include all UFVs from the relevant car visits, all UFVs being
   * handled by the planner and all UFVs blocking the pullout path if applicable
   */
  @Override
  public void populateUfvPositionables(@NotNull List<Long> inUfvGKeys) {
    // One query with an IN predicate covers every given gKey. A gKey that matches no visit gets no
    // map entry, so getUfvPositionable later loads it from the database on its own.
    DomainQuery ufvQuery = QueryUtils.createDomainQuery("UnitFacilityVisit").addDqPredicate(PredicateFactory.in(InventoryField.UFV_GKEY, inUfvGKeys));
    List<UnitFacilityVisit> ufvResult = HibernateApi.getInstance().findEntitiesByDomainQuery(ufvQuery);
    //Map each ufv to a positionable based on its last known position
    ufvResult.stream().forEach(ufv -> {
      // Reads the fields named in UFV_META_FIELD_LIST into a value object, which the positionable
      // keeps alongside the last known slot.
      final ValueObject vao = ufv.getValueObject(UFV_META_FIELD_LIST);
      // Entries are keyed by the visit's primary key, so a later populate call with the same gKey
      // replaces the earlier positionable. Nothing in these classes clears the map, so entries
      // persist for the life of the accessor.
      SavedValuePositionable positionable = new SavedValuePositionable(IPositionable.PositionType.UNIT_FACILITY_VISIT, ufv.getPrimaryKey(), ufv.getUfvLastKnownPosition().getPosSlot(), vao);
      ((Map) _ufvPositionablesMap).put(ufv.getPrimaryKey(), positionable);
    });
  }


  /**
   * Returns the batched positionable when one is present, holding the values read at populate
   * time. Otherwise it hydrates the visit and builds a positionable in the same way as
   * populateUfvPositionables, but does not add it to the map, so each repeated miss goes back to
   * the database.
   */
  @Override
  @Nullable
  public IPositionable getUfvPositionable(@NotNull Long inUfvGKey) {
    if (_ufvPositionablesMap.containsKey(inUfvGKey)) {
      return _ufvPositionablesMap.get(inUfvGKey);
    }

    //Use the db to get the ufv as a fall back in case a ufv positionable was not found in the map
    final UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
    if(ufv==null){
      LOGGER.error("getUfvPositionable ufv is null for gKey " + inUfvGKey);
      return null;
    }
    final ValueObject vao = ufv.getValueObject(UFV_META_FIELD_LIST);

    SavedValuePositionable positionable = new SavedValuePositionable(IPositionable.PositionType.UNIT_FACILITY_VISIT, ufv.getPrimaryKey(), ufv.getUfvLastKnownPosition().getPosSlot(), vao);

    return positionable;
  }


  @Override
  @Nullable
  public TrainVisitDetails findRasTrainVisit(@NotNull Long inTrainVisitGKey) {
    // Gives the same result as getRasTrainVisit, except that a missing visit is logged as an
    // error.
    final TrainVisitDetails tv =TrainVisitDetails.hydrate(inTrainVisitGKey);
    if (tv == null) {
      LOGGER.error(String.format("Could not find train visit details for gKey %s ", inTrainVisitGKey));
      return null;
    }

    return tv;
  }



  /**
   * Returns (row, column), where row is the parent section's row index and column is the stack's
   * column index. For example, a stack at column 3 in a section at row 7 yields (7, 3). Returns
   * null when the gKey is not a yard stack, or when downcasting the stack's parent bin to a
   * section yields null.
   */
  @Override
  @Nullable
  public Tuple<Integer, Integer> getStackRowColumn(@NotNull Long inStackGKey) {
    final YardStack stack = getYardStack(inStackGKey);
    if (stack == null) {
      LOGGER.warn("getStackRowColumn: stack is null for stack gKey " + inStackGKey+". The bin for gKey is not a yard stack");
      return null;
    }
    final YardSection section = YardSection.downcast(stack.getAbnParentBin());
    if (section == null) {
      LOGGER.error("getStackRowColumn: parent section == null, " + inStackGKey);
      return null;
    }
    return Tuple.create(section.getAsnRowIndex().intValue(), stack.getAstColIndex().intValue());
  }

  @Override
  @Nullable
  public YardStack getYardStack(@NotNull Long inStackGKey) {
    // Delegates to the base helper, which loads the bin by gKey and returns null unless it is a
    // YardStack.
    return getAbstractBinSubType(inStackGKey, YardStack.class);
  }

  @Override
  @Nullable
  public YardSection getYardSection(@NotNull Long inBinGKey) {
    final YardStack stack = getYardStack(inBinGKey);
    if (stack == null) {
      LOGGER.warn("getYardSection: stack is null for stack gKey " + inBinGKey+". The bin for gKey is not a yard stack");
      return null;
    }
    final YardSection section = YardSection.downcast(stack.getAbnParentBin());
    if (section == null) {
      LOGGER.error("getYardSection: parent section == null, " + inBinGKey);
      return null;
    }
    return section;
  }

  @Override
  @Nullable
  public StackBlock getStackBlock(@NotNull Long inBinGKey) {
    final YardStack stack = getYardStack(inBinGKey);
    if (stack == null) {
      LOGGER.warn("getStackBlock: stack is null for stack gKey " + inBinGKey+". The bin for gKey is not a yard stack");
      return null;
    }
    // Returns the block that owns the stack.
    return stack.getOwningBlock();
  }

  @Override
  @Nullable
  public RailcarVisit getRailCarVisit(@NotNull Long inRcarGKey) {
    final RailcarVisit rcv = RailcarVisit.hydrate(inRcarGKey);
    if (rcv == null) {
      LOGGER.error(String.format("Could not find a valid Railcar visit for gKey %s ", inRcarGKey));
      return null;
    }
    return rcv;
  }

  /**
   * Resolves the track from the bin of the railcar visit's current position. Each failing step
   * logs a warning and returns null: no visit, no position or position bin, or a bin that is not a
   * rail track.
   */
  @Nullable
  @Override
  public RailTrack getRailTrackForRCarVisit(@NotNull Serializable inRCarVisitGKey) {
    final RailcarVisit railcarVisit = RailcarVisit.hydrate(inRCarVisitGKey);
    if (railcarVisit == null) {
      LOGGER.warn("Could not find a valid rail car visit for  " + inRCarVisitGKey);
      return null;
    }

    LocPosition railTrackPos = railcarVisit.getRcarvPosition();
    if (railTrackPos == null
            || railTrackPos.getPosBin() == null) {
      LOGGER.warn(railcarVisit.toString() + " has invalid position " + railTrackPos);
      return null;
    }


    AbstractBin railTrackBin = railTrackPos.getPosBin();
    if ((railTrackBin == null) || !AbstractBin.isBinInstanceOf(railTrackBin, RailTrack.class)) {
      LOGGER.warn(railTrackBin + " of " + railcarVisit + " is not a rail track");
      return null;
    }

    // Loads the entity again by the bin's primary key, with RailTrack as the requested class,
    // rather than casting the AbstractBin already in hand.
    return (RailTrack) HibernateApi.getInstance().get(RailTrack.class, railTrackBin.getPrimaryKey());
  }

  @Nullable
  @Override
  public RailTrack getRailTrack(@NotNull Serializable inRailTrackGKey) {
    return  (RailTrack) HibernateApi.getInstance().get(RailTrack.class, inRailTrackGKey);
  }

  @Nullable
  @Override
  public TrainVisitDetails getRasTrainVisit(@NotNull Serializable inTvGKey) {
    return TrainVisitDetails.hydrate(inTvGKey);
  }

  @NotNull
  @Override
  public List<RailcarVisit> getRailCarVisitsOnTrack(@NotNull String inRailTrackName, @NotNull Serializable inTvGKey) {
    // findRailcarsOnTrack matches by track name only. The loop below keeps just the visits whose
    // outbound train visit has a primary key equal to inTvGKey.
    final Collection<RailcarVisit> rcvCollection = RailcarVisit.findRailcarsOnTrack(inRailTrackName);
    if (rcvCollection.isEmpty()) {
      LOGGER.info("No rail cars found on the rail track: "+ inRailTrackName);
      // Returns an immutable empty list here but a new ArrayList below, so callers cannot rely on
      // being able to add to the result.
      return Collections.emptyList();
    }
    List<RailcarVisit> rCarList = new ArrayList<>();
    for (RailcarVisit railcarVisit : rcvCollection) {
      TrainVisitDetails outboundTv = railcarVisit.getRcarvTrainVisitOutbound();
      if (outboundTv == null) {
        LOGGER.info("Skipping: " + railcarVisit.getRcarvRailcar() + " does not have valid outbound trainvisit");
        continue;
      }
      // The comparison uses equals on the caller's key, so inTvGKey must have the same type as the
      // primary key, for example a Long, to match.
      if (!(inTvGKey.equals(outboundTv.getPrimaryKey()))) {
        LOGGER.info("Skipping: " + railcarVisit.getRcarvRailcar() + " have different outbound trainvisit " + outboundTv.getCvdCv());
        continue;
      }
      rCarList.add(railcarVisit);
    }
    return rCarList;
  }

  /**
   * Maps each occupied slot name on the railcar visit to the gKey of the unit in that slot. A unit
   * counts when it sits at a railcar location whose gKey is this visit, is neither departed nor
   * retired, and has no incomplete rail-discharge work instruction. A 40-foot unit is entered
   * under both its own slot and its paired slot, so two keys map to the same gKey.
   */
  @Override
  public Map<String, Long> getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(long inRcarvGkey) {
    Object[] states = new Object[]{UfvTransitStateEnum.S70_DEPARTED, UfvTransitStateEnum.S99_RETIRED};
    final DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit")
            .addDqField(UnitField.UFV_GKEY)
            .addDqField(UnitField.UFV_POS_SLOT)
            .addDqField(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH)
            .addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_LOC_TYPE, LocTypeEnum.RAILCAR))
            .addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_LOC_GKEY, inRcarvGkey))
            .addDqPredicate(PredicateFactory.not(PredicateFactory.in(InventoryField.UFV_TRANSIT_STATE, states)));
    QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
    Map<String, Long> ufvSlots = new HashMap<>();
    RailcarVisit rcv = RailcarVisit.hydrate(inRcarvGkey);
    // The visit is hydrated to read its railcar's maximum number of 20-foot units per platform,
    // which getPairedSlot uses to find the partner slot.
    long max20sPerPlatform = rcv.getRcarvRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform();

    for (int i = 0; i < qr.getTotalResultCount(); i++) {
      String slot = (String) qr.getValue(i, UnitField.UFV_POS_SLOT);
      Long ufvGkey = (Long) qr.getValue(i, UnitField.UFV_GKEY);
      // isDischWiExist runs one extra query per row, so units that still have an open discharge
      // from the car are left out of the map.
      if (ufvGkey != null && !isDischWiExist(ufvGkey)) {
        // A later row with the same slot overwrites the gKey of an earlier one.
        ufvSlots.put(slot, ufvGkey);
        EquipBasicLengthEnum unitLength = (EquipBasicLengthEnum) qr.getValue(i, UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
        // a 40' unit also occupies the paired slot on the platform
        if (EquipBasicLengthEnum.BASIC40.equals(unitLength) && slot != null) {
          String pairedSlot = RailAutoStowUtils.getPairedSlot(slot, max20sPerPlatform);
          // A slot shorter than three characters is only logged; the paired slot computed above is
          // still stored.
          if (slot.length() < 3) {
            LOGGER.warn(" pos slot < 3 characters: " + slot);
          }
          ufvSlots.put(pairedSlot, ufvGkey);
        }
      }
    }

    return ufvSlots;
  }

  /**
   * Matches the owner service and both hubs by primary key, with hub A and hub B in the order
   * given, and applies the show-active filter. When several restrictions match, the first in the
   * query's result order is returned; when none match, the result is null.
   */
  @Override
  public RouteRestriction getRouteRestriction(@NotNull CarrierService inCarrierService, @NotNull RoutingPoint inHubA, @NotNull RoutingPoint inHubB) {
    DomainQuery dq = QueryUtils.createDomainQuery("RouteRestriction")
            .addDqPredicate(PredicateFactory.eq(RailField.ROUTRES_OWNER_SERVICE, inCarrierService.getPrimaryKey()))
            .addDqPredicate(PredicateFactory.eq(RailField.ROUTRES_HUB_A, inHubA.getPrimaryKey()))
            .addDqPredicate(PredicateFactory.eq(RailField.ROUTRES_HUB_B, inHubB.getPrimaryKey()));

    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    List<RouteRestriction> dqList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    if (dqList != null && dqList.size() >= 1) {
      return dqList.get(0);
    }
    return null;
  }

  @Override
  public RailTrack getRailTrackForTrackName(@NotNull String inTrackName) {
    // Looks up the rail track whose bin name equals the given name, with the show-active filter,
    // through the unique-entity query.
    DomainQuery dq = QueryUtils.createDomainQuery("RailTrack")
            .addDqPredicate(PredicateFactory.eq(BinField.ABN_NAME, inTrackName));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    return (RailTrack) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  @Override
  @Nullable
  public Boolean isTempBlockedStack(@NotNull Long inBinGKey) {
    final YardStack stack = getYardStack(inBinGKey);
    if (stack == null) {
      LOGGER.warn("getYardSection: stack is null for stack gKey " + inBinGKey+". The bin for gKey is not a yard stack");
      // A gKey that is not a yard stack is treated as not blocked.
      return false;
    }
    // The stack counts as temporarily blocked when the impediment status derived from its status
    // characters is 'X'.
    return ('X' == StackStatusUtils.getImpedimentStatus(stack.getStackStatusChars()));
  }

  /**
   * Returns true when the visit has at least one work instruction of move kind RailDisch whose
   * stage is anything other than COMPLETE.
   */
  private static boolean isDischWiExist(@NotNull Long inUfvGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, inUfvGkey))
            .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.RailDisch));
    return HibernateApi.getInstance().existsByDomainQuery(dq);
  }

  private static final Logger LOGGER = Logger.getLogger(RailAutoStowDbDataAccessor.class);
}
