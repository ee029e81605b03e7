/*
 * Integration tests for quay-crane transfer zones in yard 1111. QC15 and QC24 each get a platform
 * and share one transfer-zone block, whose rows are split between them by che zones, while QC33
 * gets a block of its own. setUp builds this layout when an instance flag is unset and caches the
 * primary keys of cranes, blocks and rows in fields. Each test then rehydrates the entities it
 * needs inside its own Hibernate session. The tests cover owner lookup, transfer-point positions,
 * waypoint construction and caching, AHT zone creation, obsolete-crane handling and the start
 * waypoint of a discharge move.
 */
package com.talbero.control.business.model;

import com.google.common.io.ByteStreams;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.dtm.providers.BasicEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.extension.invocation.dynamiccode.groovy.DefaultGroovyScriptParser;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

public class GriddedQcTransferZoneSaTestSuite extends BaseControlTestCase {

	/**
	 * Che names of the three cranes under test; QC15 and QC24 share the QC24T block, and QC33 owns
	 * QC33T.
	 */
	private static final String QC15 = "QC15";
	private static final String QC24 = "QC24";

	private static final String QC24_TZ = "QC24T";
	private static final String QC33_TZ = "QC33T";

	private static final String QC33 = "QC33";

	/**
	 * Row names are the block name followed by the row index. The cache tests append "1" to reach
	 * the first stack of a row, e.g. QC24T1 + "1" gives the name key QC24T11, whose parent must be
	 * the row QC24T1.
	 */
	private static final String QC24TZ_ROW1_NAME = "QC24T1";
	private static final String QC24TZ_ROW2_NAME = "QC24T2";
	private static final String QC33TZ_ROW1_NAME = "QC33T1";

	/**
	 * Only primary keys are kept between tests, never entities, because each session is ended;
	 * tests hydrate fresh instances from these keys in the session they open.
	 */
	private Serializable _qc15Gkey;
	private Serializable _qc24Gkey;
	private Serializable _qc33Gkey;
	private Serializable _qcTz24Gkey;
	private Serializable _qcTz24Row1Gkey;
	private Serializable _qcTz24Row2Gkey;
	private Serializable _qcTz33Gkey;
	private Serializable _qcTz33Row1Gkey;
	/**
	 * Guards setupCommonData; it is set before any data is created, so if that setup throws
	 * partway, later setUp calls on this instance do not retry it.
	 */
	private boolean _commonDataInitialized;
	/**
	 * Classpath path of the Groovy AGV configuration provider script; getConfigurationProvider
	 * loads the same path.
	 */
	public static final String CONFIG_PROVIDER = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";

