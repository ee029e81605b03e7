package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the host platform's gate configuration (its stages in order; the XML it was defined from is kept): only what this module calls. */
public class GateConfiguration extends HibernatingEntity {

    private Long _gateConfigGkey;
    private String _gateConfigId;
    private String _gateConfigXml;
    private List<GateConfigStage> _gateConfigStages;

    /** Creates a configuration with no stages. */
    public GateConfiguration() {
        _gateConfigStages = new ArrayList<>();
    }

    /** @return the stored GateConfiguration entities */
    @NotNull
    public static java.util.List<GateConfiguration> findAllGateConfigurations() {
        java.util.List<GateConfiguration> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("GateConfiguration"))) {
            result.add((GateConfiguration) found);
        }
        return result;
    }

    /** @return the stored configuration with the given id, or null */
    @Nullable
    public static GateConfiguration findGateConfigurationById(@Nullable final String inId) {
        for (GateConfiguration configuration : findAllGateConfigurations()) {
            if (inId != null && inId.equals(configuration.getGateConfigId())) {
                return configuration;
            }
        }
        return null;
    }

    /** @return the stored configuration with the given id, made from the XML when there is none (reading its stages needs the host platform) */
    @NotNull
    public static GateConfiguration findOrCreateGateConfigById(@NotNull final String inId, @Nullable final String inXml) {
        GateConfiguration configuration = findGateConfigurationById(inId);
        if (configuration == null) {
            configuration = new GateConfiguration();
            configuration.setGateConfigId(inId);
            configuration.setGateConfigXml(inXml);
            HibernateApi.getInstance().save(configuration);
        }
        return configuration;
    }

    /** Deletes the stored configurations with the given keys. */
    public static void deleteGateConfiguration(@NotNull final Serializable[] inGkeys) {
        List<Serializable> keys = Arrays.asList(inGkeys);
        for (GateConfiguration configuration : findAllGateConfigurations()) {
            if (keys.contains(configuration.getGateConfigGkey())) {
                HibernateApi.getInstance().delete(configuration);
            }
        }
    }

    @Override
    public Serializable getPrimaryKey() {
        return _gateConfigGkey;
    }

    /** @return the gate config gkey */
    public Long getGateConfigGkey() {
        return _gateConfigGkey;
    }

    /** Sets the gate config gkey. */
    public void setGateConfigGkey(final Long inValue) {
        _gateConfigGkey = inValue;
    }

    /** @return the gate config id */
    public String getGateConfigId() {
        return _gateConfigId;
    }

    /** Sets the gate config id. */
    public void setGateConfigId(final String inValue) {
        _gateConfigId = inValue;
    }

    /** Sets the gate config xml. */
    public void setGateConfigXml(final String inValue) {
        _gateConfigXml = inValue;
    }

    /** @return the gate config stages */
    public List<GateConfigStage> getGateConfigStages() {
        return _gateConfigStages;
    }
}
