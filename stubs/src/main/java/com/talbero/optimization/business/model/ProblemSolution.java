package com.talbero.optimization.business.model;

import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.extension.business.Extension;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

/**
 * Stand-in for the optimisation library's problem solution entity (a problem type with the extensions that solve it,
 * at a scope): only what this module calls.
 */
public class ProblemSolution extends HibernatingEntity {

    private static final ScopeEnum[] SCOPES = {ScopeEnum.GLOBAL, ScopeEnum.OPERATOR, ScopeEnum.COMPLEX, ScopeEnum.FACILITY, ScopeEnum.YARD};

    private Long _solutionGkey;
    private String _solutionId;
    private String _solutionDescription;
    private ProblemType _solutionProblemType;
    private Extension _solutionSolveStrategy;
    private Extension _solutionDataProvider;
    private Extension _solutionConfiguration;
    private Extension _solutionStatusHandler;
    private Boolean _solutionSystemProvided = Boolean.FALSE;
    private Boolean _solutionIsActive = Boolean.TRUE;
    private Long _solutionScopeLevel;
    private String _solutionScopeGkey;
    private String _solutionEntity;
    private SavedPredicate _solutionPredicate;
    private JobConfiguration _solutionJobConfiguration;

    /** Creates an empty problem solution. */
    public ProblemSolution() {
    }

    /** @return the stored problem solution of the given key; fails when there is none */
    public static ProblemSolution hydrate(final Serializable inPrimaryKey) {
        return HibernateApi.getInstance().load(ProblemSolution.class, inPrimaryKey);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _solutionGkey;
    }

    /** @return the gkey */
    public Long getGkey() {
        return _solutionGkey;
    }

    /** @return the gkey */
    public Long getSolutionGkey() {
        return _solutionGkey;
    }

    /** Sets the gkey. */
    public void setSolutionGkey(final Long inSolutionGkey) {
        _solutionGkey = inSolutionGkey;
    }

    /** @return the id */
    public String getSolutionId() {
        return _solutionId;
    }

    /** Sets the id. */
    public void setSolutionId(final String inSolutionId) {
        _solutionId = inSolutionId;
    }

    /** @return the description */
    public String getSolutionDescription() {
        return _solutionDescription;
    }

    /** Sets the description. */
    public void setSolutionDescription(final String inSolutionDescription) {
        _solutionDescription = inSolutionDescription;
    }

    /** @return the problem type */
    public ProblemType getSolutionProblemType() {
        return _solutionProblemType;
    }

    /** Sets the problem type. */
    public void setSolutionProblemType(final ProblemType inSolutionProblemType) {
        _solutionProblemType = inSolutionProblemType;
    }

    /** @return the solve strategy extension */
    public Extension getSolutionSolveStrategy() {
        return _solutionSolveStrategy;
    }

    /** Sets the solve strategy extension. */
    public void setSolutionSolveStrategy(final Extension inSolutionSolveStrategy) {
        _solutionSolveStrategy = inSolutionSolveStrategy;
    }

    /** @return the data provider extension */
    public Extension getSolutionDataProvider() {
        return _solutionDataProvider;
    }

    /** Sets the data provider extension. */
    public void setSolutionDataProvider(final Extension inSolutionDataProvider) {
        _solutionDataProvider = inSolutionDataProvider;
    }

    /** @return the configuration provider extension */
    public Extension getSolutionConfiguration() {
        return _solutionConfiguration;
    }

    /** Sets the configuration provider extension. */
    public void setSolutionConfiguration(final Extension inSolutionConfiguration) {
        _solutionConfiguration = inSolutionConfiguration;
    }

    /** @return the status handler extension */
    public Extension getSolutionStatusHandler() {
        return _solutionStatusHandler;
    }

    /** Sets the status handler extension. */
    public void setSolutionStatusHandler(final Extension inSolutionStatusHandler) {
        _solutionStatusHandler = inSolutionStatusHandler;
    }

    /** @return whether the solution is system provided */
    public Boolean getSolutionSystemProvided() {
        return _solutionSystemProvided;
    }

    /** Sets whether the solution is system provided. */
    public void setSolutionSystemProvided(final Boolean inSolutionSystemProvided) {
        _solutionSystemProvided = inSolutionSystemProvided;
    }

    /** @return whether the solution is active */
    public Boolean getSolutionIsActive() {
        return _solutionIsActive;
    }

    /** Sets whether the solution is active. */
    public void setSolutionIsActive(final Boolean inSolutionIsActive) {
        _solutionIsActive = inSolutionIsActive;
    }

    /** @return the scope level */
    public Long getSolutionScopeLevel() {
        return _solutionScopeLevel;
    }

    /** Sets the scope level. */
    public void setSolutionScopeLevel(final Long inSolutionScopeLevel) {
        _solutionScopeLevel = inSolutionScopeLevel;
    }

    /** @return the scope of the scope level, or null */
    public ScopeEnum getSolutionScopeLevelName() {
        for (ScopeEnum scope : SCOPES) {
            if (scope.getScopeLevel().equals(_solutionScopeLevel)) {
                return scope;
            }
        }
        return null;
    }

    /** @return the key of the scope entity the solution is kept at (null at the global scope) */
    public Serializable getScopeKey() {
        return _solutionScopeGkey;
    }

    /** @return the key of the scope entity the solution is kept at */
    public String getSolutionScopeGkey() {
        return _solutionScopeGkey;
    }

    /** Sets the key of the scope entity the solution is kept at. */
    public void setSolutionScopeGkey(final String inSolutionScopeGkey) {
        _solutionScopeGkey = inSolutionScopeGkey;
    }

    /** @return the name of the entity the filter predicate applies to */
    public String getSolutionEntity() {
        return _solutionEntity;
    }

    /** Sets the name of the entity the filter predicate applies to. */
    public void setSolutionEntity(final String inSolutionEntity) {
        _solutionEntity = inSolutionEntity;
    }

    /** @return the filter predicate, or null */
    public SavedPredicate getSolutionPredicate() {
        return _solutionPredicate;
    }

    /** Sets the filter predicate. */
    public void setSolutionPredicate(final SavedPredicate inSolutionPredicate) {
        _solutionPredicate = inSolutionPredicate;
    }

    /** Sets the filter predicate to the one the value object describes. */
    public void updateFilterPredicate(final ValueObject inPredicateVao) {
        setSolutionPredicate(new SavedPredicate(inPredicateVao));
    }

    /** Sets the job configuration. */
    public void setSolutionJobConfiguration(final JobConfiguration inSolutionJobConfiguration) {
        _solutionJobConfiguration = inSolutionJobConfiguration;
    }
}
