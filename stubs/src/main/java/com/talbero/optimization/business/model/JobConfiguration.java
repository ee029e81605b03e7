package com.talbero.optimization.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.portal.SystemProvidedJobConfiguration;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the optimisation library's job configuration entity (how a scheduled solve repeats): only what this module calls. */
public class JobConfiguration extends HibernatingEntity {

    private Long _jobconfigGkey;
    private String _jobconfigId;
    private String _jobconfigDescription;
    private Long _jobconfigRepeatInterval;
    private Long _jobconfigRepeatCount;
    private Long _jobconfigTimeout;
    private Long _jobconfigMinCores;
    private Long _jobconfigMinMemory;

    /** Creates an empty job configuration. */
    public JobConfiguration() {
    }

    /** @return the stored job configuration with the given id, or null */
    public static JobConfiguration findJobConfigurationWithId(final String inJobConfigurationId) {
        DomainQuery query = QueryUtils.createDomainQuery("JobConfiguration")
                .addDqPredicate(PredicateFactory.eq(OptimizationField.JOBCONFIG_ID, inJobConfigurationId));
        List<?> found = HibernateApi.getInstance().findEntitiesByDomainQuery(query);
        return found.isEmpty() ? null : (JobConfiguration) found.get(0);
    }

    /** @return the stored job configuration of the given id; created from the description (id, description, repeat interval) when there is none */
    public static JobConfiguration findOrCreateJobConfiguration(final SystemProvidedJobConfiguration inConfiguration) {
        JobConfiguration configuration = findJobConfigurationWithId(inConfiguration.getJobConfigurationId());
        if (configuration == null) {
            configuration = new JobConfiguration();
            configuration.setJobconfigId(inConfiguration.getJobConfigurationId());
            configuration.setJobconfigDescription(inConfiguration.getDescription());
            configuration.setJobconfigRepeatInterval(inConfiguration.getRepeatInterval());
            HibernateApi.getInstance().save(configuration);
        }
        return configuration;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _jobconfigGkey;
    }

    /** @return the gkey */
    public Long getJobconfigGkey() {
        return _jobconfigGkey;
    }

    /** Sets the gkey. */
    public void setJobconfigGkey(final Long inJobconfigGkey) {
        _jobconfigGkey = inJobconfigGkey;
    }

    /** @return the id */
    public String getJobconfigId() {
        return _jobconfigId;
    }

    /** Sets the id. */
    public void setJobconfigId(final String inJobconfigId) {
        _jobconfigId = inJobconfigId;
    }

    /** Sets the description. */
    public void setJobconfigDescription(final String inJobconfigDescription) {
        _jobconfigDescription = inJobconfigDescription;
    }

    /** @return the repeat interval in seconds */
    public Long getJobconfigRepeatInterval() {
        return _jobconfigRepeatInterval;
    }

    /** Sets the repeat interval in seconds. */
    public void setJobconfigRepeatInterval(final Long inJobconfigRepeatInterval) {
        _jobconfigRepeatInterval = inJobconfigRepeatInterval;
    }

    /** Sets the repeat count. */
    public void setJobconfigRepeatCount(final Long inJobconfigRepeatCount) {
        _jobconfigRepeatCount = inJobconfigRepeatCount;
    }

    /** Sets the timeout. */
    public void setJobconfigTimeout(final Long inJobconfigTimeout) {
        _jobconfigTimeout = inJobconfigTimeout;
    }

    /** Sets the minimum number of cores. */
    public void setJobconfigMinCores(final Long inJobconfigMinCores) {
        _jobconfigMinCores = inJobconfigMinCores;
    }

    /** Sets the minimum memory. */
    public void setJobconfigMinMemory(final Long inJobconfigMinMemory) {
        _jobconfigMinMemory = inJobconfigMinMemory;
    }
}
