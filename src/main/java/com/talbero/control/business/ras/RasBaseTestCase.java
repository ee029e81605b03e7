/*
 * Base fixture for rail auto stow tests: it builds yard, train, railcar and unit data, runs the
 * rail auto stow solver, and checks the rail load work instructions it leaves on each unit
 * facility visit. setUp loads solver penalties from XML into shared parameters, saves and
 * overrides rail settings, and purges leftovers from earlier runs; tearDown purges again and
 * restores the saved rail version. Scenario data usually comes from the RgcSchedulerTestData in
 * _data, whose gkeys initRasData copies into the fields that the solver and verify helpers read.
 * Most helpers open their own session through sessionForYard1111, while the static helpers and
 * createPlanToRailCar expect the caller to already have one.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoRailManager;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.util.XmlUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.ras.autostow.IRailAutoStowParamsProvider;
import com.talbero.control.business.ras.autostow.RailAutoStowCarPositionValidator;
import com.talbero.control.business.ras.autostow.RailAutoStowDecker;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.RailConfig;
import com.talbero.rail.RailField;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates basic data for testing RAS including TOS test data, track plan for RAS and an outbound train for RAS.
 *
 */
public class RasBaseTestCase extends BaseControlTestCase {

	/**
	 * Only passes the test name to BaseControlTestCase; all data setup happens in setUp and the
	 * init helpers.
	 */
	public RasBaseTestCase(String inName) {
		super(inName);
	}

	/**
	 * Reads every penalty element of DEFAULT_RAS_DECKING_PENALTIES_XML into a code-to-value map
	 * and stores it as shared parameters under the strategy ID and name taken from the root
	 * element's attributes. With inSetDefaultValues true the XML values are kept; with false,
	 * every value that is not exactly "Y" or "N" becomes "0", so a penalty of "5" is stored as "0"
	 * while a flag of "Y" stays "Y".
	 */
	public void setupRasPenaltiesForTable(boolean inSetDefaultValues) {

		// fill-up the penalties from the decking penalties document
		Map<String, String> penaltyMap = new HashMap<>();

		// A missing or unparsable file fails the assert below with the path in the message, before
		// any shared parameter is touched.
		Document deckingDataDocument = XmlUtil.load(DEFAULT_RAS_DECKING_PENALTIES_XML);

		assertNotNull("Could not load the ras decking penalties document " + DEFAULT_RAS_DECKING_PENALTIES_XML, deckingDataDocument);
		Element rootElm = deckingDataDocument.getRootElement();
		assertNotNull(rootElm);
		Element penaltyList = rootElm.getChild(RAS_PENALTY_LIST);
		assertNotNull(penaltyList);
		List<Element> penalties = penaltyList.getChildren(RAS_PENALTY);
		for (Element penalty : penalties) {
			String code = penalty.getAttributeValue(RAS_PENALTY_CODE);
			String value = penalty.getAttributeValue(RAS_PENALTY_VALUE);
			if (inSetDefaultValues) {
				penaltyMap.put(code, value);
			} else {
				// The match is exact and case-sensitive, so "y" or "Yes" counts as a number and is
				// zeroed.
				boolean yorn = ("Y".equals(value) || "N".equals(value));
				// Y/N penalties keep their values, all others are set to zero
				String zeroIfNotYorN = yorn ? value : "0";
				penaltyMap.put(code, zeroIfNotYorN);
			}
		}

		// The map is fully built outside the session, and only the write happens inside it;
		// throwIfError turns a failed write into a test failure.
		sessionForYard1111().invokeRunnable(
				() -> ArgoTestUtil.createOrUpdateSharedParameters(rootElm.getAttributeValue(RAS_STRATEGY_ID),
						penaltyMap, rootElm.getAttributeValue(RAS_STRATEGY_NAME)))
				.throwIfError();
	}

	/**
	 * Puts an existing railcar on an existing train visit at a track spot named
	 * "<track>-<sequence>" and returns the new railcar visit gkey. Needs an open session because
	 * it loads both entities through HibernateApi directly.
	 */
	@NotNull
	public static Long addTestRailcarToTv(@NotNull Long inTvGkey, @NotNull Long inCarGkey, @NotNull String inTrackName, @NotNull Long inSequence) {
		TrainVisitDetails tvd = (TrainVisitDetails) HibernateApi.getInstance().get(TrainVisitDetails.class, inTvGkey);
		Railcar rcar = (Railcar) HibernateApi.getInstance().get(Railcar.class, inCarGkey);

		RailManager rm = (RailManager) Roastery.getBean("railManager");
		TrainVisitDetails ibTv = null;
		TrainVisitDetails obTv = null;
		Long ibSequence = 0L;
		Long obSequence = 0L;
		// The train direction decides which side of the railcar visit gets the sequence: inbound
		// gets it as inbound sequence with 0 outbound, outbound the reverse, and through gets it
		// on both sides with the same train visit as both. For inbound and sequence 3 the call
		// below gets ibTv=tvd, obTv=null, ibSequence=3, obSequence=0. Any other direction leaves
		// both train visits null and both sequences 0.
		if (TrainDirectionEnum.INBOUND.equals(tvd.getRvdtlsdDirection())) {
			ibSequence = inSequence;
			obSequence = 0L;
			ibTv = tvd;
		} else if (TrainDirectionEnum.OUTBOUND.equals(tvd.getRvdtlsdDirection())) {
			ibSequence = 0L;
			obSequence = inSequence;
			obTv = tvd;
		} else if (TrainDirectionEnum.THROUGH.equals(tvd.getRvdtlsdDirection())) {
			ibSequence = inSequence;
			obSequence = inSequence;
			obTv = tvd;
			ibTv = tvd;
		}
		// Every railcar added here is routed to the same OAK/USOAK point, matching RAS_POD and
		// RAS_UN_LOC_CODE.
		RoutingPoint rp = RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK");

		RailcarVisit rcv = rm.findOrCreateActiveRailcarVisit(ibTv, obTv, rcar, rp, null, ibSequence, obSequence);
		// The car length depends only on the sequence, so sequence 3 gives 1200 cm and sequence 7
		// gives 3200 cm.
		rcar.getRcarRailcarDetails().setRcdLengthCm(getTestRailcarLength(inSequence));

		assertNotNull(ContextHelper.getThreadYard());
		// Track T1 with sequence 3 yields spot "T1-3", turned into a yard rail track position in
		// the thread's yard.
		String trackSpot = inTrackName + "-" + inSequence;
		LocPosition trackSpotPosition = LocPosition.createYardRailTrackPosition(ContextHelper.getThreadYard(), trackSpot, true);
		rcv.updateRcarvPosition(trackSpotPosition);

		// Each car starts as NOTSPOTTED regardless of any earlier spotting status on a reused
		// visit.
		rcv.updateRcarvSpottingStatus(SpottingStatusEnum.NOTSPOTTED);
		// The gkey is read before the null assert, so a null visit would fail here with an
		// exception rather than the assert message.
		Long result = rcv.getRcarvGkey();
		assertNotNull("No visit created for rail car " + rcar.getRcarId(), rcv);
		return result;
	}


