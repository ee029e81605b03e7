package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.workflow.WorkflowField;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's workflow or rule resource (a file of a resource group): only what this module calls. */
public class Resource extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _resGkey;
    private String _resName;
    private String _resFileName;
    private String _resType;
    private Boolean _resSystemProvided = Boolean.FALSE;

    /** Creates an empty resource. */
    public Resource() {
    }

    /** @return the stored resources with the given name */
    @NotNull
    @SuppressWarnings("unchecked")
    public static List<Resource> getResourceByName(final String inName) {
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("Resource").addDqPredicate(PredicateFactory.eq(WorkflowField.RES_NAME, inName))));
    }

    @Override
    public Serializable getPrimaryKey() {
        return _resGkey;
    }

    /** @return the key of this resource */
    public Long getResGkey() {
        return _resGkey;
    }

    /** Sets the key of this resource. */
    public void setResGkey(final Long inResGkey) {
        _resGkey = inResGkey;
    }

    /** @return the name of this resource */
    public String getResName() {
        return _resName;
    }

    /** Sets the name of this resource. */
    public void setResName(final String inResName) {
        _resName = inResName;
    }

    /** @return the file (class path) of this resource */
    public String getResFileName() {
        return _resFileName;
    }

    /** Sets the file (class path) of this resource. */
    public void setResFileName(final String inResFileName) {
        _resFileName = inResFileName;
    }

    /** @return the resource type of this resource */
    public String getResType() {
        return _resType;
    }

    /** Sets the resource type of this resource. */
    public void setResType(final String inResType) {
        _resType = inResType;
    }

    /** @return whether this resource came with the system */
    public Boolean getResSystemProvided() {
        return _resSystemProvided;
    }

    /** Sets whether this resource came with the system. */
    public void setResSystemProvided(final Boolean inResSystemProvided) {
        _resSystemProvided = inResSystemProvided;
    }
}
