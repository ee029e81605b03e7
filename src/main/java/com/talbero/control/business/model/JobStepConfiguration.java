package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.portal.jsm.IJobStepProvider;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.EntityScoper;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.persistence.uniqueness.IEntityUniquenessAware;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.IFlexibleScope;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scoped configuration record. UNIQUE_FIELD_IDS makes id, scope level and scope gkey the unique
 * key, so the same id can exist once per scope node.
 */
public class JobStepConfiguration extends JobStepConfigurationHbr implements IFlexibleScope, IEntityUniquenessAware {

  public JobStepConfiguration() {
    // New records default to not system-provided. findSystemProvidedJobStepConfiguration only
    // matches rows whose flag was explicitly set to true, and isSystemProvided can unbox this
    // value without a null.
    setJscSystemProvided(Boolean.FALSE);
  }

  /**
   * Get the system-provided JobStepConfiguration record with the given id and scope.
   *
   * @param inJscId            configuration id
   * @param inScopeCoordinates scope to search in
   * @return the matching system-provided configuration
   */
  public static JobStepConfiguration findSystemProvidedJobStepConfiguration(String inJscId,
                                                                            ScopeCoordinates inScopeCoordinates) {
    DomainQuery dq = getFinderQuery(inJscId, inScopeCoordinates);
    // Narrows the shared finder query to system-provided rows only. Other rows with the same id
    // and scope are ignored here.
    dq.addDqPredicate(PredicateFactory.eq(ControlField.JSC_SYSTEM_PROVIDED, true));
    return (JobStepConfiguration) Roastery.getHibernateApi().getUniqueEntityByDomainQuery(dq);
  }

  /**
   * Finds the JobStepConfiguration for the provided id and scope. If nothing is found, returns null.
   *
   * @param inJscId            configuration id
   * @param inScopeCoordinates scope to search in
   * @return the first matching JobStepConfiguration, or null
   */
  public static JobStepConfiguration findJobStepConfiguration(String inJscId, ScopeCoordinates inScopeCoordinates) {
    JobStepConfiguration jobStepConfiguration = null;
    DomainQuery dq = getFinderQuery(inJscId, inScopeCoordinates);
    List<JobStepConfiguration> result = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    // The scoped finder query can match more than one row. Only the first is kept, and this method
    // adds no ordering of its own. An empty result gives null.
    if (!result.isEmpty()) {
      jobStepConfiguration = result.get(0);
    }
    return jobStepConfiguration;
  }

  /**
   * Applies job step provider extensions to generate list of the applicable job steps.
   *
   * @return - list of the applicable job steps.
   */
  public List<CheJobStepStateEnum> getJobStepSequence() throws BizViolation {
    final IExtension jspRecord = getJscJobStepProvider();
    IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext
            .getBean("extensionClassProvider");
    final Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(jspRecord);
    // The extension linked as job step provider must implement IJobStepProvider, or this cast
    // throws ClassCastException.
    return ((IJobStepProvider) extensionClassInstance).getJobSteps();
  }

  /**
   * Build appropriate domain query to pick appropriate record.
   *
   * @param inJscId            configuration id
   * @param inScopeCoordinates scope to search in
   * @return the finder query
   */
  public static DomainQuery getFinderQuery(String inJscId, ScopeCoordinates inScopeCoordinates) {
    // Restricts by scope through the level and gkey fields. The id predicate below is an exact
    // match.
    DomainQuery dq = ScopedQueryUtils.getEntityQueryForScope(inScopeCoordinates, "JobStepConfiguration",
            ControlField.JSC_SCOPE_LEVEL, ControlField.JSC_SCOPE_GKEY);
    dq.addDqPredicate(PredicateFactory.eq(ControlField.JSC_ID, inJscId));
    return dq;
  }

