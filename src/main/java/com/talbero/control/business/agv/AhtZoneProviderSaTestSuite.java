/*
 * Tests how AhtZoneProvider counts max-PM decrements per point of work and how it lowers a
 * quay-crane zone's max PM. Each test uses three Hibernate sessions in order. The first assigns
 * the AGV pool and looks up the transfer-point bin. The second sets the point of work's maximum
 * PMs and drives the carry work through dispatch and loading. The third builds a fresh provider,
 * checks the decrement count for the crane's point of work, creates the QC zones, feeds one mocked
 * LOAD move through modifyMaxPmByMoveKind and checks the resulting max PM. The snapshot is built
 * between the first two sessions. The discharge test only checks that no decrement is counted.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.Multiset;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicLoadTestDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Each public testXxx method is a separate case run under the base control test case, which
 * provides startHibernateAtYard1111 and endHibernate.
 */
public class AhtZoneProviderSaTestSuite extends BaseControlTestCase
{

	public AhtZoneProviderSaTestSuite(@NotNull String inTestName)
	{
		super(inTestName);
	}

	/**
	 * Single load move where the AGV is loaded at the ASC but not yet at the crane. This state
	 * must count one decrement, so a max of 5 ends as 4.
	 */
	public void testQcMaxPmValueWithSingleIdleLoadedAgv() throws BizViolation
	{
		// Set at the start of every test through a static helper, so each case picks its pool name
		// itself instead of relying on test order.
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML);
		long agvPoolGkey = 0;
		long maxPm = 5;
		long decrementValue = 1;

		// First session: the pool comes from the first move's carry CHE and is assigned to the
		// point of work before that session ends. The bin found here is kept for createQcZones in
		// the last session.
		startHibernateAtYard1111();
		AbstractBin tzBin;
		try {
			ChePool pool = testDataProvider.getAllMoveList().get(0).getCarryChe().getChePool();
			agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
			tzBin = StackBlock.findStackBlock("QC01TP");
		}
		finally
		{
			endHibernate();
		}

