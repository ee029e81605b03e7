/*
 * Checks the HT scheduler data accessor against persisted test models. Each test writes yard,
 * crane, equipment or work-instruction models through the harness, changes entities in one
 * session, then queries the accessor in a fresh session and asserts on what it returns or leaves
 * out. The Parameterized runner runs every test twice, once with the live data cache on and once
 * with it off; the @Before hook applies the flag before the test body runs. Shared helpers build
 * candidate moves, bare work assignments and job step projections, and check move presence and
 * twin companion data. Some tests cast the accessor to AbstractHtSchedulerDataAccessor, or partly
 * mock it with EasyMock, to reach methods the interface lacks.
 */
package com.talbero.control.business.htscheduler.access;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.WorkAssignmentManagerPea;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerDataAccessorProvider;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.HtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.HtWiTwinCompanion;
import com.talbero.control.portal.optimization.htscheduler.model.HtWorkQueue;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCheSwap;
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.InvField;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.LogicalBlockFixture;
import com.talbero.yard.testharness.LogicalBlockModel;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;
import com.talbero.yard.testharness.che.ChePoolBuilder;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the methods of HtSchedulerDataAccessorSa, mostly the filtering logic
 */
@RunWith(Parameterized.class)
public class HtSchedulerDataAccessorSaTestSuite extends BaseN4Test implements LiveDataCacheMixin, HtWorkflowMixin, StraddleCarrierSchedulerMixin {

	/**
	 * Injected by the Parameterized runner from index 0 of each row returned by parameters(), so
	 * it is true in one run and false in the other. JUnit 4 only injects into public fields, so it
	 * has to stay public.
	 */
	@Parameterized.Parameter
	public Boolean _useLiveDataCache;

