package com.talbero.eci.client.service.impl;

import com.talbero.eci.client.service.api.IEciClientAdapterFacade;
import com.talbero.eci.common.exception.EciException;
import com.talbero.eci.common.util.StatusEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ECI client's adapter facade: only what this module calls. It serves the one adapter of the
 * client, at its coordinate (scope): it keeps the SQL queries it is given and answers them back, and tells its
 * status from its own state (ACTIVE while started, INACTIVE once destroyed). A scope it does not serve fails with
 * an {@link EciException}. The adapter's orders live in the device system's database, which is not here: those
 * calls fail.
 */
public class EciClientAdapterFacadeImpl implements IEciClientAdapterFacade {

    private static final String NO_DEVICE_DATABASE = " needs the device system's database, which is not part of this build; scope ";

    private final String _scope;
    private final Map<String, String> _sqlQueries;
    private volatile boolean _started;

    /**
     * Starts the adapter.
     *
     * @param inScope the coordinate of the adapter
     * @param inSqlQueries its SQL queries by name
     */
    public EciClientAdapterFacadeImpl(final String inScope, final Map<String, String> inSqlQueries) {
        _scope = inScope;
        _sqlQueries = new HashMap<>(inSqlQueries);
        _started = true;
    }

    /** Stops the adapter. */
    public void destroy() {
        _started = false;
    }

    /** {@inheritDoc} */
    @Override
    public StatusEnum getStatus(final String inScope) throws Exception {
        checkScope(inScope);
        return _started ? StatusEnum.ACTIVE : StatusEnum.INACTIVE;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getAllSqlQueries(final String inScope) throws EciException {
        checkScope(inScope);
        synchronized (_sqlQueries) {
            return new HashMap<>(_sqlQueries);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateSqlQueries(final String inScope, final Map<String, String> inQueries) {
        checkScope(inScope);
        synchronized (_sqlQueries) {
            _sqlQueries.putAll(inQueries);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean doesYardCraneTransportOrderExist(final String inScope, final long inWorkAssignmentGkey) {
        throw new IllegalStateException("doesYardCraneTransportOrderExist" + NO_DEVICE_DATABASE + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Map<String, Object>> loadCommandQueueRecord(final String inScope, final long inCommandQueueGkey) {
        throw new IllegalStateException("loadCommandQueueRecord" + NO_DEVICE_DATABASE + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public void processYardCarneTransportOrderUpdates(final String inScope, final Collection<Map<String, Object>> inUpdates) {
        throw new IllegalStateException("processYardCarneTransportOrderUpdates" + NO_DEVICE_DATABASE + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public void acknowledgeTransportOrder(final String inScope, final Map<String, Object> inTransportOrderUpdates) {
        throw new IllegalStateException("acknowledgeTransportOrder" + NO_DEVICE_DATABASE + inScope);
    }

    private void checkScope(final String inScope) {
        if (_scope == null || !_scope.equals(inScope)) {
            throw new EciException("the ECI client has no adapter for scope " + inScope);
        }
    }
}
