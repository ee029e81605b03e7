/*
 * Holds one event as a mutable record exposed through IEvent. It is built empty or with a
 * timestamp and gkey, then filled through setters, and its getters return the stored values
 * unchanged. Three public setters, for the timestamp, che name and type description, accept a
 * value only while that field is still null and throw IllegalStateException otherwise, while the
 * protected setters overwrite freely. Tandem pairing, che kind, unit id, work queue and move kind
 * are publicly settable, so other code can annotate an event after it is built, and toString()
 * gives a one-line summary.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.story.Note;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasicEvent implements IEvent {

	private  static final Logger LOGGER = Logger.getLogger(BasicEvent.class);
	/**
	 * Shared by all instances and used only by toString to print the timestamp.
	 */
	private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getDateTimeInstance(3, 3);

	/**
	 * Value behind getEventGkey, set by the two-argument constructor or by setEceventGkey.
	 */
	private Long _eceventGkey;
	private Long _eceventPkey;

	private Date _eceventTimestamp;
	private Long _eceventType;
	private Long _eceventCheId;
	private String _eceventCheName;
	private String _eceventOperatorName;
	private Long _eceventSubType;
	private String _eceventTypeDescription;

	private Long _eceventFromCheIdName;
	private Long _eceventToCheIdName;

	private String _eceventUnitIdName;

	private String _eceventPowName;
	private String _eceventPoolName;
	private String _eceventWorkQueue;
	private Long _eceventTravelDistance;
	private String _eceventMoveKind;
	/**
	 * Primitive, so it reads false until setEceventIsTwinMove is called.
	 */
	private boolean _eceventIsTwinMove;
	private Long _eceventStartDistance;

	private Long _eceventWorkAssignmentGkey;
	private String _eceventWorkAssignmentId;

	private String _eceventUnitReference;
	private String _eceventTransactionId;
	private LocTypeEnum _eceventLocType;
	private String _eceventLocId;
	private String _eceventLocSlot;
	private String _eceventPosOperationalPosId;

	private LocTypeEnum _eceventUnladenLocType;
	private String _eceventUnladenLocId;
	private String _eceventUnladenLocSlot;

	private LocTypeEnum _eceventLadenLocType;
	private String _eceventLadenLocId;
	private String _eceventLadenLocSlot;

	private Date _eceventLastEstMoveTime;

	/**
	 * Purpose as recorded on Wa table, if available.
	 */
	private WaMovePurposeEnum _waMovePurposeEnum;
	/**
	 * Returned by getEventYardGkey; set only through setYardGkey.
	 */
	private Long _yardGkey;
	private CheKind _cheKind;
	/**
	 * Stays null unless setNote is called; getNote returns it unchanged.
	 */
	private Note _note = null;
	/**
	 * Starts as FALSE, so getEventIsTandemMove can unbox it without a null check; only setTandem
	 * changes it.
	 */
	private Boolean _isTandem = Boolean.FALSE;
	/**
	 * Event paired with this one by setTandem; null until then.
	 */
	private IEvent _tandemPair;

	/**
	 * Setting the timestamp here means a later setEceventTimestamp call throws unless inDate was
	 * null.
	 */
	public BasicEvent(Date inDate, Long inGKey) {
		_eceventTimestamp = inDate;
		_eceventGkey = inGKey;
	}

	/**
	 * Leaves every field at its default, so all three set-once setters remain open.
	 */
	public BasicEvent() {

	}

	@Override
	public String getEventCode() {
		// Event code is the type description text, not the numeric type that getEventType returns.
		return _eceventTypeDescription;
	}

	@Override
	public Note getNote() {
		return _note;
	}

	@Override
	public Date getResolutionTime() {
		// Always null; this class records no resolution time.
		return null;
	}

	@Override
	public void setUnitId(String inUnitId) {
		// Writes the same field as setEceventUnitIdName; the two differ only in visibility.
		_eceventUnitIdName = inUnitId;
	}

	@Override
	public void setWorkQueue(String inWorkQueue) {
		// Writes the same field as the protected setEceventWorkQueue.
		_eceventWorkQueue = inWorkQueue;
	}

	@Override
	public void setMoveKind(String inMoveKind) {
		// Writes the same field as the protected setEceventMoveKind.
		_eceventMoveKind = inMoveKind;
	}


	@NotNull
	@Override
	public Long getEventGkey() {
		return _eceventGkey;
	}

	@NotNull
	@Override
	public Date getEventTimestamp() {
		return _eceventTimestamp;
	}

	@Override
	public String getEventChe() {
		return _eceventCheName;
	}

	@Override
	public Long getEventCheId() {
		return _eceventCheId;
	}

	@Override
	public String getEventPow() {
		return _eceventPowName;
	}


	@Override
	public Date getEventWiEmt() {
		return _eceventLastEstMoveTime;
	}

	@Override
	public String getEventOperationalPosId() {
		return _eceventPosOperationalPosId;
	}

	@Override
	public LocTypeEnum getEventLocType() {
		return _eceventLocType;
	}

	@Override
	public Long getEventType() {
		return _eceventType;
	}

	@Override
	public Long getEceventSubType() {
		return _eceventSubType;
	}

	@Override
	public boolean isEventTwinMove() {
		return _eceventIsTwinMove;
	}

	@Override
	public Long getEventWaGkey() {
		return _eceventWorkAssignmentGkey;
	}

	@Override
	public String getEventUnitReference() {
		return _eceventUnitReference;
	}

	@Override
	public String getEventTransactionId() {
		return _eceventTransactionId;
	}

	@Override
	public String getEventLocId() {
		return _eceventLocId;
	}

	@Override
	public String getEventLocSlot() {
		return _eceventLocSlot;
	}

	@Override
	public String getChePoolName() {
		return _eceventPoolName;
	}

	@Override
	public WaMovePurposeEnum getWaMovePurpose() {
		return _waMovePurposeEnum;
	}

	@Override
	public String getEventOperatorName() {
		return _eceventOperatorName;
	}

	@Override
	public Long getEventFromCheIdName() {
		return _eceventFromCheIdName;
	}

	protected void setEceventUnladenLocId(String inEceventUnladenLocId) {
		_eceventUnladenLocId = inEceventUnladenLocId;
	}

	protected void setEceventGkey(Long inEceventGkey) {
		_eceventGkey = inEceventGkey;
	}

	protected void setEceventPkey(Long inEceventPkey) {
		_eceventPkey = inEceventPkey;
	}

	public void setEceventTimestamp(Date inEceventTimestamp) {
		// Only null counts as unset, so an earlier call with null leaves the slot open, while a
		// second non-null write throws IllegalStateException.
		Preconditions.checkState(_eceventTimestamp == null, "Timestamp has already been set");
		_eceventTimestamp = inEceventTimestamp;
	}

	protected void setEceventType(Long inEceventType) {
		_eceventType = inEceventType;
	}

	protected void setEceventCheId(Long inEceventCheId) {
		_eceventCheId = inEceventCheId;
	}

	public void setEceventCheName(String inEceventCheName) {
		// Follows the same set-once rule as the timestamp; this name is the first item that
		// toString prints.
		Preconditions.checkState(_eceventCheName == null, "Che Name has already been set");
		_eceventCheName = inEceventCheName;
	}

	protected void setEceventOperatorName(String inEceventOperatorName) {
		_eceventOperatorName = inEceventOperatorName;
	}

	protected void setEceventSubType(Long inEceventSubType) {
		_eceventSubType = inEceventSubType;
	}

	public void setEceventTypeDescription(String inEceventTypeDescription) {
		// Set-once; this text is what getEventCode and toString report as the event code.
		Preconditions.checkState(_eceventTypeDescription == null, "type description has already been set");
		_eceventTypeDescription = inEceventTypeDescription;
	}

	protected void setEceventFromCheIdName(Long inEceventFromCheIdName) {
		_eceventFromCheIdName = inEceventFromCheIdName;
	}

	protected void setEceventToCheIdName(Long inEceventToCheIdName) {
		_eceventToCheIdName = inEceventToCheIdName;
	}

	protected void setEceventUnitIdName(String inEceventUnitIdName) {
		_eceventUnitIdName = inEceventUnitIdName;
	}

	protected void setEceventPowName(String inEceventPowName) {
		_eceventPowName = inEceventPowName;
	}

	protected void setEceventPoolName(String inEceventPoolName) {
		_eceventPoolName = inEceventPoolName;
	}

	protected void setEceventWorkQueue(String inEceventWorkQueue) {
		_eceventWorkQueue = inEceventWorkQueue;
	}

	protected void setEceventTravelDistance(Long inEceventTravelDistance) {
		_eceventTravelDistance = inEceventTravelDistance;
	}

	protected void setEceventMoveKind(String inEceventMoveKind) {
		_eceventMoveKind = inEceventMoveKind;
	}

	protected void setEceventIsTwinMove(boolean inEceventIsTwinMove) {
		_eceventIsTwinMove = inEceventIsTwinMove;
	}

	protected void setEceventStartDistance(Long inEceventStartDistance) {
		_eceventStartDistance = inEceventStartDistance;
	}

	protected void setEceventWorkAssignmentGkey(Long inEceventWorkAssignmentGkey) {
		_eceventWorkAssignmentGkey = inEceventWorkAssignmentGkey;
	}

	protected void setEceventWorkAssignmentId(String inEceventWorkAssignmentId) {
		_eceventWorkAssignmentId = inEceventWorkAssignmentId;
	}

	protected void setEceventUnitReference(String inEceventUnitReference) {
		_eceventUnitReference = inEceventUnitReference;
	}

	protected void setEceventTransactionId(String inEceventTransactionId) {
		_eceventTransactionId = inEceventTransactionId;
	}

	protected void setEceventLocType(LocTypeEnum inEceventLocType) {
		_eceventLocType = inEceventLocType;
	}

	protected void setEceventLocId(String inEceventLocId) {
		_eceventLocId = inEceventLocId;
	}

	protected void setEceventLocSlot(String inEceventLocSlot) {
		_eceventLocSlot = inEceventLocSlot;
	}

	protected void setEceventPosOperationalPosId(String inEceventPosOperationalPosId) { _eceventPosOperationalPosId = inEceventPosOperationalPosId; }

	protected void setEceventUnladenLocType(LocTypeEnum inEceventUnladenLocType) {
		_eceventUnladenLocType = inEceventUnladenLocType;
	}

	protected void setEceventUnladenLocSlot(String inEceventUnladenLocSlot) {
		_eceventUnladenLocSlot = inEceventUnladenLocSlot;
	}

	protected void setEceventLadenLocType(LocTypeEnum inEceventLadenLocType) {
		_eceventLadenLocType = inEceventLadenLocType;
	}

	protected void setEceventLadenLocId(String inEceventLadenLocId) {
		_eceventLadenLocId = inEceventLadenLocId;
	}

	protected void setEceventLadenLocSlot(String inEceventLadenLocSlot) {
		_eceventLadenLocSlot = inEceventLadenLocSlot;
	}

	protected void setEceventLastEstMoveTime(Date inEceventLastEstMoveTime) {
		_eceventLastEstMoveTime = inEceventLastEstMoveTime;
	}

	protected void setWaMovePurpose(WaMovePurposeEnum inMovePurpose) {
		_waMovePurposeEnum = inMovePurpose;
	}
	protected void setYardGkey(Long inYardGkey) {
		_yardGkey = inYardGkey;
	}

	protected void setNote(Note inNote) {
		_note = inNote;
	}

	@Override
	public String getEventMoveKind(){
		return _eceventMoveKind;
	}

	@Override
	public String getEventWorkQueue(){
		return _eceventWorkQueue;
	}

	@Override
	public String getEventUnitId(){
		return _eceventUnitIdName;
	}

	@Override
	public Long getStartDistance(){
		return _eceventStartDistance;
	}

	@Override
	public Long getTravelDistance(){
		return _eceventTravelDistance;
	}

	@Override
	public Long getEventYardGkey() {
		return _yardGkey;
	}


	@Override
	public String toString(){
		// Joins the fields with colons in a fixed order: che name, code, unit id, move kind,
		// purpose name or empty text, then the formatted timestamp; a null string field prints as
		// the word null, such as a missing move kind.
		return "Event["+ getEventChe()
				+":" + getEventCode()
				+":" + getEventUnitId()
				+":" + getEventMoveKind()
				+":" + (getWaMovePurpose() != null ? getWaMovePurpose().getName() : "")
				+":" + DATE_FORMATTER.format(getEventTimestamp())
				+"]";
	}


	@Override
	public boolean getEventIsTandemMove() {
		// Unboxes the Boolean field, which starts as FALSE and is only ever set to TRUE, so it
		// does not hold null.
		return _isTandem;
	}

	@Override
	public IEvent getTandemPairEvent() {
		return _tandemPair;
	}

	@Override
	public void setTandem(IEvent inTandem) {
		// Marks the event as tandem; nothing clears the flag afterwards, so a later call only
		// replaces the pair.
		_tandemPair = inTandem;
		assert inTandem != null;
		_isTandem = Boolean.TRUE;
	}

	@Override
	public void setCheKind(CheKind inCheKind) {
		// Stored as given; getCheKind returns it unchanged.
		_cheKind = inCheKind;
	}

	@Override
	public CheKind getCheKind() {
		return _cheKind;
	}

}
