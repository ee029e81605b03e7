package com.talbero.optimization.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the optimisation library's record of a solve's results: only what this module calls. */
public class OptimizationResults extends HibernatingEntity {

    private Long _resultsGkey;
    private Long _resultsScopeLevel;
    private String _resultsScopeGkey;
    private java.util.Date _resultsStartTime;
    private java.util.Date _resultsDecisionTime;
    private String _resultsSolutionInstance;
    private String _resultsSolutionFriendlyName;
    private String _resultsProblemType;
    private Long _resultsExecutionTime;
    private String _resultsExecutionNode;
    private String _resultsExecutionThread;
    private String _resultsSolutionDecisions;
    private String _resultsFailureDetails;

    /** Creates an empty record. */
    public OptimizationResults() {
    }

    @Override
    public Serializable getPrimaryKey() {
        return _resultsGkey;
    }

    /** @return the gkey */
    public Long getResultsGkey() {
        return _resultsGkey;
    }

    /** Sets the gkey. */
    public void setResultsGkey(final Long inResultsGkey) {
        _resultsGkey = inResultsGkey;
    }

    /** Sets the scope level. */
    public void setResultsScopeLevel(final Long inResultsScopeLevel) {
        _resultsScopeLevel = inResultsScopeLevel;
    }

    /** Sets the key of the scope entity. */
    public void setResultsScopeGkey(final String inResultsScopeGkey) {
        _resultsScopeGkey = inResultsScopeGkey;
    }

    /** @return the start time */
    public java.util.Date getResultsStartTime() {
        return _resultsStartTime;
    }

    /** Sets the start time. */
    public void setResultsStartTime(final java.util.Date inResultsStartTime) {
        _resultsStartTime = inResultsStartTime;
    }

    /** Sets the decision time. */
    public void setResultsDecisionTime(final java.util.Date inResultsDecisionTime) {
        _resultsDecisionTime = inResultsDecisionTime;
    }

    /** Sets the solution instance. */
    public void setResultsSolutionInstance(final String inResultsSolutionInstance) {
        _resultsSolutionInstance = inResultsSolutionInstance;
    }

    /** Sets the friendly name of the solution. */
    public void setResultsSolutionFriendlyName(final String inResultsSolutionFriendlyName) {
        _resultsSolutionFriendlyName = inResultsSolutionFriendlyName;
    }

    /** @return the problem type id */
    public String getResultsProblemType() {
        return _resultsProblemType;
    }

    /** Sets the problem type id. */
    public void setResultsProblemType(final String inResultsProblemType) {
        _resultsProblemType = inResultsProblemType;
    }

    /** Sets the execution time in milliseconds. */
    public void setResultsExecutionTime(final Long inResultsExecutionTime) {
        _resultsExecutionTime = inResultsExecutionTime;
    }

    /** Sets the execution node. */
    public void setResultsExecutionNode(final String inResultsExecutionNode) {
        _resultsExecutionNode = inResultsExecutionNode;
    }

    /** Sets the execution thread. */
    public void setResultsExecutionThread(final String inResultsExecutionThread) {
        _resultsExecutionThread = inResultsExecutionThread;
    }

    /** Sets the decisions of the solution. */
    public void setResultsSolutionDecisions(final String inResultsSolutionDecisions) {
        _resultsSolutionDecisions = inResultsSolutionDecisions;
    }

    /** @return the failure details */
    public String getResultsFailureDetails() {
        return _resultsFailureDetails;
    }

    /** Sets the failure details. */
    public void setResultsFailureDetails(final String inResultsFailureDetails) {
        _resultsFailureDetails = inResultsFailureDetails;
    }
}
