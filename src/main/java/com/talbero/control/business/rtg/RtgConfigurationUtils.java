/*
 * Builds, saves and deletes RTG sequencer strategies and profiles that are stored as named JSON
 * resources, and lists RTG equipment pools and lane names. A stored strategy is a flat JSON map of
 * overrides. It is overlaid on the system default configuration, and its objective weights are
 * matched to objective-tree nodes by name. A stored profile maps lane names to strategy names, and
 * any lane whose strategy cannot be found is pointed at "DefaultRtgStrategy", both when profiles
 * are read and when they are saved. The update methods reject the names "DefaultRtgStrategy" and
 * "DefaultRtgProfile", which stand for the built-in defaults. Update, delete and activate calls
 * report their outcome as a small JSON status string. The JSON resource manager is looked up
 * afresh on each use; the only static state is the Gson instance and the cached advanced-measures
 * flag.
 */
package com.talbero.control.business.rtg;

import com.google.common.base.Functions;
import com.google.common.collect.TreeTraverser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.json.PersistentPropertyAdapter;
import com.talbero.argo.business.json.PropertyGroupAdapter;
import com.talbero.argo.business.json.QuestionAdapter;
import com.talbero.argo.business.json.QuestionnaireAdapter;
import com.talbero.argo.business.model.PersistentProperty;
import com.talbero.argo.business.model.PropertyGroup;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.control.business.model.ObjectiveNode;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerProfilesWrapper;
import com.talbero.control.business.model.RtgSequencerQuestion;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;
import com.talbero.control.business.rtg.config.ObjectiveNodeAdapter;
import com.talbero.control.business.rtg.config.RtgSequencerConfigurationAdapter;
import com.talbero.control.business.rtg.config.RtgSequencerProfileAdapter;
import com.talbero.control.business.rtg.config.RtgSequencerProfilesWrapperAdapter;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgProfile;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members, and the private constructor stops it from being instantiated.
 */
public final class RtgConfigurationUtils {

    private RtgConfigurationUtils() {
    }

    /**
     * Returns the system default followed by every stored strategy, with no strategy moved to the
     * front.
     */
    @NotNull
    public static List<RtgSequencerConfiguration> getAllRtgSequencerConfigurations() {
        return getAllRtgSequencerConfigurations(null);
    }

    @NotNull
    public static List<RtgSequencerConfiguration> getAllRtgSequencerConfigurations(String inFirstConfiguration) {
        List<RtgSequencerConfiguration> allConfigurations = new ArrayList<>();
        if (inFirstConfiguration != null) {
            Optional<JsonResource<BasicRtgConfigStrategy>> resourceEntity =
                    getJsonResourceManager().findByName(BasicRtgConfigStrategy.class, inFirstConfiguration);

            if (resourceEntity.isPresent()){
                JsonResource configEntity = resourceEntity.get();
                String strategyName = configEntity.getJsonresName();
                String strategyJson = configEntity.getJsonString();
                RtgSequencerConfiguration configuration = getOverriddenConfiguration(strategyJson);
                configuration.setStrategyName(strategyName);
                allConfigurations.add(configuration);
                LOGGER.warn("Adding configuration " + inFirstConfiguration + " first in list as requested.");
            }
        }

        // The default sits at index 0, or at index 1 when a requested first configuration was
        // found.
        allConfigurations.add(RtgSequencerConfiguration.getSystemDefault());

        List<JsonResource<BasicRtgConfigStrategy>> existingStrategies =
                getJsonResourceManager().findAll(BasicRtgConfigStrategy.class);

        for (JsonResource<BasicRtgConfigStrategy> existingStrategy : existingStrategies) {
            String strategyName = existingStrategy.getJsonresName();
            String strategyJson = existingStrategy.getJsonString();
            RtgSequencerConfiguration configuration = getOverriddenConfiguration(strategyJson);
            configuration.setStrategyName(strategyName);
            allConfigurations.add(configuration);
        }
        return allConfigurations;
    }

    /**
     * Starts from the system default and mutates it with the strategy's overrides. The result
     * holds default values for every setting the JSON does not name.
     */
    private static RtgSequencerConfiguration getOverriddenConfiguration(@NotNull final String inStrategyJson) {
        RtgSequencerConfiguration configuration = RtgSequencerConfiguration.getSystemDefault();
        applyStrategyOverrides(configuration, inStrategyJson);
        return configuration;
    }

