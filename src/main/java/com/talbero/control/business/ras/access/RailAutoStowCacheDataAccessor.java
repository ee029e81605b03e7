/*
 * Answers the rail auto-stow data requests from the yard cache rather than from the database. Only
 * the unit-facility-visit positionable lookup reads data: it builds a (position type, gKey) tuple
 * and queries the live positionable cache that the helper returns for the shared user context and
 * yard gKey. Those three inherited fields must therefore be set through the base class setters
 * before that lookup is called. The other lookups return null, or false for the blocked-stack
 * check, and populating positionables leaves the inherited map untouched.
 */
package com.talbero.control.business.ras.access;

import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.portal.cache.IRailcarCache;
import com.talbero.argo.portal.cache.IRailcarVisitCache;
import com.talbero.argo.portal.cache.ITrainVisitCache;
import com.talbero.framework.portal.Tuple;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.cache.ICheCache;
import com.talbero.yard.cache.LivePositionable;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data accessor used for interacting cache with the RailAutoStowVAO model
 *
 */
public class RailAutoStowCacheDataAccessor extends AbstractRailAutoStowDataAccessor {  // TODO : Implement this


  /**
   *
   * Not implemented
   */

  @Override
  public void populateUfvPositionables(@NotNull List<Long> inUfvGKeys) {

  }



  /**
   * Looks the visit up in the live positionable cache, keyed by the tuple (UNIT_FACILITY_VISIT,
   * gKey). The helper, user context and yard gKey are read without null checks, so they must have
   * been set before this call. When the Optional is empty, the result stays null, is logged as an
   * error and is returned to the caller.
   */
  @Override
  @Nullable
  public IPositionable getUfvPositionable(@NotNull Long inUfvGKey) {
    IPositionable ufvPos = null;
    final Tuple<IPositionable.PositionType, Long> ufvPosTuple = Tuple.create(IPositionable.PositionType.UNIT_FACILITY_VISIT, inUfvGKey);
    final Optional<LivePositionable> ufvLivePos = _yardCacheProviderHelper.getLivePositionableCache(_userContext, _yardGKey).get(ufvPosTuple);
    if (ufvLivePos.isPresent()) {
      // The cached LivePositionable is handed back through the IPositionable interface the caller
      // expects.
      ufvPos = (IPositionable) ufvLivePos.get();
    }
    if (ufvPos == null) {
      LOGGER.error("getUfvPositionable ufvPos is null for gKey " + inUfvGKey);
    }
    return ufvPos;
  }


  /**
   * Checks that the yard gKey, user context and helper are all set, and then fetches the train
   * visit cache for them. Every path returns null, whether or not that cache is found.
   */
  @Override
  @Nullable
  public TrainVisitDetails findRasTrainVisit(@NotNull Long inTrainVisitGKey) {
    if (_yardGKey != null && _userContext != null && _yardCacheProviderHelper != null) {
      ITrainVisitCache trainVisitCache = _yardCacheProviderHelper.getTrainVisitCache(_userContext, _yardGKey);
      if (trainVisitCache != null) {
        return null;
      }

    }
    return null;
  }

  @Override
  public Tuple<Integer, Integer> getStackRowColumn(@NotNull Long inBinGKey) {
    return null;
  }

  @Override
  public YardStack getYardStack(@NotNull Long inBinGKey) {
    return null;
  }

  @Override
  public YardSection getYardSection(@NotNull Long inBinGKey) {
    return null;
  }

  @Override
  public StackBlock getStackBlock(@NotNull Long inBinGKey) {
    return null;
  }

  @Override
  public RailcarVisit getRailCarVisit(@NotNull Long inRcarGKey) {
    return null;
  }

  @Override
  public RailTrack getRailTrackForRCarVisit(@NotNull Serializable inRCarVisitGKey) {
    return null;
  }

  @Override
  public RailTrack getRailTrack(@NotNull Serializable inRailTrackGKey) {
    return null;
  }

  @Override
  public TrainVisitDetails getRasTrainVisit(@NotNull Serializable inTvGKey) {
    return null;
  }

  @Override
  public List<RailcarVisit> getRailCarVisitsOnTrack(@NotNull String inRailTrackName, @NotNull Serializable inTvGKey) {
    return null;
  }

  @Override
  public Map<String, Long> getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(long inRcarvGkey) {
    return null;
  }

  @Override
  public RouteRestriction getRouteRestriction(@NotNull CarrierService inCarrierService, @NotNull RoutingPoint inHubA, @NotNull RoutingPoint inHubB) {
    return null;
  }

  @Override
  public RailTrack getRailTrackForTrackName(@NotNull String inTrackName) {
    return null;
  }

  /**
   * Reports every bin as not temporarily blocked, whatever the gKey.
   */
  @Override
  public Boolean isTempBlockedStack(@NotNull Long inBinGKey) {
    return false;
  }
  private static final Logger LOGGER = Logger.getLogger(RailAutoStowCacheDataAccessor.class);

  private ITrainVisitCache _trainVisitCache;

  private IRailcarCache _rcarCache;

  private IRailcarVisitCache _rcarVisitCache;

  private ILivePositionableCache _livePositionableCache;

  private IYardCacheProvider _yardCacheProvider;

  protected ICheCache _cheCache;
}
