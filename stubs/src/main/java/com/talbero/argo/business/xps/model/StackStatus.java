package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's StackStatus: only what this module calls. */
public class StackStatus extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.spatial.business.model.AbstractBin _stackstatusBin;
    private String _stackstatusBinName;
    private Long _stackstatusGkey;
    private String _stackstatusStatusChars;

    /** @return the StackstatusBin value held. */
    public com.talbero.spatial.business.model.AbstractBin getStackstatusBin() {
        return _stackstatusBin;
    }

    /** Keeps the StackstatusBin value. */
    public void setStackstatusBin(final com.talbero.spatial.business.model.AbstractBin inValue) {
        _stackstatusBin = inValue;
    }

    /** @return the StackstatusBinName value held. */
    public String getStackstatusBinName() {
        return _stackstatusBinName;
    }

    /** @return the StackstatusGkey value held. */
    public Long getStackstatusGkey() {
        return _stackstatusGkey;
    }

    /** @return the StackstatusStatusChars value held. */
    public String getStackstatusStatusChars() {
        return _stackstatusStatusChars;
    }

    /** Keeps the StackstatusStatusChars value. */
    public void setStackstatusStatusChars(final String inValue) {
        _stackstatusStatusChars = inValue;
    }

    /** @return the primary key: the StackstatusGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _stackstatusGkey;
    }

    /** Host operation findOrCreateStackStatus; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.StackStatus findOrCreateStackStatus(final Object inStack, final com.talbero.argo.business.model.Yard inThreadYard) {
        throw new UnsupportedOperationException("findOrCreateStackStatus needs the host platform");
    }

    /** Host operation findStackStatus; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.StackStatus findStackStatus(final Object inStackBin, final com.talbero.argo.business.model.Yard inThisYard) {
        throw new UnsupportedOperationException("findStackStatus needs the host platform");
    }

    /** Host operation findStackStatusChar; not available outside the host platform. */
    public static String findStackStatusChar(final Object inStack, final java.io.Serializable inThreadYardKey) {
        throw new UnsupportedOperationException("findStackStatusChar needs the host platform");
    }

    /** Host operation findStackStatusForBins; not available outside the host platform. */
    public static com.talbero.framework.query.common.api.QueryResult findStackStatusForBins(final Object inBinGkeys, final Object inThreadYardKey) {
        throw new UnsupportedOperationException("findStackStatusForBins needs the host platform");
    }

    /** Host operation getAllStackStatusList; not available outside the host platform. */
    public static java.util.List getAllStackStatusList(final Object inPrimaryKey) {
        throw new UnsupportedOperationException("getAllStackStatusList needs the host platform");
    }
}
