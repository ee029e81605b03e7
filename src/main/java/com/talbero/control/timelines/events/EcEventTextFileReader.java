/*
 * Turns each row of a delimited text file into a BasicEvent, tab-separated unless another
 * delimiter is given. The inherited next* accessors consume columns in order, so the sequence of
 * calls in readRow is the column layout: 34 required columns followed by up to three optional
 * ones, chosen by _fieldCount. Most string columns go through nextStringDeduplicate. Free-text
 * notes are sanitized and classified into a NoteType by substring matching.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.Strings;
import com.talbero.argo.business.api.EcEventTypeConsts;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.story.NoteType;

import java.util.List;

/**
 * Reads EcEvents from a delimited file, tab-separated by default.
 */
public class EcEventTextFileReader extends AbstractDelimitedFileReader<IEvent> {

    public EcEventTextFileReader(final String inPath) {
        // Tab is the default delimiter; pass another character, such as '|', to the two-argument
        // constructor.
        this(inPath, '\t');
    }

    public EcEventTextFileReader(String inPath, char inDelimiter) {
        super(inPath, inDelimiter);
    }

    /**
     * Read and return all the events in the file. In addition, deduplicate String attributes of the returned list
     * of IEvents.
     * @return a new list of IEvents, one for each line in the file
     */
    @Override
    public List<IEvent> get() {
        // Runs on every call to get, before super.get() reads any row.
        deduplicateConstants();
        return super.get();
    }

    protected void deduplicateConstants() {
        deduplicateClassConstants(EcEventTypeConsts.class);
        deduplicateClassConstants(Timelines.class);
    }

    @Override
    protected IEvent readRow() {
        BasicEvent result = new BasicEvent();
        // Each next* call consumes the following column, so reordering, adding or removing a call
        // here shifts every later field.
        result.setEceventGkey(nextLong());
        result.setYardGkey(nextLong());
        result.setEceventPkey(nextLong());
        result.setEceventTimestamp(nextDate());
        result.setEceventType(nextLong());
        result.setEceventCheId(nextLong());
        result.setEceventCheName(nextStringDeduplicate());
        result.setEceventOperatorName(nextStringDeduplicate());
        result.setEceventSubType(nextLong());
        result.setEceventTypeDescription(nextStringDeduplicate());
        result.setEceventFromCheIdName(nextLong());
        result.setEceventToCheIdName(nextLong());
        result.setEceventUnitIdName(nextStringDeduplicate());
        result.setEceventPowName(nextStringDeduplicate());
        result.setEceventPoolName(nextStringDeduplicate());
        result.setEceventWorkQueue(nextStringDeduplicate());
        result.setEceventTravelDistance(nextLong());
        result.setEceventMoveKind(nextStringDeduplicate());
        // Boolean.TRUE.equals maps anything but TRUE, including null, to false, so the primitive
        // twin flag is never unboxed from null.
        result.setEceventIsTwinMove(Boolean.TRUE.equals(nextBoolean()));
        result.setEceventStartDistance(nextLong());
        result.setEceventWorkAssignmentGkey(nextLong());
        result.setEceventWorkAssignmentId(nextStringDeduplicate());
        result.setEceventUnitReference(nextStringDeduplicate());
        result.setEceventTransactionId(nextStringDeduplicate());

        result.setEceventLocType(LocTypeEnum.getEnum(nextString()));
        result.setEceventLocId(nextStringDeduplicate());
        result.setEceventLocSlot(nextString());

        // The operational position and the unladen and laden location columns are read with plain
        // nextString and are not deduplicated.
        result.setEceventPosOperationalPosId(nextString());

        result.setEceventUnladenLocType(LocTypeEnum.getEnum(nextString()));
        result.setEceventUnladenLocId(nextString());
        result.setEceventUnladenLocSlot(nextString());
        result.setEceventLadenLocType(LocTypeEnum.getEnum(nextString()));
        result.setEceventLadenLocId(nextString());
        result.setEceventLadenLocSlot(nextString());

        // the remaining columns are optional and read only when the file has them
        if (_fieldCount > 34) {
            // The calls above account for 34 required columns, so _fieldCount > 34 means a 35th
            // column, the last estimated move time, is present; 36 adds the move purpose and 37
            // the note.
            result.setEceventLastEstMoveTime(nextDate());
        }

        if (_fieldCount > 35) {
            // readWaMovePurpose consumes the column even when it is empty, which keeps the note
            // column aligned.
            result.setWaMovePurpose(readWaMovePurpose());
        }

        if (_fieldCount > 36) {
            String noteString = nextString();
            if (noteString != null && !noteString.isEmpty()) {
                // The note is sanitized and deduplicated before it is classified, and it is
                // stamped with the event timestamp; that is why the timestamp column must already
                // have been read earlier in the row.
                noteString = sanitizeMessage(noteString);
                noteString = deduplicate(noteString);
                NoteType noteType = getNoteType(noteString);
                result.setNote(noteType.createNote(noteString, result.getEventTimestamp()));
            }
        }
        return result;
    }

