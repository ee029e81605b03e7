package com.talbero.inventory.portal;

import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.framework.portal.query.DomainQuery;

/** Stand-in for the host platform's provider of work queries: only what this module calls. */
public interface IWorkFinderQueryProvider {

    /** @return the query of the point of work's instructions in the job status */
    DomainQuery getPowMonitorJobStatusTypeQuery(PowMonitorJobStatusTypeEnum inStatus, Long inPowGkey);

    /** @return the query of the instructions a quay crane has still to do */
    DomainQuery getRemainingWisQueryForQc();
}
