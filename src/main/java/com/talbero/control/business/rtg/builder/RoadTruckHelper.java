/*
 * Brings the persisted truck visit, transaction, unit facility visit and work instruction entities
 * into line with where an RTG model's truck is said to be. finishSetup is the only entry point. It
 * picks steps from the truck's dispatch and arrival stage and runs each one through its own
 * PersistenceTemplate call. Every step except the last looks only at the truck's moves, or the
 * truck's position, that belong to this builder's model. The zone steps reuse the bin gkey that
 * the arrival step writes onto the truck's coordinate, so their order matters.
 */
package com.talbero.control.business.rtg.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.persistence.HiberCache;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Help with Road/Truck concerns for an <code>ITruck</code>.
 * <p>
 * The Truck Entity objects are updated here to be consistent with the IRtgMove notions of where a truck appears in the yard.
 * The arrival stage of the truck decides which positions of the TruckVisitDetails, UFVs and WIs are updated.
 */
public class RoadTruckHelper implements N4Resolver {
  private static final Logger LOGGER = Logger.getLogger(RoadTruckHelper.class);

  final RtgModelBuilder _model;
  final ITruck _roadTruck;
  final UserContext _userContext;

  /**
   * Truck and user context must be non-null, or construction fails with NullPointerException. The
   * model is stored unchecked but is read by every step except sequence-number clearing.
   */
  RoadTruckHelper(ITruck inTruck, RtgModelBuilder inModel, UserContext inUserContext) {
    _roadTruck = Preconditions.checkNotNull(inTruck);
    _model = inModel;
    _userContext = Preconditions.checkNotNull(inUserContext);
  }

