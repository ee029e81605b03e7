package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service type of scope ids: only what this module calls. */
public class ScopeCoordinateIdsWsType {

    private String _operatorId;
    private String _complexId;
    private String _facilityId;
    private String _yardId;

    /** @return the operator id */
    public String getOperatorId() {
        return _operatorId;
    }

    /** @param inOperatorId the operator id */
    public void setOperatorId(final String inOperatorId) {
        _operatorId = inOperatorId;
    }

    /** @return the complex id */
    public String getComplexId() {
        return _complexId;
    }

    /** @param inComplexId the complex id */
    public void setComplexId(final String inComplexId) {
        _complexId = inComplexId;
    }

    /** @return the facility id */
    public String getFacilityId() {
        return _facilityId;
    }

    /** @param inFacilityId the facility id */
    public void setFacilityId(final String inFacilityId) {
        _facilityId = inFacilityId;
    }

    /** @return the yard id */
    public String getYardId() {
        return _yardId;
    }

    /** @param inYardId the yard id */
    public void setYardId(final String inYardId) {
        _yardId = inYardId;
    }
}
