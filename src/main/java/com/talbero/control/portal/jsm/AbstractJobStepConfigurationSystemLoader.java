/*
 * Creates or refreshes stored job step configurations from system-provided definitions. For each
 * definition, the configuration with the same id is looked up in the caller's scope, and if none
 * exists a new global, system-provided one is built. Description, estimator, job step provider,
 * filter and job type are then compared with the definition and changed only where they differ,
 * after which the object is saved. A BizViolation from any step is added to the message collector
 * and logged, so looping over many definitions goes on past one failure.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.portal.IJobStepConfigurationSystemLoader;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;

import org.apache.log4j.Logger;

public abstract class AbstractJobStepConfigurationSystemLoader implements IJobStepConfigurationSystemLoader {

    protected void createOrUpdateJobStepConfiguration(UserContext inUserContext, MessageCollector inMessageCollector, SystemProvidedJobStepConfiguration inProvidedJobStepConfiguration) {
        try {
            JobStepConfiguration jobStepConfiguration = findExistingJobStepConfiguration(inUserContext, inProvidedJobStepConfiguration);
            // A miss creates an object with only the id, flags and scope set; the update steps
            // below fill in the rest.
            if (jobStepConfiguration == null) {

                jobStepConfiguration = createSystemProvidedJSConfiguration(inProvidedJobStepConfiguration.getId());
            } else {
                logUpdateStatus(jobStepConfiguration.getJscId(), "Updating existing system provided Job step configuration with id");
            }

            updateJobStepConfiguration(inUserContext, jobStepConfiguration, inProvidedJobStepConfiguration);
        } catch (BizViolation violation) {
            inMessageCollector.appendMessage(violation);
            LOGGER.error("Error while processing Job step configuration with id " + inProvidedJobStepConfiguration.getId());
        }
    }

    /**
     * Searches by the definition's id within the scope coordinates of the user context, not at the
     * global level that new configurations are given.
     */
    private JobStepConfiguration findExistingJobStepConfiguration(UserContext inUserContext, SystemProvidedJobStepConfiguration inProvidedJobStepConfiguration) {
        ScopeCoordinates scopeCoordinates = inUserContext.getScopeCoordinate();
        return JobStepConfiguration.findSystemProvidedJobStepConfiguration(inProvidedJobStepConfiguration.getId(), scopeCoordinates);
    }

    /**
     * Order matters: a missing estimator or provider throws after the description is already
     * changed on the object and before saveOrUpdate, so a new configuration is never saved and the
     * caller sees the violation.
     */
    private void updateJobStepConfiguration(UserContext inUserContext, JobStepConfiguration inJobStepConfiguration, SystemProvidedJobStepConfiguration inProvidedJobStepConfiguration) throws BizViolation {
        updateDescription(inJobStepConfiguration, inProvidedJobStepConfiguration.getDescription());
        updateJobStepEstimator(inUserContext, inJobStepConfiguration, inProvidedJobStepConfiguration.getEstimatorId());
        updateJobStepProvider(inUserContext, inJobStepConfiguration, inProvidedJobStepConfiguration.getJobStepProviderId());
        updateFilterPredicate(inJobStepConfiguration, inProvidedJobStepConfiguration.getFilterPredicate());
        updateJobType(inJobStepConfiguration, inProvidedJobStepConfiguration.getJobType());

        Roastery.getHibernateApi().saveOrUpdate(inJobStepConfiguration);
    }

    /**
     * A null name is an error. A name equal to the current estimator's extension name leaves the
     * estimator alone. Otherwise the extension is looked up and set only when it is an Extension,
     * so any other result, null included, leaves the estimator unchanged without error.
     */
    private void updateJobStepEstimator(UserContext inUserContext, JobStepConfiguration inJobStepConfiguration, String inEstimatorExtensionName) throws BizViolation {
        if (inEstimatorExtensionName != null) {
            String existingEstimator = (inJobStepConfiguration.getJscEstimator() != null) ? inJobStepConfiguration.getJscEstimator().getExtensionName() : null;
            if (!inEstimatorExtensionName.equals(existingEstimator)) {
                IExtension extension = JobStepConfiguration.findJobStepEstimatorExtension(inUserContext, inEstimatorExtensionName);
                if (extension instanceof Extension) {
                    logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job step estimator for configuration with id");
                    inJobStepConfiguration.setJscEstimator((Extension) extension);
                }
            }
        } else {
            throw BizViolation.create(ControlPropertyKeys.JOB_STEP_ESTIMATOR_IS_NULL, null, inJobStepConfiguration.getJscId());
        }
    }


    /**
     * Follows the same rules as the estimator update, applied to the job step provider extension.
     */
    private void updateJobStepProvider(UserContext inUserContext, JobStepConfiguration inJobStepConfiguration, String inJobStepProviderName) throws BizViolation {
        if (inJobStepProviderName != null) {
            String existingJobStepProvider = (inJobStepConfiguration.getJscJobStepProvider() != null) ? inJobStepConfiguration.getJscJobStepProvider().getExtensionName() : null;
            if (!inJobStepProviderName.equals(existingJobStepProvider)) {
                IExtension extension = JobStepConfiguration.findJobStepProviderExtension(inUserContext, inJobStepProviderName);
                if (extension instanceof Extension) {
                    logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job step provider for configuration with id");
                    inJobStepConfiguration.setJscJobStepProvider((Extension) extension);
                }
            }
        } else {
            throw BizViolation.create(ControlPropertyKeys.JOB_STEP_PROVIDER_IS_NULL, null, inJobStepConfiguration.getJscId());
        }
    }

    private void updateDescription(JobStepConfiguration inJobStepConfiguration, String inProvidedDescription) {
        String existingDescription = inJobStepConfiguration.getJscDescription();
        // A null existing description is always overwritten; a null provided one replaces a
        // non-null description, since equals(null) is false.
        if (existingDescription == null || !existingDescription.equals(inProvidedDescription)) {
            logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating description for configuration with id");
            inJobStepConfiguration.setJscDescription(inProvidedDescription);
        }
    }

    private void updateJobType(JobStepConfiguration inJobStepConfiguration, CheInstructionTypeEnum inProvidedJobType) {
        CheInstructionTypeEnum existingJobType = inJobStepConfiguration.getJscJobType();
        // Same rule as the description: any difference, including a null provided type over a set
        // one, overwrites the job type.
        if (existingJobType == null || !existingJobType.equals(inProvidedJobType)) {
            logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job type for configuration with id");
            inJobStepConfiguration.setJscJobType(inProvidedJobType);
        }
    }

    private void updateFilterPredicate(JobStepConfiguration inJobStepConfiguration, ISystemProvidedJobStepConfigurationFilter inConfigurationFilter) throws BizViolation {
        // A missing filter object, or one whose value holder is null, keeps the existing predicate
        // as it is; no predicate is ever cleared here.
        if (inConfigurationFilter != null) {
            ValueHolder filterVao = inConfigurationFilter.getFilter();
            // The existing predicate is replaced when there is none yet, or when its HQL text
            // differs from that of a predicate built from the new value holder.
            if (filterVao != null && (inJobStepConfiguration.getJscFilterPredicate() == null || hasFilterChanged(inJobStepConfiguration.getJscFilterPredicate(), new SavedPredicate(filterVao)))) {
                inJobStepConfiguration.updateFilterPredicate(filterVao);
            }
        }
    }

    /**
     * Compares by rendering both predicates to HQL with the same alias, so two predicates that
     * produce identical text count as unchanged.
     */
    private boolean hasFilterChanged(SavedPredicate inExistingFilter, SavedPredicate inNewFilter) {
        String existingFilterHQL = inExistingFilter.getExecutablePredicate().toHqlString(JS_FILTER_VALUE_SOURCE_ALIAS);
        String newFilterHQL = inNewFilter.getExecutablePredicate().toHqlString(JS_FILTER_VALUE_SOURCE_ALIAS);
        return !existingFilterHQL.equals(newFilterHQL);
    }

    private static void logUpdateStatus(String inJscId, String inUpdateStatus) {
        LOGGER.info(inUpdateStatus + " " + inJscId);
    }

    private JobStepConfiguration createSystemProvidedJSConfiguration(String inJscId) {
        logUpdateStatus(inJscId, "Creating system provided Job step configuration with Id ");
        JobStepConfiguration jobStepConfiguration = new JobStepConfiguration();
        jobStepConfiguration.setJscSystemProvided(Boolean.TRUE);
        jobStepConfiguration.setJscScopeLevel(ScopeCoordinates.GLOBAL_LEVEL);
        jobStepConfiguration.setJscId(inJscId);
        return jobStepConfiguration;
    }

    /**
     * Used only when rendering predicates for comparison; both sides must use the same alias for
     * their text to match.
     */
    private static final String JS_FILTER_VALUE_SOURCE_ALIAS = "JSF";

    private static final Logger LOGGER = Logger.getLogger(AbstractJobStepConfigurationSystemLoader.class);

}
