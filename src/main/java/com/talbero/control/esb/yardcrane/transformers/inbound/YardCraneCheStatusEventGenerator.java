/*
 * Turns an inbound yard crane status message into an ECI_ASC_STATUS_UPDATED bus event for one Che,
 * raised only when the new state differs from the state stored for that Che. generateEciEvents
 * reads the message fields and fills an attribute map through the load helpers. It then reads the
 * stored Che values in a persistence transaction and compares the two maps with isCheStateChanged.
 * The adapter id lives in a static field that each message overwrites first and that the static
 * helpers read for their ECI-to-N4 transforms, which is why message handling holds the class lock.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.yardcrane.YcSequenceStatus;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YardCraneCheStatusEventGenerator extends AbstractEciEventGenerator {

	/**
	 * Sequence status to job step state table, fixed at class load. The null key gives IDLE for a
	 * lookup with a null status constant; a status constant with no entry here yields null from
	 * get.
	 */
	private static final Map<YcSequenceStatus, CheJobStepStateEnum> JOB_STEP_STATUS_MAPPING;
	/**
	 * Not final: overwritten at the start of every message and read afterwards by
	 * getCheStatusEnum, loadCheLastKnownPosChange and getCheOldValues, so it must be set before
	 * any of them run.
	 */
	private static String ADAPTER_ID;

	private static final Logger LOGGER = Logger.getLogger(YardCraneCheStatusEventGenerator.class);

	static {
		JOB_STEP_STATUS_MAPPING = new HashMap<YcSequenceStatus, CheJobStepStateEnum>();
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.WAITING_FOR_INSTRUCTION, CheJobStepStateEnum.IDLE);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.WAITING_CRANE_TO_CLEAR_AREA, CheJobStepStateEnum.IDLE);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.TRAVELING_TO_ORIGIN, CheJobStepStateEnum.EMPTYTOROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.LOWERING_TO_ORIGIN, CheJobStepStateEnum.EMPTYATROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.LANDED, CheJobStepStateEnum.EMPTYATROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.HOISTING_CONTAINER, CheJobStepStateEnum.EMPTYATROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.TRAVELING_TO_DESTINATION, CheJobStepStateEnum.LADENTOROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.LOWERING_TO_DESTINATION, CheJobStepStateEnum.LADENATROW);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.WAITING_TO_ENTER_TRANSFER_AREA, CheJobStepStateEnum.IDLE);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.MOVING_AWAY_FROM_OTHER_CRANE, CheJobStepStateEnum.REPOSITIONING);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.HOISTING_SPREADER, CheJobStepStateEnum.IDLE);
		JOB_STEP_STATUS_MAPPING.put(YcSequenceStatus.MANUAL, CheJobStepStateEnum.NOJOBSTEP);
		// default
		JOB_STEP_STATUS_MAPPING.put(null, CheJobStepStateEnum.IDLE);
	}


	/**
	 * Generates the BusEvents. The business interface events that are generated are added to the inOutEvents list.
	 */
	@Override
	public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
		// ADAPTER_ID is shared by all instances, so messages are handled one at a time.
		synchronized (YardCraneCheStatusEventGenerator.class) {
		// Collects the new Che state; the same map is compared with the stored values and, on a
		// change, becomes the event payload.
		Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>();

		String	cheId				= inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_CHE_ID" );
		String	onlineStatus		= inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_ONLINE_STATUS" );
		String	workStatus			= inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_WORK_STATUS" );
		String	sequenceStatus		= inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_SEQUENCE_STATUS" );
		// Must precede the load helpers below, since the status and position transforms look up
		// their mappings by this adapter id.
		ADAPTER_ID	= getEciAdapterId( inEciMessageAccessor, null );

		// Load Che attributes.
		loadCheAttributes( attributes, cheId );
		loadDateTimeAttributes( attributes, inEciMessageAccessor );
		loadContainerAttributes(attributes, inEciMessageAccessor);

		// The work status is kept as the raw message text; it is later compared case-insensitively
		// with the stored value.
		loadAutoCheWorkingStatusChange( attributes, workStatus );

		// Derived from both the online and work status, e.g. an online status that maps to WORKING
		// plus work status "FAULT" yields OUTOFSERVICE.
		CheStatusEnum cheStatus = getCheStatusEnum( onlineStatus, workStatus );
		loadCheStatusChange( attributes, cheStatus );
		loadJobStepStateChange( attributes, sequenceStatus );
        // Always writes CHE_LAST_KNOWN_LOC_POS, with null when the position cannot be resolved.
        loadCheLastKnownPosChange( attributes, cheId, inEciMessageAccessor );
		// The online status is stored as the technical status
		loadAutoCheTechnicalStatusChange( attributes, onlineStatus );
		// The sequence status is stored as the operational status
		loadAutoCheOperationalStatusChange( attributes, sequenceStatus );

		EciEventHelper CdcInterfaceEventsHelper = getEciEventHelper( ADAPTER_ID );

		// Empty when the Che is not found, which makes isCheStateChanged return true and the event
		// is raised.
		Map<MetafieldId, Serializable> oldValuesMap = getCheOldValues( cheId );

		// Only raise an event when something differs from the stored Che state
		if ( isCheStateChanged( oldValuesMap, attributes ) ) {
			addBusEvent( inOutEvents, attributes, CdcInterfaceEventsHelper, cheId );
		}
		}

	}

	/**
	 * Maps the online status through the adapter's CHE_STATUS_ENUM transform. If that gives
	 * WORKING and the work status is "WORKING" or "IDLE" (any case), WORKING is kept; otherwise a
	 * work status of "FAULT" forces OUTOFSERVICE whatever the online mapping gave. For example,
	 * online mapped to WORKING with work "fault" returns OUTOFSERVICE; any other work status
	 * returns the mapped value unchanged.
	 */
	private static CheStatusEnum getCheStatusEnum( String inOnlineStatus, String inWorkStatus ) {
		ValueSource cheStatusVao = EciExtensionUtils.transformEciToN4( ADAPTER_ID, ArgoField.CHE_STATUS_ENUM, inOnlineStatus );
		CheStatusEnum cheStatus 	= (CheStatusEnum)cheStatusVao.getFieldValue( ArgoField.CHE_STATUS_ENUM );

		if ( CheStatusEnum.WORKING.equals( cheStatus ) && ( "WORKING".equalsIgnoreCase( inWorkStatus ) || "IDLE".equalsIgnoreCase( inWorkStatus ) ) ) {
			cheStatus = CheStatusEnum.WORKING;
		} else if ( "FAULT".equalsIgnoreCase( inWorkStatus ) ) {
			cheStatus = CheStatusEnum.OUTOFSERVICE;
		}

		return cheStatus;
	}



	/**
	 * Adds exactly one Che event, addressed by the Che short name and carrying the full attribute
	 * map built in generateEciEvents.
	 */
	private static void addBusEvent( final Collection<IBusEvent> inOutEvents, final Map<MetafieldId, Serializable> inAttributes, final EciEventHelper inEciEventHelper, String inCheShortName ) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Adding BusEvent for Che Status. Che=%s", inCheShortName));
		}
		inOutEvents.add( inEciEventHelper.createEciCheEvent( BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, inCheShortName, inAttributes ) );
	}

	private static void loadCheAttributes( @NotNull Map<MetafieldId, Serializable> inMap, @NotNull String inCheId   ) {
		inMap.put( EciBizMetafield.ECI_CHE_ID, inCheId );
	}

	private static void loadDateTimeAttributes( @NotNull Map<MetafieldId, Serializable> inMap, @NotNull EciMessageAccessor inEciMessageAccessor ) {
		// The message update time becomes the Che's last time value, read as a Date.
		inMap.put( ArgoField.CHE_LAST_TIME, inEciMessageAccessor.getEciMessageFieldValue( Date.class, "YCCHS_UPDATED" ) );
	}

	private static void loadCheLastKnownPosChange( @NotNull Map<MetafieldId, Serializable> inOutMap, @NotNull String inCheShortName, @NotNull EciMessageAccessor inEciMessageAccessor) {

		String block = inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_LOC_BLOCK");
        String bayType = inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_LOC_BAY_TYPE");
        String bay = inEciMessageAccessor.getEciMessageFieldValue( String.class, "YCCHS_LOC_BAY");
		// Fields are joined in the order Che, bay type, block, bay, e.g. "YC01", "B", "A1", "12"
		// gives "YC01.B.A1.12"; a missing part is formatted as the text null, which is only used
		// in the debug message then.
		String lastKnownLocation = String.format("%s.%s.%s.%s", inCheShortName, bayType, block, bay);
		String errorMessageTemplate = "CheLastKnown position (CheShortName.bayType.block.bay)='%s' is unknown." ;
		LocPosition cheLastKnownPos = null;
		// All four parts must be non-blank before the adapter transform is tried; otherwise the
		// position stays null.
		if ((StringUtils.isNotBlank(inCheShortName)) && (StringUtils.isNotBlank(bayType)) && (StringUtils.isNotBlank(block)) && (StringUtils.isNotBlank(bay))) {
		    Map<MetafieldId, Object> beforeTransformMap = new HashMap<>(1);
            beforeTransformMap.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, lastKnownLocation);
			// The adapter's transform turns the dotted text into a value object holding an
			// EciPosition under the same field id.
			Map<MetafieldId, Object> afterTransformMap = EciExtensionUtils.transformEciToN4(ADAPTER_ID, beforeTransformMap);
			ValueObject cheLastKnownEciPosVao = (ValueObject) afterTransformMap.get(ArgoField.CHE_LAST_KNOWN_LOC_POS);
			EciPosition cheLastKnownEciPos = (EciPosition ) cheLastKnownEciPosVao.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
			// A missing position or one whose location type is UNKNOWN counts as unresolved and
			// leaves the position null.
			if(cheLastKnownEciPos == null || LocTypeEnum.UNKNOWN.equals(cheLastKnownEciPos.getLocPosition().getPosLocType())) {
                logMessage(lastKnownLocation, errorMessageTemplate);
                inOutMap.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, null);
            } else {
                cheLastKnownPos = cheLastKnownEciPos.getLocPosition();
            }
		} else {
			logMessage(lastKnownLocation, errorMessageTemplate);
		}

		// Written on every path, so an unresolved position compares as null against the stored
		// one.
		inOutMap.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, cheLastKnownPos);
	}

	/**
	 * Formats the template with the location text and logs it only when debug logging is on.
	 */
	private static void logMessage(String inLastKnownLocation, String inErrorMessageTemplate) {
        String complaint = String.format(inErrorMessageTemplate, inLastKnownLocation);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(complaint);
        }
    }

	private static void loadContainerAttributes( @NotNull Map<MetafieldId, Serializable> inMap, @NotNull EciMessageAccessor inEciMessageAccessor ) {
		// Only the first container field of the message is used as the unit id.
		inMap.put( EciBizMetafield.ECI_UNIT_ID, inEciMessageAccessor.getEciMessageFieldValue( Serializable.class, "YCCHS_CONTAINER_1" ) );
	}

	private static void loadAutoCheWorkingStatusChange( @NotNull Map<MetafieldId, Serializable> inMap , @NotNull String inWorkStatus) {
		inMap.put( ArgoField.CHE_AUTO_CHE_WORK_STATUS, inWorkStatus);
	}

	private static void loadJobStepStateChange( @NotNull Map<MetafieldId, Serializable> inMap, @Nullable String inCheSequenceStatus ) {
		// A null status gives IDLE directly; otherwise the text is turned into a YcSequenceStatus
		// and looked up in the table, e.g. TRAVELING_TO_DESTINATION gives LADENTOROW.
		CheJobStepStateEnum newCheJobStepStateEnum =  inCheSequenceStatus == null? CheJobStepStateEnum.IDLE : JOB_STEP_STATUS_MAPPING.get( YcSequenceStatus.get(inCheSequenceStatus)) ;

		inMap.put( ArgoField.CHE_JOB_STEP_STATE_ENUM, newCheJobStepStateEnum );
	}

	private static void loadAutoCheOperationalStatusChange( @NotNull Map<MetafieldId, Serializable> inMap , @Nullable String inOperationalStatus) {
		inMap.put( ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, inOperationalStatus);
	}

	private static void loadAutoCheTechnicalStatusChange( @NotNull Map<MetafieldId, Serializable> inMap , @Nullable String inTechnicalStatus) {
		inMap.put( ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, inTechnicalStatus);
	}

	private static void loadCheStatusChange( @NotNull Map<MetafieldId, Serializable> inMap, CheStatusEnum inN4CheStatus ) {
		inMap.put( ArgoField.CHE_STATUS_ENUM, inN4CheStatus );
	}

	/**
	 * True when no stored values were found or any tracked field differs: the three automated
	 * status texts ignore case, the status and job step enums are compared by identity, and
	 * positions are compared by slot. For example, stored technical status "Online" against new
	 * "ONLINE" with all else equal gives false, so no event.
	 */
	private static boolean isCheStateChanged( @NotNull final Map<MetafieldId, Serializable> inOldValues, @NotNull final Map<MetafieldId, Serializable> inNewValues ) {
		return ( inOldValues.isEmpty() ||

				// Check the automated Che status fields
				isCheAttributeChanged((String) inOldValues.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS),
						(String) inNewValues.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS)) ||

				isCheAttributeChanged((String) inOldValues.get(ArgoField.CHE_AUTO_CHE_WORK_STATUS),
						(String) inNewValues.get(ArgoField.CHE_AUTO_CHE_WORK_STATUS)) ||

				isCheAttributeChanged((String) inOldValues.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS),
						(String) inNewValues.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS)) ||

				// Check if the ChE status or job step state is changed
				(CheStatusEnum) inOldValues.get(ArgoField.CHE_STATUS_ENUM) !=
						(CheStatusEnum) inNewValues.get(ArgoField.CHE_STATUS_ENUM)  ||

				(CheJobStepStateEnum) inOldValues.get(ArgoField.CHE_JOB_STEP_STATE_ENUM) !=
						(CheJobStepStateEnum) inNewValues.get(ArgoField.CHE_JOB_STEP_STATE_ENUM) ||

                isCheLastKnownPositionChanged((LocPosition) inOldValues.get(ArgoField.CHE_LAST_KNOWN_LOC_POS),
                        (LocPosition) inNewValues.get(ArgoField.CHE_LAST_KNOWN_LOC_POS))
		);
	}

	/**
	 * Compares only the slot strings, ignoring case. Both null gives false; stored null with a new
	 * slot, or a stored slot with a new null, gives true, since equalsIgnoreCase(null) is false.
	 */
	private static boolean isCheLastKnownPositionChanged(@Nullable final LocPosition inOldCheLastKnownPosition, @Nullable final LocPosition inNewCheLastKnownPosition) {
		String oldPosSlot = (inOldCheLastKnownPosition != null ? inOldCheLastKnownPosition.getPosSlot() : null);
		String newPosSlot = (inNewCheLastKnownPosition != null ? inNewCheLastKnownPosition.getPosSlot() : null);
		return ((oldPosSlot != null || newPosSlot != null) &&
				(oldPosSlot == null || !oldPosSlot.equalsIgnoreCase(newPosSlot)));
	}

	private static boolean isCheAttributeChanged( @Nullable final String inOldValue, @Nullable final String inNewValue ) {
		// Null-tolerant, case-insensitive text change test: null vs null is false, null vs "IDLE"
		// is true, "idle" vs "IDLE" is false.
		return ( ( inOldValue != null || inNewValue != null ) && ( inOldValue == null || !inOldValue.equalsIgnoreCase( inNewValue ) ) );
	}

	private Map<MetafieldId, Serializable> getCheOldValues(@NotNull final String inCheShortNameId) {
		// A null user context from the event helper makes checkNotNull throw NullPointerException
		// before any lookup.
		UserContext userContext = Preconditions.checkNotNull(getEciEventHelper(ADAPTER_ID).getUserContext());

		PersistenceTemplate pt = new PersistenceTemplate(userContext);
		final Map<MetafieldId, Serializable> oldValues = new HashMap<MetafieldId, Serializable>();

		CarinaPersistenceCallback ptCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Looks the Che up by short name inside the transaction; when it is absent the map
				// stays empty.
				Che che = Che.findCheByShortNameProxy(inCheShortNameId);
				if (che == null) {
					LOGGER.error(String.format("Error in finding Che in DB uisng cheId=%s", inCheShortNameId));
					return;
				}

				oldValues.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS,  che.getCheAutoCheTechnicalStatus());
				oldValues.put(ArgoField.CHE_AUTO_CHE_WORK_STATUS,       che.getCheAutoCheWorkStatus());
				oldValues.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS,che.getCheAutoCheOperationalStatus());
				oldValues.put(ArgoField.CHE_STATUS_ENUM,                che.getCheStatusEnum());
				oldValues.put(ArgoField.CHE_JOB_STEP_STATE_ENUM,        che.getCheJobStepStateEnum());
                oldValues.put(ArgoField.CHE_LAST_KNOWN_LOC_POS,        che.getCheLastKnownLocPos());
			}
		};

		// Runs the callback in a transaction; failures come back in the collector and are only
		// logged, so the map is returned as far as it was filled.
		MessageCollector messageCollector = pt.invoke(ptCallback);
		if (messageCollector.hasError()) {
			LOGGER.error(String.format("Error in finding Che in DB uisng cheId=%s", inCheShortNameId));
		}

		return oldValues;
	}

}
