package com.talbero.argo.business.reference;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's routing point entity: only what this module calls. */
public class RoutingPoint extends RoutingPointHbr {

    private static final Map<String, RoutingPoint> BY_ID = new ConcurrentHashMap<>();
    private static final Map<Serializable, RoutingPoint> BY_GKEY = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    /**
     * Finds the routing point with the given id, creating it if there is none.
     *
     * @param inId the id
     * @param inUnLocId the UN location code (country and place)
     * @return the routing point
     */
    public static RoutingPoint findOrCreateRoutingPoint(final String inId, final String inUnLocId) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final RoutingPoint point = new RoutingPoint();
            point.setPointId(inKey);
            point.setPointGkey(NEXT_GKEY.getAndIncrement());
            if (inUnLocId != null) {
                point.setPointUnLoc(new UnLocCode(inUnLocId));
            }
            BY_GKEY.put(point.getPointGkey(), point);
            return point;
        });
    }

    /**
     * Finds the routing point with the given id.
     *
     * @param inId the id
     * @return the routing point, or null if there is none
     */
    public static RoutingPoint findRoutingPoint(final String inId) {
        return inId == null ? null : BY_ID.get(inId);
    }

    /**
     * Loads the routing point with the given primary key.
     *
     * @param inGkey the primary key
     * @return the routing point, or null if there is none
     */
    public static RoutingPoint hydrate(final Serializable inGkey) {
        return inGkey == null ? null : BY_GKEY.get(inGkey);
    }
}
