/*
 * Renders one move story as an event table through the inherited table cell methods, one row per
 * event. addColumns declares eleven columns, and addRow must add its cells in that same order.
 * addData writes the rows and then rewrites the accumulated _stringBuilder text to bold every unit
 * id. Notes are copied into a queue at construction and consumed as rows are written, so a second
 * addData on the same instance would show no notes.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import org.apache.log4j.Level;

public class MoveStoryEventTableWriter extends AbstractGoogleTableWriter {

    private final SimpleDateFormat _wiEmtFormat;
    private final IMoveStory _moveStory;
    private final Date _refTime;
    private final LinkedList<Note> _notes;

    public MoveStoryEventTableWriter(IMoveStory inMoveStory) {
        _wiEmtFormat = new SimpleDateFormat("HH:mm");
        _moveStory = inMoveStory;
        _refTime = inMoveStory.getReferenceTime();
        _notes = Lists.newLinkedList(inMoveStory.getNotes());
    }

    @Override
    protected void addColumns() {
        addDateTimeColumn("time");
        addNumberColumn("rel time");
        addStringColumn("code");
        addStringColumn("che");
        addStringColumn("container");
        addStringColumn("move kind");
        addStringColumn("position");
        addStringColumn("wa gkey");
        addStringColumn("wi emt");
        addNumberColumn("emt diff");
        addStringColumn("notes");
    }

    @Override
    protected void addData() {
        for (IEvent event : _moveStory.getEvents()) {
            addRow(event);
        }
        makeUnitsBold();
    }

    protected void addRow(IEvent inEvent) {

        rowStart();
        Date eTime = inEvent.getEventTimestamp();
        addDateCell(eTime);
        // The sign picks the label: 0 gives t=0, 12 gives t+12, and -5 gives t-5, because %d
        // already prints the minus sign.
        int relTime = toSeconds(eTime.getTime() - _refTime.getTime());
        if (relTime == 0) {
            addNumberCellWithFormat(relTime, "t=%d");
        } else if (relTime > 0) {
            addNumberCellWithFormat(relTime, "t+%d");
        } else {
            addNumberCellWithFormat(relTime, "t%d");
        }
        addStringCell(inEvent.getEventCode());
        addStringCell(inEvent.getEventChe());
        addStringCell(inEvent.getEventUnitId());
        addMoveKind(inEvent);

        String pos = inEvent.getEventOperationalPosId();
        // The operational position is preferred, and the location slot is used only when it is
        // null.
        if (pos == null) {
            pos = inEvent.getEventLocSlot();
        }
        addStringCell(pos);

        // Objects.toString writes the text null when there is no gkey.
        addStringCell(Objects.toString(inEvent.getEventWaGkey()));

        Date wiEmt = inEvent.getEventWiEmt();
        if (wiEmt != null) {
            addStringCell(_wiEmtFormat.format(wiEmt));
            // Positive when the event came after the work instruction's EMT.
            addNumberCellInt(toSeconds(eTime.getTime() - wiEmt.getTime()));
        } else {
            // empty emt cell and zero difference
            addStringCell(null);
            addNumberCellInt(0);
        }

        writeNotesCell(eTime);

        rowEnd();
    }

    protected void addMoveKind(IEvent inEvent) {
        // append move kind and move purpose
        String moveKind = inEvent.getEventMoveKind();
        WaMovePurposeEnum movePurpose = inEvent.getWaMovePurpose();

        _stringBuilder.append("'"); // prevent auto reformat
        if (moveKind != null) {
            _stringBuilder.append(moveKind).append(' ');
        }
        if (movePurpose != null) {
            _stringBuilder.append(movePurpose.getName());
        }
        _stringBuilder.append("'");

        nextCell();
    }

    protected void makeUnitsBold() {
        int start, end;
        for (String unitId : _moveStory.getUnitIds()) {
            // Each id is searched in the whole buffer, so it is bolded in every cell where it
            // appears, not only in the container column.
            start = _stringBuilder.indexOf(unitId);
            while (start >= 0) {
                end = start + unitId.length();
                _stringBuilder.replace(start, end, "<b>" + unitId + "</b>");
                // Resumes just past the closing tag: an 11-character id at 10 becomes 18
                // characters ending at 28, which is end 21 plus 7 for the tags, so the new text is
                // not matched again.
                start = _stringBuilder.indexOf(unitId, end + "<b></b>".length());
            }
        }
    }

    protected void writeNotesCell(Date inEventTime) {
        _stringBuilder.append('\'');
        // Stops at the first note dated after this event, so notes leave the queue strictly in
        // list order and a note later than the last event is never shown.
        for (Note n = _notes.peekFirst(); n != null; n = _notes.peekFirst()) {
            if (!inEventTime.before(n.getDate())) {
                _notes.removeFirst();
                _stringBuilder.append(formatNote(n));
                _stringBuilder.append("<BR>");
            } else {
                break;
            }
        }
        _stringBuilder.append('\'');
        nextCell();
    }

    protected String formatNote(Note inNote) {
        String message;
        // encode the qc delay characteristic
        if (_moveStory.getQcDelays().containsNote(inNote)) {
            // Notes that belong to the QC delays get a marker prefix in place of their type name.
            message = "&#9658 " + inNote.getMessage();
        } else {
            message = inNote.getType().name() + ": " + inNote.getMessage();
        }
        if (inNote.getLevel().isGreaterOrEqual(Level.WARN)) {
            message = "<font color=\"red\">" + message + "</font>";
        }
        // The message, including any font tags, is passed to wrapText with width 60 and <BR> as
        // the break.
        return wrapText(message, 60, "<BR>");
    }

}
