package com.talbero.argo.business.model;

/** Stand-in for the host platform's CarrierVisit: only what this module calls. */
public class CarrierVisit extends com.talbero.framework.persistence.HibernatingEntity {
    private Object _carrierBinModel;
    private java.util.Date _carrierStartWorkTime;
    private String _carrierVehicleId;
    private String _carrierVehicleName;
    private Object _carrierVesselClass;
    private Object _cvATA;
    private com.talbero.argo.business.atoms.LocTypeEnum _cvCarrierMode;
    private com.talbero.argo.business.model.VisitDetails _cvCvd;
    private com.talbero.argo.business.model.Facility _cvFacility;
    private Long _cvGkey;
    private String _cvId;
    private com.talbero.argo.business.atoms.CarrierVisitPhaseEnum _cvVisitPhase;
    private String _locId;
    private com.talbero.argo.business.atoms.LocTypeEnum _locType;
    private com.talbero.argo.business.model.LocPosition _tvdtlsPosition;

    /** @return the CarrierBinModel value held. */
    public Object getCarrierBinModel() {
        return _carrierBinModel;
    }

    /** @return the CarrierStartWorkTime value held. */
    public java.util.Date getCarrierStartWorkTime() {
        return _carrierStartWorkTime;
    }

    /** @return the CarrierVehicleId value held. */
    public String getCarrierVehicleId() {
        return _carrierVehicleId;
    }

    /** @return the CarrierVehicleName value held. */
    public String getCarrierVehicleName() {
        return _carrierVehicleName;
    }

    /** @return the CarrierVesselClass value held. */
    public Object getCarrierVesselClass() {
        return _carrierVesselClass;
    }

    /** Keeps the CvATA value. */
    public void setCvATA(final Object inValue) {
        _cvATA = inValue;
    }

    /** @return the CvCarrierMode value held. */
    public com.talbero.argo.business.atoms.LocTypeEnum getCvCarrierMode() {
        return _cvCarrierMode;
    }

    /** @return the CvCvd value held. */
    public com.talbero.argo.business.model.VisitDetails getCvCvd() {
        return _cvCvd;
    }

    /** @return the CvFacility value held. */
    public com.talbero.argo.business.model.Facility getCvFacility() {
        return _cvFacility;
    }

    /** @return the CvGkey value held. */
    public Long getCvGkey() {
        return _cvGkey;
    }

    /** @return the CvId value held. */
    public String getCvId() {
        return _cvId;
    }

    /** @return the CvVisitPhase value held. */
    public com.talbero.argo.business.atoms.CarrierVisitPhaseEnum getCvVisitPhase() {
        return _cvVisitPhase;
    }

    /** Keeps the CvVisitPhase value. */
    public void setCvVisitPhase(final com.talbero.argo.business.atoms.CarrierVisitPhaseEnum inValue) {
        _cvVisitPhase = inValue;
    }

    /** @return the LocId value held. */
    public String getLocId() {
        return _locId;
    }

    /** @return the LocType value held. */
    public com.talbero.argo.business.atoms.LocTypeEnum getLocType() {
        return _locType;
    }

    /** Keeps the TvdtlsPosition value. */
    public void setTvdtlsPosition(final com.talbero.argo.business.model.LocPosition inValue) {
        _tvdtlsPosition = inValue;
    }

    /** Keeps the CvCarrierMode value. */
    public void setCvCarrierMode(final com.talbero.argo.business.atoms.LocTypeEnum inValue) {
        _cvCarrierMode = inValue;
    }

    /** Keeps the CvFacility value. */
    public void setCvFacility(final com.talbero.argo.business.model.Facility inValue) {
        _cvFacility = inValue;
    }

    /** Keeps the CvGkey value. */
    public void setCvGkey(final Long inValue) {
        _cvGkey = inValue;
    }

    /** Keeps the CvId value. */
    public void setCvId(final String inValue) {
        _cvId = inValue;
    }

    /** @return the primary key: the CvGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _cvGkey;
    }

    /** Host operation addVisitDetail; not available outside the host platform. */
    public void addVisitDetail(final com.talbero.rail.business.entity.TrainVisitDetails inTvd) {
        throw new UnsupportedOperationException("addVisitDetail needs the host platform");
    }

    /** Host operation arriveToFacility; not available outside the host platform. */
    public void arriveToFacility(final java.util.Date inArrivalTime) {
        throw new UnsupportedOperationException("arriveToFacility needs the host platform");
    }

    /** Host operation departFromFacility; not available outside the host platform. */
    public void departFromFacility(final java.util.Date inDepartureTime) {
        throw new UnsupportedOperationException("departFromFacility needs the host platform");
    }

    /** @return the stored visit with the id and carrier mode at the facility, or null */
    public static com.talbero.argo.business.model.CarrierVisit findCarrierVisit(final Object inThreadFacility, final com.talbero.argo.business.atoms.LocTypeEnum inLocType, final String inCvId) throws com.talbero.framework.util.BizViolation {
        for (Object found : Operator.stored("CarrierVisit")) {
            final CarrierVisit cv = (CarrierVisit) found;
            if (java.util.Objects.equals(inCvId, cv.getCvId()) && inLocType == cv.getCvCarrierMode() && inThreadFacility == cv.getCvFacility()) {
                return cv;
            }
        }
        return null;
    }

