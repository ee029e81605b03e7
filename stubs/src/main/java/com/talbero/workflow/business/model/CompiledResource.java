package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import org.drools.KnowledgeBase;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/** Stand-in for the host platform's compiled (marshaled knowledge base) form of a resource group: only what this module calls. */
public class CompiledResource extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _crGkey;
    private ResourceGroup _crResourceGroup;
    private Integer _crVersionNumber;
    private byte[] _crCompiledResourceData;
    private String _crCreator;
    private Date _crCreated;
    private transient KnowledgeBase _knowledgeBase;

    /** Creates an empty compiled resource. */
    public CompiledResource() {
    }

    /** @return the stored compiled resource of the group with the key at the given version, or null */
    @Nullable
    public static CompiledResource getCompiledResourcesFor(final Serializable inResourceGroupGkey, final Integer inVersionNumber) {
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CompiledResource"))) {
            CompiledResource compiled = (CompiledResource) candidate;
            if (compiled.getCrResourceGroup() != null && Objects.equals(compiled.getCrResourceGroup().getPrimaryKey(), inResourceGroupGkey)
                && Objects.equals(compiled.getCrVersionNumber(), inVersionNumber)) {
                return compiled;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _crGkey;
    }

    /** @return the key of this compiled resource */
    public Long getCrGkey() {
        return _crGkey;
    }

    /** Sets the key of this compiled resource. */
    public void setCrGkey(final Long inCrGkey) {
        _crGkey = inCrGkey;
    }

    /** @return the group this was compiled from */
    public ResourceGroup getCrResourceGroup() {
        return _crResourceGroup;
    }

    /** Sets the group this was compiled from. */
    public void setCrResourceGroup(final ResourceGroup inCrResourceGroup) {
        _crResourceGroup = inCrResourceGroup;
    }

    /** @return the version of the group this was compiled from */
    public Integer getCrVersionNumber() {
        return _crVersionNumber;
    }

    /** Sets the version of the group this was compiled from. */
    public void setCrVersionNumber(final Integer inCrVersionNumber) {
        _crVersionNumber = inCrVersionNumber;
    }

    /** @return the marshaled knowledge base */
    public byte[] getCrCompiledResourceData() {
        return _crCompiledResourceData;
    }

    /** Sets the marshaled knowledge base. */
    public void setCrCompiledResourceData(final byte[] inCrCompiledResourceData) {
        _crCompiledResourceData = inCrCompiledResourceData;
    }

    /** @return who compiled this */
    public String getCrCreator() {
        return _crCreator;
    }

    /** Sets who compiled this. */
    public void setCrCreator(final String inCrCreator) {
        _crCreator = inCrCreator;
    }

    /** @return when this was compiled */
    public Date getCrCreated() {
        return _crCreated;
    }

    /** Sets when this was compiled. */
    public void setCrCreated(final Date inCrCreated) {
        _crCreated = inCrCreated;
    }

    /** @return the knowledge base this was compiled to, while it is held in memory (null once only the marshaled form is kept) */
    @Nullable
    public KnowledgeBase getKnowledgeBase() {
        return _knowledgeBase;
    }

    /** Holds the knowledge base this was compiled to. */
    void setKnowledgeBase(final KnowledgeBase inKnowledgeBase) {
        _knowledgeBase = inKnowledgeBase;
    }
}
