/*
 * Drives the unit capture web service through CasTestUtils and checks both the reply text and the
 * units stored afterwards. It covers the Create, Update, Identify and Image actions against a
 * vessel discharge fixture held in _data. setUp restarts the event-bus ESB context, reloads the
 * system workflows and resets _data before each test, and tearDown stops the context again.
 * Database work runs between startHibernateAtYard1111 and endHibernate, or inside
 * sessionForYard1111 callbacks, and the service is called only after that session has ended. Every
 * request carries the same user context, scope ids, QC102 crane reference and QC_TRANS_ID
 * transaction.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.JmsPollingThreadInitializer;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.eci.EciServiceInvoker;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.mule.ESBMuleClient;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each public test method starts from the reset _data fixture, so tests share no units except
 * through ids such as TEST0000002 that are purged or recreated where a test needs it.
 */
public class CasUnitCaptureSaTestSuite extends BaseCasWebServiceTestCase {
	public CasUnitCaptureSaTestSuite(String inS) {
		super(inS);
	}// ctor

	/**
	 * The helper already fails the test on any mismatch, so assertTrue here only adds a clearer
	 * message if the returned comparison is false.
	 */
	public void testUnitCaptureCreateWithValidEquipType() throws BizViolation {
		String validEquipType = "2200";
		assertTrue("Failed to create unit with valid equipType.", createUnitWithValidEquipType("TEST0000002", validEquipType));
	}

	public void testUnitCaptureMessageCreateWithInvalidEquipType() throws BizViolation {
		String invalidEquipType = "ABCD";
		// Purging first means a unit left over from an earlier test cannot make the later null
		// check pass or fail for the wrong reason.
		purgeUnit("TEST0000002");
		String result = invokeWSForUnitCapture("Create", null, invalidEquipType, "TEST0000002");
		LOGGER.info(result);
		assertNotNull(result);
		// Only a substring of the raw reply is checked, so the code must appear in exactly this
		// quoted form.
		assertTrue(result.contains("code='NCAS-1010'"));
		startHibernateAtYard1111();
		// findUnitActive returns null when the lookup raises a BizViolation, which is the expected
		// outcome when Create was rejected.
		Unit newUnit = findUnitActive("TEST0000002");
		assertNull("Unit should not have been created due to invalid equipType", newUnit);
		endHibernate();
	}

	/**
	 * Creates the unit with 2210, updates it to 4200, and expects the stored equipType id to read
	 * 4200 afterwards.
	 */
	public void testUnitCaptureMessageUpdateWithValidEquipType() throws BizViolation {
		String initialEquipType = "2210";
		assertTrue(createUnitWithValidEquipType("TEST0000002", initialEquipType));
		String finalEquipType = "4200";
		String unitUpdateResult = updateUnitWithEquipType("TEST0000002", finalEquipType);
		LOGGER.info(unitUpdateResult);
		// Update replies with the same NCAS-2002 code that Create uses for success.
		assertTrue("no success code in the result", unitUpdateResult.contains("NCAS-2002"));
		startHibernateAtYard1111();
		Unit updatedUnit = findUnitActive("TEST0000002");
		assertNotNull("Unit not found", updatedUnit);
		EquipType updatedEquipType = updatedUnit.getUnitEquipment().getEqEquipType();
		assertNotNull("equipType is null in updated unit", updatedEquipType);
		String updatedEquipTypeId = updatedEquipType.getEqtypId();
		assertEquals("Unit equipType was not successfully updated", finalEquipType, updatedEquipTypeId);
		endHibernate();
	}

	/**
	 * A rejected Update must leave the unit in place with its creation value, so the test checks
	 * both that ABCD was not stored and that 2200 still is.
	 */
	public void testUnitCaptureUpdateWithInvalidEquipType() throws BizViolation {
		String validInitialEquiptype = "2200";
		assertTrue(createUnitWithValidEquipType("TEST0000002", validInitialEquiptype));
		String invalidEquipType = "ABCD";
		String unitUpdateResult = updateUnitWithEquipType("TEST0000002", invalidEquipType);
		LOGGER.info(unitUpdateResult);
		assertTrue("No error code in the result", unitUpdateResult.contains("code='NCAS-1010"));
		startHibernateAtYard1111();
		Unit updatedUnit = findUnitActive("TEST0000002");
		assertNotNull("Unit not found", updatedUnit);
		EquipType updatedEquipType = updatedUnit.getUnitEquipment().getEqEquipType();
		assertNotNull("Unit updated but equipType is missing", updatedEquipType);
		String updatedEquipTypeId = updatedEquipType.getEqtypId();
		assertFalse("Unit equipType should not have been updated to an invalid value", invalidEquipType.equals(updatedEquipTypeId));
		assertEquals("EquipType should still have its original value", validInitialEquiptype, updatedEquipTypeId);
		endHibernate();
	}

