/*
 * Parameterized JUnit suite that runs every test twice, once with the closest-available cantilever
 * drive-time lookup switched on and once with it off, and checks the drive times the drive time
 * manager returns. setUp builds a two-block yard (T1, T2) with an AGV and a quay crane that has
 * one load and one discharge work queue. It then records their keys, empties both drive-time
 * caches and marks them READY. Each test writes entries keyed by transfer-point or buffer name
 * into the waterside cache, and sometimes the quayside cache, through setDriveTimeCache. It then
 * asks for the drive time between yard slots, buffers or work-queue waypoints and asserts the
 * exact cached value, a different value, or a value above a fixed threshold. tearDown empties both
 * caches so entries from one test or parameter run cannot reach the next.
 */
package com.talbero.control.business.dtm;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.cache.ICache;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dtm.providers.AbstractEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.eci.MockEciFixture;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.eci.autodb.AutoDbQcWorkQueueStatusUtil;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.DtmCltpBlockProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests to verify that the proper drive time values are returned vs adjacent
 * cantilever tp drive time values.
 *
 */
@RunWith(Parameterized.class)
public class ClosestCltpDriveTimeSaTestSuite extends BaseN4Test implements RtgMixin, HtSchedulerMixin {

	/**
	 * Injected by the Parameterized runner from the single-element rows of parameters(), so it
	 * must stay public. It also decides, in getFixtures, which mock ECI fixture is loaded.
	 */
	@Parameterized.Parameter
	public Boolean _useClosestAvailableCltpDriveTime;


	/**
	 * Key of the yard scope. All cache reads, writes, clears and status changes are addressed by
	 * it, so it must be set in setUp before any setDriveTimeCache call.
	 */
	private Long _yardGkey;
	/**
	 * Key of the AGV built in setUp; getAgvWorker hydrates it fresh inside each session.
	 */
	private Long _agvGkey;
	/**
	 * Quay crane key and name, passed to every QcWorkQueueAhtWaypoint; the name also derives the
	 * quayside cache key in populateQuaysideCacheForWq.
	 */
	private Long _qcGkey;
	private String _qcName;
	/**
	 * Key of the work queue that owns the load move; paired with _loadWqName for the yard-to-QC
	 * waypoint.
	 */
	private Long _loadWqGkey;
	/**
	 * Key of the work queue that owns the discharge move; paired with _dschWqName for the
	 * QC-to-yard waypoint.
	 */
	private Long _dschWqGkey;
	/**
	 * Work-queue names looked up again by populateQuaysideCacheForWq to build the quayside cache
	 * key for each queue.
	 */
	private String _loadWqName;
	private String _dschWqName;
	/**
	 * Block keys of T1 and T2, returned by the mocked waypoints in
	 * testOrigDestWpsNotInListOfCltpsOfBlock so the provider resolves real blocks.
	 */
	private Long _blockGkey1;
	private Long _blockGkey2;

	/**
	 * The {0} in the name shows the flag value in each run's display name, so failures from the
	 * two runs can be told apart.
	 */
	@Parameterized.Parameters(name = "useClosestAvailableCltpDriveTime = {0}")
	public static Collection<Object[]> parameters() {
		// Two rows of one element each, giving exactly two runs of the whole suite.
		return Arrays.asList(new Object[][] {{Boolean.TRUE}, {Boolean.FALSE}});
	}