	/**
	 * Finds or creates railcar inRcarId of the test flat car type on the RASRR railroad, caps it
	 * at inMaxTier tiers and two 20s per platform, and gives it platforms labelled "1" to
	 * inMaxPlf. Needs an open session.
	 */
	@NotNull
	public static Railcar createTestRailCar(@NotNull String inRcarId, Long inMaxTier, int inMaxPlf) {
		Railroad railroad = Railroad.findOrCreateRailroad(RR_ID, RR_NAME);
		// The railroad is forced ACTIVE each time, so a railroad left in another state by an
		// earlier run is reused.
		railroad.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
		Railcar rcar = Railcar.findOrCreateRailcar(inRcarId, getTestRcartype(), railroad);
		RailcarDetails rcarDetails = rcar.getRcarRailcarDetails();

		rcarDetails.setRcdMaxTiersPerPlatform(inMaxTier);
		rcarDetails.setRcdMax20sPerPlatform(2L);

		Set rcarPlatforms = new HashSet<>();

		// Platforms are looked up by label first so that calling this twice for the same car
		// reuses them instead of creating duplicates; with inMaxPlf of 0 or less the loop is
		// skipped and the car gets an empty platform set.
		for (int i = 1; i <= inMaxPlf; i++) {
			String label = new Integer(i).toString();
			RailcarPlatform railcarPlatform = RailcarPlatform.findRailcarPlatform(label, rcar);
			if (railcarPlatform == null) {
				railcarPlatform = RailcarPlatform.createRailcarPlatform(rcar, new Long(i), label);
			}

			// Found and newly created platforms alike get the same fixed stacking flags.
			updateRailcarPlatformBooleans(railcarPlatform);

			rcarPlatforms.add(railcarPlatform);
		}
		assertNotNull(RailField.RCAR_PLATFORMS);
		// The whole platform set is replaced, so platforms numbered above inMaxPlf from an earlier
		// call are no longer in it.
		rcar.setFieldValue(RailField.RCAR_PLATFORMS, rcarPlatforms);
		return rcar;
	}

	/**
	 * Boundaries are inclusive: sequence 5 gives 1200 cm, 6 and 10 give 3200 cm, 11 gives 2000 cm.
	 * Zero or negative sequences fall in the first band.
	 */
	protected static Double getTestRailcarLength(Long inSeq) {
		// cars 1-5, 6-10 and the rest get lengths of 12, 32 and 20 meters
		Double rcarLength; // in cm
		if (inSeq <= 5L) {
			rcarLength = 1200.0;
		} else if (inSeq <= 10L) {
			rcarLength = 3200.0;
		} else {
			rcarLength = 2000.0;
		}
		return rcarLength;
	}

	/**
	 * Calls createFlatCarType on each request, so every railcar built by createTestRailCar uses
	 * the "STD" type with the same flags.
	 */
	protected static RailcarType getTestRcartype() {
		return RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Looks the unit up in the yard visits loaded into _data, so it only finds units that came
	 * from the scenario XML. An unknown ID gives a null yard visit, which fails on getUyvUfv
	 * before the assert.
	 */
	@NotNull
	protected UnitFacilityVisit getUfvForUnitId(@NotNull String inUnitId) {
		UnitYardVisit uyv = _data.getUnitYardVisits().get(inUnitId);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		assertNotNull(ufv);
		return ufv;
	}

	/**
	 * Shorthand for getUfvForUnitId, used where only the facility visit key is needed.
	 */
	@NotNull
	protected Long getGKeyForUnitId(@NotNull String inUnitId) {
		UnitFacilityVisit ufv = getUfvForUnitId(inUnitId);
		return ufv.getUfvGkey();
	}

	/**
	 * Builds the non-XML fixture: purges moves and history, then creates the RASTP track plan with
	 * tracks T1 to T6, the outbound train RAS_TRAN_OUT, the RASASC stacking block and the ASC01
	 * crane. The three gkeys are stored for later helpers. This run's result is not passed to
	 * throwIfError, so a failure here does not stop the test at this point.
	 */
	protected void setUpTestData() {
		sessionForYard1111().invokeRunnable(() -> {
			purgeMovesAndHistory();

			TrackPlan tp = ControlRailTestUtils.initializeTrackPlan(RAS_TRACK_PLAN, Arrays.asList("T1", "T2", "T3", "T4", "T5", "T6"));
			assertNotNull(tp);
			_trackPlanGkey = tp.getAbnGkey();

			TrainVisitDetails tvd = ControlRailTestUtils.findOrCreateTrainVisitDetails(RAS_RAIL_ROAD_ID, RAS_RAIL_ROAD_NAME, RAS_TRAIN_OUTBOUND, TrainDirectionEnum.OUTBOUND);
			assertNotNull(tvd);
			_obTvGkey = tvd.getPrimaryKey();

			StackBlock ascBlock = ControlTestUtils.initAscBlock(RAS_ASC_BLOCK);
			assertNotNull(ascBlock);
			_blockGkey = ascBlock.getAbnGkey();

			Che ascChe = ControlTestUtils.initAscChe("ASC01");
			// The crane zone covers rows 2 to 20 and columns 1 to 8 of the block, with 0 for the
			// last two range arguments.
			CheZone zone = ControlTestUtils.findOrCreateCheZone(ascChe, new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0));
			assertNotNull(zone);
		});
	}

	/**
	 * Loads layout, then moves, then copies the RAS keys; initRasData relies on the moves already
	 * being in _data.
	 */
	protected void initTestData(){
		sessionForYard1111().invokeRunnable(() -> {
			_data.initLayoutData();
			_data.initMoveData();
			initRasData();
		}).throwIfError();
	}

	/**
	 * Same as initTestData() but binds the RAS fields to the given train instead of
	 * RAS_TRAIN_OUTBOUND.
	 */
	protected void initTestData(@NotNull String inTrainId){
		sessionForYard1111().invokeRunnable(() -> {
			_data.initLayoutData();
			_data.initMoveData();
			initRasData(inTrainId);
		}).throwIfError();
	}

