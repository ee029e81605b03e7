package com.talbero.optimization.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the optimisation library's problem type entity (an id with its solution and context class names): only what this module calls. */
public class ProblemType extends HibernatingEntity {

    private Long _probtypeGkey;
    private String _probtypeId;
    private String _probtypeSolution;
    private String _probtypeContext;
    private String _probtypeDescription;
    private Boolean _probtypeSystemProvided = Boolean.FALSE;

    /** Creates an empty problem type. */
    public ProblemType() {
    }

    /** @return the stored problem type of the given key; fails when there is none */
    public static ProblemType hydrate(final Serializable inPrimaryKey) {
        return HibernateApi.getInstance().load(ProblemType.class, inPrimaryKey);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _probtypeGkey;
    }

    /** @return the gkey */
    public Long getGkey() {
        return _probtypeGkey;
    }

    /** @return the gkey */
    public Long getProbtypeGkey() {
        return _probtypeGkey;
    }

    /** Sets the gkey. */
    public void setProbtypeGkey(final Long inProbtypeGkey) {
        _probtypeGkey = inProbtypeGkey;
    }

    /** @return the problem type id */
    public String getProbtypeId() {
        return _probtypeId;
    }

    /** Sets the problem type id. */
    public void setProbtypeId(final String inProbtypeId) {
        _probtypeId = inProbtypeId;
    }

    /** Sets the class name of the solution (completion event). */
    public void setProbtypeSolution(final String inProbtypeSolution) {
        _probtypeSolution = inProbtypeSolution;
    }

    /** Sets the class name of the solve context. */
    public void setProbtypeContext(final String inProbtypeContext) {
        _probtypeContext = inProbtypeContext;
    }

    /** Sets the description. */
    public void setProbtypeDescription(final String inProbtypeDescription) {
        _probtypeDescription = inProbtypeDescription;
    }

    /** @return whether the problem type is system provided */
    public Boolean getProbtypeSystemProvided() {
        return _probtypeSystemProvided;
    }

    /** Sets whether the problem type is system provided. */
    public void setProbtypeSystemProvided(final Boolean inProbtypeSystemProvided) {
        _probtypeSystemProvided = inProbtypeSystemProvided;
    }
}
