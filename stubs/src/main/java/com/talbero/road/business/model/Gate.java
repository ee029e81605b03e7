package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's gate: only what this module calls. */
public class Gate extends HibernatingEntity {

    private Long _gateGkey;
    private String _gateId;
    private String _gateDescription;
    private GateConfiguration _gateConfig;

    /** @return the stored Gate entities */
    @NotNull
    public static java.util.List<Gate> findAllGates() {
        java.util.List<Gate> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Gate"))) {
            result.add((Gate) found);
        }
        return result;
    }

    /** @return the stored gate with the given id, or null */
    @Nullable
    public static Gate findGateById(@Nullable final String inId) {
        for (Gate gate : findAllGates()) {
            if (inId != null && inId.equals(gate.getGateId())) {
                return gate;
            }
        }
        return null;
    }

    /** @return the stored gate with the given id, made with the description and configuration when there is none */
    @NotNull
    public static Gate findOrCreateGateById(@NotNull final String inId, @Nullable final String inDescription, @Nullable final GateConfiguration inConfiguration) {
        Gate gate = findGateById(inId);
        if (gate == null) {
            gate = new Gate();
            gate.setGateId(inId);
            gate.setGateDescription(inDescription);
            gate.setGateConfig(inConfiguration);
            HibernateApi.getInstance().save(gate);
        }
        return gate;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _gateGkey;
    }

    /** @return the gate gkey */
    public Long getGateGkey() {
        return _gateGkey;
    }

    /** Sets the gate gkey. */
    public void setGateGkey(final Long inValue) {
        _gateGkey = inValue;
    }

    /** @return the gate id */
    public String getGateId() {
        return _gateId;
    }

    /** Sets the gate id. */
    public void setGateId(final String inValue) {
        _gateId = inValue;
    }

    /** Sets the gate description. */
    public void setGateDescription(final String inValue) {
        _gateDescription = inValue;
    }

    /** @return the gate config */
    public GateConfiguration getGateConfig() {
        return _gateConfig;
    }

    /** Sets the gate config. */
    public void setGateConfig(final GateConfiguration inValue) {
        _gateConfig = inValue;
    }
}
