package com.talbero.rail.business.entity;

import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's train visit details: only what this module calls. */
public class TrainVisitDetails extends VisitDetails implements com.talbero.argo.business.api.Serviceable {

    private String _rvdtlsId;
    private Railroad _rvdtlsRR;
    private TrainDirectionEnum _rvdtlsdDirection;
    private Double _rvdtlsMaxWeightKg;
    private CarrierService _cvdService;
    private Date _cvdETA;
    private Date _cvdETD;
    private Date _cvdATA;
    private String _carrierVehicleName;
    private LogicalEntityEnum _logicalEntityType;

    /** @return the stored train visit details with the given key, or null */
    @Nullable
    public static TrainVisitDetails hydrate(@Nullable final Serializable inGkey) {
        return HibernateApi.getInstance().get(TrainVisitDetails.class, inGkey);
    }

    /** @return the stored train visit details with the given key, or null */
    @Nullable
    public static TrainVisitDetails hydrate(@Nullable final Long inGkey) {
        return hydrate((Serializable) inGkey);
    }

    /** @return the train visit details of the carrier visit, or null when it has none */
    @Nullable
    public static TrainVisitDetails resolveTvdFromCv(@Nullable final CarrierVisit inCv) {
        return inCv != null && inCv.getCvCvd() instanceof TrainVisitDetails ? (TrainVisitDetails) inCv.getCvCvd() : null;
    }

    /** Finds or makes the train visit with its details; making a carrier visit needs the host platform. */
    @NotNull
    public static TrainVisitDetails findOrCreateTrainVisit(@Nullable final Facility inFacility, @NotNull final String inId, @Nullable final Railroad inRailroad,
                                                           @Nullable final CarrierService inService, @Nullable final CarrierItinerary inItinerary,
                                                           @Nullable final TrainDirectionEnum inDirection) {
        throw new UnsupportedOperationException("creating train visit " + inId + " needs the host platform");
    }

    /** Records the arrival time of the train. */
    public void arriveTrain(@Nullable final Date inArrivalTime) {
        setCvdATA(inArrivalTime);
    }

    /** @return a new stored active visit of the railcar coming in on this train at the given sequence (the position is kept when given) */
    @NotNull
    public RailcarVisit assignInboundRailcar(@NotNull final Railcar inRailcar, @Nullable final com.talbero.argo.business.model.LocPosition inPosition,
                                             @Nullable final Long inSequence) {
        RailcarVisit visit = newRailcarVisit(inRailcar, inPosition, inSequence);
        visit.setRcarvTrainVisitInbound(this);
        HibernateApi.getInstance().save(visit);
        return visit;
    }

    /** @return a new stored active visit of the railcar going out on this train at the given sequence (the position is kept when given) */
    @NotNull
    public RailcarVisit assignOutboundRailcar(@NotNull final Railcar inRailcar, @Nullable final com.talbero.argo.business.model.LocPosition inPosition,
                                              @Nullable final Long inSequence) {
        RailcarVisit visit = newRailcarVisit(inRailcar, inPosition, null);
        visit.setRcarvOutSeq(inSequence);
        visit.setRcarvTrainVisitOutbound(this);
        HibernateApi.getInstance().save(visit);
        return visit;
    }

    private static RailcarVisit newRailcarVisit(@NotNull final Railcar inRailcar, @Nullable final com.talbero.argo.business.model.LocPosition inPosition,
                                                @Nullable final Long inInboundSequence) {
        RailcarVisit visit = new RailcarVisit();
        visit.setRcarvRailcar(inRailcar);
        visit.setRcarvId(inRailcar.getRcarId());
        visit.setRcarvPosition(inPosition);
        visit.setRcarvInSeq(inInboundSequence);
        visit.setRcarvIsActive(Boolean.TRUE);
        return visit;
    }

    /** Sets the carrier service. */
    public void updateCarrierService(@Nullable final CarrierService inService) {
        setCvdService(inService);
    }

    /** Sets the maximum train weight in kilograms. */
    public void updateRvdtlsMaxWeightKg(@Nullable final Double inWeightKg) {
        setRvdtlsMaxWeightKg(inWeightKg);
    }

    /** @return the rvdtls id */
    public String getRvdtlsId() {
        return _rvdtlsId;
    }

    /** Sets the rvdtls id. */
    public void setRvdtlsId(final String inValue) {
        _rvdtlsId = inValue;
    }

    /** @return the rvdtls r r */
    public Railroad getRvdtlsRR() {
        return _rvdtlsRR;
    }

    /** Sets the rvdtls r r. */
    public void setRvdtlsRR(final Railroad inValue) {
        _rvdtlsRR = inValue;
    }

    /** @return the rvdtlsd direction */
    public TrainDirectionEnum getRvdtlsdDirection() {
        return _rvdtlsdDirection;
    }

    /** Sets the rvdtlsd direction. */
    public void setRvdtlsdDirection(final TrainDirectionEnum inValue) {
        _rvdtlsdDirection = inValue;
    }

    /** @return the rvdtls max weight kg */
    public Double getRvdtlsMaxWeightKg() {
        return _rvdtlsMaxWeightKg;
    }

    /** Sets the rvdtls max weight kg. */
    public void setRvdtlsMaxWeightKg(final Double inValue) {
        _rvdtlsMaxWeightKg = inValue;
    }

    /** @return the cvd service */
    public CarrierService getCvdService() {
        return _cvdService;
    }

    /** Sets the cvd service. */
    public void setCvdService(final CarrierService inValue) {
        _cvdService = inValue;
    }

    /** @return the cvd e t a */
    public Date getCvdETA() {
        return _cvdETA;
    }

    /** Sets the cvd e t a. */
    public void setCvdETA(final Date inValue) {
        _cvdETA = inValue;
    }

    /** @return the cvd e t d */
    public Date getCvdETD() {
        return _cvdETD;
    }

    /** Sets the cvd e t d. */
    public void setCvdETD(final Date inValue) {
        _cvdETD = inValue;
    }

    /** Sets the cvd a t a. */
    public void setCvdATA(final Date inValue) {
        _cvdATA = inValue;
    }

    /** @return the carrier vehicle name */
    public String getCarrierVehicleName() {
        return _carrierVehicleName;
    }

    /** @return the logical entity type */
    public LogicalEntityEnum getLogicalEntityType() {
        return _logicalEntityType;
    }
}