	/**
	 * Returns the result from calling the unit capture service with the
	 * "Update" action to set a new equipType on the unit.
	 * 
	 * @param inUnitId Unit id
	 * @param inEquipType Value for equipType to set on the unit. 
	 * @return Result from the unit capture service.
	 */
	private static String updateUnitWithEquipType(@NotNull String inUnitId, @NotNull String inEquipType) {
		// The equipType travels in the iso code slot of the request, and no weight is sent.
		return invokeWSForUnitCapture("Update", null, inEquipType, inUnitId);
	}


	/**
	 * Finds the unit of the active facility visit for the given unit id.
	 *
	 * @param inUnitId Unit id
	 * @return the unit, or null if the lookup failed with a BizViolation.
	 */
	@Nullable
	private static Unit findUnitActive(String inUnitId) {
		// unit stays null if the lookup throws before the assignment, so the caller sees null
		// instead of an exception; the caller must already have a session open.
		Unit unit = null;
		try {
			UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
			UnitFacilityVisit ufv = unitManager.findActiveUfvForUnitDigits(inUnitId);
			unit = ufv.getUfvUnit();
			// touch the unit's fields while the session is open
			unit.getUnitId();
			unit.getUnitGkey();
		} catch (BizViolation bv) {
			LOGGER.info(bv.getMessage());
		}
		return unit;
	}

	/**
	 * Opens its own session, so it must not be called while another session is active.
	 */
	private void assertUnitDeleted(String inUnitId) {
		startHibernateAtYard1111();
		assertNull(findUnitActive(inUnitId));
		endHibernate();
	}

	/**
	 * The purge and the check run in two separate sessions, so the check only passes once the
	 * purge has ended its session.
	 */
	private void purgeUnit(String inUnitId) {
		startHibernateAtYard1111();
		InventoryTestUtils.purgeUnitsByEqId(inUnitId);
		endHibernate();
		assertUnitDeleted(inUnitId);
	}


	/**
	 * Builds a bundle: two 4200 units on the fixture vessel at slots 010141.1 and 010142.1, with
	 * the second unit's equipment attached to the first as PAYLOAD.
	 */
	public void testCreateAndIdentifyAttachedUnitWithValidEquipType() throws BizViolation {

		String unitId1 = "TESTU00021";
		String unitId2 = "TESTU00022";
		purgeUnit(unitId1);
		purgeUnit(unitId2);
		startHibernateAtYard1111();
		String origin1 = "010141.1";
		UnitYardVisit uyv1 = ControlTestUtils.createUnitOnVessel(unitId1, "4200", _data.getCvId(), origin1);
		Unit unit1 = uyv1.getUyvUfv().getUfvUnit();
		assertNotNull("unit1 cannot be null", unit1);


		String origin2 = "010142.1";
		UnitYardVisit uyv2 = ControlTestUtils.createUnitOnVessel(unitId2, "4200", _data.getCvId(),origin2);
		Unit unit2 = uyv2.getUyvUfv().getUfvUnit();
		assertNotNull("unit2 cannot be null", unit2);

		unit1.attachEquipment(unit2.getUnitEquipment(), EqUnitRoleEnum.PAYLOAD, false);

		// The point of work is looked up from the fetch CHE, so the discharge plan for the first
		// unit lands on the crane that the Identify request names.
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_data.getFetchChe().getCheId(), ContextHelper.getThreadYard());
		ControlTestUtils.planUnitDsch(uyv1, _data.getDestination(), pow);
		// The session ends before the bundled Identify call, which then expects a
		// ready-to-transfer value of A.
		endHibernate();

		CasTestUtils.invokeWSForBundledUnitCaptureAndVerify(
				"CLAD01",
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				unitId1,
				unitId2,
				null,
				DoorDirectionEnum.NORTH,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
	}


