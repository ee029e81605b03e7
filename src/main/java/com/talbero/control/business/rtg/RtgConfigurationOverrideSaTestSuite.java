/*
 * Checks that a sequencer configuration saved under a new name keeps edits made to the default
 * configuration. Each test loads the default configuration in one session, changes a value,
 * serializes it with the front-end Gson and stores it as TestConfigurationA. In a second session
 * it reloads that name and compares the value with the one kept from the first session. One test
 * edits the first objective node and the other edits a numeric property.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.PersistentProperty;
import com.talbero.argo.business.model.PropertyGroup;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.framework.FrameworkFixture;
import com.talbero.argo.testharness.toolkit.OptimizationFixture;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.ObjectiveNode;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.framework.business.Roastery;

import java.util.Arrays;
import java.util.Collection;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.junit.Before;
import org.junit.Test;

public class RtgConfigurationOverrideSaTestSuite extends BaseN4Test {
    /**
     * Only the framework and optimization fixtures are loaded for these tests.
     */
    protected Collection<TestFixture> getFixtures() {
        return Arrays.asList(
                FrameworkFixture.INSTANCE,
                OptimizationFixture.INSTANCE
        );
    }

    @Before
    public void configureLogs() {
        // Runs before each test, so the configuration utilities log at DEBUG while the
        // configuration is saved and reloaded.
        _loggers.setLevel(RtgConfigurationUtils.class, Level.DEBUG);
    }

    @Test
    public void testOverrideConfigurationObjective() {
        ObjectiveNode modifiedNode = session().openAndGet(() -> {
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            Long yardGkey = (Long) ContextHelper.getThreadYardKey();
            // With a null argument, the first configuration in the returned list is taken as the
            // default to copy.
            RtgSequencerConfiguration defaultRtgSequencerConfiguration = controlManager.getRtgSequencerConfigurations(null).get(0);
            ObjectiveNode node = defaultRtgSequencerConfiguration.getObjectiveRoot().getChildren().get(0);
            // The change of +10 makes the saved value differ from the default; for example, a node
            // value of 5 is stored as 15.
            node.setNodeValue(node.getNodeValue() + 10);

            String gsonRtgConfiguration = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(defaultRtgSequencerConfiguration);
            controlManager.updateRtgSequencerConfiguration("TestConfigurationA", gsonRtgConfiguration);
            // The node returned here is compared after its session ends, so only its value is read
            // later.
            return node;
        });
        session().openAndRun(() -> {
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            Long yardGkey = (Long) ContextHelper.getThreadYardKey();
            RtgSequencerConfiguration rtgSequencerConfiguration = controlManager.getRtgSequencerConfiguration("TestConfigurationA");
            ObjectiveNode updatedNode = rtgSequencerConfiguration.getObjectiveRoot().getChildren().get(0);
            // The reloaded copy is read by its new name, so a match shows the edit was saved in
            // the override and not just kept in memory.
            TestCase.assertEquals("Sequencer configuration not updated",
                    modifiedNode.getNodeValue(),
                    updatedNode.getNodeValue());
        });
    }

    @Test
    public void testOverrideConfigurationProperty() {
        PersistentProperty modifiedProperty = session().openAndGet(() -> {
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            Long yardGkey = (Long) ContextHelper.getThreadYardKey();
            RtgSequencerConfiguration defaultRtgSequencerConfiguration = controlManager.getRtgSequencerConfigurations(null).get(0);
            // The test relies on the second property of the first property group; the type check
            // that follows stops it before any parsing if that property is not numeric.
            PersistentProperty property = defaultRtgSequencerConfiguration.getPropertyGroups().get(0).getProperties().get(1);
            TestCase.assertEquals("Unexpected property found. Expected a numeric type. Cannot proceed with test.",
                    "number",
                    property.getType().toLowerCase());
            // The value is parsed from its string form, so it works whether it is stored as a
            // number or as text; for example "5" becomes 15.0.
            Double newValue = Double.parseDouble(property.getValue().toString()) + 10;
            property.setValue(newValue);
            String gsonRtgConfiguration = RtgConfigurationUtils.FRONT_END_RTG_SEQUENCER_GSON.toJson(defaultRtgSequencerConfiguration);
            controlManager.updateRtgSequencerConfiguration("TestConfigurationA", gsonRtgConfiguration);
            return property;
        });
        session().openAndRun(() -> {
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            Long yardGkey = (Long) ContextHelper.getThreadYardKey();
            RtgSequencerConfiguration rtgSequencerConfiguration = controlManager.getRtgSequencerConfiguration("TestConfigurationA");
            PersistentProperty property = rtgSequencerConfiguration.getPropertyGroups().get(0).getProperties().get(1);
            TestCase.assertEquals("Unexpected property found. Expected a numeric type. Cannot proceed with test.",
                    "number",
                    property.getType().toLowerCase());
            // The reloaded value is parsed into a Double in the same way, so it compares equal to
            // the Double set in the first session even if it comes back in another form.
            TestCase.assertEquals("Sequencer configuration not updated",
                    modifiedProperty.getValue(),
                    Double.valueOf(Double.parseDouble(property.getValue().toString())));
        });
    }

}