    /** Host operation findCvInComplex; not available outside the host platform. */
    public static java.util.List findCvInComplex(final com.talbero.argo.business.model.Complex inComplex, final String inCvId) {
        throw new UnsupportedOperationException("findCvInComplex needs the host platform");
    }

    /** Host operation findOrCreateActiveTruckVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit findOrCreateActiveTruckVisit(final com.talbero.argo.business.model.Facility inThreadFacility, final String inTruckIdOrLicenseNbr) {
        throw new UnsupportedOperationException("findOrCreateActiveTruckVisit needs the host platform");
    }

    /** Host operation findOrCreateGenericCv; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit findOrCreateGenericCv(final Object inThreadComplex, final com.talbero.argo.business.atoms.LocTypeEnum inLocType) {
        throw new UnsupportedOperationException("findOrCreateGenericCv needs the host platform");
    }

    /** Host operation findOrCreateVesselVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit findOrCreateVesselVisit(final com.talbero.argo.business.model.Facility inThreadFacility, final String inCvId) {
        throw new UnsupportedOperationException("findOrCreateVesselVisit needs the host platform");
    }

    /** Host operation findTrainVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit findTrainVisit(final Object inThreadComplex, final Object inThreadFacility, final String inCvId) {
        throw new UnsupportedOperationException("findTrainVisit needs the host platform");
    }

    /** Host operation findVesselVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit findVesselVisit(final com.talbero.argo.business.model.Facility inThreadFacility, final String inCvId) {
        throw new UnsupportedOperationException("findVesselVisit needs the host platform");
    }

    /** Host operation getGenericCarrierVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit getGenericCarrierVisit(final Object inThreadComplex) {
        throw new UnsupportedOperationException("getGenericCarrierVisit needs the host platform");
    }

    /** Host operation getGenericCvKey; not available outside the host platform. */
    public static String getGenericCvKey(final com.talbero.argo.business.atoms.LocTypeEnum inLocType) {
        throw new UnsupportedOperationException("getGenericCvKey needs the host platform");
    }

    /** Host operation getGenericRailcarVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit getGenericRailcarVisit(final Object inThreadComplex) {
        throw new UnsupportedOperationException("getGenericRailcarVisit needs the host platform");
    }

    /** Host operation getGenericTrainVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit getGenericTrainVisit(final com.talbero.argo.business.model.Complex inComplex) {
        throw new UnsupportedOperationException("getGenericTrainVisit needs the host platform");
    }

    /** Host operation getGenericTruckVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit getGenericTruckVisit(final com.talbero.argo.business.model.Complex inThreadComplex) {
        throw new UnsupportedOperationException("getGenericTruckVisit needs the host platform");
    }

    /** Host operation getGenericVesselVisit; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit getGenericVesselVisit(final com.talbero.argo.business.model.Complex inThreadComplex) {
        throw new UnsupportedOperationException("getGenericVesselVisit needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit hydrate(final java.io.Serializable inVesselVisitKey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }

    /** Host operation isAtFacility; not available outside the host platform. */
    public boolean isAtFacility() {
        throw new UnsupportedOperationException("isAtFacility needs the host platform");
    }

    /** Host operation isGenericCv; not available outside the host platform. */
    public boolean isGenericCv() {
        throw new UnsupportedOperationException("isGenericCv needs the host platform");
    }

    /** Host operation isGenericId; not available outside the host platform. */
    public static boolean isGenericId(final Object inPosLocId) {
        throw new UnsupportedOperationException("isGenericId needs the host platform");
    }

    /** Host operation isVisitPhaseActive; not available outside the host platform. */
    public boolean isVisitPhaseActive() {
        throw new UnsupportedOperationException("isVisitPhaseActive needs the host platform");
    }

    /** Host operation resolveCv; not available outside the host platform. */
    public static com.talbero.argo.business.model.CarrierVisit resolveCv(final com.talbero.argo.business.model.Facility inThreadFacility, final com.talbero.argo.business.atoms.CarrierModeEnum inCarrierMode, final String inDest1CvId) {
        throw new UnsupportedOperationException("resolveCv needs the host platform");
    }

    /** Host operation safelyUpdateVisitPhase; not available outside the host platform. */
    public void safelyUpdateVisitPhase(final com.talbero.argo.business.atoms.CarrierVisitPhaseEnum inCarrierVisitPhase) {
        throw new UnsupportedOperationException("safelyUpdateVisitPhase needs the host platform");
    }

    /** Host operation skipToPhase; not available outside the host platform. */
    public void skipToPhase(final com.talbero.argo.business.atoms.CarrierVisitPhaseEnum inCarrierVisitPhase) {
        throw new UnsupportedOperationException("skipToPhase needs the host platform");
    }

    /** Updates the held cvFacility value. */
    public void updateCvFacility(final com.talbero.argo.business.model.Facility inFcy) {
        _cvFacility = inFcy;
    }

    /** Host operation updateCvOperator; not available outside the host platform. */
    public void updateCvOperator(final com.talbero.rail.business.entity.Railroad inRailroad) {
        throw new UnsupportedOperationException("updateCvOperator needs the host platform");
    }
}
