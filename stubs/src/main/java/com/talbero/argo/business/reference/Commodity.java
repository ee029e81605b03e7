package com.talbero.argo.business.reference;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's commodity entity: only what this module calls. */
public class Commodity extends HibernatingEntity {

    private static final Map<String, Commodity> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _cmdyGkey;
    private String _cmdyId;

    /**
     * Finds the commodity with the given id, creating it if there is none.
     *
     * @param inId the id
     * @return the commodity
     */
    public static Commodity findOrCreateCommodity(final String inId) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final Commodity commodity = new Commodity();
            commodity._cmdyId = inKey;
            commodity._cmdyGkey = NEXT_GKEY.getAndIncrement();
            return commodity;
        });
    }

    @Override
    public Serializable getPrimaryKey() {
        return _cmdyGkey;
    }
}
