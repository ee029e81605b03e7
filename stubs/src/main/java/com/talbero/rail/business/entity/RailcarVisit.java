package com.talbero.rail.business.entity;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's railcar visit (a railcar on a train visit): only what this module calls. */
public class RailcarVisit extends RailcarVisitHbr {

    private long _rasCachedCarDistanceInCm;

    /** @return the stored RailcarVisit entities */
    @NotNull
    public static java.util.List<RailcarVisit> findAllRailcarVisits() {
        java.util.List<RailcarVisit> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("RailcarVisit"))) {
            result.add((RailcarVisit) found);
        }
        return result;
    }

    /** Orders railcar visits by their sequence on the outbound train (those without one last). */
    public static class OutboundSeqComparator implements Comparator<RailcarVisit>, Serializable {

        @Override
        public int compare(final RailcarVisit inFirst, final RailcarVisit inSecond) {
            return Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(inFirst.getRcarvOutSeq(), inSecond.getRcarvOutSeq());
        }
    }

    /** @return the stored railcar visit with the given key, or null */
    @Nullable
    public static RailcarVisit hydrate(@Nullable final Serializable inGkey) {
        return HibernateApi.getInstance().get(RailcarVisit.class, inGkey);
    }

    /** @return the stored active visit of the railcar, or null */
    @Nullable
    public static RailcarVisit findActiveRailCarVisit(@Nullable final Railcar inRailcar) {
        for (RailcarVisit visit : findAllRailcarVisits()) {
            if (inRailcar != null && inRailcar.equals(visit.getRcarvRailcar()) && Boolean.TRUE.equals(visit.getRcarvIsActive())) {
                return visit;
            }
        }
        return null;
    }

    /** @return the stored active railcar visits on the named track */
    @NotNull
    public static Collection<RailcarVisit> findRailcarsOnTrack(@Nullable final String inTrackName) {
        List<RailcarVisit> result = new ArrayList<>();
        for (RailcarVisit visit : findAllRailcarVisits()) {
            if (inTrackName != null && inTrackName.equals(visit.getRcarvTrack()) && Boolean.TRUE.equals(visit.getRcarvIsActive())) {
                result.add(visit);
            }
        }
        return result;
    }

    /** @return the stored railcar visits that come in or go out on the train visit */
    @NotNull
    public static Collection<RailcarVisit> findRailcarsOnTrain(@Nullable final TrainVisitDetails inTrainVisit) {
        List<RailcarVisit> result = new ArrayList<>();
        for (RailcarVisit visit : findAllRailcarVisits()) {
            if (inTrainVisit != null && (inTrainVisit.equals(visit.getRcarvTrainVisitInbound()) || inTrainVisit.equals(visit.getRcarvTrainVisitOutbound()))) {
                result.add(visit);
            }
        }
        return result;
    }

    /** @return the stored unit facility visits whose last known position is on this railcar visit */
    @NotNull
    public List findAllUfvOnBoard() {
        return HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("UnitFacilityVisit")
                .addDqPredicate(PredicateFactory.eq(MetafieldIdFactory.valueOf("ufvLastKnownPosition.posLocGkey"), getRcarvGkey())));
    }

    /** @return the carrier visit of the inbound train, or null */
    @Nullable
    public CarrierVisit getInboundCv() {
        return getRcarvTrainVisitInbound() == null ? null : getRcarvTrainVisitInbound().getCvdCv();
    }

    /** @return the carrier visit of the outbound train, or null */
    @Nullable
    public CarrierVisit getOutboundCv() {
        return getRcarvTrainVisitOutbound() == null ? null : getRcarvTrainVisitOutbound().getCvdCv();
    }

    /** @return the sequence of the railcar on its outbound train, else on its inbound train */
    public Long getSeqNbr() {
        return getRcarvTrainVisitOutbound() != null ? getRcarvOutSeq() : getRcarvInSeq();
    }

    /** @return the stored work instructions planned to this railcar visit */
    @NotNull
    public List<HibernatingEntity> findPlannedWiToLoad() {
        List<HibernatingEntity> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_POS_LOC_GKEY, getRcarvGkey())))) {
            result.add((HibernatingEntity) found);
        }
        return result;
    }

    /** @return the centres of the outlines of the railcar's platform bins, by platform key */
    @NotNull
    public Map<Long, Point> getRailcarPlatformCentroids() {
        Map<Long, Point> result = new LinkedHashMap<>();
        for (RailcarPlatform platform : platformsWithBins()) {
            result.put(platform.getRcarplfGkey(), platform.getRcarplfBin().getAbnPolygon().getCentroid());
        }
        return result;
    }

    /** @return the centres of the outlines of the railcar's platform bins, by platform bin name */
    @NotNull
    public Map<String, Point> getRailcarPlatformsNameCentroidMap() {
        Map<String, Point> result = new LinkedHashMap<>();
        for (RailcarPlatform platform : platformsWithBins()) {
            result.put(platform.getRcarplfBin().getAbnName(), platform.getRcarplfBin().getAbnPolygon().getCentroid());
        }
        return result;
    }

    private List<RailcarPlatform> platformsWithBins() {
        List<RailcarPlatform> result = new ArrayList<>();
        if (getRcarvRailcar() != null) {
            for (RailcarPlatform platform : RailcarPlatform.findPlatformsForRailcar(getRcarvRailcar().getRcarGkey())) {
                if (platform.getRcarplfBin() != null && platform.getRcarplfBin().getAbnPolygon() != null) {
                    result.add(platform);
                }
            }
        }
        return result;
    }

    /** Sets the spotting status back to not spotted. */
    public void resetSpottingStatus() {
        setRcarvSpottingStatus(SpottingStatusEnum.NOTSPOTTED);
    }

    /** Sets the pin settings of the lower and upper tiers. */
    public void updatePinSettings(@Nullable final String inLowerPinSettings, @Nullable final String inUpperPinSettings) {
        setRcarvLowerPinSettings(inLowerPinSettings);
        setRcarvUpperPinSettings(inUpperPinSettings);
    }

    /** Sets whether the visit is active. */
    public void updateRcarvIsActive(@Nullable final Boolean inValue) {
        setRcarvIsActive(inValue);
    }

    /** Sets whether the railcar is turned round. */
    public void updateRcarvIsDirFlipped(@Nullable final Boolean inValue) {
        setRcarvIsDirFlipped(inValue);
    }

    /** Sets the load pattern. */
    public void updateRcarvLoadPattern(@Nullable final com.talbero.rail.business.atoms.WorkPatternEnum inValue) {
        setRcarvLoadPattern(inValue);
    }

    /** Sets the platform transfer points (a comma-separated list). */
    public void updateRcarvPlatTransferPoints(@Nullable final String inValue) {
        setRcarvPlatTransferPoints(inValue);
    }

    /** Sets the position. */
    public void updateRcarvPosition(@Nullable final com.talbero.argo.business.model.LocPosition inValue) {
        setRcarvPosition(inValue);
    }

    /** Sets the x coordinate along the track. */
    public void updateRcarvRailTrackXCoord(@Nullable final Long inValue) {
        setRcarvRailTrackXCoord(inValue);
    }

    /** Sets the railcar. */
    public void updateRcarvRailcar(@Nullable final Railcar inValue) {
        setRcarvRailcar(inValue);
    }

    /** Sets the spotting status. */
    public void updateRcarvSpottingStatus(@Nullable final SpottingStatusEnum inValue) {
        setRcarvSpottingStatus(inValue);
    }

    /** @return the ras cached car distance in cm */
    public Long getRasCachedCarDistanceInCm() {
        return _rasCachedCarDistanceInCm;
    }

    /** Sets the ras cached car distance in cm. */
    public void setRasCachedCarDistanceInCm(final long inValue) {
        _rasCachedCarDistanceInCm = inValue;
    }
}
