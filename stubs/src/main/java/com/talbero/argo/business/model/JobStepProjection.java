/*
 * Keeps projection fields in memory with no store behind them. Every create, find, hydrate, purge
 * and time comparison throws, so only the getters and the update methods work. The step state and
 * the key stay null because nothing sets them.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's JobStepProjection: only what this module calls. */
public class JobStepProjection extends com.talbero.framework.persistence.HibernatingEntity implements com.talbero.argo.portal.IJobStepProjection {
    private java.util.Date _endTime;
    private java.util.Date _eta;
    private com.talbero.argo.business.atoms.JobExecutionOrderEnum _jobExecutionOrder;
    private com.talbero.argo.business.atoms.CheJobStepStateEnum _jobStep;
    private Long _jspGkey;
    private com.talbero.argo.business.atoms.CheJobStepStateEnum _jspJobStepState;
    private com.talbero.argo.business.model.JobStepProjection _jspRelatedProjection;
    private com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum _jspRelationType;
    private java.util.Date _jspStartTime;
    private com.talbero.argo.business.xps.model.WorkAssignment _jspWorkAssignment;
    private java.util.Date _startTime;

    /** @return the EndTime value held. */
    public java.util.Date getEndTime() {
        return _endTime;
    }

    /** @return the Eta value held. */
    public java.util.Date getEta() {
        return _eta;
    }

    /** @return the JobExecutionOrder value held. */
    public com.talbero.argo.business.atoms.JobExecutionOrderEnum getJobExecutionOrder() {
        return _jobExecutionOrder;
    }

    /** @return the JobStep value held. */
    public com.talbero.argo.business.atoms.CheJobStepStateEnum getJobStep() {
        return _jobStep;
    }

    /** @return the JspGkey value held. */
    public Long getJspGkey() {
        return _jspGkey;
    }

    /** @return the JspJobStepState value held. */
    public com.talbero.argo.business.atoms.CheJobStepStateEnum getJspJobStepState() {
        return _jspJobStepState;
    }

    /** @return the JspRelatedProjection value held. */
    public com.talbero.argo.business.model.JobStepProjection getJspRelatedProjection() {
        return _jspRelatedProjection;
    }

    /** @return the JspRelationType value held. */
    public com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum getJspRelationType() {
        return _jspRelationType;
    }

    /** @return the JspStartTime value held. */
    public java.util.Date getJspStartTime() {
        return _jspStartTime;
    }

    /** @return the JspWorkAssignment value held. */
    public com.talbero.argo.business.xps.model.WorkAssignment getJspWorkAssignment() {
        return _jspWorkAssignment;
    }

    /** Sets the JspWorkAssignment value held. */
    protected void setJspWorkAssignment(final com.talbero.argo.business.xps.model.WorkAssignment inJspWorkAssignment) {
        _jspWorkAssignment = inJspWorkAssignment;
    }

    /** @return the StartTime value held. */
    public java.util.Date getStartTime() {
        return _startTime;
    }

    /** @return the primary key: the JspGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _jspGkey;
    }

    /** Host operation createJobStepProjection; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection createJobStepProjection(final com.talbero.argo.business.xps.model.WorkAssignment inWa, final com.talbero.argo.business.atoms.CheJobStepStateEnum inCheJobStepState, final com.talbero.argo.business.atoms.JobExecutionOrderEnum inJobExecutionOrder) {
        throw new UnsupportedOperationException("createJobStepProjection needs the host platform");
    }

    /** Host operation createJobStepProjection; not available outside the host platform. */
    public static void createJobStepProjection(final com.talbero.argo.business.xps.model.WorkAssignment inWa, final com.talbero.argo.business.atoms.CheJobStepStateEnum inCheJobStepState, final com.talbero.argo.business.atoms.JobExecutionOrderEnum inJobExecutionOrder, final java.util.Date inStart, final java.util.Date inEnd) {
        throw new UnsupportedOperationException("createJobStepProjection needs the host platform");
    }

    /** Host operation createOrUpdateJobStepProjection; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection createOrUpdateJobStepProjection(final com.talbero.argo.business.xps.model.WorkAssignment inWa, final com.talbero.argo.business.atoms.CheJobStepStateEnum inCheJobStepState, final com.talbero.argo.business.atoms.JobExecutionOrderEnum inJobExecutionOrder, final java.util.Date inStartTime, final java.util.Date inEndTime) {
        throw new UnsupportedOperationException("createOrUpdateJobStepProjection needs the host platform");
    }

    /** Host operation describeJsp; not available outside the host platform. */
    public String describeJsp() {
        throw new UnsupportedOperationException("describeJsp needs the host platform");
    }