    /**
     * A name with no stored strategy still succeeds. It returns the plain default configuration
     * carrying the requested name, which is how "DefaultRtgStrategy" resolves when nothing is
     * stored under it.
     */
    public static RtgSequencerConfiguration getRtgSequencerConfigurationWithName(@NotNull String inConfigurationName) {
        RtgSequencerConfiguration configuration = RtgSequencerConfiguration.getSystemDefault();
        String strategyJson = getStrategyJsonWithName(inConfigurationName);
        if (strategyJson != null) {
            applyStrategyOverrides(configuration, strategyJson);
        }
        configuration.setStrategyName(inConfigurationName);
        return configuration;
    }

    /**
     * The reserved-name check ignores case, so "defaultrtgstrategy" is rejected too. The rejection
     * is returned as a status string rather than thrown, so the caller must inspect the text to
     * know whether anything was saved.
     */
    public static String updateRtgSequencerConfiguration(@NotNull String inConfigurationName, @NotNull String inRtgSequencerConfig) {
        if ("DefaultRtgStrategy".equalsIgnoreCase(inConfigurationName)) {
            LOGGER.error("Request made to save a configuration with restricted name DefaultRtgStrategy. Request ignored.");
            return "{\"status\": \"Could not save Rtg Sequencer Configuration with restricted name DefaultRtgStrategy. Please use a different name.\"}";
        }

        // The regex "\\n" strips newline characters before parsing; carriage returns are left in
        // place. Malformed JSON makes Gson throw a JsonSyntaxException, which is not caught here.
        inRtgSequencerConfig = inRtgSequencerConfig.replaceAll("\\n", "");
        JsonArray arrayRepresentation = new Gson().fromJson(inRtgSequencerConfig, JsonArray.class);
        RtgSequencerConfiguration updatedRtgSequencerConfiguration = RtgSequencerConfiguration.fromJsonArray(arrayRepresentation);
        // Only the persistable form of the parsed configuration is stored. Reading it back goes
        // through applyStrategyOverrides on top of the defaults.
        String persistableConfiguration = updatedRtgSequencerConfiguration.getPersistableSequencerConfiguration();

        persistStrategy(inConfigurationName, persistableConfiguration);
        LOGGER.trace("Successfully updated the Rtg Sequencer Configuration for " + inConfigurationName);
        return "{\"status\": \"Successfully updated the Rtg Sequencer Configuration for " + inConfigurationName + ".\"}";
    }

    /**
     * Deletes the stored entity directly through HibernateApi, and reports a missing name as a
     * status string instead of an error.
     */
    public static String deleteRtgSequencerConfiguration(String inConfigurationName) {
        LOGGER.trace("Received a delete request for rtg configuration [" + inConfigurationName + "]");
        Optional<JsonResource<BasicRtgConfigStrategy>> resourceEntity =
                getJsonResourceManager().findByName(BasicRtgConfigStrategy.class, inConfigurationName);
        if (resourceEntity.isPresent()){
            JsonResource configEntity = resourceEntity.get();
            HibernateApi.getInstance().delete(configEntity);
            return "{\"status\": \"Successfully updated the Rtg Sequencer Configuration for " + inConfigurationName + ".\"}";
        }
        LOGGER.trace("Could not find Rtg Sequencer Configuration " + inConfigurationName);
        return "{\"status\": \"Could not find Rtg Sequencer Configuration for " + inConfigurationName + ".\"}";
    }

