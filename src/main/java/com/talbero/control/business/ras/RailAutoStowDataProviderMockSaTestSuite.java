/*
 * Unit tests for RailAutoStowDataProvider that run it against EasyMock and PowerMock doubles in
 * place of the database and the application context. The static lookups on
 * PortalApplicationContext, Roastery, ContextHelper and HibernateApi are mocked, so the provider
 * reaches only the mocks built here. Most stubs first give a rejecting answer (null, empty,
 * damaged, wrong type) a fixed number of times and then a valid one, so repeated build calls move
 * from empty results to one entry. The three fields are shared between the prepare helpers:
 * _solveContext must exist before prepareDataSolverMocks, and accessor expectations are recorded
 * after it and replayed last.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.external.optimization.AbstractOptimizationCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarState;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinClassesMetaData;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.api.support.membermodification.MemberMatcher;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * PowerMock can only intercept static methods of classes listed in PrepareForTest, because those
 * classes are loaded through its instrumenting class loader.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({PortalApplicationContext.class, Roastery.class, ContextHelper.class, HibernateApi.class})
public class RailAutoStowDataProviderMockSaTestSuite extends TestCase {

	// Nice mock that the mocked solver hands out; its staged mode, track-name and visit-key
	// answers decide what each build call sees.
	private RailAutoStowSolveContext _solveContext;
	private IProblemSolver _problemSolver;
	// Kept across calls to the prepare helpers: if one already exists, it is reset and reused
	// rather than replaced.
	private IRailAutoStowDataAccessor _autoStowDataAccessor;

	// Wraps the class in a PowerMockSuite so JUnit 3 runs its test methods under PowerMock's class
	// loader, where the static mocks take effect.
	public static TestSuite suite() throws Exception {
		return new PowerMockSuite(RailAutoStowDataProviderMockSaTestSuite.class.getSimpleName(), RailAutoStowDataProviderMockSaTestSuite.class);
	}

	@Test
	public void testBuildRasRailcarVisitList() throws Exception {
		prepareRailcarAndTrackListMocks();

		RailAutoStowDataProvider dataProvider = new RailAutoStowDataProvider();
		// The provider reaches _solveContext only through this solver, whose getSolveContext stub
		// returns it.
		dataProvider.setProblemSolver(_problemSolver);
		dataProvider.initialize();

		// Car mode uses the RAILCAR answers that follow the single UNKNOWN answer on the mode
		// stub.
		assertRailcarListForCarMode(dataProvider);

		// Empties the visit list left by the car-mode checks so the track-mode checks start from
		// nothing.
		dataProvider.getRasCarVisitList().clear();

		assertRailcarListForTrackMode(dataProvider);
	}

	@Test
	public void testBuildRasRailTrackList() throws Exception {
		prepareRailcarAndTrackListMocks();

		RailAutoStowDataProvider dataProvider = new RailAutoStowDataProvider();
		dataProvider.setProblemSolver(_problemSolver);
		dataProvider.initialize();

		// No visit list has been built yet, so the track order list is expected to stay empty.
		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		// Builds the visit list once; the track order builds that follow then consume the staged
		// accessor and track answers one call at a time.
		dataProvider.buildRasRailcarVisitList();

		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should be empty", dataProvider.getRasRailTrackOrderList().isEmpty());

		// The seventh track order build is expected to be the first to yield exactly one track
		// entry.
		dataProvider.buildRasRailTrackOrderList();
		assertTrue("Railcar visit list should not be empty", dataProvider.getRasRailTrackOrderList().size() == 1);
	}

	// Has no Test annotation; it relies on the JUnit 3 rule that public void methods named test*
	// are run.
	public void testRasBuildCachedCarDistance() throws Exception {
		AbstractBin yardModel = EasyMock.createMock(AbstractBin.class);
		EasyMock.expect(yardModel.getAbnGkey()).andReturn(1L).anyTimes();

		Yard mockYard = EasyMock.createMock(Yard.class);
		EasyMock.expect(mockYard.getYrdBinModel()).andReturn(yardModel).anyTimes();

		RailcarDetails railcarDetails = EasyMock.createMock(RailcarDetails.class);
		// Length is 0.0 on the first call and 2.0 afterwards, so the two build calls below see
		// different railcar lengths.
		EasyMock.expect(railcarDetails.getRcdLengthCm()).andReturn(0.0).times(1).andReturn(2.0).anyTimes();
		EasyMock.expect(railcarDetails.getRcdMax20sPerPlatform()).andReturn(2L).anyTimes();

		Set platforms = new HashSet();

		RailcarPlatform rcarPlatform = EasyMock.createMock(RailcarPlatform.class);
		platforms.add(rcarPlatform);

		Railcar railcar = EasyMock.createMock(Railcar.class);
		EasyMock.expect(railcar.getRcarId()).andReturn("CAR1").anyTimes();
		EasyMock.expect(railcar.getRcarRailcarDetails()).andReturn(railcarDetails).anyTimes();
		EasyMock.expect(railcar.getRcarPlatforms()).andReturn(platforms).anyTimes();

		RailTrack railTrack = EasyMock.createMock(RailTrack.class);
		EasyMock.expect(railTrack.getTrackName()).andReturn("T1").anyTimes();

		final RailcarVisit railcarVisit = new RailcarVisit();
		// The x coordinate of 10 is the value the second buildCachedCarDistance call is expected
		// to cache as the distance.
		railcarVisit.updateRcarvRailTrackXCoord(10L);
		railcarVisit.updateRcarvRailcar(railcar);

		// The provider's thread yard lookup returns mockYard, whose bin model has key 1.
		PowerMock.mockStatic(ContextHelper.class);
		EasyMock.expect(ContextHelper.getThreadYard()).andReturn(mockYard).anyTimes();
		PowerMock.replay(ContextHelper.class);

		IYardInventoryFinder inventoryFinder = EasyMock.createMock(IYardInventoryFinder.class);
		HibernateApi hibernateApiMock = EasyMock.createMock(HibernateApi.class);
		// Roastery supplies the inventory finder bean and the same HibernateApi mock that
		// HibernateApi.getInstance returns below.
		PowerMock.mockStatic(Roastery.class);
		EasyMock.expect(Roastery.getBean("yardInventoryFinder")).andReturn(inventoryFinder).anyTimes();
		EasyMock.expect(Roastery.getHibernateApi()).andReturn(hibernateApiMock).anyTimes();
		PowerMock.replay(Roastery.class);

		PowerMock.mockStatic(HibernateApi.class);
		EasyMock.expect(HibernateApi.getInstance()).andReturn(hibernateApiMock).anyTimes();

		PowerMock.replay(HibernateApi.class);

		// Three query answers in order: no rows, one track named T1, then the same visit twice;
		// they are consumed across both build calls.
		EasyMock.expect(hibernateApiMock.findEntitiesByDomainQuery(EasyMock.<DomainQuery>anyObject())).andReturn(Collections.emptyList()).times(1)
				.andReturn(Arrays.asList((Object) railTrack)).times(1)
				.andReturn(Arrays.asList((Object) railcarVisit, railcarVisit)).times(1);

		EasyMock.replay(yardModel, mockYard, railTrack, railcarDetails, railcar, hibernateApiMock);

		RailAutoStowDataProvider dataProvider = new RailAutoStowDataProvider();
		dataProvider.buildCachedCarDistance();
		// With the first answers in play, the cached distance is expected to stay at 0.
		assertTrue("Railcar distance should be zero", railcarVisit.getRasCachedCarDistanceInCm().longValue() == 0L);

		dataProvider.buildCachedCarDistance();
		// The second call is expected to cache 10, the x coordinate set on the visit above.
		assertTrue("Railcar distance should be 10", railcarVisit.getRasCachedCarDistanceInCm().longValue() == 10L);
	}

	// Uses real RailTrack objects so the cached length written by the provider can be read back
	// afterwards.
	public void testRasTrackLengthOccupied() {
		RailTrack railTrack1 = new RailTrack();
		railTrack1.updateName("T1");

		RailTrack railTrack2 = new RailTrack();
		railTrack2.updateName("T2");

		RailcarDetails railcarDetails = EasyMock.createMock(RailcarDetails.class);
		EasyMock.expect(railcarDetails.getRcdLengthCm()).andReturn(0.0).times(1).andReturn(2.0).anyTimes();
		// One 20 per platform on the first call and two on the second, each answered once.
		EasyMock.expect(railcarDetails.getRcdMax20sPerPlatform()).andReturn(1L).times(1).andReturn(2L).times(1);

		Set platforms = new HashSet();

		RailcarPlatform rcarPlatform = EasyMock.createMock(RailcarPlatform.class);
		platforms.add(rcarPlatform);

		Railcar railcar = EasyMock.createMock(Railcar.class);
		EasyMock.expect(railcar.getRcarId()).andReturn("CAR1").anyTimes();
		EasyMock.expect(railcar.getRcarRailcarDetails()).andReturn(railcarDetails).anyTimes();
		EasyMock.expect(railcar.getRcarPlatforms()).andReturn(platforms).anyTimes();

		RailcarVisit railcarVisit = EasyMock.createMock(RailcarVisit.class);
		// T1 once and then T2, so the first build matches the visit to the first track and the
		// second build matches it to the second.
		EasyMock.expect(railcarVisit.getRcarvTrack()).andReturn("T1").times(1).andReturn("T2").anyTimes();
		EasyMock.expect(railcarVisit.getRcarvRailcar()).andReturn(railcar).anyTimes();
		// Distance 5 for the first two calls and 10 for the next two.
		EasyMock.expect(railcarVisit.getRasCachedCarDistanceInCm()).andReturn(5L).times(2).andReturn(10L).times(2);

		EasyMock.replay(railcarVisit, railcarDetails, railcar);

		RailAutoStowDataProvider dataProvider = new RailAutoStowDataProvider();
		// The order list is a map from track to a value; both tracks start at 0.
		dataProvider.getRasRailTrackOrderList().put(railTrack1, 0L);
		dataProvider.getRasRailTrackOrderList().put(railTrack2, 0L);
		dataProvider.getRasCarVisitList().addAll(Arrays.asList(railcarVisit));
		dataProvider.buildRasTrackLengthOccupied();
		// After the first build, T1 is expected to hold 11.1 as its cached occupied length.
		assertTrue("Wrong track length occupied value ", railTrack1.getRasCachedTrackLength() == 11.1);

		dataProvider.buildRasTrackLengthOccupied();
		// After the second build, with the later answers in play, T2 is expected to hold 10.02.
		assertTrue("Wrong track length occupied value ", railTrack2.getRasCachedTrackLength() == 10.02);
	}

	// Nine car-mode builds: the first seven are expected to yield nothing as each consumes more of
	// the rejecting answers, and the last two yield one visit each.
	private static void assertRailcarListForCarMode(@NotNull RailAutoStowDataProvider inDataProvider) {
		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should not be empty", inDataProvider.getRasCarVisitList().size() == 1);

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should not be empty", inDataProvider.getRasCarVisitList().size() == 1);
	}

	// Three track-mode builds: the first two are expected to yield nothing and the third yields
	// one visit.
	private static void assertRailcarListForTrackMode(RailAutoStowDataProvider inDataProvider) {
		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should be empty", inDataProvider.getRasCarVisitList().isEmpty());

		inDataProvider.buildRasRailcarVisitList();
		assertTrue("Railcar visit list should not be empty", inDataProvider.getRasCarVisitList().size() == 1);
	}

	private void prepareRailcarAndTrackListMocks() throws Exception {
		// A nice mock returns default values for calls that have no expectation, so the provider
		// can call unrelated getters on the context.
		_solveContext = EasyMock.createNiceMock(RailAutoStowSolveContext.class);
		// The mode sequence is UNKNOWN once, then RAILCAR seven times, then TRACK six times, to
		// cover the car-mode and track-mode checks.
		EasyMock.expect(_solveContext.getRailAutoStowMode()).andReturn(RailAutoStowModeEnum.UNKNOWN).times(1)
				.andReturn(RailAutoStowModeEnum.RAILCAR).times(7)
				.andReturn(RailAutoStowModeEnum.TRACK).times(6);

		EasyMock.expect(_solveContext.getTrainVisitGKey()).andReturn(1L).anyTimes();

		EasyMock.expect(_solveContext.getRasContainerGKeys()).andReturn(Arrays.asList(1L, 2L, 3L, 4L)).anyTimes();
		// Track names and visit keys are empty on the first call and four entries afterwards, so
		// an empty request is checked before the others.
		EasyMock.expect(_solveContext.getRasRailTrackList()).andReturn(Collections.emptyList()).times(1)
				.andReturn(Arrays.asList("T1", "T2", "T3", "T4")).anyTimes();
		EasyMock.expect(_solveContext.getRasRailcarVisitGKeys()).andReturn(Collections.emptyList()).
				times(1).andReturn(Arrays.asList(1L, 2L, 3L, 4L)).anyTimes();

		RailcarState railcarState = EasyMock.createMock(RailcarState.class);
		// The first visit checked is reported as damaged and every later one as sound.
		EasyMock.expect(railcarState.getRcarsttIsDamaged()).andReturn(Boolean.TRUE).times(1).andReturn(Boolean.FALSE).anyTimes();

		RailTrack railTrack = EasyMock.createMock(RailTrack.class);
		// The bin name is "C" once and then "TRK", one more rejecting answer before a valid track.
		EasyMock.expect(railTrack.getAbnName()).andReturn("C").times(1).andReturn("TRK").anyTimes();
		EasyMock.expect(railTrack.getTrackName()).andReturn("T1").anyTimes();

		LocPosition railcarLoc = EasyMock.createMock(LocPosition.class);
		// The first position has no bin and later ones resolve to the mocked track.
		EasyMock.expect(railcarLoc.getPosBin()).andReturn(null).times(1).andReturn(railTrack).anyTimes();

		ConfigurableListableBeanFactory beanFactory = EasyMock.createMock(ConfigurableListableBeanFactory.class);

		BinClassesMetaData binClass = EasyMock.createMock(BinClassesMetaData.class);
		// Only the listed static methods are mocked; the rest of Roastery keeps its real
		// behaviour.
		PowerMock.mockStaticPartial(Roastery.class, "getBeanFactory", "initialize", "getBean");
		Method[] methods = MemberMatcher.methods(Roastery.class, "initialize");
		// asStub makes the private static initialize do nothing for any number of calls.
		PowerMock.expectPrivate(Roastery.class, methods[0]).asStub();
		Roastery mockBuilder = EasyMock.createMockBuilder(Roastery.class)
				.addMockedMethod("getBeanFactory")
				.addMockedMethod("getBean", String.class).createMock();
		EasyMock.expect(Roastery.getBeanFactory()).andReturn(beanFactory).anyTimes();
		// Any bean name returns binClass, so every bean lookup through Roastery gets the bin
		// metadata mock.
		EasyMock.expect(Roastery.getBean(EasyMock.anyString())).andReturn(binClass).anyTimes();
		EasyMock.expectLastCall();
		// The first type check says the bin is not a RailTrack and later ones say it is.
		EasyMock.expect(binClass.isBinAnInstanceOf(railTrack, RailTrack.class)).andReturn(Boolean.FALSE).times(1).andReturn(Boolean.TRUE).anyTimes();

		Railcar railcar = EasyMock.createMock(Railcar.class);

		RailcarVisit railcarVisit = EasyMock.createMock(RailcarVisit.class);
		EasyMock.expect(railcarVisit.getRcarvRailcar()).andReturn(railcar).anyTimes();
		EasyMock.expect(railcarVisit.getRcarvRailcarState()).andReturn(railcarState).anyTimes();
		EasyMock.expect(railcarVisit.getRcarvPosition()).andReturn(railcarLoc).anyTimes();

		// reset puts a reused accessor back into record state, so the expectations below replace
		// those from an earlier setup.
		if (_autoStowDataAccessor != null) {
			EasyMock.reset(_autoStowDataAccessor);
		}

		// Must follow the Roastery expectations, because PowerMock.replayAll inside replays that
		// static mock. It also creates the accessor when missing, so the accessor expectations
		// come after this call.
		prepareDataSolverMocks();

		// Visit lookup, track-visit lookup and track-name lookup each give a null or empty answer
		// four times before the valid one.
		EasyMock.expect(_autoStowDataAccessor.getRailCarVisit(EasyMock.anyLong())).andReturn(null).times(4).andReturn(railcarVisit).anyTimes();
		EasyMock.expect(_autoStowDataAccessor.getRailCarVisitsOnTrack(EasyMock.anyString(), EasyMock.anyLong())).andReturn(Collections.emptyList()).times(4)
				.andReturn(Arrays.asList(railcarVisit)).anyTimes();

		// Unlike the other two accessor stubs, the track lookup is limited to four valid answers.
		EasyMock.expect(_autoStowDataAccessor.getRailTrackForTrackName(EasyMock.anyString())).andReturn(null).times(4).andReturn(railTrack).times(4);

		// Replays the solve context, accessor and per-visit mocks together once all their staged
		// answers are recorded.
		EasyMock.replay(_solveContext, _autoStowDataAccessor, railcarState, railcarLoc, railcarVisit, binClass, railTrack);
	}

	// Needs _solveContext set first, since the solver stub returns whatever the field holds at
	// this point.
	private void prepareDataSolverMocks() {
		_problemSolver = EasyMock.createMock(IProblemSolver.class);
		EasyMock.expect(_problemSolver.getSolveContext()).andReturn(_solveContext).anyTimes();

		// Nice mock, so callback methods other than getProblemSolver return defaults.
		AbstractOptimizationCallback callback = EasyMock.createNiceMock(AbstractOptimizationCallback.class);
		EasyMock.expect(callback.getProblemSolver()).andReturn(_problemSolver).anyTimes();

		IRailAutoStowDataAccessorProvider dataAccessorProvider = EasyMock.createMock(IRailAutoStowDataAccessorProvider.class);
		// The provider's lookup of the accessor provider bean by name resolves to the mock below,
		// which hands out _autoStowDataAccessor.
		PowerMock.mockStatic(PortalApplicationContext.class);
		EasyMock.expect(PortalApplicationContext.getBean("railAutoStowDataAccessorProvider")).andReturn(dataAccessorProvider).anyTimes();
		EasyMock.expectLastCall();

		// Reuses an existing accessor so the caller's reset-and-record sequence applies to the
		// same object.
		if (_autoStowDataAccessor == null) {
			_autoStowDataAccessor = EasyMock.createMock(IRailAutoStowDataAccessor.class);
		}

		EasyMock.expect(dataAccessorProvider.getRasDataAccessor()).andReturn(_autoStowDataAccessor).anyTimes();

		// The accessor is left out of both replays so the caller can still add expectations to it;
		// replayAll covers the static PortalApplicationContext mock.
		EasyMock.replay(_problemSolver, callback, dataAccessorProvider);
		PowerMock.replayAll();
	}

	// Builds a unit value object for a yard position and, as a side effect, replaces
	// _autoStowDataAccessor with a mock of inClass.
	private ValueObject createMockVO(@NotNull EquipBasicLengthEnum inEquipBasicLength, @NotNull String inSectionFactor,
									 @NotNull Double inWeight, @NotNull Class inClass) {
		// The single bin key shared by the value object's position and every accessor lookup
		// below, so the unit resolves to the mocked stack, section and block.
		Long binGKey = 10L;

		HibernateApi hibernateApiMock = EasyMock.createMock(HibernateApi.class);
		PowerMock.mockStatic(HibernateApi.class);
		EasyMock.expect(HibernateApi.getInstance()).andReturn(hibernateApiMock).anyTimes();
		PowerMock.replay(HibernateApi.class);

		RoutingPoint routingPoint = EasyMock.createMock(RoutingPoint.class);
		// POD 1 on the value object matches both this hydrate stub and the load stub below, so the
		// port of discharge resolves to the routing point "POD1".
		EasyMock.expect(routingPoint.hydrate(1L)).andStubReturn(routingPoint);
		EasyMock.expect(routingPoint.getPointId()).andStubReturn("POD1");
		EasyMock.expect(routingPoint.getPointUnLoc()).andStubReturn(null);
		// The load stub is what connects the value object's POD key of 1 to the mocked routing
		// point.
		EasyMock.expect(hibernateApiMock.load(RoutingPoint.class, 1L)).andReturn(routingPoint).anyTimes();

		ValueObject vao = EasyMock.createMock(ValueObject.class);
		// Stub answers are not counted by verify, so the provider may read each field any number
		// of times.
		EasyMock.expect(vao.getFieldLong(UnitField.UFV_GKEY)).andStubReturn(1L);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_POD)).andStubReturn(1L);
		EasyMock.expect(vao.getFieldLong(UnitField.UFV_POS_BIN)).andStubReturn((binGKey));
		EasyMock.expect(vao.getFieldLong(UnitField.UFV_POS_TIER)).andStubReturn(1L);
		EasyMock.expect(vao.getFieldDouble(UnitField.UFV_GOODS_AND_CTR_WT_KG)).andStubReturn(inWeight);
		EasyMock.expect(vao.getFieldString(UnitField.UFV_INTENDED_OB_CVD_SERVICE_ID)).andStubReturn("SRV1");
		EasyMock.expect(vao.getFieldString(UnitField.UFV_UNIT_ID)).andStubReturn("UNIT_ID");
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_REQUIRES_POWER)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_PRIMARY_EQ_IS_OPEN)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_IS_SPARCS_STOPPED)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_UNIT_STOP_RAIL)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_IS_R_A_S_PRIORITY)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_IS_HAZARDS)).andStubReturn(Boolean.FALSE);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_IS_OOG)).andStubReturn(Boolean.FALSE);
		// Length, section factor and weight vary per call; the remaining fields are fixed values.
		EasyMock.expect(vao.getFieldString(InventoryField.UFV_SECTION_FACTOR)).andStubReturn(inSectionFactor);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH)).andStubReturn(inEquipBasicLength);
		EasyMock.expect(vao.getFieldLong(UnitField.UFV_PRIMARY_EQ_HEIGHT_MM)).andStubReturn(2000L);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_POS_LOC_TYPE)).andStubReturn(LocTypeEnum.YARD);
		EasyMock.expect(vao.getFieldValue(InventoryBizMetafield.UFV_DWELL_DAYS)).andStubReturn(1L);
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_HEIGHT)).andStubReturn(EquipNominalHeightEnum.NOM21);
		EasyMock.expect(vao.getFieldValue(UnitField.UNIT_EQ_ISO_GROUP)).andStubReturn(EquipIsoGroupEnum.AS);

		IRailAutoStowDataAccessorProvider rasDataProvider = EasyMock.createMock(IRailAutoStowDataAccessorProvider.class);
		PowerMock.mockStatic(PortalApplicationContext.class);
		EasyMock.expect(PortalApplicationContext.getBean("railAutoStowDataAccessorProvider")).andReturn(rasDataProvider).anyTimes();

		// inClass must be the accessor interface or a type assignable to it, or this cast fails.
		_autoStowDataAccessor = (IRailAutoStowDataAccessor) EasyMock.createMock(inClass);

		EasyMock.expect(rasDataProvider.getRasDataAccessor()).andReturn(_autoStowDataAccessor).anyTimes();

		// Row 1, column 1 for the bin at key 10.
		Tuple<Integer, Integer> rowCol = Tuple.create(1, 1);
		EasyMock.expect(_autoStowDataAccessor.getStackRowColumn(binGKey)).andReturn(rowCol).anyTimes();

		YardStack mockStack = EasyMock.createMock(YardStack.class);
		EasyMock.expect(mockStack.getAbnName()).andReturn("STACK").anyTimes();
		EasyMock.expect(_autoStowDataAccessor.getYardStack(binGKey)).andReturn(mockStack).anyTimes();

		YardSection mockSection = EasyMock.createMock(YardSection.class);
		EasyMock.expect(mockSection.getAbnName()).andReturn("SECTION").anyTimes();
		EasyMock.expect(_autoStowDataAccessor.getYardSection(binGKey)).andReturn(mockSection).anyTimes();

		StackBlock mockBlock = EasyMock.createMock(StackBlock.class);
		// The block type is fixed to ASC for every unit built here.
		EasyMock.expect(mockBlock.getAyblkBlockType()).andReturn(YardBlockTypeEnum.ASC).anyTimes();
		EasyMock.expect(_autoStowDataAccessor.getStackBlock(binGKey)).andReturn(mockBlock).anyTimes();

		// The stack is never reported as temporarily blocked.
		EasyMock.expect(_autoStowDataAccessor.isTempBlockedStack(binGKey)).andReturn(false).anyTimes();

		// The gkey is readable both as a long and as a plain value, both returning 1.
		EasyMock.expect(vao.getFieldValue(UnitField.UFV_GKEY)).andReturn(1L).anyTimes();

		EasyMock.replay(hibernateApiMock, routingPoint, vao, rasDataProvider, mockSection, mockBlock);
		// replayAll replays the static HibernateApi and PortalApplicationContext mocks recorded in
		// this helper.
		PowerMock.replayAll();

		return vao;
	}
}
