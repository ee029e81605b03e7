/*
 * Tests that RTG sequencer strategies and profiles sent as front-end JSON through the control
 * manager are stored as JSON resources and read back in a changed form. The stored name comes from
 * the update call, not from the payload. A lane mapped to a strategy name with no stored resource
 * falls back to "DefaultRtgStrategy". A metre setting comes back in centimetres. Each test writes
 * in one session, then opens a fresh session to load the stored resource through the JSON resource
 * manager and checks that the control manager lists two entries: the default plus the new one.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.model.PersistentProperty;
import com.talbero.argo.business.model.PropertyGroup;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgProfile;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class RtgProfileManagementSaTestSuite  extends BaseN4Test implements RtgMixin {
  /**
   * Used only to print the serialized configuration at debug level.
   */
  private static final Logger LOGGER =
          Logger.getLogger(RtgProfileManagementSaTestSuite.class);

  @Test
  public void testRtgStrategySerialization() {
    String strategyName = "strategyA";
    session().openAndRun(() -> {
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      // Takes the first configuration from the list; an empty list makes get(0) throw and fails
      // the test.
      RtgSequencerConfiguration defaultRtgSequencerConfiguration = controlManager.getRtgSequencerConfigurations(null).get(0);
      // The payload's own name is expected to be discarded; the strategy is later found only under
      // the name passed to the update call.
      defaultRtgSequencerConfiguration.setStrategyName("should be ignored");
      // Searches the properties of every group for the separation key; if none matches, the
      // orElseThrow fails the test.
      PersistentProperty property = defaultRtgSequencerConfiguration.getPropertyGroups().stream()
              .map(PropertyGroup::getProperties)
              .flatMap(Collection::stream)
              .filter(p -> "craneMinimumSeparationDistanceM".equals(p.getKey()))
              .findFirst()
              .orElseThrow(AssertionError::new);
      // 33.0 here is in metres; it is expected back as 3300 cm (33.0 × 100).
      property.setValue(33.0);
      String gsonRtgConfiguration = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(defaultRtgSequencerConfiguration);
      LOGGER.debug("Serialized strategy: " + gsonRtgConfiguration);
      controlManager.updateRtgSequencerConfiguration(strategyName, gsonRtgConfiguration);
    });

    // verify configuration strategy updated
    session().openAndRun(() -> {
      IJsonResourceManager jsonManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      // An empty Optional from either the name lookup or getPojoSafe becomes an AssertionError.
      BasicRtgConfigStrategy strategy = jsonManager.findByName(BasicRtgConfigStrategy.class, strategyName)
              .flatMap(JsonResource::getPojoSafe)
              .orElseThrow(AssertionError::new);
      Assert.assertEquals(3300L, strategy.getCraneMinimumSeparationDistanceCm());

      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      List<RtgSequencerConfiguration> allConfigs = controlManager.getRtgSequencerConfigurations(null);
      // Two configurations are expected: the default one read above plus strategyA.
      Assert.assertEquals(2L, allConfigs.size());
    });
  }

  @Test
  public void testRtgProfileSerializationWhenNoStrategiesExist() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    harness().writeModel(yardModel);

    String invalidStrategyName = "InvalidStrategy";
    String profileName = "TestProfileA";
    session().openAndRun(() -> {
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      // getOnlyElement throws unless there is exactly one profile, so the null check after it only
      // guards a null element.
      RtgSequencerProfile defaultProfile = (RtgSequencerProfile) Iterables.getOnlyElement(controlManager.getAllRtgSequencerProfiles());
      org.junit.Assert.assertNotNull("default profile not found", defaultProfile);
      Map<String, String> laneStrategyMap = defaultProfile.getLaneStrategyMap();
      Assert.assertEquals(2L, laneStrategyMap.size());
      Assert.assertTrue(laneStrategyMap.containsKey("A"));
      Assert.assertTrue(laneStrategyMap.containsKey("B"));
      // Lane A now refers to a strategy name that has no stored resource; the contains check after
      // serialization confirms the edit reached the JSON.
      laneStrategyMap.put("A", invalidStrategyName);

      String gsonRtgProfile = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(defaultProfile);
      Assert.assertTrue(gsonRtgProfile.contains(invalidStrategyName));
      // The literal is the same value as profileName, which the read-back session looks up.
      controlManager.updateRtgSequencerProfile("TestProfileA", gsonRtgProfile);
    });

    session().openAndRun(() -> {
      IJsonResourceManager jsonManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      BasicRtgProfile profile = jsonManager.findByName(BasicRtgProfile.class, profileName)
              .flatMap(JsonResource::getPojoSafe)
              .orElseThrow(AssertionError::new);
      Map<String, String> map = profile.getLaneStrategyMap();
      Assert.assertEquals(2L, map.size());
      // Both lanes are expected to hold the default: A because its invalid name was replaced, and
      // B because it held the default already.
      map.values().forEach(v -> Assert.assertEquals("DefaultRtgStrategy", v));

      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      List<RtgSequencerProfile> allProfiles = controlManager.getAllRtgSequencerProfiles();
      // The default profile plus TestProfileA.
      Assert.assertEquals("unexpected number of profiles", 2L, allProfiles.size());
    });
  }

  @Test
  public void testRtgProfileSerializationWithValidStrategyName() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    harness().writeModel(yardModel);

    String validStrategyName = "StrategyX";
    String invalidStrategyName = "InvalidStrategy";
    String profileName = "TestProfileA";
    session().openAndRun(() -> {
      IJsonResourceManager resourceManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      // Stores StrategyX so that lane A's mapping refers to an existing strategy; lane B's name is
      // left without a resource.
      resourceManager.createNew(new BasicRtgConfigStrategy(), validStrategyName);
    });

    session().openAndRun(() -> {
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      // Built from scratch rather than from the default profile, so only these two lane mappings
      // are sent.
      RtgSequencerProfile profile = new RtgSequencerProfile();
      profile.addLaneStrategyMapping("A", validStrategyName);
      profile.addLaneStrategyMapping("B", invalidStrategyName);
      profile.setProfileName("should be ignored");
      controlManager.updateRtgSequencerProfile(profileName, RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(profile));
    });

    session().openAndRun(() -> {
      IJsonResourceManager jsonManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      BasicRtgProfile profile = jsonManager.findByName(BasicRtgProfile.class, profileName)
              .flatMap(JsonResource::getPojoSafe)
              .orElseThrow(AssertionError::new);
      Map<String, String> map = profile.getLaneStrategyMap();
      Assert.assertEquals(2L, map.size());
      Assert.assertEquals(validStrategyName, map.get("A"));
      // Only the lane with the unknown name falls back; the valid name is kept as given.
      Assert.assertEquals("DefaultRtgStrategy", map.get("B"));

      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      List<RtgSequencerProfile> allProfiles = controlManager.getAllRtgSequencerProfiles();
      Assert.assertEquals("unexpected number of profiles", 2L, allProfiles.size());
    });
  }
}
