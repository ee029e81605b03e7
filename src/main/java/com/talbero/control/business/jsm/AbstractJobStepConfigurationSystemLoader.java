/*
 * Brings a stored job step configuration in line with one system-provided definition. It looks up
 * an existing configuration by id in the caller's scope, or builds a new global, system-provided
 * one when none is found. It then applies the description, estimator, provider, filter predicate
 * and job type in that order, and finally calls saveOrUpdate. A missing estimator or provider name
 * raises a BizViolation that skips the save; it is added to the message collector and logged
 * rather than thrown, so a loader can go on with its other definitions.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.portal.IJobStepConfigurationSystemLoader;
import com.talbero.control.portal.jsm.ISystemProvidedJobStepConfigurationFilter;
import com.talbero.control.portal.jsm.SystemProvidedJobStepConfiguration;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;

import org.apache.log4j.Logger;

/**
 * This is an abstract implementation of @IJobStepConfigurationSystemLoader that provides some auxiliary methods
 * for creating and updating system provided Job step configurations.
 */
public abstract class AbstractJobStepConfigurationSystemLoader implements IJobStepConfigurationSystemLoader {

	/**
	 * Meant to be called by subclasses once for each provided definition. The lookup uses the
	 * caller's scope coordinates, but a newly created configuration is always given GLOBAL_LEVEL
	 * scope.
	 */
	protected void createOrUpdateJobStepConfiguration(UserContext inUserContext, MessageCollector inMessageCollector, SystemProvidedJobStepConfiguration inProvidedJobStepConfiguration) {

		try {
			JobStepConfiguration jobStepConfiguration = findExistingJobStepConfiguration(inUserContext, inProvidedJobStepConfiguration);

			if (jobStepConfiguration == null) {
				// The new entity exists only in memory until saveOrUpdate runs at the end of
				// updateJobStepConfiguration.
				jobStepConfiguration = createSystemProvidedJSConfiguration(inProvidedJobStepConfiguration.getId());
			} else {
				logUpdateStatus(jobStepConfiguration.getJscId(), "Updating existing system provided Job step configuration with id");
			}

			updateJobStepConfiguration(inUserContext, jobStepConfiguration, inProvidedJobStepConfiguration);

		} catch (BizViolation violation) {
			// The violation is recorded instead of being rethrown, so the caller learns of the
			// failure only through the collector and the log.
			inMessageCollector.appendMessage(violation);
			LOGGER.error("Error while processing Job step configuration with id " + inProvidedJobStepConfiguration.getId());
		}
	}

	private JobStepConfiguration findExistingJobStepConfiguration(UserContext inUserContext, SystemProvidedJobStepConfiguration inProvidedJobStepConfiguration) {

		ScopeCoordinates scopeCoordinates = inUserContext.getScopeCoordinate();

		return JobStepConfiguration.findSystemProvidedJobStepConfiguration(inProvidedJobStepConfiguration.getId(), scopeCoordinates);

	}

	/**
	 * Order matters: the estimator and provider checks can throw, and then the filter and job type
	 * are not applied and saveOrUpdate is never reached.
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
	 * A lookup and reassignment happen only when the provided name differs from the current
	 * estimator's extension name. A missing current estimator counts as different. For example,
	 * current "A" with provided "A" changes nothing, while provided "B" triggers the lookup.
	 */
	private void updateJobStepEstimator(UserContext inUserContext, JobStepConfiguration inJobStepConfiguration, String inEstimatorExtensionName) throws BizViolation {
		if (inEstimatorExtensionName != null) {
			String existingEstimator = inJobStepConfiguration.getJscEstimator() != null ? inJobStepConfiguration.getJscEstimator().getExtensionName() : null;
			if (!inEstimatorExtensionName.equals(existingEstimator)) {
				Extension extension = null;
				IExtension iExtension = JobStepConfiguration.findJobStepEstimatorExtension(inUserContext, inEstimatorExtensionName);

				// Incase the system provided extension is initialised newly, find the extension entity which is already persisted
				// else, the extension entity is already persisted
				// see the method JobStepConfiguration.findJobStepEstimatorExtension
				if (iExtension instanceof Extension) {
					extension = (Extension) iExtension;
				} else {
					extension = (Extension) HibernateApi.getInstance().load(Extension.class, iExtension.getUniqueKey());
				}
				logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job step estimator for configuration with id");
				inJobStepConfiguration.setJscEstimator(extension);
			}

		} else {
			// A null estimator name is a hard error here, and it aborts the update of the whole
			// configuration.
			throw BizViolation.create(ControlPropertyKeys.JOB_STEP_ESTIMATOR_IS_NULL, null, inJobStepConfiguration.getJscId());
		}
	}

