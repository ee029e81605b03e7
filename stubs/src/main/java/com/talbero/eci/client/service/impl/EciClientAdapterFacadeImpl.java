package com.talbero.eci.client.service.impl;

import com.talbero.eci.client.service.api.IEciClientAdapterFacade;
import com.talbero.eci.common.exception.EciException;
import com.talbero.eci.common.util.StatusEnum;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the ECI client's adapter facade: only what this module calls. The ECI client and its adapters are
 * not part of this build, so every call reports that no adapter can be reached.
 */
public class EciClientAdapterFacadeImpl implements IEciClientAdapterFacade {

    private static final String NO_CLIENT = "The ECI client is not part of this build; no adapter can be reached for scope ";

    /** {@inheritDoc} */
    @Override
    public StatusEnum getStatus(final String inScope) throws Exception {
        throw new EciException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getAllSqlQueries(final String inScope) throws EciException {
        throw new EciException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public void updateSqlQueries(final String inScope, final Map<String, String> inQueries) {
        throw new IllegalStateException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public boolean doesYardCraneTransportOrderExist(final String inScope, final long inWorkAssignmentGkey) {
        throw new IllegalStateException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Map<String, Object>> loadCommandQueueRecord(final String inScope, final long inCommandQueueGkey) {
        throw new IllegalStateException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public void processYardCarneTransportOrderUpdates(final String inScope, final Collection<Map<String, Object>> inUpdates) {
        throw new IllegalStateException(NO_CLIENT + inScope);
    }

    /** {@inheritDoc} */
    @Override
    public void acknowledgeTransportOrder(final String inScope, final Map<String, Object> inTransportOrderUpdates) {
        throw new IllegalStateException(NO_CLIENT + inScope);
    }
}