	/**
	 * Creates a new unit with the given equipType through the unit capture service.
	 * If the unit already exists, it is deleted first.
	 * 
	 *  
	 * @param inUnitId Unit id to be used for the new unit.
	 * @param inEquiType equipType for the new unit.
	 * @return true : If new unit created with the given equip type. False, otherwise.
	 */
	private boolean createUnitWithValidEquipType(@NotNull String inUnitId,
												 @NotNull String inEquiType) {
		// Purging makes Create start from no active visit, so a unit found afterwards can only
		// come from this call.
		purgeUnit(inUnitId);
		String result = invokeWSForUnitCapture("Create", null, inEquiType, inUnitId);
		LOGGER.info(result);
		assertNotNull("Null result received", result);
		assertTrue("No success code in the result", result.contains("NCAS-2002"));
		startHibernateAtYard1111();
		Unit newUnit = findUnitActive(inUnitId);
		assertNotNull("Unit not created", newUnit);
		EquipType equipType = newUnit.getUnitEquipment().getEqEquipType();
		assertNotNull("equipType is null in created unit", equipType);
		String equipTypeId = equipType.getEqtypId();
		assertEquals("Unit was created with invalid equipType", inEquiType, equipTypeId);
		endHibernate();
		// Because assertEquals above already fails on a mismatch, reaching this line means the ids
		// match and the method returns true.
		return inEquiType.equals(equipTypeId);
	}


	/**
	 * Invokes the Unit capture service with the given action and returns
	 * the results.
	 *
	 * @param inAction - action to perform on the unit.
	 * @param inWeight - weight value to use in the message.
	 * @param inIsoCode - iso code value to use in the message for a new unit creation.
	 * @param inUnitId - Unit id of the new unit that is created, or the existing unit that is updated.
	 * @return Result from Unit capture service.
	 */
	private static String invokeWSForUnitCapture(@NotNull String inAction, @Nullable String inWeight,
										  @Nullable String inIsoCode, @NotNull String inUnitId) {
		// Fixed to the CLAD01 visit and passes N as the last argument, unlike the verifying
		// helpers, which pass A or Y.
		return CasTestUtils.invokeWSForUnitCapture("CLAD01",
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				inAction,
				inUnitId,
				inWeight,
				DoorDirectionEnum.NORTH,
				inIsoCode,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"N");
	}


	/**
	 * After the QC assignment is dispatched, an Image message and then an Identify message must
	 * each report Y.
	 */
	public void testUnitReadyToTransferMessageForIdentifyActionSuccess() {
		setupQcAssignment();
		invokeWSForUnitCaptureAndVerify("Image", null, "Y");
		invokeWSForUnitCaptureAndVerify("Identify", null, "Y");
	}

	/**
	 * Tests that unit identification works fine if we have a unit with null location slot.
	 * The result should be success with ready to transfer 'Y'.
	 */
	public void testUnitCaptureIdentifyWithNullLocationSlot() {
		// The slot is cleared on the fixture unit's last known position inside the session, and
		// Identify is sent after the session ends.
		setupQcAssignment();
		startHibernateAtYard1111();
		UnitFacilityVisit ufv = _data.getUfv();
		LocPosition lkp = ufv.getUfvLastKnownPosition();
		lkp.setPosSlot(null);
		endHibernate();
		invokeWSForUnitCaptureAndVerify("Identify", null, "Y");
	}

	public void testUnitReadyToTransferMessageForIdentifyActionFailure() {
		setupQcAssignment();
		startHibernateAtYard1111();
		// The fetch CHE may carry at most 40000 kg, while the message reports 50000, so 50000 >
		// 40000 and the reply must say N.
		_data.getFetchChe().setCheMaximumWeightInKg(40000D);
		endHibernate();
		invokeWSForUnitCaptureAndVerify("Identify", "50000", "N");
	}


	/**
	 * Runs without setupQcAssignment, so A is expected for a plain Identify on the fixture unit.
	 */
	public void testUnitCaptureMessage() {
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				"CLAD01",
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Identify", result, "A");
	}

