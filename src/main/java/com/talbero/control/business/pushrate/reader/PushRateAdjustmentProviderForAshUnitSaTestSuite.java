/*
 * Tests PushRateTimeAdjustmentProvider against a database-backed yard. Each test prepares
 * backreach crane slot occupant rows for POW1, builds EasyMock work instructions for that POW, and
 * wraps them in a PushRateTimeGeneratorModel. It then passes the model with a config mock that
 * allows adjustment, runs the provider, and asserts the model's equivalent AHT move count for the
 * POW. setUp turns off live data caching and ties POW1 and POW2 to the pool of the ASH01 CHE, and
 * tearDown purges the CHEs and AHTs. Database work runs inside sessionForYard1111 runnables, and
 * only the POW gkey passes between them; each runnable hydrates the POW again.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.pushrate.BasePushrateOffsetDbTestCase;
import com.talbero.control.business.pushrate.IPushRateOffsetWiProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushRateOffsetWiProvider;
import com.talbero.control.business.pushrate.PushRateTimeGeneratorModel;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;
import com.talbero.yard.business.model.CraneSlotOccupantHbr;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on the inherited sessionForYard1111, findPow and LOGGER, and overrides how non-yard POWs
 * are found and which quay crane CHEs are created.
 */
public class PushRateAdjustmentProviderForAshUnitSaTestSuite extends BasePushrateOffsetDbTestCase {

	/**
	 * Identifier of the CHE created in setUp; its pool becomes the owner pool of POW1 and POW2.
	 */
	protected static final String ASH01 = "ASH01";

	public PushRateAdjustmentProviderForAshUnitSaTestSuite(final @NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {

		super.setUp();
		// Switches off live data caching through the global config before the CHE and pool links
		// are built.
		FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
		// Creates ASH01 and links both POWs to its pool inside a yard session.
		ensurePowPoolRelation();
	}

	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
		// Cleanup runs after the base teardown, in its own yard session, and removes the CHEs tied
		// to POW1 and POW2 plus every AHT.
		sessionForYard1111().invokeRunnable(()-> {
			ControlTestUtils.purgeChes("POW1", "POW2");
			ControlTestUtils.purgeAllAhts();
		}).throwIfError();
	}

	@Override
	protected PointOfWork findOrCreateA4Pow(@NotNull final String inPowName, final boolean inIsYardPow) {

		// Yard POWs keep the base behaviour; any other POW is looked up by name through findPow
		// instead.
		if (inIsYardPow) {
			return super.findOrCreateA4Pow(inPowName, true);
		}
		return resolvePow(inPowName);
	}

