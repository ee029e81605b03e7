package com.talbero.eci.client.service.api;

import com.talbero.eci.common.exception.EciException;
import com.talbero.eci.common.util.StatusEnum;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the ECI client's adapter facade: only what this module calls. */
public interface IEciClientAdapterFacade {

    /**
     * @param inScope the adapter's scope
     * @return the adapter's status
     */
    StatusEnum getStatus(String inScope) throws Exception;

    /**
     * @param inScope the adapter's scope
     * @return the adapter's SQL queries by name
     */
    Map<String, String> getAllSqlQueries(String inScope) throws EciException;

    /**
     * Replaces SQL queries of the adapter.
     *
     * @param inScope the adapter's scope
     * @param inQueries the queries by name
     */
    void updateSqlQueries(String inScope, Map<String, String> inQueries);

    /**
     * @param inScope the adapter's scope
     * @param inWorkAssignmentGkey the work assignment
     * @return true if a yard crane transport order exists for the work assignment
     */
    boolean doesYardCraneTransportOrderExist(String inScope, long inWorkAssignmentGkey);

    /**
     * @param inScope the adapter's scope
     * @param inCommandQueueGkey the command queue record
     * @return the record's rows
     */
    Collection<Map<String, Object>> loadCommandQueueRecord(String inScope, long inCommandQueueGkey);

    /**
     * Processes yard crane transport order updates.
     *
     * @param inScope the adapter's scope
     * @param inUpdates the updates
     */
    void processYardCarneTransportOrderUpdates(String inScope, Collection<Map<String, Object>> inUpdates);

    /**
     * Acknowledges a transport order.
     *
     * @param inScope the adapter's scope
     * @param inTransportOrderUpdates the updates
     */
    void acknowledgeTransportOrder(String inScope, Map<String, Object> inTransportOrderUpdates);
}