	/**
	 * Sends two comma-separated visits; the Identify reply must name CLAD01 alone and must not
	 * echo the whole list.
	 */
	public void testUnitCaptureMessageTwoVisitsIdentify() {
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				MULTIPLE_VISIT_IDS,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Identify", result, "A");
		assertTrue("Responce should contain CLAD01", result.contains("CLAD01"));
		assertFalse("Responce should NOT contain " + MULTIPLE_VISIT_IDS, result.contains(MULTIPLE_VISIT_IDS));
	}

	/**
	 * An Image message carries no unit id, and its reply must echo the full visit list as it was
	 * sent.
	 */
	public void testUnitCaptureMessageTwoVisitsImage() {
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				MULTIPLE_VISIT_IDS,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Image",
				null,
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Image", result, "A");
		assertTrue("Responce should contain " + MULTIPLE_VISIT_IDS, result.contains(MULTIPLE_VISIT_IDS));
	}

	/**
	 * Create is purged first and, like Image, must echo the full visit list in its reply.
	 */
	public void testUnitCaptureMessageTwoVisitsCreate() {
		purgeUnit("TEST0000002");
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				MULTIPLE_VISIT_IDS,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Create",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				"2200",
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Create", result, "A");
		assertTrue("Responce should contain " + MULTIPLE_VISIT_IDS, result.contains(MULTIPLE_VISIT_IDS));
	}

	/**
	 * Update behaves like Identify: the reply must narrow the list down to CLAD01.
	 */
	public void testUnitCaptureMessageTwoVisitsUpdate() {
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				MULTIPLE_VISIT_IDS,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Update",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				"2200",
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Update", result, "A");
		assertTrue("Responce should contain CLAD01", result.contains("CLAD01"));
		assertFalse("Responce should NOT contain " + MULTIPLE_VISIT_IDS, result.contains(MULTIPLE_VISIT_IDS));
	}

