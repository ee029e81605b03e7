/*
 * Mutable holder for one system-provided job step: its job type, description, estimator and
 * provider ids, its own id and a filter object. No field is validated or defaulted, so each getter
 * returns null until its setter has been called.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;

public class SystemProvidedJobStepConfiguration {

    private CheInstructionTypeEnum _jobType;
    private String _description;
    /**
     * Estimator and provider ids are kept as plain strings and are not resolved or checked against
     * anything here.
     */
    private String _estimatorId;
    private String _jobStepProviderId;
    private String _id;
    /**
     * Stored and returned as the same reference, with no copy; null is accepted.
     */
    private ISystemProvidedJobStepConfigurationFilter _filterPredicate;

    public CheInstructionTypeEnum getJobType() {
        return _jobType;
    }

    public void setJobType(CheInstructionTypeEnum inJobType) {
        this._jobType = inJobType;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String inDescription) {
        this._description = inDescription;
    }
    public String getEstimatorId() {
        return _estimatorId;
    }
    public void setEstimatorId(String inEstimatorId) {
        this._estimatorId = inEstimatorId;
    }

    public String getJobStepProviderId() {
        return _jobStepProviderId;
    }

    public void setJobStepProviderId(String inJobStepProviderId) {
        this._jobStepProviderId = inJobStepProviderId;
    }

    public String getId() {
        return _id;
    }

    /**
     * Any value is accepted, including null or a duplicate of another configuration's id, since
     * nothing here enforces uniqueness.
     */
    public void setId(String inId) {
        this._id = inId;
    }

    public ISystemProvidedJobStepConfigurationFilter getFilterPredicate() {
        return _filterPredicate;
    }

    public void setFilterPredicate(ISystemProvidedJobStepConfigurationFilter inFilterPredicate) {
        this._filterPredicate = inFilterPredicate;
    }

}