    protected WaMovePurposeEnum readWaMovePurpose() {
        final String moveTypeStr = nextString();
        // A null or empty cell gives null without calling getEnum.
        return Strings.isNullOrEmpty(moveTypeStr) ? null : WaMovePurposeEnum.getEnum(moveTypeStr);
    }
    
    protected NoteType getNoteType(String inMessage) {
        // Checks run in order and the first matching substring wins. For example, a message
        // containing both "logged off" and "is bypassed" gets REJECTED_AGV_LOGGED_OFF. Matching is
        // case-sensitive.
        if (inMessage.contains("Opportunistic AGV cancel")) {
            return NoteType.REJECTED_OPPORTUNISTIC_AGV_CANCEL;
        }
        if (inMessage.contains("Pending repositioning")) {
            return NoteType.REJECTED_PENDING_REPSOITION;
        }
        if (inMessage.contains("soft-reset by the user")) {
            return NoteType.REJECTED_CHE_SOFT_RESET_BY_USER;
        }
        if (inMessage.contains("Order Rejected")) {
            return NoteType.REJECTED_ORDER;
        }
        if (inMessage.contains("hard-reset by the user")) {
            return NoteType.REJECTED_CHE_HARD_RESET_BY_USER;
        }
        if (inMessage.contains("out-of-service timeout")) {
            return NoteType.REJECTED_OUT_OF_SERVICE_TIMEOUT;
        }
        if (inMessage.contains("Orphaned AGV assignment")) {
            return NoteType.REJECTED_ORPHANED_AGV_ASSIGNMENT;
        }
        if (inMessage.contains("corrected onto another AGV")) {
            return NoteType.REJECTED_CONTAINER_POSITION_CORRECTED;
        }
        if (inMessage.contains("WorkQueue is not a")) {
            return NoteType.REJECTED_WORK_QUEUE_NOT_ACTIVE;
        }
        if (inMessage.contains("Discharge swap victim")) {
            return NoteType.REJECTED_DISCHARGE_SWAP_VICTIM;
        }
        if (inMessage.contains("Transfer type conflict")) {
            return NoteType.REJECTED_TRANSFER_TYPE_CONFLICT;
        }
        if (inMessage.contains("Cancelled by AGV Scheduler")) {
            return NoteType.REJECTED_CANCELLED_BY_SCHEDULER;
        }
        if (inMessage.contains("unit has a hold")) {
            return NoteType.REJECTED_WI_HOLD;
        }
        if (inMessage.contains("no solutions for creating TZ WI")) {
            return NoteType.REJECTED_NO_TZ_WI;
        }
        if (inMessage.contains("No valid WorkInstruction found")) {
            return NoteType.REJECTED_NO_VALID_WI;
        }
        if (inMessage.contains("DESTINATION_UNREACHABLE")) {
            return NoteType.REJECTED_DESTINATION_UNREACHABLE;
        }
        if (inMessage.contains("logged off")) {
            return NoteType.REJECTED_AGV_LOGGED_OFF;
        }
        if (inMessage.contains("BLOCKMAP_ERROR")) {
            return NoteType.REJECTED_BLOCKMAP_ERROR;
        }
        if (inMessage.contains("EXECUTION_FAILED")) {
            return NoteType.REJECTED_EXECUTION_FAILED;
        }
        if (inMessage.contains("number not top tier")) {
            return NoteType.REJECTED_TOP_TIER;
        }
        // Either of two markers maps to the same bypass type.
        if (inMessage.contains("is bypassed") || inMessage.contains("SYSTEM_BYPASS")) {
            return NoteType.REJECTED_BYPASSED;
        }
        if (inMessage.contains("could not claim")) {
            return NoteType.REJECTED_CLAIM;
        }
        if (inMessage.contains("ContainerMismatchWithDatabase")) {
            return NoteType.REJECTED_MISMATCH;
        }
        // A message that matches none of the phrases becomes a general info note.
        return NoteType.GENERAL_INFO;
    }


}
