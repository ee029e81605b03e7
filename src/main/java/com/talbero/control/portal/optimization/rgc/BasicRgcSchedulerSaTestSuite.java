/*
 * Checks that the sample RGC XML data loads into the database with the expected entities. Each
 * test builds an RgcSchedulerTestData from one or two XML resource paths, opens a Hibernate
 * session through the base class, initializes the data and ends that session. It then opens a new
 * session, looks up each expected entity by name or id, and asserts that every lookup is non-null
 * before ending that session. In both tests, layout data is initialized before move data.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each public test method opens and ends its own sessions, so no session is carried from one test
 * to the next.
 */
public class BasicRgcSchedulerSaTestSuite extends BaseRgcSchedulerTestCase {

	/**
	 * Layout XML resource: the layout test reads it alone, and the move test reads it together
	 * with the move XML.
	 */
	private static final String TEST_SAMPLE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/SampleRgcLayoutData.xml";
	/**
	 * Move XML resource, used only by the move test, where it is passed after the layout path.
	 */
	private static final String TEST_SAMPLE_RGC_MOVE_DATA_XML = "testdata/rgcdata/SampleRgcMoveData.xml";

	/**
	 * Passes the test name to the base case and raises the logger to DEBUG. The logger is static,
	 * so the level applies to every instance of this class.
	 */
	public BasicRgcSchedulerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Verifies that layout data alone creates one track plan, five rail tracks, two transfer-zone
	 * blocks, one point of work, one pool, two shifts, two work queues, two RGCs and two UTRs.
	 */
	public void testSampleRgcLayoutDataSetup() throws Exception {
		startHibernateAtYard1111();

		// Only the layout path is given, so only the layout initialization is exercised here.
		final RgcSchedulerTestData data = new RgcSchedulerTestData(TEST_SAMPLE_RGC_LAYOUT_DATA_XML);

		data.initLayoutData();

		// Ending the loading session and starting another one makes the lookups below run in a
		// different session from the one that wrote the data.
		endHibernate();

		startHibernateAtYard1111();

		// The yard's bin model is the parent for the track plan lookup, and its gkey scopes each
		// rail track lookup.
		final AbstractBin yardBin = ContextHelper.getThreadYard().getYrdBinModel();
		final TrackPlan trackPlan = TrackPlan.findTrackPlanFromParentBinAndName(yardBin, "TRPL1");
		assertNotNull("TrackPlan TRPL1 should be created.", trackPlan);

		final RailTrack railTrackA = RailTrack.findRailTrack("TRA", yardBin.getAbnGkey());
		assertNotNull("RailTrack TRA should be created.", railTrackA);
		final RailTrack railTrackB = RailTrack.findRailTrack("TRB", yardBin.getAbnGkey());
		assertNotNull("RailTrack TRB should be created.", railTrackB);
		final RailTrack railTrackC = RailTrack.findRailTrack("TRC", yardBin.getAbnGkey());
		assertNotNull("RailTrack TRC should be created.", railTrackC);
		final RailTrack railTrackD = RailTrack.findRailTrack("TRD", yardBin.getAbnGkey());
		assertNotNull("RailTrack TRD should be created.", railTrackD);
		final RailTrack railTrackE = RailTrack.findRailTrack("TRE", yardBin.getAbnGkey());
		assertNotNull("RailTrack TRE should be created.", railTrackE);

		// Transfer-zone blocks are looked up by name alone, with no yard or bin argument.
		final StackBlock tzBlock1 = StackBlock.findStackBlock("TRZ1");
		assertNotNull("TransferZone block TRZ1 should be created.", tzBlock1);
		final StackBlock tzBlock2 = StackBlock.findStackBlock("TRZ2");
		assertNotNull("TransferZone block TRZ2 should be created.", tzBlock2);

		final PointOfWork pow1 = PointOfWork.findPointOfWorkByName("POW1", ContextHelper.getThreadYard());
		assertNotNull("PointOfWork POW1 should be created.", pow1);

		final ChePool pool = RgcTestUtils.findChePoolById("UNASSIGNED");
		assertNotNull("ChePool UNASSIGNED should be created.", pool);

		// Shifts are looked up under POW1. A null POW1 fails its assertion above first, so these
		// lookups never run with a null point of work.
		final WorkShift shiftDsch = RgcTestUtils.findWorkShiftById("RailDsch", pow1);
		assertNotNull("WorkShift RailDsch should be created.", shiftDsch);
		final WorkShift shiftLoad = RgcTestUtils.findWorkShiftById("RailLoad", pow1);
		assertNotNull("WorkShift RailLoad should be created.", shiftLoad);

		final WorkQueue wqDq = WorkQueue.findWorkQueue("DQ");
		assertNotNull("WorkQueue DQ should be created.", wqDq);
		final WorkQueue wqLq = WorkQueue.findWorkQueue("LQ");
		assertNotNull("WorkQueue LQ should be created.", wqLq);

		// The two cranes checked are RGC1 and RGC3, and both lookups are scoped to the thread's
		// yard.
		final Che rgcChe1 = Che.findCheByShortName("RGC1", ContextHelper.getThreadYard());
		assertNotNull("RGC RGC1 should be created.", rgcChe1);
		rgcChe1.getCheLastKnownLocPos();
		final Che rgcChe2 = Che.findCheByShortName("RGC3", ContextHelper.getThreadYard());
		assertNotNull("RGC RGC3 should be created.", rgcChe2);

		final Che utrChe1 = Che.findCheByShortName("UTR1", ContextHelper.getThreadYard());
		assertNotNull("UTR UTR1 should be created.", utrChe1);
		final Che utrChe2 = Che.findCheByShortName("UTR2", ContextHelper.getThreadYard());
		assertNotNull("UTR UTR2 should be created.", utrChe2);

		endHibernate();
	}

