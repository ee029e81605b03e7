package com.talbero.inventory.portal;

import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.framework.portal.query.DomainQuery;

/** Stand-in for the host platform's provider of work queries; the queries need the host's entity mapping. */
public class WorkFinderQueryProvider implements IWorkFinderQueryProvider {

    @Override
    public DomainQuery getPowMonitorJobStatusTypeQuery(final PowMonitorJobStatusTypeEnum inStatus, final Long inPowGkey) {
        throw new UnsupportedOperationException("work queries need the host database");
    }

    @Override
    public DomainQuery getRemainingWisQueryForQc() {
        throw new UnsupportedOperationException("work queries need the host database");
    }
}
