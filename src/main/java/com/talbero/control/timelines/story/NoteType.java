/*
 * Catalogues the kinds of note a story analysis can attach, each constant pairing a default log4j
 * level with a default message. createNote turns a constant into a Note whose type is that
 * constant and whose level is its default, with either the default message or one the caller
 * supplies. Each constant is also a Guava Predicate matching notes of its own kind, so it can
 * filter note collections directly. The static error factory is a shortcut for ANALYSIS_ERROR
 * notes with a fixed timestamp.
 */
package com.talbero.control.timelines.story;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.log4j.Level.DEBUG;
import static org.apache.log4j.Level.ERROR;
import static org.apache.log4j.Level.INFO;
import static org.apache.log4j.Level.TRACE;
import static org.apache.log4j.Level.WARN;

import com.google.common.base.Predicate;

import java.util.Date;

import org.apache.log4j.Level;

/**
 * Declaration order fixes what values() returns and each constant's ordinal(), so inserting or
 * moving constants changes both.
 */
public enum NoteType implements Predicate<Note> {
    /**
     * One lateness constant per event code, all at INFO, each message naming its code.
     */
    LATE_TYCO(INFO, "TYCO event is late and may have caused delay"),
    LATE_AYCO(INFO, "AYCO event is late and may have caused delay"),
    LATE_TVDR(INFO, "TVDR event is late and may have caused delay"),
    LATE_EXOR(INFO, "EXOR event is late and may have caused delay"),
    LATE_ENPB(INFO, "ENPB event is late and may have caused delay"),
    LATE_EXPB(INFO, "EXPB event is late and may have caused delay"),
    LATE_AVDR(INFO, "AVDR event is late and may have caused delay"),
    LATE_LRAC(INFO, "LRAC event is late and may have caused delay"),

    /**
     * Distinct constants over the same eight event codes, also INFO; a predicate from one group
     * never matches notes from the other.
     */
    LATE_TYCO_EMT(INFO, "TYCO event is late according to emt"),
    LATE_AYCO_EMT(INFO, "AYCO event is late according to emt"),
    LATE_TVDR_EMT(INFO, "TVDR event is late according to emt"),
    LATE_EXOR_EMT(INFO, "EXOR event is late according to emt"),
    LATE_ENPB_EMT(INFO, "ENPB event is late according to emt"),
    LATE_EXPB_EMT(INFO, "EXPB event is late according to emt"),
    LATE_AVDR_EMT(INFO, "AVDR event is late according to emt"),
    LATE_LRAC_EMT(INFO, "LRAC event is late according to emt"),

    LOAD_EMTS_TOO_FAR_IN_FUTURE(INFO, "EMTs are too far in future, may have contributed to delay"),

    /**
     * These three AGV incidents are WARN, above the INFO delay notes around them.
     */
    AGV_LADEN_ABORT(WARN, "AGV laden abort occurred"),
    AGV_LADEN_OUT_OF_SERVICE(WARN, "AGV went out of service while laden"),
    AGV_FLEET_STOP(WARN, "AGV fleet stop during this move"),

    FETCH_DELAY_PORTAL(INFO, "AGV on time, portal crane slow to fetch container"),
    PUT_DELAY_PORTAL(INFO, "AGV on time, portal crane is laden with container for a long time"),
    FETCH_DELAY_MAIN_PLATFORM(INFO, "QC main crane slow to fetch container from platform"),
    FETCH_DELAY_MAIN_DIRECT(INFO, "QC main crane slow to fetch directly from AGV"),

    DELAY_EXITING_TRANSFER_ZONE(INFO, "an unusual amount of time between TVDR and EXOR events"),
    CHE_SCHEDULER_QUARANTINE(WARN, "AGV scheduler excludes a move from the scheduler"),

    AGV_SCHEDULER_MOVE_CREATION_FAILURE(WARN, "AGV scheduler cannot schedule a move"),
    PREDISP_TO_BUSY(INFO, "AGV scheduler pre-dispatch to busy"),

    ASC_ABORT(WARN, "ASC abort occurred"),

    CHE_SCHEDULE_ERROR(INFO, "general problem reported by CHE scheduler"),
    ASC_BLOCKED_STACK_STATUS(WARN, "ASC move is blocked because of stack status"),
    ASC_BLOCKED_DISABLED_AGV(WARN, "ASC cannot complete move, partner AGV has become disabled"),
    ASC_BLOCKED_CHE_RANGE(WARN, "ASC no single worker can reach the start and end of this move"),
    ASC_BLOCKED_HOLD(WARN, "ASC move is blocked, unit has hold"),
    ASC_BLOCKED_PLUGGED_REEFER(WARN, "ASC move cannot be performed until reefer is unplugged"),
    ASC_BLOCKED_OFFLINE(WARN, "ASC block does not have any available ASCs"),