	/**
	 * Builds a full 6x6 waterside matrix over three T1 and three T2 transfer points. Every
	 * T2-to-T1 value is its T1-to-T2 counterpart plus 1, so a lookup made in the wrong direction
	 * gives a different number. All values are distinct, so each expected result points to exactly
	 * one entry. For example, 800 can only come from the CLTP.T1.1.020 to CLTP.T2.1.010 entry.
	 */
	@Test
	public void testDriveTimeForCantileverTp() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 10);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 20);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.002", 100);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.010", 200);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.020", 300);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", 0);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.020", 40);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.002", 400);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.010", 500);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.020", 600);

		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.002", 50);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.010", 60);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.020", 0);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T2.1.002", 700);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T2.1.010", 800);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T2.1.020", 900);

		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T2.1.002", 0);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T2.1.010", 11);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T2.1.020", 21);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T1.1.002", 101);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T1.1.010", 201);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T1.1.020", 301);

		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T2.1.002", 31);
		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T2.1.010", 0);
		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T2.1.020", 41);
		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T1.1.002", 401);
		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T1.1.010", 501);
		setDriveTimeCache("CLTP.T2.1.010", "CLTP.T1.1.020", 601);

		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T2.1.002", 51);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T2.1.010", 61);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T2.1.020", 0);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T1.1.002", 701);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T1.1.010", 801);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T1.1.020", 901);

		// These two hold in both runs. 300 equals the CLTP.T1.1.002 to CLTP.T2.1.020 entry and 901
		// the CLTP.T2.1.020 to CLTP.T1.1.020 entry.
		assertDriveTime("T10011.1", "T20191.1", 300D);
		assertDriveTime("T20191.1", "T10191.1", 901D);
		// Each expected value equals one cross-block entry. When the flag is off the helper
		// asserts the value is not returned, so these pairs only resolve through the
		// closest-available lookup.
		assertClosestDriveTimeIfEnabled("T10011.1", "T20031.1", 100D);
		assertClosestDriveTimeIfEnabled("T10171.1", "T20091.1", 800D);
		assertClosestDriveTimeIfEnabled("T20091.1", "T10051.1", 401D);
		assertClosestDriveTimeIfEnabled("T20031.1", "T10091.1", 201D);
		assertClosestDriveTimeIfEnabled("T10111.1", "T20031.1", 400D);
		assertClosestDriveTimeIfEnabled("T20171.1", "T10071.1", 801D);

		// Verify correct drive times are returned when some valid and some invalid drive times exist
		setDriveTimeCache("CLTP.T2.1.018", "CLTP.T1.1.018", -1);
		// With one pair now holding -1, the result must differ from the 901 seen above for the .19
		// bays and must be above 1111. This is checked in both runs.
		double driveTime = getDriveTime("T20171.1", "T10171.1");
		assertNotEqualsDriveTime(901D, driveTime);
		Assert.assertTrue(Double.compare(1111D, driveTime) < 0);
	}

	/**
	 * Writes quayside buffer status for both work queues first, then waterside entries between T1
	 * transfer points and the four buffers. PB.P004 gets entries into it but none out of it.
	 */
	@Test
	public void testDriveTimeForCltpsToFromQcs() throws BizViolation {
		populateQcDriveTimes();
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 10);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 20);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P001", 30);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P002", 33);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P003", 35);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P004", 37);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", 0);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.020", 40);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P001", 40);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P002", 44);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P003", 48);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P004", 52);

		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.002", 50);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.010", 60);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.020", 0);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P001", 50);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P002", 55);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P003", 60);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P004", 65);

		setDriveTimeCache("PB.P001", "PB.P001", 0);
		setDriveTimeCache("PB.P001", "PB.P002", 3);
		setDriveTimeCache("PB.P001", "PB.P003", 5);
		setDriveTimeCache("PB.P001", "PB.P004", 7);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.002", 101);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.010", 111);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.020", 121);

		setDriveTimeCache("PB.P002", "PB.P001", 3);
		setDriveTimeCache("PB.P002", "PB.P002", 0);
		setDriveTimeCache("PB.P002", "PB.P003", 4);
		setDriveTimeCache("PB.P002", "PB.P004", 6);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.002", 201);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.010", 211);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.020", 221);

		setDriveTimeCache("PB.P003", "PB.P001", 3);
		setDriveTimeCache("PB.P003", "PB.P002", 5);
		setDriveTimeCache("PB.P003", "PB.P003", 0);
		setDriveTimeCache("PB.P003", "PB.P004", 8);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.002", 301);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.010", 311);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.020", 321);

		// 476 from the discharge queue to T10011 and 125 from T10191 to the load queue are
		// expected in both runs. Inside the flag block, 476 is expected again for T10051, so that
		// bay resolves to the same result as T10011.
		assertEqualsDriveTime(476D, getDriveTimeFromQc("T10011"));
		assertEqualsDriveTime(125D, getDriveTimeToQc("T10191")); // 75 (to T1.1.10) + 50 (to QC0 via tp adj to P001)

		// These four slots are only checked with the closest lookup on. With it off the test makes
		// no claim about them.
		if (_useClosestAvailableCltpDriveTime) {
			assertEqualsDriveTime(476D, getDriveTimeFromQc("T10051"));
			assertEqualsDriveTime(486D, getDriveTimeFromQc("T10111"));
			assertEqualsDriveTime(115D, getDriveTimeToQc("T10131")); // 35 (to T1.1.2) + 80 ( to qc P003)
			assertEqualsDriveTime(125D, getDriveTimeToQc("T10171")); // 60 (from T1.1.20) + 65 (to qc P003)
		}
	}

	/**
	 * Same T1 and buffer entries as the QC test, without PB.P004 and without quayside data. It
	 * checks yard slots against bare buffer names with no work queue involved.
	 */
	@Test
	public void testDtBtwnCltpAndNonCltps() {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 10);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 20);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P001", 30);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P002", 33);
		setDriveTimeCache("CLTP.T1.1.002", "PB.P003", 35);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", 0);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.020", 40);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P001", 40);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P002", 44);
		setDriveTimeCache("CLTP.T1.1.010", "PB.P003", 48);

		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.002", 50);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.010", 60);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.020", 0);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P001", 50);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P002", 55);
		setDriveTimeCache("CLTP.T1.1.020", "PB.P003", 60);

		setDriveTimeCache("PB.P001", "PB.P001", 0);
		setDriveTimeCache("PB.P001", "PB.P002", 3);
		setDriveTimeCache("PB.P001", "PB.P003", 5);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.002", 101);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.010", 111);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.020", 121);

		setDriveTimeCache("PB.P002", "PB.P001", 3);
		setDriveTimeCache("PB.P002", "PB.P002", 0);
		setDriveTimeCache("PB.P002", "PB.P003", 4);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.002", 201);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.010", 211);
		setDriveTimeCache("PB.P002", "CLTP.T1.1.020", 221);

		setDriveTimeCache("PB.P003", "PB.P001", 3);
		setDriveTimeCache("PB.P003", "PB.P002", 5);
		setDriveTimeCache("PB.P003", "PB.P003", 0);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.002", 301);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.010", 311);
		setDriveTimeCache("PB.P003", "CLTP.T1.1.020", 321);

		// 30 equals the CLTP.T1.1.002 to PB.P001 entry and 311 the PB.P003 to CLTP.T1.1.010 entry;
		// both are expected in either run.
		assertDriveTime("T10011.1", "P001", 30D);
		assertDriveTime("P003", "T10091.1", 311D);
		// 60 equals the CLTP.T1.1.020 to PB.P003 entry and 201 the PB.P002 to CLTP.T1.1.002 entry,
		// reachable only with the closest lookup.
		assertClosestDriveTimeIfEnabled("T10171.1", "P003", 60D);
		assertClosestDriveTimeIfEnabled("P002", "T10051.1", 201D);
	}

	/**
	 * Only the outgoing row of CLTP.T1.1.002 is written, so any in-block result must come from one
	 * of these three entries.
	 */
	@Test
	public void testDriveTimeWithinSameBlock() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 10);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 20);

		// 10 equals the CLTP.T1.1.002 to CLTP.T1.1.010 entry and is expected in both runs.
		assertDriveTime("T10011.1", "T10091.1", 10D);
		assertClosestDriveTimeIfEnabled("T10011.1", "T10171.1", 20D); // 20 (.1 to .17) + 0 (.17 to .9)
		assertClosestDriveTimeIfEnabled("T10031.1", "T10111.1", 10D); // 0 (.3 to .1) + 10 (.1 to .11)
	}


	/**
	 * Sparse data: T2.1.006 has a single entry into it, so the 500 case can only be met through
	 * that entry.
	 */
	@Test
	public void testClosestDriveTimeReturned() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.002", 100);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.020", 300);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.002", 400);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.006", 500);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.010", 600);

		// 100 equals the CLTP.T1.1.002 to CLTP.T2.1.002 entry.
		assertClosestDriveTimeIfEnabled("T10031.1", "T20071.1", 100D);
		assertClosestDriveTimeIfEnabled("T10071.1", "T20011.1", 400D); // 400 (.7 via .1 to .2 to .1)
		assertClosestDriveTimeIfEnabled("T10071.1", "T20051.1", 500D); // 500 (.7 via .1 to .6  to .1)
	}

	/**
	 * Uses transfer points .006, .008 and .014 instead of .002, .010 and .020. This checks the
	 * closest match among the points that have data.
	 */
	@Test
	public void testCornerCltpDriveTimes() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T1.1.006", 0);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.008", 50); // Closest to T20031
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.014", 100);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.020", 300);

		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.008", 30);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.014", 0);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T2.1.014", 500);
		// 50 and 500 equal the CLTP.T1.1.006 to CLTP.T2.1.008 and CLTP.T1.1.014 to CLTP.T2.1.014
		// entries.
		assertClosestDriveTimeIfEnabled("T10011.1", "T20031.1", 50D);
		assertClosestDriveTimeIfEnabled("T10191.1", "T20171.1", 500D);
	}

	/**
	 * Same data as testCornerCltpDriveTimes, so the 50 and 500 asserted there are known to be
	 * reachable while the caches are READY.
	 */
	@Test
	public void testClosestDtWithInvalidCache() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T1.1.006", 0);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.008", 50); // Closest to T20031
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.014", 100);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.020", 300);

		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.008", 30);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.014", 0);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T2.1.014", 500);

		// Marking both caches INVALID after writing means the entries are still stored. The
		// assertions then require that neither cached value comes back, in either run.
		DriveTimeCacheAccessor.setQuaysideDriveDataCacheStatusUseForTestingOnly(_yardGkey, DriveTimeCacheAccessor.CacheStatus.INVALID);
		DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_yardGkey, DriveTimeCacheAccessor.CacheStatus.INVALID);

		// assertNotEquals on Double.compare passes for any result other than exactly 50.0,
		// including a null-free fallback value.
		Assert.assertNotEquals(0, Double.compare(getDriveTime("T10011.1", "T20031.1"), 50D));
		Assert.assertNotEquals(0, Double.compare(getDriveTime("T10191.1", "T20171.1"), 500D));
	}

	/**
	 * Same data again, but the status stays READY from setUp and the waterside cache is emptied
	 * instead of being marked invalid.
	 */
	@Test
	public void testInconsistentCache() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T1.1.006", 0);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.008", 50); // Closest to T20031
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.014", 100);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T2.1.020", 300);

		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.008", 30);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T1.1.014", 0);
		setDriveTimeCache("CLTP.T1.1.014", "CLTP.T2.1.014", 500);

		// removeAll empties the cache without the clear call used in clearDriveTimeCaches, so the
		// cache stays READY while holding no entries.
		ICache<String, Object> watersideCache = DriveTimeCacheAccessor.getWatersideDrivaDataCacheForYard(_yardGkey);
		watersideCache.removeAll();

		Assert.assertNotEquals(0, Double.compare(getDriveTime("T10011.1", "T20031.1"), 50D));
		Assert.assertNotEquals(0, Double.compare(getDriveTime("T10191.1", "T20171.1"), 500D));
	}

	/**
	 * Uses asymmetric values, for example 20 from .002 to .010 but 100 from .010 to T2.1.010. This
	 * shows the lookup picks a direction-specific entry.
	 */
	@Test
	public void testReverseClosestCltpDriveTime() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 20);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 30);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.002", 100);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.010", 600);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.020", 1000);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 20);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", 0);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.020", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.002", 500);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.010", 100);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T2.1.020", 1000);

		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T2.1.002", 1000);
		setDriveTimeCache("CLTP.T2.1.020", "CLTP.T1.1.020", 700);
		setDriveTimeCache("CLTP.T2.1.002", "CLTP.T1.1.002", 800);

		// Verify correct drive times are returned when journey requires crossing all corners
		setDriveTimeCache("CLTP.T1.1.010", "PB.P001", 111);
		// With one buffer entry in each direction, 222 and 111 below each match exactly one of
		// these two lines.
		setDriveTimeCache("PB.P001", "CLTP.T1.1.002", 222);

		// 800 equals the single CLTP.T2.1.002 to CLTP.T1.1.002 entry, the only T2-to-T1 row that
		// starts at .002.
		assertClosestDriveTimeIfEnabled("T20031.1", "T10191.1", 800D);  // From 200031 to 100191
		assertClosestDriveTimeIfEnabled("P001", "T10111.1", 222D);
		assertClosestDriveTimeIfEnabled("T10031.1", "P001", 111D);
	}

	/**
	 * Entries use .001, .009 and .011, which no other test writes. The results must pass
	 * isValidDriveTimeValue and must not equal the values written here.
	 */
	@Test
	public void testNoExceptionsOnIncorrectData() throws BizViolation {
		// try cases verifying no exceptions are thrown due to old associations from previous windows
		setDriveTimeCache("CLTP.T1.1.001", "CLTP.T1.1.001", 0);
		setDriveTimeCache("CLTP.T1.1.001", "CLTP.T1.1.009", 10);
		setDriveTimeCache("CLTP.T1.1.001", "CLTP.T2.1.001", 100);
		setDriveTimeCache("CLTP.T1.1.001", "CLTP.T2.1.009", 600);
		setDriveTimeCache("CLTP.T1.1.001", "CLTP.T2.1.011", 1000);

		// Verify correct drive times are returned even if journey requires crossing all corners
		setDriveTimeCache("CLTP.T1.1.001", "PB.P001", 700);
		setDriveTimeCache("PB.P001", "CLTP.T1.1.001", 800);

		// Boxed Double so the result can go straight to isValidDriveTimeValue;
		// assertNotEqualsDriveTime then unboxes it.
		Double driveTime = getDriveTime("T10031.1", "T20091.1");
		Assert.assertTrue(AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime));
		assertNotEqualsDriveTime(600D, driveTime);

		// non cltps
		driveTime = getDriveTime("T10031.1", "P001");
		Assert.assertTrue(AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime));
		// Both directions are compared with 700, the CLTP.T1.1.001 to PB.P001 entry.
		assertNotEqualsDriveTime(700D, driveTime);

		driveTime = getDriveTime("P001", "T10031.1");
		Assert.assertTrue(AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime));
		assertNotEqualsDriveTime(700D, driveTime);
	}

	/**
	 * No entries are written at all, so this checks the result for a READY but empty waterside
	 * cache.
	 */
	@Test
	public void testNoExceptionsOnNoData() throws BizViolation {
		Double driveTime = getDriveTime("T10031.1", "T20091.1");
		Assert.assertTrue(AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime));
	}

	/**
	 * Only a T1-internal entry exists, so T1 and T2 have no cross-block data. The result must
	 * still be valid and must not be that 111.
	 */
	@Test
	public void testNotLinkedTzs() throws BizViolation {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 111);
		Double driveTime = getDriveTime("T10171.1", "T20171.1");
		Assert.assertTrue(AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime));
		assertNotEqualsDriveTime(111D, driveTime);
	}

	/**
	 * -1 marks these entries. The 1111 bound is checked for T20091 in both runs, and for T20031
	 * only when the closest lookup is on.
	 */
	@Test
	public void testBlockedDriveTime() throws BizViolation {
		// These are the adjacent CLTPs to the cantilever tps and now they are blocked, suppose no swapping is possible
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", -1.0);

		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.010", -1.0);

		// Blocked adjacent tps should yield a drive time above 1111
		Assert.assertTrue(Double.compare(1111D, getDriveTime("T10011.1", "T20091.1")) < 0);
		
		if (_useClosestAvailableCltpDriveTime) {
			Assert.assertTrue(Double.compare(1111D, getDriveTime("T10011.1", "T20031.1")) < 0);
		}
	}

	/**
	 * Only .006 and .016 have data, and in opposite directions they differ (40 versus 800). Each
	 * pair of bays below therefore shows which direction was used.
	 */
	@Test
	public void testFromAndToClosestToSameTp() throws BizViolation {
		// We want to set up a scenario where a tp is the closest to both entry and exit of a bay
		// If _useClosestAvailableCltpDriveTime is off, both closestFromWp and closestToWp will be null, and that means no result
		if (!_useClosestAvailableCltpDriveTime) {
			// Returns early so the off run passes without assertions.
			return;
		}

		// Make 1X closest to .6
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T1.1.006", 0);
		setDriveTimeCache("CLTP.T1.1.006", "CLTP.T1.1.016", 40);
		setDriveTimeCache("CLTP.T1.1.016", "CLTP.T1.1.006", 800);
		setDriveTimeCache("CLTP.T1.1.016", "CLTP.T1.1.016", 0);

		// Verify we return the cantilever TP drive time
		assertDriveTime("T10011.1", "T10031.1", 40D);
		assertDriveTime("T10031.1", "T10011.1", 800D);

		assertDriveTime("T10031.1", "T10071.1", 40D);
		assertDriveTime("T10071.1", "T10031.1", 800D);

		assertDriveTime("T10171.1", "T10191.1", 40D);
		assertDriveTime("T10191.1", "T10171.1", 800D);
	}

	/**
	 * The T1.1.010 row has no self entry and T1.1.020 has no entry to .010, so only part of the
	 * matrix is filled.
	 */
	@Test
	public void testBothClosestToSameTpWithIncompleteData() {
		// We want to set up a scenario where a tp is the closest to both entry and exit of a bay,
		// but valid data does not exist between the two positions

		// If _useClosestAvailableCltpDriveTime is off, both closestFromWp and closestToWp will be null, and that means no result
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}

		// The expected 90 equals this CLTP.T1.1.002 to CLTP.T1.1.020 entry.
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 0);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.020", 90);

		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.020", 40);

		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.002", 30);
		setDriveTimeCache("CLTP.T1.1.020", "CLTP.T1.1.020", 0);

		assertDriveTime("T10011.1", "T10031.1", 90D);
	}

	/**
	 * Calls the provider directly instead of the manager, with mocked bin-backed waypoints that
	 * have no name key and an UNSPECIFIED transfer type.
	 */
	@Test
	public void testOrigDestNonCltps() {
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}
		// Same bean name is looked up in each mock-based test; the cast below needs it to be a
		// PbEnabledEciDriveDataProvider.
		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		session().openAndRun(() -> {
			// createMock is a default (non-nice) mock, so any call not expected below fails the
			// test at once. verify then fails if an atLeastOnce expectation was never met.
			BinBackedAhtWaypoint origWp = EasyMock.createMock(BinBackedAhtWaypoint.class);
			BinBackedAhtWaypoint destWp = EasyMock.createMock(BinBackedAhtWaypoint.class);

			EasyMock.expect(origWp.getNameKey()).andReturn(null).atLeastOnce();
			EasyMock.expect(destWp.getNameKey()).andReturn(null).atLeastOnce();

			EasyMock.expect(origWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.UNSPECIFIED).atLeastOnce();
			EasyMock.expect(destWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.UNSPECIFIED).atLeastOnce();

			EasyMock.replay(origWp);
			EasyMock.replay(destWp);

			// 1111.1 is the bound used for every direct provider call in this suite; the result
			// must be strictly greater.
			Assert.assertTrue(Double.compare(1111.1D , ((PbEnabledEciDriveDataProvider)driveDataProvider).getClosestCltpDriveTimeValue(origWp, destWp)) < 0);

			EasyMock.verify(origWp);
			EasyMock.verify(destWp);
		});
	}

	/**
	 * Uses real BollardBackedAhtWaypoint instances around one mocked berth marker shared by origin
	 * and destination.
	 */
	@Test
	public void testNonBinBackedOrigAndDestWps() {
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}
		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		session().openAndRun(() -> {
			BerthMarker bollard1 = EasyMock.createMock(BerthMarker.class);
			// atLeastOnce plus verify below require that the bollard key and name are read at some
			// point during construction or the lookup.
			EasyMock.expect(bollard1.getBhmGkey()).andReturn(1L).atLeastOnce();
			EasyMock.expect(bollard1.getBhmName()).andReturn("MockBhmName").atLeastOnce();
			EasyMock.replay(bollard1);

			IAhtWaypoint origWp = new BollardBackedAhtWaypoint(bollard1);
			IAhtWaypoint destWp = new BollardBackedAhtWaypoint(bollard1);

			Assert.assertTrue(Double.compare(1111.1D , ((PbEnabledEciDriveDataProvider)driveDataProvider).getClosestCltpDriveTimeValue(origWp, destWp)) < 0);
			EasyMock.verify(bollard1);
		});
	}

	/**
	 * Each expectation is once(), so the provider must ask each waypoint for block key, name key,
	 * parent name and transfer type exactly one time. A second call fails the mock; no call fails
	 * verify.
	 */
	@Test
	public void testOrigDestWpsWithNullBlockGkey() {
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}
		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		session().openAndRun(() -> {
			BinBackedAhtWaypoint origWp = EasyMock.createMock(BinBackedAhtWaypoint.class);
			BinBackedAhtWaypoint destWp = EasyMock.createMock(BinBackedAhtWaypoint.class);

			EasyMock.expect(origWp.getBlockKey()).andReturn(null).once();
			EasyMock.expect(destWp.getBlockKey()).andReturn(null).once();

			EasyMock.expect(origWp.getNameKey()).andReturn(null).once();
			EasyMock.expect(destWp.getNameKey()).andReturn(null).once();

			// Different parent names for CANTILEVER waypoints whose block keys are null.
			EasyMock.expect(origWp.getParentName()).andReturn("T1").once();
			EasyMock.expect(destWp.getParentName()).andReturn("T2").once();

			EasyMock.expect(origWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).once();
			EasyMock.expect(destWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).once();

			EasyMock.replay(origWp);
			EasyMock.replay(destWp);

			Assert.assertTrue(Double.compare(1111.1D , ((PbEnabledEciDriveDataProvider)driveDataProvider).getClosestCltpDriveTimeValue(origWp, destWp)) < 0);

			EasyMock.verify(origWp);
			EasyMock.verify(destWp);
		});
	}

	/**
	 * The two entries give T1 and T2 cross-block data. The waypoints' name keys INVALID1 and
	 * INVALID2 match no written entry.
	 */
	@Test
	public void testOrigDestWpsNotInListOfCltpsOfBlock() {
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.002", 100);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.010", 600);

		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		session().openAndRun(() -> {
			BinBackedAhtWaypoint origWp = EasyMock.createMock(BinBackedAhtWaypoint.class);
			BinBackedAhtWaypoint destWp = EasyMock.createMock(BinBackedAhtWaypoint.class);

			// Real block keys from setUp, so block resolution can succeed even though the
			// transfer-point names cannot.
			EasyMock.expect(origWp.getBlockKey()).andReturn(_blockGkey1).atLeastOnce();
			EasyMock.expect(destWp.getBlockKey()).andReturn(_blockGkey2).atLeastOnce();

			EasyMock.expect(origWp.getParentName()).andReturn("T1").once();
			EasyMock.expect(destWp.getParentName()).andReturn("T2").once();

			EasyMock.expect(origWp.getNameKey()).andReturn("INVALID1").atLeastOnce();
			EasyMock.expect(destWp.getNameKey()).andReturn("INVALID2").atLeastOnce();

			EasyMock.expect(origWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).once();
			EasyMock.expect(destWp.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).once();

			EasyMock.replay(origWp);
			EasyMock.replay(destWp);

			Assert.assertTrue(Double.compare(1111.1D , ((PbEnabledEciDriveDataProvider)driveDataProvider).getClosestCltpDriveTimeValue(origWp, destWp)) < 0);

			EasyMock.verify(origWp);
			EasyMock.verify(destWp);
		});
	}

	/**
	 * No quayside buffer data is written, so the discharge-queue waypoint has no entry to reach
	 * the T1 transfer points.
	 */
	@Test
	public void testQcWpCausesNoExceptions() {
		// If _useClosestAvailableCltpDriveTime is off, both closestFromWp and closestToWp will be null, and that means no result
		if (!_useClosestAvailableCltpDriveTime) {
			return;
		}
		
		// Self entries are non-zero here (101 and 602), unlike the zero self entries in most other
		// tests.
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.002", 101);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T1.1.010", 601);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.002", 102);
		setDriveTimeCache("CLTP.T1.1.010", "CLTP.T1.1.010", 602);

		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		session().openAndRun(() -> {
			// Obtained inside the session; hydrating the AGV there also runs the not-null
			// assertion in getAgvWorker.
			IAhtWorker worker = getAgvWorker();

			// Set up destination slot
			LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T10011.1",
					null, EquipBasicLengthEnum.BASIC20, true);
			// Discharge queue is the origin, matching how getDriveTimeFromQc builds its waypoint.
			QcWorkQueueAhtWaypoint qcDschWp = new QcWorkQueueAhtWaypoint(_dschWqGkey, _dschWqName,  _qcGkey, _qcName);
			IAhtWaypoint toAgvWsWp = AgvModelHelper.createAgvWaypoint(toPos.getPosBin());

			// Since QC to cantilever tp is not available, it will not crash
			Assert.assertTrue(Double.compare(1111.1D , ((PbEnabledEciDriveDataProvider)driveDataProvider).getClosestCltpDriveTimeValue(qcDschWp, toAgvWsWp)) < 0);
		});
	}


	/**
	 * Checks the transfer-point links the block provider derives from the waterside cache. The
	 * three entries all start at CLTP.T1.1.002 and end at three T2 points.
	 */
	@Test
	public void testDtmCacheBuiltAsExpected() {
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.002", 100);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.010", 200);
		setDriveTimeCache("CLTP.T1.1.002", "CLTP.T2.1.020", 300);
		final DtmCltpBlockProvider dtmCltpBlockProvider = (DtmCltpBlockProvider)PortalApplicationContext.getBean("dtmCltpBlockProvider");

		if (_useClosestAvailableCltpDriveTime) {
			// When on, the links give one origin point in T1 and three destination points in T2,
			// one for each distinct name on each side of the three entries.
			Assert.assertTrue(dtmCltpBlockProvider.areCltzsLinked("T1", "T2", _yardGkey));

			List<String> tpsInT1LinkedToT2 = dtmCltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", _yardGkey);
			List<String> tpsInT2LinkedFromT1 = dtmCltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", _yardGkey);

			Assert.assertEquals(1, tpsInT1LinkedToT2.size());
			Assert.assertEquals(3, tpsInT2LinkedFromT1.size());

			Assert.assertTrue(tpsInT1LinkedToT2.contains("CLTP.T1.1.002"));
			Assert.assertTrue(tpsInT2LinkedFromT1.containsAll(Arrays.asList("CLTP.T2.1.002", "CLTP.T2.1.010", "CLTP.T2.1.020")));
		} else {

			// When off, the same three entries produce no links and both lists are empty.
			Assert.assertFalse(dtmCltpBlockProvider.areCltzsLinked("T1", "T2", _yardGkey));
			Assert.assertTrue(dtmCltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", _yardGkey).isEmpty());
			Assert.assertTrue(dtmCltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", _yardGkey).isEmpty());
		}
	}

	/**
	 * Exact match within 0.0001 in either run. A null result unboxes into the double parameter and
	 * throws instead of failing an assertion.
	 */
	private void assertDriveTime(@NotNull String inFromSlot, @NotNull String inToSlot, @NotNull Double inExpectedDriveTime) {
		Double driveTime = getDriveTime(inFromSlot, inToSlot);
		assertEqualsDriveTime(inExpectedDriveTime, driveTime);
	}

	/**
	 * Tolerance of 0.0001 lets results computed as sums of cached values still match the
	 * integer-valued expectations.
	 */
	private static void assertEqualsDriveTime(double inExpectedDriveTime, double inDriveTime) {
		Assert.assertEquals(inExpectedDriveTime, inDriveTime, 0.0001);
	}

	private static void assertNotEqualsDriveTime(double inExpectedDriveTime, double inDriveTime) {
		Assert.assertNotEquals(inExpectedDriveTime, inDriveTime, 0.0001);
	}

	/**
	 * When the flag is on the result must equal the expected value exactly (Double.compare is 0).
	 * When it is off it must differ, so one call checks both runs.
	 */
	private void assertClosestDriveTimeIfEnabled(@NotNull String inFromSlot, @NotNull String inToSlot, @NotNull Double inExpectedDriveTime) {
		Double driveTime = getDriveTime(inFromSlot, inToSlot);
		if (_useClosestAvailableCltpDriveTime) {
			Assert.assertEquals(0, Double.compare(inExpectedDriveTime, driveTime));
		} else {
			Assert.assertNotEquals(0, Double.compare(inExpectedDriveTime, driveTime));
		}
	}

	/**
	 * Opens a yard-scoped session so ContextHelper.getThreadYard and bean lookups resolve against
	 * the test yard. It turns both slot names into bin-backed waypoints and asks the manager for
	 * an IDLE-state drive time.
	 */
	private Double getDriveTime(@NotNull String inFromSlot, @NotNull String inToSlot) {
		return session().atYardScope().openAndGet(() -> {
			Yard yard = ContextHelper.getThreadYard();
			IAhtWorker worker = getAgvWorker();

			// Both positions use a 20-foot basic length and the same trailing flag, so a slot name
			// alone decides the waypoint.
			LocPosition pos1 = LocPosition.createYardPosition(yard, inFromSlot, null, EquipBasicLengthEnum.BASIC20, true);
			LocPosition pos2 = LocPosition.createYardPosition(yard, inToSlot, null, EquipBasicLengthEnum.BASIC20, true);

			// Set up the drive time providers
			IAhtWaypoint waypoint1 = AgvModelHelper.createAgvWaypoint(pos1.getPosBin());
			IAhtWaypoint waypoint2 = AgvModelHelper.createAgvWaypoint(pos2.getPosBin());

			// Check the drive times
			return getDriveTimeManager().getDriveTime(worker, waypoint1, waypoint2, CheJobStepStateEnum.IDLE);
		});
	}


	/**
	 * QC-to-yard lookup. The discharge queue is the origin, so results depend on the quayside data
	 * written for _dschWqName.
	 */
	private Double getDriveTimeFromQc(@NotNull String inToSlot) {
		return session().atYardScope().openAndGet(() -> {
			IAhtWorker worker = getAgvWorker();

			// Set up destination slot
			LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inToSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			QcWorkQueueAhtWaypoint qcDschWp = new QcWorkQueueAhtWaypoint(_dschWqGkey, _dschWqName,  _qcGkey, _qcName);
			IAhtWaypoint toAgvWsWp = AgvModelHelper.createAgvWaypoint(toPos.getPosBin());

			// Check the drive times
			return getDriveTimeManager().getDriveTime(worker, qcDschWp, toAgvWsWp, CheJobStepStateEnum.IDLE);
		});
	}

	/**
	 * Yard-to-QC lookup. The load queue is the destination, so results depend on the quayside data
	 * written for _loadWqName.
	 */
	private Double getDriveTimeToQc(@NotNull String inFromSlot) {
		return session().atYardScope().openAndGet(() -> {
			IAhtWorker worker = getAgvWorker();

			// Set up origin slot
			LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inFromSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			QcWorkQueueAhtWaypoint qcLoadWp = new QcWorkQueueAhtWaypoint(_loadWqGkey, _loadWqName,  _qcGkey, _qcName);
			IAhtWaypoint fromAgvWsWp = AgvModelHelper.createAgvWaypoint(fromPos.getPosBin());

			// Check the drive times
			return getDriveTimeManager().getDriveTime(worker, fromAgvWsWp, qcLoadWp, CheJobStepStateEnum.IDLE);
		});
	}

	/**
	 * Must be called inside an open session, since it hydrates the AGV by key. The assertion turns
	 * a missing AGV into a test failure rather than a later error.
	 */
	private IAhtWorker getAgvWorker() throws BizViolation {
		Che che = Che.hydrate(_agvGkey);
		Yard yard = ContextHelper.getThreadYard();
		Assert.assertNotNull(che);

		return AgvModelHelper.createAgvWorker(che);
	}

	/**
	 * Writes one waterside entry for an ordered pair of names and reads it back straight away.
	 * Every test's data is confirmed stored before any lookup runs, including -1 values.
	 */
	private void setDriveTimeCache(@NotNull String inFrom, @NotNull String inTo, double inDriveTime) {
		IDriveTimeStatusWriter writer = DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(_yardGkey);
		writer.putDriveTimeStatusEntry(inFrom, inTo, inDriveTime);

		// Double.compare returns 0 only when the stored value matches what was written, -1
		// included.
		Assert.assertEquals(0L, Double.compare(inDriveTime, DriveTimeCacheAccessor.getWatersideDriveTime(_yardGkey, inFrom, inTo)));
	}

	/**
	 * Both queues get identical buffer data, so from and to QC results differ only by direction
	 * and the waterside entries.
	 */
	private void populateQcDriveTimes() throws BizViolation {
		populateQuaysideCacheForWq(_loadWqName);
		populateQuaysideCacheForWq(_dschWqName);
	}

	/**
	 * Quayside entries are keyed by the AutoDB crane id and the AutoDB work-queue id. Both are
	 * derived from N4 names, the queue id inside its own session because WorkQueue.findWorkQueue
	 * needs one.
	 */
	private void populateQuaysideCacheForWq(@NotNull String inWqName) throws BizViolation {
		final String ecsQcId = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(_qcName);
		final String eciWqName = session().openAndGet(() -> {
			WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
			Assert.assertNotNull(wq);

			return AutoDbWqId.of(wq).toString();
		});

		// Entry buffer runs from PB.P001 to PB.P002 and exit buffer from PB.P003 to PB.P004, with
		// times 50, 100, 150 and 200. testDriveTimeForCltpsToFromQcs reads all four buffer names.
		Map<String, Object> wqBufferStatusMap = new HashMap<>(16);
		wqBufferStatusMap.put("WQBS_QCID", ecsQcId);
		wqBufferStatusMap.put("WQBS_WORKQUEUE", eciWqName);
		wqBufferStatusMap.put("WQBS_ENTRYBUFFERSTART", "PB.P001");
		wqBufferStatusMap.put("WQBS_ENTRYBUFFERSTARTTIME", 50);
		wqBufferStatusMap.put("WQBS_ENTRYBUFFEREND", "PB.P002");
		wqBufferStatusMap.put("WQBS_ENTRYBUFFERENDTIME", 100);
		wqBufferStatusMap.put("WQBS_EXITBUFFERSTART", "PB.P003");
		wqBufferStatusMap.put("WQBS_EXITBUFFERSTARTTIME", 150);
		wqBufferStatusMap.put("WQBS_EXITBUFFEREND", "PB.P004");
		wqBufferStatusMap.put("WQBS_EXITBUFFERENDTIME", 200);

		IDriveTimeStatusWriter writer = DriveTimeCacheAccessor.getQuaysideDriveTimeStatusWriter(_yardGkey);
		writer.putDriveTimeStatusEntry(ecsQcId, eciWqName, wqBufferStatusMap);
	}

	/**
	 * Clears before marking READY, so each test starts with empty caches that lookups will still
	 * consult. testClosestDtWithInvalidCache changes this status afterwards.
	 */
	private void refreshDriveTimeCache() {
		clearDriveTimeCaches();

		DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_yardGkey, DriveTimeCacheAccessor.CacheStatus.READY);
		DriveTimeCacheAccessor.setQuaysideDriveDataCacheStatusUseForTestingOnly(_yardGkey, DriveTimeCacheAccessor.CacheStatus.READY);
	}

	/**
	 * Clears by yard key; used at the start of every test through refreshDriveTimeCache and again
	 * in tearDown.
	 */
	private void clearDriveTimeCaches() {
		DriveTimeCacheAccessor.clearWatersideDriveDataCache(_yardGkey);
		DriveTimeCacheAccessor.clearQuaysideDriveDataCache(_yardGkey);
	}

	/**
	 * Tests that go through this manager cover the full path, while the mock-based tests call the
	 * provider bean directly.
	 */
	private static IDriveTimeManager getDriveTimeManager() {
		return (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");
	}

	/**
	 * Builds the yard, crane and AGV models, lays out buffers, and captures every key the tests
	 * use. It then resets the drive-time caches last, so nothing written during model setup
	 * remains.
	 */
	@Before
	public void setUp() throws BizViolation {
		// Two transtainer blocks named T1 and T2, the blocks every slot name in the tests refers
		// to.
		YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);
		CheBuilder agvBuilder = cheModel.createAgv();
		builder.createQcWithSingleTrolley();
		yardModel.withStackStatus(yardModel.block("T1"), 6, 'D');
		yardModel.withStackStatus(yardModel.block("T2"), 6, 'D');

		// The load move starts at T1 1,1,1 and the discharge move ends at T2 1,1,1, giving each
		// queue a yard end in a different block.
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove = builder.createLoadMove()
				.withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove = builder.createDischargeMove()
				.withDestinationYardPosition(yardModel.coordinate("T2", 1, 1, 1));

		harness().writeModels(cheModel, new N4SetupModel[]{builder});

		// Event distribution is turned off before the buffer layout runs.
		EventBusTestUtils.setEventDistribution(false);
		session().openAndRun(() -> ControlTestUtils.layoutYardWithParallelBuffers(4));

		// Work instructions are hydrated from the move builders to reach their work queues. Only
		// names and keys are kept, since entities are not used outside the session.
		session().openAndRun(() -> {
			WorkInstruction loadWi = WorkInstruction.hydrate(loadMove.getWiGkey());
			WorkInstruction dschWi = WorkInstruction.hydrate(dschMove.getWiGkey());
			Assert.assertNotNull(loadWi);
			Assert.assertNotNull(dschWi);

			WorkQueue loadWq = loadWi.getWiWorkQueue();
			WorkQueue dschWq = dschWi.getWiWorkQueue();

			_loadWqGkey = loadWq.getWqGkey();
			_loadWqName = loadWq.getWqName();
			_dschWqGkey = dschWq.getWqGkey();
			_dschWqName = dschWq.getWqName();
		});

		_yardGkey = harness().getScopeGkeyFor(ScopeEnum.YARD);
		_agvGkey = agvBuilder.getCheGkey();
		_qcGkey = builder.getQcGKey();
		_qcName = builder.getCraneName();
		_blockGkey1 = yardModel.getBlockGkey("T1");
		_blockGkey2 = yardModel.getBlockGkey("T2");

		Assert.assertNotNull(_yardGkey);
		Assert.assertNotNull(_agvGkey);

		// The live data cache is rebuilt before the drive-time caches are reset, so the reset is
		// the last change to cache state before a test runs.
		rebuildLiveDataCache();

		refreshDriveTimeCache();
	}

	/**
	 * Runs after each test in both parameter runs, so cached entries never carry over.
	 */
	@After
	public void tearDown() {
		clearDriveTimeCaches();
	}

	/**
	 * Reads the injected flag to load either the alternate-CLTP AutoDB fixture or the plain one,
	 * alongside the CHE, yard and crane-inventory fixtures.
	 */
	protected Collection<TestFixture> getFixtures() {
		MockEciFixture autodbFixture = _useClosestAvailableCltpDriveTime ?
				MockEciFixture.AUTODB_ALT_CLTP_FIXTURE : MockEciFixture.AUTODB_FIXTURE;

		return ImmutableList.of(CheFixture.INSTANCE, YardFixture.INSTANCE, CraneInventoryFixture.INSTANCE,
				autodbFixture);
	}
}
