/*
 * Tests that feed yard crane CHE status messages through assertEventGeneration and check the bus
 * events that come out. Each test takes the standard CHE status message from
 * getStandardYardCraneCheStatusResponseMutator, overrides its fields, and passes it together with
 * a MockBusEvent of type ECI_ASC_STATUS_UPDATED. Two tests also read the returned event list and
 * check the CHE status of its first event through assertCheStatusEnum. The override test has a
 * required order: it creates the Groovy field transformer extension in the database, then points
 * the yard crane adapter at it, and only then sends the message.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.esb.yardcrane.YardCraneEventGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"Duplicates", "HardCodedStringLiteral"})
public class YardCraneCheStatusEventGeneratorSaTestSuite extends YardCraneEventGeneratorTestBase {

	private static final String N4_CHE_STATUS_WORKING		= "WORKING";
	private static final String ONLINESTATUS_AUTO          = "AUTO";
	private static final String ONLINESTATUS_OFFLINE       = "OFFLINE";
	private static final String ONLINESTATUS_MANUAL        = "MANUAL";
	private static final String WORKSTATUS_WORKING         = "WORKING";
	private static final String WORKSTATUS_IDLE            = "IDLE";
	private static final String SEQUENCE_STATUS_WAITING_FOR_INSTRUCTION = "WAITING_FOR_INSTRUCTION";
	private static final String SEQUENCE_STATUS_MANUAL = "MANUAL";
	private static final String LOC_BAY_TYPE               = "RMG";
	private static final String LOC_BAY                    = "1";
	private static final String ACTIVE                     = "1";
	private static final String INACTIVE                   = "0";
	// Name under which the Groovy extension is stored and set on the adapter, and the path passed
	// when the extension is created.
	private static final String ARGO115201_GROOVY_EXTENSION		= "DefaultYcToN4FieldTransformerARGO115201";
	private static final String ARGO115201_GROOVY_EXTENSION_PATH = "testdata/groovy/yardcrane/DefaultYcToN4FieldTransformerARGO115201.groovy";


	public YardCraneCheStatusEventGeneratorSaTestSuite(@NotNull String inName) {
		super(inName);
	}


	// Baseline case: an automated crane that is working and waiting for instruction, with a full
	// location (block 04A, RMG bay 1) and no container.
	public void testYardCraneCheStatusUpdated() {

		assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
				.setEciMessageField("YCCHS_CHE_ID", "ASC01")
				.setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_AUTO)
				.setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
				.setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_WAITING_FOR_INSTRUCTION)
				.setEciMessageField("YCCHS_UPDATED", new Date())
				.setEciMessageField("YCCHS_LOC_BLOCK", "04A")
				.setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
				.setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
				.setEciMessageField("YCCHS_CONTAINER_1", null)
				.setEciMessageField("YCCHS_ACTIVE", ACTIVE)
				.setEciMessageField("eciAdapterId", EciConfigurationHelper.getAdapterIdForType("yardcrane")),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che"));
	}
	
	// Same message shape, but block and bay are null, so no last position can be formed. The crane
	// is offline, idle and in manual sequence.
	public void testYardCraneCheStatusUpdatedForUnknownLastPosition()
	{
		assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
				.setEciMessageField("YCCHS_CHE_ID", "ASC01")
				.setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_OFFLINE)
				.setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_IDLE)
				.setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_MANUAL)
				.setEciMessageField("YCCHS_UPDATED", new Date())
				.setEciMessageField("YCCHS_LOC_BLOCK", null)
				.setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
				.setEciMessageField("YCCHS_LOC_BAY", null)
				.setEciMessageField("YCCHS_CONTAINER_1", null)
				.setEciMessageField("YCCHS_ACTIVE", ACTIVE)
				.setEciMessageField("eciAdapterId", EciConfigurationHelper.getAdapterIdForType("yardcrane")),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che"));
	}

	/**
	 * Online status MANUAL with work status WORKING and sequence status MANUAL is expected to yield che status MANUAL.
	 */
	public void testYardCraneCheStatusUpdatedForManualMode() {

		// Unlike the two tests above, this one keeps the returned event list so it can inspect the
		// status that was generated.
		List<IBusEvent> eventList = assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
						.setEciMessageField("YCCHS_CHE_ID", "ASC01")
						.setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_MANUAL)
						.setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
						.setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_MANUAL)
						.setEciMessageField("YCCHS_UPDATED", new Date())
						.setEciMessageField("YCCHS_LOC_BLOCK", "04A")
						.setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
						.setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
						.setEciMessageField("YCCHS_CONTAINER_1", null)
						.setEciMessageField("YCCHS_ACTIVE", ACTIVE)
						.setEciMessageField("eciAdapterId", EciConfigurationHelper.getAdapterIdForType("yardcrane")),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che"));
		// Checked first because assertCheStatusEnum reads element 0 and would throw on an empty
		// list.
		assertTrue(!eventList.isEmpty());
		assertCheStatusEnum(eventList, CheStatusEnum.MANUAL);
	}

	// Sends exactly the message of the manual-mode test. The only change is the adapter's inbound
	// field transformer, which now names the Groovy extension, and the expected CHE status becomes
	// OUTOFSERVICE instead of MANUAL.
	public void testYardCraneCheStatusUpdatedForManualModeARGO115201Override() {

		// The extension must exist before the adapter names it as its transformer.
		createTestExtensionTriggers();
		// Looks up the adapter by the same yardcrane adapter id that the message carries in
		// eciAdapterId.
		AbstractEciAdapter yardCraneEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(AbstractEciAdapter.class, EciConfigurationHelper.getAdapterIdForType("yardcrane"));
		assertNotNull(yardCraneEciAdapter);
		// Mutates the adapter object returned by the factory. Nothing in this test sets the
		// transformer name back.
		yardCraneEciAdapter.setInboundFieldTransformerName(ARGO115201_GROOVY_EXTENSION);
		List<IBusEvent> eventList = assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
						.setEciMessageField("YCCHS_CHE_ID", "ASC01")
						.setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_MANUAL)
						.setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
						.setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_MANUAL)
						.setEciMessageField("YCCHS_UPDATED", new Date())
						.setEciMessageField("YCCHS_LOC_BLOCK", "04A")
						.setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
						.setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
						.setEciMessageField("YCCHS_CONTAINER_1", null)
						.setEciMessageField("YCCHS_ACTIVE", ACTIVE)
						.setEciMessageField("eciAdapterId", EciConfigurationHelper.getAdapterIdForType("yardcrane")),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che"));
		assertTrue(!eventList.isEmpty());
		assertCheStatusEnum(eventList, CheStatusEnum.OUTOFSERVICE);
	}

	// Sequence status is left null while the crane is manual and working. The paired MockBusEvent
	// also carries CHE_JOB_STEP_STATE_ENUM set to IDLE.
	public void testNullForYcSequenceStatus() {
		assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
						.setEciMessageField("YCCHS_CHE_ID", "ASC01")
						.setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_MANUAL)
						.setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
						.setEciMessageField("YCCHS_SEQUENCE_STATUS", null)
						.setEciMessageField("YCCHS_UPDATED", new Date())
						.setEciMessageField("YCCHS_LOC_BLOCK", "04A")
						.setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
						.setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
						.setEciMessageField("YCCHS_CONTAINER_1", null)
						.setEciMessageField("YCCHS_ACTIVE", ACTIVE)
						.setEciMessageField("eciAdapterId", EciConfigurationHelper.getAdapterIdForType("yardcrane")),
				new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che",
						new MetafieldValuePair(ArgoField.CHE_JOB_STEP_STATE_ENUM, CheJobStepStateEnum.IDLE)));

	}

	// Sets up the Groovy field transformer extension inside the Hibernate session opened by
	// startHibernateAtFcy111. The existing extension and its triggers in the user's scope are
	// deleted first, so findOrCreateExtension cannot return a copy left over from an earlier run
	// and instead builds it from the Groovy file at the given path. Any exception fails the test,
	// and endHibernate in the finally block ends the session on both success and failure.
	private void createTestExtensionTriggers() {

		try {
			startHibernateAtFcy111();
			UserContext userContext = ContextHelper.getThreadUserContext();
			ExtensionTestUtils.deleteExtensionAndItsTriggers(userContext, ARGO115201_GROOVY_EXTENSION, userContext.getScopeCoordinate());

			Extension extension = ControlTestUtils.findOrCreateExtension(ARGO115201_GROOVY_EXTENSION, ControlExtensionTypes.CTL_FIELD_TRANSFORMER.getTypeId(), ARGO115201_GROOVY_EXTENSION_PATH);
			assertNotNull(extension);
		} catch (Exception inException) {
			failOnException("Failed to create the extension", inException);
		} finally {
			endHibernate();
		}

	}

	// Checks only the first event. Its CHE_STATUS_ENUM field is cast to CheStatusEnum, so a
	// missing value compares as null and a value of another type throws ClassCastException.
	// Callers assert that the list is non-empty before calling.
	private void assertCheStatusEnum(List<IBusEvent> inEventList, CheStatusEnum inCheStatusEnum) {
		IBusEvent busEvent = inEventList.get(0);
		CheStatusEnum theCheStatus = (CheStatusEnum) busEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
		assertEquals("Unexpected Che status ", inCheStatusEnum, theCheStatus);
	}
}
