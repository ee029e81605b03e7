package com.talbero.argo.business.model;

/** Stand-in for the host platform's VisitDetails: only what this module calls. */
public class VisitDetails extends com.talbero.framework.persistence.HibernatingEntity {
    private Object _carrierBinModel;
    private Object _carrierVesselClass;
    private com.talbero.argo.business.model.CarrierVisit _cvdCv;
    private Long _cvdGkey;
    private com.talbero.argo.business.model.Itinerary _cvdItinerary;
    private com.talbero.argo.business.model.CarrierVisit _outboundCv;

    /** @return the CarrierBinModel value held. */
    public Object getCarrierBinModel() {
        return _carrierBinModel;
    }

    /** @return the CarrierVesselClass value held. */
    public Object getCarrierVesselClass() {
        return _carrierVesselClass;
    }

    /** @return the CvdCv value held. */
    public com.talbero.argo.business.model.CarrierVisit getCvdCv() {
        return _cvdCv;
    }

    /** @return the CvdGkey value held. */
    public Long getCvdGkey() {
        return _cvdGkey;
    }

    /** @return the CvdItinerary value held. */
    public com.talbero.argo.business.model.Itinerary getCvdItinerary() {
        return _cvdItinerary;
    }

    /** @return the OutboundCv value held. */
    public com.talbero.argo.business.model.CarrierVisit getOutboundCv() {
        return _outboundCv;
    }

    /** @return the primary key: the CvdGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _cvdGkey;
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.model.VisitDetails hydrate(final Long inValidVdGkey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }

    /** Host operation verifyDischargeAllowed; not available outside the host platform. */
    public void verifyDischargeAllowed(final com.talbero.inventory.business.units.UnitFacilityVisit inUnitFacilityVisit) {
        throw new UnsupportedOperationException("verifyDischargeAllowed needs the host platform");
    }
}