  /**
   * Establish model object state for dispatched and arrived trucks with yard position etc., then clear the
   * transaction sequence numbers.
   */
  protected void finishSetup() {
    // The steps run in the order written: ingate, transfer-zone or transfer-point arrival, then
    // sequence clearing. Each step gets a separate PersistenceTemplate invocation.
    if (_roadTruck.isTruckDispatched()) {
      new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::completeIngate);
    }
    if (_roadTruck.isTruckArrivalStageInTz()) {
      // The audit alias for TruckVisitDetails is swapped only for the three transfer-zone steps.
      // The finally block restores "tvdtls" even when a step throws, so the later steps run with
      // the usual alias.
      HiberCache.setEntityAliasUsedForAuditFields(TruckVisitDetails.class, "xxx");
      try {
        new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::makeTruckArrivedInExchangeArea);
        // Must follow the arrival step, because it reads the bin gkey that
        // makeTruckArrivedInExchangeArea sets on the truck's coordinate.
        new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::placeUfvInTransferZoneWithTruck);
        new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::updateWiWithTruckPos);
      } finally {
        HiberCache.setEntityAliasUsedForAuditFields(TruckVisitDetails.class, "tvdtls");
      }
    }
    if (_roadTruck.isTruckArrivalStageAtTp()) {
      new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::makeTruckArrivedInExchangeLane);
      new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::placeUfvInTransferPointWithTruck);
      new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::updateWiWithTruckPos);
    }
    // Runs for every truck, whatever its dispatch or arrival stage.
    new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(this::clearTransactionSequenceNumbers);
  }

  /**
   * For each of the truck's moves in this model, it follows carry WI gkey to WorkInstruction to
   * TruckTransaction to TruckVisitDetails. A missing carry WI gkey, WI or transaction fails with
   * NullPointerException. The ingate stage is submitted only while the visit's next stage is
   * "ingate"; otherwise it only logs, so a second call does not resubmit the stage.
   */
  private void completeIngate() throws Exception {
    for (IRtgMove move : Iterables.filter(_roadTruck.getTruckMoves(), truckMove -> isMoveInThisModel(truckMove))) {
      final Long wiGkey = Preconditions.checkNotNull(move.getCarryWiGkey());
      final WorkInstruction wi = Preconditions.checkNotNull(getEntity(WorkInstruction.class, wiGkey));
      final TruckTransaction truckTransaction = Preconditions.checkNotNull(
          getEntity(TruckTransaction.class, wi.getWiTranGkey()));
      final TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
      if ("ingate".equals(truckVisitDetails.getTvdtlsNextStageId())) {
        RoadTestUtils.submitStageDone(truckVisitDetails, truckTransaction, "ingate");
        LOGGER.debug("completeIngate for " + wi.describeWi() + ' ' + toString(truckTransaction) + ' ' + toString(truckVisitDetails));
      } else {
        LOGGER.debug("Already completeIngate for " + wi.describeWi() + ' ' + toString(truckTransaction) + ' ' + toString(truckVisitDetails));
      }
    }
  }

  /**
   * Uses contains on the model's move collection, so moves the truck carries for another model are
   * skipped.
   */
  private boolean isMoveInThisModel(IRtgMove inMove) {
    return _model.getMoves().contains(inMove);
  }

  /**
   * Utility method creating the appropriate Entity change for a truck that has arrived to be pickup at a TZ
   * position.
   */
  private void makeTruckArrivedInExchangeArea() {
    // Nothing changes when the truck's coordinate lies outside the model's RTG lane.
    if (isTruckLocationInThisModel()) {
      ContextHelper.setThreadSuppressNotices(true);
      ICoordinate truckPosition = _roadTruck.getTruckPosition();
      IBlock block = _model.findBlockContaining(truckPosition);
      // The block bin is used as the truck's bin
      truckPosition.setBinGkey(block.getBlockGkey());
      // The block gkey just stored on the coordinate is what placeUfvInTransferZoneWithTruck and
      // updateWiWithTruckPos later read back through getBinGkey.
      StackBlock stackBlock = getEntity(StackBlock.class, block.getBlockGkey());
      // A block-level yard position with an empty slot name, 20-foot basic length and no tier.
      LocPosition tzPosition = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(), stackBlock, "", EquipBasicLengthEnum.BASIC20, null);
      // The visit gkey comes from the resource that RtgModelWriter stored on the truck under
      // TRUCK_VISIT_DETAILS_GKEY.
      TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, (Serializable) _roadTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
      truckVisitDetails.setTvdtlsPosition(tzPosition);
      // The transfer-zone arrival time becomes the visit's changed time and must be non-null.
      truckVisitDetails.setTvdtlsChanged(Preconditions.checkNotNull(_roadTruck.getTruckTzArrivalTime()));
      LOGGER.debug("makeTruckArrivedInExchangeArea " + tzPosition);
    }
  }

  /**
   * Utility method creating the appropriate Entity change for a truck that has arrived to be pickup at a TP
   */
  private void makeTruckArrivedInExchangeLane() {
    if (isTruckLocationInThisModel()) {
      ContextHelper.setThreadSuppressNotices(true);
      final TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, (Serializable) _roadTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
      // Unlike the transfer-zone case, the position is derived from the coordinate itself, so its
      // bin stays the lane's own bin.
      final LocPosition tzPosition = RtgTestUtils.getYardPositionForCoordinate(_roadTruck.getTruckPosition(), EquipBasicLengthEnum.BASIC20);
      truckVisitDetails.setTvdtlsPosition(tzPosition);
      // The exchange lane is looked up by the position's bin name, so that name must match an
      // ExchangeLane id.
      final ExchangeLane exchangeLane = ExchangeLane.findById(tzPosition.getPosBin().getAbnName());
      truckVisitDetails.setTvdtlsExchangeLane(exchangeLane);
      exchangeLane.setLaneInLaneTime(_roadTruck.getTruckTpArrivalTime());
      exchangeLane.setLaneCarrierVisit(truckVisitDetails.getCvdCv());
      LOGGER.debug("makeTruckArrivedInExchangeLane " + exchangeLane);
    }
  }

  private boolean isTruckLocationInThisModel() {
    return _model.getRtgLane().containsRange(_roadTruck.getTruckPosition());
  }

  /**
   * Only moves in this model with TRANSFER_IN purpose are handled. The unit's last known position
   * becomes the stack block whose gkey the arrival step placed on the truck's coordinate.
   */
  private void placeUfvInTransferZoneWithTruck() {
    for (IRtgMove move : Iterables.filter(_roadTruck.getTruckMoves(), truckMove -> isMoveInThisModel(truckMove))) {
      if (!WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose())) {
        continue;
      }
      StackBlock stackBlock = getEntity(StackBlock.class, _roadTruck.getTruckPosition().getBinGkey());
      LocPosition tzPosition = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(), stackBlock, "", EquipBasicLengthEnum.BASIC20, null);
      UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
      ufv.updateLastKnownPosition(tzPosition, TimeUtils.getCurrentTime());
    }
  }

  private void placeUfvInTransferPointWithTruck() {
    for (IRtgMove move : Iterables.filter(_roadTruck.getTruckMoves(), truckMove -> isMoveInThisModel(truckMove))) {
      // The position is built fresh for each move, so the slot set below never carries over from
      // one move to the next.
      LocPosition tzPosition = RtgTestUtils.getYardPositionForCoordinate(_roadTruck.getTruckPosition(), EquipBasicLengthEnum.BASIC20);
      if (!WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose())) {
        continue;
      }
      UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
      LocPosition prevPosition = ufv.getUfvLastKnownPosition();
      // The slot on carriage is copied from the unit's previous position, so the unit keeps its
      // place on the truck. The unit must already have a last known position.
      tzPosition.setPosSlotOnCarriage(prevPosition.getPosSlotOnCarriage());
      ufv.updateLastKnownPosition(tzPosition, TimeUtils.getCurrentTime());
    }
  }

  private void updateWiWithTruckPos() {
    // Selects TRANSFER_OUT moves in this model whose ROAD_TRUCK_EXCHANGE_LANE value is a range
    // that the truck's position contains. Collecting into a set means each move is updated once.
    final Set<IRtgMove> movesAtPos = _roadTruck
        .getTruckMoves().stream()
        .filter(this::isMoveInThisModel)
        .filter(m -> WaMovePurposeEnum.TRANSFER_OUT.equals(m.getWaMovePurpose()))
        .filter(m -> _roadTruck.getTruckPosition().contains((IBlockRange) m.getValue(RtgModelWriter.ROAD_TRUCK_EXCHANGE_LANE)))
        .collect(Collectors.toSet());
    for (IRtgMove move : movesAtPos) {
      // The bin is loaded as AbstractBin, so it resolves whether the earlier step left a block
      // gkey (transfer zone) or a lane bin gkey (transfer point) on the coordinate.
      final AbstractBin truckBin = getEntity(AbstractBin.class, _roadTruck.getTruckPosition().getBinGkey());
      LocPosition truckPos = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(), truckBin, "", EquipBasicLengthEnum.BASIC20, randomTierMaybeNull());
      WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
      liftWi.updateWiPosition(truckPos);
    }
  }

  /**
   * A new Random on each call returns null or 1 with about even odds. Lift positions therefore
   * vary from run to run between having no tier and having tier 1.
   */
  private static Long randomTierMaybeNull() {
    Random rnd = new Random();
    if (rnd.nextBoolean()) {
      return null;
    }
    return 1L;
  }

  /**
   * Clears the sequence number of each truck transaction recorded on the truck's moves.
   */
  private void clearTransactionSequenceNumbers() {
    // Unlike the other steps, this walks every move of the truck without the model filter. Moves
    // without a TRUCK_TRANSACTION_GKEY entry are skipped.
    for (IRtgMove m : _roadTruck.getTruckMoves()) {
      if (m.containsKey(RtgModelWriter.TRUCK_TRANSACTION_GKEY)) {
        TruckTransaction transaction = getEntity(TruckTransaction.class, (Serializable) m.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
        transaction.setTranSeqNbr(null);
      }
    }
  }

  /**
   * Single use description format for the Entity objects.
   */
  public static String toString(TruckVisitDetails inDetails) {
    // Compact single-line form used in completeIngate's debug logging.
    return "TruckVisitDetails:" + inDetails.getCvdGkey() +
           "[truckId=" + inDetails.getTvdtlsTruck() +
           ", exchangeLane=" + inDetails.getTvdtlsExchangeLane() +
           ", nextStage=" + inDetails.getTvdtlsNextStageId() +
           ']';
  }

  public static String toString(TruckTransaction inTransaction) {
    return "TruckTransaction:" + inTransaction.getTranGkey() +
           "[stage=" + inTransaction.getTranStageId() +
           ", nextStage=" + inTransaction.getTranNextStageId() +
           ']';
  }

}