    /**
     * ABNORMAL_UNIT_COUNT is WARN while the next two are lower, so a log threshold of INFO keeps
     * GENERAL_INFO but drops RESOLVED at DEBUG.
     */
    ABNORMAL_UNIT_COUNT(WARN, "this story contains an unusual number of containers"),
    GENERAL_INFO(INFO, "general information"),
    RESOLVED(DEBUG, "previous alarm is resolved"),

    /**
     * Discharge delay classifications, all INFO; the first three place the delay at the main
     * crane, the platform or the portal crane.
     */
    DSCH_DELAY_AT_MAIN_CRANE_WHILE_PLATFORM_AVAIL(INFO, "delay occurs at main crane, platform has available capacity"),
    DSCH_DELAY_AT_PLATFORM_OR_PORTAL(INFO, "delay occurs at platform or portal crane, at least one unladen AGV is at QC"),
    DSCH_DELAY_AT_MAIN_CRANE_WHILE_UNLADEN_AGV_AVAIL(INFO, "delay occurs at main crane, at least one unladen AGV is at QC"),

    /**
     * Each of these four attributes the discharge delay to a different point in the AGV's approach
     * to the vessel.
     */
    DSCH_DELAY_AGVS_NOT_DISPATCHED_ON_TIME(INFO, "AGVs are not dispatched to vessel to collect on time"),
    DSCH_DELAY_AGVS_HAVE_NOT_REACHED_PB(INFO, "AGVs were dispatched, but did not reach the PB on time"),
    DSCH_DELAY_AGVS_STILL_IN_PB(INFO, "AGVs are present in the PB, but did not exit the PB on time"),
    DSCH_DELAY_AGV_LATE_AT_VESSEL(INFO, "AGV exited the PB on time, but did not make it to the QC on time"),

    /**
     * Load delay classifications, all INFO, each naming the step after which the AGV or crane fell
     * behind.
     */
    LOAD_DELAY_AT_QC(INFO, "AGV on time, delay occurs at the crane"),
    LOAD_DELAY_AFTER_EXPB(INFO, "AGV exits PB on time, but is late to the vessel"),
    LOAD_DELAY_AFTER_ENPB(INFO, "AGV enters PB on time, but is late to exit the PB"),
    LOAD_DELAY_AFTER_EXOR(INFO, "AGV exits TZ on time, but is late to enter PB"),
    LOAD_DELAY_AFTER_TVDR(INFO, "AGV is dispatched to vessel on time, but is late to leave TZ"),
    LOAD_DELAY_ASC_LATE_AGV_WAITING(INFO, "ASC is late to the transfer zone, AGV already waiting"),
    LOAD_DELAY_AFTER_AYCO(INFO, "AGV arrives to collect at ASC on time, but is dispatched late to vessel"),
    LOAD_DELAY_AGV_ARRIVES_AT_ASC_LATE(INFO, "AGV is dispatched to ASC block in time, but arrives late"),
    LOAD_DELAY_AGV_DISP_TO_ASC_LATE(INFO, "AGV is dispatched to ASC block late, container is waiting"),
    LOAD_DELAY_QC_LADEN_DRIVE(INFO, "QC main crane laden drive is too long"),

    /**
     * TRACE is the lowest level any constant uses, so these are the first notes a rising log
     * threshold hides.
     */
    UNCATEGORIZED_DELAY(TRACE, "uncategorized delay"),

    POSSIBLE_BREAK_OR_OUTAGE(INFO, "long delay, possible meal break or outage"),

    AGV_COUNTS(DEBUG, "counts the number of available AGVs"),
    ECS_ABORT(WARN, "abort on ECS rejection"),
    UNIT_POSITION_CORRECTED(WARN, "unit position was corrected"),

    /**
     * The only constant at ERROR; the static error factory builds its notes.
     */
    ANALYSIS_ERROR(ERROR, "an error occurred while analyzing this story"),

    /**
     * CHE problem reports are mostly INFO; only the order abort, the order reject and the spreader
     * orientation error are WARN.
     */
    CHE_DISPATCH_ERROR(INFO, "general problem reported by CHE dispatcher"),
    CHE_ORDER_ABORT(WARN, "WA was aborted"),
    CHE_ORDER_REJECT(WARN, "WA was rejected"),
    CHE_ERROR_DURING_UNIT_CAPTURE(INFO, "problem during unit identification"),
    CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR(INFO, "vessel position mismatch during load, different stow factor"),
    CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR(INFO, "vessel position mismatch during load, same stow factor"),
    CHE_ERROR_POS_MISMATCH_TO_PLAN_UNKNOWN_STOW_FACTOR(INFO, "vessel position mismatch during load, unknown stow factor"),
    CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE(INFO, "vessel position incomplete during load"),
    CHE_ERROR_REPORTED_STOW_POSITION_INVALID(INFO, "vessel position is invalid during load"),
    CHE_ERROR_UNIT_DAMAGED(INFO, "unit is damaged"),
    CHE_ERROR_UNIT_HAS_HOLDS(INFO, "unit has holds"),
    CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST(INFO, "unit not planned for vessel visit"),
    CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE(INFO, "unit is not next in sequence"),
    CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER(WARN, "invalid spreader orientation"),

