/*
 * Exercises the outbound transformer that turns UFV field-change events into DTLS container update
 * requests. It prepares a yard-move unit in a yard session, then passes event maps through
 * generateUfvEciMessages with the number of messages it expects. State changes run in separate
 * session calls between the checks, so each expectation sees the data set by the call before it.
 * assertContainerUpdateRequest validates a produced message and its request, and runs extra
 * attribute checks chosen by the keys of a fields map.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class UfvEventToContainerUpdateRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

	public UfvEventToContainerUpdateRequestTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testAutoCheSuitableUpdates() throws BizViolation, TimeoutException, InterruptedException {
		// The gkey is carried out of the session lambda through this holder because a local
		// captured by a lambda must be effectively final.
		final AtomicReference<Long> ufvGkey = new AtomicReference<>();

		final DtlsYardMoveTestData data = sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();

			DtlsYardMoveTestData inData = DtlsYardMoveTestData.getTestData();
			inData.reset();

			// This ECS reference is the GUID that every request checked below must carry.
			inData.getUfv().updateEcsUnitReference("EXISTING_TEST40FT001_REF");
			ufvGkey.set(inData.getUfv().getUfvGkey());

			return inData;
		}).throwIfError().getResult();

		Map<MetafieldId, Serializable> eventMap = new HashMap<>(2);

		eventMap.put(InvField.UFV_IS_AUTO_CHE_SUITABLE, Boolean.TRUE);
		Map<MetafieldId, Serializable> fieldsMap = new HashMap<>(2);

		// The fields map is still empty here, so only the envelope, GUID, IMPORT and N4UfvGkey
		// checks run.
		assertContainerUpdateRequest(generateUfvEciMessages(ufvGkey.get(), eventMap, 1), "EXISTING_TEST40FT001_REF", data.getUfvGkey(), fieldsMap);

		sessionForYard1111().invokeRunnable(() -> {
			// Only the key matters to the next check, which then also requires
			// NO_AUTOMATED_HANDLING among the additional attributes; the FALSE value is never
			// read.
			fieldsMap.put(InvField.UFV_IS_AUTO_CHE_SUITABLE, Boolean.FALSE); // Set No AutomatedHandling value
			data.getUfv().setFieldValue(InvField.UFV_IS_AUTO_CHE_SUITABLE, false);
		}).throwIfError();

		assertContainerUpdateRequest(generateUfvEciMessages(ufvGkey.get(), eventMap, 1), "EXISTING_TEST40FT001_REF", data.getUfvGkey(), fieldsMap);

		sessionForYard1111().invokeRunnable(()-> {
			// The event now carries only the door direction, and the count of 0 below expects no
			// request for it.
			eventMap.remove(InvField.UFV_IS_AUTO_CHE_SUITABLE);  // Remove No AutomatedHandling value
			eventMap.put(InvField.UFV_DOOR_DIRECTION, DoorDirectionEnum.SOUTH); // Set door dir to south
			data.getUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
		}).throwIfError();
		generateUfvEciMessages(ufvGkey.get(), eventMap, 0);

		// Change the block code of the unit's block
		sessionForYard1111().invokeRunnable(() -> {
			// The level-2 ancestor of the unit's bin is used as its block; the downcast is needed
			// because findAncestorBinAtLevel returns an AbstractBin.
			AbstractBin unitBlockBin = data.getUfv().getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2L);
			AbstractYardBlock ayb = HibernateApi.getInstance().downcast(unitBlockBin, AbstractYardBlock.class);
			ayb.updateBlockCodeChar(2, 'x');

		}).throwIfError();

		// After the block code edit, the same door-direction event is again expected to produce no
		// message.
		generateUfvEciMessages(ufvGkey.get(), eventMap, 0);

	}

	/**
	 * The message must have type "dtls_request" and an adapter id, and must wrap a
	 * ContainerUpdateRequest whose GUID equals inContainerGUID. The request is returned so callers
	 * can assert further.
	 */
	@NotNull
	protected ContainerUpdateRequest assertContainerUpdateRequest(@NotNull final Map<String, Object> inEciMessage, @NotNull final String inContainerGUID,
																  @NotNull final Serializable inUfvGkey, @NotNull final Map<MetafieldId, Serializable> inFieldsMap) {
		assertNotNull("eciMessage Not Null", inEciMessage);
		assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
		assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

		final ContainerUpdateRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), ContainerUpdateRequest.class);
		assertNotNull("ContainerGUID exists", tlsReq.getContainerGUID());
		assertEquals("GUID matches", inContainerGUID, tlsReq.getContainerGUID().getGUID());

		final ContainerUpdateInformation updInfo = tlsReq.getUpdatedInformation();

		assertNotNull("ContainerUpdateInformation exists", updInfo);

		final ContainerUpdateInformation.Metadata metadata = updInfo.getMetadata();
		assertNotNull("ContainerUpdateInformation has metadata", metadata);

		// The keys of inFieldsMap select the optional checks; a value is read only for the door
		// direction.
		if (inFieldsMap.containsKey(InvField.UFV_IS_AUTO_CHE_SUITABLE)) {

			assertTrue("AutoCheSuitable Attribute ", metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.NO_AUTOMATED_HANDLING));
		}

		if (inFieldsMap.containsKey(InvField.UFV_DOOR_DIRECTION)) {

			// The expected orientation is built by mapping the DoorDirectionEnum to a compass
			// direction with a null position, then converting that to a cardinal value.
			assertEquals("DoorDir element ", updInfo.getDoorOrientation(),
					DtlsCompassDirectionUtil.convertCompass2Cardinal(BaseTlsCompassDirectionUtil.getCompassDirection((DoorDirectionEnum) inFieldsMap.get(InvField.UFV_DOOR_DIRECTION), (LocPosition) null)));

		}

		assertNotNull("Import always", metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.IMPORT));
		// Every request must carry the UFV gkey as the custom attribute "N4UfvGkey".
		assertCustomAttribute(metadata.getCustomAttribute(), "N4UfvGkey", true, inUfvGkey);

		return tlsReq;
	}


}
