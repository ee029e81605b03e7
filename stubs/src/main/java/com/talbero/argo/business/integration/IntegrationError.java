package com.talbero.argo.business.integration;

/** Stand-in for the host platform's IntegrationError: only what this module calls. */
public class IntegrationError extends com.talbero.framework.persistence.HibernatingEntity {
    private String _exception;
    private String _ierrBusinessKey;
    private String _ierrDescription;
    private java.util.Date _ierrErrorFirstRecorded;
    private Long _ierrEventGkey;
    private String _ierrEventId;
    private String _ierrExceptionLog;
    private Object _ierrFacility;
    private Long _ierrGkey;
    private com.talbero.argo.business.atoms.IntegrationActionStatusEnum _ierrIntegrationStatus;
    private com.talbero.argo.business.atoms.IntegrationTypeEnum _ierrIntegrationType;
    private String _ierrMessageBody;

    /** Keeps the Exception value. */
    public void setException(final String inValue) {
        _exception = inValue;
    }

    /** @return the IerrBusinessKey value held. */
    public String getIerrBusinessKey() {
        return _ierrBusinessKey;
    }

    /** Keeps the IerrBusinessKey value. */
    public void setIerrBusinessKey(final String inValue) {
        _ierrBusinessKey = inValue;
    }

    /** Keeps the IerrDescription value. */
    public void setIerrDescription(final String inValue) {
        _ierrDescription = inValue;
    }

    /** Keeps the IerrErrorFirstRecorded value. */
    public void setIerrErrorFirstRecorded(final java.util.Date inValue) {
        _ierrErrorFirstRecorded = inValue;
    }

    /** @return the IerrEventGkey value held. */
    public Long getIerrEventGkey() {
        return _ierrEventGkey;
    }

    /** @return the IerrEventId value held. */
    public String getIerrEventId() {
        return _ierrEventId;
    }

    /** Keeps the IerrEventId value. */
    public void setIerrEventId(final String inValue) {
        _ierrEventId = inValue;
    }

    /** @return the IerrExceptionLog value held. */
    public String getIerrExceptionLog() {
        return _ierrExceptionLog;
    }

    /** Keeps the IerrExceptionLog value. */
    public void setIerrExceptionLog(final String inValue) {
        _ierrExceptionLog = inValue;
    }

    /** Keeps the IerrFacility value. */
    public void setIerrFacility(final Object inValue) {
        _ierrFacility = inValue;
    }

    /** @return the IerrGkey value held. */
    public Long getIerrGkey() {
        return _ierrGkey;
    }

    /** Keeps the IerrIntegrationStatus value. */
    public void setIerrIntegrationStatus(final com.talbero.argo.business.atoms.IntegrationActionStatusEnum inValue) {
        _ierrIntegrationStatus = inValue;
    }

    /** Keeps the IerrIntegrationType value. */
    public void setIerrIntegrationType(final com.talbero.argo.business.atoms.IntegrationTypeEnum inValue) {
        _ierrIntegrationType = inValue;
    }

    /** @return the IerrMessageBody value held. */
    public String getIerrMessageBody() {
        return _ierrMessageBody;
    }

    /** Keeps the IerrMessageBody value. */
    public void setIerrMessageBody(final String inValue) {
        _ierrMessageBody = inValue;
    }

    /** @return the primary key: the IerrGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _ierrGkey;
    }
}
