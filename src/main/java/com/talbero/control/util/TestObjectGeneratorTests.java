/*
 * Exercises TestObjectGenerator by feeding it JSON data files and recording every map it delivers.
 * The data files drive the generator with directives and also set properties such as the expected
 * message count. After processing, the tests read those properties back from the generator's
 * property map to check the recorded maps.
 */
package com.talbero.control.util;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestObjectGeneratorTests extends BaseTestCase {

  public TestObjectGeneratorTests(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * The expected values come from properties set in the same data file, so changing the file's
   * output means updating those properties there too.
   */
  public void testBasicFunctionality() throws Exception {
    final MockObjectProcessor mockObjectProcessor = new MockObjectProcessor();
    final TestObjectGenerator testObjectGenerator = new TestObjectGenerator(mockObjectProcessor);
    processJsonFile(testObjectGenerator, "testdata/eci/autodb/testObjectGeneratorTests-BasicFunctionality.json");
    final List<Map<String, Object>> messagesReceived = mockObjectProcessor.getProcessedMaps();
    LOGGER.debug(String.format("received: %s", messagesReceived));
    final int numMessagesReceived = messagesReceived.size();
    final Properties routerProperties = testObjectGenerator.getPropertyMap();
    LogUtils.forceLogAtInfo(LOGGER, String.format("%d total message(s) received", numMessagesReceived));
    // Integer.valueOf throws NumberFormatException if the data file does not set
    // expected-message-count.
    final int expectedMessageCount = Integer.valueOf(routerProperties.getProperty("expected-message-count"));
    assertEquals("incorrect number of message(s) routed", expectedMessageCount, numMessagesReceived);
    {
      final String expectedFirstKey = routerProperties.getProperty("expected-first-message-key");
      final String expectedFirstValue = routerProperties.getProperty("expected-first-message-value");
      // Indexes 0 and numMessagesReceived - 1 assume at least one message, so an expected count of
      // zero would pass the count check and then fail here with an index error.
      assertEquals("incorrect first map value", expectedFirstValue, messagesReceived.get(0).get(expectedFirstKey));
    }
    {
      final String expectedLastKey = routerProperties.getProperty("expected-last-message-key");
      final String expectedLastValue = routerProperties.getProperty("expected-last-message-value");
      assertEquals("incorrect last map value", expectedLastValue, messagesReceived.get(numMessagesReceived - 1).get(expectedLastKey));
    }
  }

  /**
   * Only logs the received maps and asserts nothing, so it fails only when processing throws.
   */
  public void testCodeExtensions() throws Exception {
    final MockObjectProcessor mockObjectProcessor = new MockObjectProcessor();
    final TestObjectGenerator testObjectGenerator = new TestObjectGenerator(mockObjectProcessor);
    processJsonFile(testObjectGenerator, "testdata/eci/autodb/testObjectGeneratorTests-CodeExtensions.json");
    LogUtils.forceLogAtInfo(LOGGER, String.format("received: %s", mockObjectProcessor.getProcessedMaps()));
  }


  /**
   * The parsed document is passed to process as a single object, and the nested try-with-resources
   * closes the reader before the stream.
   */
  private static void processJsonFile(@NotNull final TestObjectGenerator inTestObjectGenerator, @NotNull final String inJsonPathName)
      throws InterruptedException, IOException, BizViolation {
    try (final InputStream jsonInputStream = ArgoUtils.getFileInputStream(inJsonPathName)) {
      try (final Reader jsonReader = new InputStreamReader(jsonInputStream)) {
        inTestObjectGenerator.process(JSONConversionUtil.parse(jsonReader));
      }
    }
  }


  /**
   * Records a copy of each delivered map, because the generator passes the same map instance on
   * every delivery and would otherwise change earlier records.
   */
  private static class MockObjectProcessor implements IEciMapProcessor<Object> {

    public List<Map<String, Object>> getProcessedMaps() {
      // Returns a new list so callers cannot change the recorded history, although the maps inside
      // it are shared.
      return new ArrayList<Map<String, Object>>(_processedMaps);
    }

    @Override
    @Nullable
    public Object processMap(@NotNull final Map<String, Object> inObjectMap) {
      LOGGER.debug(String.format("received(%s)", inObjectMap));
      _processedMaps.add(new HashMap<String, Object>(inObjectMap));
      return null;
    }


    @NotNull
    private final List<Map<String, Object>> _processedMaps = new ArrayList<Map<String, Object>>();
  }

  private static final Logger LOGGER = Logger.getLogger(TestObjectGeneratorTests.class);

}
