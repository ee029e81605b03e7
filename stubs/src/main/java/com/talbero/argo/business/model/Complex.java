/*
 * Holds complex fields in memory. findComplex scans Operator.stored("Complex") and matches the id
 * by equals but the operator by reference identity, so an equal but distinct operator object finds
 * nothing.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's Complex: only what this module calls. */
public class Complex extends com.talbero.framework.persistence.HibernatingEntity {
    /** @return the complex's id */
    public String getId() {
        return _cpxId;
    }


    private Long _cpxBerthModelGkey;
    private Long _cpxGkey;
    private String _cpxId;
    private com.talbero.argo.business.model.Operator _cpxOperator;

    /** @return the CpxBerthModelGkey value held. */
    public Long getCpxBerthModelGkey() {
        return _cpxBerthModelGkey;
    }

    /** @return the CpxGkey value held. */
    public Long getCpxGkey() {
        return _cpxGkey;
    }

    /** @return the CpxId value held. */
    public String getCpxId() {
        return _cpxId;
    }

    /** @return the CpxOperator value held. */
    public com.talbero.argo.business.model.Operator getCpxOperator() {
        return _cpxOperator;
    }

    /** Keeps the CpxGkey value. */
    public void setCpxGkey(final Long inValue) {
        _cpxGkey = inValue;
    }

    /** Keeps the CpxId value. */
    public void setCpxId(final String inValue) {
        _cpxId = inValue;
    }

    /** Keeps the CpxOperator value. */
    public void setCpxOperator(final com.talbero.argo.business.model.Operator inValue) {
        _cpxOperator = inValue;
    }

    /** @return the primary key: the CpxGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _cpxGkey;
    }

    /** @return the stored complex with the id of the operator, or null */
    public static com.talbero.argo.business.model.Complex findComplex(final String inCpxId, final com.talbero.argo.business.model.Operator inOpr) {
        for (Object found : Operator.stored("Complex")) {
            Complex complex = (Complex) found;
            if (java.util.Objects.equals(inCpxId, complex.getCpxId()) && complex.getCpxOperator() == inOpr) {
                return complex;
            }
        }
        return null;
    }
}
