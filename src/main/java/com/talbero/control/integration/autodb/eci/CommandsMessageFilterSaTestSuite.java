/*
 * Checks that named pruning filters from the control ESB configuration let a commands message
 * through only when certain fields change. Each test looks up a filter bean, builds a map payload
 * with an EciMessageMutator, wraps it in a Mule message, then changes fields through the same
 * mutator and calls accept again on the same message. The tests expect those later field changes
 * to be seen by the filter. A filter's answer depends on earlier calls: an unchanged message
 * accepted once is rejected on the next call, so the order of accept calls and field changes in
 * each test matters.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

/**
 * Autodb tests for CommandsMessageFilter.
 */
public class CommandsMessageFilterSaTestSuite extends AutoDbTestCase {
  public CommandsMessageFilterSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testAscCommandsMessageFilterEstLiftComplTimes() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    // Turns on DEBUG for the filter's logger so its debug logging shows while the test runs.
    Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

    MapPayloadMessageGroovyExtensionFilter messageFilterObj =
            getExtensionFilter("ascCommandsPrunedMapPayloadMessageFilter");

    EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAscCommandsMessage();
    MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

    Date initialEstLiftTime = new Date();
    Date initialEstComplTime = new Date();

    // Set est lift and est compl times
    eciMessageMutator.setEciMessageField("ASCCOM_ESTIMATEDLIFTTIME", initialEstLiftTime);
    eciMessageMutator.setEciMessageField("ASCCOM_ESTCOMPLETIONTIME", initialEstComplTime);

    // The first call sees these times as new and passes; the second call has identical fields and
    // is pruned.
    assertTrue(messageFilterObj.accept(muleMessage));
    assertFalse(messageFilterObj.accept(muleMessage));

    // A 100-second shift (100000 ms from incrementDate) in the estimated completion time is still
    // pruned, and the same holds for the lift time below.
    eciMessageMutator.setEciMessageField("ASCCOM_ESTCOMPLETIONTIME", incrementDate(initialEstComplTime, 100));
    assertFalse(messageFilterObj.accept(muleMessage));

