/*
 * Turns one AutoDb AGV status message into CHE bus events and appends them to the caller's
 * collection. generateEciEvents reads the message fields through the accessor and builds one
 * shared attribute map: mapped and raw status, a dispatch suspension flag, timing, battery,
 * running hours, position, lift mode and charging. When the battery state is YELLOW or RED, it
 * first adds an ECI_AGV_BATTERY_STATE_UPDATED event carrying those attributes plus parsed battery
 * station preferences. It then adds the ECI_AGV_STATUS_UPDATED event. parseBatteryStationFactors
 * splits the station string, resolves each entry to a yard stack and collects one value object per
 * usable entry.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.autodb.api.AutoDbMessageConstants;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generate Events for ECI_AGV_STATUS_UPDATED.
 *
 * @see BusEventTypeEnum#ECI_AGV_STATUS_UPDATED
 *
 */
public class AgvStatusEventGenerator extends AbstractEciEventGenerator {
   /**
    * Process the AutoDb AGV status update data.
    *
    * {@inheritDoc}
    */
   @Override
   public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
                                 @NotNull EciMessageAccessor inAgvStatusUpdatePropertiesAccessor) throws BizFailure {
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_AGV_STATUS_UPDATED);
      }

      // The adapter id is the only field fetched as required here; it later selects both the user
      // context for status lookups and the event helper, while the status, location and other
      // fields may come back null.
      final String eciAdapterId = inAgvStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
         "eciAdapterId");
      final String autodbTechnicalStatus = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class,
         "TECHNICALSTATUS");

      final String autodbOperationalStatus = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class,
         "OPERATIONALSTATUS");

      final String autodbLastPositionString = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class,
         "LOCATION");
      // CHEID is fetched through the non-null helper because it names the CHE in both events and
      // in the current-status and laden lookups.
      final String cheShortName = EciEventHelper.getNonNullFieldValue(String.class, inAgvStatusUpdatePropertiesAccessor, "CHEID");

      // The helper maps the AutoDb technical and operational status pair onto the value object,
      // and only CHE_STATUS_ENUM is read back from it below.
      final ValueObject cheStatusUpdatesValueObject = new ValueObject("");
      TransformersHelper.loadCheStatusChanges(cheStatusUpdatesValueObject, CheKindEnum.AGV, autodbTechnicalStatus, autodbOperationalStatus, null);

      final Serializable cheStatusEnum;
      // An out-of-terminal location overrides whatever status the mapping produced.
      if("OUT.NOT_ON_TERMINAL".equals(autodbLastPositionString)) {
         /*
          * When an AGV is out of terminal, don't use the status updates value, use the UNAVAIL status instead. */
         LOGGER.info(String.format("che(%s) is out of terminal and it's status is (%s)", cheShortName, CheStatusEnum.UNAVAIL.getName()));
         cheStatusEnum = CheStatusEnum.UNAVAIL;
      }
      else {
         cheStatusEnum = (Serializable)cheStatusUpdatesValueObject.getFieldValue(ArgoField.CHE_STATUS_ENUM);
      }

      // The same map becomes the status event's attributes and is copied into the battery event,
      // so every value put here appears in both events.
      final Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>(16);

      /*
       * Save the operational status and technical status from AutoDb, in addition to the mapping them to argo CHE status - ArgoField.CHE_STATUS_ENUM.*/
      baseAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, autodbOperationalStatus);
      baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, autodbTechnicalStatus);
      // A failed mapping falls back to UNKNOWN, so the status attribute is never put as null.
      baseAttributes.put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum == null ? CheStatusEnum.UNKNOWN : cheStatusEnum);
      
      // ORANGE always puts a suspension. Otherwise dispatching is resumed only for a recovery to a
      // good state: a stored RED with a new GREEN on an unladen AGV puts FALSE. A stored RED with
      // a new GREEN on a laden AGV puts no suspension attribute, and neither does a new RED.
      if("ORANGE".equals(autodbTechnicalStatus)) {
         // AutoDb sent orange state, we should not perform autodispatching
         baseAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
      }
      else {
         /* 
          * Automatically restore the dispatching when an unladen AGV goes from orange or red back to yellow or green. */
         try {
            // The stored technical status is read here, before these events are applied, so it
            // still holds the previous value to compare against the incoming one.
            final UserContext eciUserContext = EciAdapterHelper.getUserContext(eciAdapterId);
            final String cheCurrentTechnicalStatus = TransformersHelper.getCheTechnicalStatus(eciUserContext, cheShortName);
            if(("ORANGE".equals(cheCurrentTechnicalStatus) ||
                  "RED".equals(cheCurrentTechnicalStatus)) &&
                  ( "YELLOW".equals(autodbTechnicalStatus) ||
                        "GREEN".equals(autodbTechnicalStatus)) &&
                  !TransformersHelper.isLadenChe(eciUserContext, cheShortName)) {
               baseAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
            }
         }
         catch(BizViolation inBizViolation) {
            // BizViolation from the lookups is rethrown wrapped, because the method only declares
            // BizFailure.
            throw BizFailure.wrap(inBizViolation);
         }
      }
      /*
       * The 'last time' is the time that the last status is updated from the AutoDb message */
      final Serializable autodbLastTime = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
      // The timestamp is put even when the message lacks it, so the attribute can be null.
      baseAttributes.put(ArgoField.CHE_LAST_TIME, autodbLastTime);

      final String batteryState = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "BATTERYSTATE");
      // The raw battery string is stored under the energy state field, and the same string decides
      // further down whether a battery event is produced.
      baseAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, batteryState);

      final Serializable runningHours = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "RUNNINGHOURS");
      baseAttributes.put(ArgoField.CHE_AUTO_CHE_RUNNING_HOURS, runningHours);

      /*
       * Save the AutoDb location string and update the location if possible. */
      final LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(autodbLastPositionString, EquipBasicLengthEnum.BASIC40,
         CheKindEnum.AGV);
      // Position attributes are set only when the helper could resolve the location string;
      // otherwise just the prefixed raw string is stored.
      if(locPosition != null) {
         final Integer autodbOrientation = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "ORIENTATION");
         // Orientation arrives as whole degrees and is widened to a Double, for example 90 becomes
         // 90.0, and a missing value is passed on as null.
         locPosition.setPosOrientationDegrees(autodbOrientation == null ? null : Double.valueOf(autodbOrientation));

         final Integer locX = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "AGVSTATUS_LOCATIONX");
         final Integer locY = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "AGVSTATUS_LOCATIONY");
         // An anchor needs both coordinates; with either one missing, the anchor is set to null
         // rather than left as the helper built it.
         if(locX != null && locY != null) {
            // Integer coordinates widen to doubles, so X 120 and Y 45 give the point (120.0,
            // 45.0).
            final Point locPosAnchor = (new GeometryFactory()).createPoint(new Coordinate(locX, locY));
            locPosition.setPosAnchor(locPosAnchor);
         }
         else {
            locPosition.setPosAnchor(null);
         }

         ((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);

         // The last position string is the resolved position name, which keeps it consistent with
         // the last known position object stored just above.
         baseAttributes.put(ArgoField.CHE_LAST_POSITION, locPosition.getPosName());
      }
      else {
         /*
          * The value of the last position gets the prefix of the unknown location type. */
         baseAttributes.put(ArgoField.CHE_LAST_POSITION,
            LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" + autodbLastPositionString);
         // The stored string is the UNKNOWN type prefix, a colon and the raw location, so a
         // missing location ends in ":null".
         LOGGER.warn("Last known position will not be updated for the AGV[" + cheShortName +
            "] based on AutoDb AGV status update with new location name: " + autodbLastPositionString + ", only the Last position string will be updated.");
      }

      final String liftCapability = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "LIFTCAPABILITY");
      // The lift status is put only when the message has the field and the helper maps it to a
      // value; otherwise the attribute is left out.
      if(liftCapability != null) {
         final Serializable agvCheLiftOperationalStatus = TransformersHelper.getCheAgvLiftModeEnum(liftCapability);
         if(agvCheLiftOperationalStatus != null) {
            baseAttributes.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, agvCheLiftOperationalStatus);
         }
      }

      /* 
       * put isCharging to che */
      String autoDbIsCharging = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "ISCHARGING");
      // Only the exact strings YES and NO are accepted; null, "yes" or anything else is logged and
      // treated as not charging.
      if (!("YES".equals(autoDbIsCharging) || "NO".equals(autoDbIsCharging))){
         LOGGER.warn(String.format("invalid is_charging value (%s); default to 'NO'", autoDbIsCharging));
      }
      final boolean isCharging = "YES".equals(autoDbIsCharging);
      baseAttributes.put(ArgoField.CHE_IS_CHARGING, isCharging);
      
      // The helper is taken per adapter and builds both CHE events below.
      final EciEventHelper autodbEciEventHelper = getEciEventHelper(eciAdapterId);

      /* 
       * Handle the ECI_AGV_BATTERY_STATE_UPDATED event. */
      if("YELLOW".equalsIgnoreCase(batteryState) || "RED".equalsIgnoreCase(batteryState)) {
         final String batteryStationFactors = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "BATTERYSTATIONFACTORS");

         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("batteryStationFactors(%s) for che(%s)", batteryStationFactors, cheShortName));
         }

         final Map<MetafieldId, Serializable> batteryStateEventAttributes = new HashMap<MetafieldId, Serializable>(16);
         // Station factors are parsed only when present and non-empty, so a battery event can
         // carry the state without any station list.
         if(batteryStationFactors != null && !batteryStationFactors.isEmpty()) {
            final ArrayList<ValueHolder> batteryStationFactorValues = new ArrayList<ValueHolder>(16);
            parseBatteryStationFactors(batteryStationFactorValues, batteryStationFactors);
            batteryStateEventAttributes.put(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS, batteryStationFactorValues);
         }
         /*
          * Use the ECI_AGV_BATTERY_STATE_UPDATED event to update the battery state */
         batteryStateEventAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, batteryState);

         /*
          * This event also carries all the base status attributes. */
         batteryStateEventAttributes.putAll(baseAttributes);

         // Base attributes were copied after the battery entries, so on a shared key the base
         // value wins; both maps hold the same battery string, so nothing differs. This event is
         // added before the status event.
         inOutEvents.add(autodbEciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED, cheShortName, batteryStateEventAttributes));
      }

      /* 
       * Handle the ECI_AGV_STATUS_UPDATED event. */
      inOutEvents.add(autodbEciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, cheShortName, baseAttributes));

      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug(String.format("created eci event(%s) for che(%s): %s", BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, cheShortName, inOutEvents));
      }
   }

   /**
    * Parse the autodbBatteryStationFactor string, create location position and add to outBatteryStationFactors for each parsed string
    *
    * @param inOutBatteryStationFactorValues - Collection to populate parsed locations into
    * @param inBatteryStationFactors       - List of battery stations and priority.
    */
   private static void parseBatteryStationFactors(@NotNull Collection<ValueHolder> inOutBatteryStationFactorValues, @NotNull String inBatteryStationFactors) {
      String autodbLocation;
      String preferenceValueString;

      // Each delimited piece is one station entry of the form location, colon, preference.
      final String[] exchangePositions = AutoDbMessageConstants.AGV_BATTERY_STATIONS_DELIMITER_PATTERN.split(inBatteryStationFactors);
      for(final String exchangePosition : exchangePositions) {
         // The last colon separates the preference, so an entry like "A:B:3" yields location "A:B"
         // and preference "3".
         int indexOfPosition = exchangePosition.lastIndexOf(":");
         // With no colon the preference stays null; Integer.parseInt(null) throws
         // NumberFormatException, so such an entry is dropped after its location is resolved.
         if(indexOfPosition == -1) {
            autodbLocation = exchangePosition;
            preferenceValueString = null;
         }
         else {
            autodbLocation = exchangePosition.substring(0, indexOfPosition);
            preferenceValueString = exchangePosition.substring(indexOfPosition + 1);
         }

         // An entry with an empty location, such as ":5", is skipped without a log message.
         if(!autodbLocation.isEmpty()) {
            final LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(autodbLocation);
            if(locPosition == null) {
               LOGGER.error(
                  String.format("null locPosition retrieved for AutoDb battery station(%s) from(%s); ignored", autodbLocation, inBatteryStationFactors));
            }
            else {
               final Integer preferenceValueInt;
               try {
                  // "5" parses to 5, while an empty or non-numeric preference skips only this
                  // entry, and the loop continues with the next one.
                  preferenceValueInt = Integer.parseInt(preferenceValueString);
               } catch (NumberFormatException numberFormatException) {
                  ExceptionUtils.traceIgnoredException(LOGGER, numberFormatException);

                  LOGGER.error(String.format(
                     "could not parse preference value(%s) from(%s) as an integer; ignored",
                     preferenceValueString, inBatteryStationFactors));

                  continue;
               }

               /*
                * The AutoDb battery stations must refer to a yard stack. */
               if(!AbstractBin.isBinInstanceOf(locPosition.getPosBin(), YardStack.class)) {
                  // Positions that resolve to a bin other than a yard stack are logged and left
                  // out of the result.
                  LOGGER.error(String
                     .format("could not resolve(%s) into a yard stack for battery station factors(%s); ignored", autodbLocation, inBatteryStationFactors));
               }
               else {
                  // Each kept entry becomes a yard stack value object holding the bin's primary
                  // key and the integer preference, and results keep the order of entries in the
                  // source string.
                  final ValueObject vh = new ValueObject(YardStack.class.getSimpleName());
                  // Must set the entity key for the converter to resolve the value object.
                  vh.setEntityPrimaryKey(locPosition.getPosBin().getPrimaryKey());
                  vh.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, preferenceValueInt);
                  inOutBatteryStationFactorValues.add(vh);
               }
            }
         }
      }
   }

   /**
    * One logger is shared by the instance method and the static parser.
    */
   private static final Logger LOGGER = Logger.getLogger(AgvStatusEventGenerator.class);
}
