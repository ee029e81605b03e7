package com.talbero.argo.business.bento.processor;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's job list of one CHE as the equipment controller reports it: only what this module calls. */
public class CheJobs {

    private final Long _cheGkey;
    private final String _cheShortName;
    private final String _jobListFilter;
    private final String _jobListSorter;
    private final List<CheJobsWiInfo> _wiList;

    /**
     * @param inCheGkey the CHE's gkey
     * @param inCheShortName the CHE's short name
     * @param inJobListFilter the job list filter
     * @param inJobListSorter the job list sorter
     * @param inWiList the work instructions of the list
     */
    public CheJobs(final Long inCheGkey, final String inCheShortName, final String inJobListFilter, final String inJobListSorter,
                   final List<CheJobsWiInfo> inWiList) {
        _cheGkey = inCheGkey;
        _cheShortName = inCheShortName;
        _jobListFilter = inJobListFilter;
        _jobListSorter = inJobListSorter;
        _wiList = new ArrayList<>(inWiList);
    }

    /** @return the CHE's gkey */
    public Long getCheGkey() {
        return _cheGkey;
    }

    /** @return the CHE's short name */
    public String getCheShortName() {
        return _cheShortName;
    }

    /** @return the job list filter */
    public String getJobListFilter() {
        return _jobListFilter;
    }

    /** @return the job list sorter */
    public String getJobListSorter() {
        return _jobListSorter;
    }

    /** @return the work instructions of the list */
    public List<CheJobsWiInfo> getWiList() {
        return _wiList;
    }
}
