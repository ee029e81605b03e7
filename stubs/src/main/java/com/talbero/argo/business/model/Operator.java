package com.talbero.argo.business.model;

/** Stand-in for the host platform's Operator: only what this module calls. */
public class Operator extends com.talbero.framework.persistence.HibernatingEntity {
    /** @return the operator's id */
    public String getId() {
        return _oprId;
    }


    private Long _oprGkey;
    private String _oprId;

    /** @return the OprGkey value held. */
    public Long getOprGkey() {
        return _oprGkey;
    }

    /** @return the OprId value held. */
    public String getOprId() {
        return _oprId;
    }

    /** @return the primary key: the OprGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _oprGkey;
    }

    /** Host operation findOperator; not available outside the host platform. */
    public static com.talbero.argo.business.model.Operator findOperator(final String inArg0) {
        throw new UnsupportedOperationException("findOperator needs the host platform");
    }
}