	/**
	 * Adds a second work instruction to the fixture yard visit, a vessel load to LOADVSL at 010182
	 * with move number 2, beside the existing discharge, and Identify must still return A.
	 */
	public void testOCRUnitIdentifyContainerDischMovefollowedLoadMove() {
		String loadCvId = "LOADVSL";
		setupQcAssignment();
		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				ChePool chePool = ControlTestUtils.findOrCreateChePool("POW");
				PointOfWork qcPow = ControlTestUtils.findOrCreatePow("POW", chePool);
				new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000002", "4200", null, "210402", false);
				WorkInstruction loadWi = ControlTestUtils.planUnitLoad(_data.getUyv(), loadCvId, "010182", qcPow);
				// The move kind and move number are set after planning, inside the same
				// transaction.
				loadWi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
				loadWi.updateWiMoveNumber(2D);
			}
		});
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				"CLAD01",
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		verifyUnitCaptureResult("Identify", result, "A");
	}

	/**
	 * Workflows are disabled first, so nothing but the explicit QcTasks call below should link the
	 * discharge instruction to the QC work assignment.
	 */
	public void testOCRUnitIdentifyShouldNotLinkWiWithQcWa() throws Exception{
		AutomationTestUtils.disableWorkFlows();
		setupQcAssignment();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = _data.getUfv().getNextWorkInstruction();
			assertNotNull(wi);
			assertNull("Qc Wa should not be linked with the disch Wi ", wi.getWiCheWorkAssignment());
			assertFalse("Wi should not be dispatched to the QC Move", wi.getWiEcStateDispatch());
		}).throwIfError();
		// Identify alone must leave the instruction unlinked and not dispatched, as it was before
		// the call.
		invokeWSForUnitCaptureAndVerify("Identify", null, "Y");
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = _data.getUfv().getNextWorkInstruction();
			assertNotNull(wi);
			assertNull("Qc Wa should not be linked with the disch Wi ", wi.getWiCheWorkAssignment());
			assertFalse("Wi should not be dispatched to the QC Move ", wi.getWiEcStateDispatch());
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			QcTasks qcTasks = new QcTasks();
			// Looks up the fetch CHE's QC_MOVE work assignments in status UNKNOWN or ACCEPTED; the
			// test needs at least one, and it uses the first.
			List<WorkAssignment> qcWa = getControlFinder().findWorkAssignmentForChe(_data.getFetchChe(),
					new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.ACCEPTED}, WaMovePurposeEnum.QC_MOVE);
			assertTrue("Expected a valid QC Wa ", !qcWa.isEmpty());
			// Reports the fixture unit as identified with weight 2000 and a single lift, which
			// should link the assignment and mark the instruction dispatched.
			qcTasks.processQcUnknownCntrIdentified(qcWa.get(0), _data.getQcRefId(), String.valueOf(_data.getQcTransId()),
					_data.getUnitId(), null, new Double(2000), EciCraneLiftMode.SINGLE);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = _data.getUfv().getNextWorkInstruction();
			assertNotNull(wi);
			assertNotNull("Qc Wa should be linked with the disch Wi ", wi.getWiCheWorkAssignment());
			assertTrue("Expected the Wi to dispatched to the QC Move", wi.getWiEcStateDispatch());
		}).throwIfError();
	}

	/**
	 * Creates a second vessel visit, TEST_VV, and identifies the fixture unit against it, while
	 * its discharge is planned from CLAD01.
	 */
	public void testVesselDischUnitCaptureMessageWithWrongVisitId() {
		String vesselId = "TEST_VV";
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit vv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), vesselId);
			assertNotNull(vv);
		}).throwIfError();
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				vesselId,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		// The expected text names both the visit that was sent and the visit that the plan uses.
		final String errorMsg = "Identified TEST0000002 is not planned for discharge from "+ vesselId +
						" but planned from CLAD01";
		assertTrue("The actual result is [" + result + "]",
				result.contains(errorMsg));
	}

	/**
	 * Turns the carry instruction into a vessel load at 01.02.84 on the unit's inbound visit, then
	 * identifies against TEST_VV.
	 */
	public void testVesselLoadUnitCaptureMessageWithWrongVisitId() {
		String vesselId = "TEST_VV";
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit vv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), vesselId);
			assertNotNull(vv);
			WorkInstruction wi = _data.getCarryWi();
			wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			LocPosition wiPos = LocPosition.createVesselPosition(
					_data.getUfv().getInboundCarrierVisit(), "01.02.84", "A");
			assertNotNull(wiPos);
			wi.updateWiPosition(wiPos);
		}).throwIfError();
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify(
				vesselId,
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				"Identify",
				"TEST0000002",
				null,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				"A");
		// The reply must name TEST_VV and GEN_TRUCK as the planned destination, not the vessel
		// position that was just set.
		final String errorMsg = "Identified TEST0000002 is not planned for loading on "+ vesselId +
				" but planned to GEN_TRUCK";
		assertTrue("The actual result is [" + result + "]",
				result.contains(errorMsg));
	}


	/**
	 * Invokes the Unit capture service with the provided action and
	 * asserts that the provided expectedReadyToTransferResult is the result
	 * @param inAction action to perform on the active unit.
	 * @param inWeight weight value to use in the message.
	 * @param inExpectedReadyToTransferResult expected result of operation - Y or N.
	 */
	private static void invokeWSForUnitCaptureAndVerify(
			@NotNull String inAction,
			@Nullable String inWeight,
			@NotNull String inExpectedReadyToTransferResult) {
		// Image messages carry no unit id; every other action names the fixture unit TEST0000002.
		String unitId = "Image".equals(inAction) ? null : "TEST0000002";
		String result = CasTestUtils.invokeWSForUnitCaptureAndVerify("CLAD01",
				"QC102_TEST0000002_REF",
				String.valueOf(BasicVesselDschOnAgvJobTestData.QC_TRANS_ID),
				"QC102",
				inAction,
				unitId,
				inWeight,
				DoorDirectionEnum.NORTH,
				null,
				USER_CONTEXT,
				SCOPE_COORDINATES_WS_TYPE,
				inExpectedReadyToTransferResult);

		// The inherited check runs on the same reply with the same expected ready-to-transfer
		// value.
		verifyUnitCaptureResult(inAction, result, inExpectedReadyToTransferResult);
	}


	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Debug logging stays on for the whole test and is lowered again in tearDown.
		setLoggerLevels(Level.DEBUG);
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		// Do not wait for system ready before JMS polling starts
		JmsPollingThreadInitializer.setIsWaitForSystemReady(false );
		// Restart the event bus ESB context
		ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean(
				"esbManager");
		// Stopping and then starting the event-bus context gives each test a fresh one; the wait
		// keeps setup from going on before the context has started.
		esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
		esbMuleServerManager.startMuleContext(EsbConfigurationTypeEnum.EVENT_BUS, false);
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);
		startHibernateAtYard1111();
		// Old persisted workflow and rules artifacts are deleted in a session, and the system
		// workflows are then loaded after that session ends.
		WorkflowTestUtils.deleteOldPersistedWorkflowAndRulesArtifacts();
		endHibernate();
		WorkflowTestUtils.loadSystemProvidedWorkflows();
		// The default fixture is fetched and then reset inside its own session, so each test
		// begins from the same units and instructions.
		_data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		startHibernateAtYard1111();
		_data.reset();
		endHibernate();
	}

	@Override
	protected void tearDown() throws Exception {
		// The event-bus context is stopped and logging returned to INFO before the base class
		// tears down.
		EsbTestUtils.stopEsbContext(EsbConfigurationTypeEnum.EVENT_BUS);
		setLoggerLevels(Level.INFO);
		super.tearDown();
	}

	/**
	 * Sets one level on this suite's logger, on the loggers of the classes involved in the capture
	 * flow, and on the code extension loggers.
	 */
	private static void setLoggerLevels(final Level inLevel) {
		LOGGER.setLevel(inLevel);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
		Logger.getLogger(CasTestUtils.class).setLevel(inLevel);
		Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
		Logger.getLogger(EciServiceInvoker.class).setLevel(inLevel);
		Logger.getLogger(ESBMuleClient.class).setLevel(inLevel);
		Logger.getLogger(UnitFacilityVisit.class).setLevel(inLevel);
		Logger.getLogger(WorkflowTestUtils.class).setLevel(inLevel);
		ControlTestUtils.setCodeExtensionLogLevel(inLevel);
	}


	// Setup a DWI for the qc to move
	private void setupQcAssignment() {
		// The whole setup runs in one session, closed at the end even when neither dispatch fails.
		startHibernateAtYard1111();

		Serializable unitKey = _data.getUyv().getPrimaryKey();
		WorkInstruction wi = _data.getCarryWi();
		LocPosition destPos = wi.getWiToPosition();
		Che che = _data.getCarryChe();

		// The fixture yard visit's key is paired with the carry instruction's destination, and the
		// pair is assigned to the carry CHE.
		CheUnitAssignment unitAssignment = new CheUnitAssignment(unitKey, destPos);
		CheAssignment assignment = new CheAssignment(che.getPrimaryKey(),
										Arrays.asList(unitAssignment));

		IControlDispatcher dispatcher = (IControlDispatcher) Roastery.getBean(
										"controlDispatcher");
		try {
			// A BizViolation from either dispatch is turned into a test failure instead of being
			// thrown.
			dispatcher.dispatch(assignment);
		} catch (BizViolation inBizViolation) {
			fail("could not dispatch " + inBizViolation);
		}

		IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean(
										"controlDispatcher");

		try {
			// The QC assignment for the fetch CHE uses the fixture's QC reference and transaction
			// id, the current time, and null for the other three values.
			controlDispatcher.dispatchQcAssignment(
					_data.getFetchChe(),
					_data.getQcRefId(),
					String.valueOf(_data.getQcTransId()),
					null,
					null,
					null,
					ArgoUtils.timeNow());
		} catch (BizViolation inBizViolation) {
			fail("could not dispatch QC assignment " + inBizViolation);
		}

		endHibernate();
	}

	/**
	 * An authenticated admin context with empty scope coordinates, shared by every request.
	 */
	private static final UserContext USER_CONTEXT = AuthenticationUtils.getAuthenticatedUserContext("admin",
																									"admin",
																									new ScopeCoordinates());

	/**
	 * The scope ids sent with every request, from the top scope level down to the yard.
	 */
	private static final ScopeCoordinateIdsWsType SCOPE_COORDINATES_WS_TYPE =
									ArgoTestUtil.getScopeCoordinatesWSType("OPR1",
											"CPX11",
											"FCY111",
											"YRD1111");

	/**
	 * Replaced and reset in setUp before each test.
	 */
	private BasicVesselDschJobTestData _data;
	private static final Logger LOGGER = Logger.getLogger(CasUnitCaptureSaTestSuite.class);
	/**
	 * Two visit ids in one comma-separated field, used to check which visit ids the service echoes
	 * back.
	 */
	private static final String MULTIPLE_VISIT_IDS = "CLAD02,CLAD01";
}