	/**
	 * Supplies the fixtures BaseN4Test prepares before the tests. They are equipment, crane
	 * inventory, work instruction, job step configuration and logical block fixtures, matching the
	 * model builders the tests use.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		// An immutable list, so the harness cannot add to or reorder the fixtures.
		return ImmutableList.of(
				CheFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE,
				JobStepConfigurationFixture.INSTANCE,
				LogicalBlockFixture.INSTANCE
		);
	}

	/**
	 * The two rows yield two full runs of the suite. The name pattern labels each run by its
	 * parameter, for example "useLiveDataCache=true", so a failure report shows which cache mode
	 * failed.
	 */
	@Parameterized.Parameters(name = "useLiveDataCache={0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][]{
				{true},
				{false}
		});
	}

	/**
	 * Runs before every test in both parameter runs. The cache mode is set before any model is
	 * written or any accessor query is made.
	 */
	@Before
	public void configureLiveDataCache() {
		// setLiveDataCacheEnabled comes from LiveDataCacheMixin. The field is already injected at
		// this point, because the runner sets parameters before the @Before methods run.
		setLiveDataCacheEnabled(_useLiveDataCache);
	}

	/**
	 * An AGV in the pool stays visible to findItvs until a discharge work instruction names it as
	 * carry CHE, reaches CARRY_UNDERWAY and has no ITV work assignment. After that it is filtered
	 * out.
	 */
	@Test
	public void testFilterMvhsCarryCheOfCarryUnderwayWi() {
		// The factory builds a crane model with one discharge move. The AGV is added to its CHE
		// model so that both are written in one call.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().
				writeModels(
						modelBuilder
				);
		// Pool gkeys are read after the write. requireNonNull turns a missing pool into a
		// NullPointerException with a clear message instead of a confusing failure inside the
		// query.
		Long chePoolGkey = Objects.requireNonNull(agv.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		// Assign WI to Agv and make WI underway
		harness().session().openAndRun(()-> {
			// This baseline query proves the AGV is selectable before the instruction changes. An
			// empty result later can then only come from those changes.
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertFalse("Che should not be filtered", itvs.isEmpty());
			// Update the WI
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey());
			// The three updates together describe a carry in progress with no ITV assignment. Each
			// is a separate condition the filter may depend on, so keep all of them when changing
			// this test.
			wi.updateMvhsCarryCheIndex(agv.getCheId());
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			wi.updateWiItvWorkAssignment(null);
		});
		// Open new session so that context is not carried over
		harness().session().openAndRun(()-> {
			// Same pool, kinds and time as the baseline query, so the only difference is the
			// persisted work instruction state.
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertTrue("Che with CARRY_UNDERWAY WI should be filtered", itvs.isEmpty());
		});
	}

	/**
	 * Creating a pending-dispatch work assignment with purpose ITV_RECEIVE through the
	 * workAssignmentManager bean is enough to drop the AGV from findItvs. The assignment needs no
	 * work instruction.
	 */
	@Test
	public void testFilterCheWithItvReceiveWa() throws Exception {
		CheModel cheModel = new CheModel();
		CheBuilder agv = cheModel.createAgv().withPool("AGV_POOL");
		harness().writeModel(cheModel);
		// Same pool lookup as above. The AGV was created with withPool, so an empty Optional here
		// means the model write failed.
		Long chePoolGkey = Objects.requireNonNull(agv.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		// Assign WA to Agv
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertFalse("Che should not be filtered", itvs.isEmpty());
			// Assign the WA
			Che che = (Che) getEntity(Che.class, agv.getCheGkey());
			// The manager is fetched by bean name inside the session, so its calls join the
			// session that later commits.
			IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
			manager.createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_RECEIVE);
		});
		// Open new session so that context is not carried over
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			// The second session reads the committed assignment instead of state cached in the
			// session that created it.
			Assert.assertTrue("Che with ITV_RECEIVE WA should be filtered", itvs.isEmpty());
		});
	}

	/**
	 * Same pattern as the ITV_RECEIVE case, but with an ITV_SERVICING assignment. A
	 * pending-dispatch assignment of this purpose also removes the AGV from the results.
	 */
	@Test
	public void testFilterCheWithItvServicingWa() throws Exception {
		CheModel cheModel = new CheModel();
		CheBuilder agv = cheModel.createAgv().withPool("AGV_POOL");
		harness().writeModel(cheModel);
		Long chePoolGkey = Objects.requireNonNull(agv.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		// Assign WA to Agv
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertFalse("Che should not be filtered", itvs.isEmpty());
			// Assign the WA
			Che che = (Che) getEntity(Che.class, agv.getCheGkey());
			IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
			// Only the purpose argument differs from the other two filter tests, which isolates
			// the purpose as the cause of the filtering.
			manager.createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_SERVICING);
		});
		// Open new session so that context is not carried over
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertTrue("Che with ITV_SERVICING WA should be filtered", itvs.isEmpty());
		});
	}

	/**
	 * Same pattern again, for ITV_REPOSITION: a pending-dispatch reposition assignment also makes
	 * findItvs exclude the AGV.
	 */
	@Test
	public void testFilterCheWithItvRepositionWa() throws Exception {
		CheModel cheModel = new CheModel();
		CheBuilder agv = cheModel.createAgv().withPool("AGV_POOL");
		harness().writeModel(cheModel);
		Long chePoolGkey = Objects.requireNonNull(agv.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		// Assign WA to Agv
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertFalse("Che should not be filtered", itvs.isEmpty());
			// Assign the WA
			Che che = (Che) getEntity(Che.class, agv.getCheGkey());
			IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
			manager.createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_REPOSITION);
		});
		// Open new session so that context is not carried over
		harness().session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(chePoolGkey, ImmutableList.of(CheKindEnum.AGV), new Date());
			Assert.assertTrue("Che with ITV_REPOSITION WA should be filtered", itvs.isEmpty());
		});
	}

	/**
	 * Runs a real load workflow. The ITV receive is completed, then the laden ITV is dispatched,
	 * and the deliver assignment's gkey must map to a positive end time for the two drop states.
	 */
	@Test
	public void testGetCheToOngoingMoveEndTimeMap() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().writeModels(modelBuilder);
		Long cheGkey = agv.getCheGkey();
		// The receive must be completed before the laden dispatch, because the deliver assignment
		// gkey used as the map key is returned by dispatchLadenItv.
		completeItvReceiveForMove(modelBuilder.lastMove().getWiGkey(), cheGkey);
		Long itvDeliverWaGKey = dispatchLadenItv(cheGkey);
		harness().session().openAndRun(() -> {
			// The map is keyed by work assignment gkey, not CHE gkey, even though the assertion
			// messages speak of the CHE.
			Map<Long, Long> endTimeMap = getDataAccessor().getWaGkeyToOngoingMoveEndTimeMap(
						ImmutableList.of(itvDeliverWaGKey),
						ImmutableList.of(CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR),
						new Date());
			Assert.assertFalse("End time map should not be empty", endTimeMap.isEmpty());
			Assert.assertTrue("End time map should contain a time for che", endTimeMap.containsKey(itvDeliverWaGKey));
			Assert.assertTrue("End time map should contain a non-zero end time for che", endTimeMap.get(itvDeliverWaGKey) > 0);
		});
	}

	/**
	 * Builds a bare work assignment with one SINGLE projection in state ATROWTODROPCNTR. Its end
	 * time equals the reference time passed to the accessor, both five minutes before now. The
	 * accessor must report 0 for that assignment, not a negative or missing value.
	 */
	@Test
	public void testGetOngoingMoveEndTimeReturnsZeroForTimeInPast() {

		// Create WA gkey.
		Long waGkey = createWa();

		// Create a Job step proj that started 5 minutes and has end time approx. 5 minutes ago
		Date timeFiveMinutesAgo = Date.from(Instant.now().minus(Duration.ofMinutes(5)));
		// The projection's end time and the query's reference time are the same Date, so the end
		// time is not after the reference time.
		createJobStepProjection(waGkey, timeFiveMinutesAgo, JobExecutionOrderEnum.SINGLE);

		// Call method being tested
		harness().session().openAndRun(() -> {
			Map<Long, Long> waToOngoingMoveEndTimeMap = getDataAccessor().getWaGkeyToOngoingMoveEndTimeMap(
					ImmutableList.of(waGkey),
					ImmutableList.of(CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR),
					timeFiveMinutesAgo);

			// Verify the end time is zero
			Long endTime = waToOngoingMoveEndTimeMap.get(waGkey);
			// Compared as Long.valueOf(0) so that assertEquals compares boxed values. A null from
			// a missing key would fail here as well.
			assertEquals("end time should be zero", Long.valueOf(0), endTime);
		});
	}

	/**
	 * Builds two twin projections on one assignment: TWIN_FIRST ending at now and TWIN_SECOND
	 * ending five minutes later. With the reference time at now, the result must be positive, so
	 * the second twin's later end time counts.
	 */
	@Test
	public void testGetOngoingMoveEndTimeReturnsSecondTwinJsp() {
		// Create WA gkey.
		Long waGkey = createWa();

		// Create a JSP that has start time approx. now and end time approx. 5 minutes from now
		Instant now = Instant.now();
		// Both instants derive from the same now, so the gap between the twins is exactly five
		// minutes regardless of how long setup takes.
		Instant fiveMinutesFromNow = now.plus(Duration.ofMinutes(5));

		Date nowDate = Date.from(now);
		Date fiveMinutesFromNowDate = Date.from(fiveMinutesFromNow);

		// Each createJobStepProjection call opens and commits its own session, so both rows exist
		// before the query session opens.
		createJobStepProjection(waGkey, nowDate, JobExecutionOrderEnum.TWIN_FIRST);


		createJobStepProjection(waGkey, fiveMinutesFromNowDate, JobExecutionOrderEnum.TWIN_SECOND);

		// Call method being tested
		harness().session().openAndRun(() -> {
			Map<Long, Long> waToOngoingMoveEndTimeMap = getDataAccessor().getWaGkeyToOngoingMoveEndTimeMap(
					ImmutableList.of(waGkey),
					ImmutableList.of(CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR),
					nowDate);

			// Verify the end time is not zero
			Long endTime = waToOngoingMoveEndTimeMap.get(waGkey);
			// Only the sign is checked. With the first twin ending at the reference time, a
			// positive value can only come from the TWIN_SECOND row.
			assertTrue("end time should in the future", endTime > 0);
		});
	}

	/**
	 * An empty assignment list must still yield a non-null, empty map, so callers can iterate the
	 * result without a null check.
	 */
	@Test
	public void testGetEmptyWaEcEventTypeMap() {
		// Immutable empty list. The accessor must not try to write into the list it receives.
		List<Long> waGkeys = ImmutableList.of();
		List<String> ecEventTypes = ImmutableList.of("TYDR");
		harness().session().openAndRun(() -> {
			Map<Long, String> waEcEventTypeMap = getDataAccessor().findEcEventByWa(waGkeys, ecEventTypes);
			assertNotNull("WA event map should not return null even without any keys", waEcEventTypeMap);
			assertTrue("WA event map should return empty", waEcEventTypeMap.isEmpty());
		});
	}

	/**
	 * Saves two EC events, TYDR then AYDR, both tagged with assignment gkey 1. The lookup must
	 * return one entry for key 1 holding "AYDR", the event saved second.
	 */
	@Test
	public void testGetWaEcEventTypeMap() {
		// Gkey 1 is only written into the events' work-assignment field; no work assignment row is
		// created for it.
		Long waGkey = 1L;
		String qcName = "testQcName";

		session().openAndRun(() -> {
			// Create EC events
			EcEvent tydr = new EcEvent();
			EcEvent aydr = new EcEvent();
			tydr.setEceventTypeDescription("TYDR");
			aydr.setEceventTypeDescription("AYDR");
			tydr.setEceventWorkAssignmentGkey(1L);
			aydr.setEceventWorkAssignmentGkey(1L);
			// Events are tied to the thread's yard, so a yard-scoped query finds them.
			tydr.setEceventYard(ContextHelper.getThreadYard());
			aydr.setEceventYard(ContextHelper.getThreadYard());
			// Save order sets which event is the most recent: AYDR is saved after TYDR and is the
			// expected value.
			getHibernateApi().save(tydr);
			getHibernateApi().save(aydr);
		});


		harness().session().openAndRun(() -> {
			// Both types are requested, so the result depends on choosing one event per
			// assignment, not on filtering by type.
			Map<Long, String> waEcEventTypeMap = getDataAccessor().findEcEventByWa(ImmutableList.of(waGkey), ImmutableList.of("TYDR", "AYDR"));
			assertNotNull("WA event map should not return null", waEcEventTypeMap);
			assertEquals("WA event map should have one entry", 1, waEcEventTypeMap.size());
			assertTrue("Expected WA gkey should be present on model", waEcEventTypeMap.containsKey(waGkey));
			assertEquals("WA gkey should match more recently created EC Event", "AYDR", waEcEventTypeMap.get(waGkey));
		});
	}

	/**
	 * Saves a QCPL event stamped now for the crane name "testQcName". The latest-activity lookup
	 * for that name must return a non-null time.
	 */
	@Test
	public void testFindLatestActivityTimeForQc() {
		// Local copy of the crane name. The event and the query below use the literal directly.
		String qcName = "testQcName";
		session().openAndRun(() -> {
			// Create ECEvent 1
			EcEvent qcpl = new EcEvent();
			qcpl.setEceventYard(ContextHelper.getThreadYard());
			qcpl.setEceventCheName("testQcName");
			// The timestamp is the current instant, so the event falls inside any window that ends
			// now.
			qcpl.setEceventTimestamp(Date.from(Instant.now()));
			qcpl.setEceventTypeDescription("QCPL");
			qcpl.setEceventUnitReference("UNIT_REF");
			qcpl.setEceventPosOperationalPosId("VESSEL");
			getHibernateApi().save(qcpl);
		});

		session().openAndRun(() -> {
			// The query uses the same crane name as the saved event. The assertion only requires a
			// time to be found.
			Date latestActivity = getDataAccessor().findLatestActivityTimeForQc(240, "testQcName", 240);
			assertNotNull("Activity time should not be null", latestActivity);
		});
	}

	/**
	 * findPows returns a map from point-of-work gkey to a value holder. For a one-crane load model
	 * it must hold exactly the crane's pow, and its POINTOFWORK_CHE_ID field must equal the crane
	 * CHE id.
	 */
	@Test
	public void testFindQcPow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		// The ITV makes the CHE model create the pool that lastPool() returns below; without it
		// there may be no pool to query.
		modelBuilder.getCheModel().createAgv().withPool("AGV_POOL"); // create an ITV
		harness().writeModels(modelBuilder);
		session().openAndRun(() -> {
			ChePoolBuilder chePoolBuilder = modelBuilder.getCheModel().lastPool();
			assertNotNull("ChePoolBuilder should not be null", chePoolBuilder);
			Long chePoolGkey = chePoolBuilder.getPoolGkey();
			assertNotNull("ChePool gkey should not be null", chePoolGkey);
			Map<Long, ValueHolder> powCheIdMap = getDataAccessor().findPows(chePoolGkey);
			assertEquals("findPows should return one QC pow", 1, powCheIdMap.size());
			assertTrue("findPows should return expected pow gkey",
					powCheIdMap.containsKey(modelBuilder.getPowGkey()));
			// The holder's field value is untyped, so it is cast to Long before comparing with the
			// builder's crane CHE id.
			Long qcCheId = (Long) powCheIdMap.get(modelBuilder.getPowGkey()).getFieldValue(ArgoField.POINTOFWORK_CHE_ID);
			assertEquals("findPows should return expected QC Che id", modelBuilder.getQcCheId(), qcCheId);
		});
	}

	/**
	 * findQcChes keys its map by crane CHE id, not gkey. The holder carries CHE_GKEY and
	 * CHE_SHORT_NAME, which must match the builder's crane gkey and name.
	 */
	@Test
	public void testFindQcChe() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		harness().writeModels(modelBuilder);
		session().openAndRun(() -> {
			Map<Long, ValueHolder> qcCheMap = getDataAccessor().findQcChes();
			// The dual-trolley model holds one quay crane, so exactly one entry is expected.
			assertEquals("Expected findQcChes to return one qc", 1, qcCheMap.size());
			ValueHolder vh = qcCheMap.get(modelBuilder.getQcCheId());
			assertNotNull("Expected to find Che id in QC Ches map", vh);
			Long cheGkey = (Long) vh.getFieldValue(ArgoField.CHE_GKEY);
			assertEquals("Unexpected QC Che gkey", modelBuilder.getQcGKey(), cheGkey);
			String cheShortName = (String) vh.getFieldValue(ArgoField.CHE_SHORT_NAME);
			assertEquals("Unexpected QC Che short name", modelBuilder.getCraneName(), cheShortName);
		});
	}

	/**
	 * A pool with no equipment yields an empty list, not null or an exception.
	 */
	@Test
	public void testFindItvsNoChes() {
		CheModel cheModel = new CheModel();
		cheModel.createPool("EMPTY_POOL");
		harness().writeModel(cheModel);
		session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(cheModel.lastPool().getPoolGkey(), ImmutableList.of(CheKindEnum.AGV), new Date());
			assertTrue("No ITVs should be present", itvs.isEmpty());
		});
	}

	/**
	 * One pool holds two AGVs, an ASH, an auto truck and a manned ITV. Asking for kind AGV returns
	 * three: both AGVs and the auto truck. The ASH and the manned ITV are left out.
	 */
	@Test
	public void testFindItvs() {
		CheModel cheModel = new CheModel();
		CheBuilder agv1 = cheModel.createAgv().withPool("AGV_POOL");
		CheBuilder agv2 = cheModel.createAgv().withPool("AGV_POOL");
		CheBuilder ash1 = cheModel.createAsh().withPool("AGV_POOL");
		CheBuilder autoItv = cheModel.createAutoTruck().withPool("AGV_POOL");
		CheBuilder mannedItv = cheModel.createMannedItv().withPool("AGV_POOL");
		harness().writeModel(cheModel);
		session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(cheModel.lastPool().getPoolGkey(), ImmutableList.of(CheKindEnum.AGV), new Date());
			// The count of three plus the five presence checks pin down the exact set; changing
			// the kind filter shows up in both.
			assertEquals("Count of ITVs returned", 3, itvs.size());
			assertTrue("AGV1 present", itvs.stream().anyMatch(itv -> itv.getCheGkey().equals(agv1.getCheGkey())));
			assertTrue("AGV2 present", itvs.stream().anyMatch(itv -> itv.getCheGkey().equals(agv2.getCheGkey())));
			assertFalse("ASH1 present", itvs.stream().anyMatch(itv -> itv.getCheGkey().equals(ash1.getCheGkey())));
			assertTrue("AutoItv present", itvs.stream().anyMatch(itv -> itv.getCheGkey().equals(autoItv.getCheGkey())));
			assertFalse("MannedItv present", itvs.stream().anyMatch(itv -> itv.getCheGkey().equals(mannedItv.getCheGkey())));
		});
	}

	/**
	 * Straddle carriers are found through the same findItvs entry point when the kind list is SC.
	 * Both straddles in the pool are returned.
	 */
	@Test
	public void testFindStraddles() {
		CheModel cheModel = new CheModel();
		CheBuilder sc1 = cheModel.createStraddle().withPool("GLOBAL_POOL");
		CheBuilder sc2 = cheModel.createStraddle().withPool("GLOBAL_POOL");
		harness().writeModel(cheModel);
		session().openAndRun(() -> {
			// lastPool() is GLOBAL_POOL, the only pool created in this model.
			List<IHtChe> scs = getDataAccessor().findItvs(cheModel.lastPool().getPoolGkey(), ImmutableList.of(CheKindEnum.SC), new Date());
			assertEquals("Two Straddles should be returned", 2, scs.size());
			assertTrue("First Che gkey should be present", scs.stream().anyMatch(sc -> sc.getCheGkey().equals(sc1.getCheGkey())));
			assertTrue("Second Che gkey should be present", scs.stream().anyMatch(sc -> sc.getCheGkey().equals(sc2.getCheGkey())));
		});
	}

	/**
	 * Battery state set on the builder and the charging flag set later on the entity both show up
	 * on the IHtChe that findItvs builds.
	 */
	@Test
	public void testHtCheAttributes() {
		CheModel cheModel = new CheModel();
		CheBuilder agv1 = cheModel.createAgv().withPool("AGV_POOL");
		// BATTERY_STATE_ENUM is written with the model. The charging flag is set afterwards in its
		// own session, so two separate persistence paths are covered.
		agv1.withProperty(CheBuilder.BATTERY_STATE_ENUM, BatteryStateEnum.YELLOW);
		harness().writeModel(cheModel);

		session().openAndRun(() -> {
			Che che = (Che) getEntity(Che.class, agv1.getCheGkey());
			// Mark the CHE as charging
			che.setCheIsCharging(Boolean.TRUE);
		});

		session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(cheModel.lastPool().getPoolGkey(), ImmutableList.of(CheKindEnum.AGV), new Date());
			assertTrue(!itvs.isEmpty());
			// The model has a single AGV, so element 0 is that AGV.
			IHtChe htChe = itvs.get(0);
			assertTrue(htChe.isCharging());
			assertEquals(BatteryStateEnum.YELLOW, htChe.getBatteryState());
		});
	}

	/**
	 * Of two AGVs in the pool, the one with auto dispatch suspended is excluded, leaving only the
	 * first.
	 */
	@Test
	public void testFindItvsSuspendAutoDispatch() {
		CheModel cheModel = new CheModel();
		CheBuilder agv1 = cheModel.createAgv().withPool("AGV_POOL");
		// This builder is not kept, because the test only needs the remaining AGV's gkey.
		cheModel.createAgv().withPool("AGV_POOL").suspendAutoDispatch();
		harness().writeModel(cheModel);
		session().openAndRun(() -> {
			List<IHtChe> itvs = getDataAccessor().findItvs(cheModel.lastPool().getPoolGkey(), ImmutableList.of(CheKindEnum.AGV), new Date());
			assertEquals("Only one ITV should be returned", 1, itvs.size());
			assertEquals("Only the first Che gkey should be present", agv1.getCheGkey(), itvs.get(0).getCheGkey());
		});
	}

	/**
	 * One load move at one crane pow: findMovesByPow must return a candidate for that move's work
	 * instruction.
	 */
	@Test
	public void findOneIdealLoadMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			// The crane pow goes in the first and second lists. Yard tests put their pow in the
			// first and third lists, and rail tests in the first and fourth. The numeric arguments
			// 10 and 6 are the ones most tests use.
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey()));
		});
	}

	/**
	 * Straddle variant of the load test. It uses kind SC and the four-argument HtChePool.create
	 * instead of the one-argument form used for AGVs.
	 */
	@Test
	public void findOneIdealLoadMoveForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMoveForStraddles();
		// The straddle has no pool. The test depends only on the kind list and the chePool object
		// passed to the query.
		modelBuilder.getCheModel().createStraddle();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.SC), HtChePool.create(0l, false, 30000.0d, 0d));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey()));
		});
	}

	/**
	 * Discharge counterpart of the single load test, with the same arguments and an AGV kind list.
	 */
	@Test
	public void findOneIdealDischargeMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey()));
		});
	}

	/**
	 * Discharge counterpart of the straddle load test, with the same SC kind list and
	 * four-argument chePool.
	 */
	@Test
	public void findOneIdealDischargeMoveForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMoveForStraddles();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.SC), HtChePool.create(0l, false, 30000.0d, 0d));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey()));
		});
	}

	/**
	 * A yard move between blocks is found when its work queue's shift pow is passed in the first
	 * and third lists.
	 */
	@Test
	public void findOneIdealYardMove() {
		WiModel wiModel = WiModelFactory.setupOneInterBlockMove();
		harness().writeModels(wiModel);

		session().openAndRun(() -> {
			// The yard pow is read from the work instruction inside the session, because the
			// WiModel builder does not expose it directly.
			Long powGkey = resolveYardPowGkey(wiModel);
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(powGkey), Collections.emptyList(), ImmutableList.of(powGkey), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(wiModel.lastMove().getWiGkey()));
		});
	}

	/**
	 * Two crane models, one load and one discharge. Both pows are queried together and both moves
	 * must come back.
	 */
	@Test
	public void findMixOfVesselMoves() {
		QuayCraneInventoryModelBuilder loadMoveModel = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		QuayCraneInventoryModelBuilder dischargeMoveModel = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		harness().writeModels(loadMoveModel, dischargeMoveModel);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(loadMoveModel.getPowGkey(), dischargeMoveModel.getPowGkey()), ImmutableList.of(loadMoveModel.getPowGkey(), dischargeMoveModel.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			// assertMoveFound searches every value in the multimap, so the check does not depend
			// on which pow key each move is filed under.
			assertMoveFound(movesMap, ImmutableList.of(loadMoveModel.lastMove().getWiGkey(), dischargeMoveModel.lastMove().getWiGkey()));
		});
	}

	/**
	 * Mixes both vessel pows with a yard pow. All three work instructions must appear in one
	 * result.
	 */
	@Test
	public void findMixOfVesselAndYardMoves() {
		QuayCraneInventoryModelBuilder loadMoveModel = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		QuayCraneInventoryModelBuilder dischargeMoveModel = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		WiModel wiModel = WiModelFactory.setupOneInterBlockMove();
		harness().writeModels(loadMoveModel, dischargeMoveModel, wiModel);

		session().openAndRun(() -> {
			Long yardPowGkey = resolveYardPowGkey(wiModel);
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(loadMoveModel.getPowGkey(), dischargeMoveModel.getPowGkey(), yardPowGkey), ImmutableList.of(loadMoveModel.getPowGkey(), dischargeMoveModel.getPowGkey()), ImmutableList.of(yardPowGkey), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(loadMoveModel.lastMove().getWiGkey(), dischargeMoveModel.lastMove().getWiGkey(), wiModel.lastMove().getWiGkey()));
		});
	}

	/**
	 * For a twin load, both twin work instructions (move 0 and the last move) must appear as
	 * candidates.
	 */
	@Test
	public void findOneTwinLoadMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey(), modelBuilder.move(0).getWiGkey()));
		});
	}

	/**
	 * Twin discharge counterpart: both members of the pair must come back.
	 */
	@Test
	public void findOneTwinDischargeMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinDischargeMove();
		harness().writeModels(modelBuilder);

		session().openAndRun(() -> {
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(modelBuilder.getPowGkey()), ImmutableList.of(modelBuilder.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(modelBuilder.lastMove().getWiGkey(), modelBuilder.move(0).getWiGkey()));
		});
	}

	/**
	 * Twin yard move: the pow comes from the last instruction's shift pow, and both twins must be
	 * returned.
	 */
	@Test
	public void findOneTwinYardMove() {
		WiModel wiModel = WiModelFactory.setupOneTwinInterBlockMove();
		harness().writeModels(wiModel);

		session().openAndRun(() -> {
			Long wiGkey = wiModel.lastMove().getWiGkey();
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
			// requireNonNull fails fast if the instruction has no shift pow, rather than failing
			// later with an empty result.
			Long powGkey = Objects.requireNonNull(wi.getWiWqShiftPow()).getPointofworkGkey();
			Multimap<Long, IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(powGkey), Collections.emptyList(), ImmutableList.of(powGkey), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));
			assertTrue(!movesMap.isEmpty());
			assertMoveFound(movesMap, ImmutableList.of(wiGkey, wiModel.move(0).getWiGkey()));
		});
	}

	/**
	 * After a completed receive and a laden dispatch, the deliver assignment must appear among the
	 * values of fetchAllActiveItvDeliveryWorkAssignments.
	 */
	@Test
	public void findOneItvDeliver() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().writeModels(modelBuilder);
		completeItvReceiveForMove(modelBuilder.lastMove().getWiGkey(), agv.getCheGkey());
		Long itvDeliverWaGKey = dispatchLadenItv(agv.getCheGkey());

		session().openAndRun(() -> {
			// test
			Map<Long, Long> waMap = getDataAccessor().fetchAllActiveItvDeliveryWorkAssignments();
			assertTrue(!waMap.isEmpty());
			// Only the values are checked; the test makes no claim about what the map is keyed by.
			assertTrue(waMap.containsValue(itvDeliverWaGKey));
		});
	}

	/**
	 * Builds a TRANSFER_IN assignment for an ASC on a transfer instruction for the discharge unit.
	 * getActiveAscInboundWaForUnits, queried by that unit's UFV gkey, must return a holder linking
	 * the UFV to the assignment.
	 */
	@Test
	public void findActiveAscInboundWaForUnits() throws BizViolation {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		YardModel yardModel = modelBuilder.getYardModel();
		// The ASC covers blocks A and T, so it can serve the transfer position in T used below.
		CheBuilder ascBuilder = modelBuilder.getCheModel()//
				.createAsc()//
				.coveringRange(yardModel.block("A"))//
				.coveringRange(yardModel.block("T"));

		harness().writeModels(modelBuilder);
		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = modelBuilder.lastMove();

		// The assignment gkey is created in one session and returned, so the query runs in a
		// separate session against committed data.
		Serializable ascWaGkey = session().openAndGet(()->{
			// The transfer instruction is placed in the transfer queue found or created by
			// ControlTestUtils. Its sequence number is the queue's next one.
			WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, dischargeMove.getUfv()
																										.getUfvGkey());
			// checkNotNull throws with "UYV is null" if the unit has no yard visit in the thread's
			// yard.
			UnitYardVisit uyv = Preconditions.checkNotNull(ufv.getUyvForYard(ContextHelper.getThreadYard()),
					"UYV is null");
			// The target is stack T row 1 column 1 tier 1 with a 40-foot length;
			// convertToLocPosition turns that coordinate into a LocPosition.
			LocPosition tzPos = convertToLocPosition(modelBuilder,
					modelBuilder.getYardModel().coordinate("T", 1, 1, 1),
					EquipBasicLengthEnum.BASIC40);
			WorkInstruction transferWi = WorkInstruction.createWorkInstruction(uyv,
					2.0,
					transferWq,
					transferWq.getNextSequenceNbrForNewWi(), tzPos);

			Che asc = (Che) getEntity(Che.class, ascBuilder.getCheGkey());
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc,
					transferWi,
					WaMovePurposeEnum.TRANSFER_IN);
			Assert.assertNotNull(wa);
			return wa.getWorkassignmentGkey();
		});

		session().openAndRun(()->{
			Collection<ValueHolder> ascWaList = getDataAccessor().getActiveAscInboundWaForUnits(
					Collections.singletonList(dischargeMove.getUfv().getUfvGkey()));
			assertTrue(!ascWaList.isEmpty());
			// The match needs both fields on the same holder: the UFV gkey under WI_UYV_UFV and
			// the assignment gkey under WI_CHE_WORK_ASSIGNMENT.
			boolean ascWaFound = ascWaList.stream()
										  .anyMatch(vh -> dischargeMove.getUfv()
																	   .getUfvGkey()
																	   .equals(vh.getFieldValue(MovesCompoundField.WI_UYV_UFV))
								&& ascWaGkey.equals(vh.getFieldValue(MovesCompoundField.WI_CHE_WORK_ASSIGNMENT)));

			assertTrue(ascWaFound);

		});
	}

	/**
	 * The plugged-reefer flag on a candidate move follows the unit's powered flag: false at first,
	 * true after UNIT_IS_POWERED is set and the moves are queried again.
	 */
	@Test
	public void testMoveCreatedWithPluggedReeferFlag() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		harness().writeModels(modelBuilder);
		List<Long> vesselPow = ImmutableList.of(modelBuilder.getPowGkey());

		harness().session().openAndRun(() -> {
			// Note the arguments 0 and 1 here instead of 10 and 6, and an explicit empty yard
			// list.
			ImmutableMultimap<Long, IHtCandidateMove> powMoveMap = getDataAccessor().findMovesByPow(
					vesselPow, vesselPow, ImmutableList.of(),
					Collections.emptyList(), new Date(), 0, 1,
					ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));

			ImmutableCollection<IHtCandidateMove> moves = powMoveMap.get(modelBuilder.getPowGkey());
			assertEquals("Single expected move should exist in map", 1, moves.size());
			assertFalse("Move should not be marked as plugged reefer",
					moves.asList().get(0).isWiUnitPluggedReefer());

			// The flag is changed in the same session as the first query; the second query runs
			// only after that session ends.
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
			ufv.getUfvUnit().setFieldValue(InventoryField.UNIT_IS_POWERED, true);
		});

		harness().session().openAndRun(() -> {
			// This call passes null as the chePool. The test still expects one move with the flag
			// set.
			ImmutableMultimap<Long, IHtCandidateMove> powMoveMap = getDataAccessor().findMovesByPow(vesselPow, vesselPow, ImmutableList.of(), Collections.emptyList(), new Date(), 0, 1, ImmutableList.of(CheKindEnum.AGV), null);
			ImmutableCollection<IHtCandidateMove> moves = powMoveMap.get(modelBuilder.getPowGkey());
			assertEquals("Single expected move should exist in map", 1, moves.size());
			assertTrue("Move should be marked as plugged reefer",
					moves.asList().get(0).isWiUnitPluggedReefer());
		});
	}

	/**
	 * After an ASC outbound move is dispatched from bin T-1-1-1 for the load unit, the outbound
	 * map, keyed by UFV gkey, must hold an assignment with the dispatched gkey.
	 */
	@Test
	public void testGetActiveAscOutboundWaForUnits() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder ascBuilder = modelBuilder.getCheModel().createAsc();
		harness().writeModels(modelBuilder);

		// Bin gkey of coordinate T-1-1-1, the source bin handed to the outbound dispatch.
		Long binGkey = yardModel.getCoordinateGkey(yardModel.coordinate("T", 1, 1, 1));
		// ASC move
		Long waGkey = dispatchAscOutboundMove(ascBuilder.getCheGkey(), binGkey, modelBuilder.lastMove().getWiGkey());

		session().openAndRun(() -> {
		Map<Long, IWorkAssignment> ascWaMap =
				getDataAccessor().getActiveAscOutboundWaForUnits(ImmutableList.of(modelBuilder.lastMove().getUfv().getUfvGkey()));

		// If the UFV key is missing, get returns null and this line throws instead of failing the
		// assertion.
		assertTrue(waGkey.equals(ascWaMap.get(modelBuilder.lastMove().getUfv().getUfvGkey()).getWorkAssignmentGkey()));
	});
}

	/**
	 * An ASC outbound assignment gets projections for four job step states.
	 * getAscTravelTimeInSeconds must then report exactly 120 seconds for that assignment.
	 */
	@Test
	public void testGetAscTravelTimeInSeconds() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder ascBuilder = modelBuilder.getCheModel().createAsc();
		harness().writeModels(modelBuilder);

		Long binGkey = yardModel.getCoordinateGkey(yardModel.coordinate("T", 1, 1, 1));

		Long waGkey = dispatchAscOutboundMove(ascBuilder.getCheGkey(), binGkey, modelBuilder.lastMove().getWiGkey());

		// createJobStepProjections comes from a mixin. The expected 120 seconds depends on the
		// durations it assigns to these states, so editing the state list changes the expectation.
		createJobStepProjections(waGkey,ImmutableList.of(CheJobStepStateEnum.EMPTYTOROW,CheJobStepStateEnum.LADENTOROW,
				CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE));

		session().openAndRun(() -> {
			Map<Long, Long> ascTravelTimeMap = getDataAccessor().getAscTravelTimeInSeconds(ImmutableList.of(waGkey));
			assertTrue(ascTravelTimeMap.get(waGkey).equals(120L));
		});
	}

	/**
	 * For a load from the stack the unit sits in, the WATERSIDE transfer zone must be a YARD_TZ
	 * waypoint whose gkey is block T.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForLoadMove() {
		enableSchedulerLogging();
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		harness().writeModels(modelBuilder);
		// The cache is rebuilt after the models are written and before the query, so the cached
		// run sees the new layout.
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			// findRelevantYardTransferZones is not on the interface, so the provider's accessor is
			// cast to the abstract class.
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			// The from-position's bin is the starting stack for a load. The discharge test uses
			// the to-position instead.
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					wi.getWiFromPosition().getPosBin().getAbnGkey(),
					WiMoveKindEnum.VeslLoad, QueueServerClass.getSynchronousTransferType());
			assertFalse(waypointMap.isEmpty());
			IAhtWaypoint waypoint = waypointMap.get(ZoneLocationGroupType.WATERSIDE);
			assertNotNull(waypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, waypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("T"), waypoint.getGkey());
		});
	}

	/**
	 * Mirror of the load case: the discharge's destination stack must also map WATERSIDE to a
	 * YARD_TZ on block T.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForDischargeMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		harness().writeModels(modelBuilder);
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					wi.getWiToPosition().getPosBin().getAbnGkey(),
					WiMoveKindEnum.VeslDisch, QueueServerClass.getSynchronousTransferType());
			assertFalse(waypointMap.isEmpty());
			IAhtWaypoint waypoint = waypointMap.get(ZoneLocationGroupType.WATERSIDE);
			assertNotNull(waypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, waypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("T"), waypoint.getGkey());
		});
	}

	/**
	 * Once an ASC outbound move targets bin T-1-1-1, the WATERSIDE waypoint switches from the
	 * transfer zone block to a YARD_TP waypoint whose gkey is that bin.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForLoadMoveDeckedToTp() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder ascBuilder = modelBuilder.getCheModel().createAsc();
		harness().writeModels(modelBuilder);

		Long binGkey = yardModel.getCoordinateGkey(yardModel.coordinate("T", 1, 1, 1));

		dispatchAscOutboundMove(ascBuilder.getCheGkey(), binGkey, modelBuilder.lastMove().getWiGkey());

		// The rebuild happens after the dispatch, so the cache holds the dispatched move.
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					wi.getWiFromPosition().getPosBin().getAbnGkey(),
					WiMoveKindEnum.VeslLoad, QueueServerClass.getSynchronousTransferType());
			assertFalse(waypointMap.isEmpty());
			IAhtWaypoint waypoint = waypointMap.get(ZoneLocationGroupType.WATERSIDE);
			assertNotNull(waypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TP, waypoint.getAgvWaypointType());
			assertEquals(binGkey, waypoint.getGkey());
		});
	}

	/**
	 * In the two-ended block, a load from row 1 of block B must use the transfer zone of block L.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForLoadMoveCloserToRowLow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.twoEndedAscBlockWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();
		modelBuilder.createLoadMove()
				.withCurrentYardPosition(yardModel.coordinate("B", 1, 1, 1));

		harness().writeModels(modelBuilder);
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					wi.getWiFromPosition().getPosBin().getAbnGkey(),
					WiMoveKindEnum.VeslLoad, QueueServerClass.getSynchronousTransferType());
			assertFalse(waypointMap.isEmpty());
			IAhtWaypoint waypoint = waypointMap.get(ZoneLocationGroupType.WATERSIDE);
			assertNotNull(waypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, waypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), waypoint.getGkey());
		});
	}

	/**
	 * Same block, row 5: the waypoint must come from block H. Exactly one map entry is also
	 * required, so no second zone group is reported.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForLoadMoveCloserToRowHigh() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.twoEndedAscBlockWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();
		modelBuilder.createLoadMove()
				.withCurrentYardPosition(yardModel.coordinate("B", 5, 1, 1));

		harness().writeModels(modelBuilder);
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					wi.getWiFromPosition().getPosBin().getAbnGkey(),
					WiMoveKindEnum.VeslLoad, QueueServerClass.getSynchronousTransferType());
			assertEquals(1, waypointMap.size());
			IAhtWaypoint waypoint = waypointMap.get(ZoneLocationGroupType.WATERSIDE);
			assertNotNull(waypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, waypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("H"), waypoint.getGkey());
		});
	}
	/**
	 * isBlockAutomated is fed a mock position whose block gkey is block A and whose type is YARD.
	 * It must answer true for the ASC block.
	 */
	@Test
	public void testIsBlockAutomated() {
		YardModel yardModel =  YardModelFactory.smallAscBlock();
		harness().writeModels(yardModel);
		harness().session().openAndRun(()-> {

			IHtLocPosition pos = EasyMock.createMock(IHtLocPosition.class);
			// once() plus the verify below require each getter to be called exactly once. A second
			// read, or none, fails the test.
			EasyMock.expect(pos.getPosBlockBinGkey()).andReturn(yardModel.getBlockGkey("A")).once();
			EasyMock.expect(pos.getLocTypeEnum()).andReturn(LocTypeEnum.YARD).once();

			// replay switches the mock from recording to playback; calls made before this point
			// would be recorded as expectations.
			EasyMock.replay(pos);
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();

			Assert.assertTrue("Expected the block to be automated but it was not", dataAccessor.isBlockAutomated(pos));
			EasyMock.verify(pos);

		});
	}
	/**
	 * After the third code character of every transfer zone block linked to stowage block A is set
	 * to 'W', no automated transfer zone remains, so the lookup must return an empty map.
	 */
	@Test
	public void testFindRelevantYardTransferZonesForNonAutomatedBlockMove() {
		YardModel yardModel = YardModelFactory.smallAscBlock();
		harness().writeModels(yardModel);
		// The session returns the original character so the second session can write it back. If
		// no association exists the value stays the null character.
		char priorChar = (char) harness().session().openAndGet(() -> {
			char tempChar = '\0';
			// Associations are looked up by the stowage bin, block A, the same key passed to the
			// accessor below.
			List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(yardModel.getBlockGkey("A"));
			for (TransferZoneAssociation tza :
					tzaList) {
				// The transfer zone bin is typed as a general bin, so it is downcast to
				// AbstractYardBlock to reach the block code characters.
				AbstractYardBlock block = (AbstractYardBlock) HibernateApi.getInstance().downcast(tza.getTzaTransferZoneBin(),
						AbstractYardBlock.class);
				// Index 2 is read before it is overwritten, so the saved character is the
				// original.
				tempChar = block.getBlockCodeChar(2);
				block.updateBlockCodeChar(2, 'W');
			}
			return tempChar;
		});

		harness().session().openAndRun(()-> {
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap = dataAccessor.findRelevantYardTransferZones(
					yardModel.getBlockGkey("A"),
					WiMoveKindEnum.VeslLoad, QueueServerClass.getSynchronousTransferType());
			// An empty map, not an error, is the expected result when no transfer zone qualifies.
			Assert.assertTrue("Expected map to be empty as there are no eligible automated TZs", waypointMap.isEmpty());

			// The blocks' code characters are restored in the same session as the check.
			List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(yardModel.getBlockGkey("A"));
			for (TransferZoneAssociation tza :
					tzaList) {
				AbstractYardBlock block = (AbstractYardBlock) HibernateApi.getInstance().downcast(tza.getTzaTransferZoneBin(),
						AbstractYardBlock.class);
				block.updateBlockCodeChar(2, priorChar);
			}
		});
	}

	/**
	 * updateAhtMoveWayPoints fills the AHT move from a candidate for a load at B row 1. It sets
	 * one eligible origin zone and a YARD_TZ start waypoint on block L, backed by a bin whose
	 * block key is also L.
	 */
	@Test
	public void testUpdateAhtMoveWayPointsForSingleLoad() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.twoEndedAscBlockWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();
		modelBuilder.createLoadMove()
				.withCurrentYardPosition(yardModel.coordinate("B", 1, 1, 1));

		harness().writeModels(modelBuilder);

		harness().session().openAndRun(()-> {
			// createCandidateMove also puts the crane gkey on the candidate's work queue.
			IHtCandidateMove candidateMove = createCandidateMove(modelBuilder.lastMove().getWiGkey(), modelBuilder.getQcGKey());
			// The AhtMove starts with only the instruction gkey and unit id. Waypoints come solely
			// from the accessor call.
			AhtMove ahtMove = new AhtMove(modelBuilder.lastMove().getWiGkey(), modelBuilder.lastMove().getUnitId());
			getDataAccessor().updateAhtMoveWayPoints(ahtMove, candidateMove);

			Map<ZoneLocationGroupType, IAhtWaypoint> originWaypoints= ahtMove.getEligibleTransferZonesAtOrigin();
			assertEquals(1, originWaypoints.size());

			IAhtWaypoint moveStartWaypoint = ahtMove.getStartWaypoint();
			assertNotNull("Move start waypoint is null", moveStartWaypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, moveStartWaypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), moveStartWaypoint.getGkey());
			// The instanceof check guards the cast on the next line.
			assertTrue(moveStartWaypoint instanceof BinBackedAhtWaypoint);
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), ((BinBackedAhtWaypoint) moveStartWaypoint).getBlockKey());
		});
	}

	/**
	 * Two 20-foot loads twinned together, at rows 1 and 5 of block B, each keep their own start
	 * zone: L for row 1 and H for row 5.
	 */
	@Test
	public void testUpdateAhtMoveWayPointsForTwinLoad() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.twoEndedAscBlockWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 =
				modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("B", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 =
				modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("B", 5, 1, 1));
		// twinWith links the pair before the write, so both instructions persist as twins.
		loadMove1.twinWith(loadMove2);
		harness().writeModels(modelBuilder);
		rebuildLiveDataCache();

		harness().session().openAndRun(()-> {
			IHtCandidateMove candidateMove1 = createCandidateMove(
					loadMove1.getWiGkey(),
					modelBuilder.getQcGKey());
			// Each twin gets its own AhtMove and candidate. The first call's result must not
			// change what the second computes.
			AhtMove ahtMove1 = new AhtMove(loadMove1.getWiGkey(), loadMove1.getUnitId());
			getDataAccessor().updateAhtMoveWayPoints(ahtMove1, candidateMove1);

			IHtCandidateMove candidateMove2 = createCandidateMove(
					loadMove2.getWiGkey(),
					modelBuilder.getQcGKey());
			AhtMove ahtMove2 = new AhtMove(loadMove2.getWiGkey(), loadMove2.getUnitId());
			getDataAccessor().updateAhtMoveWayPoints(ahtMove2, candidateMove2);

			IAhtWaypoint move1StartWaypoint = ahtMove1.getStartWaypoint();
			assertNotNull("Move start waypoint is null", move1StartWaypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, move1StartWaypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), move1StartWaypoint.getGkey());

			IAhtWaypoint move2StartWaypoint = ahtMove2.getStartWaypoint();
			assertNotNull("Move start waypoint is null", move2StartWaypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TZ, move2StartWaypoint.getAgvWaypointType());
			assertEquals(modelBuilder.getYardModel().getBlockGkey("H"), move2StartWaypoint.getGkey());
		});
	}

	/**
	 * After an ITV receive is dispatched for the first twin, both twins start at a YARD_TP
	 * waypoint whose block key is L. This holds even for the twin stored at row 5, which used zone
	 * H before.
	 */
	@Test
	public void testUpdateAhtMoveWayPointsForTwinLoadAfterDeckedToTz() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.twoEndedAscBlockWithDualTrolley();
		CheBuilder agv = modelBuilder.getCheModel()
				.createAgv();
		YardModel yardModel = modelBuilder.getYardModel();
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("B", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("B", 5, 1, 1));
		loadMove1.twinWith(loadMove2);

		harness().writeModels(modelBuilder);
		// Dispatching the receive for one twin is enough to change the start waypoint of both.
		dispatchItvReceive(loadMove1.getWiGkey(), agv.getCheGkey());

		harness().session().openAndRun(() -> {
			IHtCandidateMove candidateMove1 = createCandidateMove(loadMove1.getWiGkey(), modelBuilder.getQcGKey());
			AhtMove ahtMove1 = new AhtMove(loadMove1.getWiGkey(), loadMove1.getUnitId());
			getDataAccessor().updateAhtMoveWayPoints(ahtMove1, candidateMove1);

			IHtCandidateMove candidateMove2 = createCandidateMove(loadMove2.getWiGkey(), modelBuilder.getQcGKey());
			AhtMove ahtMove2 = new AhtMove(loadMove2.getWiGkey(), loadMove2.getUnitId());
			getDataAccessor().updateAhtMoveWayPoints(ahtMove2, candidateMove2);

			IAhtWaypoint move1StartWaypoint = ahtMove1.getStartWaypoint();
			assertNotNull("Move start waypoint is null", move1StartWaypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TP, move1StartWaypoint.getAgvWaypointType());
			assertTrue(move1StartWaypoint instanceof BinBackedAhtWaypoint);
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), ((BinBackedAhtWaypoint) move1StartWaypoint).getBlockKey());

			IAhtWaypoint move2StartWaypoint = ahtMove2.getStartWaypoint();
			assertNotNull("Move start waypoint is null", move2StartWaypoint);
			assertEquals(AhtWaypointTypeEnum.YARD_TP, move2StartWaypoint.getAgvWaypointType());
			assertTrue(move2StartWaypoint instanceof BinBackedAhtWaypoint);
			assertEquals(modelBuilder.getYardModel().getBlockGkey("L"), ((BinBackedAhtWaypoint) move2StartWaypoint).getBlockKey());
		});
	}

	/**
	 * A CheSwap between two AGVs, each with a pending ITV_RECEIVE assignment, must be returned by
	 * findActiveCheSwaps with the old assignment gkeys on the correct sides.
	 */
	@Test
	public void testFindWorkAssignmentsWithActiveCheSwap() {
		// AtomicLong holders carry gkeys out of the lambda, which can only capture effectively
		// final locals.
		AtomicLong waGkey1 = new AtomicLong();
		AtomicLong waGkey2 = new AtomicLong();

		session().openAndRun(() -> {
			Che agv1 = ControlTestUtils.initAgvChe("AGV01");
			Che agv2 = ControlTestUtils.initAgvChe("AGV02");

			IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
			WorkAssignment wa1 = manager.createPendingDispatchWorkAssignment(agv1, WaMovePurposeEnum.ITV_RECEIVE);
			WorkAssignment wa2 = manager.createPendingDispatchWorkAssignment(agv2, WaMovePurposeEnum.ITV_RECEIVE);
			waGkey1.set(wa1.getWorkassignmentGkey());
			waGkey2.set(wa2.getWorkassignmentGkey());

			// The two trailing nulls leave those swap arguments unset. The swap keeps the status
			// the constructor gives it, which the test relies on being active.
			CheSwap.create(agv1, wa1, agv2, wa2, null, null);
		});

		session().openAndRun(() -> {
			Set<IHtCheSwap> swaps = getDataAccessor().findActiveCheSwaps();
			assertFalse(swaps.isEmpty());
			// Iterables.get on a set takes whichever element iterates first. The check is exact
			// here only because one swap was created.
			IHtCheSwap swap = Iterables.get(swaps, 0);
			assertTrue(swap.getFromCheOldWaGkey().equals(waGkey1.get()) && swap.getToCheOldWaGkey().equals(waGkey2.get()));
		});
	}

	/**
	 * Swaps set to ABORTED or COMPLETE are not active, so findActiveCheSwaps must return an empty
	 * set when only those exist.
	 */
	@Test
	public void testFindWorkAssignmentsWithAbortedCheSwapForCompletedSwaps() {
		AtomicLong waGkey1 = new AtomicLong();
		AtomicLong waGkey2 = new AtomicLong();
		AtomicLong waGkey3 = new AtomicLong();
		AtomicLong waGkey4 = new AtomicLong();

		session().openAndRun(() -> {
			Che agv1 = ControlTestUtils.initAgvChe("AGV01");
			Che agv2 = ControlTestUtils.initAgvChe("AGV02");

			IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
			WorkAssignment wa1 = manager.createPendingDispatchWorkAssignment(agv1, WaMovePurposeEnum.ITV_RECEIVE);
			WorkAssignment wa2 = manager.createPendingDispatchWorkAssignment(agv2, WaMovePurposeEnum.ITV_RECEIVE);
			// Fresh assignments for the second swap keep the two swaps on separate assignment
			// pairs.
			WorkAssignment wa3 = manager.createPendingDispatchWorkAssignment(agv1, WaMovePurposeEnum.ITV_RECEIVE);
			WorkAssignment wa4 = manager.createPendingDispatchWorkAssignment(agv2, WaMovePurposeEnum.ITV_RECEIVE);
			waGkey1.set(wa1.getWorkassignmentGkey());
			waGkey2.set(wa2.getWorkassignmentGkey());
			waGkey3.set(wa3.getWorkassignmentGkey());
			waGkey4.set(wa4.getWorkassignmentGkey());

			CheSwap abortedSwap = CheSwap.create(agv1, wa1, agv2, wa2, null, null);
			abortedSwap.updateStatus(CheSwapStatusEnum.ABORTED);
			CheSwap completedSwap = CheSwap.create(agv1, wa3, agv2, wa4, null, null);
			completedSwap.updateStatus(CheSwapStatusEnum.COMPLETE);
		});

		session().openAndRun(() -> {
			Set<IHtCheSwap> swaps = getDataAccessor().findActiveCheSwaps();
			assertTrue(swaps.isEmpty());
		});
	}

	/**
	 * A rail load and a rail discharge in a racked yard share one rail pow. Querying that pow and
	 * post-processing returns both instructions, load first, with the expected gkeys.
	 */
	@Test
	public void testWisForRailPows() {

		WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
		wiModel.getCheModel().createAgv().withPool("AGV_RAIL");

		//Create a Rail Load
		WiModel.WiBuilder loadMove = wiModel.createRailLoadMove().withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1));

		//Create a Rail Discharge
		WiModel.WiBuilder dischargeMove = wiModel.createRailDischargeMove()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

		harness().writeModels(wiModel);
		// layoutYard runs after the write, before any query, so the rail instructions have a
		// laid-out yard.
		layoutYard();
		// The cutoff is five minutes ahead of now, passed to findWisForRailPows.
		Date futureEmtCutoff = Date.from(Instant.now().plus(Duration.ofMinutes(5)));
		long loadPowGkey = loadMove.getRailPowGkey();
		long dischargePowGkey = dischargeMove.getRailPowGkey();

		// Get RailWis for LoadPow
		session().openAndRun(() -> {
			List<WorkInstruction> railWis = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).findWisForRailPows(ImmutableList.of(loadPowGkey), futureEmtCutoff, ImmutableList.of(CheKindEnum.AGV));
			// The post-process step takes the pow keys as a Serializable array. The arguments true
			// and 6 are passed unchanged; the result order is what the index checks below rely on.
			List<WorkInstruction> processedWis = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).postProcessWisFromQuery(ImmutableList.of(loadPowGkey).toArray(new Serializable[0]), railWis, true, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l));

			assertEquals("Wi List is not of expected size", 2, processedWis.size());
			assertEquals("First Wi not of expected move kind", WiMoveKindEnum.RailLoad, processedWis.get(0).getWiMoveKind());
			assertEquals("Second Wi not of expected move kind", WiMoveKindEnum.RailDisch, processedWis.get(1).getWiMoveKind());
			assertEquals("First Wi Gkey not as expected", loadMove.getWiGkey(), processedWis.get(0).getWiGkey());
			assertEquals("Second Wi Gkey not as expected", dischargeMove.getWiGkey(), processedWis.get(1).getWiGkey());
			// This equality is why querying the load pow alone also returns the discharge
			// instruction.
			assertEquals("Load and Discharge pow Gkeys must be the same", loadPowGkey, dischargePowGkey);

		});
	}

	/**
	 * Three stacks are blocked with status 'X' at index 0. collectTempBlockedBins returns only the
	 * requested bins that are blocked, never other blocked bins, and ignores keys that match no
	 * bin.
	 */
	@Test
	public void testCollectBlockedBins() {
		YardModel yardModel = YardModelFactory.twoAscBlocks();
		ICoordinate t1111 = yardModel.coordinate("T1", 1, 1, 1);
		ICoordinate t1121 = yardModel.coordinate("T1", 1, 2, 1);
		ICoordinate t2111 = yardModel.coordinate("T2", 1, 1, 1);
		// T1-1-2-1 is blocked but never requested, so it must not appear in any result.
		yardModel.withStackStatus(t1111, 0, 'X')
				.withStackStatus(t1121,0,'X')
				.withStackStatus(t2111, 0, 'X');

		harness().writeModel(yardModel);

		session().openAndRun(() -> {
			Long t2111Gkey = yardModel.getCoordinateGkey(t2111);
			Set<Long> blockedBins = getDataAccessor().collectTempBlockedBins(ImmutableList.of(t2111Gkey));
			Assert.assertTrue(blockedBins.size() == 1);
			Assert.assertTrue(blockedBins.contains(t2111Gkey));

			Long t1111Gkey = yardModel.getCoordinateGkey(t1111);
			// Worked case: request {T2-1-1, T1-1-1}, both blocked, result size 2.
			blockedBins = getDataAccessor().collectTempBlockedBins(ImmutableList.of(t2111Gkey, t1111Gkey));
			Assert.assertTrue(blockedBins.size() == 2);
			Assert.assertTrue(blockedBins.containsAll(ImmutableList.of(t2111Gkey, t1111Gkey)));

			// Non-existent bin should be ignored.
			blockedBins = getDataAccessor().collectTempBlockedBins(ImmutableList.of(t2111Gkey, t1111Gkey, 99L));
			Assert.assertTrue(blockedBins.size() == 2);
			Assert.assertTrue(blockedBins.containsAll(ImmutableList.of(t2111Gkey, t1111Gkey)));
		});
	}

	/**
	 * Putting the first association of block T into group "MAINTENANCE" makes
	 * collectRechargeOrMaintenanceBinGkeys return at least one bin.
	 */
	@Test
	public void testCollectMaintenanceBins() {

		YardModel smallAscBlock = YardModelFactory.smallAscBlock();
		harness().writeModel(smallAscBlock);

		session().openAndRun(() -> {
			/* get T block */
			IBlock blockT = smallAscBlock.findBlockByName("T");

			/* get TZA's for T  */
			List<TransferZoneAssociation> transferZoneAssociationList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(blockT.getBlockGkey());

			/* set maintenance group for the first TZA  */
			transferZoneAssociationList.get(0).setFieldValue(YardField.TZA_GROUP_NAME, "MAINTENANCE");

		});

		session().openAndRun(() -> {
			Set<Long> rechargeOrMaintenancePositions = getDataAccessor().collectRechargeOrMaintenanceBinGkeys();
			Assert.assertFalse(rechargeOrMaintenancePositions.isEmpty());
		});
	}

	/**
	 * A SCHEDULED ITV move with a fresh snapshot time on the second straddle keeps it out of the
	 * straddle CHE query. The first straddle stays selectable.
	 */
	@Test
	public void testFilterStraddlesWithActiveItvMove() {
		CheModel cheModel = new CheModel();
		ChePoolBuilder pool = cheModel.createPool("SC_POOL");
		CheBuilder strad1 = cheModel.createStraddle().withPool(pool);
		CheBuilder strad2 = cheModel.createStraddle().withPool(pool);
		harness().writeModel(cheModel);

		session().openAndRun(()-> {
			// Constructor order as used across this suite: work instruction gkey, CHE gkey, CHE
			// name, pool gkey, time, yard, purpose, status, a text value, twin carry type and a
			// count.
			ItvMove itvMove = new ItvMove(1L, strad2.getCheGkey(), strad2.getCheName(), pool.getPoolGkey(), new Date(),
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, "TEST", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			// The snapshot time is now, so it falls inside the window the query checks against.
			itvMove.setItvmoveSnapshotTime(new Date());
			HibernateApi.getInstance().save(itvMove);
		});

		session().openAndRun(()-> {
			// Get the CHE query based on active ItvMoves, yard, and start time
			DomainQuery cheQuery = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).getCheQueryForStraddleCarriers(pool.getPoolGkey(), new Date());
			// Use the query to find the CHEs
			List<Serializable> cheGkeys = Arrays.asList(Roastery.getHibernateApi().findPrimaryKeysByDomainQuery(cheQuery));
			assertTrue("Available strad should be found", cheGkeys.contains(strad1.getCheGkey()));
			assertFalse("Strad with active ItvMove should not be found", cheGkeys.contains(strad2.getCheGkey()));
		});
	}

	/**
	 * The same scheduled ITV move with a snapshot two hours old no longer excludes the straddle,
	 * so both straddles are returned.
	 */
	@Test
	public void testFilterStraddlesWithActiveItvMoveCutoffExceeded() {
		CheModel cheModel = new CheModel();
		ChePoolBuilder pool = cheModel.createPool("SC_POOL");
		CheBuilder strad1 = cheModel.createStraddle().withPool(pool);
		CheBuilder strad2 = cheModel.createStraddle().withPool(pool);
		harness().writeModel(cheModel);

		session().openAndRun(()-> {
			Date twoHoursAgo = Date.from(new Date().toInstant().minus(Duration.ofHours(2)));
			ItvMove itvMove = new ItvMove(1L, strad2.getCheGkey(), strad2.getCheName(), pool.getPoolGkey(), new Date(),
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, "TEST", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			// Only the snapshot time differs from the test above, so the age of the snapshot is
			// the sole cause of the different result.
			itvMove.setItvmoveSnapshotTime(twoHoursAgo);
			HibernateApi.getInstance().save(itvMove);
		});

		session().openAndRun(()-> {
			// Get the CHE query based on active ItvMoves, yard, and start time
			DomainQuery cheQuery = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).getCheQueryForStraddleCarriers(pool.getPoolGkey(), new Date());
			// Use the query to find the CHEs
			List<Serializable> cheGkeys = Arrays.asList(Roastery.getHibernateApi().findPrimaryKeysByDomainQuery(cheQuery));
			assertTrue("Available strad should be found", cheGkeys.contains(strad1.getCheGkey()));
			assertTrue("Strad with active ItvMove but exceeding cutoff should be found", cheGkeys.contains(strad2.getCheGkey()));
		});
	}

	/**
	 * Counterpart of the maintenance test using group "RECHARGE". The same collector must also
	 * return a bin for it.
	 */
	@Test
	public void testCollectRechargeBins() {

		YardModel smallAscBlock = YardModelFactory.smallAscBlock();
		harness().writeModel(smallAscBlock);

		session().openAndRun(() -> {
			/* get T block */
			IBlock blockT = smallAscBlock.findBlockByName("T");

			/* get TZA's for T  */
			List<TransferZoneAssociation> transferZoneAssociationList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(blockT.getBlockGkey());

			/* set recharge group for the first TZA  */
			transferZoneAssociationList.get(0).setFieldValue(YardField.TZA_GROUP_NAME, "RECHARGE");

		});

		session().openAndRun(() -> {
			Set<Long> rechargeOrMaintenancePositions = getDataAccessor().collectRechargeOrMaintenanceBinGkeys();
			Assert.assertFalse(rechargeOrMaintenancePositions.isEmpty());
		});
	}

	/**
	 * Two load moves from stacks A and T: the unit marked stopped for vessel must be missing from
	 * the candidates, while the other one stays.
	 */
	@Test
	public void testWiUnitStoppedVesselNotAllowed() throws BizViolation {

		QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		YardModel yardModel = qcModel.getYardModel();
		qcModel.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
		qcModel.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
		harness().writeModels(qcModel);

		session().openAndRun(()->{

			WorkInstruction wi1 = WorkInstruction.hydrate(qcModel.move(0).getWiGkey());
			// The flags are set explicitly both ways, so the result does not depend on the default
			// value.
			wi1.getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_STOPPED_VESSEL, true);

			WorkInstruction wi2 = WorkInstruction.hydrate(qcModel.move(1).getWiGkey());
			wi2.getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_STOPPED_VESSEL, false);
		});

		session().openAndRun(() -> {
			// Moves are read for the crane pow only, with the usual vessel argument pattern.
			Collection<IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(qcModel.getPowGkey()), ImmutableList.of(qcModel.getPowGkey()), Collections.emptyList(), Collections.emptyList(), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l)).get(qcModel.getPowGkey());
			List<Long> wiList = movesMap.stream().map(move -> move.getWiGkey()).collect(Collectors.toList());

			assertFalse("Move 1 with stopped vessel for unit should not be scheduled", wiList.contains(qcModel.move(0).getWiGkey()));
			assertTrue("Move 2 without any impediments should be scheduled", wiList.contains(qcModel.move(1).getWiGkey()));
		});
	}

	/**
	 * Rail counterpart: the unit stopped for rail is dropped and the unimpeded rail load is kept.
	 */
	@Test
	public void testWiUnitStoppedRailNotAllowed() throws BizViolation {

		WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
		WiModel.WiBuilder loadMove1 = wiModel.createRailLoadMove().withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1));
		WiModel.WiBuilder loadMove2 = wiModel.createRailLoadMove().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1));
		harness().writeModels(wiModel);
		layoutYard();

		session().openAndRun(()->{

			WorkInstruction wi1 = WorkInstruction.hydrate(loadMove1.getWiGkey());
			wi1.getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_STOPPED_RAIL, true);

			WorkInstruction wi2 = WorkInstruction.hydrate(loadMove2.getWiGkey());
			wi2.getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_STOPPED_RAIL, false);
		});

		session().openAndRun(() -> {
			// The rail pow goes in the first and fourth lists, with empty vessel and yard lists.
			Collection<IHtCandidateMove> movesMap = getDataAccessor().findMovesByPow(ImmutableList.of(loadMove1.getRailPowGkey()), Collections.emptyList(), Collections.emptyList(), ImmutableList.of(loadMove1.getRailPowGkey()), new Date(), 10, 6, ImmutableList.of(CheKindEnum.AGV), HtChePool.create(0l)).get(loadMove1.getRailPowGkey());
			List<Long> wiList = movesMap.stream().map(move -> move.getWiGkey()).collect(Collectors.toList());

			assertFalse("Move 1 with stopped rail for unit should not be scheduled", wiList.contains(loadMove1.getWiGkey()));
			assertTrue("Move 2 without any impediments should be scheduled", wiList.contains(loadMove2.getWiGkey()));
		});
	}

	/**
	 * Creates a TRANSFER_OUT assignment and an ASC move for the load instruction.
	 * findActiveAscOutboundWa, given that instruction gkey, must return a map containing the
	 * assignment gkey.
	 */
	@Test
	public void testFindActiveAscOutboundWa() throws BizViolation {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();

		CheBuilder ascBuilder = modelBuilder.getCheModel().createAsc();
		harness().writeModels(modelBuilder);

		Long ascGkey = ascBuilder.getCheGkey();
		Long workInstructionGkey = modelBuilder.lastMove().getWiGkey();

		// Beans are fetched once outside the session and used inside the lambda, which captures
		// them.
		IWorkAssignmentManager waManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
		IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
		Long waGkey = (Long) session().openAndGet(() -> {
			Che asc = Che.hydrate(ascGkey);
			WorkInstruction wi = WorkInstruction.hydrate(workInstructionGkey);
			// Create a test ASC move ...
			WorkAssignment wa = waManager.createPendingDispatchWorkAssignment(
					asc, WaMovePurposeEnum.TRANSFER_OUT);
			FieldChanges fieldChanges = new FieldChanges();
			fieldChanges.setFieldChange(ControlField.ASCMOVE_YARD, ContextHelper.getThreadYardKey());
			fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, workInstructionGkey);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, wa.getWorkassignmentGkey());
			fieldChanges.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT);
			// The block and destination stack gkeys are fixed literals; only the origin stack
			// comes from the instruction.
			fieldChanges.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, 5L);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, ControlHorizTransferTypeEnum.UNSPECIFIED);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, wi.getWiFromPosition().getPosBin().getAbnGkey());
			fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, (long) 1);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, 5L);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_TIER, (long) 1);
			fieldChanges.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT);
			// The move built from the field changes is saved explicitly in the same session as its
			// assignment.
			AscMove expectedMove = moveManager.createMove(fieldChanges);
			HibernateApi.getInstance().save(expectedMove);
			return wa.getWorkassignmentGkey();
		});

		// Test
		Map<Long, Long> ascOutboundWiWaMap = session().openAndGet(() -> getDataAccessor().findActiveAscOutboundWa(ImmutableList.of(workInstructionGkey)));
		// Test for presence of the entry
		Assert.assertFalse("Returned ASC outbound Wi Wa map should not be empty", ascOutboundWiWaMap.isEmpty());
		// Test for correct entries
		Assert.assertTrue("Wi Wa Map should have expected work assignment",
				ascOutboundWiWaMap.containsValue(waGkey));

	}

	/**
	 * A load instruction whose estimated move time is set to now is returned by
	 * findWisForVesselPows with a 3600-second value and 10, exactly once.
	 */
	@Test
	public void testVerifyMoveIncludedUsingEmt() {
		QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		qcModel.getCheModel().createAgv();
		harness().writeModels(qcModel);

		harness().session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(qcModel.lastMove().getWiGkey());
			// The estimated move time is set in its own session before the query session opens.
			wi.setEstimatedMoveTime(ArgoUtils.timeNow());
		});

		harness().session().openAndRun(()->{
			List<WorkInstruction> vesselWis = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).findWisForVesselPows(
					ImmutableList.of(qcModel.getPowGkey()),3600L, 10, false,
					ImmutableList.of(CheKindEnum.AGV));

			Assert.assertTrue("vesselWis should not be empty", !vesselWis.isEmpty());
			Assert.assertEquals("Size of vesselWis should be 1",1, vesselWis.size());
		});
	}

	/**
	 * A discharge instruction repositioned into the EQPC logical block must be excluded from
	 * findWisForVesselPows.
	 */
	@Test
	public void testExcludeWisPlannedToEqpc() {
		QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		qcModel.getCheModel().createAgv();
		// The logical block model adds the EQPC block that getLocPosForLogicalBlock resolves.
		LogicalBlockModel logicalBlockModel = new LogicalBlockModel(qcModel.getYardModel())
				.addBlock(YardBlockPurposeEnum.EQPC);
		harness().writeModels(qcModel, logicalBlockModel);

		harness().session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(qcModel.lastMove().getWiGkey());
			wi.updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		});

		harness().session().openAndRun(()->{
			List<WorkInstruction> vesselWis = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).findWisForVesselPows(
					ImmutableList.of(qcModel.getPowGkey()),3600L, 10, false,
					ImmutableList.of(CheKindEnum.AGV));

			Assert.assertTrue("vesselWis should be empty", vesselWis.isEmpty());
		});
	}

	/**
	 * Same query as the inclusion test, but with the estimated move time 12 seconds after now, and
	 * the result must be empty.
	 */
	@Test
	public void testVerifyMoveNotIncludedEmt() {
		QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		qcModel.getCheModel().createAgv();
		harness().writeModels(qcModel);

		harness().session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(qcModel.lastMove().getWiGkey());
			// DateUtils adds 12 seconds to the current time; this single change flips the result
			// from the inclusion test.
			wi.setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), 12));
		});

		harness().session().openAndRun(()->{
			List<WorkInstruction> vesselWis = ((AbstractHtSchedulerDataAccessor) getDataAccessor()).findWisForVesselPows(
					ImmutableList.of(qcModel.getPowGkey()),3600L, 10, false,
					ImmutableList.of(CheKindEnum.AGV));

			Assert.assertTrue("vesselWis should be empty", vesselWis.isEmpty());
		});
	}

	/**
	 * createHtChe marks an auto truck's HtChe as an auto truck and an AGV's as not.
	 */
	@Test
	public void testIsAutoTruck() {
		CheModel cheModel = new CheModel();
		CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK_POOL");
		CheBuilder agv = cheModel.createAgv().withPool("AGV_POOL");
		harness().writeModel(cheModel);
		// The accessor reference is obtained before any session and reused in both sessions.
		AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();

		harness().session().openAndRun(() -> {
			Che autoTruckChe = (Che) getEntity(Che.class, autoTruck.getCheGkey());
			HtChe htChe1 = dataAccessor.createHtChe(autoTruckChe);
			Assert.assertTrue(htChe1.isAutoTruck());
		});

		harness().session().openAndRun(() -> {
			Che agvChe = (Che) getEntity(Che.class, agv.getCheGkey());
			HtChe htChe2 = dataAccessor.createHtChe(agvChe);
			Assert.assertFalse(htChe2.isAutoTruck());
		});
	}

	/**
	 * Three ITV moves in pool 2 for instruction gkeys 1, 2 and 3, with statuses SCHEDULED,
	 * DISPATCHED and DISPATCH_FAILED. Filtering by ACTIVE_ITV_MOVE_STATUS_SET must return only the
	 * scheduled one, keyed by its instruction gkey.
	 */
	@Test
	public void testCollectItvMoves() {
		Long wiGkey = 1L;
		Long poolGkey = 2L;
		Date currentTime = ArgoUtils.timeNow();

		// Test
		List<Long> itvMoveGkeys = (List<Long>) session().openAndGet(()-> {
			ItvMove itvMove1 = new ItvMove(wiGkey, 3L, "SC-01", poolGkey, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			ItvMove itvMove2 = new ItvMove(wiGkey + 1, 4L, "SC-02", poolGkey, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.DISPATCHED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			ItvMove itvMove3 = new ItvMove(wiGkey + 2, 5L, "SC-03", poolGkey, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.DISPATCH_FAILED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);

			itvMove1.setItvmoveSnapshotTime(currentTime);
			itvMove2.setItvmoveSnapshotTime(currentTime);
			itvMove3.setItvmoveSnapshotTime(currentTime);

			getHibernateApi().save(itvMove1);
			getHibernateApi().save(itvMove2);
			getHibernateApi().save(itvMove3);
			return ImmutableList.of(itvMove1.getItvmoveGkey(), itvMove2.getItvmoveGkey(), itvMove3.getItvmoveGkey());
		});

		session().openAndRun(() -> {
			// The map key is the instruction gkey, so each lookup below uses wiGkey plus an
			// offset.
			Map<Long, IItvMove> itvMoves = getDataAccessor().collectItvMoves(poolGkey, ArgoUtils.timeNow(), AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET);

			assertTrue("Scheduled ItvMove for Work Instruction should be found",
					itvMoves.containsKey(wiGkey) && itvMoves.get(wiGkey).getItvMoveGkey().equals(itvMoveGkeys.get(0)));
			// assertFalse on the conjunction passes if the key is absent or maps to another move;
			// it fails only if the dispatched move itself is returned.
			assertFalse("Dispatched ItvMove for Work Instruction should not be found",
					itvMoves.containsKey(wiGkey + 1) && itvMoves.get(wiGkey + 1).getItvMoveGkey().equals(itvMoveGkeys.get(1)));
			assertFalse("Dispatch failed ItvMove for Work Instruction should not be found",
					itvMoves.containsKey(wiGkey + 2) && itvMoves.get(wiGkey + 2).getItvMoveGkey().equals(itvMoveGkeys.get(2)));
		});
	}

	/**
	 * Two scheduled moves, one in pool 2 and one in pool 3. Collecting for pool 2 must return only
	 * the first.
	 */
	@Test
	public void testCollectItvMovesWithDifferentChePools() {
		Long wiGkey = 1L;
		Long poolGkey = 2L;
		Date currentTime = ArgoUtils.timeNow();

		// Test
		List<Long> itvMoveGkeys = (List<Long>) session().openAndGet(()-> {
			ItvMove itvMove1 = new ItvMove(wiGkey, 3L, "SC-01", poolGkey, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			// The only difference from the first move is the pool, poolGkey + 1, together with its
			// own instruction and CHE.
			ItvMove itvMove2 = new ItvMove(wiGkey + 1, 4L, "SC-02", poolGkey + 1, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);

			itvMove1.setItvmoveSnapshotTime(currentTime);
			itvMove2.setItvmoveSnapshotTime(currentTime);

			getHibernateApi().save(itvMove1);
			getHibernateApi().save(itvMove2);

			return ImmutableList.of(itvMove1.getItvmoveGkey(), itvMove2.getItvmoveGkey());
		});

		session().openAndRun(() -> {
			Map<Long, IItvMove> itvMoves = getDataAccessor().collectItvMoves(poolGkey, ArgoUtils.timeNow(), AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET);

			assertTrue("Scheduled ItvMove for Work Instruction from expected pool should be found",
					itvMoves.containsKey(wiGkey) && itvMoves.get(wiGkey).getItvMoveGkey().equals(itvMoveGkeys.get(0)));
			assertFalse("Scheduled ItvMove for Work Instruction from unexpected pool should not be found",
					itvMoves.containsKey(wiGkey + 1) && itvMoves.get(wiGkey + 1).getItvMoveGkey().equals(itvMoveGkeys.get(1)));
		});
	}

	/**
	 * A straddle assignment created directly and attached to the load instruction as its CHE
	 * assignment must appear in fetchAllActiveStraddleWorkAssignments, keyed by the straddle's CHE
	 * gkey.
	 */
	@Test
	public void testFindOneActiveStraddle() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMoveForStraddles();
		CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
		harness().writeModels(modelBuilder);

		Long waGkey = (Long) session().openAndGet(() -> {
			Che straddle = Che.hydrate(cheBuilder.getCheGkey());
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			// Create active work assignment for Straddle
			WorkAssignment wa = new WorkAssignmentManagerPea().createWorkAssignment(straddle, WaMovePurposeEnum.UNKNOWN);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
			// Linking the assignment to the instruction is what ties the straddle to a move in
			// this setup.
			wi.updateWiCheWorkAssignment(wa);
			return wa.getWorkassignmentGkey();
		});

		// Test
		session().openAndRun(() -> {
			Map<Long, Long> waMap = getDataAccessor().fetchAllActiveStraddleWorkAssignments();
			assertFalse(waMap.isEmpty());
			assertTrue(waMap.containsKey(cheBuilder.getCheGkey()));
			assertTrue(waMap.containsValue(waGkey));
		});
	}

	/**
	 * A single discharge with no twin yields null from resolveTwinCompanion. The load case in the
	 * next test throws instead.
	 */
	@Test
	public void testResolveTwinCompanionNoTwinDischarge() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			assertNull(dataAccessor.resolveTwinCompanion(wi, ImmutableMap.of(), ImmutableList.of(), ImmutableList.of(CheKindEnum.AGV)));
		});
	}

	/**
	 * A single load with no twin and no companion data must throw a BizViolation with
	 * ERROR_TWIN_COMPANION_NOT_FOUND.
	 */
	@Test
	public void testResolveTwinCompanionNoTwin() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			try {
				WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
				AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
				dataAccessor.resolveTwinCompanion(wi, ImmutableMap.of(), ImmutableList.of(), ImmutableList.of(CheKindEnum.AGV));
				// Reached only if no exception is thrown; fail makes that a test failure.
				Assert.fail("An exception should have been thrown");
			} catch (BizViolation e) {
				// assertSame compares the message key by reference, so the thrown key must be the
				// constant itself.
				Assert.assertSame("Wrong exception thrown", ControlPropertyKeys.ERROR_TWIN_COMPANION_NOT_FOUND, e.getMessageKey());
			}
		});
	}

	/**
	 * When the passed map already links the instruction to its twin, that gkey is returned even
	 * with an empty companion list.
	 */
	@Test
	public void testResolveTwinCompanionFromMap() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.move(0).getWiGkey());
			WorkInstruction twinWi = WorkInstruction.hydrate(modelBuilder.move(1).getWiGkey());
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			assertEquals(twinWi.getWiGkey(), dataAccessor.resolveTwinCompanion(wi, ImmutableMap.of(wi.getWiGkey(), twinWi.getWiGkey()), ImmutableList.of(), ImmutableList.of(CheKindEnum.AGV)));
		});
	}

	/**
	 * With companion data built for both twins and an empty map, the twin is resolved from the
	 * data. The reverse link from twin to instruction is written into the map passed in.
	 */
	@Test
	public void testResolveTwinCompanion() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.move(0).getWiGkey());
			WorkInstruction twinWi = WorkInstruction.hydrate(modelBuilder.move(1).getWiGkey());
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			List<HtWiTwinCompanion> twinCompanions = dataAccessor.initTwinCompanionData(ImmutableList.of(wi, twinWi));

			// A mutable HashMap is passed because the call writes into it; the assertions inspect
			// it afterwards.
			Map<Long, Long> twinCompanionGkeyMap = new HashMap<>();
			assertEquals(twinWi.getWiGkey(), dataAccessor.resolveTwinCompanion(wi, twinCompanionGkeyMap, twinCompanions, ImmutableList.of(CheKindEnum.AGV)));
			Assert.assertFalse("TwinCompanionMap should have been populated", twinCompanionGkeyMap.isEmpty());
			Assert.assertEquals(wi.getWiGkey(), twinCompanionGkeyMap.get(twinWi.getWiGkey()));
		});
	}

	/**
	 * For straddles, a twin discharge resolves its companion through findTwinAtBackreach. The
	 * accessor is partly mocked so that only that method is stubbed and all other methods run for
	 * real.
	 */
	@Test
	public void testResolveTwinCompanionFromBackreachForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinDischargeMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.move(0).getWiGkey());
			WorkInstruction twinWi = WorkInstruction.hydrate(modelBuilder.move(1).getWiGkey());
			// createMockBuilder on the abstract class mocks only the named method.
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) EasyMock.createMockBuilder(
							AbstractHtSchedulerDataAccessor.class)
																									  .addMockedMethod(
							"findTwinAtBackreach")
																									  .createMock();

			// The stub must be hit exactly once for this instruction; verify at the end enforces
			// that.
			EasyMock.expect(dataAccessor.findTwinAtBackreach(wi)).andReturn(twinWi).once();
			EasyMock.replay(dataAccessor);

			// Companion data covers only the first instruction, so the twin cannot be found from
			// the data alone.
			List<HtWiTwinCompanion> twinCompanions = dataAccessor.initTwinCompanionData(ImmutableList.of(wi));

			Map<Long, Long> twinCompanionGkeyMap = new HashMap<>();
			assertEquals(twinWi.getWiGkey(), dataAccessor.resolveTwinCompanion(wi, twinCompanionGkeyMap, twinCompanions, ImmutableList.of(CheKindEnum.SC)));
			Assert.assertFalse("TwinCompanionMap should have been populated", twinCompanionGkeyMap.isEmpty());
			Assert.assertEquals(wi.getWiGkey(), twinCompanionGkeyMap.get(twinWi.getWiGkey()));

			EasyMock.verify(dataAccessor);
		});
	}

	/**
	 * When the backreach lookup finds nothing, resolveTwinCompanion returns null and leaves the
	 * map empty.
	 */
	@Test
	public void testCannotFindTwinCompanionFromBackreachForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinDischargeMove();
		harness().writeModels(modelBuilder);
		session().openAndRun(()->{
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.move(0).getWiGkey());
			// The twin is hydrated but not used; the mocked backreach still reports no twin.
			WorkInstruction.hydrate(modelBuilder.move(1).getWiGkey());
			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) EasyMock.createMockBuilder(
					AbstractHtSchedulerDataAccessor.class)
					.addMockedMethod(
							"findTwinAtBackreach")
					.createMock();

			EasyMock.expect(dataAccessor.findTwinAtBackreach(wi)).andReturn(null).once();
			EasyMock.replay(dataAccessor);

			List<HtWiTwinCompanion> twinCompanions = dataAccessor.initTwinCompanionData(ImmutableList.of(wi));

			Map<Long, Long> twinCompanionGkeyMap = new HashMap<>();
			assertNull(dataAccessor.resolveTwinCompanion(wi, twinCompanionGkeyMap, twinCompanions, ImmutableList.of(CheKindEnum.SC)));
			Assert.assertTrue("TwinCompanionMap should be empty", twinCompanionGkeyMap.isEmpty());

			EasyMock.verify(dataAccessor);
		});
	}

	/**
	 * initTwinCompanionData returns one entry per instruction, in input order. Each entry's
	 * companion flag and twin sequence equal the other instruction's twin flag and sequence.
	 */
	@Test
	public void testInitTwinCompanionData() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
		harness().writeModels(modelBuilder);

		session().openAndRun(()-> {
			WorkInstruction wi1 = WorkInstruction.hydrate(modelBuilder.move(0).getWiGkey());
			WorkInstruction wi2 = WorkInstruction.hydrate(modelBuilder.move(1).getWiGkey());

			AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
			List<HtWiTwinCompanion> twinCompanions = dataAccessor.initTwinCompanionData(ImmutableList.of(wi1, wi2));

			// Check data
			Assert.assertEquals(2, twinCompanions.size());
			assertTwinCompanionData(wi1, twinCompanions.get(0), wi2.getWiTwinWith(), wi2.getWiSequence());
			assertTwinCompanionData(wi2, twinCompanions.get(1), wi1.getWiTwinWith(), wi1.getWiSequence());
		});
	}

	/**
	 * Creates and returns an IHtCandidateMove for a given WiGkey and QcGkey.
	 * Sets the crane gkey of the work queue.
	 */
	@SuppressWarnings("Duplicates")
	protected IHtCandidateMove createCandidateMove(@NotNull Long inWiGkey, @NotNull Long inQcGkey) {
		// Exceptions are enabled on the built move, with the current time and the accessor's x-ray
		// block gkeys. Must be called inside an open session, since the instruction is hydrated.
		boolean moveExceptionEnabled = true;
		AbstractHtSchedulerDataAccessor dataAccessor = (AbstractHtSchedulerDataAccessor) getDataAccessor();
		WorkInstruction workInstruction = WorkInstruction.hydrate(inWiGkey);
		Assert.assertNotNull(workInstruction);
		// The empty list, map and list leave the remaining inputs unset, so the move depends only
		// on the instruction and the flags above.
		HtCandidateMove candidateMove = dataAccessor.createHtCandidateMove(
				workInstruction,
				new Date(),
				moveExceptionEnabled,
				dataAccessor.getXrayBlockGkeys(),
				ImmutableList.of(),
				ImmutableMap.of(), ImmutableList.of());
		Assert.assertNotNull(candidateMove);

		// The effective move kind is set from the instruction's own move kind.
		candidateMove.setWiEffectiveMoveKind(workInstruction.getWiMoveKind());

		// Populate the candidate move with appropriate crane
		HtWorkQueue htWorkQueue = (HtWorkQueue) candidateMove.getHtWorkQueue();
		htWorkQueue.setCraneGkey(inQcGkey);

		return candidateMove;
	}

	/**
	 * Checks six fields of one companion entry. Four must mirror the instruction itself; the
	 * companion flag and twin sequence must equal the values the caller expects from the twin.
	 */
	private void assertTwinCompanionData(
			@NotNull WorkInstruction inWi,
			@NotNull HtWiTwinCompanion inHtWiTwinCompanion,
			@NotNull TwinWithEnum inExpectedCompanionTwinFlag,
			@NotNull Long inExpectedTwinSequence
	) {
		Assert.assertEquals(inWi.getWiGkey(), inHtWiTwinCompanion.getWiGkey());
		Assert.assertEquals(inWi.getWiWorkQueue().getWqGkey(), inHtWiTwinCompanion.getWqGkey());
		Assert.assertEquals(inWi.getWiSequence(), inHtWiTwinCompanion.getSequence());
		Assert.assertEquals(inWi.getWiTwinWith(), inHtWiTwinCompanion.getTwinFlagEnum());
		Assert.assertEquals(inExpectedCompanionTwinFlag, inHtWiTwinCompanion.getCompanionTwinFlagEnum());
		Assert.assertEquals(inExpectedTwinSequence, inHtWiTwinCompanion.getTwinSequence());

	}

	/**
	 * For each expected gkey, scans all values in the multimap regardless of pow key and fails at
	 * the first missing gkey. An empty expected list passes.
	 */
	private static void assertMoveFound(Multimap<Long, IHtCandidateMove> inMovesMap, @NotNull List<Long> inWiGKeys) {
		// Worked case: expected [7, 9] with moves {9, 7} passes; [7, 8] fails on 8.
		for (Long wiGkey : inWiGKeys) {
			boolean found = false;
			for (IHtCandidateMove candidateMove : inMovesMap.values()) {
				if (candidateMove.getWiGkey().equals(wiGkey)) {
					found = true;
					break;
				}
			}
			assertTrue(found);
		}
	}

	/**
	 * Looks up the provider bean on every call and returns its accessor. The casts elsewhere in
	 * this suite only succeed if that accessor extends AbstractHtSchedulerDataAccessor.
	 */
	private static IHtSchedulerDataAccessor getDataAccessor() {
		IHtSchedulerDataAccessorProvider accessorProvider = (IHtSchedulerDataAccessorProvider) PortalApplicationContext.getBean("htSchedulerDataAccessorProvider");
		return accessorProvider.getDataAccessor();
	}

	/**
	 * Needs an open session because it loads the last instruction entity. It throws a
	 * NullPointerException if the instruction has no shift pow.
	 */
	private Long resolveYardPowGkey(@NotNull WiModel inWiModel) {
		Long wiGkey = inWiModel.lastMove().getWiGkey();
		WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
		return Objects.requireNonNull(wi.getWiWqShiftPow()).getPointofworkGkey();
	}

	/**
	 * Maps a model coordinate to its persisted bin and builds a yard position in the thread's yard
	 * with an empty string argument.
	 */
	private LocPosition convertToLocPosition(
			@NotNull QuayCraneInventoryModelBuilder inModelBuilder,
			@NotNull ICoordinate inCoordinate,
			EquipBasicLengthEnum inLength) {
		Long binGkey = inModelBuilder.getYardModel().getCoordinateGkey(inCoordinate);
		AbstractBin bin = (AbstractBin) getEntity(AbstractBin.class, binGkey);
		// The tier is the coordinate's first tier index only for a single-tier coordinate;
		// otherwise it is null.
		return LocPosition.createYardPosition(
				ContextHelper.getThreadYard(),
				bin,
				"",
				inLength,
				inCoordinate.isSingleTier() ? new Long(inCoordinate.getFirstTierIndex()) : null);
	}

	/**
	 * Saves a bare work assignment with only a yard and a fresh primary key from UniquePkeys, in
	 * its own committed session, and returns its gkey.
	 */
	private Long createWa() {
		return (Long) harness().session().openAndGet(() -> {
			WorkAssignment testWa = new WorkAssignment();
			// UniquePkeys.next gives each call a distinct primary key, so repeated calls do not
			// collide.
			Long waPkey = UniquePkeys.next();
			testWa.setWorkassignmentYard(ContextHelper.getThreadYard());
			testWa.setWorkassignmentPkey(waPkey);
			getHibernateApi().save(testWa);
			return testWa.getWorkassignmentGkey();
		});
	}

	/**
	 * Saves a projection in state ATROWTODROPCNTR for the given assignment, with the given
	 * execution order and end time, in its own committed session. Callers ignore the returned
	 * gkey.
	 */
	private Long createJobStepProjection(Long inWaGkey, Date inEndTime, JobExecutionOrderEnum inJobOrder) {
		return (Long) harness().session().openAndGet(() -> {
			JobStepProjection jsp = new JobStepProjection();
			Date startTime = Date.from(Instant.now().minus(Duration.ofMinutes(5)));
			// The state matches the first entry of the state list the end-time tests query with,
			// so the row is selected.
			jsp.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.ATROWTODROPCNTR);
			jsp.setFieldValue(ArgoField.JSP_JOB_EXECUTION_ORDER, inJobOrder);
			jsp.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, inWaGkey);
			jsp.setFieldValue(ArgoField.JSP_END_TIME, inEndTime);
			getHibernateApi().save(jsp);
			return jsp.getJspGkey();
		});
	}
}
