/*
 * Tests that install a field transformer extension and run it through
 * FieldTransformExtensionHandler with the user context from getTestUserContextAtYrd1111. setUp
 * replaces any extension of the test name before each test, so every test starts from the same
 * code. Each test opens a Hibernate session, invokes the handler with a one-entry map, checks
 * status, transformed value and messages, and ends the session in a finally block. One test covers
 * a field the transformer supports and the other a field it rejects.
 */
package com.talbero.control.eci.extension.handlers;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.framework.metafields.MetafieldId;

import java.util.HashMap;
import java.util.Map;

/**
 * Tests invocation of a field transformer extension.
 */
public class FieldTransformExtensionSaTestSuite extends BaseArgoTestCase {

  /** The field transformer code extension used for testing */
  private static final String FIELD_TRANSFORM_EXAMPLE = "FieldTransformerTest";

  /**
   * Construct the test suite
   */
  public FieldTransformExtensionSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception
  {
    super.setUp();

    // Recreating the extension here means each test runs the current extension code rather than
    // whatever an earlier run left behind.
    createExtension();
  }

  public void testTransformSuccess() {

    final Map<MetafieldId, Object> transformMap = new HashMap<>();
    // POS_SLOT is a field the test extension supports; the test expects UNCONVERTED to come back
    // as CONVERTED.
    transformMap.put(ControlField.POS_SLOT, "UNCONVERTED");

    // The handler runs inside this Hibernate session, and the finally block ends it even when an
    // assertion fails.
    startHibernateAtYard1111();

    try {
      final FieldTransformExtensionResponse response = invokeExtension(transformMap);
      assertNotNull(response);
      assertEquals("Extension response status unexpected", ExtensionResponseStatus.OK, response.getStatus());
      assertEquals("Transformed value is unexpected", "CONVERTED", response.getFieldValue(ControlField.POS_SLOT));
      assertFalse("Errors were found", response.getMessageCollector().hasError());
      // A supported field must leave the collector empty, not just free of errors.
      assertEquals("MessageCollector size unexpected", 0, response.getMessageCollector().getMessageCount());
    } finally {
      endHibernate();
    }
  }

  public void testTransformFieldNotSupportedFailure() {

    final Map<MetafieldId, Object> transformMap = new HashMap<>();
    // POS_NAME is not supported by the test extension, so no transformed entry should come back
    // for it.
    transformMap.put(ControlField.POS_NAME, "UNCONVERTED");

    startHibernateAtYard1111();

    try {
      final FieldTransformExtensionResponse response = invokeExtension(transformMap);
      assertNotNull(response);
      // Status stays OK despite the rejected field; the failure shows only through the message
      // collector.
      assertEquals("Extension response status unexpected", ExtensionResponseStatus.OK, response.getStatus());
      // getFieldValue returns null here because the handler leaves unsupported fields out of the
      // transformed map.
      assertNull("Transformed value should not be present", response.getFieldValue(ControlField.POS_NAME));
      assertTrue("MessageCollector size unexpected", response.getMessageCollector().getMessageCount() > 0);
      assertTrue("Errors were not found", response.getMessageCollector().hasError());
    } finally {
      endHibernate();
    }

  }
  private void createExtension() {
    // Deleting first gives createOrUpdateExtension a known starting state.
    ExtensionTestUtils.deleteExtension(FIELD_TRANSFORM_EXAMPLE);
    ExtensionTestUtils.createOrUpdateExtension(ControlExtensionTypes.CTL_FIELD_TRANSFORMER, FIELD_TRANSFORM_EXAMPLE, FIELD_TRANSFORM_EXAMPLE);
  }

  private FieldTransformExtensionResponse invokeExtension(final Map<MetafieldId, Object> inTransformMap) {
    // The context copies the map, so later changes to the caller's map do not affect this
    // invocation.
    FieldTransformExtensionContext context = new FieldTransformExtensionContext(getTestUserContextAtYrd1111(),
                                                                                FIELD_TRANSFORM_EXAMPLE,
                                                                                inTransformMap);
    FieldTransformExtensionHandler handler = new FieldTransformExtensionHandler();

    // The handler looks the extension up by FIELD_TRANSFORM_EXAMPLE, the same name setUp created.
    return handler.invoke(context);
  }

}
