/*
 * Integration test that changes one container's reefer power, live-reefer flag, category, door
 * direction, automated-handling suitability, restow type and out-of-gauge dimensions. It then
 * checks the outbound DTLS requests that each change produces. Both tests share the same setup:
 * purge data, start capture with ContainerUpdateRequest suppressed, reset the test data, wait for
 * the AddContainerMoveRequest the reset triggers, then switch the Mule test component on. Each
 * scenario step registers a listener before its change and waits for the resulting message, so
 * captured requests line up one to one with steps. The checks walk the shared _dtlsRequests
 * capture by index against the _data unit and end with an exact count.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.PlugStatusEnum;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.web.InventoryGuiMetafield;
import com.talbero.services.business.rules.AutoUpdateRule;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class DtlsContainerStateIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

	/**
	 * Rule names used twice: performOogScenario creates the rules under them, and the finally
	 * block of testOogUpdates looks them up by the same names to delete them, so both sides must
	 * agree.
	 */
	private static final String RULE_NAME_OOG_FALSE = "RuleOogFalse";
	private static final String RULE_NAME_OOG_TRUE = "RuleOogTrue";

	public DtlsContainerStateIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Runs the reefer, category and restow scenario, then checks the nine captured requests in
	 * checkEciRequests.
	 */
	public void testContainerState() throws Exception {
		failIfNoDtlsEci();

		try {
			purgeTestData();
			sleep(2);
			startOutboundDtlsMessageCapture();
			// Not monitoring ContainerUpdateRequest to suppress messages due to reset, we will update them manually instead.
			doNotCapture(ContainerUpdateRequest.class);
			// The listener is registered before resetTestData so the AddContainerMoveRequest
			// raised by the reset is caught; it becomes request index 0, which both check methods
			// assert first.
			listenForOutboundMsg(AddContainerMoveRequest.class);

			resetTestData();
			waitForOutboundMsg(AddContainerMoveRequest.class,5L);
			sleep(2);
			// Setup is complete only after this point, so any ContainerUpdateRequest caused by the
			// reset stays out of the capture. The scenario's own updates must be captured, because
			// the checks read them by position.
			useMuleTestComponent(this, true);
			doNotCapture();

			performTestScenario();

			verifyTestOutcome();
		} finally {
			// Runs even when an assertion fails, so the Mule test component is never left switched
			// on for the next test.
			useMuleTestComponent(this, false);
		}
	}

	/**
	 * Same setup as testContainerState, but the assertions live inside performOogScenario. The
	 * finally block removes the auto-update rules that scenario creates.
	 */
	public void testOogUpdates() throws Exception {
		failIfNoDtlsEci();

		try {
			purgeTestData();
			sleep(2);
			startOutboundDtlsMessageCapture();
			// Not monitoring ContainerUpdateRequest to suppress messages due to reset, we will update them manually instead.
			doNotCapture(ContainerUpdateRequest.class);
			listenForOutboundMsg(AddContainerMoveRequest.class);

			resetTestData();
			waitForOutboundMsg(AddContainerMoveRequest.class,5L);
			sleep(2);
			useMuleTestComponent(this, true);
			doNotCapture();

			performOogScenario();
		} finally {
			useMuleTestComponent(this, false);
			// Deletes both rules inside a yard session; throwIfError raises any error from the
			// runnable instead of letting the cleanup fail silently.
			sessionForYard1111().invokeRunnable(() -> {
				AutoUpdateRule rule = AutoUpdateRule.findAutoUpdateRule(RULE_NAME_OOG_FALSE);
				ArgoUtils.carefulDelete(rule, true);
				rule = AutoUpdateRule.findAutoUpdateRule(RULE_NAME_OOG_TRUE);
				ArgoUtils.carefulDelete(rule, true);
			}).throwIfError();
		}
	}

	@Override
	protected void performTestScenario() throws Exception {
		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Live reefer false to true (resetTestData cleared it): expected update carries
		// LIVE_REEFER with PlugStatus PLUGGED_OUT.
		updateLiveReeferFlag(true);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Not on power but wanting power: expected PlugStatus is PENDING_PLUGIN.
		updateReeferPowerStatus(false, true);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// On power and wanting it: the pending state resolves to PLUGGED_IN.
		updateReeferPowerStatus(true, true);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// On power but no longer wanting it: expected PENDING_UNPLUG.
		updateReeferPowerStatus(true, false);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Off power and not wanting it: back to PLUGGED_OUT.
		updateReeferPowerStatus(false, false);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Live reefer true to false: the expected update drops the LIVE_REEFER attribute but still
		// reports PLUGGED_OUT.
		updateLiveReeferFlag(false);
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Three changes made in one session are expected to yield a single request carrying IMPORT
		// and NO_AUTOMATED_HANDLING with no PlugStatus; the door direction change must not add a
		// DoorOrientation element.
		startHibernateWithEciUser();
		_data.getUfv().setFieldValue(UnitField.UFV_IS_AUTO_CHE_SUITABLE, false);
		_data.getUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
		_data.getUfv().getUfvUnit().updateCategory(UnitCategoryEnum.IMPORT);
		endHibernate();
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		// Sets a flag that already holds false, with no listener or wait. The final
		// assertRequestCount in checkEciRequests requires that this produce no captured request.
		startHibernateWithEciUser();
		_data.getUfv().setFieldValue(UnitField.UFV_IS_AUTO_CHE_SUITABLE, false);
		endHibernate();

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Power required and restow set together: expected RESTOW, LIVE_REEFER and
		// NO_AUTOMATED_HANDLING in that order, with PLUGGED_OUT.
		startHibernateWithEciUser();
		_data.getUfv().getUfvUnit().updateRequiresPower(true);
		_data.getUfv().updateUfvRestowType(RestowTypeEnum.RESTOW);
		endHibernate();
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

	}

	/**
	 * Creates two auto-update rules on the overdimensions event that set the auto-CHE-suitable
	 * flag from the unit's OOG state. It then applies three dimension updates and checks the
	 * resulting requests. Nonzero values should add NO_AUTOMATED_HANDLING; all zeros should remove
	 * it.
	 */
	protected void performOogScenario() throws Exception {
		startHibernateWithEciUser();

		// Per the expected messages, an update leaving the unit not OOG sets auto-CHE-suitable
		// true. The next rule covers the OOG case and sets the flag false.
		InventoryTestUtils.createAutoUpdateRuleForUnitField(EventEnum.UNIT_OVERDIMENSIONS_UPDATE, RULE_NAME_OOG_FALSE,
				InventoryGuiMetafield.UNIT_IS_OOG, false, InvField.UFV_IS_AUTO_CHE_SUITABLE, true);
		InventoryTestUtils.createAutoUpdateRuleForUnitField(EventEnum.UNIT_OVERDIMENSIONS_UPDATE, RULE_NAME_OOG_TRUE,
				InventoryGuiMetafield.UNIT_IS_OOG, true, InvField.UFV_IS_AUTO_CHE_SUITABLE, false);
		endHibernate();

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// First update uses nonzero values, so the unit becomes OOG; its request is checked at
		// index 1.
		sessionForYard1111().invokeRunnable(() -> InventoryTestUtils
				.updateOog(_data.getUfv().getUfvUnit(), 1L, 0L, 3L, 0L, 5L, MessageCollectorFactory.createMessageCollector()));
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// All values zero, so the unit is no longer OOG and NO_AUTOMATED_HANDLING should disappear
		// (index 2).
		sessionForYard1111().invokeRunnable(() -> InventoryTestUtils
			.updateOog(_data.getUfv().getUfvUnit(), 0L, 0L, 0L, 0L, 0L, MessageCollectorFactory.createMessageCollector()));
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		listenForOutboundMsg(ContainerUpdateRequest.class);
		// Nonzero values in other positions make the unit OOG again (index 3).
		sessionForYard1111().invokeRunnable(() -> InventoryTestUtils
			.updateOog(_data.getUfv().getUfvUnit(), 0L, 2L, 0L, 4L, 0L, MessageCollectorFactory.createMessageCollector()));
		waitForOutboundMsg(ContainerUpdateRequest.class,5L);
		sleep(1);

		// nextReqIndex walks the capture; msgReqIndex keeps the index of the request just checked
		// so its Metadata can be read a second time for a child count.
		int nextReqIndex = 0, msgReqIndex;
		int metadataChildCount;

		 _dtlsRequests.log();

		// Index 0 is the move request raised by resetTestData, identified by the carry work
		// instruction key.
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
			.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();

		msgReqIndex = nextReqIndex;
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
			.assertElement("ContainerGUID").assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
			.assertElement("UpdatedInformation").assertElement("Metadata")
			.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
			.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.NO_AUTOMATED_HANDLING.value()).up()
			.assertElement("CustomAttribute")
					.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up();
		// Counts every Metadata child: 3 means EXPORT, NO_AUTOMATED_HANDLING and the
		// CustomAttribute, so no further attribute was sent.
		metadataChildCount = _dtlsRequests.assertRequestSent(msgReqIndex).assertRootType(ContainerUpdateRequest.class)
			.assertElement("UpdatedInformation").assertElement("Metadata").getChildrenCount();
		assertEquals("Expected only one AdditionalAttribute element", 3, metadataChildCount);

		msgReqIndex = nextReqIndex;
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
			.assertElement("ContainerGUID").assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
			.assertElement("UpdatedInformation").assertElement("Metadata")
				.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
					.assertElement("CustomAttribute")
					.assertAttribute("Key","N4UfvGkey").assertValue(_data.getUfvGkey()).up();
		// 2 means EXPORT plus the CustomAttribute: the OOG flag was cleared.
		metadataChildCount = _dtlsRequests.assertRequestSent(msgReqIndex).assertRootType(ContainerUpdateRequest.class)
			.assertElement("UpdatedInformation").assertElement("Metadata").getChildrenCount();
		assertEquals("Expected only one AdditionalAttribute element", 2, metadataChildCount);

		msgReqIndex = nextReqIndex;
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
			.assertElement("ContainerGUID").assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
			.assertElement("UpdatedInformation").assertElement("Metadata")
				.assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.EXPORT.value()).up()
				.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.NO_AUTOMATED_HANDLING.value()).up()
				.assertElement("CustomAttribute")
					.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up();
		// Back to 3 after the unit became OOG again.
		metadataChildCount = _dtlsRequests.assertRequestSent(msgReqIndex).assertRootType(ContainerUpdateRequest.class)
			.assertElement("UpdatedInformation").assertElement("Metadata").getChildrenCount();
		assertEquals("Expected only one AdditionalAttribute element", 3, metadataChildCount);

		// Exactly four requests: one move request and three updates; any extra message fails the
		// test.
		_dtlsRequests.assertRequestCount(nextReqIndex);

	}

	/**
	 * The first argument is the current on-power state and the second the wanted state. Mismatched
	 * pairs produce the pending plug statuses that checkEciRequests expects.
	 */
	private void updateReeferPowerStatus(boolean inOnPower, boolean inWantOnPower) throws BizViolation {
		startHibernateWithEciUser();
		_data.getUfv().getUfvUnit().updateOnPowerStatus(inOnPower, inWantOnPower, false);
		endHibernate();
	}

	/**
	 * Drives the LIVE_REEFER attribute in the outbound update through the unit's requires-power
	 * value.
	 */
	private void updateLiveReeferFlag(boolean inIsLiveReefer) throws BizViolation {
		startHibernateWithEciUser();
		_data.getUfv().getUfvUnit().updateRequiresPower(inIsLiveReefer);
		endHibernate();
	}

	@Override
	@NotNull
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkEciRequests();
	}

	/**
	 * Expects nine requests: the move request from the reset and one update for each of the eight
	 * scenario steps. Every update must omit ISOCode, Weight and DoorOrientation. The assertions
	 * run inside an ECI-user session, which is closed before the final count check.
	 */
	protected void checkEciRequests() {
		_dtlsRequests.log();

		startHibernateWithEciUser();

		int nextReqIndex = 0;
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();

		// 1st update: LIVE_REEFER update from F to T
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
				.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
				.assertNoElement("ISOCode", 0)
				.assertNoElement("Weight", 0)
				.assertNoElement("DoorOrientation", 0)
				.assertElement("Metadata")
				.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
				.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
				.assertElement("CustomAttribute")
					.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
				.assertElement("PlugStatus")
					.assertValue(PlugStatusEnum.PLUGGED_OUT.value()).up()
				.up();

		// 2nd update: Plug statuses are pending due to power on/off transitions
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
					.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
					.assertNoElement("ISOCode", 0)
					.assertNoElement("Weight", 0)
					.assertNoElement("DoorOrientation", 0)
					.assertElement("Metadata")
						.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
						.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
						.assertElement("CustomAttribute")
							.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
						.assertElement("PlugStatus")
							.assertValue(PlugStatusEnum.PENDING_PLUGIN.value()).up()
						.up();

		// 3rd update: Plug status updated from PENDING_PLUGIN to PLUGGED_IN
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
				.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
				.assertNoElement("ISOCode", 0)
				.assertNoElement("Weight", 0)
				.assertNoElement("DoorOrientation", 0)
				.assertElement("Metadata")
				.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
				.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
					.assertElement("CustomAttribute")
					.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
				.assertElement("PlugStatus")
					.assertValue(PlugStatusEnum.PLUGGED_IN.value()).up()
				.up();

		// 4th update: Plug statuses are pending due to power on/off transitions
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
				.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
				.assertNoElement("ISOCode", 0)
				.assertNoElement("Weight", 0)
				.assertNoElement("DoorOrientation", 0)
				.assertElement("Metadata")
					.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
					.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
					.assertElement("CustomAttribute")
						.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
					.assertElement("PlugStatus")
						.assertValue(PlugStatusEnum.PENDING_UNPLUG.value()).up()
				.up();

		// 5th update: Plug status updated from PENDING_UNPLUG to PLUGGED_OUT
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
					.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
					.assertNoElement("ISOCode", 0)
					.assertNoElement("Weight", 0)
					.assertNoElement("DoorOrientation", 0)
					.assertElement("Metadata")
						.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.EXPORT.value()).up()
						.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
						.assertElement("CustomAttribute")
							.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
						.assertElement("PlugStatus")
						.assertValue(PlugStatusEnum.PLUGGED_OUT.value()).up()
						.up();

		// 6th update: LIVE_REEFER update from T to F
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
				.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
				.assertNoElement("ISOCode", 0)
				.assertNoElement("Weight", 0)
				.assertNoElement("DoorOrientation", 0)
				.assertElement("Metadata")
					.assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.EXPORT.value()).up()
					.assertElement("CustomAttribute")
					.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
				.assertElement("PlugStatus")
					.assertValue(PlugStatusEnum.PLUGGED_OUT.value()).up()
					.up();


		// 7th update: Import, south door direction
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
				.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
				.assertNoElement("ISOCode", 0)
				.assertNoElement("Weight", 0)
				.assertNoElement("DoorOrientation", 0)
				.assertElement("Metadata")
					.assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.IMPORT.value()).up()
					.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.NO_AUTOMATED_HANDLING.value()).up()
					.assertElement("CustomAttribute")
						.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
					.assertNoElement("PlugStatus", 0)
					.up();

		// 8th update: Restow
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
				.assertElement("ContainerGUID")
					.assertAttribute("GUID", "EXISTING_TEST40FT001_REF").up()
				.assertElement("UpdatedInformation")
					.assertNoElement("ISOCode", 0)
					.assertNoElement("Weight", 0)
					.assertNoElement("DoorOrientation", 0)
					.assertElement("Metadata")
						.assertElement("AdditionalAttribute", 0).assertValue(ContainerAttributeEnum.RESTOW.value()).up()
						.assertElement("AdditionalAttribute", 1).assertValue(ContainerAttributeEnum.LIVE_REEFER.value()).up()
						.assertElement("AdditionalAttribute", 2).assertValue(ContainerAttributeEnum.NO_AUTOMATED_HANDLING.value()).up()
						.assertElement("CustomAttribute")
							.assertAttribute("Key", "N4UfvGkey").assertValue(_data.getUfvGkey()).up()
					.assertElement("PlugStatus")
						.assertValue(PlugStatusEnum.PLUGGED_OUT.value()).up()
						.up();


		endHibernate();
		// nextReqIndex is 9 here; an extra request, such as one from the repeated flag change,
		// fails this check.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	/**
	 * Rebuilds the shared _data. It sets the ECS unit reference that every ContainerUpdateRequest
	 * check expects as the GUID. Requires-power is cleared so the first scenario step is a
	 * false-to-true change.
	 */
	protected void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		_data = DtlsYardMoveTestData.getTestData();

		_data.reset(false);
		_data.getUfv().updateEcsUnitReference("EXISTING_TEST40FT001_REF");
		_data.getUfv().getUfvUnit().updateRequiresPower(false);

		endHibernate();
	}

	/**
	 * Sets the auto-CHE-suitable flag in its own ECI-user session.
	 */
	private void updateUfvIsAutoCheSuitableFlag(boolean inIsAutoStradSuitable) throws BizViolation {
		startHibernateWithEciUser();
		_data.getUfv().setFieldValue(UnitField.UFV_IS_AUTO_CHE_SUITABLE, inIsAutoStradSuitable);
		endHibernate();
	}

	/**
	 * The static block pins this logger to INFO for the suite.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DtlsContainerStateIntegrationSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.INFO);
	}
}