    CHE_UNIT_PLANNED_POS_SWAPPED(INFO, "planned position was swapped"),

    UNKNOWN_DOOR_DIRECTION_ENCOUNTERED(INFO, "unknown door direction"),

    /**
     * Reasons a work assignment ended, each with its own level, INFO or WARN.
     */
    REJECTED_OPPORTUNISTIC_AGV_CANCEL(INFO, "WA ends with: opportunistic AGV cancel"),

    REJECTED_PENDING_REPSOITION(INFO, "WA ends with: cancelled pending reposition"),
    REJECTED_CHE_SOFT_RESET_BY_USER(INFO, "WA ends with: CHE soft reset by user"),
    REJECTED_CHE_HARD_RESET_BY_USER(INFO, "WA ends with: CHE hard reset by user"),
    REJECTED_OUT_OF_SERVICE_TIMEOUT(INFO, "WA ends with: out-of-service timeout"),
    REJECTED_ORPHANED_AGV_ASSIGNMENT(INFO, "WA ends with: orphaned AGV assignment"),
    REJECTED_ORDER(INFO, "WA ends with: order rejected"),
    REJECTED_CONTAINER_POSITION_CORRECTED(WARN, "WA ends with: container position was corrected to a different AGV"),
    REJECTED_WORK_QUEUE_NOT_ACTIVE(WARN, "WA ends with: work queue is not active"),
    REJECTED_DISCHARGE_SWAP_VICTIM(INFO, "WA ends with: discharge swap victim"),
    REJECTED_TRANSFER_TYPE_CONFLICT(INFO, "WA ends with: transfer type conflict"),
    REJECTED_CANCELLED_BY_SCHEDULER(INFO, "work assignment cancelled by AGV scheduler"),
    REJECTED_WI_HOLD(INFO, "WA ends with: unit has hold"),
    REJECTED_BYPASSED(INFO, "WA ends with: unit is bypassed"),

    /**
     * From here to the end of the list every reason is WARN except REJECTED_NO_TZ_WI and
     * REJECTED_EXECUTION_FAILED, which are INFO.
     */
    REJECTED_NO_TZ_WI(INFO, "WA ends with: cannot create work instruction to the TZ"),
    REJECTED_NO_VALID_WI(WARN, "WA ends with: no valid work instruction"),
    REJECTED_DESTINATION_UNREACHABLE(WARN, "WA ends with: destination unreachable"),
    REJECTED_AGV_LOGGED_OFF(WARN, "WA ends with: AGV logged off"),
    REJECTED_BLOCKMAP_ERROR(WARN, "WA ends with: blockmap error"),
    REJECTED_EXECUTION_FAILED(INFO, "WA ends with: execution failed"),

    REJECTED_TOP_TIER(WARN, "WA ends with: tier number not top tier"),

    REJECTED_CLAIM(WARN, "WA ends with: could not claim area"),
    REJECTED_MISMATCH(WARN, "WA ends with: container mismatch with database"),

    /**
     * The semicolon on its own line ends the constant list, so a new constant can be appended with
     * a trailing comma without editing this line.
     */
    ;


    /**
     * Set once per constant and shared by every note it creates; createNote always copies the
     * level, and the message only when no override is given.
     */
    private final Level _defaultLevel;
    private final String _defaultMessage;

    /**
     * Both arguments go through checkNotNull, so a constant declared with a null level or message
     * would fail initialization of the whole enum.
     */
    NoteType(Level inLevel, String inMessage) {
        _defaultLevel = checkNotNull(inLevel);
        _defaultMessage = checkNotNull(inMessage);
    }

    /**
     * A null note yields false instead of throwing, and identity comparison suffices because each
     * constant is a single instance; LATE_TYCO matches a note from LATE_TYCO.createNote but not
     * one from LATE_TYCO_EMT.
     */
    @Override
    public boolean apply(Note inNote) {
        return inNote != null && this == inNote.getType();
    }


    public Level getDefaultLevel() {
        return _defaultLevel;
    }

    public String getDefaultMessage() {
        return _defaultMessage;
    }

    /**
     * Delegates with the default message, so ASC_ABORT.createNote(d) yields a note of type
     * ASC_ABORT, message "ASC abort occurred", date d and level WARN.
     */
    public Note createNote(Date inDate) {
        return createNote(getDefaultMessage(), inDate);
    }

    /**
     * The level is always this constant's default, never the caller's; a null message or date
     * makes the Note constructor throw NullPointerException.
     */
    public Note createNote(String inMessage, Date inDate) {
        return new Note(this, inMessage, inDate, _defaultLevel);
    }

    /**
     * The date is new Date(0), zero milliseconds from the epoch, not the current time; a null
     * message throws as in createNote.
     */
    public static Note error(String inMessage) {
        return NoteType.ANALYSIS_ERROR.createNote(inMessage, new Date(0));
    }
}
