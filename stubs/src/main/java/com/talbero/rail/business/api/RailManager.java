package com.talbero.rail.business.api;

import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's rail manager (bean "railManager"): only what this module calls. */
public interface RailManager {

    /** @return the active visit of the railcar with the given id, or null */
    RailcarVisit findActiveRailcarVisit(Facility inFacility, String inRailcarId);

    /**
     * @return the active visit of the railcar, made when there is none, on the inbound and outbound train visits at the given
     * sequences, loading at the one point and discharging at the other
     */
    RailcarVisit findOrCreateActiveRailcarVisit(TrainVisitDetails inInboundTrainVisit, TrainVisitDetails inOutboundTrainVisit, Railcar inRailcar,
                                                RoutingPoint inLoadPoint, RoutingPoint inDischargePoint, Long inInboundSequence, Long inOutboundSequence);

    /** @return the centres of the outlines of the platforms of the railcar visit with the given key, by platform key */
    Map<Long, Point> getRailcarPlatformsCentroids(Long inRailcarVisitGkey);

    /** Spots the railcar visit with the given key on the track (and spot) with the platform of the given sequence at the transfer point. */
    void locateByTransferPoint(Serializable inRailcarVisitGkey, String inTrackNameWithSpot, int inPlatformSequence, String inTransferPoint)
            throws BizViolation;
}
