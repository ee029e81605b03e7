package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.util.JbpmUtils;
import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's scoped group of workflow and rule resources: only what this module calls. */
public class ResourceGroup extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _resgrpGkey;
    private String _resgrpName;
    private String _resgrpDescription;
    private Boolean _resgrpSystemProvided = Boolean.FALSE;
    private String _resgrpCreator;
    private Long _resgrpScopeLevel;
    private String _resgrpScopeGkey;
    private Integer _resgrpVersionNumber = 1;
    private Set<Resource> _resgrpResourcesToGroups = new HashSet<>();

    /** Creates an empty group. */
    public ResourceGroup() {
    }

    /** Creates an empty group made by the given user. */
    public ResourceGroup(final String inCreator) {
        _resgrpCreator = inCreator;
    }

    /** Creates a group from the given values. */
    public ResourceGroup(final String inName, final String inDescription, final boolean inSystemProvided, final String inCreator,
                         final Long inScopeLevel) {
        _resgrpName = inName;
        _resgrpDescription = inDescription;
        _resgrpSystemProvided = inSystemProvided;
        _resgrpCreator = inCreator;
        _resgrpScopeLevel = inScopeLevel;
    }

    /** @return the stored system-provided groups */
    @NotNull
    @SuppressWarnings("unchecked")
    public static List<ResourceGroup> getSystemResourceGroups() {
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("ResourceGroup").addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_SYSTEM_PROVIDED, Boolean.TRUE))));
    }

    /** @return the stored system-provided group with the name, or null */
    @Nullable
    public static ResourceGroup getSystemResourceGroupByName(final String inName) {
        for (ResourceGroup group : getSystemResourceGroups()) {
            if (inName != null && inName.equals(group.getResgrpName())) {
                return group;
            }
        }
        return null;
    }

    /** @return the stored compiled resources of this group */
    @NotNull
    public List<CompiledResource> getAssociatedCompiledResourceInstances() {
        List<CompiledResource> found = new ArrayList<>();
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CompiledResource"))) {
            if (((CompiledResource) candidate).getCrResourceGroup() == this) {
                found.add((CompiledResource) candidate);
            }
        }
        return found;
    }

    /**
     * Compiles the resources of this group into a new stored compiled resource of the next version, which replaces
     * the ones stored before. @return the new compiled resource, holding its knowledge base
     */
    @NotNull
    public CompiledResource compileResources(final String inUserId) {
        KnowledgeBase knowledgeBase = JbpmUtils.getKnowledgeBaseFor(this);
        for (CompiledResource old : getAssociatedCompiledResourceInstances()) {
            HibernateApi.getInstance().delete(old);
        }
        _resgrpVersionNumber = _resgrpVersionNumber == null ? 1 : _resgrpVersionNumber + 1;
        CompiledResource compiled = new CompiledResource();
        compiled.setCrResourceGroup(this);
        compiled.setCrVersionNumber(_resgrpVersionNumber);
        compiled.setCrCompiledResourceData(JbpmUtils.getMarshaledKnowledgeBaseFor(knowledgeBase));
        compiled.setCrCreator(inUserId);
        compiled.setCrCreated(new Date());
        compiled.setKnowledgeBase(knowledgeBase);
        HibernateApi.getInstance().save(compiled);
        return compiled;
    }

    /** Compiles the resources of this group as {@link #compileResources(String)} does; this stand-in does not use the flag. */
    @NotNull
    public CompiledResource compileResources(final String inUserId, final boolean inFlag) {
        return compileResources(inUserId);
    }

    /** Deletes this group, its compiled resources and the process instances that run them. */
    public void deleteWithAssociatedArtifacts() {
        for (CompiledResource compiled : getAssociatedCompiledResourceInstances()) {
            for (Object instance : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkflowProcessInstance")
                    .addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_COMPILED_RESOURCE, compiled)))) {
                HibernateApi.getInstance().delete(instance);
            }
            HibernateApi.getInstance().delete(compiled);
        }
        HibernateApi.getInstance().delete(this);
    }

    /** Deletes this group as {@link #deleteWithAssociatedArtifacts()} does; this stand-in does not use the flag. */
    public void deleteWithAssociatedArtifacts(final boolean inFlag) {
        deleteWithAssociatedArtifacts();
    }

    @Override
    public Serializable getPrimaryKey() {
        return _resgrpGkey;
    }

    /** @return the key of this group */
    public Long getResgrpGkey() {
        return _resgrpGkey;
    }

    /** Sets the key of this group. */
    public void setResgrpGkey(final Long inResgrpGkey) {
        _resgrpGkey = inResgrpGkey;
    }

    /** @return the name of this group */
    public String getResgrpName() {
        return _resgrpName;
    }

    /** Sets the name of this group. */
    public void setResgrpName(final String inResgrpName) {
        _resgrpName = inResgrpName;
    }

    /** @return the description of this group */
    public String getResgrpDescription() {
        return _resgrpDescription;
    }

    /** Sets the description of this group. */
    public void setResgrpDescription(final String inResgrpDescription) {
        _resgrpDescription = inResgrpDescription;
    }

    /** @return whether this group came with the system */
    public Boolean getResgrpSystemProvided() {
        return _resgrpSystemProvided;
    }

    /** Sets whether this group came with the system. */
    public void setResgrpSystemProvided(final Boolean inResgrpSystemProvided) {
        _resgrpSystemProvided = inResgrpSystemProvided;
    }

    /** @return the scope level this group is kept at */
    public Long getResgrpScopeLevel() {
        return _resgrpScopeLevel;
    }

    /** Sets the scope level this group is kept at. */
    public void setResgrpScopeLevel(final Long inResgrpScopeLevel) {
        _resgrpScopeLevel = inResgrpScopeLevel;
    }

    /** @return the scope level this group is kept at (0, global, when none is set) */
    public int getScopeLevel() {
        return _resgrpScopeLevel == null ? 0 : _resgrpScopeLevel.intValue();
    }

    /** @return the key of the scope this group is kept at */
    public String getResgrpScopeGkey() {
        return _resgrpScopeGkey;
    }

    /** Sets the key of the scope this group is kept at. */
    public void setResgrpScopeGkey(final String inResgrpScopeGkey) {
        _resgrpScopeGkey = inResgrpScopeGkey;
    }

    /** @return the version of this group */
    public Integer getResgrpVersionNumber() {
        return _resgrpVersionNumber;
    }

    /** @return the resources of this group */
    public Set<Resource> getResgrpResourcesToGroups() {
        return _resgrpResourcesToGroups;
    }

    /** Sets the resources of this group. */
    public void setResgrpResourcesToGroups(final Set<Resource> inResgrpResourcesToGroups) {
        _resgrpResourcesToGroups = inResgrpResourcesToGroups;
    }
}
