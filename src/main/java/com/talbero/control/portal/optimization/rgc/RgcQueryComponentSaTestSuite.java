/*
 * Tests the platform transfer-point step of the RGC work instruction reader on its own. Each test
 * first builds, in one Hibernate session, a track plan with tracks TRA and TRB, an "RGC" prestage
 * group and a transfer zone linked to it, then lays out the rail yard. A second session then
 * passes an unsaved railcar visit to a subclass that exposes the protected
 * populatePlatformTpCaches method and the reader context. The valid case compares the resulting
 * per-platform geometry centroids with slot centroids taken in the first session. The empty and
 * illegal cases expect a false return, an empty railcar map and an unpopulated spatial cache.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.IRgcModelReaderContext;
import com.talbero.control.business.rgc.reader.IRgcSpatialCache;
import com.talbero.control.business.rgc.reader.RgcModelReaderContext;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailcar;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.PrestageGroup;
import com.talbero.yard.business.model.PrestageLocation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcQueryComponentSaTestSuite extends BaseRgcSchedulerTestCase {

	private static final Logger LOGGER = Logger.getLogger(RgcQueryComponentSaTestSuite.class);
	/**
	 * The same name is used to purge in setUp and to create the plan in each test, so every test
	 * rebuilds its plan under one name.
	 */
	private static final String TRACK_PLAN_NAME = "TRPLx";

	public RgcQueryComponentSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
			// Runs before every test so that track plan data from an earlier run under this name
			// does not carry into initializeTrackPlan.
			RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	public void testPopulatePlatformTpCentroids() throws Exception {
		Point centroid1;
		Point centroid2;
		startHibernateAtYard1111();
		try {
			// setup TrackPlan data
			List<String> trackList = new ArrayList<String>();
			trackList.add("TRA");
			trackList.add("TRB");
			TrackPlan trackPlan = ControlRailTestUtils.initializeTrackPlan(TRACK_PLAN_NAME, trackList);

			PrestageGroup prestageGroup;
			prestageGroup = PrestageGroup.findOrCreatePrestageGroup(trackPlan, "RGC");
			
	
			TZBlockAssociationEnum defaultTZtoBlockAssociation = TZBlockAssociationEnum.ROWLOW;
			StackBlock transferZone1;
			
			transferZone1 = ControlRailTestUtils.findOrCreateTransferZonesForTrackPlan(trackPlan, "RTZ1", 1, 1, 10, 1, defaultTZtoBlockAssociation);
			// Creates the prestage location only when the group and zone are not already linked,
			// so repeated setup adds no duplicate link.
			if (PrestageLocation.findPrestageLocationFromGroupAndBlock(prestageGroup, transferZone1) == null) {
				PrestageLocation.createPrestageLocation(prestageGroup, transferZone1);
			}


			ControlRailTestUtils.layoutRailYard();
			
			// The zone is looked up again after the yard layout so that the slot lookups below
			// read it as it stands after layout.
			transferZone1 = ControlRailTestUtils.findOrCreateTransferZonesForTrackPlan(trackPlan, "RTZ1", 1, 1, 10, 1, defaultTZtoBlockAssociation);

			//get slots corresponding to row 1 and 2 of bay 1
			AbstractBin tzSlot1 = transferZone1.findDescendantBinFromInternalSlotString("R001001", BinContext.findBinContext("STOWAGE_CONTAINERS" ));
			// The centroid is kept as a JTS Point value so it can still be compared after this
			// session ends.
			centroid1 = tzSlot1.getAbnPolygon().getCentroid();
			AbstractBin tzSlot2 = transferZone1.findDescendantBinFromInternalSlotString("R002001", BinContext.findBinContext("STOWAGE_CONTAINERS" ));
			centroid2 = tzSlot2.getAbnPolygon().getCentroid();

		} finally {
			endHibernate();
		}
		// The component under test runs in its own session, separate from the one that built the
		// yard data.
		startHibernateAtYard1111();
		try {
			RgcWorkInstructionQueryComponentTester queryComponentTester = new RgcWorkInstructionQueryComponentTester();
			
			//create railcar and a railcar visit with platform transfer points set
			RgcRailcar rgcRailcar = new RgcRailcar(1L, 1L);
			// The visit is built in memory only; the component gets its transfer points from the
			// string set on it below.
			RailcarVisit railcarVisit = new RailcarVisit();
			
			// A comma-separated list of two slot strings; the assertions below expect platform 1
			// to map to the first slot and platform 2 to the second.
			railcarVisit.updateRcarvPlatTransferPoints( "R001001" + "," + "R002001");
			queryComponentTester.populatePlatformTpCaches(railcarVisit, rgcRailcar);
			
		
			// Centroids are doubles, so a distance under 1E-06 is taken as the same point rather
			// than testing exact equality.
			assertTrue(rgcRailcar.getPlatformToTpGeometryMap().get(1L).getCentroid().distance(centroid1) < 1E-06);
			assertTrue(rgcRailcar.getPlatformToTpGeometryMap().get(2L).getCentroid().distance(centroid2) < 1E-06);

		} finally {
			endHibernate();
		}
	}
	
	/**
	 * The same yard setup as the valid case, but the visit never gets transfer points.
	 */
	public void testPopulatePlatformTpCentroidsWithNull() throws Exception {
		startHibernateAtYard1111();
		try {
			// setup TrackPlan data
			List<String> trackList = new ArrayList<String>();
			trackList.add("TRA");
			trackList.add("TRB");
			TrackPlan trackPlan = ControlRailTestUtils.initializeTrackPlan(TRACK_PLAN_NAME, trackList);
			
			PrestageGroup prestageGroup;
			prestageGroup = PrestageGroup.findOrCreatePrestageGroup(trackPlan, "RGC");
			
			
			TZBlockAssociationEnum defaultTZtoBlockAssociation = TZBlockAssociationEnum.ROWLOW;
			StackBlock transferZone1;
			
			transferZone1 = ControlRailTestUtils.findOrCreateTransferZonesForTrackPlan(trackPlan, "RTZ1", 1, 1, 10, 1, defaultTZtoBlockAssociation);
			if (PrestageLocation.findPrestageLocationFromGroupAndBlock(prestageGroup, transferZone1) == null) {
				PrestageLocation.createPrestageLocation(prestageGroup, transferZone1);
			}
			
			
			ControlRailTestUtils.layoutRailYard();
			
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			RgcWorkInstructionQueryComponentTester queryComponentTester = new RgcWorkInstructionQueryComponentTester();
			
			//create railcar and a railcar visit without platform transfer points
			RgcRailcar rgcRailcar = new RgcRailcar(1L, 1L);
			RailcarVisit railcarVisit = new RailcarVisit();
			
			boolean is0K;
			// With no transfer point string set on the visit, the method is expected to report
			// failure instead of filling anything.
			is0K =  queryComponentTester.populatePlatformTpCaches(railcarVisit, rgcRailcar);
			
			
			assertFalse("PopulatePlatformTpCentroids should return false", is0K);
			assertTrue("Platform TP centroid map should be empty", rgcRailcar.getPlatformToTpGeometryMap().isEmpty());
			
			// Checks that the shared spatial cache also stays unpopulated, not just the railcar's
			// own map.
			IRgcSpatialCache spatialCache = queryComponentTester.getModelReaderContext().getSpatialCache();
			assertFalse("The spatial cache platform to TP map should be empty", spatialCache.isRailcarPlatformToTransferPointCachePopulated());
		
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * Mixes one illegal entry with one valid slot to show that a single bad entry makes the whole
	 * call fail.
	 */
	public void testPopulatePlatformTpCentroidsWithIllegalValues() throws Exception {
		startHibernateAtYard1111();
		try {
			// setup TrackPlan data
			List<String> trackList = new ArrayList<String>();
			trackList.add("TRA");
			trackList.add("TRB");
			TrackPlan trackPlan = ControlRailTestUtils.initializeTrackPlan(TRACK_PLAN_NAME, trackList);
			
			PrestageGroup prestageGroup;
			prestageGroup = PrestageGroup.findOrCreatePrestageGroup(trackPlan, "RGC");
			
			
			TZBlockAssociationEnum defaultTZtoBlockAssociation = TZBlockAssociationEnum.ROWLOW;
			StackBlock transferZone1;
			
			transferZone1 = ControlRailTestUtils.findOrCreateTransferZonesForTrackPlan(trackPlan, "RTZ1", 1, 1, 10, 1, defaultTZtoBlockAssociation);
			if (PrestageLocation.findPrestageLocationFromGroupAndBlock(prestageGroup, transferZone1) == null) {
				PrestageLocation.createPrestageLocation(prestageGroup, transferZone1);
			}
			
			
			ControlRailTestUtils.layoutRailYard();
			
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			RgcWorkInstructionQueryComponentTester queryComponentTester = new RgcWorkInstructionQueryComponentTester();
			
			//create railcar and a railcar visit with an illegal platform transfer point
			RgcRailcar rgcRailcar = new RgcRailcar(1L, 1L);
			RailcarVisit railcarVisit = new RailcarVisit();
			
			// "WP01001" is not among the slots this test set up, while "R002001" is the same valid
			// slot used in the passing case.
			railcarVisit.updateRcarvPlatTransferPoints( "WP01001" + "," + "R002001");
			boolean is0K = queryComponentTester.populatePlatformTpCaches(railcarVisit, rgcRailcar);
			
			
			assertFalse("PopulatePlatformTpCentroids should return false", is0K);
			// The map is expected to be empty, so the valid second entry is not kept when the
			// first one fails.
			assertTrue("Platform TP centroid map should be empty", rgcRailcar.getPlatformToTpGeometryMap().isEmpty());
			
			IRgcSpatialCache spatialCache = queryComponentTester.getModelReaderContext().getSpatialCache();
			assertFalse("The spatial cache platform to TP map should be empty", spatialCache.isRailcarPlatformToTransferPointCachePopulated());
			
		} finally {
			endHibernate();
		}
	}

	/**
	 * This Class serves as a test wrapper that allows the testing of various processing methods of the RgcWorkInstructionQueryComponent
	 */
	private class RgcWorkInstructionQueryComponentTester extends RgcWorkInstructionQueryComponent {
		/**
		 * Constructs as instance of the RgcWorkInstructionQueryComponentTester class.
		 */
		public RgcWorkInstructionQueryComponentTester() {
			// Initializes with a reader context built from 1L and the default scheduler config
			// provider; getModelReaderContext later returns this same context through getContext.
			this.initialize(new RgcModelReaderContext(1L, RgcTestUtils.getDefaultRgcSchedulerConfigProvider()));
		}

		@Override
		protected boolean populatePlatformTpCaches(@NotNull RailcarVisit inRailcarVisit, @NotNull IRgcRailcar inRgcRailcar) {
			// Redeclaring the protected method in this nested class lets the enclosing test call
			// it directly, since its superclass is in another package.
			return super.populatePlatformTpCaches(inRailcarVisit, inRgcRailcar);
		}

		/**
		 * Exposes the protected context so the tests can check its spatial cache after a call.
		 */
		protected IRgcModelReaderContext getModelReaderContext() {
			return super.getContext();
		}
	}
}
