/*
 * Tests for CreateAhtMovesComponent, which turns candidate moves (WIs) held in an HtSchedulerModel
 * into IAhtMove objects and files them in that model under bucket-time keys. Each scenario builds
 * an HtSchedulerDataProviderContext holding the model, a data accessor and sometimes a config
 * provider, and hands it to the component with setContext. It then calls shouldRun, doRun,
 * addMoveToModel or updateWaypointsForTwinCompanion directly. EasyMock expectations are recorded
 * first and the mocks are replayed before the component touches them; verify afterwards checks
 * call counts, so the counts in each expect are part of what is asserted. Protected hooks such as
 * computeDriveTime and isConfiguredForStraddle are pinned by small local subclasses, so results do
 * not depend on drive models or configuration. doComponentRun holds the shared single-WI setup
 * used by the one-move tests.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dtm.models.DriveModel;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.HtLocPosition;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.powermock.api.easymock.PowerMock.expectLastCall;

public class CreateAhtMovesComponentMockTestSuite {

	/**
	 * Grouping key for every candidate move put into the model's WI multimaps; using one key keeps
	 * all moves in a single group.
	 */
	private static final Long DUMMY_POW_GKEY = 1L;
	/**
	 * Pool gkey given to every HtSchedulerModel built here; no test reads it back.
	 */
	private static final Long DUMMY_CHE_POOL_GKEY = 1L;

	/**
	 * Expected to reappear as the generated move's getGkey in testOneYard, with the equipment id
	 * below as its getNameKey.
	 */
	private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1111L;
	private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";

	/**
	 * Gkey of the load WI. In testTwinLoad it is the fore twin and the aft twin gets this value
	 * plus one (2223), so the single move produced must carry 2222.
	 */
	private static final Long WI_GKEY_FOR_MOCK_LOAD_MOVE = 2222L;
	private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE = "LOAD0020022";
	/**
	 * Primary equipment id of the aft twin only; testTwinLoad asserts that the produced move
	 * carries the fore twin's id instead of this one.
	 */
	private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE_TWIN = "LOAD0040044";

	/**
	 * Gkey and equipment id the discharge WI reports, checked against the generated move in
	 * testOneDischarge.
	 */
	private static final Long WI_GKEY_FOR_MOCK_DSCH_MOVE = 3333L;
	private static final String EQUIP_ID_FOR_MOCK_DSCH_MOVE = "DSCH0030033";

	/**
	 * Fixed value the overridden computeDriveTime returns, so load and twin results do not depend
	 * on a drive model.
	 */
	private static final Double DEFAULT_DRIVE_TIME = 90d;

	/**
	 * A CHE is ready but no WI is in the model, so shouldRun must return false. The accessor is
	 * replayed with no expectations, so verify proves shouldRun made no call on it.
	 */
	@Test
	public void testComponentRunNeedsWi() {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		EasyMock.replay(accessor);

		CreateAhtMovesComponent component = new CreateAhtMovesComponent();
		component.setContext(context);

		IHtChe che = EasyMock.createMock(IHtChe.class);
		model.addChesReadyForScheduling(ImmutableList.of(che));
		EasyMock.replay(che);

		assertFalse("CreateAhtMovesComponent should not run without any WI", component.shouldRun());

		EasyMock.verify(accessor, che);
	}

	/**
	 * Mirror of the previous test: one WI is ready under DUMMY_POW_GKEY but no CHE is, so
	 * shouldRun must be false.
	 */
	@Test
	public void testComponentRunNeedsChe() {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		EasyMock.replay(accessor);

		CreateAhtMovesComponent component = new CreateAhtMovesComponent();
		component.setContext(context);

		IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
		// Exactly one getWiGkey call is allowed across adding the WI to both model maps and
		// calling shouldRun; verify at the end fails on zero calls or on two.
		expect(mockMove.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();
		EasyMock.replay(mockMove);
		// The same candidate goes into both the full WI map and the ready map, so only the missing
		// CHE can explain a false result.
		model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));
		model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));

		assertFalse("CreateAhtMovesComponent should not run without any CHEs", component.shouldRun());

		EasyMock.verify(accessor, mockMove);
	}

	/**
	 * Default component and default accessor via doComponentRun; a single yard WI must yield one
	 * move whose gkey, name key and kind all come from the candidate.
	 */
	@Test
	public void testOneYard() {
		Multimap<Long, IAhtMove> results = doComponentRun(null, null,
				WiMoveKindEnum.YardMove, EQUIP_ID_FOR_MOCK_YARD_MOVE, WI_GKEY_FOR_MOCK_YARD_MOVE);

		assertFalse("Expected some results", results.isEmpty());
		// Results are keyed by a bucket time the test does not predict, so it copies the key set
		// to take the first key; with one WI there is only one move to find.
		List<Long> keyList = new ArrayList<>(results.keySet());
		IAhtMove providedMove = results.get(keyList.get(0)).iterator().next();
		assertEquals("Expected the " + WiMoveKindEnum.YardMove + " AhtMove to be generated", WI_GKEY_FOR_MOCK_YARD_MOVE, providedMove.getGkey());
		assertEquals("Expected the " + WiMoveKindEnum.YardMove + " AhtMove to be generated", EQUIP_ID_FOR_MOCK_YARD_MOVE, providedMove.getNameKey());
		// asEnum maps the move kind back to the WiMoveKindEnum that getWiEffectiveMoveKind
		// reported, here YardMove.
		assertEquals("Expected the " + WiMoveKindEnum.YardMove + " AhtMove to be generated", WiMoveKindEnum.YardMove, providedMove.getMoveKind().asEnum());
	}

	/**
	 * Same shape as testOneYard for a vessel discharge, again with the unmodified component.
	 */
	@Test
	public void testOneDischarge() {
		Multimap<Long, IAhtMove> results = doComponentRun(null, null,
				WiMoveKindEnum.VeslDisch, EQUIP_ID_FOR_MOCK_DSCH_MOVE, WI_GKEY_FOR_MOCK_DSCH_MOVE);

		assertFalse("Expected some results", results.isEmpty());
		List<Long> keyList = new ArrayList<>(results.keySet());
		IAhtMove providedMove = results.get(keyList.get(0)).iterator().next();
		assertEquals("Expected the " + WiMoveKindEnum.VeslDisch + " AhtMove to be generated", WI_GKEY_FOR_MOCK_DSCH_MOVE, providedMove.getGkey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslDisch + " AhtMove to be generated", EQUIP_ID_FOR_MOCK_DSCH_MOVE, providedMove.getNameKey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslDisch + " AhtMove to be generated", WiMoveKindEnum.VeslDisch, providedMove.getMoveKind().asEnum());
	}

	/**
	 * Load WIs are run through a local subclass that pins computeDriveTime at 90 and
	 * isConfiguredForStraddle at false, so the move cannot depend on a drive model or on straddle
	 * configuration.
	 */
	@Test
	public void testOneLoad() throws BizViolation {
		class TestCreateAhtMovesComponent extends CreateAhtMovesComponent {

			@Override
			protected double computeDriveTime(@NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inStartWp, @NotNull IAhtWaypoint inEndWp) throws BizViolation {
				return DEFAULT_DRIVE_TIME;
			}

			/**
			 * Whatever branch isConfiguredForStraddle selects in the component, it is held at
			 * false here; the SC case is covered by
			 * testAddStraddleLoadToModelWithMoveTimeAsBucket.
			 */
			@Override
			protected boolean isConfiguredForStraddle() {
				return false;
			}
		}
		CreateAhtMovesComponent component = new TestCreateAhtMovesComponent();

		Multimap<Long, IAhtMove> results = doComponentRun(component, null,
				WiMoveKindEnum.VeslLoad, EQUIP_ID_FOR_MOCK_LOAD_MOVE, WI_GKEY_FOR_MOCK_LOAD_MOVE);

		assertFalse("Expected some results", results.isEmpty());
		List<Long> keyList = new ArrayList<>(results.keySet());
		IAhtMove providedMove = results.get(keyList.get(0)).iterator().next();
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WI_GKEY_FOR_MOCK_LOAD_MOVE, providedMove.getGkey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", EQUIP_ID_FOR_MOCK_LOAD_MOVE, providedMove.getNameKey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WiMoveKindEnum.VeslLoad, providedMove.getMoveKind().asEnum());
	}

	/**
	 * updateTwinCompanion must tolerate a move whose getMoveGkey returns an Integer (1) instead of
	 * a Long.
	 */
	@Test
	public void testOneDischargeWithInvalidGkeyType() {
		AhtMove mockMove = EasyMock.createMock(AhtMove.class);
		int gkeyWrongType = 1;
		// once() means verify fails unless updateTwinCompanion reads the gkey exactly one time, so
		// the method cannot skip the read.
		expect(mockMove.getMoveGkey()).andReturn(gkeyWrongType).once();
		EasyMock.replay(mockMove);

		// No context is set on the component for this call.
		CreateAhtMovesComponent component = new CreateAhtMovesComponent();
		// this should not throw any exception
		component.updateTwinCompanion(mockMove);
		assertNotNull("Making sure the test reaches here", mockMove);

		EasyMock.verify(mockMove);
	}

	/**
	 * computeDriveTime returns one more than DriveModel.INVALID_DRIVE_TIME; the run must still
	 * produce the load move with the candidate's gkey, name key and kind.
	 */
	@Test
	public void testOneLoadWithInvalidDriveTime() throws BizViolation {
		class TestCreateAhtMovesComponent extends CreateAhtMovesComponent {

			@Override
			protected double computeDriveTime(@NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inStartWp, @NotNull IAhtWaypoint inEndWp) throws BizViolation {
				return DriveModel.INVALID_DRIVE_TIME + 1;
			}

			@Override
			protected boolean isConfiguredForStraddle() {
				return false;
			}
		}
		CreateAhtMovesComponent component = new TestCreateAhtMovesComponent();

		Multimap<Long, IAhtMove> results = doComponentRun(component, null,
				WiMoveKindEnum.VeslLoad, EQUIP_ID_FOR_MOCK_LOAD_MOVE, WI_GKEY_FOR_MOCK_LOAD_MOVE);

		assertFalse("Expected the move to be included with updated movetime", results.isEmpty());
		List<Long> keyList = new ArrayList<>(results.keySet());
		IAhtMove providedMove = results.get(keyList.get(0)).iterator().next();
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WI_GKEY_FOR_MOCK_LOAD_MOVE, providedMove.getGkey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", EQUIP_ID_FOR_MOCK_LOAD_MOVE, providedMove.getNameKey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WiMoveKindEnum.VeslLoad, providedMove.getMoveKind().asEnum());
	}

	/**
	 * reviseMovePriorityBucketForLoadMove throws a BizViolation; the failing WI must be left out
	 * of the results, while the failure is reported through the accessor.
	 */
	@Test
	public void testExceptionInReviseMoveTimeIfNecessary() throws BizViolation {
		// This accessor stays in record state because doComponentRun replays and verifies it. Its
		// two recorded void calls must therefore each happen exactly once, EasyMock's default.
		// acknowledgeServiceEventForMoveCreation is not recorded, so a success acknowledgement
		// would throw from the mock.
		IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
		// Waypoints are still updated once on this path, and the failure must produce one
		// recordServiceEventForMoveCreationFailure call with any message.
		accessor.updateAhtMoveWayPoints(anyObject(AhtMove.class), anyObject(IHtCandidateMove.class));
		accessor.recordServiceEventForMoveCreationFailure(anyObject(IHtCandidateMove.class), anyString());

		class TestCreateAhtMovesComponent extends CreateAhtMovesComponent {

			@Override
			protected Date reviseMovePriorityBucketForLoadMove(@NotNull IAhtMove inMove) throws BizViolation {
				throw new BizViolation(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND, null, null, null, new String[]{"test exception"});
			}

			@Override
			protected boolean isConfiguredForStraddle() {
				return false;
			}
		}

		CreateAhtMovesComponent component = new TestCreateAhtMovesComponent();

		Multimap<Long, IAhtMove> results = doComponentRun(component, accessor,
				WiMoveKindEnum.VeslLoad, EQUIP_ID_FOR_MOCK_LOAD_MOVE, WI_GKEY_FOR_MOCK_LOAD_MOVE);

		assertTrue("Expected the move to be excluded due to exception", results.isEmpty());
	}

	/**
	 * Two load WIs that are twins of each other, 2222 (fore) and 2223 (aft), must collapse into
	 * one move for 2222. The aft move must be reachable through the related move keys and the
	 * transient cache.
	 */
	@Test
	public void testTwinLoad() {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
		// The accessor methods declare BizViolation, so recording them needs a try; if recording
		// ever threw, assertNull on the exception fails the test and reports it.
		try {
			accessor.updateAhtMoveWayPoints(anyObject(AhtMove.class), anyObject(IHtCandidateMove.class));
			// Answers null for the void updateAhtMoveWayPoints and allows one or two calls.
			expectLastCall().andAnswer(new IAnswer() {
				@Override
				public Object answer() throws BizViolation {
					return null;
				}
			}).times(1, 2);
			// Recorded once: the pair must produce a single acknowledgement, and a second one for
			// the companion would fail the mock.
			accessor.acknowledgeServiceEventForMoveCreation(anyObject(IHtCandidateMove.class));
		} catch (BizViolation e) {
			Assert.assertNull("Failed to mock methods for IHtSchedulerDataAccessor", e);
		}

		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		EasyMock.replay(accessor);


		class TestCreateAhtMovesComponent extends CreateAhtMovesComponent {

			@Override
			protected double computeDriveTime(@NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inStartWp, @NotNull IAhtWaypoint inEndWp) throws BizViolation {
				return DEFAULT_DRIVE_TIME;
			}

			/**
			 * Made a no-op so the run needs no from or to positions on the two candidates, which
			 * have no getFromPosition or getToPosition expectations; the real method is covered by
			 * the waypoint tests below.
			 */
			@Override
			protected void updateWaypointsForTwinCompanion(@NotNull IHtCandidateMove inCompanionMove, @NotNull IHtCandidateMove inPrimaryMove, @NotNull AhtMove inCompanionAhtMove, @NotNull AhtMove inPrimaryAhtMove) {
			}

			@Override
			protected boolean isConfiguredForStraddle() {
				return false;
			}
		}

		CreateAhtMovesComponent component = new TestCreateAhtMovesComponent();
		component.setContext(context);


		// Both twins report the same move time.
		Date moveTime = new Date();
		// Aft twin gkey: 2222 + 1 = 2223.
		Long twinLoadGkey = WI_GKEY_FOR_MOCK_LOAD_MOVE + 1;
		IHtCandidateMove mockTwinLoadFore = EasyMock.createMock(IHtCandidateMove.class);
		IHtCandidateMove mockTwinLoadAft = EasyMock.createMock(IHtCandidateMove.class);

		// Each twin names the other through getTwinCompanionWiGkey. The differing ranges (fore
		// companion once, aft companion and aft equipment id up to twice) bound how often the
		// component may query each side.
		expect(mockTwinLoadFore.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).times(1, 5);
		expect(mockTwinLoadAft.getWiGkey()).andReturn(twinLoadGkey).times(1, 5);

		expect(mockTwinLoadFore.getTwinCompanionWiGkey()).andReturn(twinLoadGkey).once();
		expect(mockTwinLoadAft.getTwinCompanionWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).times(1, 2);

		// True on the fore and false on the aft; the assertions below expect the fore's gkey and
		// equipment id on the single result.
		expect(mockTwinLoadFore.mustCollectFirstInTwinPair()).andReturn(true).once();
		expect(mockTwinLoadAft.mustCollectFirstInTwinPair()).andReturn(false).once();

		expect(mockTwinLoadFore.getMoveTime()).andReturn(moveTime).once();
		expect(mockTwinLoadAft.getMoveTime()).andReturn(moveTime).once();

		expect(mockTwinLoadFore.getPrimaryEqId()).andReturn(EQUIP_ID_FOR_MOCK_LOAD_MOVE).once();
		expect(mockTwinLoadAft.getPrimaryEqId()).andReturn(EQUIP_ID_FOR_MOCK_LOAD_MOVE_TWIN).times(1, 2);

		expect(mockTwinLoadFore.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(mockTwinLoadAft.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

		// describeWi may be called zero to five times, so the DEBUG logging enabled below can use
		// it without breaking verify.
		expect(mockTwinLoadFore.describeWi()).andReturn(EQUIP_ID_FOR_MOCK_YARD_MOVE + "-" + WiMoveKindEnum.VeslLoad.getName() + "-" + WI_GKEY_FOR_MOCK_LOAD_MOVE).times(0, 5);
		// twinLoadGkey + 45 is Long arithmetic done before any String joins in, so the text starts
		// with 2268 rather than 2223.
		expect(mockTwinLoadAft.describeWi()).andReturn(twinLoadGkey + 45 + WiMoveKindEnum.VeslLoad.getName() + "-" + (WI_GKEY_FOR_MOCK_LOAD_MOVE + 1)).times(0, 5);

		EasyMock.replay(mockTwinLoadFore, mockTwinLoadAft);


		// Both twins sit under the same group key, in both maps.
		model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockTwinLoadFore, DUMMY_POW_GKEY, mockTwinLoadAft));
		model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockTwinLoadFore, DUMMY_POW_GKEY, mockTwinLoadAft));
		// The model's twin map links 2222 and 2223 in both directions, matching what each
		// candidate reports.
		Map<Long, Long> twinMap = new HashMap<>();
		twinMap.put(WI_GKEY_FOR_MOCK_LOAD_MOVE, twinLoadGkey);
		twinMap.put(twinLoadGkey, WI_GKEY_FOR_MOCK_LOAD_MOVE);
		model.addTwinWis(twinMap);

		// The CHE is replayed with no expectations: it only has to be present, and any call on it
		// would fail.
		IHtChe che = EasyMock.createMock(IHtChe.class);
		EasyMock.replay(che);

		model.addChesReadyForScheduling(ImmutableList.of(che));

		// DEBUG lets the component's debug logging run, which the describeWi ranges allow for.
		LogUtils.setLogLevel(CreateAhtMovesComponent.class, Level.DEBUG);
		// doRun is called directly, without shouldRun, and the moves are then read back from the
		// model.
		component.doRun();
		Multimap<Long, IAhtMove> results = model.getAhtMovesForScheduling();

		// Two twin WIs give one move: the companion is not filed in the results at all.
		assertEquals("Expected " + WiMoveKindEnum.VeslLoad + " AhtMove generated 1 move for the twins", 1, results.size());
		List<Long> keyList = new ArrayList<>(results.keySet());
		IAhtMove providedMove = results.get(keyList.get(0)).iterator().next();
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WI_GKEY_FOR_MOCK_LOAD_MOVE, providedMove.getGkey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", EQUIP_ID_FOR_MOCK_LOAD_MOVE, providedMove.getNameKey());
		assertEquals("Expected the " + WiMoveKindEnum.VeslLoad + " AhtMove to be generated", WiMoveKindEnum.VeslLoad, providedMove.getMoveKind().asEnum());

		// The cache is looked up from PortalApplicationContext by bean name, so this test needs
		// that context to supply an ahtMoveTransientCache bean.
		IAhtMoveTransientCache ahtMoveTransientCache = (IAhtMoveTransientCache) PortalApplicationContext.getBean("ahtMoveTransientCache");

		// The cache entry under 2222 must equal the move taken from the model.
		Assert.assertEquals("Move not found in cache", providedMove, ahtMoveTransientCache.getMove(WI_GKEY_FOR_MOCK_LOAD_MOVE));
		// The primary must link its companion's key, and the cache must hold a move under that
		// first related key.
		assertTrue("Move does not have the twin companion set", !providedMove.getRelatedMoveKeys().isEmpty());
		assertNotNull("Twin companion not found in cache", ahtMoveTransientCache.getMove(providedMove.getRelatedMoveKeys().get(0)));

		EasyMock.verify(accessor, che, mockTwinLoadFore, mockTwinLoadAft);
	}

	/**
	 * The model says 2222 is twinned with 2223, but the candidate reports no companion and no 2223
	 * WI exists, so the move must be dropped.
	 */
	@Test
	public void testTwinLoadWithBrokenLinks() {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
		try {
			// Waypoints must still be updated at least once, even though no move comes out.
			accessor.updateAhtMoveWayPoints(anyObject(AhtMove.class), anyObject(IHtCandidateMove.class));
			expectLastCall().andAnswer(new IAnswer() {
				@Override
				public Object answer() throws BizViolation {
					return null;
				}
			}).times(1, 2);
			// Zero to two acknowledgements are accepted, so the test does not fix whether a
			// dropped twin is acknowledged.
			accessor.acknowledgeServiceEventForMoveCreation(anyObject(IHtCandidateMove.class));
			expectLastCall().andAnswer(new IAnswer() {
				@Override
				public Object answer() throws BizViolation {
					return null;
				}
			}).times(0, 2);
		} catch (BizViolation e) {
			Assert.assertNull("Failed to mock methods for IHtSchedulerDataAccessor", e);
		}

		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		EasyMock.replay(accessor);
		// Only computeDriveTime is pinned; isConfiguredForStraddle keeps the component's own
		// behaviour.
		class TestCreateAhtMovesComponent extends CreateAhtMovesComponent {

			@Override
			protected double computeDriveTime(@NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inStartWp, @NotNull IAhtWaypoint inEndWp) throws BizViolation {
				return DEFAULT_DRIVE_TIME;
			}
		}

		CreateAhtMovesComponent component = new TestCreateAhtMovesComponent();
		component.setContext(context);

		IHtCandidateMove mockTwinLoadFore = EasyMock.createMock(IHtCandidateMove.class);

		expect(mockTwinLoadFore.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_LOAD_MOVE).times(1, 5);

		// Null companion with the default count of once: the candidate is asked exactly one time.
		expect(mockTwinLoadFore.getTwinCompanionWiGkey()).andReturn(null);

		expect(mockTwinLoadFore.getMoveTime()).andReturn(new Date()).once();

		expect(mockTwinLoadFore.getPrimaryEqId()).andReturn(EQUIP_ID_FOR_MOCK_LOAD_MOVE).once();

		expect(mockTwinLoadFore.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

		expect(mockTwinLoadFore.describeWi()).andReturn(EQUIP_ID_FOR_MOCK_YARD_MOVE + "-" + WiMoveKindEnum.VeslLoad.getName() + "-" + WI_GKEY_FOR_MOCK_LOAD_MOVE).times(0, 5);

		EasyMock.replay(mockTwinLoadFore);


		model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockTwinLoadFore));
		model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockTwinLoadFore));
		// Only one direction, 2222 to 2223, is entered, and 2223 has no candidate in the model.
		Map<Long, Long> twinMap = new HashMap<>();
		twinMap.put(WI_GKEY_FOR_MOCK_LOAD_MOVE, WI_GKEY_FOR_MOCK_LOAD_MOVE + 1);
		model.addTwinWis(twinMap);

		IHtChe che = EasyMock.createMock(IHtChe.class);
		EasyMock.replay(che);

		model.addChesReadyForScheduling(ImmutableList.of(che));

		LogUtils.setLogLevel(CreateAhtMovesComponent.class, Level.DEBUG);
		component.doRun();
		Multimap<Long, IAhtMove> results = model.getAhtMovesForScheduling();

		assertTrue("Expected " + WiMoveKindEnum.VeslLoad + " AhtMove not be generated because it has broken twin links", results.isEmpty());

		EasyMock.verify(accessor, che, mockTwinLoadFore);
	}

	/**
	 * Checks the bucket key for a non-straddle load: the move is filed under its deliver-stage
	 * crane time minus the laden drive time, while the move's own crane time stays unchanged.
	 */
	@Test
	public void testAddLoadToModelWithFetchTimeAsBucket() throws BizViolation {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		// The config provider is put in the context but never verified; getSupportedCheKinds
		// returns an empty list, so SC is not among the kinds.
		IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		// Partial mock: only computeLadenDriveTime is replaced and every other method is the real
		// component, so addMoveToModel runs its own code.
		CreateAhtMovesComponent component = EasyMock.createMockBuilder(CreateAhtMovesComponent.class).addMockedMethod("computeLadenDriveTime").createMock();
		component.setContext(context);
		// Laden drive time is fixed at 60 and expected exactly once; verify(component) enforces
		// the count.
		expect(component.computeLadenDriveTime(anyObject(IAhtMove.class))).andReturn(60d).once();
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of()).anyTimes();
		final Date moveBucketTime = new Date();

		// A real AhtMove with gkey 1 and a LOAD kind; its crane time is set for the deliver stage.
		final IAhtMove ahtMove = new AhtMove(1L, "TEST_MOVE_1");
		ahtMove.setMoveKind(new MoveKind("LOAD"));
		ahtMove.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, moveBucketTime);
		EasyMock.replay(component,configProvider);

		component.addMoveToModel(ahtMove);

		// Expected key is the crane time minus 60 s. For a crane time of 10:00:00 the move lands
		// in the 09:59:00 bucket, stored as epoch milliseconds.
		Date revisedMoveBucketTime = Date.from(moveBucketTime.toInstant().minus(Duration.ofSeconds(60)));
		assertTrue(model.getAhtMovesForScheduling().containsKey(revisedMoveBucketTime.getTime()));
		assertTrue(model.getAhtMovesForScheduling().get(revisedMoveBucketTime.getTime()).contains(ahtMove));
		// Only the bucket is derived; getEstimatedCraneMoveTime still returns the time that was
		// set.
		Assert.assertEquals(moveBucketTime, ahtMove.getEstimatedCraneMoveTime());
		EasyMock.verify(component);
	}

	/**
	 * A discharge with a receive-stage crane time is filed under that time unchanged, with no
	 * drive time subtracted; computeLadenDriveTime is not replaced here.
	 */
	@Test
	public void testAddDischargeToModelWithMoveTimeAsBucket() throws BizViolation {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		CreateAhtMovesComponent component = new CreateAhtMovesComponent();
		component.setContext(context);
		final Date moveBucketTime = new Date();

		final IAhtMove ahtMove = new AhtMove(1L, "TEST_MOVE_1");
		ahtMove.setMoveKind(new MoveKind("DSCH"));
		ahtMove.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, moveBucketTime);
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of()).anyTimes();
		EasyMock.replay(configProvider);
		component.addMoveToModel(ahtMove);
		assertTrue(model.getAhtMovesForScheduling().containsKey(moveBucketTime.getTime()));
		assertTrue(model.getAhtMovesForScheduling().get(moveBucketTime.getTime()).contains(ahtMove));
		Assert.assertEquals(moveBucketTime, ahtMove.getEstimatedCraneMoveTime());
	}

	/**
	 * Same LOAD move as the fetch-time test, but the provider lists SC among the supported CHE
	 * kinds. The bucket must be the deliver-stage time itself, with no drive time subtracted.
	 */
	@Test
	public void testAddStraddleLoadToModelWithMoveTimeAsBucket() throws BizViolation {
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		CreateAhtMovesComponent component = new CreateAhtMovesComponent();
		component.setContext(context);
		final Date moveBucketTime = new Date();

		final IAhtMove ahtMove = new AhtMove(1L, "TEST_MOVE_1");
		ahtMove.setMoveKind(new MoveKind("LOAD"));
		ahtMove.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, moveBucketTime);
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.SC)).anyTimes();
		EasyMock.replay(configProvider);
		component.addMoveToModel(ahtMove);
		assertTrue(model.getAhtMovesForScheduling().containsKey(moveBucketTime.getTime()));
		assertTrue(model.getAhtMovesForScheduling().get(moveBucketTime.getTime()).contains(ahtMove));
		Assert.assertEquals(moveBucketTime, ahtMove.getEstimatedCraneMoveTime());
	}

	/**
	 * Twin loads from block 10 with YARD_TZ start waypoints: the companion must take over the
	 * primary's origin transfer zones and its HIGH_TZ start waypoint.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinLoadFromSameBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		// Only from positions are wired, so getToPosition has no expectation on these candidates.
		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, null);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(10L, null);

		AhtMove primaryMove = createAhtMove(1L, "LOAD1234567", new MoveKind("LOAD"), highTzWaypoint, null);
		AhtMove twinCompanionMove = createAhtMove(2L, "LOAD2234567", new MoveKind("LOAD"), lowTzWaypoint, null);

		// The waypoints and candidates come back from the helpers in record state and must be
		// replayed here before use.
		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		// All expectations use anyTimes, so verify passes whether or not the method read the
		// blocks or the waypoint types.
		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Same block, but both start waypoints are YARD_TP; the companion keeps its own origin zones
	 * and its HIGH_TZ_TP2 start.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinLoadFromSameBlockDeckedToDiffTP() {
		IAhtWaypoint tpWaypoint1 = createWaypoint(AhtWaypointTypeEnum.YARD_TP, "HIGH_TZ_TP1");
		IAhtWaypoint tpWaypoint2 = createWaypoint(AhtWaypointTypeEnum.YARD_TP, "HIGH_TZ_TP2");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, null);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(10L, null);

		AhtMove primaryMove = createAhtMove(1L, "LOAD1234567", new MoveKind("LOAD"), tpWaypoint1, null);
		AhtMove twinCompanionMove = createAhtMove(2L, "LOAD2234567", new MoveKind("LOAD"), tpWaypoint2, null);

		EasyMock.replay(tpWaypoint1, tpWaypoint2, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertFalse(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertNotEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		EasyMock.verify(tpWaypoint1, tpWaypoint2, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * YARD_TZ waypoints but different from blocks (10 and 20): the companion keeps LOW_TZ as its
	 * start.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinLoadFromDifferentBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, null);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(20L, null);

		AhtMove primaryMove = createAhtMove(1L, "LOAD1234567", new MoveKind("LOAD"), highTzWaypoint, null);
		AhtMove twinCompanionMove = createAhtMove(2L, "LOAD2234567", new MoveKind("LOAD"), lowTzWaypoint, null);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertFalse(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertNotEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Discharge counterpart: twins headed to block 10 with YARD_TZ end waypoints, so the companion
	 * adopts the primary's destination zones and end waypoint.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinDischargeToSameBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		// Only to positions are wired, and createAhtMove gets no start waypoint.
		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(null, 10L);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(null, 10L);

		AhtMove primaryMove = createAhtMove(1L, "DSCH1234567", new MoveKind("DSCH"), null, highTzWaypoint);
		AhtMove twinCompanionMove = createAhtMove(2L, "DSCH2234567", new MoveKind("DSCH"), null, lowTzWaypoint);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());

		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Different to blocks (10 and 20): the companion's destination zones and LOW_TZ end waypoint
	 * are left as they are.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinDischargeToDiffBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(null, 10L);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(null, 20L);

		AhtMove primaryMove = createAhtMove(1L, "DSCH1234567", new MoveKind("DSCH"), null, highTzWaypoint);
		AhtMove twinCompanionMove = createAhtMove(2L, "DSCH2234567", new MoveKind("DSCH"), null, lowTzWaypoint);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertFalse(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertNotEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());

		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Same to block but YARD_TP end waypoints: no destination sharing, as in the load case.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinDischargeToSameBlockDiffTp() {
		IAhtWaypoint tpWaypoint1 = createWaypoint(AhtWaypointTypeEnum.YARD_TP, "HIGH_TZ_TP1");
		IAhtWaypoint tpWaypoint2 = createWaypoint(AhtWaypointTypeEnum.YARD_TP, "HIGH_TZ_TP2");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(null, 10L);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(null, 10L);

		AhtMove primaryMove = createAhtMove(1L, "DSCH1234567", new MoveKind("DSCH"), null, tpWaypoint1);
		AhtMove twinCompanionMove = createAhtMove(2L, "DSCH2234567", new MoveKind("DSCH"), null, tpWaypoint2);

		EasyMock.replay(tpWaypoint1, tpWaypoint2, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertFalse(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertNotEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());

		EasyMock.verify(tpWaypoint1, tpWaypoint2, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Yard move with only a from block (10): the origin is shared. Both end waypoints are already
	 * HIGH_TZ, so the destination assertions hold whatever the method does with the destination.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinYardFromSameBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, null);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(10L, null);

		AhtMove primaryMove = createAhtMove(1L, "YARD1234567", new MoveKind("YARD"), highTzWaypoint, highTzWaypoint);
		AhtMove twinCompanionMove = createAhtMove(2L, "YARD2234567", new MoveKind("YARD"), lowTzWaypoint, highTzWaypoint);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());

		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Same from (10) and to (20) blocks. Both starts are already HIGH_TZ, so the real check is
	 * that the companion's end changes from LOW_TZ to the primary's HIGH_TZ.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinYardToSameBlock() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, 20L);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(10L, 20L);

		AhtMove primaryMove = createAhtMove(1L, "YARD1234567", new MoveKind("YARD"), highTzWaypoint, highTzWaypoint);
		AhtMove twinCompanionMove = createAhtMove(2L, "YARD2234567", new MoveKind("YARD"), highTzWaypoint, lowTzWaypoint);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());

		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Both of the companion's waypoints start as LOW_TZ; matching blocks at both ends must replace
	 * origin and destination together.
	 */
	@Test
	public void testUpdateWaypointsForTwinCompanionForTwinYardFromAndToSameBlocks() {
		IAhtWaypoint highTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "HIGH_TZ");
		IAhtWaypoint lowTzWaypoint = createWaypoint(AhtWaypointTypeEnum.YARD_TZ, "LOW_TZ");

		IHtCandidateMove primaryCandidateMove = createHtCandidateMoveWithBlocks(10L, 20L);
		IHtCandidateMove twinCandidateMove = createHtCandidateMoveWithBlocks(10L, 20L);

		AhtMove primaryMove = createAhtMove(1L, "YARD1234567", new MoveKind("YARD"), highTzWaypoint, highTzWaypoint);
		AhtMove twinCompanionMove = createAhtMove(2L, "YARD2234567", new MoveKind("YARD"), lowTzWaypoint, lowTzWaypoint);

		EasyMock.replay(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);

		new CreateAhtMovesComponent().updateWaypointsForTwinCompanion(twinCandidateMove, primaryCandidateMove, twinCompanionMove, primaryMove);

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtOrigin().values().containsAll(primaryMove.getEligibleTransferZonesAtOrigin().values()));

		assertEquals(primaryMove.getStartWaypoint(), twinCompanionMove.getStartWaypoint());

		assertTrue(twinCompanionMove.getEligibleTransferZonesAtDestination().values().containsAll(primaryMove.getEligibleTransferZonesAtDestination().values()));

		assertEquals(primaryMove.getEndWaypoint(), twinCompanionMove.getEndWaypoint());


		EasyMock.verify(highTzWaypoint, lowTzWaypoint, primaryCandidateMove, twinCandidateMove);
	}

	/**
	 * Builds a real AhtMove. Each non-null waypoint becomes the start or end waypoint and also the
	 * only entry, under WATERSIDE, of the matching transfer-zone map. A null leaves that side
	 * unset, which the load and discharge tests use to leave one end empty.
	 */
	protected AhtMove createAhtMove(@NotNull Long inMoveGkey, @NotNull String inMoveNameKey, @NotNull IMoveKind inMoveKind, @Nullable IAhtWaypoint inStartWaypoint, @Nullable IAhtWaypoint inEndWaypoint) {
		AhtMove ahtMove = new AhtMove(inMoveGkey, inMoveNameKey);
		ahtMove.setMoveKind(inMoveKind);

		if (inStartWaypoint != null) {
			ahtMove.setStartWaypoint(inStartWaypoint);
			ahtMove.setOrigTZWaypoints(ImmutableMap.of(ZoneLocationGroupType.WATERSIDE, inStartWaypoint));
		}
		if (inEndWaypoint != null) {
			ahtMove.setEndWaypoint(inEndWaypoint);
			ahtMove.setDestTZWaypoints(ImmutableMap.of(ZoneLocationGroupType.WATERSIDE, inEndWaypoint));
		}
		return ahtMove;
	}

	/**
	 * Mocks the concrete HtCandidateMove and wires a position mock with the given block gkey only
	 * for a non-null key. Positions are replayed at once, but the candidate is returned in record
	 * state and the caller must replay it; asking for an unwired position after replay throws.
	 */
	protected IHtCandidateMove createHtCandidateMoveWithBlocks(@Nullable Long inFromBlockGKey, @Nullable Long inToBlockGkey) {
		IHtCandidateMove candidateMove = EasyMock.createMock(HtCandidateMove.class);
		if (inFromBlockGKey != null) {
			IHtLocPosition fromPosition = EasyMock.createMock(HtLocPosition.class);
			expect(fromPosition.getPosBlockBinGkey()).andReturn(inFromBlockGKey).anyTimes();
			expect(candidateMove.getFromPosition()).andReturn(fromPosition).anyTimes();
			EasyMock.replay(fromPosition);
		}

		if (inToBlockGkey != null) {
			IHtLocPosition toPosition = EasyMock.createMock(HtLocPosition.class);
			expect(toPosition.getPosBlockBinGkey()).andReturn(inToBlockGkey).anyTimes();
			expect(candidateMove.getToPosition()).andReturn(toPosition).anyTimes();
			EasyMock.replay(toPosition);
		}
		return candidateMove;
	}

	/**
	 * Class mock of AhtWaypoint that answers its type and name any number of times; it is returned
	 * unreplayed.
	 */
	protected IAhtWaypoint createWaypoint(@NotNull AhtWaypointTypeEnum inWaypointType, @NotNull String inWaypointName) {
		IAhtWaypoint waypoint = EasyMock.createMock(AhtWaypoint.class);
		expect(waypoint.getAgvWaypointType()).andReturn(inWaypointType).anyTimes();
		expect(waypoint.getNameKey()).andReturn(inWaypointName).anyTimes();
		return waypoint;
	}

	/**
	 * Runs one non-twin WI through shouldRun and doRun and returns the model's moves. A null
	 * component means a fresh CreateAhtMovesComponent, and a null accessor means one that expects
	 * one waypoint update and one acknowledgement. A caller-supplied accessor must hold its
	 * expectations but must not be replayed, since this method replays and verifies it.
	 */
	static Multimap<Long, IAhtMove> doComponentRun(@Nullable CreateAhtMovesComponent inComponent, @Nullable IHtSchedulerDataAccessor inAccessor,
	                                               @NotNull WiMoveKindEnum inMoveKind, @NotNull String inEquipId, @NotNull Long inWiGkey) {
		CreateAhtMovesComponent component = inComponent;
		if (component == null) {
			component = new CreateAhtMovesComponent();
		}
		IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerModel model = new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
		IHtSchedulerDataAccessor accessor = inAccessor;

		if (accessor == null) {
			accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
			try {
				accessor.updateAhtMoveWayPoints(anyObject(AhtMove.class), anyObject(IHtCandidateMove.class));
				// Void calls made in record state are expected exactly once each; the try is
				// needed because both declare BizViolation.
				accessor.acknowledgeServiceEventForMoveCreation(anyObject(IHtCandidateMove.class));
			} catch (BizViolation e) {
				Assert.assertNull("Failed to mock methods for IHtSchedulerDataAccessor", e);
			}
		}

		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		// Replayed before setContext and before any component call, so the component only meets an
		// active mock.
		EasyMock.replay(accessor);

		component.setContext(context);

		IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
		// Recorded on the provider already in the context; nothing calls it until the replay
		// below.
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of()).anyTimes();

		// Single-WI contract: gkey read 1 to 5 times, and a null companion so the WI is not
		// treated as a twin. Move time, equipment id and kind are each read exactly once, and
		// describeWi is left free for logging.
		expect(mockMove.getWiGkey()).andReturn(inWiGkey).times(1, 5);
		expect(mockMove.getTwinCompanionWiGkey()).andReturn(null).once();
		// Move time is now, so the bucket key is not fixed and callers take the first key instead.
		expect(mockMove.getMoveTime()).andReturn(new Date()).once();
		expect(mockMove.getPrimaryEqId()).andReturn(inEquipId).once();
		expect(mockMove.getWiEffectiveMoveKind()).andReturn(inMoveKind).once();
		expect(mockMove.describeWi()).andReturn(inEquipId + "-" + inMoveKind.getName() + "-" + inWiGkey).times(0, 5);
		EasyMock.replay(mockMove, configProvider);

		IHtChe che = EasyMock.createMock(IHtChe.class);
		EasyMock.replay(che);

		model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));
		model.addWisReadyForScheduling(ImmutableMultimap.of(DUMMY_POW_GKEY, mockMove));
		model.addChesReadyForScheduling(ImmutableList.of(che));
		Multimap<Long, IAhtMove> results = model.getAhtMovesForScheduling();

		// Ensures the move comes from doRun and not from adding WIs and CHEs to the model.
		assertTrue("Expected " + inMoveKind + " AhtMove not generated before component runs", results.isEmpty());

		// With one WI and one CHE present, shouldRun must be true before doRun is tried.
		assertTrue("CreateAhtMovesComponent should run with WIs and CHEs", component.shouldRun());

		LogUtils.setLogLevel(CreateAhtMovesComponent.class, Level.DEBUG);
		component.doRun();

		// verify checks every count above, so a run that reads the equipment id twice fails here.
		EasyMock.verify(accessor, che, mockMove, configProvider);
		return model.getAhtMovesForScheduling();
	}
}
