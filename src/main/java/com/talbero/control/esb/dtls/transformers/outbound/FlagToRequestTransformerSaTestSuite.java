/*
 * Checks that FlagToUpdateContainerMoveRequestTransformer answers Flag and Veto creation events on
 * a unit with exactly as many requests as the unit's carry work instruction allows. One yard
 * session builds the fixture: a vessel-load carry WI, a hold flag whose type applies to the carry
 * (UNIT_LOAD) and one whose type does not (UNIT_DELIVER), plus the veto made by releasing each
 * hold. The test then crafts bus events and feeds them to the transformer through two helpers that
 * assert the message count. Between events it moves the carry WI through PLANNED, CARRY_UNDERWAY
 * and PUT_COMPLETE in separate sessions, so the order of the calls is the scenario.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsVesselLoadTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.rules.Flag;
import com.talbero.services.business.rules.Veto;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagToRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase
{
	static {
		// Sets the transformer and its base class to DEBUG so each skip or generate decision is
		// logged while the suite runs.
		Logger.getLogger(FlagToUpdateContainerMoveRequestTransformer.class).setLevel(Level.DEBUG);
        Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
	}

	public FlagToRequestTransformerSaTestSuite(@NotNull String inTestName)
	{
		super(inTestName);
	}

	public void testHoldAndVetoEvents() throws BizViolation
	{
		// The lambdas below may only capture effectively final locals, so the gkeys built inside
		// the setup session are passed out through these holders.
		final AtomicReference<Long> unitGkey = new AtomicReference<>();
		final AtomicReference<Long> relevantFlagGkey = new AtomicReference<>();
		final AtomicReference<Long> relevantFlagTypeGkey = new AtomicReference<>();
		final AtomicReference<Long> irrelevantFlagGkey = new AtomicReference<>();
		final AtomicReference<Long> irrelevantFlagTypeGkey = new AtomicReference<>();
		final AtomicReference<Long> relevantVetoGkey = new AtomicReference<>();
		final AtomicReference<Long> irrelevantVetoGkey = new AtomicReference<>();

		DtlsVesselLoadTestData data = (DtlsVesselLoadTestData) sessionForYard1111().invokeCallable(() -> {
			// Moves, history and work queues are purged and the test data reset first, so a
			// repeated run starts from the same WI state.
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			resetVesselVisitBerth();
			DtlsVesselLoadTestData testData = DtlsVesselLoadTestData.getTestData();
			testData.reset();

			WorkInstruction carryWi = testData.getCarryWi();
			WorkQueue wq = carryWi.getWiWorkQueue();
			CarrierVisit cv = wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			// The carrier visit and point of work are part of what the transformer reads when it
			// checks the carry WI's point of work, so the expected counts of one depend on this
			// setup.
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);

			PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

			Unit unit = carryWi.getWiUfv().getUfvUnit();
			// The unit gkey is reused later as the applied-to primary key in every crafted event.
			unitGkey.set(unit.getUnitGkey());

			// UNIT_LOAD is the relevant hold: its flag type applies to the carry WI's move kind,
			// so its events should produce a request.
			final EventEnum relevantHoldEvent = EventEnum.UNIT_LOAD;
			Flag relevantFlag = createHoldAndServiceBusinessRule(relevantHoldEvent, unit);
			relevantFlagGkey.set(relevantFlag.getFlagGkey());
			relevantFlagTypeGkey.set(relevantFlag.getFlagFlagType().getFlgtypGkey());
			// Releasing the hold creates a veto that blocks this flag; its gkey becomes the event
			// key for the veto cases.
			relevantVetoGkey.set(releaseHoldOnUnit(relevantHoldEvent, testData.getUnitId(),
					relevantFlagGkey.get()).getVetoGkey());

			// UNIT_DELIVER is the control case: its flag type does not apply to the carry WI's
			// move kind, so its events must produce nothing.
			final EventEnum irrelevantHoldEvent = EventEnum.UNIT_DELIVER;
			Flag irrelevantFlag = createHoldAndServiceBusinessRule(irrelevantHoldEvent, unit);
			irrelevantFlagGkey.set(irrelevantFlag.getFlagGkey());
			irrelevantFlagTypeGkey.set(irrelevantFlag.getFlagFlagType().getFlgtypGkey());
			irrelevantVetoGkey.set(releaseHoldOnUnit(irrelevantHoldEvent, testData.getUnitId(),
					irrelevantFlagGkey.get()).getVetoGkey());

			return testData;
		}).throwIfError().getResult();

		// Flag create event without the applied-to class yields no request.
		Map<MetafieldId, Serializable> flagEventMap = new HashMap<MetafieldId, Serializable>(5);
		flagEventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, "Flag");
		// The map has the applied-to primary and natural keys but no FLAG_APPLIED_TO_CLASS, so the
		// transformer's null check on that field stops it and the count is 0.
		flagEventMap.put(ServicesField.FLAG_APPLIED_TO_PRIMARY_KEY, unitGkey.get());
		flagEventMap.put(ServicesField.FLAG_APPLIED_TO_NATURAL_KEY, data.getUnitId());
		generateFlagEciMessages(relevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, flagEventMap, 0);

		// Flag create event applied to a unit before Carry has been started, yielding one request.
		flagEventMap.put(ServicesField.FLAG_APPLIED_TO_CLASS, LogicalEntityEnum.UNIT);
		// With the class set to UNIT, all three required fields are present and the carry WI is
		// still PLANNED, so one request comes back.
		generateFlagEciMessages(relevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, flagEventMap, 1);

		// Flag update events yield no request.
		generateFlagEciMessages(relevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, flagEventMap, 0);

		// Flag create event for a Flag type that does not apply to Carry.
		generateFlagEciMessages(irrelevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, flagEventMap, 0);

		// Start Carry
		sessionForYard1111().invokeRunnable(() -> {
			// CARRY_UNDERWAY is not treated as carry- or put-complete, so the next flag event
			// still counts one WI.
			WorkInstruction carry = data.getCarryWi();
			carry.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		}).throwIfError();

		// Flag create event after Carry started, yielding one request.
		generateFlagEciMessages(relevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, flagEventMap, 1);

		// Complete Carry
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction carry = data.getCarryWi();
			// Once the move stage is PUT_COMPLETE, the transformer skips the WI, which is why the
			// next event expects 0.
			carry.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
		}).throwIfError();

		// Flag create event after Carry was completed yields no request.
		generateFlagEciMessages(relevantFlagGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, flagEventMap, 0);

		// Reset the Carry to planned
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction carry = data.getCarryWi();
			// The carry goes back to PLANNED so the veto cases start from the same stage as the
			// flag cases.
			carry.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		}).throwIfError();

		// Veto events, analogous to the Flag events above.
		Map<MetafieldId, Serializable> vetoEventMap = new HashMap<>(5);
		vetoEventMap.put(ServicesField.EVNT_APPLIED_TO_CLASS, "Veto");
		vetoEventMap.put(ServicesField.VETO_APPLIED_TO_PRIMARY_KEY, unitGkey.get());
		vetoEventMap.put(ServicesField.VETO_APPLIED_TO_NATURAL_KEY, data.getUnitId());
		// For a veto, the flag type is found through the blocked flag, not the veto's own gkey, so
		// this entry decides relevance.
		vetoEventMap.put(ServicesField.VETO_BLOCKED_FLAG, relevantFlagGkey.get());

		// Veto create event without the applied-to class yields no request.
		generateVetoEciMessages(relevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, vetoEventMap, 0);

		// Veto create event applied to a unit, yielding one request.
		vetoEventMap.put(ServicesField.VETO_APPLIED_TO_CLASS, LogicalEntityEnum.UNIT);
		generateVetoEciMessages(relevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, vetoEventMap, 1);

		// Veto update events yield no request.
		generateVetoEciMessages(relevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, vetoEventMap, 0);

		// Veto create event for a Veto whose flag does not apply to Carry.
		vetoEventMap.put(ServicesField.VETO_BLOCKED_FLAG, irrelevantFlagGkey.get());
		// The blocked flag is switched to the UNIT_DELIVER flag; its type does not apply to the
		// carry, so the count is 0.
		generateVetoEciMessages(irrelevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, vetoEventMap, 0);

		// Veto create events while Carry is underway (one request) and after it was completed (none).
		vetoEventMap.put(ServicesField.VETO_BLOCKED_FLAG, relevantFlagGkey.get());
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY)).throwIfError();
		generateVetoEciMessages(relevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, vetoEventMap, 1);
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE)).throwIfError();
		generateVetoEciMessages(relevantVetoGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, vetoEventMap, 0);
	}

	/**
	 * Releases the hold on the unit and returns the single Veto blocking the given Flag.
	 */
	private Veto releaseHoldOnUnit(EventEnum inHoldEvent, String inUnitId, Long inFlagGkey) throws BizViolation
	{
		// The hold event key and the unit id select the hold to release; that release creates the
		// veto looked up next.
		ControlTestUtils.releaseHoldOnUnit(inHoldEvent.getKey(), inUnitId);
		List relevantVetos = HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Veto")
				.addDqPredicate(PredicateFactory.eq(ServicesField.VETO_BLOCKED_FLAG, inFlagGkey)));
		// Exactly one veto must block the flag; none or duplicates fail the test here rather than
		// giving an ambiguous veto gkey.
		assertEquals(1, relevantVetos.size());
		return (Veto) relevantVetos.get(0);
	}

	/**
	 * Runs the transformer on a crafted Flag bus event and asserts the number of generated messages.
	 */
	@NotNull
	protected Collection<Map<String, Object>> generateFlagEciMessages(@NotNull Serializable inEventGkey,
	                                                                  @NotNull BusEventTypeEnum inBusEventType,
	                                                                  @Nullable Map<MetafieldId, Serializable> inAttributes,
	                                                                  int inExpectedMsgCount) throws BizViolation
	{
		// The event is labelled as entity "Flag" with the given gkey under FLAG_GKEY, which the
		// transformer reads to find the flag type.
		Collection<Map<String, Object>> generatedEciMessages =
				DtlsControlTestUtils.executeBusEventTransformer(getTestUserContextAtYrd1111(),
						new FlagToUpdateContainerMoveRequestTransformer(), inBusEventType, "Flag", ServicesField.FLAG_GKEY,
						inEventGkey, inAttributes);
		// The returned collection is the transformer's output for this event; its size is the
		// request count the scenario expects.
		assertEquals(inExpectedMsgCount, generatedEciMessages.size());
		return generatedEciMessages;
	}

	/**
	 * Runs the transformer on a crafted Veto bus event and asserts the number of generated messages.
	 */
	@NotNull
	protected Collection<Map<String, Object>> generateVetoEciMessages(@NotNull Serializable inEventGkey,
	                                                                  @NotNull BusEventTypeEnum inBusEventType,
	                                                                  @Nullable Map<MetafieldId, Serializable> inAttributes,
	                                                                  int inExpectedMsgCount) throws BizViolation
	{
		// The event is labelled as entity "Veto" keyed by VETO_GKEY; the transformer still reads
		// the flag from VETO_BLOCKED_FLAG in the attribute map.
		Collection<Map<String, Object>> generatedEciMessages =
				DtlsControlTestUtils.executeBusEventTransformer(getTestUserContextAtYrd1111(),
						new FlagToUpdateContainerMoveRequestTransformer(), inBusEventType, "Veto", ServicesField.VETO_GKEY,
						inEventGkey, inAttributes);
		assertEquals(inExpectedMsgCount, generatedEciMessages.size());
		return generatedEciMessages;
	}

}