  public static QueryResult findAllFilterPredicates(UserContext inUserContext) {
    DomainQuery dq = QueryUtils.createDomainQuery("JobStepConfiguration")
            .addDqField(ControlField.JSC_FILTER_PREDICATE)
            .addDqPredicate(PredicateFactory.isNotNull(ControlField.JSC_FILTER_PREDICATE))
            .addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(),
                    ControlField.JSC_SCOPE_LEVEL, ControlField.JSC_SCOPE_GKEY))
            .addDqOrdering(Ordering.desc(ControlField.JSC_SCOPE_LEVEL));
    // Automatic scoping is off, so the scope restriction comes only from the effective-scope
    // predicate. Only the filter predicate column is fetched, and rows without one are excluded.
    // Higher scope levels come first.
    dq.setScopingEnabled(false);
    return Roastery.getHibernateApi().findValuesByDomainQuery(dq);
  }

  /**
   * Returns a list of {@link JobStepConfiguration}, the descending order by scope
   *
   * @param inUserContext user context
   * @param inJobTypes    list of job types to return steps by
   * @return a list of {@link JobStepConfiguration} entity
   */
  public static List findJobStepConfigurationsByJobType(@NotNull UserContext inUserContext,
                                                        @NotNull List<CheInstructionTypeEnum> inJobTypes) {
    DomainQuery dq = QueryUtils.createDomainQuery("JobStepConfiguration")
            .addDqPredicate(PredicateFactory.in(ControlField.JSC_JOB_TYPE, inJobTypes))
            .addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(),
                    ControlField.JSC_SCOPE_LEVEL, ControlField.JSC_SCOPE_GKEY))
            .addDqOrdering(Ordering.desc(ControlField.JSC_SCOPE_LEVEL));
    // Automatic scoping is off here as well; the effective-scope predicate is the only scope
    // filter. The descending scope level ordering puts rows from the highest scope level first.
    dq.setScopingEnabled(false);

    return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
  }

  public static JobStepConfiguration findJobStepConfigurationBy(@NotNull UserContext inUserContext,
                                                                @NotNull CheInstructionTypeEnum inJobType) {
    // Wraps the single job type for the IN query. Because results are ordered by scope level
    // descending, the first row is the one from the highest scope level. No match gives null.
    List<JobStepConfiguration> configurations =
            findJobStepConfigurationsByJobType(inUserContext, Arrays.asList(inJobType));
    return !configurations.isEmpty() ? configurations.get(0) : null;
  }

  /**
   * Retrieve job step estimator based on the extension name and related entity scopes
   *
   * @param inUserContext      user context
   * @param inEstimatorExtName estimator extension name
   * @return IExtension estimator extension
   * @throws com.talbero.framework.util.BizViolation - when estimator is not found.
   */
  public static IExtension findJobStepEstimatorExtension(UserContext inUserContext, String inEstimatorExtName) throws BizViolation {
    return ExtensionUtils.findExtension(inUserContext,
            ControlExtensionTypes.CTL_JOB_STEP_ESTIMATOR, inEstimatorExtName);
  }

  /**
   * Retrieve job step provider based on extension name and related entity scopes.
   *
   * @param inUserContext     user context
   * @param inProviderExtName provider extension name
   * @return IExtension provider extension.
   * @throws com.talbero.framework.util.BizViolation - when provider is not found.
   */
  public static IExtension findJobStepProviderExtension(UserContext inUserContext, String inProviderExtName) throws BizViolation {
    return ExtensionUtils.findExtension(inUserContext,
            ControlExtensionTypes.CTL_JOB_STEP_PROVIDER, inProviderExtName);
  }

  /**
   * Retrieves a list of job step provider extensions given a user context. The method generates a struct literal
   * DQ with only the relevant fields necessary to retrieve the job step provider.
   *
   * @param inUserContext - user context
   * @return - list of retrieved extensions
   */
  public static List<IExtension> fetchJobStepProviderBy(UserContext inUserContext) {
    // Returns the providers of every configuration in the effective scope, highest scope level
    // first. Rows with no provider gkey, or whose lookup reports an error, are logged and skipped.
    // The list can therefore be shorter than the row count, and it is empty, not null, when
    // nothing matches.
    List<IExtension> providerExtensions = null;

    // Generate the Domain Query to find business entity
    DomainQuery dq = QueryUtils.createDomainQuery("JobStepConfiguration")
            .addDqField(ControlField.JSC_JOB_STEP_PROVIDER)
            .addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(),
                    ControlField.JSC_SCOPE_LEVEL, ControlField.JSC_SCOPE_GKEY))
            .addDqOrdering(Ordering.desc(ControlField.JSC_SCOPE_LEVEL));
    // Automatic scoping is off; the effective-scope predicate alone limits the rows.
    dq.setScopingEnabled(false);

    // Retrieve the query result with the given struct literal DQ
    QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    // Initialize the list of extensions
    providerExtensions = new ArrayList<IExtension>(qr.getTotalResultCount());

    // Look up each provider extension referenced by the query results
    IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService) PortalApplicationContext
            .getBean("extensionService");
    for (int i = 0; i < qr.getTotalResultCount(); i++) {
      // Retrieve the GKEY of the extension held in the query results
      Serializable providerExtensionGKey = (Serializable) qr.getValue(i, ControlField.JSC_JOB_STEP_PROVIDER);
      if (providerExtensionGKey != null) {
        // Retrieve extension from database
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        // A fresh collector for each row means an error from one lookup neither hides nor blocks
        // the later ones.
        IExtension providerExtension = extensionService.findCodeExtensionByGKey(inUserContext, messageCollector, providerExtensionGKey);

        // Parse the message collector to see if any errors exist
        if (messageCollector.hasError()) {
          LOGGER.error(messageCollector.toLoggableString(inUserContext));
        } else {
          // Add the extension into the collection
          providerExtensions.add(providerExtension);
        }
      } else {
        // If missing a required key, the result cannot be used. Skip it with an error.
        LOGGER.error("Error getting job step provider gkey for query result");
      }
    }

    return providerExtensions;
  }

  /**
   * If an existing saved predicate is associated to this entity then it will
   * be removed.
   */
  private void dropExistingFilterPredicate() {
    SavedPredicate existingPredicate = getJscFilterPredicate();
    if (existingPredicate != null) {
      // The reference is cleared before the delete, so the entity never points at a deleted saved
      // predicate.
      setJscFilterPredicate(null);
      Roastery.getHibernateApi().delete(existingPredicate);
    }
  }

  /**
   * Creates a new saved predicate holding the filter criteria argument.
   * If there is already a filter criteria set, the existing saved predicate
   * will need to be removed.
   *
   * @param inPredicate the new filter criteria, or null to only clear the existing one
   */
  public void updateFilterPredicate(ValueHolder inPredicate) {
    HibernateApi hibernateApi = Roastery.getHibernateApi();
    // If there is already a filter criteria set, the existing saved predicate
    // must be removed
    dropExistingFilterPredicate();

    // Persist a new saved predicate
    if (inPredicate != null) {
      SavedPredicate newFilterPredicate = new SavedPredicate(inPredicate);
      // Saved before being linked, so the entity only ever references a persisted predicate.
      hibernateApi.save(newFilterPredicate);
      setJscFilterPredicate(newFilterPredicate);
    }
  }

  /**
   * Returns the ValueHolderDTO on the related SavedPredicate
   * (saved_predicate table contains the filter criteria)
   */
  @Nullable
  public ValueHolder getJscPredicateVao() {
    // Returns null when no saved predicate is linked.
    return getJscFilterPredicate() != null ?
            getJscFilterPredicate().getPredicateVao() : null;
  }

  /**
   * Used on UCD column for display in list.
   *
   * @return the scope level enum
   */
  public Object getJscScopeLevelName() {
    EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
    // Converts the stored numeric level to its scope enum for display. getScopeLevel needs the
    // level to be set.
    return scoper.getScopeEnum(getScopeLevel());
  }

  /**
   * Used on UCD column for display in list.
   *
   * @return the scope path name, or null if the entity is not yet saved
   */
  @Nullable
  public String getJscScopeName() {
    // Before anything is saved, entity scope transient with 'scope gkey' not set.
    if (getJscGkey() == null) {
      return null;
    }
    // Resolves level and key to scope coordinates, then to the scope node, whose path name is
    // shown.
    EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
    IScopeEnum scopeEnum = scoper.getScopeEnum(getScopeLevel());
    ScopeCoordinates sc = scoper.getScopeCoordinates(scopeEnum, getScopeKey());
    return scoper.getScopeNodeEntity(sc).getPathName();
  }

  public int getScopeLevel() {
    // Unboxes the Long scope level to int, so jscScopeLevel must be set before this is called.
    return getJscScopeLevel().intValue();
  }

  public Serializable getScopeKey() {
    return getJscScopeGkey();
  }

  @NotNull
  public MetafieldId getScopeKeyFieldId() {
    return ControlField.JSC_SCOPE_GKEY;
  }

  @NotNull
  public MetafieldId getScopeLevelFieldId() {
    return ControlField.JSC_SCOPE_LEVEL;
  }

  public boolean isSystemProvided() {
    return getJscSystemProvided();
  }

  public MetafieldId[] getUniqueKeyFieldIds() {
    return UNIQUE_FIELD_IDS;
  }

  public MetafieldId getPrimaryBusinessKey() {
    return ControlField.JSC_ID;
  }

  public static JobStepConfiguration hydrate(Serializable inGKey) {
    return (JobStepConfiguration) Roastery.getHibernateApi().load(JobStepConfiguration.class, inGKey);
  }

  @Override
  public BizViolation validateChanges(final FieldChanges inChanges) {
    // Violations from the superclass come first, and uniqueness violations are appended to the
    // same chain.
    BizViolation violationChain = super.validateChanges(inChanges);
    // to provide unique validation
    violationChain = validateUniqueKeys(violationChain);
    return violationChain;

  }

  //if filter criteria is null, show error
  private BizViolation validateMissingFilterPredicate(BizViolation inViolationChain) {
    if (getJscFilterPredicate() == null) {
      inViolationChain = BizViolation.create(ControlPropertyKeys.JOB_STEP_CONFIG_FILTER_CRITERIA_IS_NULL, inViolationChain,
              getJscId());
    }
    return inViolationChain;
  }

  private static final Logger LOGGER = Logger.getLogger(JobStepConfiguration.class);

  /**
   * Defines uniqueness: one row per combination of id, scope level and scope gkey. The same id at
   * two different scopes is allowed.
   */
  public static final MetafieldId[] UNIQUE_FIELD_IDS =
          {
                  ControlField.JSC_ID,
                  ControlField.JSC_SCOPE_LEVEL,
                  ControlField.JSC_SCOPE_GKEY
          };

}
