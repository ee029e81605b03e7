package com.talbero.vessel.business.schedule;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.operation.Vessel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/** Stand-in for the host platform's vessel visit details: only what this module calls. */
public class VesselVisitDetails extends VisitDetails implements Serviceable {

    private Vessel _vvdVessel;
    private VesselClassificationEnum _vvdClassification;
    private CarrierVisitPhaseEnum _vvdVisitPhase;
    private Date _vvdTimeStartWork;
    private Date _vvdTimeEndWork;
    private Date _vvdETA;
    private Date _vvdETD;
    private Date _vvdATA;
    private Date _vvdATD;

    /** @return the vessel visit details of the carrier visit, or null when it has none */
    @Nullable
    public static VesselVisitDetails resolveVvdFromCv(@Nullable final CarrierVisit inCv) {
        return inCv != null && inCv.getCvCvd() instanceof VesselVisitDetails ? (VesselVisitDetails) inCv.getCvCvd() : null;
    }

    /** Finds or makes the vessel visit with its details; making a carrier visit needs the host platform. */
    @NotNull
    public static VesselVisitDetails findOrCreateVesselVisitDetails(@Nullable final Facility inFacility, @NotNull final String inCvId,
                                                                    @Nullable final Vessel inVessel, @Nullable final CarrierService inService,
                                                                    @Nullable final CarrierItinerary inItinerary, @Nullable final String inIbVygNbr,
                                                                    @Nullable final String inObVygNbr, @Nullable final String inVisitKind) {
        throw new UnsupportedOperationException("creating vessel visit " + inCvId + " needs the host platform");
    }

    /** @return the logical entity type: vessel visit */
    @Override
    public LogicalEntityEnum getLogicalEntityType() {
        return LogicalEntityEnum.VES;
    }

    /** @return the latest stored berthing of this visit, or null */
    @Nullable
    public VesselVisitBerthing getLastBerthing() {
        VesselVisitBerthing last = null;
        for (VesselVisitBerthing berthing : VesselVisitBerthing.findAllBerthings()) {
            if (this.equals(berthing.getBrthgVvd())) {
                last = berthing;
            }
        }
        return last;
    }

    /** @return the vvd vessel */
    public Vessel getVvdVessel() {
        return _vvdVessel;
    }

    /** @return the vvd classification */
    public VesselClassificationEnum getVvdClassification() {
        return _vvdClassification;
    }

    /** Sets the vvd classification. */
    public void setVvdClassification(final VesselClassificationEnum inValue) {
        _vvdClassification = inValue;
    }

    /** @return the vvd visit phase */
    public CarrierVisitPhaseEnum getVvdVisitPhase() {
        return _vvdVisitPhase;
    }

    /** Sets the vvd visit phase. */
    public void setVvdVisitPhase(final CarrierVisitPhaseEnum inValue) {
        _vvdVisitPhase = inValue;
    }

    /** @return the vvd time start work */
    public Date getVvdTimeStartWork() {
        return _vvdTimeStartWork;
    }

    /** Sets the vvd time start work. */
    public void setVvdTimeStartWork(final Date inValue) {
        _vvdTimeStartWork = inValue;
    }

    /** @return the vvd time end work */
    public Date getVvdTimeEndWork() {
        return _vvdTimeEndWork;
    }

    /** Sets the vvd time end work. */
    public void setVvdTimeEndWork(final Date inValue) {
        _vvdTimeEndWork = inValue;
    }

    /** @return the vvd e t a */
    public Date getVvdETA() {
        return _vvdETA;
    }

    /** Sets the vvd e t a. */
    public void setVvdETA(final Date inValue) {
        _vvdETA = inValue;
    }

    /** @return the vvd e t d */
    public Date getVvdETD() {
        return _vvdETD;
    }

    /** Sets the vvd e t d. */
    public void setVvdETD(final Date inValue) {
        _vvdETD = inValue;
    }

    /** @return the vvd a t a */
    public Date getVvdATA() {
        return _vvdATA;
    }

    /** Sets the vvd a t a. */
    public void setVvdATA(final Date inValue) {
        _vvdATA = inValue;
    }

    /** @return the vvd a t d */
    public Date getVvdATD() {
        return _vvdATD;
    }

    /** Sets the vvd a t d. */
    public void setVvdATD(final Date inValue) {
        _vvdATD = inValue;
    }
}
