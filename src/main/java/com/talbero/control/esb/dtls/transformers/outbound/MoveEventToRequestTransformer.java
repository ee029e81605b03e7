/*
 * Turns MoveEvent creation events for unit yard moves into ContainerAdd and ContainerRemove
 * requests. generateDtlsRequest filters by entity name and event type and reads the move event
 * gkey and unit facility visit gkey from the event. createRequests then hydrates both in a
 * PersistenceTemplate, keeps only UNIT_YARD_MOVE events with at least one position, and lets the
 * inherited createContainerAddRemoveRequestsOnUnitMove fill the request list from the from and to
 * positions.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.Request;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveEventToRequestTransformer extends AbstractRequestTransformer
{
	@Override
	@Nullable
	protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent,
	                                            @NotNull UserContext inUserContext,
	                                            @NotNull String inAdapterId,
	                                            @NotNull BusEventTypeEnum inEventType) throws BizViolation
	{
		if (!"MoveEvent".equals(inBusEvent.getPrimaryEntityName()))
			return null;
		// Only newly created move events are handled; any other event type returns null.
		if (!BusEventTypeEnum.DB_ENTITY_CREATED.equals(inEventType))
			return null;

		// Both gkeys are required; if either is missing the event is dropped with no request.
		Long mveGkey = (Long)inBusEvent.getFieldValue(ServicesField.EVNT_GKEY);
		Long ufvGkey = (Long)inBusEvent.getFieldValue(ServicesMovesField.MVE_UFV);
		if (mveGkey == null || ufvGkey == null)
			return null;
		return createRequests(inUserContext, inAdapterId, mveGkey, ufvGkey);
	}

	@Nullable
	private List<Request> createRequests(@NotNull UserContext inUserContext,
			                               @NotNull String inAdapterId,
			                               @NotNull Long inMveGkey,
			                               @NotNull Long inUfvGkey) throws BizViolation
	{
		// Hydration runs in a PersistenceTemplate under the caller's user context; any collected
		// error is rethrown as a BizViolation.
		PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);
		if (pt.invokeCallable(() -> {
			final MoveEvent mve = MoveEvent.hydrate(inMveGkey);
			// Event types are compared by id, so only yard moves go on; every other move event
			// type gives a null result.
			if (!EventEnum.UNIT_YARD_MOVE.getId().equals(mve.getEventTypeId())) {
				LOGGER.debug("not a UNIT_YARD_MOVE; ignoring event");
				return null;
			}

			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
			LocPosition fromPos = mve.getMveFromPosition();
			LocPosition toPos = mve.getMveToPosition();
			// A single null position is allowed through; only when both are null is there nothing
			// to compare.
			if (fromPos == null && toPos == null) {
				LOGGER.warn("both move positions are null; ignoring event");
				return null;
			}

			LOGGER.info("position of " + ufv.toString() + " changed from " + fromPos + " to " +
					toPos + ", evaluating the need to send ContainerAdd-/-RemoveRequest");
			// The helper adds requests to this list, so it can come back empty when the move needs
			// no add or remove.
			final List<Request> moveRequests = new ArrayList<>();
			createContainerAddRemoveRequestsOnUnitMove(moveRequests, ufv, fromPos, toPos);
			return moveRequests;
		}).hasError()) {
			throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
		}
		return pt.getResult();
	}

	private static final Logger LOGGER = Logger.getLogger(MoveEventToRequestTransformer.class);
}
