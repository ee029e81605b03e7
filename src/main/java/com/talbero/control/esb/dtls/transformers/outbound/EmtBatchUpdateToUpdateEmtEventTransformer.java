/*
 * Turns an estimated-move-time batch bus event into one DTLS UpdateEstimatedMoveTimeEvent.
 * generateDtlsEvent reads the map of work instruction gkey to estimated time from the event.
 * createUpdateEstimatedMoveTimeEvent then resolves the work queue name through findWorkQueueName,
 * which runs inside a persistence template, and adds one entry per non-null time. Null is
 * returned, so no event goes out, when the map is empty or the queue cannot be used.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EmtBatchUpdate to UpdateEstimatedMoveTimeEvent transformer
 */
public class EmtBatchUpdateToUpdateEmtEventTransformer extends AbstractEventTransformer {
	@Nullable
	@Override
	protected List<Event> generateDtlsEvent(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext, @NotNull String inAdapterId,
											@NotNull BusEventTypeEnum inEventType) throws BizViolation {
		// The check runs only when JVM assertions are enabled; otherwise an event of another type
		// is processed as is.
		assert BusEventTypeEnum.EMT_BATCH_UPDATED.getKey().equals(inBusEvent.getEventType()) : String.format("wrong bus event type(%s)", inBusEvent.getEventType());

		//noinspection unchecked
		Map<Long, Date> eventAttributes = (Map)inBusEvent.getFieldValue(InventoryBizMetafield.ESTIMATED_MOVE_TIME_UPDATE);
		// A null or empty map gives null rather than an event with no entries.
		if(eventAttributes == null || eventAttributes.isEmpty()) {
			return null;
		}

		return createUpdateEstimatedMoveTimeEvent(inBusEvent, inUserContext, eventAttributes);
	}

	@Nullable
	private List<Event> createUpdateEstimatedMoveTimeEvent(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext, Map<Long, Date> inEventAttributes) throws BizViolation {
		String wqName = findWorkQueueName(inBusEvent, inUserContext);
		if(wqName == null) {
			return null;
		}

		UpdateEstimatedMoveTimeEvent emtEvent = new UpdateEstimatedMoveTimeEvent();
		emtEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		emtEvent.setWorkQueueID(wqName);

		// A single calendar is reused for the whole loop; setTime resets it on each pass.
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		List<UpdateEstimatedMoveTimeEvent.EstimatedMoveTime> estimatedMoveTimeList = emtEvent.getEstimatedMoveTime();
		for (Map.Entry<Long, Date> entry : inEventAttributes.entrySet()) {
			try {
				// Null times are skipped, so the list can be shorter than the map; if every time
				// is null, the event is still returned with an empty list.
				if (entry.getValue() == null) {
					LOGGER.info("Skipping WorkInstruction gkey - " + entry.getKey() + ", EMT is null");
					continue;
				}
				UpdateEstimatedMoveTimeEvent.EstimatedMoveTime emtForWi = new UpdateEstimatedMoveTimeEvent.EstimatedMoveTime();
				gregorianCalendar.setTime(entry.getValue());
				XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);

				// The container move ID is the gkey key as a decimal string, so 12345L becomes
				// "12345".
				emtForWi.setContainerMoveID(entry.getKey().toString());
				emtForWi.setEMT(calendar);
				estimatedMoveTimeList.add(emtForWi);
			} catch (DatatypeConfigurationException datatypeConfigurationException) {
				// A DatatypeFactory failure aborts the whole batch rather than skipping one entry.
				throw EciFailure.wrap(datatypeConfigurationException);
			}
		}


		return Collections.singletonList(emtEvent);
	}

	@Nullable
	private String findWorkQueueName(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext) throws BizViolation {
		PersistenceTemplate<String> pt = new PersistenceTemplate<>(inUserContext);
		// The lambda's return value becomes pt.getResult(); if the call records an error, the
		// collected messages are thrown as a BizViolation instead.
		if(pt.invokeCallable(() -> {
			Long wqGkey = (Long) inBusEvent.getFieldValue(MovesField.WQ_GKEY);
			assert wqGkey != null : "null work queue gkey";

			WorkQueue wq = WorkQueue.hydrate(wqGkey);
			if (wq == null) {
				LOGGER.warn("Could not find WQ with Gkey " + wqGkey + ", ignoring event");
				return null;
			}
			// An active flag of null counts as inactive.
			if (!Boolean.TRUE.equals(wq.getActive())) {
				LOGGER.debug(wq.toString() + " is inactive, ignoring event");
				return null;
			}
			// A queue with no point of work valid for DTLS is ignored.
			if (DtlsTransformerUtils.getValidPowForDtls(wq) == null) {
				return null;
			}

			return wq.getWqName();
		}).hasError()) {
			throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
		}

		return pt.getResult();
	}

	private static final Logger LOGGER = Logger.getLogger(EmtBatchUpdateToUpdateEmtEventTransformer.class);
}
