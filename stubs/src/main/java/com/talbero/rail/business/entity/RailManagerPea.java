/*
 * Implements the rail manager calls on the stored rail entities: finding a railcar's active visit,
 * finding or creating one and setting its train visits, points and sequences, recording a transfer
 * point at a platform's sequence in a comma-joined list, and reading platform centroids by visit
 * key.
 */
package com.talbero.rail.business.entity;

import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's rail manager implementation, on the stored rail entities: only what this module calls. */
public class RailManagerPea implements RailManager {

    @Nullable
    @Override
    public RailcarVisit findActiveRailcarVisit(@Nullable final Facility inFacility, @Nullable final String inRailcarId) {
        return RailcarVisit.findActiveRailCarVisit(Railcar.findRailcar(inRailcarId));
    }

    @NotNull
    @Override
    public RailcarVisit findOrCreateActiveRailcarVisit(@Nullable final TrainVisitDetails inInboundTrainVisit, @Nullable final TrainVisitDetails inOutboundTrainVisit,
                                                       @NotNull final Railcar inRailcar, @Nullable final RoutingPoint inLoadPoint,
                                                       @Nullable final RoutingPoint inDischargePoint, @Nullable final Long inInboundSequence,
                                                       @Nullable final Long inOutboundSequence) {
        RailcarVisit visit = RailcarVisit.findActiveRailCarVisit(inRailcar);
        if (visit == null) {
            visit = new RailcarVisit();
            visit.setRcarvRailcar(inRailcar);
            visit.setRcarvId(inRailcar.getRcarId());
            visit.setRcarvIsActive(Boolean.TRUE);
        }
        visit.setRcarvTrainVisitInbound(inInboundTrainVisit);
        visit.setRcarvTrainVisitOutbound(inOutboundTrainVisit);
        visit.setRcarvLoadPoint(inLoadPoint);
        visit.setRcarvDischargePoint(inDischargePoint);
        visit.setRcarvInSeq(inInboundSequence);
        visit.setRcarvOutSeq(inOutboundSequence);
        com.talbero.framework.persistence.HibernateApi.getInstance().save(visit);
        return visit;
    }

    @Override
    public void locateByTransferPoint(@NotNull final Serializable inRailcarVisitGkey, @Nullable final String inTrackNameWithSpot, final int inPlatformSequence,
                                      @Nullable final String inTransferPoint) throws BizViolation {
        RailcarVisit visit = RailcarVisit.hydrate(inRailcarVisitGkey);
        if (visit == null) {
            throw BizViolation.create(new com.talbero.framework.util.internationalization.PropertyKeyImpl("RAILCAR_VISIT_NOT_FOUND",
                                                                                                         "no railcar visit {0}"), (BizViolation) null, inRailcarVisitGkey);
        }
        visit.setRcarvTrack(inTrackNameWithSpot);
        List<String> points = new ArrayList<>(visit.getRcarvPlatTransferPoints() == null || visit.getRcarvPlatTransferPoints().isEmpty()
                                              ? new ArrayList<>() : Arrays.asList(visit.getRcarvPlatTransferPoints().split(",")));
        while (points.size() < inPlatformSequence) {
            points.add("");
        }
        if (inPlatformSequence > 0) {
            points.set(inPlatformSequence - 1, inTransferPoint == null ? "" : inTransferPoint);
        }
        visit.setRcarvPlatTransferPoints(String.join(",", points));
        visit.setRcarvSpottingStatus(SpottingStatusEnum.TP);
    }

    @NotNull
    @Override
    public Map<Long, Point> getRailcarPlatformsCentroids(@Nullable final Long inRailcarVisitGkey) {
        RailcarVisit visit = RailcarVisit.hydrate(inRailcarVisitGkey);
        return visit == null ? new LinkedHashMap<>() : visit.getRailcarPlatformCentroids();
    }

    /** Sets the platform transfer points of the railcar visit with the given key. */
    public void updateRcarvPlatTransferPoints(@NotNull final Serializable inRailcarVisitGkey, @Nullable final String inTransferPoints) {
        RailcarVisit visit = RailcarVisit.hydrate(inRailcarVisitGkey);
        if (visit != null) {
            visit.updateRcarvPlatTransferPoints(inTransferPoints);
        }
    }
}