	/**
	 * Constructor
	 *
	 * @param inTestName : invoked test name
	 */
	public GriddedQcTransferZoneSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// The shared cranes and blocks are created only while the flag is unset, so the cached
		// keys stay valid for the tests that use them.
		if (!_commonDataInitialized) {
			setupCommonData();
		}
		//Clear live positionable cache
		Runnable runnable = () -> YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey());
		// Runs in its own yard 1111 session before every test; throwIfError is called so an error
		// raised by the runnable does not pass unnoticed.
		sessionForYard1111().invokeRunnable(runnable).throwIfError();
	}

	/*
		This will be called only once from first test case.
	 */
	private void setupCommonData() {
		startHibernateAtYard1111();
		// The flag is raised before any entity is created, so a failure below still marks the data
		// as initialized.
		_commonDataInitialized = true;

		// two qcs with platforms sharing one transfer zone block (one zone for each QC).
		Che qc15 = initQcWithPlatform(QC15);
		Che qc24 = initQcWithPlatform(QC24);
		_qc15Gkey = qc15.getCheGkey();
		_qc24Gkey = qc24.getCheGkey();

		StackBlock tz24 = setupQcTzBlock(QC24_TZ);
		_qcTz24Gkey = tz24.getPrimaryKey();

		// QC15's zone takes row 1 of the shared block and QC24's zone takes row 2;
		// testGetOwnerCheOfQuayCraneBin and testGetQcTpLocPosition depend on this split.
		CheZone zoneTz15 = ControlTestUtils.findOrCreateCheZone(qc15, new BlockRange(tz24, 1, 1, 2, 1, 0, 0));
		assertNotNull(zoneTz15);

		CheZone zoneTz24 = ControlTestUtils.findOrCreateCheZone(qc24, new BlockRange(tz24, 2, 2, 1, 2, 0, 0));
		assertNotNull(zoneTz24);

		// qc with one dedicated transfer zone block.
		Che qc33 = ControlTestUtils.initQcChe(QC33, QC33_TZ);
		_qc33Gkey = qc33.getCheGkey();

		StackBlock tz33 = StackBlock.findStackBlock(QC33_TZ);
		assertNotNull(tz33);
		_qcTz33Gkey = tz33.getPrimaryKey();

		// The creating session is ended before the rows are looked up by block key and row index
		// in a new session.
		endHibernate();

		//Starting new transaction
		startHibernateAtYard1111();

		// Cache qcTz's Row1GKey and Row2Gkey
		YardSection firstSection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz24Gkey, 1L);
		assertNotNull(firstSection);
		_qcTz24Row1Gkey = firstSection.getPrimaryKey();

		YardSection secondSection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz24Gkey, 2L);
		assertNotNull(secondSection);
		_qcTz24Row2Gkey = secondSection.getPrimaryKey();

		YardSection onlySection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz33Gkey, 1L);
		assertNotNull(onlySection);
		_qcTz33Row1Gkey = onlySection.getPrimaryKey();

		endHibernate();
	}

	/**
	 * Sets up the crane and then a platform block named after it; the crane is returned so its key
	 * and zones can be set up next.
	 */
	private Che initQcWithPlatform(String inQcCheName ) {
		Che qc = ControlTestUtils.setupQcChe(inQcCheName);
		ControlTestUtils.setupQcPlatformBlock(qc, inQcCheName);
		return qc;
	}

	/**
	 * Both layouts must count as quay-crane transfer zones: the block shared by two cranes and the
	 * block owned by QC33 alone.
	 */
	public void testIsBlockQuayCraneTransferZoneApi() {
		startHibernateAtYard1111();

		//IArgoYardUtils.isBlockQuayCraneTransferZone() should return true for shared Tz.
		StackBlock tz24 = StackBlock.hydrate(_qcTz24Gkey);
		assertTrue("IArgoYardUtils.isBlockQuayCraneTransferZone() return true for shared Tz",
		           getYardUtils().isBlockQuayCraneTransferZone(tz24));

		//IArgoYardUtils.isBlockQuayCraneTransferZone() should also return true for Tz owned by one Qc.
		StackBlock tz33 = StackBlock.hydrate(_qcTz33Gkey);
		assertTrue("IArgoYardUtils.isBlockQuayCraneTransferZone() returns false for Tz owned by one Qc",
		           getYardUtils().isBlockQuayCraneTransferZone(tz33));

		endHibernate();
	}

	/**
	 * For a shared block the owner can only be resolved per row: the block itself has no owner,
	 * row 1 gives QC15 and row 2 gives QC24. A dedicated block resolves to QC33 at both block and
	 * row level.
	 */
	public void testGetOwnerCheOfQuayCraneBin() {
		startHibernateAtYard1111();
		StackBlock tz24 = StackBlock.hydrate(_qcTz24Gkey);
		//IArgoYardUtils.getOwnerCheOfQuayCraneBin() should return null in case of Tz shared between Qcs.
		assertNull("IArgoYardUtils.getOwnerCheOfQuayCraneBin() must not return owner Che for shared Tz",
		           getYardUtils().getOwnerCheOfQuayCraneBin(tz24));

		//IArgoYardUtils.getOwnerCheOfQuayCraneBin() should return right Qc for sections of Tz shared between Qcs.
		Che ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row1Gkey));
		assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
		           ownerChe != null  && _qc15Gkey.equals(ownerChe.getPrimaryKey()));

		ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row2Gkey));
		assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
		           ownerChe != null  && _qc24Gkey.equals(ownerChe.getPrimaryKey()));

		// IArgoYardUtils.getOwnerCheOfQuayCraneBin() should return correct Che in case of single-owned Tz.
		ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(StackBlock.hydrate(_qcTz33Gkey));
		assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che for single-owned Tz",
		           ownerChe != null  && _qc33Gkey.equals(ownerChe.getPrimaryKey()));

		ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz33Row1Gkey));
		assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
		           ownerChe != null  && _qc33Gkey.equals(ownerChe.getPrimaryKey()));

		endHibernate();
	}

	/**
	 * The transfer-point position of each crane must lie in that crane's own transfer-zone row:
	 * QC15 in row 1 and QC24 in row 2 of the shared block, and QC33 in row 1 of its own block.
	 */
	public void testGetQcTpLocPosition() throws BizViolation {
		//Engage Hibernate with 1111
		startHibernateAtYard1111();
		//Case 1: one qc with shared zone
		LocPosition locPosition = ControlUtils.getQcTpLocPosition(QC15);
		assertNotNull("ControlUtils.getQcTpLocPosition() returns null position", locPosition);
		assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section", _qcTz24Row1Gkey,
		             locPosition.getPosBin().getPrimaryKey());

		//Case 2: another qc with shared zone
		locPosition = ControlUtils.getQcTpLocPosition(QC24);
		assertNotNull("ControlUtils.getQcTpLocPosition() returns null position", locPosition);
		assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section", _qcTz24Row2Gkey,
		             locPosition.getPosBin().getPrimaryKey());


		//Case 3: qc with dedicated zone
		locPosition = ControlUtils.getQcTpLocPosition(QC33);
		assertNotNull("ControlUtils.getQcTpLocPosition() returns null position", locPosition);
		assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section", _qcTz33Row1Gkey,
		             locPosition.getPosBin().getPrimaryKey());

		endHibernate();
	}

	/**
	 * A transfer-zone row becomes a QUAY_TZ waypoint that carries its row index and the block name
	 * as parent. A stack within that row becomes a QUAY_TP waypoint whose parent is the row. The
	 * transfer type starts undefined in every case.
	 */
	public void testBinBackedAhtWaypointConstruction() {
		startHibernateAtYard1111();
		YardSection section = getYardSection(_qcTz24Row1Gkey);
		BinBackedAhtWaypoint waypoint = new BinBackedAhtWaypoint(section);
		assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TZ, waypoint.getAgvWaypointType());
		assertTrue("Section index is not set", 1L == waypoint.getSectionIndex());
		assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
		assertEquals("Parent bin name is not set", QC24_TZ, waypoint.getParentName());

		waypoint = new BinBackedAhtWaypoint(getYardSection(_qcTz24Row2Gkey));
		assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TZ, waypoint.getAgvWaypointType());
		assertTrue("Section index is not set", 2L == waypoint.getSectionIndex());
		assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
		assertEquals("Parent bin name is not set", QC24_TZ, waypoint.getParentName());

		final YardStack qcStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
		assertNotNull(qcStack);
		waypoint = new BinBackedAhtWaypoint(qcStack);
		assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TP, waypoint.getAgvWaypointType());
		assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
		assertEquals("Parent bin name is not set", section.getAbnName(), waypoint.getParentName());

		endHibernate();
	}

	/**
	 * Each crane's work-queue waypoint must list exactly one transfer-zone name key, the name of
	 * its own row, even when two cranes share the block.
	 */
	public void testQcWorkQueueWaypointConstruction() {
		startHibernateAtYard1111();

		QcWorkQueueAhtWaypoint waypoint = AgvModelHelper.getQcWaypoint(Che.hydrate(_qc15Gkey),
		                                                               QueueServerClass.getAsynchronousTransferType());
		YardSection section = getYardSection(_qcTz24Row1Gkey);
		assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
		assertTrue("Qc waypoint Tz name key does not match.", waypoint.getQcTzNameKeys().contains(section.getAbnName()));

		waypoint = AgvModelHelper.getQcWaypoint(Che.hydrate(_qc24Gkey), QueueServerClass.getAsynchronousTransferType());
		section = getYardSection(_qcTz24Row2Gkey);
		assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
		assertTrue("Qc waypoint Tz name key does not match", waypoint.getQcTzNameKeys().contains(section.getAbnName()));

		waypoint = AgvModelHelper.getQcWaypoint(Che.hydrate(_qc33Gkey), QueueServerClass.getAsynchronousTransferType());
		section = getYardSection(_qcTz33Row1Gkey);
		assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
		assertTrue("Qc waypoint Tz name key does not match", waypoint.getQcTzNameKeys().contains(section.getAbnName()));

		endHibernate();
	}

	/**
	 * Both drive-data provider beans are looked up by name and checked with the same assertions.
	 */
	public void testQcSectionWaypointsLoadedInCache() {
		startHibernateAtYard1111();

		assertWaypointsLoaded((PbEnabledEciDriveDataProvider)Roastery.getBean("pbEnabledEciDriveDataProvider"));
		assertWaypointsLoaded((BasicEciDriveDataProvider)Roastery.getBean("basicEciDriveDataProvider"));

		endHibernate();
	}

	/**
	 * The provider is invalidated for yard 1111 before the lookups. Row names must resolve to
	 * waypoints whose parent is the block, and stack names (row name plus "1") to waypoints whose
	 * parent is the row.
	 */
	private void assertWaypointsLoaded(IDriveDataProvider inProvider) {
		inProvider.invalidate(getYrd1111().getPrimaryKey(), true);

		IAhtWaypoint waypoint = inProvider.getWaypoint(QC24TZ_ROW1_NAME);
		assertNotNull("No waypoint found in cache with namekey=" + QC24TZ_ROW1_NAME, waypoint);
		assertEquals("Parent name must be set to block name", QC24_TZ, ((BinBackedAhtWaypoint)waypoint).getParentName());

		waypoint = inProvider.getWaypoint(QC24TZ_ROW2_NAME);
		assertNotNull("No waypoint found in cache with namekey=" + QC24TZ_ROW2_NAME, waypoint);
		assertEquals("Parent name must be set to block name", QC24_TZ, ((BinBackedAhtWaypoint)waypoint).getParentName());

		waypoint = inProvider.getWaypoint(QC24TZ_ROW1_NAME + "1");
		assertNotNull("No waypoint found in cache with namekey=" + QC24TZ_ROW1_NAME + "1", waypoint);
		assertEquals("Parent name must be set to owning section name", QC24TZ_ROW1_NAME,
		             ((BinBackedAhtWaypoint)waypoint).getParentName());

		waypoint = inProvider.getWaypoint(QC33TZ_ROW1_NAME);
		assertNotNull("No waypoint found in cache with namekey=" + QC33TZ_ROW1_NAME, waypoint);
		assertEquals("Parent name must be set to block name", QC33_TZ, ((BinBackedAhtWaypoint)waypoint).getParentName());

		waypoint = inProvider.getWaypoint(QC33TZ_ROW1_NAME + "1");
		assertNotNull("No waypoint found in cache with namekey=" + QC33TZ_ROW1_NAME + "1", waypoint);
		assertEquals("Parent name must be set to owning section name", QC33TZ_ROW1_NAME,
		             ((BinBackedAhtWaypoint)waypoint).getParentName());
	}

	/**
	 * Loads the Groovy script, compiles it with DefaultGroovyScriptParser and creates an instance
	 * through the no-argument constructor. Any failure ends the test via fail(), which throws, so
	 * the trailing null return is not reached when fail() throws.
	 */
	@NotNull
	private IAgvConfigurationProvider getConfigurationProvider() {
		try {
			final Resource scriptResource =
					ResourceUtils.loadResource("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy");
			String resourceName = scriptResource.getFilename();
			InputStream is = scriptResource.getInputStream();
			DefaultGroovyScriptParser parser = new DefaultGroovyScriptParser();
			Class clazz = parser.parseGroovy(resourceName, ByteStreams.toByteArray(is));
			return (IAgvConfigurationProvider)clazz.newInstance();
		} catch (Exception e) {
			fail(e.getMessage());
		}
		return null;
	}

	/**
	 * Three load jobs are built, one for each crane, all using the fetch and carry ches of the
	 * first job. An AHT pool is assigned to their points of work, and in a second session a
	 * snapshot with that pool must yield one AHT zone named after each crane.
	 */
	public void testCreateAhtZoneForMultipleQcs() throws BizViolation {
		startHibernateAtYard1111();

		final TlsVesselLoadJobTestData loadData1 = TlsVesselLoadJobTestData.getTestData();
		// The first job takes the default test data, reset before use, and is only re-pointed at
		// QC15's point of work.
		loadData1.reset();
		updateQcPow(loadData1, _qc15Gkey);

		final TlsVesselLoadJobTestData loadData2 = initLoadData("TEST4000021", new PositionParts("%s%s%s", new String[]{"03", "01", "82"}),
		                                  loadData1.getFetchCheGkey(), loadData1.getCarryCheGkey(), _qc24Gkey);

		final TlsVesselLoadJobTestData loadData3 = initLoadData("TEST4000031", new PositionParts("%s%s%s", new String[]{"01", "01", "82"}),
		                                      loadData1.getFetchCheGkey(), loadData1.getCarryCheGkey(), _qc33Gkey);

		// Only the pool key crosses into the next session; the snapshot and zone provider are
		// created there.
		Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2, loadData3);
		endHibernate();

		startHibernateAtYard1111();

		AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
		snapshot.setConfigurationProvider(getConfigurationProvider());
		snapshot.setAgvPoolKey(ahtPoolGkey);
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		Collection<IAhtZone> zones = zoneProvider.provideAgvZones(snapshot);
		assertTrue("No zone created for QC15", assertZone(zones, QC15));
		assertTrue("No zone created for QC24", assertZone(zones, QC24));
		assertTrue("No zone created for QC33", assertZone(zones, QC33));

		endHibernate();
	}

	/**
	 * Linear search by name key; gives false for an empty collection or when no zone matches, and
	 * the caller turns that into an assertion.
	 */
	private boolean assertZone(Collection<IAhtZone> inZones, String inZoneName) {
		for (IAhtZone zone : inZones) {
			if (zone.getNameKey().equals(inZoneName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unit id and destination are set before initUnits so the units are created with them. The
	 * carry work instruction is then tied to the putting crane's point of work.
	 */
	private TlsVesselLoadJobTestData initLoadData(String inUnitId, PositionParts inDestinationParts, Serializable inFetchCheGkey,
	                                              Serializable inCarryCheGkey, Serializable inPutCheGkey) throws BizViolation {
		final TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
		loadData.setUnitId(inUnitId);
		loadData.setDestinationParts(inDestinationParts);
		loadData.initUnits(inFetchCheGkey, inCarryCheGkey, inPutCheGkey);
		updateQcPow(loadData, inPutCheGkey);
		return loadData;
	}

	/**
	 * Finds the crane's point of work and makes it the owner of the first related shift of the
	 * carry work instruction's queue. The later checks rely on this link to tie the job to that
	 * crane.
	 */
	private void updateQcPow(BaseSingleCntrMoveTestData inData, Serializable inQcCheGkey) {
		Che qc = Che.hydrate(inQcCheGkey);
		PointOfWork pow = PointOfWork.findPowByChe(qc);
		WorkInstruction wi = inData.getCarryWi();
		//update pow for qc
		wi.getWiWorkQueue().getWqFirstRelatedShift().setWorkshiftOwnerPow(pow);
	}

	/**
	 * Row 1 of the shared block first resolves to an ACTIVE owner crane. Once that crane is saved
	 * as OBSOLETE in a separate session, the same lookup must return null.
	 */
	public void testObsoleteQcIsNotSelected() {
		Che che = null;
		Serializable cheGkey = null;
		try {
			startHibernateAtYard1111();
			che = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row1Gkey));
			assertNotNull("Che not found", che);
			assertEquals("Che is Active", LifeCycleStateEnum.ACTIVE, che.getLifeCycleState());
			cheGkey = che.getPrimaryKey();
			endHibernate();

			//setting ACTIVE quayCrane to OBSOLETE state.
			startHibernateAtYard1111();
			// saveOrUpdate attaches the crane instance read in the previous, ended session to this
			// new session and stores its new state.
			che.setLifeCycleState(LifeCycleStateEnum.OBSOLETE);
			_hibernateApi.saveOrUpdate(che);
			endHibernate();

			startHibernateAtYard1111();
			che = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row1Gkey));
			assertNull("Che found", che);
			endHibernate();
		}  finally {
			//set quayCrane state back to ACTIVE, to do this load it with gkey
			if (cheGkey != null) {
				startHibernateAtYard1111();
				Che obsChe = (Che)_hibernateApi.load(Che.class, cheGkey);
				assertNotNull("Che not found", obsChe);
				assertEquals("Che is Active", LifeCycleStateEnum.OBSOLETE, obsChe.getLifeCycleState());
				obsChe.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
				_hibernateApi.saveOrUpdate(obsChe);
				endHibernate();
			}
		}
	}

	/**
	 * A discharge unit is moved from the vessel to the QC lane and then placed on the first stack
	 * of row 1 of the shared block, which is QC15's row. The carry work instruction is tied to
	 * QC15. The AHT move built from it must start at QC15's work-queue waypoint for that queue,
	 * not at a transfer-zone waypoint.
	 */
	public void testStartWaypointForContainerAtBackreach() {
		final TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();
		// Each step runs in its own yard 1111 session, so every following step sees the state left
		// by the one before it.
		sessionForYard1111().invokeRunnable(() -> dischargeData.reset()).throwIfError();

		sessionForYard1111().invokeRunnable(() -> dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove())).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			YardSection qcLane = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz24Gkey, 1L);
			assertNotNull(qcLane);
			AbstractBin qcTp = YardStack.findYardStackFromSectionAndColumnIndex(qcLane, 1L);
			assertNotNull(qcTp);
			UnitFacilityVisit ufv = dischargeData.getUfv();
			// The unit's last known position is set directly onto the transfer-point stack, dated
			// now, so the move starts with the container at the backreach.
			ufv.updateLastKnownPosition(LocPosition.createYardPosition(getYrd1111(), qcTp,"", EquipBasicLengthEnum.BASIC40, 1L), new Date());
			updateQcPow(dischargeData, _qc15Gkey);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			final IAhtMove ahtMove = AgvModelHelper.createAhtMove(dischargeData.getCarryWi(), false,
			                                                      QueueServerClass.getAsynchronousTransferType(), null, true, false);
			assertNotNull(ahtMove);
			IAhtWaypoint startWp = ahtMove.getStartWaypoint();
			// The cast below holds only when the type check passes, since only a QUAY_CRANE start
			// waypoint is expected to be a work-queue waypoint.
			assertEquals("Waypoint type must be: ", AhtWaypointTypeEnum.QUAY_CRANE, startWp.getAgvWaypointType());
			QcWorkQueueAhtWaypoint qcWqWaypoint = (QcWorkQueueAhtWaypoint)startWp;
			assertEquals("Waypoint Qc must be: ", _qc15Gkey, qcWqWaypoint.getQcGkey());
			assertEquals("Waypoint WQ must be: ", dischargeData.getCarryWi().getWiWorkQueue().getPrimaryKey(),
			             qcWqWaypoint.getWqGkey());
		}).throwIfError();
	}

	/**
	 * Hydrates a row from a cached key; it must be called inside an open session.
	 */
	private YardSection getYardSection(Serializable inGkey) {
		return YardSection.hydrate(inGkey);
	}

}
