package com.talbero.argo.business.model;

/** Stand-in for the host platform's ArgoLockType: only what this module calls. */
public class ArgoLockType extends com.talbero.framework.persistence.HibernatingEntity {
    private Long _locktypeGkey;
    private com.talbero.argo.business.atoms.ScopeEnum _locktypeUniqueByScope;

    /** @return the LocktypeGkey value held. */
    public Long getLocktypeGkey() {
        return _locktypeGkey;
    }

    /** @return the LocktypeUniqueByScope value held. */
    public com.talbero.argo.business.atoms.ScopeEnum getLocktypeUniqueByScope() {
        return _locktypeUniqueByScope;
    }

    /** @return the primary key: the LocktypeGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _locktypeGkey;
    }

    /** Host operation findLockTypeById; not available outside the host platform. */
    public static com.talbero.argo.business.model.ArgoLockType findLockTypeById(final Object inId) {
        throw new UnsupportedOperationException("findLockTypeById needs the host platform");
    }
}
