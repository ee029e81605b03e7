/*
 * Checks the transformer that
 * DtlsControlTestUtils.executeContainerIdentificationRequestTransformer runs for a UFV gkey and an
 * ECS reference, in a vessel discharge flow and a rail discharge flow. Each test builds discharge
 * data in a yard session and steps the unit and its carry work instruction through stages. After
 * each step it calls generateUnitAddedEciMessages with the count it expects, 0 or 1. When one
 * message is expected, assertContainerUpdateRequest checks its envelope, GUID and gkey attribute,
 * and returns the request so the ISO id can also be checked. A null reference or gkey, an edited
 * block code and an apron position each expect no message.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.data.dtls.DtlsVesselDischargeTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitAddedEventToContainerUpdateRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

	public UnitAddedEventToContainerUpdateRequestTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testUpdatesForVesselDischarge() throws BizViolation, TimeoutException, InterruptedException {
		// The work assignment gkey is kept across session calls so a later session can rehydrate
		// the assignment by key instead of reusing an entity loaded in an earlier session.
		final AtomicReference<Long> qcWaGkey = new AtomicReference<>();

		final DtlsVesselDischargeTestData data = sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();

			resetVesselVisitBerth();

			DtlsVesselDischargeTestData inData = DtlsVesselDischargeTestData.getTestData();
			inData.reset();

			return inData;
		}).throwIfError().getResult();

		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);

		// Unit doesn't exist yet
		generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 0);

		// Unit got recovered
		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch QC WI
			WorkAssignment qcWa = data.dispatchQcMove();
			qcWaGkey.set(qcWa.getWorkassignmentGkey());
			// QC lifts up to main trolley
			data.moveFromVesselToMainTrolley(qcWa);
			// Just identify
			data.identifyContainer(qcWa);

			// After identification the carry WI is FETCH_UNDERWAY, and a message is still not
			// expected.
			assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, data.getCarryWi().getWiMoveStage());
			assertNotNull(data.getUfv().getUfvCasUnitReference());
			// The CAS reference is copied into the ECS reference, so the unit carries an ECS
			// reference from here on.
			data.getUfv().updateEcsUnitReference(data.getUfv().getUfvCasUnitReference());

		}).throwIfError();

		// Unit is in transfer - not available
		generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 0);

		// Landing on the quay TP lane moves the carry WI to CARRY_READY, and from this point one
		// message is expected.
		sessionForYard1111().invokeRunnable(() -> {
			// QC lands on quay TP lane
			data.moveFromMainTrolleyToQcLane(WorkAssignment.hydrate(qcWaGkey.get()), getEciPositionFor(data.getAutoDbPosQcTp()));

			assertEquals(WiMoveStageEnum.CARRY_READY, data.getCarryWi().getWiMoveStage());
		}).throwIfError();

		// The QC reference id passed to the transformer is also the GUID expected in the request.
		ContainerUpdateRequest req = assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 1), data.getQcRefId(), data.getUfvGkey());
		ContainerUpdateInformation updInfo = req.getUpdatedInformation();

		assertNotNull("ISOID exists", updInfo.getContainerID());
		assertEquals("ISOID matches", data.getUnitId(), updInfo.getContainerID().getISOID());

		// CARRY_UNDERWAY, PLANNED and COMPLETE in turn each still expect exactly one message.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 1), data.getQcRefId(), data.getUfvGkey());

		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 1), data.getQcRefId(), data.getUfvGkey());

		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.COMPLETE)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 1), data.getQcRefId(), data.getUfvGkey());

		// Empty REF id - no message
		generateUnitAddedEciMessages(data.getUfvGkey(), (String)null, 0);
		// Empty UFVGKEY id - no message
		generateUnitAddedEciMessages(null, data.getQcRefId(), 0);

		sessionForYard1111().invokeRunnable(() -> {
			// The level-2 ancestor of the unit's bin is downcast to its yard block so that the
			// block code can be edited.
			AbstractBin fromBlockBin = data.getUfv().getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2L);
			AbstractYardBlock ayb = HibernateApi.getInstance().downcast(fromBlockBin, AbstractYardBlock.class);
			ayb.updateBlockCodeChar(2, 'x');

		}).throwIfError();

		// Block no longer supports EC System, no message to be generated
		generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 0);

		// The unit's last known position moves to the APRN logical block, so the next transformer
		// run sees a non-yard position.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiUfv().updateLastKnownPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN), new Date())).throwIfError();

		// Position type is not yard - no message
		generateUnitAddedEciMessages(data.getUfvGkey(), data.getQcRefId(), 0);
	}

	public void testUpdatesForRailDischarge() throws BizViolation, TimeoutException, InterruptedException {

		// The WI is split at the rail TZ during setup, before the data is handed back.
		final DtlsRailDschTestData data = sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();

			DtlsRailDschTestData inData = DtlsRailDschTestData.getTestData();
			inData.reset();

			inData.splitWiAtRailTz();

			return inData;
		}).throwIfError().getResult();

		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);

		// Unit doesn't exist yet
		generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 0);

		sessionForYard1111().invokeRunnable(() -> {
			// In the rail flow, completing the RGC discharge leaves the carry WI PLANNED, and one
			// message is expected straight away.
			data.completeRgcDischarge();
			assertEquals(WiMoveStageEnum.PLANNED, data.getCarryWi().getWiMoveStage());
		}).throwIfError();

		// The literal reference passed to the transformer is also the GUID each request must carry
		// in this test.
		ContainerUpdateRequest req = assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 1), "TEST0000001_REF", data.getUfvGkey());
		ContainerUpdateInformation updInfo = req.getUpdatedInformation();

		assertNotNull("ISOID exists", updInfo.getContainerID());
		assertEquals("ISOID matches", data.getUnitId(), updInfo.getContainerID().getISOID());

		// The same three stage changes as in the vessel test each still expect one message.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 1), "TEST0000001_REF", data.getUfvGkey());

		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 1), "TEST0000001_REF", data.getUfvGkey());

		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.COMPLETE)).throwIfError();
		assertContainerUpdateRequest(generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 1), "TEST0000001_REF", data.getUfvGkey());

		// Empty REF id - no message
		generateUnitAddedEciMessages(data.getUfvGkey(), (String)null, 0);
		// Empty UFVGKEY id - no message
		generateUnitAddedEciMessages(null, "TEST0000001_REF", 0);

		sessionForYard1111().invokeRunnable(() -> {
			// The block edit and the apron move below repeat the vessel test's no-message cases
			// for the rail unit.
			AbstractBin fromBlockBin = data.getUfv().getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2L);
			AbstractYardBlock ayb = HibernateApi.getInstance().downcast(fromBlockBin, AbstractYardBlock.class);
			ayb.updateBlockCodeChar(2, 'x');

		}).throwIfError();

		// Block no longer supports EC System, no message to be generated
		generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 0);

		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiUfv().updateLastKnownPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN), new Date())).throwIfError();

		// Position type is not yard - no message
		generateUnitAddedEciMessages(data.getUfvGkey(), "TEST0000001_REF", 0);
	}

	/**
	 * The transformer runs with the test user context at yard 1111, and the number of messages it
	 * produces must equal inExpectedMsgCount. The first message is returned, or null when there
	 * are none, which callers passing 0 ignore.
	 */
	@Nullable
	protected Map<String, Object> generateUnitAddedEciMessages(@Nullable final Serializable inUfvGkey, @Nullable final String inEcsUnitRef, final int inExpectedMsgCount)
			throws BizViolation {
		final Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeContainerIdentificationRequestTransformer(getTestUserContextAtYrd1111(),
				inUfvGkey, inEcsUnitRef);

		assertEquals(inExpectedMsgCount, generatedEciMessages.size());

		final Map<String, Object> eciMessages;
		if (!generatedEciMessages.isEmpty()) {
			// Callers expect at most one message, so the first element is the whole result.
			eciMessages = generatedEciMessages.iterator().next();
			assertNotNull(eciMessages);
		} else {
			eciMessages = null;
		}

		return eciMessages;
	}

	/**
	 * Unlike the UFV variant, this takes no fields map and runs no optional attribute checks. It
	 * only validates the envelope and the GUID, then returns the request.
	 */
	@NotNull
	protected static ContainerUpdateRequest assertContainerUpdateRequest(@Nullable final Map<String, Object> inEciMessage, @NotNull final String inContainerGUID,
																		 @NotNull final Serializable inUfvGkey) {
		assertNotNull("eciMessage Not Null", inEciMessage);
		assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
		assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

		final ContainerUpdateRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), ContainerUpdateRequest.class);
		assertNotNull("ContainerGUID exists", tlsReq.getContainerGUID());
		assertEquals("GUID matches", inContainerGUID, tlsReq.getContainerGUID().getGUID());

		final ContainerUpdateInformation updInfo = tlsReq.getUpdatedInformation();

		assertNotNull("ContainerUpdateInformation exists", updInfo);

		final ContainerUpdateInformation.Metadata metadata = updInfo.getMetadata();

		assertNotNull("Import always", metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.IMPORT));
		// The UFV gkey must appear as the custom attribute "N4UfvGkey".
		assertCustomAttribute(metadata.getCustomAttribute(), "N4UfvGkey", true, inUfvGkey);
		return tlsReq;
	}

}
