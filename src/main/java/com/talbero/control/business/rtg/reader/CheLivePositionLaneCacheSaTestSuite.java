/*
 * Builds cranes in a lane through RtgModelBuilder, writes them, then runs a cache subclass whose
 * service call returns canned JSON made by generateRestServiceResponse, so updateCheListFromCache
 * parses and filters real data without any HTTP call. The mocked coordinate provider accepts every
 * bin, so every che in the response enters the cache map. assertChePositions then checks each
 * crane's slot: the cached nearest bin when the cache holds that crane, otherwise the crane's
 * stored last known position. Expected slots are listed in the same order as the builder's crane
 * list.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.portal.CheLastLocation;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.yard.business.CheLastLocationResponse;
import com.talbero.yard.business.layout.IBinCoordinateProvider;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CheLivePositionLaneCacheSaTestSuite extends BaseN4Test implements RtgMixin {

	private static final Logger LOGGER = Logger.getLogger(CheLivePositionLaneCacheSaTestSuite.class);

	/**
	 * Pairs the i-th gkey with the i-th bin, so inNearestBins needs at least as many entries as
	 * inCheGKeys. Only gkey and nearest bin are set; the bin gkey stays unset, which works only
	 * because the mock accepts any bin. It serializes with the class's own Gson, so field naming
	 * matches what queryCheBinPositions parses.
	 */
	private static String generateRestServiceResponse(List<Long> inCheGKeys, String... inNearestBins) {
		CheLastLocationResponse response = new CheLastLocationResponse();
		for (int i = 0; i < inCheGKeys.size(); i++) {
			CheLastLocation cheLastLocation = new CheLastLocation();
			cheLastLocation.setCheGkey(inCheGKeys.get(i));
			cheLastLocation.setNearestBin(inNearestBins[i]);
			response.getContent().add(cheLastLocation);
		}
		return CheLivePositionLaneCache.getGson().toJson(response);
	}

	@Test
	public void testEmptyCache(){
		RtgModelBuilder builder = createCranesLaneA();
		List<Long> cheGKeys = builder.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		// An empty list with no bins gives an empty content list and an empty cache map, so every
		// crane falls back to its database position from createCranesLaneA.
		String restServiceResponse = generateRestServiceResponse(Collections.emptyList());
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builder, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeys, "A1001A", "A1009A", "A2001A");
	}

	@Test
	public void testOneRtgInCache1(){
		RtgModelBuilder builder = createCranesLaneA();
		List<Long> cheGKeys = builder.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		// Only crane 0 is cached, so only the first expected slot changes to A1015A and the other
		// two keep their database positions.
		String restServiceResponse = generateRestServiceResponse(Collections.singletonList(cheGKeys.get(0)), "A1015A");
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builder, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeys, "A1015A", "A1009A", "A2001A");
	}

	@Test
	public void testOneRtgInCache2(){
		RtgModelBuilder builder = createCranesLaneA();
		List<Long> cheGKeys = builder.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		String restServiceResponse = generateRestServiceResponse(Collections.singletonList(cheGKeys.get(1)), "A1021A");
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builder, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeys, "A1001A", "A1021A", "A2001A");
	}

	@Test
	public void testTwoRtgsInCache(){
		RtgModelBuilder builder = createCranesLaneA();
		List<Long> cheGKeys = builder.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		// Cranes 0 and 2 are cached; crane 1 is absent, so it keeps A1009A.
		String restServiceResponse = generateRestServiceResponse(Arrays.asList(cheGKeys.get(0), cheGKeys.get(2)), "A1011A", "A1021A");
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builder, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeys, "A1011A", "A1009A", "A1021A");
	}

	@Test
	public void testThreeRtgsInCache(){
		RtgModelBuilder builder = createCranesLaneA();
		List<Long> cheGKeys = builder.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		// Keys are sent in reverse order, which does not matter because the cache map is keyed by
		// gkey: crane 0 gets the third bin, A1051A.
		String restServiceResponse = generateRestServiceResponse(Arrays.asList(cheGKeys.get(2), cheGKeys.get(1), cheGKeys.get(0)), "A1031A", "A1041A", "A1051A");
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builder, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeys, "A1051A", "A1041A", "A1031A");
	}

	@Test
	public void testSeveralRtgsInCache(){
		RtgModelBuilder builderA = createCranesLaneA();
		RtgModelBuilder builderB = createCranesLaneB();
		List<Long> cheGKeysLaneA = builderA.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		List<Long> cheGKeysLaneB = builderB.getCranes().stream().map(c -> c.getCheGkey()).collect(Collectors.toList());
		// The lane B cranes also pass the always-true bin filter, so updateCheListFromCache finds
		// them missing from the lane A list, logs an error and loads them by gkey. Only lane A
		// keys are asserted; crane 0 of lane A is absent from the response and keeps A1001A.
		String restServiceResponse = generateRestServiceResponse(Arrays.asList(cheGKeysLaneA.get(1), cheGKeysLaneA.get(2), cheGKeysLaneB.get(0), cheGKeysLaneB.get(1)),
				                                                 "A1031A", "A1041A", "A2051A", "A2061A");
		CheLivePositionLaneCache cheLivePositionCacheHelper = runChePositionHelper(builderA, restServiceResponse);
		assertChePositions(cheLivePositionCacheHelper, cheGKeysLaneA, "A1001A", "A1031A", "A1041A");
	}

	/**
	 * getCheLocPosition returns null for a crane with no cached entry, which triggers the fallback
	 * to the entity's last known position. Entity lookups run inside a session.
	 */
	private void assertChePositions(CheLivePositionLaneCache inCheLivePositionCacheHelper, List<Long> inCheGKeys, String... inExpectedPositions) {
		session().openAndRun(() -> {
			for (int i=0; i < inCheGKeys.size(); i++) {
				Long cheGkey = inCheGKeys.get(i);
				LocPosition cheLocPosition = inCheLivePositionCacheHelper.getCheLocPosition(cheGkey);
				if (cheLocPosition == null) {
					Che che = (Che) getEntity(Che.class, cheGkey);
					cheLocPosition = che.getCheLastKnownLocPos();
				}
				Assert.assertNotNull(cheLocPosition);
				Assert.assertEquals(inExpectedPositions[i], cheLocPosition.getPosSlot());
			}
		});
	}

	private CheLivePositionLaneCache runChePositionHelper(RtgModelBuilder inBuilder, String inRestServiceResponse) {
		// anyTimes lets the mock accept zero calls as well, which the empty-cache test needs for
		// verify to pass.
		IBinCoordinateProvider coordProvider = EasyMock.createMock(IBinCoordinateProvider.class);
		EasyMock.expect(coordProvider.containsBin(EasyMock.anyObject())).andReturn(true).anyTimes();
		EasyMock.replay(coordProvider);
		// Empty service parameters suffice because the overridden call ignores the address built
		// from them.
		CheLivePositionLaneCache cheLivePositionCacheHelper = new TestCheLivePositionLaneCache(inBuilder.getLaneName(), coordProvider, inRestServiceResponse);
		session().openAndRun(() -> {
			// Runs in a session because the che entities are loaded here and
			// updateCheListFromCache may load more through HibernateApi.
			List<Serializable> blockGKeys = inBuilder.getAllBlocks().stream().map(b -> b.getBlockGkey()).collect(Collectors.toList());
			List<Che> ches = inBuilder.getCranes().stream().map(c -> (Che) getEntity(Che.class, c.getCheGkey())).collect(Collectors.toList());
			cheLivePositionCacheHelper.updateCheListFromCache(blockGKeys, ches);
		});
		EasyMock.verify(coordProvider);
		return cheLivePositionCacheHelper;
	}

	/**
	 * Creates three cranes whose creation order matches the index the tests use to pick gkeys and
	 * expected slots.
	 */
	private RtgModelBuilder createCranesLaneA() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));
		harness().writeModel(builder);
		return builder;
	}

	/**
	 * Used only to supply out-of-lane cranes for the cache response.
	 */
	private RtgModelBuilder createCranesLaneB() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("BB", 1, 1));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("BB", 4, 1));
		harness().writeModel(builder);
		return builder;
	}

	/**
	 * Replaces only the HTTP call; parsing, bin filtering and map building in the parent still
	 * run.
	 */
	protected static class TestCheLivePositionLaneCache extends CheLivePositionLaneCache {

		private final String _chePositionsResponse;

		TestCheLivePositionLaneCache(String inLaneName, IBinCoordinateProvider inCoordProvider, String inChePositionsResponse) {
			super(inLaneName, inCoordProvider, new HashMap<>());
			_chePositionsResponse = inChePositionsResponse;
		}

		@Override
		protected String callCheBinPositionsService(String inServiceAddress, String inMethodName, CheKindEnum inCheKindEnum) {
			return _chePositionsResponse;
		}
	}
}
