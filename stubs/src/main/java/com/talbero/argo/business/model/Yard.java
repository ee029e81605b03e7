package com.talbero.argo.business.model;

/** Stand-in for the host platform's Yard: only what this module calls. */
public class Yard extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.yard.business.model.YardBinModel _binModel;
    private String _dummyWQName;
    private String _id;
    private com.talbero.framework.business.atoms.LifeCycleStateEnum _lifeCycleState;
    private Long _locGkey;
    private String _locId;
    private String _pathName;
    private String _scopeName;
    private com.talbero.spatial.business.model.AbstractBin _yrdBinModel;
    private com.talbero.argo.business.model.Facility _yrdFacility;
    private Long _yrdGkey;
    private String _yrdId;
    private String _yrdName;
    private String _yrdPathName;
    private com.talbero.argo.business.atoms.XpsImportStateEnum _yrdXpsImportState;

    /** Keeps the BinModel value. */
    public void setBinModel(final com.talbero.yard.business.model.YardBinModel inValue) {
        _binModel = inValue;
    }

    /** @return the DummyWQName value held. */
    public String getDummyWQName() {
        return _dummyWQName;
    }

    /** Keeps the DummyWQName value (the name of the yard's purgatory work queue). */
    public void setDummyWQName(final String inValue) {
        _dummyWQName = inValue;
    }

    /** @return the Id value held. */
    public String getId() {
        return _id;
    }

    /** @return the LifeCycleState value held. */
    public com.talbero.framework.business.atoms.LifeCycleStateEnum getLifeCycleState() {
        return _lifeCycleState;
    }

    /** Keeps the LifeCycleState value. */
    public void setLifeCycleState(final com.talbero.framework.business.atoms.LifeCycleStateEnum inValue) {
        _lifeCycleState = inValue;
    }

    /** @return the LocGkey value held. */
    public Long getLocGkey() {
        return _locGkey;
    }

    /** @return the LocId value held. */
    public String getLocId() {
        return _locId;
    }

    /** @return the PathName value held. */
    public String getPathName() {
        return _pathName;
    }

    /** @return the ScopeName value held. */
    public String getScopeName() {
        return _scopeName;
    }

    /** @return the YrdBinModel value held. */
    public com.talbero.spatial.business.model.AbstractBin getYrdBinModel() {
        return _yrdBinModel;
    }

    /** @return the YrdFacility value held. */
    public com.talbero.argo.business.model.Facility getYrdFacility() {
        return _yrdFacility;
    }

    /** @return the YrdGkey value held. */
    public Long getYrdGkey() {
        return _yrdGkey;
    }

    /** @return the YrdId value held. */
    public String getYrdId() {
        return _yrdId;
    }

    /** @return the YrdName value held. */
    public String getYrdName() {
        return _yrdName;
    }

    /** @return the YrdPathName value held. */
    public String getYrdPathName() {
        return _yrdPathName;
    }

    /** Keeps the YrdXpsImportState value. */
    public void setYrdXpsImportState(final com.talbero.argo.business.atoms.XpsImportStateEnum inValue) {
        _yrdXpsImportState = inValue;
    }

    /** Keeps the YrdFacility value. */
    public void setYrdFacility(final com.talbero.argo.business.model.Facility inValue) {
        _yrdFacility = inValue;
    }

    /** Keeps the YrdGkey value. */
    public void setYrdGkey(final Long inValue) {
        _yrdGkey = inValue;
    }

    /** Keeps the YrdId value. */
    public void setYrdId(final String inValue) {
        _yrdId = inValue;
    }

    /** Keeps the YrdName value. */
    public void setYrdName(final String inValue) {
        _yrdName = inValue;
    }

    /** @return the primary key: the YrdGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _yrdGkey;
    }

    /** @return the stored yard with the id in the facility, or null */
    public static com.talbero.argo.business.model.Yard findYard(final String inYrdId, final com.talbero.argo.business.model.Facility inFcy) {
        for (Object found : Operator.stored("Yard")) {
            Yard yard = (Yard) found;
            if (java.util.Objects.equals(inYrdId, yard.getYrdId()) && yard.getYrdFacility() == inFcy) {
                return yard;
            }
        }
        return null;
    }

    /** @return the stored yard with the key, or null */
    public static com.talbero.argo.business.model.Yard hydrate(final java.io.Serializable inYardGkey) {
        return com.talbero.framework.persistence.HibernateApi.getInstance().get(Yard.class, inYardGkey);
    }

    /** Host operation isValidSlotName; not available outside the host platform. */
    public boolean isValidSlotName(final String inYardSlot) {
        throw new UnsupportedOperationException("isValidSlotName needs the host platform");
    }

    /** @return the stored yard with the key; fails when there is none */
    public static com.talbero.argo.business.model.Yard loadByGkey(final java.io.Serializable inYardGkey) {
        return com.talbero.framework.persistence.HibernateApi.getInstance().load(Yard.class, inYardGkey);
    }
}