	/**
	 * Verifies that layout plus move data creates two train visits with five railcars each, two
	 * units with their facility and yard visits, and one work instruction per unit.
	 */
	public void testSampleRgcMoveDataSetup() throws Exception {
		final RgcSchedulerTestData data = new RgcSchedulerTestData(TEST_SAMPLE_RGC_LAYOUT_DATA_XML,
		                                                           TEST_SAMPLE_RGC_MOVE_DATA_XML);

		// Start-up one Hibernate session and just shut it down...
		startHibernateAtYard1111();
		endHibernate();
		// Start another session and use it to init the Layout and Move Data...
		startHibernateAtYard1111();
		// Both loads share this one session, with layout first and move data second.
		data.initLayoutData();
		data.initMoveData();
		endHibernate();

		// Start up yet another session to verify that everything is valid in the database...
		startHibernateAtYard1111();

		final AbstractBin yardBin = ContextHelper.getThreadYard().getYrdBinModel();
		final TrackPlan trackPlan = TrackPlan.findTrackPlanFromParentBinAndName(yardBin, "TRPL1");
		assertNotNull("TrackPlan TRPL1 should be created.", trackPlan);

		// Check for the railcars & train visits...
		final CarrierVisit tvA = CarrierVisit.findTrainVisit(ContextHelper.getThreadComplex(),
		                                                     ContextHelper.getThreadFacility(), "TVA");
		assertNotNull("Train Visit with id TVA should be created.", tvA);

		// Railcars are found by id only. Their link to train visit TVA is not asserted.
		final Railcar rcarA1 = Railcar.findRailcar("RCRA1");
		assertNotNull("Railcar RCRA1 should be created.", rcarA1);
		final Railcar rcarA2 = Railcar.findRailcar("RCRA2");
		assertNotNull("Railcar RCRA2 should be created.", rcarA2);
		final Railcar rcarA3 = Railcar.findRailcar("RCRA3");
		assertNotNull("Railcar RCRA3 should be created.", rcarA3);
		final Railcar rcarA4 = Railcar.findRailcar("RCRA4");
		assertNotNull("Railcar RCRA4 should be created.", rcarA4);
		final Railcar rcarA5 = Railcar.findRailcar("RCRA5");
		assertNotNull("Railcar RCRA5 should be created.", rcarA5);

		final CarrierVisit tvB = CarrierVisit.findTrainVisit(ContextHelper.getThreadComplex(),
		                                                     ContextHelper.getThreadFacility(), "TVB");
		assertNotNull("Train Visit fir id TVB should be created.", tvB);

		final Railcar rcarB1 = Railcar.findRailcar("RCRB1");
		assertNotNull("Railcar RCRB1 should be created.", rcarB1);
		final Railcar rcarB2 = Railcar.findRailcar("RCRB2");
		assertNotNull("Railcar RCRB2 should be created.", rcarB2);
		final Railcar rcarB3 = Railcar.findRailcar("RCRB3");
		assertNotNull("Railcar RCRB3 should be created.", rcarB3);
		final Railcar rcarB4 = Railcar.findRailcar("RCRB4");
		assertNotNull("Railcar RCRB4 should be created.", rcarB4);
		final Railcar rcarB5 = Railcar.findRailcar("RCRB5");
		assertNotNull("Railcar RCRB5 should be created.", rcarB5);

		// Find the units...
		final UnitFinder finder = (UnitFinder) Roastery.getBean("unitFinder");

		// Each unit is traced through a chain: equipment by id, then the active unit in the
		// complex, then the live facility visit in the facility, then the yard visit taken from
		// that facility visit.
		final Equipment unitEquipment1 = Equipment.findEquipment("TEST010101");
		final Unit unit1 = finder.findActiveUnit(ContextHelper.getThreadComplex(), unitEquipment1);
		assertNotNull("Unit TEST010101 should be created.", unit1);
		final UnitFacilityVisit ufv1 = finder.findLiveUfvByEquipment(ContextHelper.getThreadFacility(), unitEquipment1);
		assertNotNull("Unit Facility Visit for TEST010101 should be created.", ufv1);
		// This runs only after the facility visit assertion passes, because a failed assertNotNull
		// ends the test before this dereference.
		final UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull("Unit Yard Visit for TEST010101 should be created.", uyv1);

		final Equipment unitEquipment2 = Equipment.findEquipment("TEST020202");
		final Unit unit2 = finder.findActiveUnit(ContextHelper.getThreadComplex(), unitEquipment2);
		assertNotNull("Unit TEST020202 should be created.", unit2);
		final UnitFacilityVisit ufv2 = finder.findLiveUfvByEquipment(ContextHelper.getThreadFacility(), unitEquipment2);
		assertNotNull("Unit Facility Visit for TEST020202 should be created.", ufv2);
		final UnitYardVisit uyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull("Unit Yard Visit for TEST020202 should be created.", uyv2);

		final WorkQueue wqDq = WorkQueue.findWorkQueue("DQ");
		assertNotNull("WorkQueue DQ should be created.", wqDq);
		final WorkQueue wqLq = WorkQueue.findWorkQueue("LQ");
		assertNotNull("WorkQueue LQ should be created.", wqLq);

		// Work instructions are found by yard visit, the value 1.0 and a queue: the first unit on
		// LQ and the second on DQ. Both queues must therefore hold a matching instruction for the
		// test to pass.
		final WorkInstruction wi1 = WorkInstruction.findWorkInstruction(uyv1, 1.0D, wqLq);
		assertNotNull("WorkInstruction for TEST010101 should be created.", wi1);
		final WorkInstruction wi2 = WorkInstruction.findWorkInstruction(uyv2, 1.0D, wqDq);
		assertNotNull("WorkInstruction for TEST010102 should be created.", wi2);

		endHibernate();
	}

	/**
	 * Static class logger whose level the constructor raises to DEBUG.
	 */
	private static final Logger LOGGER = Logger.getLogger(BasicRgcSchedulerSaTestSuite.class);

	private static final String SCHEDULER_RAN_SUCCESSFULLY = "The scheduler should have successfully run";

	GeometryFactory _geometryFactory = new GeometryFactory();
}
