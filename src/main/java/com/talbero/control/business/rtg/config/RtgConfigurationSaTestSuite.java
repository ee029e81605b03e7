/*
 * Integration tests for creating, reading, updating, deleting and activating RTG sequencer
 * strategies and profiles through RtgConfigurationUtils, plus checks on the sequencer
 * questionnaire. Before each test a lane A model is written through the harness. Test strategies
 * and profiles start as default BasicRtgConfigStrategy and BasicRtgProfile objects. Each is
 * round-tripped through the converter the jsonResourceManager bean registers for its class, then
 * stored with createNew under a chosen name. Many tests write in one session().openAndRun block
 * and check in a later one, and a value that must cross blocks is held in a one-element array.
 */
package com.talbero.control.business.rtg.config;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonConverter;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerQuestion;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;
import com.talbero.control.business.rtg.RtgConfigurationUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgProfile;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RtgConfigurationSaTestSuite extends BaseN4Test implements RtgMixin {
    
    /**
     * Runs before each test, so every test starts with the lane A model in place;
     * testUpdateRtgSequencerProfile keys its lane-strategy map by "A".
     */
    @Before
    public void createTestLane() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        harness().writeModel(builder);
    }
    
    @Test
    public void testGetAllRtgSequencerConfigurationsWithOnlyDefaultStrategy() {
        session().openAndRun(() -> {
            List<RtgSequencerConfiguration> strategies = RtgConfigurationUtils.getAllRtgSequencerConfigurations();
            // Exactly one configuration is expected, since this test stores none of its own; this
            // count is the baseline the next test adds to.
            Assert.assertTrue("No strategies found!", strategies.size() == 1);
        });
    }
    
    @Test
    public void testGetAllRtgSequencerConfigurations() {
        String strategyName = "TestStrategy";
        
        session().openAndRun(() -> {
            BasicRtgConfigStrategy testStrategy = createTestStrategy();
            IJsonResourceManager resourceManager = (IJsonResourceManager) Roastery.
                    getBean("jsonResourceManager");
            resourceManager.createNew(testStrategy, strategyName);
            
            List<RtgSequencerConfiguration> strategies = RtgConfigurationUtils.getAllRtgSequencerConfigurations();
            // One stored by createNew above plus the one present at baseline: 1 + 1 = 2.
            Assert.assertTrue("No strategies found!", strategies.size() == 2);
        });
    }
    
    @Test
    public void testGetRtgSequencerConfigurationWithName() {
        String strategyName = "TestStrategy";
        
        session().openAndRun(() -> {
            RtgConfigurationUtils.getRtgSequencerConfigurationWithName(strategyName);
            
            BasicRtgConfigStrategy testStrategy = createTestStrategy();
            IJsonResourceManager resourceManager = (IJsonResourceManager) Roastery.
                    getBean("jsonResourceManager");
            resourceManager.createNew(testStrategy, strategyName);
        });
        
        // The strategy was stored in the first block, and the lookup by name runs only after that
        // block has completed.
        session().openAndRun(() -> {
            RtgSequencerConfiguration strategy = RtgConfigurationUtils.getRtgSequencerConfigurationWithName(strategyName);
            Assert.assertEquals("Unexpected strategy found!", strategyName, strategy.getStrategyName());
        });
    }
    
    @Test
    public void testPersistStrategy() {
        String strategyName = "TestStrategyOne";
        
        session().openAndRun(() -> {
            createAndPersistStrategy(strategyName);
        });
        
        // The read is in its own block so it happens only after the writing block has finished.
        session().openAndRun(() -> {
            Assert.assertNotNull("Persisted strategy not found!",
                                 getPersistedStrategy(strategyName));
        });
    }
    
    @Test
    public void testUpdateRtgSequencerConfiguration() {
        String strategyName = "TestStrategyOne";
        // Lambdas can capture only effectively final locals, so this one-element array carries the
        // configuration read in one session into the later ones.
        RtgSequencerConfiguration[] configuration = new RtgSequencerConfiguration[1];
        
        session().openAndRun(() -> {
            createAndPersistStrategy(strategyName);
        });
        
        session().openAndRun(() -> {
            configuration[0] = RtgConfigurationUtils.getRtgSequencerConfigurationWithName(strategyName);
            // 15.0 is the value of the first property in the first group of the default strategy
            // stored by createAndPersistStrategy.
            Assert.assertEquals("Unexpected Default value",
                                Double.valueOf(15.0), configuration[0].getPropertyGroups().get(0).getProperties().get(0).getValue());
        });
        
        session().openAndRun(() -> {
            // The change is made on the object read earlier and sent as the JSON string built by
            // FRONT_END_RTG_SEQUENCER_GSON, which is the form updateRtgSequencerConfiguration
            // takes.
            configuration[0].getPropertyGroups().get(0).getProperties().get(0).setValue(20.0);
            String configurationString = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(configuration[0]);
            RtgConfigurationUtils.updateRtgSequencerConfiguration(strategyName, configurationString);
        });
        
        session().openAndRun(() -> {
            RtgSequencerConfiguration alteredConfiguration = RtgConfigurationUtils.getRtgSequencerConfigurationWithName(strategyName);
            // Reading back 20.0 instead of 15.0 shows the update was stored under the same name.
            Assert.assertEquals("Updated configuration value incorrect",
                                Double.valueOf(20.0), alteredConfiguration.getPropertyGroups().get(0).getProperties().get(0).getValue());
        });
    }
    
    @Test
    public void testDeleteRtgSequencerConfiguration() {
        String strategyName = "TestStrategyOne";
        RtgSequencerConfiguration[] configuration = new RtgSequencerConfiguration[1];
        
        session().openAndRun(() -> {
            createAndPersistStrategy(strategyName);
        });
        
        session().openAndRun(() -> {
            configuration[0] = RtgConfigurationUtils.getRtgSequencerConfigurationWithName(strategyName);
            Assert.assertEquals("Unexpected Default value",
                                Double.valueOf(15.0), configuration[0].getPropertyGroups().get(0).getProperties().get(0).getValue());
        });
        
        session().openAndRun(() -> {
            RtgConfigurationUtils.deleteRtgSequencerConfiguration(strategyName);
        });
        
        session().openAndRun(() -> {
            List<RtgSequencerConfiguration> strategies = RtgConfigurationUtils.getAllRtgSequencerConfigurations();
            // Any configuration still carrying the deleted name fails the test; an empty list
            // passes.
            for (RtgSequencerConfiguration strategy : strategies) {
                if (strategy.getStrategyName().equals(strategyName)) {
                    Assert.fail("Deleted strategy still present.");
                }
            }
        });
    }
    
    @Test
    public void testGetAllRtgSequencerProfilesWithOnlyDefaultProfile() {
        session().openAndRun(() -> {
            List<RtgSequencerProfile> profiles = RtgConfigurationUtils.getAllRtgSequencerProfiles();
            // As with strategies, exactly one profile is expected before this test stores any.
            Assert.assertTrue("No profiles found!", profiles.size() == 1);
        });
    }
    
    @Test
    public void testGetAllRtgSequencerProfiles() {
        String profileName = "TestProfile";
        
        session().openAndRun(() -> {
            BasicRtgProfile testProfile = createTestProfile();
            IJsonResourceManager resourceManager = (IJsonResourceManager) Roastery.
                    getBean("jsonResourceManager");
            resourceManager.createNew(testProfile, profileName);
            
            List<RtgSequencerProfile> profiles = RtgConfigurationUtils.getAllRtgSequencerProfiles();
            // Baseline profile plus the one just stored gives 2.
            Assert.assertTrue("No profiles found!", profiles.size() == 2);
        });
    }
    
    @Test
    public void testPersistProfile() {
        String profileName = "TestProfileOne";
        
        session().openAndRun(() -> {
            createAndPersistProfile(profileName);
        });
        
        session().openAndRun(() -> {
            Assert.assertNotNull("Persisted profile not found!", getPersistedProfile(profileName));
        });
    }
    
    @Test
    public void testActivateProfile() {
        String profileName = "TestProfileActive";
        
        session().openAndRun(() -> {
            createAndPersistProfile(profileName);
        });
        
        session().openAndRun(() -> {
            RtgSequencerProfile profile = getPersistedProfile(profileName);
            // A freshly stored profile must exist and not yet be active, so the later check shows
            // that the activation call itself set the flag.
            Assert.assertTrue("Persisted profile not found or was unexpectedly active!", profile != null && !profile.isActive());
        });
        
        session().openAndRun(() -> {
            RtgConfigurationUtils.activateRtgSequencerProfile(profileName);
        });
        
        session().openAndRun(() -> {
            RtgSequencerProfile profile = getPersistedProfile(profileName);
            Assert.assertTrue("Persisted profile not found or was not active!", profile != null && profile.isActive());
        });
    }
    
    @Test
    public void testUpdateRtgSequencerProfile() {
        String strategyName = "TestStrategyZero";
        String profileName = "TestProfileOne";
        // One-element holder for the profile read in one session and edited in the next.
        RtgSequencerProfile[] profileObjects = new RtgSequencerProfile[1];
        String laneName = "A";
        
        session().openAndRun(() -> {
            // The strategy is stored first so that the name the profile is pointed at below exists
            // as a stored strategy.
            createAndPersistStrategy(strategyName);
            createAndPersistProfile(profileName);
        });
        
        session().openAndRun(() -> {
            profileObjects[0] = getPersistedProfile(profileName);
            Assert.assertNotNull("Test profile not found!", profileObjects[0]);
            // A default BasicRtgProfile is expected to map lane "A" to "DefaultRtgStrategy".
            Assert.assertEquals("Unexpected data in lane-strategy map for profile!",
                                "DefaultRtgStrategy", profileObjects[0].getLaneStrategyMap().get(laneName));
        });
        
        session().openAndRun(() -> {
            // The map is replaced whole, not edited, so the profile sent for update holds only the
            // pair A to TestStrategyZero.
            Map<String, String> laneStrategyMap = new HashMap<>();
            laneStrategyMap.put(laneName, strategyName);
            profileObjects[0].setLaneStrategyMap(laneStrategyMap);
            String profileString = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(profileObjects[0]);
            RtgConfigurationUtils.updateRtgSequencerProfile(profileName, profileString);
        });
        
        session().openAndRun(() -> {
            RtgSequencerProfile alteredProfile = getPersistedProfile(profileName);
            Assert.assertNotNull("Requested profile not found!", alteredProfile);
            // Storage must return both a non-empty map and the new strategy name for lane A.
            Assert.assertTrue("Expected lane-strategy map not found in profile!", !alteredProfile.getLaneStrategyMap().isEmpty());
            Assert.assertEquals("Updated profile lane-strategy map does not match!",
                                strategyName, alteredProfile.getLaneStrategyMap().get(laneName));
        });
    }
    
    @Test
    public void testUpdateDefaultProfile() {
        String profileName = "TestProfileOne";
        RtgSequencerProfile[] profileObjects = new RtgSequencerProfile[1];
        
        session().openAndRun(() -> {
            createAndPersistProfile(profileName);
        });
        
        session().openAndRun(() -> {
            String profileString = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(profileObjects[0]);
            // Updating the profile named "DefaultRtgProfile" is expected to be refused through the
            // returned status text, which must contain the failure message.
            String status = RtgConfigurationUtils.updateRtgSequencerProfile("DefaultRtgProfile", profileString);
            Assert.assertTrue("Unexpected status message received on update!",
                              status.contains("Could not save Rtg Sequencer Profile"));
        });
    }
    
    @Test
    public void testDeleteRtgSequencerProfile() {
        String profileName = "TestProfileOne";
        RtgSequencerProfile[] profileObjects = new RtgSequencerProfile[1];
        
        session().openAndRun(() -> {
            createAndPersistProfile(profileName);
        });
        
        session().openAndRun(() -> {
            // Existence is checked before deleting, so a null afterwards means the delete removed
            // it, not that it was never stored.
            Assert.assertNotNull("Persisted profile not found!", getPersistedProfile(profileName));
            RtgConfigurationUtils.deleteRtgSequencerProfile(profileName);
        });
        
        session().openAndRun(() -> {
            Assert.assertNull("Deleted profile found!", getPersistedProfile(profileName));
        });
    }
    
    @Test
    public void testGetRtgSequencerQuestionnaire() {
        // Runs outside session().openAndRun and takes the facade from PortalApplicationContext,
        // asking for the questionnaire as the harness's yard user with a new message collector.
        IControlBizFacade controlBizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
        RtgSequencerQuestionnaire questionnaire =
            controlBizFacade.getRtgSequencerQuestionnaire(harness().getUserForYard(),
                                                          MessageCollectorFactory.createMessageCollector());
        Assert.assertNotNull(questionnaire);
    }

    @Test
    public void testGetRtgSequencerQuestionnaireQuestions() {
        RtgSequencerQuestionnaire rtgSequencerQuestionnaire = new RtgSequencerQuestionnaire();
        List<RtgSequencerQuestion> rtgSequencerQuestions = rtgSequencerQuestionnaire.getRtgSequencerQuestions();
        // A new questionnaire is expected to hold exactly 21 questions.
        Assert.assertTrue("Unexpected number of questions in rtg sequencer questionnaire",
                rtgSequencerQuestions.size() == 21);
        // The table is logged at warn level, one row per question; it only produces output and
        // does not affect the result.
        LOGGER.warn("-------------- RTG SEQUENCER QUESTIONNAIRE (MetaData) -----------------");
        LOGGER.warn("uid     |   q    |     group   |   style     |   criteria1           |   criteria2                   |   has more?   |");
        for (RtgSequencerQuestion question : rtgSequencerQuestions) {
            List<String> criteria = question.getCriteria();
            // Each question needs at least one criterion; the row below prints the first two and
            // whether there are more than two.
            Assert.assertTrue("Criteria for " + question.getId() + " are empty!", criteria != null && !criteria.isEmpty());
            LOGGER.warn(question.getId() + "  |   " + question.getOriginalQuestionName() +
                    "    |   " + question.getGroupName() +
                    "     |   " + question.getType() +
                    "  |   " + criteria.get(0) + " | " + criteria.get(1) +
                    " | " + (criteria.size() > 2));

        }
        LOGGER.warn("------------------------------------------------------------------------");
    }
    
    // HELPERS
    private RtgSequencerConfiguration getPersistedStrategy(String inStrategyName) {
        // Scans every stored configuration and returns one whose strategy name equals the
        // argument, or null if none matches.
        List<RtgSequencerConfiguration> strategies = RtgConfigurationUtils.getAllRtgSequencerConfigurations();
        return strategies.stream().filter(s -> s.getStrategyName().equals(inStrategyName)).findAny().orElse(null);
    }
    
    private RtgSequencerProfile getPersistedProfile(String inProfileName) {
        List<RtgSequencerProfile> profiles = RtgConfigurationUtils.getAllRtgSequencerProfiles();
        // Same lookup as getPersistedStrategy, matching on profile name.
        return profiles.stream().filter(p -> p.getProfileName().equals(inProfileName)).findAny().orElse(null);
    }
    
    /**
     * Stores a fresh default strategy under the given name through the jsonResourceManager bean
     * and returns the object that was stored.
     */
    private static BasicRtgConfigStrategy createAndPersistStrategy(String inStrategyName) {
        BasicRtgConfigStrategy testStrategy = createTestStrategy();
        IJsonResourceManager resourceManager = (IJsonResourceManager) Roastery.
                getBean("jsonResourceManager");
        resourceManager.createNew(testStrategy, inStrategyName);
        return testStrategy;
    }
    
    private static BasicRtgConfigStrategy createTestStrategy() {
        // A new default strategy is written to JSON and read back through the converter registered
        // for its class, so the test object is exactly what that converter produces from its own
        // output.
        JsonConverter<BasicRtgConfigStrategy> converter = getConverterForRtgStrategyResource();
        BasicRtgConfigStrategy config = new BasicRtgConfigStrategy();
        String json = converter.toJson(config);
        return converter.fromJson(json);
    }
    
    private static JsonConverter<BasicRtgConfigStrategy> getConverterForRtgStrategyResource() {
        IJsonResourceManager manager = (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
        // checkNotNull throws NullPointerException if the resource manager returns no converter
        // for the class; the cast to the typed converter is unchecked.
        return (JsonConverter<BasicRtgConfigStrategy>) Preconditions.checkNotNull(
                manager.getConverterForClass(BasicRtgConfigStrategy.class));
    }
    
    /**
     * Profile counterpart of createAndPersistStrategy, storing a default profile under the given
     * name.
     */
    private BasicRtgProfile createAndPersistProfile(String inProfileName) {
        BasicRtgProfile testProfile = createTestProfile();
        IJsonResourceManager resourceManager = (IJsonResourceManager) Roastery.
                getBean("jsonResourceManager");
        resourceManager.createNew(testProfile, inProfileName);
        return testProfile;
    }
    
    private BasicRtgProfile createTestProfile() {
        // Same write-then-read round trip as createTestStrategy, using the profile converter.
        JsonConverter<BasicRtgProfile> converter = getConverterForRtgProfileResource();
        BasicRtgProfile config = new BasicRtgProfile();
        String json = converter.toJson(config);
        return converter.fromJson(json);
    }
    
    private IJsonResourceManager getJsonResourceManager() {
        return (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
    }

    private JsonConverter<BasicRtgProfile> getConverterForRtgProfileResource() {
        return (JsonConverter<BasicRtgProfile>) Preconditions.checkNotNull(getJsonResourceManager().
                getConverterForClass(BasicRtgProfile.class));
    }

    /**
     * Loop form of getPersistedProfile: returns the first profile whose name matches, else null.
     */
    private RtgSequencerProfile getRtgProfile(String inProfileName) {
        List<RtgSequencerProfile> profiles = RtgConfigurationUtils.getAllRtgSequencerProfiles();
        for (RtgSequencerProfile profile : profiles) {
            if (profile.getProfileName().equals(inProfileName)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * In its own session, deletes every JsonResource row whose type equals the profile converter's
     * JSON type name, which removes all stored profiles whatever their names.
     */
    private void purgeAllRtgProfiles() {
        session().openAndRun(() -> {
            DomainQuery dq = QueryUtils.createDomainQuery("JsonResource")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.JSONRES_TYPE,
                                                        getConverterForRtgProfileResource().getJsonTypeName()));
            HibernateApi.getInstance().deleteByDomainQuery(dq);
        });
    }

    private void purgeAllRtgStrategies() {
        // Same deletion as purgeAllRtgProfiles, using the strategy converter's type name.
        session().openAndRun(() -> {
            DomainQuery dq = QueryUtils.createDomainQuery("JsonResource")
                                       .addDqPredicate(PredicateFactory.eq(ArgoField.JSONRES_TYPE,
                                                                           getConverterForRtgStrategyResource().getJsonTypeName()));
            HibernateApi.getInstance().deleteByDomainQuery(dq);                                
        }); 
    }
   
    /**
     * Static, so it is set when the class loads, even though it is declared after the methods that
     * use it.
     */
    private static final Logger LOGGER = LogManager.getLogger(RtgConfigurationSaTestSuite.class);
    
}