	/**
	 * Refreshes the shared fields from _data so that the solver and verify helpers work on the
	 * keys of the loaded scenario. It expects an open session and a train with this ID in _data;
	 * an unknown ID fails with a null pointer on the first line.
	 */
	protected void initRasData(@NotNull String inTrainId) {
		// Must be assigned before the routing loop, because updateUfvRoutingPoint hydrates the
		// train visit from _obTvGkey.
		_obTvGkey = _data.getTrainVisits().get(inTrainId).getPrimaryKey();
		_trackPlanGkey = _data.getTrackPlanGkey();
		_blockGkey = _data.getAscBlockGkey();
		_railCarVisitGKeys = _data.getRailcarVisitsGKeys();
		// These lists replace anything createUnitsInYard or createRailCars added earlier.
		_ufv20sGKeys = _data.get20FtUfvGKeys();
		_ufv40sGKeys = _data.get40FtUfvGKeys();

		List<Long> ufvGKeys = new ArrayList();
		ufvGKeys.addAll(_ufv20sGKeys);
		ufvGKeys.addAll(_ufv40sGKeys);

		// Points every 20 ft and 40 ft unit's POD at OAK/USOAK and its outbound carrier at the
		// chosen train, which gives the solver a consistent destination.
		for (Long gkey : ufvGKeys) {
			updateUfvRoutingPoint(gkey, RAS_POD, RAS_UN_LOC_CODE);
		}

		// Resets the stacking flags on all platforms of every scenario railcar, overriding
		// whatever the XML set.
		_railCarVisitGKeys.stream().forEach(entry -> {
			RailcarVisit rcv = RailcarVisit.hydrate(entry);
			Railcar rasRailcar = rcv.getRcarvRailcar();
			Set rcarPlatforms = rasRailcar.getRcarPlatforms();
			rcarPlatforms.stream().forEach(plt -> {
				updateRailcarPlatformBooleans((RailcarPlatform) plt);
			});
		});
	}

	/**
	 * Uses the default outbound train ID created by setUpTestData.
	 */
	protected void initRasData() {
		initRasData(RAS_TRAIN_OUTBOUND);
	}

