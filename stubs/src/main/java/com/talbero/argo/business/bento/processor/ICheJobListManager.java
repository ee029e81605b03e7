package com.talbero.argo.business.bento.processor;

import com.talbero.framework.util.BizViolation;

import rx.Observable;

/** Stand-in for the host platform's CHE job list manager contract: only what this module calls. */
public interface ICheJobListManager {

    /**
     * @param inCheGkey the CHE
     * @return the job lists of the CHE as they come
     * @throws BizViolation when the CHE can't be watched
     */
    Observable<CheJobs> getObservableForChe(Long inCheGkey) throws BizViolation;
}
