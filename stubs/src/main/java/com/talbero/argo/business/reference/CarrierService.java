package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's carrier service entity: only what this module calls. */
public class CarrierService extends HibernatingEntity {

    private static final Map<String, CarrierService> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _srvcGkey;
    private String _srvcId;
    private String _srvcName;
    private LocTypeEnum _srvcCarrierMode;
    private CarrierItinerary _srvcItinerary;

    /**
     * Finds the carrier service with the given id, creating it if there is none.
     *
     * @param inId the id
     * @param inName the name
     * @param inCarrierMode the kind of carrier
     * @param inItinerary the itinerary
     * @return the service
     */
    public static CarrierService findOrCreateCarrierService(final String inId, final String inName, final LocTypeEnum inCarrierMode,
                                                            final CarrierItinerary inItinerary) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final CarrierService service = new CarrierService();
            service._srvcId = inKey;
            service._srvcName = inName;
            service._srvcCarrierMode = inCarrierMode;
            service._srvcItinerary = inItinerary;
            service._srvcGkey = NEXT_GKEY.getAndIncrement();
            return service;
        });
    }

    /** @return the primary key */
    public Long getSrvcGkey() {
        return _srvcGkey;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _srvcGkey;
    }
}