    /**
     * Returns the raw stored JSON, or null when no strategy has that name; the single caller
     * checks for null before applying overrides.
     */
    private static String getStrategyJsonWithName(@NotNull String inConfigurationName) {
        Optional<JsonResource<BasicRtgConfigStrategy>> resourceEntity =
                getJsonResourceManager().findByName(BasicRtgConfigStrategy.class, inConfigurationName);
        if (resourceEntity.isPresent()) {
            JsonResource configEntity = resourceEntity.get();
            return configEntity.getJsonString();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void applyStrategyOverrides(@NotNull RtgSequencerConfiguration inOutConfiguration, @NotNull String inStrategyJson) {
        Map<String, Object> overridesMap = new Gson().fromJson(inStrategyJson, Map.class);

        Map<String, Double> objectiveWeights = (Map<String, Double>) overridesMap.remove("objectiveWeights");

        if (objectiveWeights != null) {
            applyStrategyObjectiveOverrides(inOutConfiguration, objectiveWeights);
        }
        for (PropertyGroup group : inOutConfiguration.getPropertyGroups()) {
            for (PersistentProperty p : group.getProperties()) {
                if (overridesMap.containsKey(p.getKey())) {
                    p.setValue(overridesMap.get(p.getKey()));
                }
            }
        }
    }

    private static void applyStrategyObjectiveOverrides(@NotNull RtgSequencerConfiguration inOutConfiguration,
                                                        @NotNull Map<String, Double> inConfigurationObjectives) {
        // Indexes every node of the objective tree by name, walking breadth-first from the root.
        // Collectors.toMap throws IllegalStateException if two nodes share a name.
        Map<String, ObjectiveNode> indexed = TreeTraverser.using(ObjectiveNode::getChildren).breadthFirstTraversal(inOutConfiguration.getObjectiveRoot())
                .stream()
                .collect(Collectors.toMap(ObjectiveNode::getNodeName, Functions.identity()));
        for (Map.Entry<String, Double> objectiveMeasure : inConfigurationObjectives.entrySet()) {
            ObjectiveNode n = indexed.get(objectiveMeasure.getKey());
            if (n != null) {
                // Goes through toString and parseDouble because the map values come from untyped
                // Gson parsing. A numeric value such as 2.0 parses cleanly, a non-numeric string
                // throws NumberFormatException, and weight names not found in the tree are
                // skipped.
                n.setNodeValue(Double.parseDouble(objectiveMeasure.getValue().toString()));
            }
        }

    }

    /**
     * Acts as an upsert keyed by strategy name. An existing entity gets its JSON string replaced
     * in place; otherwise a new resource is created with the type name "BasicRtgConfigStrategy".
     * The method returns true on every path, and its caller ignores the result.
     */
    private static boolean persistStrategy(@NotNull String inStrategyName, @NotNull String inStrategyContent) {
        Optional<JsonResource<BasicRtgConfigStrategy>> resourceEntity =
                getJsonResourceManager().findByName(BasicRtgConfigStrategy.class, inStrategyName);
        if (resourceEntity.isPresent()){
            JsonResource configEntity = resourceEntity.get();
            configEntity.setJsonString(inStrategyContent);
            LOGGER.trace("Saved configuration to existing entity " + configEntity.getJsonresGkey());
        } else {
            JsonResource configEntity =
                    getJsonResourceManager().createNew(inStrategyContent, BasicRtgConfigStrategy.class.getSimpleName(), inStrategyName);
            LOGGER.trace("Saved configuration to NEW entity " + configEntity.getJsonresGkey());
        }
        return true;
    }


    /**
     * Collects each distinct pool name from active RTG machines, skipping machines without a pool,
     * and sorts the names case-insensitively. The duplicate check is case-sensitive, so "Pool" and
     * "pool" would both be listed.
     */
    public static List<String> getAllowedChePoolsSelection() {
        List<String> allowedChePoolNames = new ArrayList<>();

        List<Che> rtgs = getRtgList();
        for (Che rtg : rtgs) {
            ChePool rtgChePool = rtg.getChePool();
            if (rtgChePool != null && !allowedChePoolNames.contains(rtgChePool.getPoolName())) {
                allowedChePoolNames.add(rtgChePool.getPoolName());
            }
        }

        allowedChePoolNames.sort(String::compareToIgnoreCase);

        return allowedChePoolNames;
    }

    /**
     * Queries machines whose kind is RTG, and the active filter keeps obsolete ones out.
     */
    protected static List<Che> getRtgList() {
        DomainQuery dq = QueryUtils.createDomainQuery("Che")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.RTG));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    @NotNull
    public static List<RtgSequencerProfile> getAllRtgSequencerProfiles() {
        List<JsonResource<BasicRtgProfile>> existingProfiles = getJsonResourceManager().findAll(BasicRtgProfile.class);
        List<RtgSequencerProfile> allProfiles = existingProfiles.stream()
                .map(RtgConfigurationUtils::getOverriddenProfile)
                .collect(Collectors.toList());


        allProfiles.add(0, RtgSequencerProfile.getSystemDefault());
        if (allProfiles.size() == 1) {
            // This will mean we have just the default so set that as active for now.
            allProfiles.get(0).setActive(true);
        }
        LOGGER.debug("Returning " + allProfiles.size() + " rtg sequencer profiles");
        return allProfiles;
    }

    /**
     * Takes the name and active flag from the stored resource. When the stored profile object
     * cannot be read, it falls back to a new empty BasicRtgProfile.
     */
    private static RtgSequencerProfile getOverriddenProfile(@NotNull JsonResource<BasicRtgProfile> inPersistedProfile) {
        RtgSequencerProfile profile = RtgSequencerProfile.getSystemDefault();
        profile.setProfileName(inPersistedProfile.getJsonresName());
        profile.setActive(inPersistedProfile.getJsonresIsActive());
        applyProfileData(profile, inPersistedProfile.getPojoSafe().orElseGet(BasicRtgProfile::new));
        return profile;
    }

    /**
     * Loops over the lanes of the default profile, not the stored ones, so stored lanes unknown to
     * the default are dropped. An empty stored map leaves everything unchanged. For example, with
     * default lanes L1 and L2, stored {L1:"A", L3:"B"} and strategy A existing, the result is L1=A
     * and L2=DefaultRtgStrategy, and L3 is ignored.
     */
    private static void applyProfileData(RtgSequencerProfile inProfile, BasicRtgProfile inPersistedProfile) {
        Map<String, String> persistedLaneMap = inPersistedProfile.getLaneStrategyMap();
        if (!persistedLaneMap.isEmpty()) {
            for(String key : inProfile.getLaneStrategyMap().keySet()) {
                if (persistedLaneMap.containsKey(key)) {
                    String persistedStrategyName = persistedLaneMap.get(key);
                    if (doesStrategyExist(persistedStrategyName)) {
                        inProfile.addLaneStrategyMapping(key, persistedStrategyName);
                        continue;
                    }
                }
                LOGGER.warn("Persisted strategy not set for lane " + key + " or set strategy does not exist. Setting to default.");
                inProfile.addLaneStrategyMapping(key, "DefaultRtgStrategy");
            }
        }
    }

    /**
     * The reserved default name counts as existing without a lookup; any other name costs one
     * resource lookup per call.
     */
    private static boolean doesStrategyExist(String inStrategyName) {
        if ("DefaultRtgStrategy".equalsIgnoreCase(inStrategyName)) {
            return true;
        }
        Optional<JsonResource<BasicRtgConfigStrategy>> resourceEntity =
                getJsonResourceManager().findByName(BasicRtgConfigStrategy.class, inStrategyName);
        return resourceEntity.isPresent();
    }

    /**
     * Activating "DefaultRtgProfile" (ignoring case) only clears the active flag on stored
     * profiles, since the default is never stored. Any other name must be stored, or a failure
     * status is returned and nothing changes.
     */
    public static String activateRtgSequencerProfile(String inProfileName) {
        LOGGER.trace("Activating profile " + inProfileName);

        if ("DefaultRtgProfile".equalsIgnoreCase(inProfileName)) {
            getJsonResourceManager().clearActive(BasicRtgProfile.class);
        }
        else {
            Optional<JsonResource<BasicRtgProfile>> resourceEntity =
                    getJsonResourceManager().findByName(BasicRtgProfile.class, inProfileName);
            if (!resourceEntity.isPresent()) {
                return "{\"status\": \"Failed to activate the Rtg Sequencer Profile for " + inProfileName + ". Profile not found.\"}";
            }

            final JsonResource profileEntity = resourceEntity.get();
            getJsonResourceManager().setActive(profileEntity);
        }
        return "{\"status\": \"Successfully activated the Rtg Sequencer Profile for " + inProfileName + ".\"}";
    }

    public static boolean areAdvancedRtgSequencerMeasuresEnabled() {
        // Reads the system property once and caches the result in the public static field.
        // Boolean.valueOf is true only for "true" in any case, so values like "yes" disable the
        // measures. Later changes to the property are ignored unless the field is reset to null.
        // There is no synchronization, so concurrent first calls may both read the property, but
        // they store the same value.
        if (advancedSequencerMeasuresEnabled == null) {
            Properties systemProperties = System.getProperties();
            if (systemProperties.containsKey("Enable.Advanced.Rtg.Sequencer.Measures")
                    && Boolean.valueOf(systemProperties.getProperty("Enable.Advanced.Rtg.Sequencer.Measures"))) {
                LOGGER.warn("User has the advanced rtg sequencer measures flag set.");
                advancedSequencerMeasuresEnabled = Boolean.TRUE;
            } else {
                LOGGER.trace("User has the advanced rtg sequencer measures flag NOT set.");
                advancedSequencerMeasuresEnabled = Boolean.FALSE;
            }
        }

        return advancedSequencerMeasuresEnabled;
    }

    /**
     * Null means the system property has not been read yet; see
     * areAdvancedRtgSequencerMeasuresEnabled.
     */
    public static Boolean advancedSequencerMeasuresEnabled = null;

    /**
     * Parses the front-end JSON with the adapter-equipped Gson, redirects lanes with unknown
     * strategies, and then creates or updates the stored profile under the given name. Malformed
     * JSON throws from Gson and is not caught.
     */
    public static String updateRtgSequencerProfile(String inProfileName, String inRtgSequencerProfileString) {
        if ("DefaultRtgProfile".equalsIgnoreCase(inProfileName)) {
            LOGGER.error("Request made to save a profile with restricted name DefaultRtgProfile. Request ignored.");
            return "{\"status\": \"Could not save Rtg Sequencer Profile with restricted name DefaultRtgProfile. Please use a different name.\"}";
        }

        RtgSequencerProfile profileToUpdate =
                FRONT_END_RTG_SEQUENCER_GSON.fromJson(inRtgSequencerProfileString, RtgSequencerProfile.class);

        validateAndFixStrategies(profileToUpdate);

        final BasicRtgProfile persistableProfile = profileToUpdate.getPersistenceObject();
        getJsonResourceManager().createOrUpdate(persistableProfile, inProfileName);
        LOGGER.trace("Successfully updated the Rtg Sequencer Profile for " + inProfileName);
        return "{\"status\": \"Successfully updated the Rtg Sequencer Profile for " + inProfileName + ".\"}";
    }

    /**
     * Rewrites every lane whose strategy is null or not found so that it points to
     * "DefaultRtgStrategy". The put replaces the value of a key that already exists during the
     * entry iteration, so no key is added or removed.
     */
    private static void validateAndFixStrategies(@NotNull RtgSequencerProfile inOutProfileToUpdate) {
        IJsonResourceManager jsonResourceManager = (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
        for (Map.Entry<String, String> mapEntry : inOutProfileToUpdate.getLaneStrategyMap().entrySet()) {
            if (mapEntry.getValue() == null || !doesStrategyExist(mapEntry.getValue())) {
                // Set this to point to the default strategy
                inOutProfileToUpdate.getLaneStrategyMap().put(mapEntry.getKey(), "DefaultRtgStrategy");
            }
        }
    }

    /**
     * Deletes the stored profile directly through HibernateApi. A name that is not stored,
     * including "DefaultRtgProfile", yields a not-found status.
     */
    public static String deleteRtgSequencerProfile(String inProfileName) {
        Optional<JsonResource<BasicRtgProfile>> resourceEntity =
                getJsonResourceManager().findByName(BasicRtgProfile.class, inProfileName);
        if (resourceEntity.isPresent()) {
            JsonResource profileEntity = resourceEntity.get();
            HibernateApi.getInstance().delete(profileEntity);
            LOGGER.trace("Successfully deleted the Rtg Sequencer Profile " + inProfileName);
            return "{\"status\": \"Successfully updated the Rtg Sequencer Profile for " + inProfileName + ".\"}";
        }
        return "{\"status\": \"Could not find Rtg Sequencer Profile for " + inProfileName + ".\"}";
    }

    /**
     * The lane names are the names of the bin groups that BinGroup.findBinGroupsForOwningBin
     * returns for the given yard bin, in the order it returns them.
     */
    public static List<String> getRtgLaneNames(@NotNull AbstractBin inYardBinModel) {
        List<String> laneNames = new ArrayList<>();

        List<BinGroup> binGroups = BinGroup.findBinGroupsForOwningBin(inYardBinModel, true);
        for (BinGroup binGroup : binGroups) {
            laneNames.add(binGroup.getBgpName());
        }
        return laneNames;
    }

    /**
     * One shared Gson instance, built once when the class loads, with the type adapters the front
     * end's JSON shape needs and underscore field naming. A built Gson can be shared across
     * threads.
     */
    public static final Gson FRONT_END_RTG_SEQUENCER_GSON;
    static  {
        GsonBuilder rtgSequencerGsonBuilder = new GsonBuilder();
        rtgSequencerGsonBuilder.registerTypeAdapter(RtgSequencerQuestion.class, new QuestionAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(RtgSequencerQuestionnaire.class, new QuestionnaireAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(PersistentProperty.class, new PersistentPropertyAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(PropertyGroup.class, new PropertyGroupAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(ObjectiveNode.class, new ObjectiveNodeAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(RtgSequencerConfiguration.class, new RtgSequencerConfigurationAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(RtgSequencerProfilesWrapper.class, new RtgSequencerProfilesWrapperAdapter());
        rtgSequencerGsonBuilder.registerTypeAdapter(RtgSequencerProfile.class, new RtgSequencerProfileAdapter());
        rtgSequencerGsonBuilder.setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY);
        FRONT_END_RTG_SEQUENCER_GSON = rtgSequencerGsonBuilder.create();
    }

    /**
     * Fetches the bean from Roastery on every call instead of caching it in a field.
     */
    private static IJsonResourceManager getJsonResourceManager() {
        return (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
    }

    private static IArgoControlManager getArgoControlManager() {
        return (IArgoControlManager) Roastery.getBean("controlManager");
    }


    private static final Logger LOGGER = LogManager.getLogger(RtgConfigurationUtils.class);

}
