package com.talbero.road.business.api;

import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;

/** Stand-in for the host platform's road manager (bean "roadManager"): only what this module calls. */
public interface RoadManager {

    /** Closes the truck visits still in progress that were created at least the given number of minutes ago. */
    void autoCloseTruckVisits(long inAgeMinutes);

    /** Cancels the truck transaction. */
    void cancelTruckTransaction(TruckTransaction inTransaction);

    /** @return the gate with the given id, made when there is none */
    Gate findOrCreateGate(String inGateId);
}
