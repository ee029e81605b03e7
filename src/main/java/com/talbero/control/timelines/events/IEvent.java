package com.talbero.control.timelines.events;

import com.google.common.base.Strings;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.story.Note;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * abstraction of eventstream
 * <p>
 * consider moving activities; so assume subtypes may also respond with null.
 */
public interface IEvent {

	/**
	 * Null and empty both count as absent. sameUnitId relies on this.
	 */
	default boolean hasUnitId() {
		return !Strings.isNullOrEmpty(getEventUnitId());
	}

	default boolean hasWorkQueue() {
    	return !Strings.isNullOrEmpty(getEventWorkQueue());
	}

	default boolean hasMoveKind() {
    	return !Strings.isNullOrEmpty(getEventMoveKind());
	}

	/**
	 * @return true if the che field in a move is filled
	 * this is the lifter name (vs the PowChassis name from a truck)
	 */
	default boolean hasCheName() {
    	return !Strings.isNullOrEmpty(getEventChe());
	}


	default String getEventPow() {
		return null;
	}

	/**
	 * adding the controls on the set methods. They can not be used
	 * unless implemented in the child classes.
	 * @param inUnitId
	 */
	default void setUnitId(String inUnitId) {
		// The default setters throw UnsupportedOperationException. An implementation that does not
		// override them is read-only for that field.
		throw new UnsupportedOperationException();
	}

	default void setWorkQueue(String inWorkQueue) {
		throw new UnsupportedOperationException();
	}

	default void setMoveKind(String inMoveKind) {
		throw new UnsupportedOperationException();
	}

    // abstract setter of the CheKind for the an Event
    // the child classes should fill in the internal EcEvent if TwinMove use case
    default void setCheKind(CheKind inCheKind) {
        throw new UnsupportedOperationException();
    }

    // ---------------- abstract methods  ---------------
    
	@NotNull Long getEventGkey();

	/**
	 * Callers call getTime() on this value without a null check, in the tandem detector and in the
	 * resolution handler.
	 */
	@NotNull
	Date getEventTimestamp();

	/**
	 * Part of the tandem grouping key together with transaction id and work queue. A null value is
	 * concatenated as "null".
	 */
	String getEventChe();
	default Long getEventCheId() {
		return null;
	}

	/**
	 * used to sync with RWG
	 */
	String getEventUnitId();
	
	Date getEventWiEmt();
	
	String getEventOperationalPosId();
	
	LocTypeEnum getEventLocType();
	
	/**
	 * May be null, as in ServiceEvent. The tandem filter checks it before comparing it with 42 or
	 * 43.
	 */
	Long getEventType();
	
	/**
	 * Compared with equals(1L) without a null check once the type is 42 or 43.
	 */
	Long getEceventSubType();

	String getEventCode();

	String getEventWorkQueue();
	
	String getEventMoveKind();

	/**
	 * Twin moves are excluded from tandem candidates.
	 */
	boolean isEventTwinMove();


	/**
	 * used to sync with RWG
	 */
	Long getEventWaGkey();

	/**
	 * used to sync with RWG
	 */
	String getEventUnitReference();

	/**
	 * the transaction ID for the event. this transaction ID can repeat and does not imply a unique move but will indicate a move set (per TwinMove)
	 * @return transaction ID string
	 */
	String getEventTransactionId();

	String getEventLocId();

	String getEventLocSlot();
	
	/**
	 * Null means the event has no note. Such events are skipped by the note counts and get no
	 * resolution event.
	 */
	Note getNote();

	/**
	 * A resolution event is created only when this is non-null and not before the event timestamp.
	 */
	Date getResolutionTime();

	String getChePoolName();

	/**
	 * @Method Indicates if the Event is a tandem move(lift) or not.
	 */
    @NotNull
    boolean getEventIsTandemMove();

	/**
	 * @Method getter method for the pair partner for a given Tandem event or null
	 * @return the pair partner if the current event is a tandem, or null if not applicable
	 */
	IEvent getTandemPairEvent();

	/**
	 * set the pair partner for a Tandem event
	 * 
	 * @param inTandemPartner : IEvent to use as the tandem companion 
	 */
	void setTandem(IEvent inTandemPartner);

	/**
	 * @Method subtype of the move
	 */
	WaMovePurposeEnum getWaMovePurpose();

    String getEventOperatorName();

    Long getEventFromCheIdName();

	Long getStartDistance();

	Long getTravelDistance();

	default Long getEventYardGkey() { return null;};

	default CheKind getCheKind() {
		return null;
	};



}
