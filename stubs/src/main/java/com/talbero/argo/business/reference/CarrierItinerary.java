package com.talbero.argo.business.reference;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's carrier itinerary entity: only what this module calls. */
public class CarrierItinerary extends HibernatingEntity {

    private static final Map<String, CarrierItinerary> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _itinGkey;
    private String _itinId;
    private final List<String[]> _itinCalls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Finds the itinerary with the given id, creating it if there is none.
     *
     * @param inId the id
     * @param inPointIds the ids of the routing points it calls at, or null for none
     * @return the itinerary
     */
    public static CarrierItinerary findOrCreateCarrierItinerary(final String inId, final List<?> inPointIds) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final CarrierItinerary itinerary = new CarrierItinerary();
            itinerary._itinId = inKey;
            itinerary._itinGkey = NEXT_GKEY.getAndIncrement();
            if (inPointIds != null) {
                for (Object pointId : inPointIds) {
                    itinerary.addCarrierCall(String.valueOf(pointId), null, null);
                }
            }
            return itinerary;
        });
    }

    /**
     * Adds a call at a routing point to this itinerary.
     *
     * @param inPointId the routing point id
     * @param inCallNbr the call number
     * @param inSeq the sequence
     */
    public void addCarrierCall(final String inPointId, final String inCallNbr, final String inSeq) {
        _itinCalls.add(new String[]{inPointId, inCallNbr, inSeq});
    }

    @Override
    public Serializable getPrimaryKey() {
        return _itinGkey;
    }
}
