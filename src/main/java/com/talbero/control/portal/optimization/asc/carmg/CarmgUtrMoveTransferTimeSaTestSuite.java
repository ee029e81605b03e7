/*
 * Tests that the carmg model reader gives each single UTR move, inbound or outbound, the expected
 * transport interchange (transfer) time. Each test loads a spreadsheet model, writes it to the
 * database and gets an expected time. It then reads the model back through the carmg reader and
 * compares the one move's transfer time with that expected time. Some expected times are read in a
 * Hibernate session: a work instruction's EMT or an EC event timestamp. Others are captured by an
 * anonymous CarmgUtrMovesComponent subclass placed in the config provider, which records what the
 * real method returns. Each Hibernate session is closed before the model is read back.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.carmg.CarmgUtrMovesComponent;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CarmgUtrMoveTransferTimeSaTestSuite extends BaseAscDataTestCase {

	public CarmgUtrMoveTransferTimeSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * The expected time comes from the work instruction's EMT passed through getOffsetForEmt, and
	 * it must fall strictly inside the five minutes before that EMT.
	 */
	public void testOutboundMoveWithinEmtThreshold() throws Exception {
		// outbound move without a preassigned carrier, but with preassigned
		// UTR, within emt threshold
		String filepath = "testdata/ascdata/carmg/singleTestCases/CarmgInitiatedOutboundMovesSaTestSuite" +
				".testUtrDispatchedWithinEmtThreshold.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		// The returned gkey identifies the written block and is the only handle used to read the
		// model back later.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// WorkInstruction.hydrate needs an open session; endHibernate sits in finally so the
		// session is closed even when an assertion fails, and before the model read below.
		startHibernateWithAscUser();
		Date expectedTransferTime;
		try {
			IAscMove move = excelModel.findFirstMoveForUnit("06XY000003");
			// The work instruction gkey is read from the move's optional property after the model
			// has been written; the cast assumes the property holds a Long.
			Long wiGkey = (Long)move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			Date wiEmt = wi.getWiEstimatedMoveTime();
			expectedTransferTime = new CarmgUtrMovesComponent().getOffsetForEmt(wiEmt);
			assertTrue("expected value should be before actual emt", expectedTransferTime.before(wiEmt));
			// Example: with an EMT of 10:00:00 the expected time must be after 09:55:00 and before
			// 10:00:00; both bounds are exclusive.
			assertTrue("expected value outside allowable window", expectedTransferTime.after(new Date(wiEmt.getTime() -
					TimeUnit.MINUTES.toMillis(5))));
		} finally {
			endHibernate();
		}

		// No config provider is passed, so the reader's default components compute the transfer
		// time that is compared with the value worked out above.
		IAscModel model = readCarmgModelFromDatabase(blockGkey);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("06XY000003");
		assertTrue("move should be outbound", move.isOutboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime, transferTime);
	}

	public void testOutboundMoveUtrInTransferZone() throws Exception {
		// outbound move without a preassigned carrier, but with preassigned UTR, and picked up from ready for
		// outbound at transferzone
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testOutboundMoveUtrInTransferZone.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The anonymous subclass can only write to a final holder, so the value computed during
		// the model read is passed out through this AtomicReference.
		final AtomicReference<Date> expectedTransferTime = new AtomicReference<Date>();
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		// The override calls super, records the result and returns it unchanged, so the reader
		// behaves as normal while the test sees the exact value it used.
		configProvider.replaceComponent(CarmgUtrMovesComponent.class, new CarmgUtrMovesComponent() {
			@Override
			protected Date getArrivalTimeForUtrToRow(ICandidateMove inMove) {
				Date value = super.getArrivalTimeForUtrToRow(inMove);
				expectedTransferTime.set(value);
				// _snapshotTime is the component's own snapshot time; the value must be strictly
				// after it and strictly before it plus five minutes, e.g. snapshot 12:00:00 allows
				// only times between 12:00:00 and 12:05:00, both excluded.
				assertTrue("value should come after snapshot time", value.after(_snapshotTime));
				assertTrue("value not in allowed window", value.before(
						new Date(_snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(5))));
				return value;
			}
		});

		// The config provider must be passed here, or the default component runs and
		// expectedTransferTime is never set.
		IAscModel model = readCarmgModelFromDatabase(blockGkey, configProvider);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be outbound", move.isOutboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		// If the override was never called, get() returns null and the comparison fails unless the
		// move's transfer time is also null.
		assertEquals("invalid transfer time", expectedTransferTime.get(), transferTime);
	}

	public void testOutboundMoveUtrParkedAtTransferPoint() throws Exception {
		// outbound move without a preassigned carrier, but with preassigned UTR, and picked up directly from
		// transfer point
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testOutboundMoveUtrParkedAtTransferPoint.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		Date expectedTransferTime;
		startHibernateWithAscUser();
		try {
			// The expected transfer time is the timestamp of the EC event found for CHE UTR001
			// with code AYCO.
			EcEvent event = findEcEvent("UTR001", "AYCO");
			expectedTransferTime = event.getEceventTimestamp();
		} finally {
			endHibernate();
		}

		IAscModel model = readCarmgModelFromDatabase(blockGkey);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be outbound", move.isOutboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime, transferTime);
	}

	/**
	 * Uses the same spreadsheet as the previous test, but removes the EC event so the reader must
	 * use its default transfer time for a ready outbound move.
	 */
	public void testOutboundMoveUtrParkedAtTransferPointMissingEcEvent() throws Exception {
		// missing event
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testOutboundMoveUtrParkedAtTransferPoint.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The deletion must come after writeModelToDatabase, because that write is what stores the
		// event.
		deleteEcEventForChe("UTR001", "AYCO");

		final AtomicReference<Date> expectedTransferTime = new AtomicReference<Date>();
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceComponent(CarmgUtrMovesComponent.class, new CarmgUtrMovesComponent() {
			@Override
			protected Date getDefaultTransferTimeForReadyOutboundMove() {
				Date value = super.getDefaultTransferTimeForReadyOutboundMove();
				// Unlike the five-minute checks, compareTo <= 0 lets the value equal the snapshot
				// time; the window is one minute, so snapshot 12:00:00 allows 12:00:00 up to but
				// not including 12:01:00.
				assertTrue("transfer time should be equal to or after snapshot time", _snapshotTime.compareTo(value) <= 0);
				assertTrue("transfer time outside allowed window", value.before(
						new Date(_snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(1))));
				expectedTransferTime.set(value);
				return value;
			}
		});

		IAscModel model = readCarmgModelFromDatabase(blockGkey, configProvider);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be outbound", move.isOutboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime.get(), transferTime);
	}

	/**
	 * Inbound counterpart of testOutboundMoveUtrInTransferZone: the same capturing override, the
	 * same five-minute window and the same comparison.
	 */
	public void testInboundMoveUtrInTransferZone() throws Exception {
		// inbound move without preassigned carrier, but with preassigned UTR, and picked up from the ready for inbound at transferzone
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testInboundMoveUtrInTransferZone.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		final AtomicReference<Date> expectedTransferTime = new AtomicReference<Date>();
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceComponent(CarmgUtrMovesComponent.class, new CarmgUtrMovesComponent() {
			@Override
			protected Date getArrivalTimeForUtrToRow(ICandidateMove inMove) {
				Date value = super.getArrivalTimeForUtrToRow(inMove);
				expectedTransferTime.set(value);
				assertTrue("value should come after snapshot time", value.after(_snapshotTime));
				assertTrue("value not in allowed window", value.before(
						new Date(_snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(5))));
				return value;
			}
		});

		IAscModel model = readCarmgModelFromDatabase(blockGkey, configProvider);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be inbound", move.isInboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime.get(), transferTime);
	}

	public void testInboundMoveUtrParkedAtTransferPoint() throws Exception {
		// inbound move without a preassigned carrier, but with preassigned UTR, and picked up directly from
		// transfer point
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testInboundMoveUtrParkedAtTransferPoint.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		Date expectedTransferTime;
		startHibernateWithAscUser();
		try {
			// For the inbound case the expected time is the timestamp of the event with code AYDR
			// rather than AYCO.
			EcEvent event = findEcEvent("UTR001", "AYDR");
			expectedTransferTime = event.getEceventTimestamp();
		} finally {
			endHibernate();
		}

		IAscModel model = readCarmgModelFromDatabase(blockGkey);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be inbound", move.isInboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime, transferTime);
	}

	/**
	 * Inbound counterpart of the missing-event test: the AYDR event is deleted, so
	 * getDefaultTransferTimeForReadyInboundMove supplies the time.
	 */
	public void testInboundMoveUtrParkedAtTransferPointMissingEcEvent() throws Exception {
		// missing event
		String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveTransferTimeSaTestSuite.testInboundMoveUtrParkedAtTransferPoint.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		deleteEcEventForChe("UTR001", "AYDR");

		final AtomicReference<Date> expectedTransferTime = new AtomicReference<Date>();
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceComponent(CarmgUtrMovesComponent.class, new CarmgUtrMovesComponent() {
			@Override
			protected Date getDefaultTransferTimeForReadyInboundMove() {
				Date value = super.getDefaultTransferTimeForReadyInboundMove();
				assertTrue("transfer time should be equal to or after snapshot time", _snapshotTime.compareTo(value) <= 0);
				assertTrue("transfer time outside allowed window", value.before(
						new Date(_snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(1))));
				expectedTransferTime.set(value);
				return value;
			}
		});

		IAscModel model = readCarmgModelFromDatabase(blockGkey, configProvider);
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be inbound", move.isInboundMove());
		Date transferTime = move.getTransportInterchangeTime();
		assertEquals("invalid transfer time", expectedTransferTime.get(), transferTime);
	}
}