	@Override
	protected void initChe() {

		// Three quay crane CHEs are initialised with the same TZ block field changes and the final
		// flag set to true.
		ControlTestUtils.initQcChe("POW1", "POW01T", TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
		ControlTestUtils.initQcChe("POW2", "POW02T", TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
		ControlTestUtils.initQcChe("BC01", "BC01T", TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
	}

	private void ensurePowPoolRelation() {

		// The CHE creation and both POW updates share one session, so the pool read from the new
		// CHE is the one set on each POW.
		sessionForYard1111().invokeRunnable(() -> {
			Che ash = ControlTestUtils.initAshChe(ASH01, ControlTestUtils.getAhtPoolName());
			ensurePowPoolRelation("POW1", ash.getChePool());
			ensurePowPoolRelation("POW2", ash.getChePool());
		}).throwIfError();
	}

	private static void ensurePowPoolRelation(final String inPowName, final @NotNull ChePool inAhtPool) {

		// The owner pool is set on the POW entity loaded in the caller's session.
		PointOfWork pow = resolvePow(inPowName);
		pow.setPointofworkOwnerPool(inAhtPool);
	}

	public void testAdjustmentCountForDischarge() {

		// The lambda can capture only effectively final locals, so an AtomicLong carries the gkey
		// out; the next runnable hydrates the POW again from that gkey rather than reusing the
		// entity.
		final AtomicLong powGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = resolvePow("POW1");
			powGkey.set(pow.getPointofworkGkey());
		}).throwIfError();
		// One backreach lane gets an identified occupant and one an unidentified occupant before
		// the provider runs.
		occupyLanesInBackreach(powGkey.get(), 1, 1);
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslDisch);
			final IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));
			// A nice mock returns default values for every unrecorded call, so only
			// allowPushRateTimeAdjustment needs an expectation, and it returns true.
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			// The count is read back from the model that was passed in through the context, not
			// from the provider.
			assertEquals("Equivalent adjustment count for disch POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
	}

	public void testAdjustmentCountForLoads() {

		final AtomicLong powGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = resolvePow("POW1");
			powGkey.set(pow.getPointofworkGkey());
		}).throwIfError();
		// Same flow as the discharge test but with one identified lane, no unidentified lane and a
		// single load WI; the expected count is 2 rather than 3.
		occupyLanesInBackreach(powGkey.get(), 1, 0);
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			WorkInstruction wi = getMockWi(pow, WiMoveKindEnum.VeslLoad);
			final IPushRateTimeGeneratorModel model = getModel(pow, Collections.singletonList(wi));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for load POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
	}

	@SuppressWarnings("unchecked")
	public void testAdjustmentCountWithPnrPassedDischWis() {

		final AtomicLong powGkey = new AtomicLong();
		// A one-element array acts as a mutable holder the lambdas can capture; creating a generic
		// array needs the raw Map type, hence the unchecked suppression.
		final Map<Long, List<CraneSlotOccupant>>[] csoBRLanes = new Map[1];
		// Unit ids shared by the crane slot occupant rows and the mock WIs; the third is used only
		// by wi3 in the second round.
		String[] units = new String[]{"TEST101", "TEST102", "TEST103"};
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = resolvePow("POW1");
			powGkey.set(pow.getPointofworkGkey());
			// Backreach occupants that have a position bin, grouped by bin; each key is treated as
			// a lane.
			csoBRLanes[0] = getCraneSlotOccupantRecordsByLane(powGkey.get());
			assertNotNull(csoBRLanes[0]);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			// Takes whichever bin comes first in the map's iteration order, not necessarily the
			// lowest, and requires it to hold at least two occupants.
			Long lane = csoBRLanes[0].keySet().stream().findFirst().get();
			assertTrue(csoBRLanes[0].get(lane).size() > 1);
			// The first two occupants of that lane get the unit ids of wi1 and wi2 and are saved,
			// so the lane's occupants match the twin WIs built next.
			csoBRLanes[0].get(lane).get(0).updateUnitId(units[0]);
			csoBRLanes[0].get(lane).get(1).updateUnitId(units[1]);
			HibernateApi.getInstance().saveOrUpdate(csoBRLanes[0].get(lane).get(0));
			HibernateApi.getInstance().saveOrUpdate(csoBRLanes[0].get(lane).get(1));

		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			// wi1 is underway and wi2 ready; the WI provider gets both, while only wi2 is
			// registered for offset calculation.
			final WorkInstruction wi1 = getMockWi(pow, units[0], WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY, null);
			WorkInstruction wi2 = getMockWi(pow, units[1], WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_READY, null);
			// planAsTwin must run before replay because these mocks are still recording.
			planAsTwin(wi1, wi2);
			EasyMock.replay(wi1, wi2);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi2));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for disch POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
		// Second round: both twins underway and a third, planned WI is the only one registered for
		// offset calculation; the expected count drops to 1.
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			final WorkInstruction wi1 = getMockWi(pow, units[0], WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY, null);
			WorkInstruction wi2 = getMockWi(pow, units[1], WiMoveKindEnum.VeslDisch, WiMoveStageEnum.CARRY_UNDERWAY, null);
			WorkInstruction wi3 = getMockWi(pow, units[2], WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, null);
			planAsTwin(wi1, wi2);
			EasyMock.replay(wi1, wi2, wi3);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi3));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for disch POW should be", 1, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
	}

	public void testAdjustmentCountWithPnrPassedLoadWis() {

		final AtomicLong powGkey = new AtomicLong();
		// AtomicReference plays the same holder role as the array in the discharge test.
		final AtomicReference<Map<Long, List<CraneSlotOccupant>>> csoBRLanes = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = resolvePow("POW1");
			powGkey.set(pow.getPointofworkGkey());
			csoBRLanes.set(getCraneSlotOccupantRecordsByLane(powGkey.get()));
			assertNotNull(csoBRLanes.get());
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			// The ITV work assignment is pending completion while wi1's carry stage is complete.
			final WorkAssignment itvWa1 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.PENDING_COMPLETION);
			final WorkInstruction wi1 = getMockWi(pow, "TEST101", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa1);
			WorkInstruction wi2 = getMockWi(pow, "TEST102", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, null);
			// Without these NONE expectations the nice mocks would return null for getWiTwinWith,
			// since the unit-id overload of getMockWi records no twin value.
			EasyMock.expect(wi1.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
			EasyMock.expect(wi2.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
			// The work assignment mock is replayed together with the WIs because
			// getMockWorkAssignment leaves it in record state.
			EasyMock.replay(itvWa1, wi1, wi2);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi2));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for load POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			final WorkAssignment itvWa1 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.PENDING_COMPLETION);
			final WorkInstruction wi1 = getMockWi(pow, "TEST101", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa1);
			WorkInstruction wi2 = getMockWi(pow, "TEST102", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, null);
			// Same WIs as the previous block but planned as a twin pair; the expected count rises
			// from 2 to 3.
			planAsTwin(wi1, wi2);
			EasyMock.replay(itvWa1, wi1, wi2);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi2));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for load POW should be", 3, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			assertNotNull(csoBRLanes.get());
			Long lane = csoBRLanes.get().keySet().stream().findFirst().get();
			assertTrue(csoBRLanes.get().get(lane).size() > 1);
			// Picks the first occupant in the lane whose operational position id ends in .H and
			// gives it TEST101, the unit of wi1 in the next blocks; get() fails the test if none
			// matches.
			Optional<CraneSlotOccupant> craneSlotOccupant = csoBRLanes.get().get(lane).stream().filter(cso -> cso.getCsoOperationalPosId().endsWith(".H")).findFirst();
			craneSlotOccupant.get().updateUnitId("TEST101");
			HibernateApi.getInstance().saveOrUpdate(craneSlotOccupant.get());

		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			// wi1's assignment is now COMPLETED while wi2's is pending completion, with both
			// carries complete; the expected count is 2.
			final WorkAssignment itvWa1 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.COMPLETED);
			final WorkInstruction wi1 = getMockWi(pow, "TEST101", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa1);
			final WorkAssignment itvWa2 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.PENDING_COMPLETION);
			WorkInstruction wi2 = getMockWi(pow, "TEST102", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa2);
			planAsTwin(wi1, wi2);
			EasyMock.replay(itvWa1, itvWa2, wi1, wi2);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi2));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for load POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			final PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			// Both assignments pending completion and both carries complete; the expected count is
			// also 2.
			final WorkAssignment itvWa1 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.PENDING_COMPLETION);
			final WorkInstruction wi1 = getMockWi(pow, "TEST101", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa1);
			final WorkAssignment itvWa2 = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, WaStatusEnum.PENDING_COMPLETION);
			WorkInstruction wi2 = getMockWi(pow, "TEST102", WiMoveKindEnum.VeslLoad, WiMoveStageEnum.CARRY_COMPLETE, itvWa2);
			planAsTwin(wi1, wi2);
			EasyMock.replay(itvWa1, itvWa2, wi1, wi2);
			IPushRateTimeGeneratorModel model = getModel(pow, Lists.newArrayList(wi1, wi2), Lists.newArrayList(wi2));
			IPushRateTimeGeneratorConfigProvider config = EasyMock.createNiceMock(IPushRateTimeGeneratorConfigProvider.class);
			EasyMock.expect(config.allowPushRateTimeAdjustment()).andReturn(true);
			EasyMock.replay(config);
			PushRateTimeAdjustmentProvider provider = new PushRateTimeAdjustmentProvider();
			provider.setContext(getContext(config, model));
			provider.doRun();
			assertEquals("Equivalent adjustment count for load POW should be", 2, model.getEquivalentAhtMovesToAdjust(pow));
		}).throwIfError();
	}

	private static PointOfWork resolvePow(final String inPowName) {

		// Used for the setup links as well as for non-yard POWs in findOrCreateA4Pow.
		return findPow(inPowName);
	}

	/**
	 * Defaults to no twin and no tandem links.
	 */
	private static WorkInstruction getMockWi(final @NotNull PointOfWork inPow, final @NotNull WiMoveKindEnum inWiMoveKindEnum) {

		return getMockWi(inPow, inWiMoveKindEnum, TwinWithEnum.NONE, false, false);
	}

	private static WorkInstruction getMockWi(final @NotNull PointOfWork inPow, final @NotNull WiMoveKindEnum inWiMoveKindEnum, final TwinWithEnum inTwinWith) {

		return getMockWi(inPow, inWiMoveKindEnum, inTwinWith, false, false);
	}

	private static WorkInstruction getMockWi(final @NotNull PointOfWork inPow, final @NotNull WiMoveKindEnum inWiMoveKindEnum,
											 final @NotNull TwinWithEnum inTwinWithEnum, final boolean inIsTandemWithNext, final boolean inIsTandemWithPrev) {

		// The WI reaches its POW only through this work queue mock and its work shift.
		WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
		EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(inPow).anyTimes();
		WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(wq).anyTimes();
		EasyMock.expect(wi.getWiTwinWith()).andReturn(inTwinWithEnum).anyTimes();
		EasyMock.expect(wi.getWiIsTandemWithNext()).andReturn(inIsTandemWithNext).anyTimes();
		EasyMock.expect(wi.getWiIsTandemWithPrevious()).andReturn(inIsTandemWithPrev).anyTimes();
		// Both mocks are replayed here, so WIs from this overload accept no further expectations.
		EasyMock.replay(wq, wi);
		return wi;
	}

	/**
	 * Builds a WI whose facility visit and unit both report inUnitId, with the given move stage
	 * and ITV work assignment, which may be null. The WI itself stays in record state: callers add
	 * twin expectations and then replay it.
	 */
	protected static WorkInstruction getMockWi(final @NotNull PointOfWork inPow, final String inUnitId, final @NotNull WiMoveKindEnum inWiMoveKindEnum,
											   @NotNull WiMoveStageEnum inWiMoveStageEnum, WorkAssignment inItvWa) {

		WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
		UnitFacilityVisit ufv = EasyMock.createNiceMock(UnitFacilityVisit.class);
		Unit unit = EasyMock.createNiceMock(Unit.class);

		EasyMock.expect(ufv.getPrimaryEqId()).andReturn(inUnitId).anyTimes();
		EasyMock.expect(ufv.getUfvUnit()).andReturn(unit).anyTimes();
		EasyMock.expect(unit.getUnitId()).andReturn(inUnitId).anyTimes();

		EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(inPow).anyTimes();
		WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiMoveKind()).andReturn(inWiMoveKindEnum).anyTimes();
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(wq).anyTimes();

		EasyMock.expect(wi.getWiMoveStage()).andReturn(inWiMoveStageEnum).anyTimes();
		EasyMock.expect(wi.getWiUfv()).andReturn(ufv).anyTimes();
		EasyMock.expect(wi.getWiItvWorkAssignment()).andReturn(inItvWa).anyTimes();
		// wi is left out of this replay so callers can still record on it.
		EasyMock.replay(wq, ufv, unit);
		return wi;
	}

	protected static WorkAssignment getMockWorkAssignment(final @NotNull WaMovePurposeEnum inMovePurpose, final @NotNull WaStatusEnum inWaStatusEnum) {

		// Returned in record state; the caller must replay it before the provider runs, as the
		// load test does together with the WIs.
		WorkAssignment wa = EasyMock.createNiceMock(WorkAssignment.class);
		EasyMock.expect(wa.getWorkassignmentMovePurposeEnum()).andReturn(inMovePurpose).anyTimes();
		EasyMock.expect(wa.getWorkassignmentStatusEnum()).andReturn(inWaStatusEnum).anyTimes();
		return wa;
	}

	protected void planAsTwin(final @NotNull WorkInstruction inWi1, final @NotNull WorkInstruction inWi2) {

		// wi1 is marked as twinned with the next WI and wi2 with the previous, and each returns
		// the other as companion for either boolean argument. Both mocks must still be recording
		// when this is called.
		EasyMock.expect(inWi1.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
		EasyMock.expect(inWi2.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
		EasyMock.expect(inWi1.getTwinCompanion(EasyMock.anyBoolean())).andReturn(inWi2).anyTimes();
		EasyMock.expect(inWi2.getTwinCompanion(EasyMock.anyBoolean())).andReturn(inWi1).anyTimes();
	}

	private static IPushRateTimeGeneratorDataProviderContext getContext(IPushRateTimeGeneratorConfigProvider inConfig, IPushRateTimeGeneratorModel inModel) {

		// A new context for each run, holding only the config provider and the model under their
		// keys.
		IPushRateTimeGeneratorDataProviderContext context = new PushRateTimeGeneratorDataProviderContext();
		context.putValue(IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER, inConfig);
		context.putValue(IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL, inModel);
		return context;
	}

	private static IPushRateTimeGeneratorModel getModel(final @NotNull PointOfWork inPow,
														final @NotNull List<WorkInstruction> inWisForPushRateOffsetCalculation) {

		// Uses one list both for the WI provider and for offset calculation.
		return getModel(inPow, inWisForPushRateOffsetCalculation, inWisForPushRateOffsetCalculation);
	}

	private static IPushRateTimeGeneratorModel getModel(final @NotNull PointOfWork inPow,
														final @NotNull List<WorkInstruction> inAllWis,
														final @NotNull List<WorkInstruction> inWisForPushRateOffsetCalculation) {

		// inAllWis feeds the WI provider while only inWisForPushRateOffsetCalculation is
		// registered on the model; the two-list tests use this to give the provider twin partners
		// outside the offset list. Interleaving is switched on for the POW.
		final IPushRateOffsetWiProvider wiProvider = new PushRateOffsetWiProvider(inAllWis);
		final IPushRateTimeGeneratorModel model = new PushRateTimeGeneratorModel();
		model.addPows(Collections.singletonList(inPow));
		model.addWisForPushRateOffsetCalculation(inWisForPushRateOffsetCalculation);
		model.setPushRateWiProvider(wiProvider);
		model.putValue(IPushRateTimeGeneratorModel.USE_INTERLEAVING_FOR_POW, true);
		return model;
	}

	private void occupyLanesInBackreach(Long inPowGkey, int inIdentifiedCntrs, int inUnidentienedCntrs) {

		sessionForYard1111().invokeRunnable(() -> {

			// The local counters count down while the parameters stay fixed, so every identified
			// lane gets the same X value and every unidentified lane the same Y value; for (2, 1)
			// the lanes get X2, X2, then Y1.
			int identifiedCntrs = inIdentifiedCntrs;
			int unidentifiedCntrs = inUnidentienedCntrs;
			List<CraneSlotOccupant> csoBRLanes = getCraneSlotOccupantRecordsForQcLanes(inPowGkey);
			// Lanes are taken in the order the query returns them; lanes beyond both counts are
			// saved unchanged.
			for (CraneSlotOccupant brLane : csoBRLanes) {
				if (identifiedCntrs > 0) {
					// An identified lane receives X plus the count as both its second and third
					// arguments, then continue moves on to the next lane.
					brLane.updateOccupant(null, "X" + inIdentifiedCntrs, "X" + inIdentifiedCntrs);
					identifiedCntrs--;
					continue;
				}
				if (unidentifiedCntrs > 0) {
					// An unidentified lane receives only the third argument, Y plus the count,
					// with the second left null.
					brLane.updateOccupant(null, null, "Y" + inUnidentienedCntrs);
					unidentifiedCntrs--;
				}
				HibernateApi.getInstance().saveOrUpdate(brLane);
			}
		}).throwIfError();
	}

	private List<CraneSlotOccupant> getCraneSlotOccupantRecordsForQcLanes(Long inPowGkey) {

		// Matches backreach occupants of the POW whose operational position id ends in .A through
		// a LIKE pattern; occupyLanesInBackreach fills them in this result order.
		DomainQuery dq = QueryUtils.createDomainQuery("CraneSlotOccupant").addDqPredicate(PredicateFactory.eq(YardField.CSO_POW_GKEY, inPowGkey))
				.addDqPredicate(PredicateFactory.eq(YardField.CSO_SLOT_TYPE, CraneSlotTypeEnum.Backreach)).addDqPredicate(PredicateFactory.like(YardField.CSO_OPERATIONAL_POS_ID, "%.A"));
		List<CraneSlotOccupant> backreachLaneCsos = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		LOGGER.debug("Number of lanes in the backreach is " + backreachLaneCsos.size());
		return backreachLaneCsos;
	}

	private Map<Long, List<CraneSlotOccupant>> getCraneSlotOccupantRecordsByLane(Long inPowGkey) {

		// Rows with a null position bin are excluded, since Collectors.groupingBy throws
		// NullPointerException on a null key.
		DomainQuery dq = QueryUtils.createDomainQuery("CraneSlotOccupant").addDqPredicate(PredicateFactory.eq(YardField.CSO_POW_GKEY, inPowGkey))
				.addDqPredicate(PredicateFactory.eq(YardField.CSO_SLOT_TYPE, CraneSlotTypeEnum.Backreach)).addDqPredicate(PredicateFactory.isNotNull(YardField.CSO_POSITION_BIN));
		List<CraneSlotOccupant> backreachLaneCsos = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		// Groups the occupants by position bin; the map type and its key order are whatever
		// groupingBy returns.
		return backreachLaneCsos.stream().collect(Collectors.groupingBy(CraneSlotOccupantHbr::getCsoPositionBin));
	}

}