	/**
	 * Follows the same rules as updateJobStepEstimator, applied to the job step provider: compare
	 * by extension name, look up only on change, and throw when the name is null.
	 */
	private void updateJobStepProvider(UserContext inUserContext, JobStepConfiguration inJobStepConfiguration, String inJobStepProviderName) throws BizViolation {
		if (inJobStepProviderName != null) {
			String existingJobStepProvider = inJobStepConfiguration.getJscJobStepProvider() != null ? inJobStepConfiguration.getJscJobStepProvider().getExtensionName() : null;
			if (!inJobStepProviderName.equals(existingJobStepProvider)) {
				Extension extension = null;
				IExtension iExtension = JobStepConfiguration.findJobStepProviderExtension(inUserContext, inJobStepProviderName);

				// Incase the system provided extension is initialised newly, find the extension entity which is already persisted
				// else, the extension entity is already persisted
				// see the method JobStepConfiguration.findJobStepProviderExtension
				if (iExtension instanceof Extension) {
					extension = (Extension) iExtension;
				} else {
					extension = (Extension) HibernateApi.getInstance().load(Extension.class, iExtension.getUniqueKey());
				}
				logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job step provider for configuration with id");
				inJobStepConfiguration.setJscJobStepProvider(extension);
			}
		} else {
			throw BizViolation.create(ControlPropertyKeys.JOB_STEP_PROVIDER_IS_NULL, null, inJobStepConfiguration.getJscId());
		}
	}

	/**
	 * Because a null current description always counts as changed, the setter also runs when both
	 * sides are null. A null provided description over a non-null current one fails the equals
	 * test, so the description is cleared.
	 */
	private void updateDescription(JobStepConfiguration inJobStepConfiguration, String inProvidedDescription) {
		String existingDescription = inJobStepConfiguration.getJscDescription();
		if (existingDescription == null || !existingDescription.equals(inProvidedDescription)) {
			logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating description for configuration with id");
			inJobStepConfiguration.setJscDescription(inProvidedDescription);
		}
	}

	/**
	 * The change test matches updateDescription: a null current job type always triggers a write,
	 * and a null provided type clears a set one.
	 */
	private void updateJobType(JobStepConfiguration inJobStepConfiguration, CheInstructionTypeEnum inProvidedJobType) {
		CheInstructionTypeEnum existingJobType = inJobStepConfiguration.getJscJobType();
		if (existingJobType == null || !existingJobType.equals(inProvidedJobType)) {
			logUpdateStatus(inJobStepConfiguration.getJscId(), "Updating Job type for configuration with id");
			inJobStepConfiguration.setJscJobType(inProvidedJobType);
		}
	}

	/**
	 * A null filter, or a filter whose value holder is null, leaves the current predicate
	 * untouched, so this step can replace a predicate but never remove one.
	 */
	private void updateFilterPredicate(JobStepConfiguration inJobStepConfiguration, ISystemProvidedJobStepConfigurationFilter inConfigurationFilter) throws BizViolation {
		if (inConfigurationFilter != null) {
			ValueHolder filterVao = inConfigurationFilter.getFilter();
			// Incase the system provided filter VO is null, then do not update
			if (filterVao != null) {
				// The provided value holder is wrapped in a SavedPredicate only to compare it; the
				// stored predicate itself is updated through updateFilterPredicate.
				if (inJobStepConfiguration.getJscFilterPredicate() == null || hasFilterChanged(inJobStepConfiguration.getJscFilterPredicate(), new SavedPredicate(filterVao))) {
					inJobStepConfiguration.updateFilterPredicate(filterVao);
				} 
			}
		}

	}

	/**
	 * Change is decided by comparing the generated HQL text, both sides rendered with the same
	 * alias. Predicates that mean the same thing but produce different text, such as terms in
	 * another order, therefore count as changed and get rewritten.
	 */
	private boolean hasFilterChanged(SavedPredicate inExistingFilter, SavedPredicate inNewFilter) {
		String existingFilterHQL = inExistingFilter.getExecutablePredicate().toHqlString(JS_FILTER_VALUE_SOURCE_ALIAS);
		String newFilterHQL = inNewFilter.getExecutablePredicate().toHqlString(JS_FILTER_VALUE_SOURCE_ALIAS);
		return !existingFilterHQL.equals(newFilterHQL);
	}


	/**
	 * Each message is the status text, one space, then the id, logged at INFO level.
	 */
	private static void logUpdateStatus(String inJscId, String inUpdateStatus) {
		LOGGER.info(inUpdateStatus + " " + inJscId);
	}

	/**
	 * Sets only the system-provided flag, the global scope and the id; every other field is filled
	 * in afterwards by updateJobStepConfiguration.
	 */
	private JobStepConfiguration createSystemProvidedJSConfiguration(String inJscId) {
		logUpdateStatus(inJscId, "Creating system provided Job step configuration with Id ");
		JobStepConfiguration jobStepConfiguration = new JobStepConfiguration();
		jobStepConfiguration.setJscSystemProvided(Boolean.TRUE);
		jobStepConfiguration.setJscScopeLevel(ScopeCoordinates.GLOBAL_LEVEL);
		jobStepConfiguration.setJscId(inJscId);
		return jobStepConfiguration;
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractJobStepConfigurationSystemLoader.class);
	/**
	 * Used only to render both predicates to HQL in hasFilterChanged; its exact value matters only
	 * in that both sides use the same one.
	 */
	private static final String JS_FILTER_VALUE_SOURCE_ALIAS = "JSF";
}
