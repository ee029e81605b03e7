package com.talbero.control.business.ras.access;

import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the data that rail auto stow needs, from the database or from the yard cache.
 */
public interface IRailAutoStowDataAccessor {
    /** Sets the yard gkey. */
    void setYardGKey(@Nullable Long inYardGKey);

    /** Sets the user context. */
    void setUserContext(@Nullable UserContext inUserContext);

    /** Sets the yard data accessor provider helper. */
    void setYardDataAccessorProviderHelper(@NotNull YardDataAccessorProviderHelper inYardDataAccessorProviderHelper);

    /** Populates the ufv positionables. */
    void populateUfvPositionables(@NotNull List<Long> inUfvGKeys);

    /** @return the ufv positionable */
    IPositionable getUfvPositionable(@NotNull Long inUfvGKey);

    /** Finds the ras train visit. */
    TrainVisitDetails findRasTrainVisit(@NotNull Long inTrainVisitGKey);

    /** @return the stack row column */
    Tuple<Integer, Integer> getStackRowColumn(@NotNull Long inStackGKey);

    /** @return the yard stack */
    YardStack getYardStack(@NotNull Long inStackGKey);

    /** @return the yard section */
    YardSection getYardSection(@NotNull Long inBinGKey);

    /** @return the stack block */
    StackBlock getStackBlock(@NotNull Long inBinGKey);

    /** @return the rail car visit */
    RailcarVisit getRailCarVisit(@NotNull Long inRcarGKey);

    /** @return the rail track for rcar visit */
    RailTrack getRailTrackForRCarVisit(@NotNull Serializable inRCarVisitGKey);

    /** @return the rail track */
    RailTrack getRailTrack(@NotNull Serializable inRailTrackGKey);

    /** @return the ras train visit */
    TrainVisitDetails getRasTrainVisit(@NotNull Serializable inTvGKey);

    /** @return the rail car visits on track */
    List<RailcarVisit> getRailCarVisitsOnTrack(@NotNull String inRailTrackName, @NotNull Serializable inTvGKey);

    /** @return all occupied slots and ufv gkeys for railcar visit */
    Map<String, Long> getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(long inRcarvGkey);

    /** @return the route restriction */
    RouteRestriction getRouteRestriction(@NotNull CarrierService inCarrierService, @NotNull RoutingPoint inHubA, @NotNull RoutingPoint inHubB);

    /** @return the rail track for track name */
    RailTrack getRailTrackForTrackName(@NotNull String inTrackName);

    /** @return whether it is temp blocked stack */
    Boolean isTempBlockedStack(@NotNull Long inBinGKey);
}
