package com.talbero.inventory.business.pools;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's pool of line operators: only what this module calls. */
public class Pool extends HibernatingEntity implements Serializable {

    private static final List<Pool> CREATED = new ArrayList<>();

    private Long _poolGkey;
    private String _poolId;
    private String _poolName;

    /** @return the stored pool with the id, made and stored with the name when there is none */
    public static Pool findOrCreatePool(final String inId, final String inName) {
        synchronized (CREATED) {
            for (Pool pool : CREATED) {
                if (inId.equals(pool._poolId) && HibernateApi.getInstance().get(Pool.class, pool.getPoolGkey()) == pool) {
                    return pool;
                }
            }
            Pool pool = new Pool();
            pool._poolId = inId;
            pool._poolName = inName;
            HibernateApi.getInstance().save(pool);
            CREATED.add(pool);
            return pool;
        }
    }

    /** @return the gkey */
    public Long getPoolGkey() {
        return _poolGkey;
    }

    /** Sets the gkey. */
    public void setPoolGkey(final Long inGkey) {
        _poolGkey = inGkey;
    }

    /** @return the id */
    public String getPoolId() {
        return _poolId;
    }

    /** @return the name */
    public String getPoolName() {
        return _poolName;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _poolGkey;
    }
}
