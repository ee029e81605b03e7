/*
 * Drives the outbound unit-event transformer against one test unit in yard 1111 and checks the
 * container update request it emits. The test seeds the unit inside a yard session, then changes
 * its power flags step by step. After each change it runs the transformer three times, once per
 * changed-attribute map, and checks the live-reefer flag and plug status carried in the request.
 * generateUnitEciMessages runs the transformer and enforces the expected message count, and
 * assertContainerUpdateReeferStateRequest inspects the message it returns. Each state change is
 * applied and error-checked in its own session call before the next round of transformer runs.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.PlugStatusEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InvField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitEventToContainerUpdateRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {
  /**
   * Constructor
   */
  public UnitEventToContainerUpdateRequestTransformerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Test reefer state update
   *
   * @throws BizViolation
   */
  public void testReeferStateUpdates() throws BizViolation, TimeoutException, InterruptedException {
    // The unit key is captured through an AtomicReference because the lambda can only write to
    // effectively final locals; the returned test data supplies the ufv gkey separately through
    // getUfvGkey.
    final AtomicReference<Long> unitGkey = new AtomicReference<>();
    DtlsYardMoveTestData data = sessionForYard1111().invokeCallable(() -> {
      // The run starts with no moves, history or work queues, so it does not depend on records
      // left by other tests.
      ControlTestUtils.purgeMovesAndHistory();
      ControlTestUtils.purgeAllWorkQueues();
      DtlsYardMoveTestData inData = DtlsYardMoveTestData.getTestData();
      inData.reset();
      // The ECS unit reference set here is the GUID every later request must carry, and requiring
      // power starts the unit with the live-reefer attribute expected.
      inData.getUfv().updateEcsUnitReference("EXISTING_TEST40FT001_REF");
      inData.getUfv().getUfvUnit().updateRequiresPower(true);
      unitGkey.set(inData.getUfv().getUfvUnit().getUnitGkey());
      return inData;
    }).throwIfError().getResult();

    // Each map names one changed attribute as the transformer's input. The same three maps produce
    // different plug statuses below as the unit's stored state changes, so the map values do not
    // decide the expected output.
    Map<MetafieldId, Serializable> isLiveReeferMap = new HashMap<>(5);
    isLiveReeferMap.put(InvField.UNIT_REQUIRES_POWER, true);

    Map<MetafieldId, Serializable> isPoweredMap = new HashMap<>(5);
    isPoweredMap.put(InvField.UNIT_IS_POWERED, false);

    Map<MetafieldId, Serializable> wantsPoweredMap = new HashMap<>(5);
    wantsPoweredMap.put(InvField.UNIT_WANT_POWERED, false);

    // In the initial state the unit requires power and its power status was never updated, so each
    // map must yield exactly one request with live reefer set and PLUGGED_OUT.
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_OUT, data.getUfvGkey());

    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_OUT, data.getUfvGkey());

    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_OUT, data.getUfvGkey());

    // updateOnPowerStatus(false, true, false) is reported as PENDING_PLUGIN. Later rounds show
    // that (true, true, false) gives PLUGGED_IN and (true, false, false) gives PENDING_UNPLUG.
    sessionForYard1111().invokeRunnable(() -> data.getUfv().getUfvUnit().updateOnPowerStatus(false, true, false)).throwIfError();
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_PLUGIN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_PLUGIN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_PLUGIN, data.getUfvGkey());

    sessionForYard1111().invokeRunnable(() -> data.getUfv().getUfvUnit().updateOnPowerStatus(true, true, false)).throwIfError();
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());

    // Clearing the power requirement drops the live-reefer attribute, while the plug status stays
    // PLUGGED_IN from the previous power status.
    sessionForYard1111().invokeRunnable(() -> data.getUfv().getUfvUnit().updateRequiresPower(false)).throwIfError();
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 1), "EXISTING_TEST40FT001_REF", false, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isPoweredMap, 1), "EXISTING_TEST40FT001_REF", false, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 1), "EXISTING_TEST40FT001_REF", false, PlugStatusEnum.PLUGGED_IN, data.getUfvGkey());

    // Both updates run in one session call, restoring the power requirement and setting (true,
    // false, false), so the expected request has live reefer again with PENDING_UNPLUG.
    sessionForYard1111().invokeRunnable(() -> {
      data.getUfv().getUfvUnit().updateRequiresPower(true);
      data.getUfv().getUfvUnit().updateOnPowerStatus(true, false, false);
    }).throwIfError();
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_UNPLUG, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), isPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_UNPLUG, data.getUfvGkey());
    assertContainerUpdateReeferStateRequest(generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 1), "EXISTING_TEST40FT001_REF", true, PlugStatusEnum.PENDING_UNPLUG, data.getUfvGkey());

    //try to update block code which should not trigger reefer state update
    sessionForYard1111().invokeRunnable(() -> {
      // Walks from the bin of the unit's last known position up to its ancestor at level 2. The
      // downcast is needed because that ancestor is typed as AbstractBin, and updateBlockCodeChar
      // belongs to AbstractYardBlock.
      AbstractBin unitBlockBin = data.getUfv().getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2);
      AbstractYardBlock ayb = HibernateApi.getInstance().downcast(unitBlockBin, AbstractYardBlock.class);
      ayb.updateBlockCodeChar(2, 'x');
    }).throwIfError();
    // An expected count of 0 asserts that none of the three attribute maps produces a request
    // after only the block code changed; the null result is ignored.
    generateUnitEciMessages(unitGkey.get(), isLiveReeferMap, 0);
    generateUnitEciMessages(unitGkey.get(), isPoweredMap, 0);
    generateUnitEciMessages(unitGkey.get(), wantsPoweredMap, 0);
  }

  /**
   * Generate the ECI message for Unit event.
   *
   * @param inUnitGkey                    {@link Serializable}
   * @param inAttributes                  {@link Map}
   * @param inExpectedMsgCount            {@link int}
   * @return {@link Map}
   * @throws BizViolation {@link BizViolation}
   */
  @SuppressWarnings("unchecked")
  @Nullable
  protected Map<String, Object> generateUnitEciMessages(@NotNull Serializable inUnitGkey, @Nullable Map<MetafieldId, Serializable> inAttributes, int inExpectedMsgCount) throws BizViolation {
    Map<String, Object> eciMessages;
    // Runs the transformer as a DB_ENTITY_UPDATED event for the unit, with the given map as the
    // changed attributes.
    Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeUnitEventTransformer(getTestUserContextAtYrd1111(), inUnitGkey, BusEventTypeEnum.DB_ENTITY_UPDATED, inAttributes);
    // The count is checked before anything else, so a mismatch fails here even when the caller
    // discards the result.
    assertEquals(inExpectedMsgCount, generatedEciMessages.size());
    // Only the first message is returned; when the expected count is 0, the method returns null
    // instead.
    if (!generatedEciMessages.isEmpty()) {
      eciMessages = generatedEciMessages.iterator().next();
      assertNotNull(eciMessages);
    } else {
      eciMessages = null;
    }
    return eciMessages;
  }

  /**
   * Assert the details of the outbound TLS ContainerUpdateRequest.
   *
   * @param inEciMessage                   {@link Map}
   * @param inContainerGUID                {@link String}
   * @param inExpectedLiveReeferAttribute  {@link boolean}
   * @param inExpectedPlugStatus           {@link PlugStatusEnum}
   * @param inUfvGkey                      {@link Serializable}
   * @return {@link ContainerUpdateRequest}
   */
  @NotNull
  protected static ContainerUpdateRequest assertContainerUpdateReeferStateRequest(@NotNull Map<String, Object> inEciMessage, @NotNull String inContainerGUID, boolean inExpectedLiveReeferAttribute, @NotNull PlugStatusEnum inExpectedPlugStatus, @NotNull Serializable inUfvGkey) {
    // The message envelope is checked first (type dtls_request and an adapter id), then the
    // ContainerUpdateRequest stored under dtls_request_message is unwrapped.
    assertNotNull("eciMessage Not Null", inEciMessage);
    assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
    assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
    ContainerUpdateRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"),ContainerUpdateRequest.class);
    assertNotNull("ContainerGUID exists", tlsReq.getContainerGUID());
    // The GUID is compared with the reference the caller passes, which is EXISTING_TEST40FT001_REF
    // in the test above.
    assertEquals("GUID matches", inContainerGUID, tlsReq.getContainerGUID().getGUID());
    ContainerUpdateInformation updInfo = tlsReq.getUpdatedInformation();
    assertNotNull("ContainerUpdateInformation exists", updInfo);

    ContainerUpdateInformation.Metadata metadata = updInfo.getMetadata();
    assertNotNull("ContainerUpdateInformation has metadata", metadata);
    // The expected boolean is compared with whether LIVE_REEFER is among the additional
    // attributes, so passing false asserts that the attribute is absent.
    assertEquals("LiveReefer attr.", inExpectedLiveReeferAttribute,  metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.LIVE_REEFER));
    PlugStatusEnum plugStatus = metadata.getPlugStatus();
    assertEquals("Plug status", inExpectedPlugStatus, plugStatus);
    assertNotNull("Import always", metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.IMPORT));
    // The request must carry inUfvGkey as the N4UfvGkey custom attribute.
    assertCustomAttribute(metadata.getCustomAttribute(), "N4UfvGkey", true, inUfvGkey);
    return tlsReq;
  }
}