		// Built outside any session, because the snapshot only holds the test configuration
		// provider and the scheduler type.
		AhtProblemSnapshot snapshot = getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		BaseSingleCntrMoveTestData testData;
		try {
			testData = testDataProvider.getAllMoveList().get(0);
			// The point of work is reached through the carry work instruction's work queue and
			// work shift. If it is null, the maximum is never set to 5, but the final assertion
			// still expects 4.
			PointOfWork pow = testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}
			// Get newly created Carry WorkAssignment
			WorkAssignment carryWa = testData.dispatchCarryWi();
			// Arrival and load completion must follow the dispatch so the AGV ends up carrying the
			// container and bound for the crane, which is the state that gets counted.
			testData.arriveAgvAtAscToLoad(carryWa);
			testData.completeAscLoadContainerOnAgv(carryWa);

		}
		finally
		{
			endHibernate();
		}

		// Last session: a new provider is created here so its decrement multiset is computed from
		// the state committed by the session before.
		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			// Puts QC01 into the provider's own zone-type map as a Quay before any zones are
			// built.
			zoneType.put("QC01",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			// The multiset is keyed by point-of-work gkey. The key is found from the put CHE's id
			// and the thread yard's gkey, so the count read is the one for the crane that will
			// receive the load.
			assertEquals("incorrect maxpm decrement value for QC", decrementValue, maxPmDecrementMap.count(PointOfWork.findPointOfWorkByCheId(testData.getPutChe().getCheId(), ContextHelper.getThreadYard().getYrdGkey()).getPointofworkGkey()));
			zoneProvider.createQcZones(snapshot, tzBin);
			Collection<IAhtZone> ahtZones =  zoneProvider.getRegisteredZones();
			// Takes the first registered zone and treats it as the QC01 zone, which relies on
			// createQcZones having registered only that zone, or that zone first.
			IAhtZone qcZone = ahtZones.iterator().next();
			createMocksAndModifyMaxPm(snapshot, zoneProvider, qcZone, "LOAD");
			// With maxPm 5 and one counted decrement, the zone's max PM must be 4 after the
			// adjustment.
			assertEquals("incorrect number of Aht Zones created",maxPm-decrementValue,qcZone.getMaxPm());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Replaces the zone's AGV queue map with a single entry under key 1L. Its nice-mock queue
	 * reports the current time as its start and holds one move of the given kind. Nice mocks
	 * return default values for calls that were not recorded. replay must come before
	 * modifyMaxPmByMoveKind, or the mocks would still be recording. The cast requires the zone to
	 * be an AhtZone.
	 */
	public void createMocksAndModifyMaxPm(AhtProblemSnapshot inSnapshot,AhtZoneProvider inZoneProvider, IAhtZone inQcZone, String inMoveKindString)
	{
		Map<Serializable,IAhtZoneQueue> agvZoneQueueMap = new HashMap<Serializable, IAhtZoneQueue>();
		IAhtZoneQueue mockZoneQueue = EasyMock.createNiceMock(IAhtZoneQueue.class);
		agvZoneQueueMap.put(1L,mockZoneQueue);
		((AhtZone)inQcZone).setAgvZoneQueueMap(agvZoneQueueMap);
		IAhtMove mockMove = EasyMock.createNiceMock(IAhtMove.class);
		List<IAhtMove>moveList = new ArrayList<IAhtMove>();
		moveList.add(mockMove);
		EasyMock.expect(mockZoneQueue.getQueueStartTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
		EasyMock.expect(mockZoneQueue.getMoveQueue()).andReturn(moveList).anyTimes();
		EasyMock.expect(mockMove.getMoveKind()).andReturn(new MoveKind(inMoveKindString)).anyTimes();
		EasyMock.replay(mockMove,mockZoneQueue);
		inZoneProvider.modifyMaxPmByMoveKind(inQcZone, inSnapshot);
	}

	/**
	 * Twin load where both twinned work instructions are dispatched together and loaded on one
	 * AGV. The expected count is still 1, so the pair counts once and a max of 5 ends as 4.
	 */
	public void testQcMaxPmValueWithTwinLoad() throws BizViolation
	{
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		// Uses the twin-load data file and the twin list of the provider instead of the
		// single-move list.
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_XML);
		long agvPoolGkey = 0;
		long maxPm = 5;
		long decrementValue = 1;

		startHibernateAtYard1111();
		AbstractBin tzBin;
		try {
			ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
			agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
			tzBin = StackBlock.findStackBlock("QC01TP");
		}
		finally
		{
			endHibernate();
		}
		AhtProblemSnapshot snapshot = getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		BaseTwinCntrMoveTestData testData1;
		try {
			testData1 = testDataProvider.getAllTwinMoveList().get(0);
			// The point of work is taken from the first twin's work instruction, and the count
			// below uses the first twin's put CHE.
			PointOfWork pow = testData1.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}

			testData1.dispatchTwinnedCarryWi();
			testData1.arriveAgvToAscToLoad();
			testData1.completeAscLoadContainerOnAgv();

		}
		finally
		{
			endHibernate();
		}

		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			zoneType.put("QC01",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			assertEquals("incorrect maxpm decrement value for QC", decrementValue, maxPmDecrementMap.count(PointOfWork.findPointOfWorkByCheId(testData1.getPutChe1().getCheId(), ContextHelper.getThreadYard().getYrdGkey()).getPointofworkGkey()));
			zoneProvider.createQcZones(snapshot, tzBin);
			Collection<IAhtZone> ahtZones =  zoneProvider.getRegisteredZones();
			IAhtZone qcZone = ahtZones.iterator().next();
			createMocksAndModifyMaxPm(snapshot, zoneProvider, qcZone, "LOAD");
			assertEquals("incorrect number of Aht Zones created",maxPm-decrementValue,qcZone.getMaxPm());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Same twin load, but both work instructions lose their twin link after loading, so the
	 * expected count is 2 and a max of 5 ends as 3.
	 */
	public void testQcMaxPmValueWithTwinLoadMissingTwinCompanion() throws BizViolation
	{
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		// The data file puts both twin moves in the same work queue.
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_SAME_WQ_XML);
		long agvPoolGkey = 0;
		long maxPm = 5;
		long decrementValue = 2; // decrement will be 2 in case twin companion is not moving with twin jobs

		startHibernateAtYard1111();
		AbstractBin tzBin;
		try {
			ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
			agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
			tzBin = StackBlock.findStackBlock("QC01TP");
		}
		finally
		{
			endHibernate();
		}
		AhtProblemSnapshot snapshot = getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		BaseTwinCntrMoveTestData testData1;
		try {
			testData1 = testDataProvider.getAllTwinMoveList().get(0);
			PointOfWork pow = testData1.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}

			testData1.dispatchTwinnedCarryWi();
			testData1.arriveAgvToAscToLoad();
			testData1.completeAscLoadContainerOnAgv();
			// Both links are cleared inside the same session as the load, after it completes, so
			// the committed state has two loaded containers with no twin relation.
			testData1.getCarryWi1().updateWiTwinWith(TwinWithEnum.NONE);
			testData1.getCarryWi2().updateWiTwinWith(TwinWithEnum.NONE);

		}
		finally
		{
			endHibernate();
		}

		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			zoneType.put("QC01",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			assertEquals("incorrect maxpm decrement value for QC", decrementValue, maxPmDecrementMap.count(PointOfWork.findPointOfWorkByCheId(testData1.getPutChe1().getCheId(), ContextHelper.getThreadYard().getYrdGkey()).getPointofworkGkey()));
			zoneProvider.createQcZones(snapshot, tzBin);
			Collection<IAhtZone> ahtZones =  zoneProvider.getRegisteredZones();
			IAhtZone qcZone = ahtZones.iterator().next();
			createMocksAndModifyMaxPm(snapshot, zoneProvider, qcZone, "LOAD");
			assertEquals("incorrect number of Aht Zones created",maxPm-decrementValue,qcZone.getMaxPm());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Twins that come from different blocks, where only the first twin is dispatched and loaded.
	 * One counted decrement is expected, leaving 4.
	 */
	public void testQcMaxPmWithTwinLoadFromDiffBlockFirstTwinLoaded() throws BizViolation
	{
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(TEST_TWIN_LOAD_MOVES_FROM_DIFFERENT_BLOCK_XML);
		long agvPoolGkey = 0;
		long maxPm = 5;
		long decrementValue = 1;

		startHibernateAtYard1111();
		AbstractBin tzBin;
		try {
			ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
			agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
			tzBin = StackBlock.findStackBlock("QC01TP");
		}
		finally
		{
			endHibernate();
		}
		AhtProblemSnapshot snapshot = getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		BaseTwinCntrMoveTestData testData1;
		try {
			testData1 = testDataProvider.getAllTwinMoveList().get(0);
			PointOfWork pow = testData1.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}

			// Get newly created Carry WorkAssignment
			WorkAssignment carryWa = testData1.dispatchFirstTwinnedCarryWi();
			testData1.arriveAgvToAscToLoad();
			testData1.completeAgvLoadedAtAsc(carryWa);

		}
		finally
		{
			endHibernate();
		}

		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			zoneType.put("QC01",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			assertEquals("incorrect maxpm decrement value for QC", decrementValue, maxPmDecrementMap.count(PointOfWork.findPointOfWorkByCheId(testData1.getPutChe1().getCheId(), ContextHelper.getThreadYard().getYrdGkey()).getPointofworkGkey()));
			zoneProvider.createQcZones(snapshot, tzBin);
			Collection<IAhtZone> ahtZones =  zoneProvider.getRegisteredZones();
			IAhtZone qcZone = ahtZones.iterator().next();
			createMocksAndModifyMaxPm(snapshot, zoneProvider, qcZone, "LOAD");
			assertEquals("incorrect number of Aht Zones created",maxPm-decrementValue,qcZone.getMaxPm());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Same different-block data, but both twins are dispatched together and loaded. One decrement
	 * is still expected, leaving 4.
	 */
	public void testQcMaxPmWithTwinLoadFromDiffBlockSecondTwinLoaded() throws BizViolation
	{
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(TEST_TWIN_LOAD_MOVES_FROM_DIFFERENT_BLOCK_XML);
		long agvPoolGkey = 0;
		long maxPm = 5;
		long decrementValue = 1;

		startHibernateAtYard1111();
		AbstractBin tzBin;
		try {
			ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
			agvPoolGkey = pool.getPoolGkey();
			assertNotNull(pool);
			testDataProvider.assignAgvPoolToPow(pool);
			tzBin = StackBlock.findStackBlock("QC01TP");
		}
		finally
		{
			endHibernate();
		}
		AhtProblemSnapshot snapshot = getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		BaseTwinCntrMoveTestData testData1;
		try {
			testData1 = testDataProvider.getAllTwinMoveList().get(0);
			PointOfWork pow = testData1.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}

			testData1.dispatchTwinnedCarryWi();
			testData1.arriveAgvToAscToLoad();
			testData1.completeAscLoadContainerOnAgv();

		}
		finally
		{
			endHibernate();
		}
		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			zoneType.put("QC01",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			assertEquals("incorrect maxpm decrement value for QC", decrementValue, maxPmDecrementMap.count(PointOfWork.findPointOfWorkByCheId(testData1.getPutChe1().getCheId(), ContextHelper.getThreadYard().getYrdGkey()).getPointofworkGkey()));
			zoneProvider.createQcZones(snapshot, tzBin);
			Collection<IAhtZone> ahtZones =  zoneProvider.getRegisteredZones();
			IAhtZone qcZone = ahtZones.iterator().next();
			createMocksAndModifyMaxPm(snapshot, zoneProvider, qcZone, "LOAD");
			assertEquals("incorrect number of Aht Zones created",maxPm-decrementValue,qcZone.getMaxPm());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Discharge case: the AGV is loaded at the crane and is delivering into the yard. No point of
	 * work may have a decrement counted, so the multiset must be empty. No zones are built in this
	 * case.
	 */
	public void testQcMaxPmSingleDeliverAgvLoadedAtQc() throws BizViolation
	{
		// Uses the discharge pool name instead of AGVVESSEL.
		ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		long maxPm = 5;
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML);
		// The discharge lists are stored in instance fields instead of locals, and every step
		// below reads the first entry.
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		try {
			ChePool pool = _dschList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			// The pool is assigned through the discharge move itself rather than through the data
			// provider used in the load tests.
			AgvTestUtils.assignItvPoolForPow(_dschList.get(0));
			StackBlock.findStackBlock("QC02TP");
		} finally
		{
			endHibernate();
		}

		getProblemSnapshot(AhtSchedulerTypeEnum.AGV_ADVANCED);

		startHibernateAtYard1111();
		try
		{
			BasicVesselDschOnAgvJobTestData testData = _dschList.get(0);
			PointOfWork pow = testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null)
			{
				pow.setPointofworkMaximumPms(maxPm);
			}

			// Get newly created Carry WorkAssignment
			WorkAssignment dischargeReceiveWa = ControlTestUtils.findOrCreateWorkAssignment(testData.getCarryChe(), testData.getCarryWi());
			testData.processAgvTravelToQcToLoad();
			testData.completeQcMoveCtrFromVesselToAgvViaPlatform(testData.initiateQcMove());
			testData.completeAgvLoadedAtQc(dischargeReceiveWa);

		}
		finally
		{
			endHibernate();
		}
		startHibernateAtYard1111();
		try
		{
			AhtZoneProvider zoneProvider = new AhtZoneProvider();
			Map<String,IZoneType> zoneType = zoneProvider.getZoneTypes();
			zoneType.put("QC02",new ZoneType("Quay"));
			Multiset<Long> maxPmDecrementMap = zoneProvider.getPowMaxPmDecrementMap();
			// A size of 0 checks every point of work at once, not just QC02.
			assertEquals("Incorrect max pm decrement",0,maxPmDecrementMap.size());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Each call builds a new snapshot whose configuration provider and scheduler type both come
	 * from the same enum value, so the two always agree.
	 */
	private static AhtProblemSnapshot getProblemSnapshot(AhtSchedulerTypeEnum inSchedulerTypeEnum)
	{
		AhtProblemSnapshot snapshot = new AhtProblemSnapshot();
		AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(inSchedulerTypeEnum);
		snapshot.setConfigurationProvider(configurationProvider);
		snapshot.setSchedulerTypeEnum(inSchedulerTypeEnum);
		return snapshot;
	}

	/**
	 * Used only by the discharge test, and given empty lists so they are never null before
	 * assignment.
	 */
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
	/**
	 * Holds the discharge pool's gkey. It is kept as Serializable to match what getPoolGkey is
	 * stored as here.
	 */
	private Serializable _agvPoolGkey;

	/**
	 * Classpath data files read by the test data providers. Each test picks the file that matches
	 * its move pattern.
	 */
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_SAME_WQ_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesSameWq.xml";
	private static final String TEST_TWIN_LOAD_MOVES_FROM_DIFFERENT_BLOCK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml";
	private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";



}
