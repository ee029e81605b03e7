/*
 * Turns an inbound TLS telemetry message into ECI bus events for container handling equipment
 * (CHE). generateEciEvents reads the adapter id and the TelemetryDataEvent from the message, and
 * handleTelemetryDataEvent hands each CHE record, with the message's single timestamp, to
 * handleCheTelemetry, which appends events to the caller's collection. For yard cranes, a dotted
 * position label is resolved to a yard bin inside a persistence transaction. For ASH records, x/y
 * coordinates are set as the anchor of the CHE's stored last known position, and an energy level
 * is read. Per CHE record at most one energy-state event and then one status event are added.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TelemetryDataEventGenerator extends AbstractEciEventGenerator {

	private static final Logger LOGGER = Logger.getLogger(TelemetryDataEventGenerator.class);

	/**
	 * Both message fields must be present and non-null before any work is done; after generation,
	 * every event in the collection is logged, including any the caller had already put there.
	 */
	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
		// Retrieve values from eci message
		String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
		TelemetryDataEvent eventIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(TelemetryDataEvent.class, "tls_request_message");

		// transform the message into  inOutEvents
		handleTelemetryDataEvent(eventIn, eciAdapterId, inOutEvents);
		for (IBusEvent busEvent : inOutEvents) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->(TLS-event %s) into %s", eventIn.getClass().getSimpleName(), busEvent));
		}
	}

	void handleTelemetryDataEvent(
			@NotNull TelemetryDataEvent inEvent,
			@NotNull String inAdapterId,
			@NotNull Collection<IBusEvent> inOutEvents) {

		// The helper is resolved from the adapter id and passed through failOnNull, whose message
		// points at the adapter id as the likely cause.
		EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no inEciEventHelper, check adapterId");

		XMLGregorianCalendar timeStamp = inEvent.getTimestamp();
		List<CHETelemetryData> cheDataList = inEvent.getCHETelemetryData();
		// Records are handled in list order, so the events appear in the same CHE order; a record
		// skipped for an unknown CHE does not stop the records after it.
		for (CHETelemetryData cheData : cheDataList) {
			handleCheTelemetry(cheData, timeStamp, eciEventHelper, inOutEvents);
		}
	}

	/**
	 * Builds one attribute map per CHE record and turns it into a status event, plus an
	 * energy-state event for a non-green ASH energy level; returns without adding anything when
	 * the CHE kind cannot be resolved or no attribute was found.
	 */
	static void handleCheTelemetry(@NotNull CHETelemetryData inCheData, @NotNull XMLGregorianCalendar inTimeStamp,
								   @NotNull EciEventHelper inEciEventHelper, @NotNull Collection<IBusEvent> inOutEvents) {
		// Validate event content
		UserContext userContext = TlsEventGeneratorUtils.failOnNull(inEciEventHelper.getUserContext(), "no user context");
		TlsEventGeneratorUtils.failOnNull(inCheData.getTelemetryData(), "Missing TelemetryData!");

		// Retrieve CHE and CHEKIND
		String cheName = inCheData.getCHEID();
		CheKindEnum cheKind = BaseTlsEventGeneratorUtils.retrieveCheKind(cheName, inCheData, userContext);
		// An unresolved CHE is only logged, so one bad record does not fail the whole message.
		if (cheKind == null) {
			TlsTransformerUtils.logAtWarn(LOGGER, "Unknown CHE %s received from TLS, check CHE existence in N4!", cheName);
			return;
		}

		// Build event attributes and add them to the event
		Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>();

		// Item ids: yard crane 11000 = position; ASH 10000 = x-coordinate, 10001 = y-coordinate, 10003 = energyLevel
		Long xCoord = null, yCoord = null; // must both be present to be evaluated
		Long energyLevel = null; // no need to wait for xCoord, yCoord, this is independent
		// If an item id repeats, the later item overwrites the earlier value, because each case
		// simply reassigns or re-puts its value.
		for (TelemetryDataItem item : inCheData.getTelemetryData()) {
			final long itemId = item.getID();
			String itemValue = item.getValue();

			// Yard cranes use only item 11000; an unparsable label yields null and adds no
			// position attributes.
			if (Che.isYardCrane(cheKind)) {
				switch ((int) itemId) {
					case 11000:
						LocPosition locPos = convertAscPosition2LocPosition(itemValue, userContext);
						if (locPos != null) {
							((Map) attrMap).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPos);
							attrMap.put(ArgoField.CHE_LAST_POSITION, locPos.getPosName());
						}
						break;
				}
			} else if (CheKindEnum.ASH.equals(cheKind)) {
				switch ((int) itemId) {
					case 10000:
						// Values are truncated toward zero, e.g. "1000.7" becomes 1000 (see
						// getLongOrNull).
						xCoord = getLongOrNull(itemValue, "x-coordinate");
						break;
					case 10001:
						yCoord = getLongOrNull(itemValue, "y-coordinate");
						break;
					case 10003:
						// forward to ARGO as a percentage value
						energyLevel = getLongOrNull(itemValue, "energyLevel");
						// A non-numeric energy value leaves energyLevel null, so neither the
						// percent attribute nor the energy-state event is produced.
						if (energyLevel != null) {
							attrMap.put(ArgoField.CHE_ENERGY_LEVEL, energyLevel); // in %
						}
						break;
				}
			}
		}

		// The coordinates are applied only when both are present. They are set as the anchor of
		// the position the facade currently stores for the CHE, so a CHE without a stored position
		// loses them, while its energy level is still handled.
		if (xCoord != null && yCoord != null) {
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();
			ValueSource cheVao = EciConfigurationHelper.getEciBizFacade().loadCheValues(userContext, mc, cheName, ArgoField.CHE_LAST_KNOWN_LOC_POS);
			assertNoErrors(mc);
			TlsEventGeneratorUtils.failOnNull(cheVao, "%s for CHE(%s)", "retrieving CHE_LAST_KNOWN_POS failed", cheName);

			LocPosition locPos = (LocPosition) cheVao.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
			if (locPos == null) {
				TlsTransformerUtils.logAtWarn(LOGGER, "No last known position for CHE %s, coordinates dropped", cheName);
			} else {
				// With x=1000 and y=2000 the anchor is the point (1000.0, 2000.0); the long values
				// widen to the doubles that Coordinate takes.
				Point locPosAnchor = new GeometryFactory().createPoint(new Coordinate(xCoord, yCoord));
				locPos.setPosAnchor(locPosAnchor);

				((Map) attrMap).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPos);
				attrMap.put(ArgoField.CHE_LAST_POSITION, locPos.getPosName());
			}
		}

		if (energyLevel != null) {
			// The energy-state event carries only the converted state and is added before the
			// status event, so it comes first in the collection.
			BatteryStateEnum energyState = Che.convertEnergyLevel(inEciEventHelper.getUserContext(), energyLevel, cheKind);
			// only raise an ECI_ASH_ENERGY_STATE_UPDATED event when energy state has a relevant state, i.e. if not "green"
			if (!BatteryStateEnum.GREEN.equals(energyState)) {
				Map<MetafieldId, Serializable> energyLevelEventAttributes = new HashMap<MetafieldId, Serializable>(1);
				((Map) energyLevelEventAttributes).put(ArgoField.CHE_ENERGY_STATE_ENUM, energyState);
				inOutEvents.add(inEciEventHelper.createEciCheEvent(
						BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED,
						cheName, energyLevelEventAttributes));
			}
		}

		// The energy-state event above may already have been added even when this check ends the
		// method without a status event.
		if (attrMap.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "No valid attributes/item-ids found!");
			return;
		}

		// Append timestamp
		attrMap.put(ArgoField.CHE_LAST_TIME, inTimeStamp.toGregorianCalendar().getTime());

		BusEventTypeEnum busEventType;
		// Yard cranes map to the ASC status event and auto shuttles to the AGV status event; any
		// other kind leaves null, which the check below reports.
		if (Che.isYardCrane(cheKind)) {
			busEventType = BusEventTypeEnum.ECI_ASC_STATUS_UPDATED;
		} else if (Che.isAutoShuttle(cheKind)) {
			busEventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED;
		} else {
			busEventType = null;
		}
		TlsEventGeneratorUtils.failOnNull(busEventType, "Unsupported cheKind %s for %s, check CHE configurations!", cheKind, cheName);

		inOutEvents.add(inEciEventHelper.createEciCheEvent(busEventType, cheName, attrMap));
	}

	/**
	 * Parses through Double so decimal text is accepted, then truncates: "67.9" gives 67 and
	 * "-0.5" gives 0. Text that is not a number is logged and yields null instead of an exception.
	 */
	@Nullable
	private static Long getLongOrNull(@Nullable String inValue, @NotNull final String inLabel) {
		if (inValue == null) {
			return null;
		}

		Double value = null;
		try {
			value = Double.valueOf(inValue);
		} catch (NumberFormatException ingored) {
			TlsTransformerUtils.logAtError(LOGGER, "Received non-number %s = %s", inLabel, inValue);
		}
		return value != null ? value.longValue() : null;
	}

	/**
	 * Runs the lookup inside a persistence transaction: the callback stores its result with
	 * setResult, and the method reads it back through getResult. Returns null when the label is
	 * null, no bin matches, or the message collector holds an error.
	 */
	@Nullable
	protected static LocPosition convertAscPosition2LocPosition(@NotNull final String inAscPosition, @NotNull final UserContext inUserContext) {
		PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
		MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {

			@Override
			protected void doInTransaction() {
				if (inAscPosition == null) {
					TlsTransformerUtils.logAtError(LOGGER, "convertAscPosition2LocPosition returning null: AscPosition should be in format AAABLL, but position is: %s", inAscPosition);
					setResult(null);
					return;
				}

				// The reported position of a CHE is expected to have the form HH.B.RR, e.g. A09.A.13,
				// which is split into block (HH) and two further tokens. The block label scheme
				// decides which of those tokens is the bay and which is the lane.

				final String[] positionParts = inAscPosition.split("\\."); // returns [areaId, token1, token2]
				// "A09.A.01" splits into ["A09", "A", "01"]; any missing token becomes an empty
				// label, so a short label fails the bin lookup instead of throwing.
				final String areaId = positionParts.length > 0 ? positionParts[0] : "";

				final Yard yard = ContextHelper.getThreadYard();
				// The assertion is checked only when JVM assertions are enabled.
				assert(yard != null);
				AbstractBin yardBin = yard.getYrdBinModel();
				YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(yardBin, YardBinModel.class);

				StackBlock block = StackBlock.findStackBlock(binModel, areaId);
				// An unknown block has no scheme; the bin lookup below then finds no block and returns null.
				PositionLabelScheme scheme = block != null ? new PositionLabelScheme(block.getAyblkLabelSchemeHost()) : null;

				final String bayId;
				final String laneId;
				// For "A09.A.01", a row-before-column scheme gives bay "A" and lane "01".
				// Otherwise, including when the block is unknown, lane is "A" and bay is "01".
				if (scheme != null && scheme.isRowBeforeColumn()) {
					bayId = (positionParts.length > 1) ? positionParts[1] : "";
					laneId = (positionParts.length > 2) ? positionParts[2] : "";
				} else {
					laneId = (positionParts.length > 1) ? positionParts[1] : "";
					bayId = (positionParts.length > 2) ? positionParts[2] : "";
				}

				YardBinModel ybm = yardBin != null ? YardBinModel.downcast(yardBin) : null;

				if (ybm == null) {
					LOGGER.error("convertAscPosition2LocPosition returning null:  Could not find yard bin model for context.");
					setResult(null);
					return;
				}
				// Get the yard block
				AbstractYardBlock blockBin = ybm.findYardBlockFromCode(areaId);
				StackBlock stackBlock = null;
				if (blockBin != null) {
					stackBlock = StackBlock.downcast(blockBin);
				}

				AbstractBin bin = null;
				if (stackBlock != null) {
					// Get the YARD BIN; component order depends on straddle or not
					if (stackBlock.isStraddleBlock()) {
						bin = ybm.findBinFromComponents(areaId, laneId, bayId);
					} else {
						bin = ybm.findBinFromComponents(areaId, bayId, laneId);
					}
				}

				if (bin == null) {
					TlsTransformerUtils.logAtError(LOGGER, "convertAscPosition2LocPosition returning null:  Could not transform block/row/column into a bin in yard: %s/%s/%s", areaId, bayId, laneId);
					setResult(null);
					return;
				}

				// The position is always built with a basic 20 length, whatever the equipment
				// actually carries.
				LocPosition locPos = LocPosition.createYardPosition(yard, bin, "", EquipBasicLengthEnum.BASIC20, null);
				setResult(locPos);
			}
		});

		// Any error collected during the transaction discards the result, even if one was set.
		if (mc.hasError()) {
			return null;
		}
		return (LocPosition) pt.getResult();
	}
}
