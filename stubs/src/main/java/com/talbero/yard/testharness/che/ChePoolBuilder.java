package com.talbero.yard.testharness.che;

import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;

/**
 * Stand-in for the host platform's test builder of a CHE pool: only what this module calls. The pool's key is given
 * when it is written to the host's database, which is not part of this build; until then it is null.
 */
public class ChePoolBuilder extends BasePropertyBuilder<ChePoolBuilder> {

    /** The pool's key, once written. */
    public static final TypedKey<Long> POOL_GKEY = TypedKey.longKey("POOL_GKEY");

    private final String _poolName;

    /**
     * @param inPoolName the pool's name
     */
    public ChePoolBuilder(final String inPoolName) {
        _poolName = inPoolName;
    }

    /** @return the pool's name */
    public String getPoolName() {
        return _poolName;
    }

    /** @return the pool's key, or null before the pool is written */
    public Long getPoolGkey() {
        return findResource(POOL_GKEY, null);
    }
}
