/*
 * Tests the yard crane truck status generator with a UTR and an OTR truck id. setUp first
 * initialises a UTR CHE for UTR001 in its own persistence transaction, then runs the base setup.
 * Each test fills in the standard truck status message and passes it to assertEventGeneration,
 * either with a MockBusEvent or without one.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.yardcrane.YardCraneEventGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class YardCraneTruckStatusEventGeneratorSaTestSuite extends YardCraneEventGeneratorTestBase {

	/**
	 * LOC_TZ goes into YCTRS_TZ, which the generator uses as the block when building the slot.
	 * YCTRS_BLOCK is not read by that generator.
	 */
	private static final String UTR_ID  = "UTR001";
	private static final String OTR_ID  = "OTR001";
	private static final String CHE_ID  = "RMG03";
	private static final String LOC_BAY = "001";
	private static final String LOC_TZ  = "LSTZ";

	public YardCraneTruckStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {

		// Runs inside a transaction under the test user context and before the base setup, so the
		// UTR CHE exists before any test message is processed.
		new PersistenceTemplate(getTestUserContextAtYrd1111()).invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				// Same value as UTR_ID. OTR001 gets no such setup.
				ControlTestUtils.initUTRChe("UTR001");
			}
		});

		super.setUp();
	}

	/**
	 * UTR001 with the known transfer zone, paired with an ECI_UTR_STATUS_UPDATED MockBusEvent
	 * built with the string Yard.
	 */
	public void testYardCraneUtrStatusUpdated() {
		assertEventGeneration(getStandardYardCraneTruckStatusResponseMutator()
				.setEciMessageField("YCTRS_TRUCK_ID", UTR_ID)
				.setEciMessageField("YCTRS_CHE_ID", CHE_ID)
				.setEciMessageField("YCTRS_BLOCK", "04A")
				.setEciMessageField("YCTRS_BAY", LOC_BAY)
				.setEciMessageField("YCTRS_TZ", LOC_TZ)
				.setEciMessageField("YCTRS_UPDATED", new Date())
				.setEciMessageField("YCTRS_CREATED", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_UTR_STATUS_UPDATED, "Yard"));
	}

	/**
	 * Same message for OTR001, paired with ECI_OTR_STATUS_UPDATED instead.
	 */
	public void testYardCraneOtrStatusUpdated() {
		assertEventGeneration(getStandardYardCraneTruckStatusResponseMutator()
				.setEciMessageField("YCTRS_TRUCK_ID", OTR_ID)
				.setEciMessageField("YCTRS_CHE_ID", CHE_ID)
				.setEciMessageField("YCTRS_BLOCK", "04A")
				.setEciMessageField("YCTRS_BAY", LOC_BAY)
				.setEciMessageField("YCTRS_TZ", LOC_TZ)
				.setEciMessageField("YCTRS_UPDATED", new Date())
				.setEciMessageField("YCTRS_CREATED", new Date()),
				new MockBusEvent(BusEventTypeEnum.ECI_OTR_STATUS_UPDATED, "Yard"));
	}

	/**
	 * The transfer zone is UNKNOWN, so UNKNOWN is the block passed to slot conversion. Unlike the
	 * other two tests, no MockBusEvent is given.
	 */
	public void testYardCraneOtrStatusUpdatedUnknownBlock() {
		assertEventGeneration(getStandardYardCraneTruckStatusResponseMutator()
				.setEciMessageField("YCTRS_TRUCK_ID", OTR_ID)
				.setEciMessageField("YCTRS_CHE_ID", CHE_ID)
				.setEciMessageField("YCTRS_BLOCK", "04A")
				.setEciMessageField("YCTRS_BAY", LOC_BAY)
				.setEciMessageField("YCTRS_TZ", "UNKNOWN")
				.setEciMessageField("YCTRS_UPDATED", new Date())
				.setEciMessageField("YCTRS_CREATED", new Date()));
	}
}
