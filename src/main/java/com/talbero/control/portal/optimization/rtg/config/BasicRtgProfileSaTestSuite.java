/*
 * JUnit tests, run inside the BaseN4Test harness, that fetch the BasicRtgProfile JSON converter
 * from the jsonResourceManager bean and check its behaviour. A default profile survives a
 * write-then-read round trip with a non-null lane strategy map. A JSON object holding only an
 * unknown field is still read. Map entries are written as a nested JSON object that plain Gson can
 * read back.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonConverter;
import com.talbero.argo.testharness.BaseN4Test;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class BasicRtgProfileSaTestSuite extends BaseN4Test {

	private static final Logger LOGGER = Logger.getLogger(BasicRtgProfileSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * @return a BasicRtgProfile JSON converter
	 */
	JsonConverter<BasicRtgProfile> getConverter() {
		IJsonResourceManager resMgr = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
		// checkNotNull throws NullPointerException when the resource manager has no converter for
		// BasicRtgProfile, so a test stops at setup instead of failing later on a null converter.
		return Preconditions.checkNotNull(resMgr.getConverterForClass(BasicRtgProfile.class));
	}

	@org.junit.Test
	public void testCreateJson() {
		JsonConverter<BasicRtgProfile> converter = getConverter();
		BasicRtgProfile instance = new BasicRtgProfile();
		String json = converter.toJson(instance);
		BasicRtgProfile profile = converter.fromJson(json);
		Assert.assertNotNull(profile.getLaneStrategyMap());
	}

	@org.junit.Test
	public void testDeserializationHasUnrecognizedFields() {
		String json = "{\"someUnrecognizedField\":true}";
		JsonConverter<BasicRtgProfile> converter = getConverter();
		BasicRtgProfile profile = converter.fromJson(json);
		Assert.assertNotNull(profile.getLaneStrategyMap());
	}

	@org.junit.Test
	public void testMapDeserialization() {
		JsonConverter<BasicRtgProfile> converter = getConverter();
		BasicRtgProfile instance = new BasicRtgProfile();
		instance.getLaneStrategyMap().put("abc", "def");
		String json = converter.toJson(instance);

		Gson gson = new Gson();
		// Parsing into a raw Map with a plain Gson checks the written JSON independently of the
		// converter; Gson represents nested JSON objects as LinkedTreeMap, which is why the cast
		// on the next line holds.
		Map map = gson.fromJson(json, Map.class);
		LinkedTreeMap laneStrategyMap = (LinkedTreeMap) map.get("laneStrategyMap");
		String def = (String) laneStrategyMap.get("abc");
		Assert.assertEquals("def", def);
	}
}
