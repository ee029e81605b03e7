/*
 * Checks that the JSON converter the resource manager registers for BasicRtgConfigStrategy can
 * round-trip an instance, fills missing keys from the field initializers, accepts unknown keys,
 * and writes the weight map under its serialized key. getConverter fetches the converter through
 * the roastery bean, and checkNotNull fails with NullPointerException when none is registered.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonConverter;
import com.talbero.argo.testharness.BaseN4Test;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class BasicRtgConfigStrategySaTestSuite extends BaseN4Test {

    private static final Logger LOGGER = Logger.getLogger(BasicRtgConfigStrategySaTestSuite.class);

    static {
        // Debug level lets testCreateJson print the JSON it produces.
        LOGGER.setLevel(Level.DEBUG);
    }

    JsonConverter<BasicRtgConfigStrategy> getConverter() {
        IJsonResourceManager manager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
        return (JsonConverter<BasicRtgConfigStrategy>) Preconditions.checkNotNull(manager.getConverterForClass(BasicRtgConfigStrategy.class));
    }

    @Test
    public void testCreateJson() {
        final JsonConverter<BasicRtgConfigStrategy> converter = getConverter();
        BasicRtgConfigStrategy config = new BasicRtgConfigStrategy();

        final String json = converter.toJson(config);
        final BasicRtgConfigStrategy deserialized = converter.fromJson(json);
        LOGGER.debug(json);
    }

    @Test
    public void testDeserializationUsesDefaultsOnMissingFields() {
        final String json = "{\"isMixedSequencingEnabled\":true}";

        final JsonConverter<BasicRtgConfigStrategy> converter = getConverter();
        final BasicRtgConfigStrategy deserialized = converter.fromJson("{\"isMixedSequencingEnabled\":true}");

        Assert.assertTrue(deserialized.isMixedSequencingEnabled());
        Assert.assertNotNull(deserialized.getChePoolNames());
        // Defaults are compared against a freshly constructed instance, so changing an initializer
        // does not require editing the test.
        Assert.assertEquals(deserialized.getSearchRuntimeMillis(), new BasicRtgConfigStrategy().getSearchRuntimeMillis());
    }

    @Test
    public void testDeserializationHasUnrecognizedFields() {
        final String json = "{\"someUnrecognizedField\":true}";

        final JsonConverter<BasicRtgConfigStrategy> converter = getConverter();
        final BasicRtgConfigStrategy deserialized = converter.fromJson("{\"someUnrecognizedField\":true}");

        Assert.assertNotNull(deserialized.getChePoolNames());
        // An unknown key must not raise an exception, and the fields keep their initializer
        // values.
        Assert.assertEquals(deserialized.getSearchRuntimeMillis(), new BasicRtgConfigStrategy().getSearchRuntimeMillis());
    }

    @Test
    public void testMapDeserialization() {
        final JsonConverter<BasicRtgConfigStrategy> converter = getConverter();

        BasicRtgConfigStrategy strategy = new BasicRtgConfigStrategy();
        strategy._objectiveWeights.put("abc", 1290.8);
        final String json = converter.toJson(strategy);

        // Parsing with plain Gson into a Map checks the raw JSON layout: the map must sit under
        // objectiveWeights, and the number must read back as 1290.8.
        final Map<String, Object> map = new Gson().fromJson(json, Map.class);
        final Double value = ((Map<String, Double>) map.get("objectiveWeights")).get("abc");

        Assert.assertEquals(Double.valueOf(1290.8), value);
    }
}
