/*
 * Turns Flag and Veto creation events on a unit into UpdateContainerMoveRequests for that unit's
 * pending work instructions. generateDtlsRequest filters by entity and event type and reads the
 * applied-to natural key, primary key and class from the Flag or Veto fields.
 * createContainerUpdateRequests then runs inside a PersistenceTemplate, picks the flag gkey (a
 * veto's blocked flag, or the flag's own gkey) and passes it to createUpdateContainerMoveRequests.
 * That method hydrates the flag and walks the unit's work instructions, keeping only those with a
 * valid point of work, no carry or put complete, and a move kind the flag type applies to.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.control.beans.dtls.Request;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.ServicesField;
import com.talbero.services.business.rules.Flag;
import com.talbero.services.business.rules.FlagType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagToUpdateContainerMoveRequestTransformer extends AbstractRequestTransformer
{
	@Override
	@Nullable
	protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent,
	                                            @NotNull UserContext inUserContext,
	                                            @NotNull String inAdapterId,
	                                            @NotNull BusEventTypeEnum inEventType) throws BizViolation
	{
		// Any other entity returns null, meaning no request.
		if (!"Flag".equals(inBusEvent.getPrimaryEntityName()) && !"Veto".equals(inBusEvent.getPrimaryEntityName()))
			return null;
		// Only creation counts; the test suite shows that updates on the same flag or veto give no
		// request.
		if (!BusEventTypeEnum.DB_ENTITY_CREATED.equals(inEventType))
			return null;
		String unitId = null;
		Long unitGkey = null;
		LogicalEntityEnum flagAppliedToClass = null;
		// A veto carries its own applied-to fields, so the same three values are read from
		// different field ids depending on the entity.
		if("Veto".equals(inBusEvent.getPrimaryEntityName())){
				unitId = (String) inBusEvent.getFieldValue(ServicesField.VETO_APPLIED_TO_NATURAL_KEY);
				unitGkey = (Long) inBusEvent.getFieldValue(ServicesField.VETO_APPLIED_TO_PRIMARY_KEY);
				flagAppliedToClass = (LogicalEntityEnum) inBusEvent.getFieldValue(ServicesField.VETO_APPLIED_TO_CLASS);
			}
		else{
			unitId = (String) inBusEvent.getFieldValue(ServicesField.FLAG_APPLIED_TO_NATURAL_KEY);
			unitGkey = (Long) inBusEvent.getFieldValue(ServicesField.FLAG_APPLIED_TO_PRIMARY_KEY);
			flagAppliedToClass = (LogicalEntityEnum) inBusEvent.getFieldValue(ServicesField.FLAG_APPLIED_TO_CLASS);
		}
		// A missing natural key, primary key or class means no unit to look up, so the event is
		// dropped rather than failing.
		if (unitId == null || unitGkey == null || flagAppliedToClass == null) {
			return null;
		}
		// A flag on any logical entity other than UNIT gives null, even when all three fields are
		// set.
		if (!LogicalEntityEnum.UNIT.equals(flagAppliedToClass)) {
			// Only flags applied to units are handled.
			return null;

		}
		return createContainerUpdateRequests(inUserContext, inAdapterId, inBusEvent,
				flagAppliedToClass, unitGkey, unitId);
	}

	@Nullable
	private List<Request> createContainerUpdateRequests(@NotNull UserContext inUserContext,
	                                                    @NotNull String inAdapterId,
	                                                    @NotNull IBusEvent inBusEvent,
	                                                    @NotNull LogicalEntityEnum inFlagAppliedToClass,
	                                                    @NotNull Long inUnitGkey,
	                                                    @NotNull String inUnitId) throws BizViolation
	{
		// The lookup and hydration run in a PersistenceTemplate under the caller's user context;
		// any error it collects is turned into a BizViolation.
		PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);
		if (pt.invokeCallable(() -> {
			Long flagGkey = null;
			if("Veto".equals(inBusEvent.getPrimaryEntityName())){
				// For a veto, the flag type that matters is that of the flag it blocks, so the
				// veto's own gkey is not used.
				flagGkey = (Long) inBusEvent.getFieldValue(ServicesField.VETO_BLOCKED_FLAG);
			}
			else{
				flagGkey = (Long) inBusEvent.getFieldValue(ServicesField.FLAG_GKEY);
			}
			if (flagGkey == null) {
				LOGGER.warn("flagGkey=" + flagGkey + " inside createContainerUpdateRequests, ignoring event");
				// This null is the template's result and becomes the method's return value, so the
				// caller sees no requests.
				return null;
			}
			return createUpdateContainerMoveRequests(inUserContext, inAdapterId, inBusEvent, inUnitGkey, inUnitId, flagGkey);
		}).hasError()) {
			throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
		}
		// This is the list built by createUpdateContainerMoveRequests, or null when the flag gkey
		// was missing.
		return pt.getResult();
	}

	@NotNull
	private List<Request> createUpdateContainerMoveRequests(@NotNull UserContext inUserContext,
	                                                        @NotNull String inAdapterId,
	                                                        @NotNull IBusEvent inBusEvent,
	                                                        @NotNull Long inUnitGkey,
	                                                        @NotNull String inUnitId,
	                                                        @NotNull Long inFlagGkey) throws BizViolation
	{
		Flag flag = Flag.hydrate(inFlagGkey);
		FlagType flagType = flag.getFlagFlagType();
		// The list may stay empty when every WI is skipped; it is never null.
		List<Request> requests = new ArrayList<>(1);
		List<WorkInstruction> wiList = WorkInstruction.findByUnitGkey(inUnitGkey);
		for (WorkInstruction wi : wiList) {
			if (getValidPowForDtls(wi) == null)
				continue;
			// Per the test suite, a WI at CARRY_UNDERWAY still passes this check and one at
			// PUT_COMPLETE is skipped.
			if (wi.isCarryOrPutComplete()) {
				LOGGER.info("Skipping " + wi.getWiMoveStage() + " " + wi.describeWi());
				continue;
			}
			// The check takes an array of flag type keys; here it holds only this flag's type.
			if (!isSomeFlagTypeApplicableToWiMoveKind(
					new Serializable[] { flagType.getFlgtypGkey() }, wi.getWiMoveKind()))
			{
				LOGGER.info("Skipping " + wi.describeWi() + ", " + flagType + " does not apply to " + wi.getWiMoveKind());
				continue;
			}
			LOGGER.info("Will generate UpdateContainerMoveRequest for " + wi.describeWi() + " on" +
					" creation of " + flagType + " " + inBusEvent.getPrimaryEntityName() + ", which applies" +
					" to " + wi.getWiMoveKind());
			// Each WI that passes every check gets its own request, so a unit with two eligible
			// WIs would give two.
			requests.add(createUpdateContainerMoveRequest(inAdapterId, wi, inBusEvent, null));
		}
		return requests;
	}

	private static final Logger LOGGER = Logger.getLogger(FlagToUpdateContainerMoveRequestTransformer.class);
}