    /** Host operation doesJspExistForWa; not available outside the host platform. */
    public static boolean doesJspExistForWa(final java.io.Serializable inWaGkey) {
        throw new UnsupportedOperationException("doesJspExistForWa needs the host platform");
    }

    /** Host operation endsAfter; not available outside the host platform. */
    public boolean endsAfter(final Object inEndTime) {
        throw new UnsupportedOperationException("endsAfter needs the host platform");
    }

    /** Host operation endsBefore; not available outside the host platform. */
    public boolean endsBefore(final Object inStartTime) {
        throw new UnsupportedOperationException("endsBefore needs the host platform");
    }

    /** Host operation findAllProjections; not available outside the host platform. */
    public static java.util.List<com.talbero.argo.business.model.JobStepProjection> findAllProjections(final Object inWaGkey) {
        throw new UnsupportedOperationException("findAllProjections needs the host platform");
    }

    /** Host operation findEta; not available outside the host platform. */
    public static java.util.Date findEta(final Long inWaGkey, final com.talbero.argo.business.atoms.CheJobStepStateEnum inJobStepStateEnum) {
        throw new UnsupportedOperationException("findEta needs the host platform");
    }

    /** Host operation findFirstJobStep; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection findFirstJobStep(final com.talbero.argo.business.xps.model.WorkAssignment inSubsequentWorkAssignment) {
        throw new UnsupportedOperationException("findFirstJobStep needs the host platform");
    }

    /** Host operation findJobStepProjection; not available outside the host platform. */
    public static java.util.List findJobStepProjection(final Object inWorkassignmentGkey, final com.talbero.argo.business.atoms.CheJobStepStateEnum inCheJobStepState) {
        throw new UnsupportedOperationException("findJobStepProjection needs the host platform");
    }

    /** Host operation findJobStepProjection; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection findJobStepProjection(final Object inPrimaryKey, final com.talbero.argo.business.atoms.CheJobStepStateEnum inCheJobStepState, final com.talbero.argo.business.atoms.JobExecutionOrderEnum inJobExecutionOrder) {
        throw new UnsupportedOperationException("findJobStepProjection needs the host platform");
    }

    /** Host operation findJobStepProjections; not available outside the host platform. */
    public static java.util.List findJobStepProjections(final Object inQcmoveQcWorkAssignmentGkey, final com.talbero.argo.business.atoms.CheJobStepStateEnum[] inJobStepStates) {
        throw new UnsupportedOperationException("findJobStepProjections needs the host platform");
    }

    /** Host operation findLastJobStep; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection findLastJobStep(final com.talbero.argo.business.xps.model.WorkAssignment inItvWa) {
        throw new UnsupportedOperationException("findLastJobStep needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.model.JobStepProjection hydrate(final Long inJspGkey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }

    /** Host operation purge; not available outside the host platform. */
    public void purge() {
        throw new UnsupportedOperationException("purge needs the host platform");
    }

    /** Host operation startsBefore; not available outside the host platform. */
    public boolean startsBefore(final java.util.Date inStartTime) {
        throw new UnsupportedOperationException("startsBefore needs the host platform");
    }

    /** Updates the held endTime value. */
    public void updateEndTime(final Object inEndTime) {
        // The Object argument is cast to Date, so any value that is not a Date throws
        // ClassCastException; null is kept as null.
        _endTime = (java.util.Date) inEndTime;
    }

    /** Updates the held jspEta value. */
    public void updateJspEta(final java.util.Date inJspEta) {
        _eta = inJspEta;
    }

    /** Updates the held relatedProjection value. */
    public void updateRelatedProjection(final com.talbero.argo.business.model.JobStepProjection inRelatedProjection, final com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum inJspRelationType) {
        // Both fields are replaced on every call, nulls included.
        _jspRelatedProjection = inRelatedProjection;
        _jspRelationType = inJspRelationType;
    }

    /** Updates the held startTime value. */
    public void updateStartTime(final Object inStartTime) {
        // Same cast as updateEndTime: an argument that is not a Date throws ClassCastException.
        _startTime = (java.util.Date) inStartTime;
    }

    /** Host operation updateTimeStamps; not available outside the host platform. */
    public void updateTimeStamps(final java.util.Date inStartTime, final java.util.Date inEnd) {
        // This throws even though updateStartTime and updateEndTime work, so here the two times
        // can only be set one at a time.
        throw new UnsupportedOperationException("updateTimeStamps needs the host platform");
    }
}
