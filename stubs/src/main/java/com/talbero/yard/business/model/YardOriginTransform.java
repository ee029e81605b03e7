package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's yard origin transform (a named coordinate origin under a bin): only what this module calls. */
public class YardOriginTransform extends HibernatingEntity {

    private static final List<YardOriginTransform> ALL = new ArrayList<>();

    private Long _yotGkey;
    private Serializable _yotParentBin;
    private String _yotId;

    /** @return the transform of the given id under the bin with the given key, or null */
    public static YardOriginTransform findOriginTransformFromParentBinAndId(final Serializable inParentBinGkey, final String inId) {
        synchronized (ALL) {
            for (YardOriginTransform transform : ALL) {
                if (Objects.equals(transform._yotParentBin, inParentBinGkey) && Objects.equals(transform._yotId, inId)) {
                    return transform;
                }
            }
        }
        return null;
    }

    /** @return a new transform of the given id under the bin with the given key (stored) */
    public static YardOriginTransform createOriginTransform(final Serializable inParentBinGkey, final String inId) {
        YardOriginTransform transform = new YardOriginTransform();
        transform._yotParentBin = inParentBinGkey;
        transform._yotId = inId;
        synchronized (ALL) {
            ALL.add(transform);
        }
        HibernateApi.getInstance().save(transform);
        return transform;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _yotGkey;
    }

    /** @return the key */
    public Long getYotGkey() {
        return _yotGkey;
    }

    /** Sets the key. */
    public void setYotGkey(final Long inGkey) {
        _yotGkey = inGkey;
    }
}