	/**
	 * Creates each unit ID as an export on the outbound train in yard slots spaced 20 rows apart,
	 * and records its facility visit key in the 20 ft or 40 ft list. _obTvGkey must already be
	 * set.
	 */
	protected void createUnitsInYard(@NotNull List<String> inUnitList, @NotNull String inEqTypeId) {
		// Units get a yard time-in of one day from now
		Date currentDate = ArgoUtils.timeNow();
		// The time in is set one day ahead of the current time.
		Date yardInDate = DateUtils.addDays(currentDate, 1);

		sessionForYard1111().invokeRunnable(() -> {
			TrainVisitDetails trainVisit = TrainVisitDetails.hydrate(_obTvGkey);
			assertNotNull("Train visit should not be null ", trainVisit);
			Routing routing = new Routing();
			routing.setRtgDeclaredCv(trainVisit.getCvdCv());
			RoutingPoint pod1 = RoutingPoint.findOrCreateRoutingPoint(RAS_POD, RAS_UN_LOC_CODE);
			routing.setRtgPOD1(pod1);

			// Rows start at 31 and grow by 20, so the first three units go to "RA0031.1",
			// "RA0051.1" and "RA0071.1"; from row 111 the slot becomes "RA00111.1".
			Long posRow = 31L;
			for (String unitId : inUnitList) {
				try {
					// Any older unit with the same equipment ID is purged first, so repeated runs
					// do not find duplicates.
					InventoryTestUtils.purgeUnitsByEqId(unitId);
					ContextHelper.getThreadYard();
					String posSlot = "RA00" + posRow.toString() + ".1";
					posRow += 20L;
					UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, inEqTypeId, posSlot);
					assertNotNull(uyv);

					UnitFacilityVisit aUfv = uyv.getUyvUfv();
					assertNotNull(aUfv);

					LocPosition ufvPos;
					// Only the exact type "2200" is treated as 20 ft; every other type ID gets a
					// 40 ft position and goes into the 40 ft key list.
					if ("2200".equals(inEqTypeId)) {
						ufvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
								posSlot, null,
								EquipBasicLengthEnum.BASIC20, true);
						_ufv20sGKeys.add(aUfv.getUfvGkey());
					} else {
						ufvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
								posSlot, null,
								EquipBasicLengthEnum.BASIC40, true);
						_ufv40sGKeys.add(aUfv.getUfvGkey());
					}

					aUfv.updateLastKnownPosition(ufvPos, null);
					aUfv.setUfvObCv(trainVisit.getCvdCv().getCvGkey());
					// The outbound carrier is set both as a raw gkey and through updateObCv.
					aUfv.updateObCv(trainVisit.getCvdCv());
					//Update only pod1
					aUfv.setFieldValue(UnitField.UFV_POD, pod1);
					aUfv.setFieldValue(UnitField.UFV_SECTION_FACTOR, "RAS/SEC_FACTOR");
					Unit aUnit = aUfv.getUfvUnit();
					assertNotNull(aUnit);
					aUnit.setUnitRouting(routing);
					// The weight is the equipment type ID parsed as a number, so "2200" gives
					// 2200.0 kg and "4200" gives 4200.0 kg; a non-numeric type ID throws
					// NumberFormatException.
					aUnit.updateGoodsAndCtrWtKg(Double.valueOf(inEqTypeId));
					aUnit.updateLineOperator(LineOperator.findOrCreateLineOperator("RAS"));
					aUnit.updateCategory(UnitCategoryEnum.EXPORT);
					aUfv.updateUfvTimeIn(yardInDate);

				} catch (BizViolation inBizViolation) {
					// A BizViolation for one unit fails the test immediately, so later units in
					// the list are not created.
					failOnException("", inBizViolation);
				}
			}
		}).throwIfError();
	}

	/**
	 * Creates a one-platform, two-tier car for each ID, then puts each on the outbound train in
	 * iteration order with sequences 1, 2, 3 and so on. It returns the shared _railcarList, which
	 * grows with each call. The two steps use separate sessions, and neither result is passed to
	 * throwIfError.
	 */
	protected List<Railcar> createRailCars(Set<String> inRailCarList) {

		sessionForYard1111().invokeRunnable(() -> {
			for (String railcarId : inRailCarList) {
				Railcar rCar = createTestRailCar(railcarId, 2L, 1);
				_railcarList.add(rCar);
			}
		});

		// The second session finds the cars by ID only, so the railcars must already exist in the
		// database when this session starts.
		sessionForYard1111().invokeRunnable(() -> {
			Long seq = 1L;
			for (String railcarId : inRailCarList) {
				RailcarVisit railcarVisit = ControlRailTestUtils.findOrCreateRailcarVisit(_obTvGkey, railcarId, seq.longValue(), ControlRailTestUtils.RailCarTypeEnum.S2X20, RAS_TRACK_PLAN);
				_railCarVisitGKeys.add(railcarVisit.getRcarvGkey());
				seq++;
			}
		});
		return _railcarList;
	}

	/**
	 * Numbers the cars 1, 2, 3 in list order on the given track, so the second car lands at spot
	 * "<track>-2" and gets the 3200 cm or 1200 cm length that addTestRailcarToTv picks for that
	 * sequence.
	 */
	protected void assignRailCarsToTrack(String inTrackName, List<Serializable> inRailCarGkeys) {
		sessionForYard1111().invokeRunnable(() -> {
			Long seq = 1L;
			for (Serializable carGkey : inRailCarGkeys) {
				addTestRailcarToTv((Long) _obTvGkey, (Long) carGkey, inTrackName, seq);
				seq++;
			}

		});
	}

	/**
	 * Purges every unit the rail manager's query finds on board the visit, flushes so those
	 * deletes happen first, then purges the carrier visit named RAS_TRAIN_OUTBOUND in the thread's
	 * complex. Needs an open session.
	 */
	protected static void purgeTrainVisit(CarrierVisit inTv) {

		Serializable cvGkey = inTv.getCvGkey();
		ArgoRailManager argoRailManager = (ArgoRailManager) Roastery.getBean("argoRailManager");
		Junction junction = argoRailManager.getUnitsOnBoardTvQueryJunction(cvGkey);
		DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit").addDqPredicate(junction);
		List<UnitFacilityVisit> ufvs = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		for (UnitFacilityVisit ufv : ufvs) {
			RgcTestUtils.purgeUnitsById(ufv.getPrimaryEqId());

		}

		HibernateApi.getInstance().flush();
		ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadComplex().getPrimaryKey(), RAS_TRAIN_OUTBOUND);
	}

	/**
	 * Removes the RASTP track plan in its own session.
	 */
	protected void purgeTrackPlan() {
		sessionForYard1111().invokeRunnable(() -> {
			RgcTestUtils.purgeTrackPlan(RAS_TRACK_PLAN);
		}).throwIfError();
	}

	/**
	 * Purges the ASC01 and RGC1 machines, then the block whose gkey is in _blockGkey.
	 */
	protected void purgeYardTestData() {
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeChes("ASC01",
					"RGC1");

			RgcTestUtils.purgeSingleBlock(_blockGkey);

		}).throwIfError();
	}


	/**
	 * Deletes all work instructions, not only those from RAS.
	 */
	protected void purgeWis() {
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeAllWorkInstructions();
		}).throwIfError();
	}

	/**
	 * Each unit is purged by equipment ID inside one session; a failure for one ID aborts the rest
	 * through throwIfError.
	 */
	protected void purgeUnits(List<String> inUnitList) {
		sessionForYard1111().invokeRunnable(() -> {
			for (String unitId : inUnitList) {
				InventoryTestUtils.purgeUnitsByEqId(unitId);
			}
		}).throwIfError();
	}

	/**
	 * Each piece of equipment is purged by ID inside one session.
	 */
	protected void purgeEquipments(List<String> inEquipmentIds){
		sessionForYard1111().invokeRunnable(() -> {
			for (String id : inEquipmentIds) {
				InventoryTestUtils.purgeEquipment(id);
			}
		}).throwIfError();
	}

	/**
	 * Solves for all units in _data against the first train the map iterates; when more than one
	 * train is loaded, which one is used depends on that map's order.
	 */
	protected void runSolver() {
		Map.Entry<String, TrainVisitDetails> entry = (Map.Entry) _data.getTrainVisits().entrySet().iterator().next();
		TrainVisitDetails tvd = entry.getValue();
		runSolver(_data.getUfvGKeys(), tvd.getPrimaryKey());
	}

	/**
	 * Looks the train up by ID in _data and solves only for the given unit keys.
	 */
	protected void runSolverForTrainId(@NotNull List<Long> inUfvGKeys, @NotNull String inTrainId) {
		Serializable tvGkey = _data.getTrainVisits().get(inTrainId).getPrimaryKey();
		runSolver(inUfvGKeys, tvGkey);
	}

	/**
	 * Limits the solve to the 20 ft units of the scenario.
	 */
	protected void runSolverFor20sAndTrainId(@NotNull String inTrainId) {
		Serializable tvGkey = _data.getTrainVisits().get(inTrainId).getPrimaryKey();
		runSolver(_data.get20FtUfvGKeys(), tvGkey);
	}

	/**
	 * Builds the context runSolver() would use, so a test can change it before solving. The null,
	 * "RAILCAR" and false arguments match runSolver.
	 */
	protected RailAutoStowSolveContext getDefaultTestRailModeContext() {
		Map.Entry<String, TrainVisitDetails> entry = (Map.Entry) _data.getTrainVisits().entrySet().iterator().next();
		TrainVisitDetails tvd = entry.getValue();
		assertNotNull(tvd);
		return new RailAutoStowSolveContext(tvd.getPrimaryKey(), _data.getUfvGKeys(),
				_data.getRailcarVisitsGKeys(), null, "RAILCAR", false);
	}

	/**
	 * Runs the rail auto stow solver for the given context and returns its completion event.
	 */
	protected RailAutoStowSolveCompletionEvent runSolverWithDefaultConfigProvider(RailAutoStowSolveContext inSolveContext) {
		// The timeout is given in milliseconds: 900 s times 1000 is 900000 ms.
		ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
				ControlProblemTypeEnum.RAIL_AUTO_STOW.getId(), inSolveContext, RAS_SOLUTION_TIMEOUT_SECS * 1000);

		// A status other than SUCCESS fails with the solver's messages before the completion event
		// is inspected.
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + solveStatusEvent.getMessages());
		}

		assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
		assertTrue("Solve Completion should not fail", solveStatusEvent.isSuccess());

		// The cast assumes the rail auto stow problem type always completes with this event class.
		return (RailAutoStowSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
	}

	/**
	 * Runs the rail auto stow solver for the given context and returns its completion event.
	 */
	protected RailAutoStowSolveCompletionEvent runSolverWithTestConfigProvider(RailAutoStowSolveContext inSolveContext) {
		// The arguments and checks are the same as in runSolverWithDefaultConfigProvider.
		ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
				ControlProblemTypeEnum.RAIL_AUTO_STOW.getId(), inSolveContext, RAS_SOLUTION_TIMEOUT_SECS * 1000);

		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + solveStatusEvent.getMessages());
		}

		assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
		assertTrue("Solve Completion should not fail", solveStatusEvent.isSuccess());

		return (RailAutoStowSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
	}

	/**
	 * Always uses the railcar visits from _data, whatever cars createRailCars added to
	 * _railCarVisitGKeys.
	 */
	protected void runSolver(@NotNull List<Long> inUfvGKeys, @NotNull Serializable inTrainGkey) {
		RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(inTrainGkey, inUfvGKeys,
				_data.getRailcarVisitsGKeys(), null, "RAILCAR", false);

		RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);

	}

	/**
	 * Passes only if the unit's next work instruction is a RailLoad whose target is a railcar
	 * position.
	 */
	protected void assertRasLoadWiExist(@NotNull Long inUfvGKey) {
		sessionForYard1111().invokeRunnable(() -> {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
			assertNotNull(ufv);
			WorkInstruction railLoadWi = ufv.getNextWorkInstruction();
			assertNotNull(railLoadWi);
			assertTrue(WiMoveKindEnum.RailLoad.equals(railLoadWi.getWiMoveKind()));
			assertTrue(LocTypeEnum.RAILCAR.equals(railLoadWi.getWiToPosition().getPosLocType()));
		}).throwIfError();
	}

	/**
	 * Gives the unit a fresh routing that declares the outbound train and uses the given point as
	 * POD1, and also sets the facility visit's POD and outbound carrier. Needs an open session and
	 * a valid _obTvGkey.
	 */
	protected void updateUfvRoutingPoint(@NotNull Long inUfvGKey, @NotNull String inPointId, @NotNull String inLocCode) {
		TrainVisitDetails trainVisit = TrainVisitDetails.hydrate(_obTvGkey);
		assertNotNull("Train visit should not be null ", trainVisit);
		Routing routing = new Routing();
		CarrierVisit trainCv = trainVisit.getCvdCv();
		routing.setRtgDeclaredCv(trainCv);
		RoutingPoint pod1 = RoutingPoint.findOrCreateRoutingPoint(inPointId, inLocCode);
		routing.setRtgPOD1(pod1);

		UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
		assertNotNull(ufv);
		//Update only pod1
		ufv.setFieldValue(UnitField.UFV_POD, pod1);
		ufv.getUfvUnit().setUnitRouting(routing);
		ufv.setUfvObCv(trainCv.getCvGkey());
	}

	/**
	 * Plans a rail load for the unit to the given slot on the railcar visit through the RGC1
	 * machine's point of work. RGC1 must exist in the thread's yard and have a point of work,
	 * otherwise an assert fails.
	 */
	protected void createRasRailLoadPlan(@NotNull Serializable inRcvGKey, @NotNull Long inUfvGKey, @NotNull String inPosSlot) {
		sessionForYard1111().invokeRunnable(() -> {
			Che rgc = Che.findCheByShortName("RGC1", ContextHelper.getThreadYard());
			assertNotNull(rgc);
			PointOfWork pow = rgc.getChePointOfWork();
			assertNotNull(pow);

			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
			assertNotNull(ufv);

			RailcarVisit rcv = RailcarVisit.hydrate(inRcvGKey);
			assertNotNull(rcv);

			LocPosition railcarPos = LocPosition.createRailcarPosition(rcv, inPosSlot, null);
			WorkInstruction wi = ControlRailTestUtils.planUnitRailLoad(
					ufv.getUyvForYard(ContextHelper.getThreadYard()), railcarPos, pow);

			assertNotNull("Wi should be created ", wi);
		}).throwIfError();

	}

	/**
	 * Moves the unit to a railcar slot or, when inIsRailPos is false, to a 20 ft yard slot. The
	 * null check runs before the session opens, so a rail move without a railcar visit fails in
	 * the caller's thread.
	 */
	protected void updateUfvPosition(@Nullable Serializable inRcvGKey, @NotNull Long inUfvGKey, @NotNull String inPosSlot, boolean inIsRailPos) {
		if (inIsRailPos && inRcvGKey == null) {
			throw BizFailure.create("inIsRailPos but inRcvGKey is null");
		}
		sessionForYard1111().invokeRunnable(() -> {
			LocPosition ufvPos;
			if (inIsRailPos) {
				assertNotNull(inRcvGKey);
				RailcarVisit rcv = RailcarVisit.hydrate(inRcvGKey);
				assertNotNull(rcv);
				ufvPos = LocPosition.createRailcarPosition(rcv, inPosSlot, null);
			} else {
				ufvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
						inPosSlot, null, EquipBasicLengthEnum.BASIC20, true);
			}
			assertNotNull(ufvPos);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
			assertNotNull(ufv);
			ufv.updateLastKnownPosition(ufvPos, null);
		}).throwIfError();

	}

	/**
	 * --- Things to do before every test case starts ---
	 *
	 * @throws Exception
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();

		// Penalties are written with their XML values before each test; tests can then change
		// single values through updateRasPenaltyValue.
		setupRasPenaltiesForTable(true);

		changeModelForYard1111(YARD_MODEL_CODE);

		sessionForYard1111().invokeRunnable(() -> {
			// Keeping track of the rail version currently in use so we can change it back after the test is finished.
			String[] railVersionConfigValue = (String[]) getSetting(RailConfig.RAIL_VERSION);
			assertNotNull("Expected to receive a non-null object from getSetting", railVersionConfigValue);
			assertTrue("Expected getSetting to a list with 1 element", railVersionConfigValue.length == 1);
			_railVersionAtTestStart = railVersionConfigValue[0];
			LOGGER.info("Rail version before change in RasBaseTestCase.setup is " + _railVersionAtTestStart);


			LOGGER.info("RasBaseTestCase.setup Setting Rail version to FULL_RAIL");
			setSetting(RailConfig.RAIL_VERSION, "FULL_RAIL");
			setSetting(RailConfig.RAIL_PLATFORM_LABEL_FOR_SLOT, Boolean.FALSE);
			setSetting(RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION, "UPSP");
			// Creates a flat car type with the same code as the yard model set above.
			RailcarType.createFlatCarType("RASN4", 2L, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
		}).throwIfError();

		// clean up WI from the previous tests that may have failed.
		sessionForYard1111().invokeRunnable(() -> {
			// Runs before the yard purge below, so leftover work instructions are removed before
			// the machines and block they refer to.
			ControlTestUtils.purgeAllWorkInstructions();
		}).throwIfError();

		//Purge data from previous tests that may have failed.
		purgeYardTestData();
		purgeTrackPlan();

		//Increase the Log level here to have debug output in junit tests.
		Logger.getLogger(RasUnit.class).setLevel(Level.DEBUG);
		Logger.getLogger(RasPosition.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowDecker.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowDataProvider.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowSolveStatusHandler.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowSolveStrategy.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowCarPositionValidator.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowUtils.class).setLevel(Level.DEBUG);
	}

	/**
	 * Sets one fixed stacking profile on a platform: 20s on the lower tier only, and 40s, 45s and
	 * 48s on both tiers. Needs an open session.
	 */
	protected static void updateRailcarPlatformBooleans(@NotNull RailcarPlatform inRailcarPlatform) {
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsLower20(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsUpper20(Boolean.FALSE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsLower40(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsUpper40(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsLower45(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsLower48(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsUpper45(Boolean.TRUE);
		inRailcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsUpper48(Boolean.TRUE);

	}


	/**
	 * Puts one penalty into the map returned by the RailAutoStowParamsProvider extension library.
	 * If the extension is not found, only an error is logged and the test carries on with the
	 * current penalties.
	 */
	protected void updateRasPenaltyValue(@NotNull String inPenalty, String inValue) {
		sessionForYard1111().invokeRunnable(() -> {
			Object extension = ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(), "RailAutoStowParamsProvider");
			if (extension != null) {
				IRailAutoStowParamsProvider rasParams = (IRailAutoStowParamsProvider) extension;
				Map<String, String> penaltiesMap = rasParams.getRasPenaltyParams();
				penaltiesMap.put(inPenalty, inValue);
			} else {
				LOGGER.error("Caught error while reading RailAutoStowParamsProvider groovy");

			}
		}).throwIfError();
	}

	/**
	 * Returns the target slot of each unit's next work instruction, in the order of the keys. It
	 * fails on the first unit that has no instruction or whose instruction does not target a
	 * railcar.
	 */
	protected List<String> verifyRasCreatedRailPlans(@NotNull List<Long> inUfvGKeys) {
		List<String> slots = new ArrayList<>();
		sessionForYard1111().invokeCallable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				assertNotNull("UFV is null", ufv);
				WorkInstruction wi = ufv.getNextWorkInstruction();
				assertNotNull("No WI created for " + ufv.getPrimaryEqId(), wi);
				assertEquals("RAS WI should be planned to a railcar slot ", LocTypeEnum.RAILCAR, wi.getWiToPosition().getPosLocType());
				String wiSlot = wi.getWiToPosition().getPosSlot();
				// Slots are gathered in the outer list, so the method returns that list rather
				// than the callable's result.
				slots.add(wiSlot);
			}
			return slots;
		}).throwIfError().getResult();

		return slots;

	}

	/**
	 * Runs the planned checks on every key whose unit has this ID; if none matches, the method
	 * passes without checking anything.
	 */
	protected void verifyUnitPlanned(@NotNull List<Long> inUfvGKeys, @NotNull String inUnitId, @Nullable String inExpectedRailcarId, @Nullable String inExpectedSlot) {
		sessionForYard1111().invokeCallable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				if (inUnitId.equals(ufv.getUfvUnit().getUnitId())) {
					runChecksForPlannedUfv(ufv, inExpectedRailcarId, inExpectedSlot, null);
				}
			}
			return true;
		}).throwIfError().getResult();
	}

	/**
	 * A null expected railcar or slot skips that check, so with both null only the existence of a
	 * next work instruction is asserted.
	 */
	protected void verifyUnitPlanned(@NotNull Long inUfvGKey, @Nullable String inExpectedRailcarId, @Nullable String inExpectedSlot) {
		sessionForYard1111().invokeCallable(() -> {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
			runChecksForPlannedUfv(ufv, inExpectedRailcarId, inExpectedSlot, null);
			return true;
		}).throwIfError().getResult();
	}

	protected void verifyUnitPlanned(@NotNull Long inUfvGKey) {
		verifyUnitPlanned(inUfvGKey, null, null);
	}

	/**
	 * Finds the key through _data and only checks that some next work instruction exists.
	 */
	protected void verifyUnitPlanned(@NotNull String inUnitId) {
		UnitFacilityVisit ufv = getUfvForUnitId(inUnitId);
		assertNotNull(ufv);
		verifyUnitPlanned(ufv.getUfvGkey());
	}

	/**
	 * Also compares the work instruction sequence; the Integer is widened to Long because
	 * getWiSequence is compared with Long.equals, which would not match an Integer.
	 */
	protected void verifyUnitPlanned(@NotNull String inUnitId, @NotNull String inExpectedRailcarId, @NotNull String inExpectedSlot,
									 @NotNull Integer inExpectedWiSeq) {
		sessionForYard1111().invokeCallable(() -> {
			UnitFacilityVisit ufv = getUfvForUnitId(inUnitId);
			assertNotNull(ufv);

			runChecksForPlannedUfv(ufv, inExpectedRailcarId, inExpectedSlot, inExpectedWiSeq.longValue());
			return true;
		}).throwIfError().getResult();
	}

	/**
	 * Resolves the unit through _data and then checks its key.
	 */
	protected void verifyUnitNotPlanned(@NotNull String inUnitId) {
		UnitFacilityVisit ufv = getUfvForUnitId(inUnitId);
		assertNotNull(ufv);
		verifyUnitNotPlanned(ufv.getUfvGkey());
	}

	/**
	 * Fails the test on the first mismatch, so later checks are not reached. Expected values left
	 * null are skipped. fail throws, so the null instruction is never dereferenced below.
	 */
	private static void runChecksForPlannedUfv(@NotNull UnitFacilityVisit inUfv,
											   @Nullable String inExpectedRailcarId,
											   @Nullable String inExpectedSlot,
											   @Nullable Long inExpectedWiSeq) {
		String unitId = inUfv.getUfvUnit().getUnitId();
		WorkInstruction wi = inUfv.getNextWorkInstruction();

		if (wi == null) {
			fail("No WI created for " + unitId);
		}

		if (inExpectedRailcarId != null) {
			// The railcar is read from the position's location ID, not from the slot.
			String railcarId = wi.getWiToPosition().getPosLocId();
			if (!inExpectedRailcarId.equals(railcarId)) {
				String logMsg = String.format("For %s expected railcar ID is %s, actual is %s", unitId, inExpectedRailcarId, railcarId);
				fail(logMsg);
			}
		}

		if (inExpectedSlot != null) {
			String wiSlot = wi.getWiToPosition().getPosSlot();
			if (!inExpectedSlot.equals(wiSlot)) {
				String logMsg = String.format("For %s expected slot is %s, actual slot is %s", unitId, inExpectedSlot, wiSlot);
				fail(logMsg);
			}
		}

		if (inExpectedWiSeq != null) {
			Long wiSeq = wi.getWiSequence();
			if (!inExpectedWiSeq.equals(wiSeq)) {
				// Both values are Longs, which %d formats directly.
				String logMsg = String.format("For %s expected WI sequence is %d, actual is %d", unitId, inExpectedWiSeq, wiSeq);
				fail(logMsg);
			}
		}
	}

	/**
	 * verify that no wi's are created for the given unit in given ufv Gkey list
	 *
	 * @param inUfvGKeys - ufv g keys to check the unit id against
	 * @param inUnitId   - just the unit Id, this is highly inefficient, use with care
	 */
	protected void verifyUnitNotPlanned(@NotNull List<Long> inUfvGKeys, @NotNull String inUnitId) {
		// Every key is hydrated and compared, so the cost grows with the list length.
		sessionForYard1111().invokeCallable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				String unitId = ufv.getUfvUnit().getUnitId();
				if (inUnitId.equals(unitId)) {
					WorkInstruction wi = ufv.getNextWorkInstruction();
					if (wi != null) {
						fail("No WI expected for " + unitId);
					}
				}
			}
			return true;
		}).throwIfError().getResult();
	}

	/**
	 * Fails if the unit has any next work instruction, whatever its kind or target.
	 */
	protected void verifyUnitNotPlanned(@NotNull Long inUfvGKey) {
		sessionForYard1111().invokeCallable(() -> {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGKey);
			WorkInstruction wi = ufv.getNextWorkInstruction();
			if (wi != null) {
				fail("No WI expected for " + ufv.getUfvUnit().getUnitId());
			}
			return true;
		}).throwIfError().getResult();
	}

	/**
	 * Unlike verifyUnitNotPlanned, a key that does not load fails with "UFV is null".
	 */
	protected void assertNoWiForUfvs(@NotNull List<Long> inUfvGKeys) {
		sessionForYard1111().invokeRunnable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				assertNotNull("UFV is null", ufv);
				WorkInstruction wi = ufv.getNextWorkInstruction();
				assertNull("There should not be any Wis for the ufv " + ufv.getPrimaryEqId(), wi);
			}
		}).throwIfError();
	}

	/**
	 * Deletes only each unit's next work instruction with ArgoUtils.carefulDelete; a unit with
	 * several instructions keeps the others.
	 */
	protected void revertRasRailPlans(@NotNull List<Long> inUfvGKeys) {
		sessionForYard1111().invokeRunnable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				assertNotNull("UFV is null", ufv);
				WorkInstruction wi = ufv.getNextWorkInstruction();
				if (wi != null) {
					ArgoUtils.carefulDelete(wi);
				}
			}
		}).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		// Purges run first, then only the rail version saved in setUp is written back; the other
		// rail settings from setUp are not reset here.
		purgeYardTestData();
		purgeTrackPlan();
		sessionForYard1111().invokeRunnable(() -> setSetting(RailConfig.RAIL_VERSION, _railVersionAtTestStart))
				.throwIfError();
		super.tearDown();
	}

	/**
	 * verify that exactly one of the units in `inUnitIds` has a RAS plan.
	 *
	 * @param inUfvGkeys  - list of ufv gkeys to check plans against
	 * @param inUnitIds   - list of unit ids to check plans against
	 */
	protected void verifyOnlyOneUnitHasPlan(@NotNull List<Long> inUfvGkeys,  @NotNull String... inUnitIds) {
		// Passes a null slot, so only the count of planned units is checked.
		verifyOnlyOneUnitHasPlan(null, inUfvGkeys, inUnitIds);
	}

	protected void verifyOnlyOneUnitHasPlan(String inSlot, @NotNull List<Long> inUfvGkeys, @NotNull String... inUnitIds) {
		boolean oneUnitHasPlan = false;
		List<String> unitIds = Arrays.asList(inUnitIds);
		// Opens the session by hand and closes it in finally, so a fail inside the loop still ends
		// the session.
		startHibernateAtYard1111();
		String railcarSlot = null;
		try {
			for (Long gkey : inUfvGkeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gkey);
				WorkInstruction wi = ufv.getNextWorkInstruction();
				String unitId = ufv.getUfvUnit().getUnitId();
				// Units with a plan whose ID is not in inUnitIds are ignored; a second listed unit
				// with a plan fails at once.
				if (wi != null && unitIds.contains(unitId)) {
					railcarSlot = Objects.requireNonNull(wi.getWiToPosition()).getPosSlot();
					if (!oneUnitHasPlan) {
						oneUnitHasPlan = true;
					} else {
						fail("more than one unit has a plan");
					}
				}
			}
		} finally {
			endHibernate();
		}
		if(!oneUnitHasPlan) {
			fail("no plans created for any units");
		}

		// With exactly one planned unit, railcarSlot is that unit's slot, so the slot check
		// compares against it only when inSlot is given.
		if (inSlot != null && !inSlot.equals(railcarSlot)) {
			String logMsg = String.format("For expected slot is %s, actual slot is %s", inSlot, railcarSlot);
			fail(logMsg);
		}
	}

	/**
	 * Removes each planned unit's target slot from the set of given slots, then passes if all
	 * slots were removed or none were, and fails only when some were. For slots A and B, plans on
	 * A and B pass, no plans pass, and a plan on A alone fails. An empty key list or slot list
	 * returns without checking.
	 */
	protected void verifyAllOrNoSlotsHavePlan(@NotNull List<Long> inUfvGkeys, @NotNull String... inSlots) {
		// Duplicate slot names collapse in the set, so "A", "A" counts as one slot.
		Set<String> slots = new HashSet<>(Arrays.asList(inSlots));

		int initialSize = slots.size();

		if (inUfvGkeys.isEmpty() || slots.isEmpty()){
			return;
		}
		startHibernateAtYard1111();
		try {
			for (int i = 0; i < inUfvGkeys.size(); i++) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkeys.get(i));
				WorkInstruction wi = ufv.getNextWorkInstruction();
				if (wi != null) {
					slots.remove(wi.getWiToPosition().getPosSlot());
				}
			}
		} finally {
			endHibernate();

		}
		if(slots.isEmpty()) {
			return;
		}
		if(slots.size() != initialSize) {
			fail("Not all the mentioned slots have plans, only some of them do" + slots);
		}
	}

	/**
	 * Loads the RasPltf40Empty moves over the basic layout and initialises RAS data for
	 * RAS_TRAIN_OUTBOUND.
	 */
	protected void create40ftPlatformWithNoUnitsOnBoardAndOneUnitInTp() {
		String movesXml = "testdata/rasdata/RasPltf40Empty.xml";
		_data = new RgcSchedulerTestData(LAYOUT_XML, movesXml);
		initTestData();
	}

	/**
	 * Loads the RasPltf40Two20sMoves moves over the basic layout and initialises RAS data for
	 * RAS_TRAIN_OUTBOUND.
	 */
	protected void create40ftPltfWithNOBAndTwoOnTp() {
		String pltfXml = "testdata/rasdata/RasPltf40Two20sMoves.xml";
		_data = new RgcSchedulerTestData(LAYOUT_XML, pltfXml);
		initTestData();
	}

	/**
	 * Finds or creates a work instruction to the position in the given queue and marks it as a
	 * planned rail load. Needs an open session.
	 */
	@Nullable
	protected WorkInstruction createPlanToRailCar(@NotNull UnitYardVisit inUyv, @NotNull LocPosition inPos,
												  @NotNull WorkQueue inWq) {
		WorkInstruction rasWi = null;
		rasWi = WorkInstruction.findOrCreateWorkInstructionToPosition(inUyv, inPos, inWq);
		rasWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.RailLoad);
		rasWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		LOGGER.debug("=== Created RAS " + rasWi.describeWi());
		return rasWi;
	}

	/**
	 * Creates a unit on the named railcar at inPosOnCar and returns its facility visit key. The
	 * railcar's sequence number, its operational position and the train's direction come from
	 * _data. The Java assert only runs when the JVM has assertions enabled; otherwise a missing
	 * train fails with a null pointer.
	 */
	protected Long createUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inTrainId, @NotNull String inEquipType, @NotNull String inUnitId, @NotNull String inPosOnCar){
		return (Long) sessionForYard1111().invokeCallable(() -> {
			RailcarVisit railcarVisit = _data.getRailcarVisit(inRailcarId);
			TrainVisitDetails tv = _data.getTrainVisits().get(inTrainId);
			assert tv != null;
			UnitYardVisit uyv = ControlRailTestUtils.createUnitOnRailcar(inUnitId, inEquipType, tv.getCvdCv().getCvId(), inRailcarId, railcarVisit.getSeqNbr(), ControlRailTestUtils.RailCarTypeEnum.S2X20, inPosOnCar, tv.getRvdtlsdDirection(), railcarVisit.getRcarvPosition().getPosOperationalPosId());
			return uyv.getUyvUfv().getUfvGkey();
		}).throwIfError().getResult();
	}

	/**
	 * Uses the railcar's inbound train, which getInboundTrainId reads in its own session.
	 */
	protected Long create20ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inUnitId, @NotNull String inPosOnCar){
		String trainId = getInboundTrainId(inRailcarId);
		return createUnitOnRailcar(inRailcarId, trainId, "2200", inUnitId, inPosOnCar);
	}

	/**
	 * Places a "2200" unit on the railcar as part of the given train.
	 */
	protected Long create20ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inTrainId, @NotNull String inUnitId, @NotNull String inPosOnCar){
		return createUnitOnRailcar(inRailcarId, inTrainId, "2200", inUnitId, inPosOnCar);
	}

	/**
	 * Like the 20 ft variant but with type "4200".
	 */
	protected Long create40ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inUnitId, @NotNull String inPosOnCar){
		String trainId = getInboundTrainId(inRailcarId);
		return createUnitOnRailcar(inRailcarId, trainId, "4200", inUnitId, inPosOnCar);
	}

	/**
	 * Places a "4200" unit on the railcar as part of the given train.
	 */
	protected Long create40ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inTrainId, @NotNull String inUnitId, @NotNull String inPosOnCar){
		return createUnitOnRailcar(inRailcarId, inTrainId, "4200", inUnitId, inPosOnCar);
	}

	/**
	 * The train visit object comes from _data outside the session and is saved inside it, so the
	 * new maximum weight is written to the database.
	 */
	protected void updateMaxTrainWeight(@NotNull String inTrainId, Double inMaxTrainWeightKg){
		TrainVisitDetails tvd = _data.getTrainVisits().get(inTrainId);
		assertNotNull(tvd);
		sessionForYard1111().invokeRunnable(() -> {
			tvd.updateRvdtlsMaxWeightKg(inMaxTrainWeightKg);
			HibernateApi.getInstance().saveOrUpdate(tvd);

		}).throwIfError();
	}

	/**
	 * Only the first key whose unit has this ID decides the result: true if its next instruction
	 * targets inSlot, false otherwise, even if a later key has the same unit. A unit not in the
	 * list gives false.
	 */
	protected Boolean isUnitPlannedOnSlot(@NotNull List<Long> inUfvGKeys, @NotNull String inUnitId, @NotNull String inSlot){
		return (Boolean) sessionForYard1111().invokeCallable(() -> {
			for (Long gKey : inUfvGKeys) {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gKey);
				WorkInstruction wi = ufv.getNextWorkInstruction();
				if(ufv.getUfvUnit().getUnitId().equals(inUnitId)){
					if(wi != null && inSlot.equals(wi.getWiToPosition().getPosSlot())){
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				}
			}
			return Boolean.FALSE;
		}).throwIfError().getResult();
	}

	/**
	 * Wraps setSetting in its own session, so tests can change a setting between solves.
	 */
	protected void updateSetting(@NotNull Config inConfig, @NotNull Object inValue){
		sessionForYard1111().invokeRunnable(() -> {
			setSetting(inConfig, inValue);
		}).throwIfError();
	}


	/**
	 * Replaces _data with the basic layout plus the given scenario and initialises RAS data for
	 * the default outbound train.
	 */
	protected void setupDataWithBasicLayout(@NotNull String inCaseXml){
		_data = new RgcSchedulerTestData(LAYOUT_XML, inCaseXml);
		// avoid duplicating railcar platforms
		_data._avoidRailCarPlatformDuplication = true;
		initTestData();

	}


	/**
	 * Reads the inbound train visit of the railcar found in _data; the Java assert only guards
	 * this when assertions are enabled.
	 */
	private String getInboundTrainId(@NotNull String inRailcarId){
		return (String) sessionForYard1111().invokeCallable(() -> {
			RailcarVisit railcarVisit = _data.getRailcarVisit(inRailcarId);
			TrainVisitDetails tv = railcarVisit.getRcarvTrainVisitInbound();
			assert tv != null;
			return tv.getRvdtlsId();
		}).throwIfError().getResult();
	}

	/*--- Start class variables ---*/
	protected List<Long> _ufv20sGKeys = new ArrayList();
	protected List<Long> _ufv40sGKeys = new ArrayList();
	/**
	 * Replaced by initRasData and added to by createRailCars; runSolver reads railcar visits from
	 * _data instead.
	 */
	protected List<Serializable> _railCarVisitGKeys = new ArrayList<>();
	protected final List<Railcar> _railcarList = new ArrayList<>();
	protected final List<String> _railTrackNames = new ArrayList<>();
	/**
	 * Outbound train visit gkey used by updateUfvRoutingPoint, createUnitsInYard and
	 * assignRailCarsToTrack; set by setUpTestData or initRasData.
	 */
	protected Serializable _obTvGkey;
	protected Serializable _trackPlanGkey;
	/**
	 * Block removed by purgeYardTestData; it stays null until setUpTestData or initRasData sets
	 * it.
	 */
	protected Long _blockGkey;

	protected static final String RAS_POD = "OAK";
	protected static final String RAS_UN_LOC_CODE = "USOAK";
	protected static final String RAS_ASC_BLOCK = "RASASC";
	protected static final String RAS_TRACK_PLAN = "RASTP";
	protected static final String RAS_TRAIN_OUTBOUND = "RAS_TRAN_OUT";
	protected static final String YARD_MODEL_CODE = "RASN4";
	protected static final String RR_ID = "RASRR";
	protected static final String RR_NAME = "RASRailRoad";
	private static final String RAS_RAIL_ROAD_ID = "RR1";
	private static final String RAS_RAIL_ROAD_NAME = "RAS Rail Roads";
	/**
	 * Holds the rail version read in setUp so that tearDown can write it back.
	 */
	private String _railVersionAtTestStart;

	private static final String RAS_SHARED_PARAM_ID = "RSPRM1";
	private static final String RAS_PENALTY_LIST = "penaltyList";
	private static final String RAS_PENALTY = "penalty";
	private static final String RAS_PENALTY_CODE = "code";
	private static final String RAS_PENALTY_VALUE = "value";
	private static final String RAS_STRATEGY_ID = "strategyID";
	private static final String RAS_STRATEGY_NAME = "strategyName";
	protected static final String RAS_STRATEGY_NAME_VALUE = "RAS Strategy";

	/**
	 * Default scenario loads the same file as both layout and moves; the helpers that load a
	 * scenario replace it.
	 */
	protected RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RAS_LAYOUT_DATA_XML, BASIC_RAS_LAYOUT_DATA_XML);
	protected static final String BASIC_RAS_LAYOUT_DATA_XML = "testdata/rasdata/RasBasicTestData.xml";

	protected static final String LAYOUT_XML = "testdata/rasdata/RasBasicLayout.xml";
	protected static final String RAS_SIMPLE_DECKING = "testdata/rasdata/RasDeckingSimpleCases.xml";
	protected static final String RAS_DECKING_WITH_REHANDLE = "testdata/rasdata/RasDeckingWithRehandle.xml";
	protected static final String DEFAULT_RAS_DECKING_PENALTIES_XML = "testdata/rasdata/RasDeckingPenalties.xml";

	/**
	 * Passed to the solver as 900 seconds times 1000.
	 */
	private static final long RAS_SOLUTION_TIMEOUT_SECS = 900L;

	private static final Logger LOGGER = Logger.getLogger(RasBaseTestCase.class);
	/*--- End of class variables ---*/

}
