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

    /** Keeps the OprGkey value. */
    public void setOprGkey(final Long inValue) {
        _oprGkey = inValue;
    }

    /** Keeps the OprId value. */
    public void setOprId(final String inValue) {
        _oprId = inValue;
    }

    /** @return the primary key: the OprGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _oprGkey;
    }

    /** @return the stored operator with the id, or null */
    public static com.talbero.argo.business.model.Operator findOperator(final String inOprId) {
        for (Object found : stored("Operator")) {
            if (java.util.Objects.equals(inOprId, ((Operator) found).getOprId())) {
                return (Operator) found;
            }
        }
        return null;
    }

    /** @return the stored entities named by the given entity name */
    static java.util.List<?> stored(final String inEntityName) {
        return com.talbero.framework.persistence.HibernateApi.getInstance().findEntitiesByDomainQuery(
                com.talbero.framework.portal.QueryUtils.createDomainQuery(inEntityName));
    }
}
