/*
 * Builds STS cycle events for active vessel points of work and wraps each event in a copy of the
 * incoming message map. doTransform takes the adapter id from the map and calls
 * createSTSCycleEventList. That method runs inside a persistence transaction: it finds the active
 * vessel points of work in A4 dispatch mode and builds one event per point of work from its active
 * work instructions. Each event goes through the ECI extension transform, and only events that
 * still carry a QC id are kept. Discharge and load instructions are each grouped into cycle
 * entries that count matching instructions.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CompositionTypeEnum;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.STSCycleEvent;
import com.talbero.control.beans.tls.STSCycleInformation;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public final class STSCycleEventTransformer extends AbstractTransformer {

	/**
	 * Passed to findActivePowWis in seconds, so 15 becomes 900.
	 */
	private static final int HORIZON_IN_MINS = 15;
	
	@Override
	protected Object doTransform(@NotNull Object inSrc, @Nullable String inEnc) throws TransformerException {
		// Input that is not a Map is returned unchanged, so this transformer lets it pass through.
		if (!(inSrc instanceof Map)) {
			TlsTransformerUtils.logAtDebug(LOGGER_STSCET, "Can't transform into DriveTimeMatrixRequest because inSrc not a map!");
			return inSrc;
		}

		Map map = (Map) inSrc;
		// The adapter id picks both the user context for the transaction and the ECI extension
		// mapping applied to each event.
		String eciAdapterId = (String) map.get("eciAdapterId");
		List<Event> events = createSTSCycleEventList(eciAdapterId);
        LogUtils.forceLogAtInfo(LOGGER_STSCET, String.format("Created list of %s STSCycleEvents.", events.size()));

		// With no events, the empty List<Event> itself is returned rather than a list of maps.
		if (events.isEmpty()) {
			return events;
		}
		List<Map> msgList = new ArrayList<Map>(events.size());
		for (Event event : events) {
			// Each output map is a shallow copy of the input with the event stored under
			// "tls_request_message", sized one larger for that key; for example, 3 events and a
			// 4-key input give 3 maps of 5 keys each.
			Map returnMsg = new HashMap(map.size() + 1);
			for (Object key : map.keySet()) {
				returnMsg.put(key, map.get(key));
			}
			returnMsg.put("tls_request_message", event);
			msgList.add(returnMsg);
		}
		return msgList;
	}

	@NotNull
	public static List<Event> createSTSCycleEventList(@NotNull final String inEciAdapterId) {
		// The callback hands its list back through setResult, and the list is read with getResult
		// once the template returns without error.
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
				List<PointOfWork> powList = controlFinder.findActiveVesselPows(PowDispatchModeEnum.A4);
				// Having no active points of work is not an error: the result is an empty list.
				if (powList == null || powList.isEmpty()) {
					TlsTransformerUtils.logAtDebug(LOGGER_STSCET, "findActiveVesselPows resulted in null or empty list");
					setResult(new ArrayList<Event>(0));
					return;
				}
				List<Event> events = new ArrayList<Event>(powList.size());
				for (PointOfWork pow : powList) {
					STSCycleEvent event = createSTSCycleEventForQc(controlFinder, pow.getPointofworkGkey(), pow.getPointofworkName());
					// A null event means the work instruction lookup returned null, so that point
					// of work is skipped.
					if (event != null) {
						STSCycleEvent eventOut = (STSCycleEvent) EciExtensionUtils.transformN4ToEci(inEciAdapterId, EciBizMetafield.ECI_EVENT, event);
						// The extension transform can clear the QC id to drop an event; dropped
						// events are logged, not returned.
						if (null != eventOut.getQCID()) {
							events.add(eventOut);
						} else {
							TlsTransformerUtils.logAtInfo(LOGGER_STSCET, "STSCycleEvent for QCID (%s) is discarded by groovy", pow.getPointofworkName());
						}
					}
				}
                setResult(events);
			}
		};

		EciEventHelper eciEventHelper = new EciEventHelper(inEciAdapterId);
		UserContext userContext = eciEventHelper.getUserContext();
        // This assert is checked only when assertions are enabled; otherwise a null context goes
        // on to the PersistenceTemplate.
        assert userContext != null : "No userContext defined";
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
		// A failed transaction is only logged and never thrown, so the caller gets an empty list.
		if (messageCollector.hasError()) {
			LOGGER_STSCET.error(String.format("createSTSCycleEventList failed, reason: %s", CarinaUtils.convertToBizViolation(messageCollector)));
			return new ArrayList<Event>(0);
		}
		return (List<Event>) persistenceCallback.getResult();
	}

	/**
	 * Returns null only when the finder returns a null list; an empty list still gives an event
	 * with empty discharge and load entries.
	 */
	@Nullable
	private static STSCycleEvent createSTSCycleEventForQc(@NotNull IControlFinder inControlFinder, @NotNull Serializable inPowPkey, @NotNull String inQcId) {
		List<WorkInstruction> wiList = inControlFinder.findActivePowWis(inPowPkey, HORIZON_IN_MINS * 60 /* convert mins to secs */);
		if (wiList == null) {
			TlsTransformerUtils.logAtDebug(LOGGER_STSCET, "findActivePowWis resulted in null list");
			return null;
		}
		List<WorkInstruction> dschList = new ArrayList<WorkInstruction>();
		List<WorkInstruction> loadList = new ArrayList<WorkInstruction>();
		// Instructions whose move kind is neither vessel discharge nor vessel load are left out of
		// both lists.
		for (WorkInstruction wi : wiList) {
			if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
				dschList.add(wi);
			} else if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind())) {
				loadList.add(wi);
			}
		}
		STSCycleEvent event = new STSCycleEvent();
		event.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		event.setQCID(inQcId);
		addCycleInfo(dschList, event.getDischarge());
		addCycleInfo(loadList, event.getLoad());
		return event;
	}

	/**
	 * Merges each instruction into the list by linear search: a match raises that entry's quantity
	 * by one, and no match appends a new entry with quantity 1. For example, two twin 40-foot
	 * loads in one queue and one single load give entries with quantities 2 and 1.
	 */
	private static void addCycleInfo(@NotNull List<WorkInstruction> inWiList, @NotNull List<STSCycleInformation> inCycleInfoList) {
		for (WorkInstruction wi : inWiList) {
			STSCycleInformation cycleInfo = createCycleInfo(wi);
			// Search if this WI can be added to an existing set based on matching criteria, if so just add 1 to quantity (increment the counter)
			STSCycleInformation cycleInfoFound = null;
			for (STSCycleInformation cycleInfoListed : inCycleInfoList) {
				if (matchCycleInfo(cycleInfoListed, cycleInfo)) {
					cycleInfoFound = cycleInfoListed;
					break;
				}
			}
			if (cycleInfoFound != null) {
				// Increment quantity to reflect the current number we have on our hands / total
				cycleInfoFound.setQuantity(cycleInfoFound.getQuantity() + 1L);
				TlsTransformerUtils.logAtTrace(LOGGER_STSCET, "Increment counter for: %s", wi.describeWi());
			} else {
				// No match, add it to the list
				inCycleInfoList.add(cycleInfo);
				TlsTransformerUtils.logAtTrace(LOGGER_STSCET, "Add to list for: %s", wi.describeWi());
			}
		}
	}

	/**
	 * Bay id and quantity are not compared, so instructions from different bays of one work queue
	 * merge, and the first entry's bay id is kept.
	 */
	private static boolean matchCycleInfo(@NotNull STSCycleInformation inCycleInfo1, @NotNull STSCycleInformation inCycleInfo2) {
		boolean equals = inCycleInfo1.getCompositionType() == inCycleInfo2.getCompositionType();
		equals &= inCycleInfo1.getContainerLength() == inCycleInfo2.getContainerLength();
		equals &= inCycleInfo1.getVesselVisitID().equals(inCycleInfo2.getVesselVisitID());
		equals &= inCycleInfo1.getWorkQueueID().equals(inCycleInfo2.getWorkQueueID());
		return equals;
	}

	/**
	 * Builds an entry for one instruction using the vessel visit, row and name of its work queue,
	 * its composition and the container length in millimetres.
	 */
	private static STSCycleInformation createCycleInfo(@NotNull WorkInstruction inWi) {
		STSCycleInformation cycleInfo = new STSCycleInformation();
		WorkQueue wq = inWi.getWiWorkQueue();
		TlsTransformerUtils.logAtTrace(LOGGER_STSCET, "WQ-details vesselId/BayId: %s/%s", wq.getWqPosLocId(), wq.getWqRow());
		cycleInfo.setVesselVisitID(wq.getWqPosLocId());
		cycleInfo.setBayID(wq.getWqRow());
		cycleInfo.setWorkQueueID(wq.getWqName());
		cycleInfo.setCompositionType(getCompositionEnum(inWi));

		cycleInfo.setContainerLength(inWi.getContainer().getEqLengthMm());

		// Set to 1 and increment as more WIs are added
		cycleInfo.setQuantity(1L);
		return cycleInfo;
	}

	/**
	 * The twin flag and tandem membership together give the type: not twinned gives TANDEM or
	 * SINGLE, twinned and tandem gives QUAD, and twinned without tandem gives TWIN.
	 */
	private static CompositionTypeEnum getCompositionEnum(@NotNull WorkInstruction inWi) {
		if (TwinWithEnum.NONE.equals(inWi.getWiTwinWith())) {
			// could be SINGLE or TANDEM
			return inWi.isPartOfTandemSet() ? CompositionTypeEnum.TANDEM : CompositionTypeEnum.SINGLE;
		} else if (inWi.isPartOfTandemSet()) {
			return CompositionTypeEnum.QUAD;
		} else {
			return CompositionTypeEnum.TWIN;
		}
	}

	/**
	 * Static, so the static methods above can use it even though it is declared last.
	 */
	private static final Logger LOGGER_STSCET = LogManager.getLogger(STSCycleEventTransformer.class);
}