    eciMessageMutator.setEciMessageField("ASCCOM_ESTIMATEDLIFTTIME", incrementDate(initialEstLiftTime, 100));
    assertFalse(messageFilterObj.accept(muleMessage));
  }

  /**
   * Each order carries its own status, and a change to either one lets the message through exactly
   * once.
   */
  public void testAgvCommandsMessageFilterQcOrderFieldStatus() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

    MapPayloadMessageGroovyExtensionFilter messageFilterObj =
            getExtensionFilter("agvCommandsPrunedMapPayloadMessageFilter");

    EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvCommandsMessage();
    MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

    // Set order status
    eciMessageMutator.setEciMessageField("QCORDERS1_STATUS", "WORKING");
    eciMessageMutator.setEciMessageField("QCORDERS2_STATUS", "WORKING");

    assertTrue(messageFilterObj.accept(muleMessage));
    assertFalse(messageFilterObj.accept(muleMessage));

    // Only the first order changes here, so one pass is expected, then a prune for the unchanged
    // repeat.
    eciMessageMutator.setEciMessageField("QCORDERS1_STATUS", "COMPLETE");
    assertTrue(messageFilterObj.accept(muleMessage));
    assertFalse(messageFilterObj.accept(muleMessage));

    //If  we change the other one, it ought to pass thru
    eciMessageMutator.setEciMessageField("QCORDERS2_STATUS", "COMPLETE");
    assertTrue(messageFilterObj.accept(muleMessage));
  }


  /**
   * A null ETA counts as a value the filter can pass. The later steps find how large an ETA move
   * must be before the message goes through again.
   */
  public void testAgvCommandsMessageFilterEta() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

    MapPayloadMessageGroovyExtensionFilter messageFilterObj =
            getExtensionFilter("agvCommandsPrunedMapPayloadMessageFilter");

    EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvCommandsMessage();
    MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

    // Set eta to null, it should pass thru
    eciMessageMutator.setEciMessageField("AGVCOM_ETA", null);
    assertTrue(messageFilterObj.accept(muleMessage));
    assertFalse(messageFilterObj.accept(muleMessage));

    // Set eta
    Date initialEta = incrementDate(DateUtils.round(new Date(), Calendar.MINUTE), 46);
    eciMessageMutator.setEciMessageField("AGVCOM_ETA", initialEta);
    assertTrue(messageFilterObj.accept(muleMessage));
    assertFalse(messageFilterObj.accept(muleMessage));

    // Message should be pruned because the eta change is too small
    eciMessageMutator.setEciMessageField("AGVCOM_ETA", incrementDate(initialEta, 10));
    assertFalse(messageFilterObj.accept(muleMessage));

    // Message should NOT be pruned because the eta change is large enough
    eciMessageMutator.setEciMessageField("AGVCOM_ETA", incrementDate(initialEta, 16));
    // Sixteen seconds after initialEta passes, although it is only 6 seconds after the pruned
    // 10-second value.
    assertTrue(messageFilterObj.accept(muleMessage));
  }


  public void testQcCommandsMessageFilter() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

    MapPayloadMessageGroovyExtensionFilter messageFilterObj =
            getExtensionFilter("qcCommandsPrunedMapPayloadMessageFilter");

    // Starts with QCCOM_STATUS COMPLETE and QCORD_STATUS WORKING, and this first message passes.
    EciMessageMutator eciMessageMutator = populateBasicFileValuesForQcCommandsMessage();
    MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

    assertTrue(messageFilterObj.accept(muleMessage));

    // Message should be pruned because the update is not for in container location status
    eciMessageMutator.setEciMessageField("QCCOM_UPDATED", new Date());
    assertFalse(messageFilterObj.accept(muleMessage));

    // This should go
    eciMessageMutator.setEciMessageField("QCCOM_CONTAINERCURRLOCATION", AUTODB_POS_QC_PORTAL_TROLLEY);
    assertTrue(messageFilterObj.accept(muleMessage));

    // This should get pruned
    assertFalse(messageFilterObj.accept(muleMessage));
  }

  /**
   * Fetches the filter by bean name from the CONTROL ESB configuration. Each test names the filter
   * for its own message type.
   */
  @NotNull
  private MapPayloadMessageGroovyExtensionFilter getExtensionFilter(@NotNull String inFilterName) {
    return ControlEsbUtil.getEsbBean(MapPayloadMessageGroovyExtensionFilter.class,
                                     EsbConfigurationTypeEnum.CONTROL,
                                     inFilterName);
  }

  /**
   * Wraps the mutator's payload map in a DefaultMuleMessage. Every call loads a fresh empty test
   * context to supply the Mule context the message needs.
   */
  @NotNull
  private MuleMessage getMuleMessage(@NotNull EciMessageMutator inEciMessageMutator) throws MuleException {
    Map<String, Object> mapMessagePayload = inEciMessageMutator.getEciMessage();
    //Got Mule to load it for us
    MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
    muleTestContextManager.loadEmptyContext();
    return new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());
  }

  /**
   * Base agv_commands payload: adapter id, status COMPLETE, and created and updated times set to
   * now. Tests then add the fields under test.
   */
  @NotNull
  private EciMessageMutator populateBasicFieldValuesForAgvCommandsMessage() {
    EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_commands");
    eciMessageMutator
            .setEciMessageField("eciAdapterId", "ADAPTER_ID")
            .setEciMessageField("AGVCOM_STATUS", "COMPLETE")
            .setEciMessageField("AGVCOM_CREATED", new Date())
            .setEciMessageField("AGVCOM_UPDATED", new Date());
    return eciMessageMutator;
  }

  /**
   * Base asc_commands payload, built the same way as the agv one but with ASCCOM field names.
   */
  @NotNull
  private EciMessageMutator populateBasicFieldValuesForAscCommandsMessage() {
    EciMessageMutator eciMessageMutator = new EciMessageMutator("asc_commands");
    eciMessageMutator
            .setEciMessageField("eciAdapterId", "ADAPTER_ID")
            .setEciMessageField("ASCCOM_STATUS", "COMPLETE")
            .setEciMessageField("ASCCOM_CREATED", new Date())
            .setEciMessageField("ASCCOM_UPDATED", new Date());
    return eciMessageMutator;
  }


  /**
   * Base qc_commands payload with fixed command and order keys, 0 and 1. It sets no QCCOM_UPDATED
   * or container location, so the test can change those later.
   */
  @NotNull
  private EciMessageMutator populateBasicFileValuesForQcCommandsMessage() {
    EciMessageMutator eciMessageMutator = new EciMessageMutator("qc_commands");
    eciMessageMutator
            .setEciMessageField("eciAdapterId", "ADAPTER_ID")
            .setEciMessageField("QCCOM_COMMANDGKEY", 0)
            .setEciMessageField("QCCOM_ORDERGKEY", 1)
            .setEciMessageField("QCORD_STATUS", "WORKING")
            .setEciMessageField("QCCOM_STATUS", "COMPLETE");
    return eciMessageMutator;
  }

  /**
   * Converts seconds to milliseconds and adds them to the epoch time. For example, 46 adds 46000
   * ms. A negative count would move the date back.
   */
  @NotNull
  private Date incrementDate(@NotNull Date inDate, int inSecondsToAdd) {
    return new Date(inDate.getTime() + TimeUnit.SECONDS.toMillis(inSecondsToAdd));
  }

  private static final Logger LOGGER = Logger.getLogger(CommandsMessageFilterSaTestSuite.class);
  /**
   * Position string written into QCCOM_CONTAINERCURRLOCATION in the QC test to trigger a pass.
   */
  public static final String AUTODB_POS_QC_PORTAL_TROLLEY = "QCSPREADER.QC101.P.C.C";
}
