/*
 * Traffic tests for the parking decker, run on yard model 45663. Each test places the test AGV and
 * clears the other AGV's position. It then seeds two past occupancy windows for that other AGV
 * into column 1 of row 1 of the first transfer zone. Finally it hands position C001001 to a
 * base-class solve helper. generateOneCompletedReservationRecord turns minute offsets into time
 * windows. generateTpOccupancyRecords turns those windows into transfer time history for the AGV
 * and a placeholder ASC.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerTrafficSaTestSuite extends ParkingDeckerBaseTestCase {

	public ParkingDeckerTrafficSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@SuppressWarnings("squid:S1140")
	protected void setUp() throws Exception {
		// The cache clear runs in a yard 1111 session for the thread's yard key. throwIfError
		// rethrows any failure from the runnable, so setUp stops rather than continuing.
		super.setUp();
		sessionForYard1111().invokeRunnable(
				() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	/**
	 * Starts the AGV at B001001 while the first transfer zone carries heavy recent traffic, then
	 * runs the plain solve.
	 */
	public void testForTrafficRegimeInAgvLocationZone() {
		LOGGER.debug("testForTrafficRegimeInAgvLocationZone");

		startHibernateAtYard1111();
		DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001001");
        // The other AGV is left with no last known location. It only appears in the seeded
        // occupancy history.
        getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		// setup highTraffic
		makeTrafficRegimeInTzHeavy(_tz1BlockGkey);

		// run the solver
		runSolverAndAnalyzeResult("C001001");
	}

	/**
	 * Loads through the current session, so callers must have one open.
	 */
	public AbstractBin getBin(Serializable inGkey) {
		return (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inGkey);
	}

	@Override
	protected String getYardModelCode() {
		return "45663";
	}

	/**
	 * Same traffic in the first transfer zone, but the AGV starts at A001001 and the solve runs
	 * with transfer point prepositioning on.
	 */
	public void testForTrafficRegimeInSuggestedDestination() {
		LOGGER.debug("testForTrafficRegimeInSuggestedDestination");

		startHibernateAtYard1111();
		DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");
        getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		// create traffic in TZ1
		makeTrafficRegimeInTzHeavy(_tz1BlockGkey);

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");
	}

	/**
	 * Seeds two back-to-back windows, from 40 to 20 minutes ago and from 20 minutes ago to now.
	 * Together they cover the last forty minutes without a gap. All the records are written in one
	 * session.
	 */
	private void makeTrafficRegimeInTzHeavy(Serializable inTzBlockGkey) {
		// create traffic in the TZ
		this.startHibernateAtYard1111();
		List<TpOccupancyData> tpOccDataList = new ArrayList<TpOccupancyData>();
		// for time definitions, see doc for generateOneCompletedReservationRecord below

		// block, row
		YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(getBin(inTzBlockGkey), 1l);
		assertNotNull(sectionTZ);

		// agv traffic in TZ
		// earlier past occupancy by AGV
		TpOccupancyData tpOccData = generateOneCompletedReservationRecord(sectionTZ, 1l, 40, 20, true);
		tpOccDataList.add(tpOccData);

		// recent past occupancy by AGV
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 1l, 20, 0, true);
		tpOccDataList.add(tpOccData);

		// set agv2 duplicate occupancy and arrival recs,
		generateTpOccupancyRecords(tpOccDataList, getOtherAgv());

		this.endHibernate();
	}


	/**
	 * Generate a tp occupancy record and return an instance of TpOccupancyData with the corresponding information.
	 * Note that startMinsBeforeNow and endMinsBeforeNow must be positive numbers for past occupancy
	 */
	@NotNull
	private static TpOccupancyData generateOneCompletedReservationRecord(YardSection inSection, long inColumn, long inStartMinsBeforeNow, long inEndMinsBeforeNow, boolean inInbound) {
		// define the completed reservation record
		long timeNowMillis = ArgoUtils.timeNowMillis();

		// Column lookup within the section. A null result would throw at the isRack call below.
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inColumn);

		// Rack stacks are given the asynchronous transfer class and all others the synchronous
		// one. generateTpOccupancyRecords later recovers isRack from this choice.
		QueueServerClass qsClass = stack.isRack() ? QueueServerClass.getAsynchronousTransferType() : QueueServerClass.getSynchronousTransferType();
		// Offsets are in minutes, and the long arithmetic avoids int overflow. For example, start
		// 40 and end 20 give a window from now minus 2,400,000 ms to now minus 1,200,000 ms. The
		// start offset must exceed the end offset for the window to run forwards.
		QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(timeNowMillis - inStartMinsBeforeNow * 60000),
				new Date(timeNowMillis - inEndMinsBeforeNow * 60000));
		return new TpOccupancyData(stack, timeWindow, qsClass, inInbound);
	}

	/**
	 * For each window, this writes a closed occupancy record for the AGV, an open-ended duplicate
	 * occupancy 1000 ms after the start, and an open-ended ASC arrival 1500 ms after the start. It
	 * then calls the duplicate cleanup with the closed record. Last, it writes an open-ended ASC
	 * departure 500 ms before the window end.
	 */
	private static void generateTpOccupancyRecords(List<TpOccupancyData> inTpOccDataRecords, Che inAgv) {
		// One placeholder ASC is created per call and shared by every record in the list.
		Che anAsc = ControlTestUtils.initAscChe("ASCXXX", "UNASSIGNED");
		for (TpOccupancyData tpOccRecord : inTpOccDataRecords) {
			boolean isRack = tpOccRecord.getServerClass().isAsynchronous();
			TransferTimeHistory occupancyRecord = TransferTimeHistory.create(tpOccRecord.getBin(), inAgv, tpOccRecord.getTimeWindow().getStart(),
					tpOccRecord.getTimeWindow().getEnd(),
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord.isInbound()),
					TransferTimeHistoryTypeEnum.OCCUPANCY);

			// create a duplicate occupancy record
			// record for the agv
			Date beginTimeForDuplicateOccRecord = new Date(tpOccRecord.getTimeWindow().getStart().getTime()+1000);
			TransferTimeHistory.create(tpOccRecord.getBin(), inAgv, beginTimeForDuplicateOccRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord.isInbound()), TransferTimeHistoryTypeEnum.OCCUPANCY);

			// create a duplicate arrival record and then delete the occupancy and arrival duplicate records
			// record for the ASC
			Date beginTimeForDuplicateArvRecord = new Date(tpOccRecord.getTimeWindow().getStart().getTime()+1500);
			TransferTimeHistory.create(tpOccRecord.getBin(), anAsc, beginTimeForDuplicateArvRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord.isInbound()), TransferTimeHistoryTypeEnum.ARRIVAL);

			// Must run after both duplicates exist. It receives the first, closed record as its
			// reference.
			TransferTimeHistory.deleteDuplicateOccupancyAndArrivalRecords(occupancyRecord);

			// create a duplicate departure record
			// record for the ASC
			Date beginTimeForDuplicateDptRecord = new Date(tpOccRecord.getTimeWindow().getEnd().getTime()-500);
			TransferTimeHistory.create(tpOccRecord.getBin(), anAsc, beginTimeForDuplicateDptRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord.isInbound()), TransferTimeHistoryTypeEnum.DEPARTURE);
		}
	}

	/**
	 * Stores the bin's key rather than the bin, so getBin reloads it in whichever session is open
	 * when it is called.
	 */
	private static class TpOccupancyData {
		private final Serializable _binGkey;
		private final QueueTimeWindow _timeWindow;
		private final QueueServerClass _serverClass;
		private final boolean _isInbound;

		TpOccupancyData(AbstractBin inBin, QueueTimeWindow inTimeWindow, QueueServerClass inServerClass, boolean inInbound) {
			_binGkey = inBin.getPrimaryKey();
			_timeWindow = inTimeWindow;
			_serverClass = inServerClass;
			_isInbound = inInbound;
		}

		public QueueTimeWindow getTimeWindow() {
			return _timeWindow;
		}

		public QueueServerClass getServerClass() {
			return _serverClass;
		}

		public boolean isInbound() {
			return _isInbound;
		}

		/**
		 * Each call loads through the current Hibernate session, so a session must be active.
		 */
		public AbstractBin getBin() {
			return (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, _binGkey);
		}
	}


	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerTrafficSaTestSuite.class);

}
