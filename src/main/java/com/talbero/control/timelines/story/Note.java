/*
 * Holds one observation about a story: its kind, message, timestamp and log4j level, set once in
 * final fields and read back through getters, with toString for debugging.
 */
package com.talbero.control.timelines.story;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Date;

import org.apache.log4j.Level;

public class Note {

    private final NoteType _type;
    private final String _note;
    private final Date _date;
    private final Level _level;

    /**
     * checkNotNull makes any null argument throw NullPointerException; the level is taken as
     * given, independent of the type's default.
     */
    public Note(NoteType inType, String inMessage, Date inDate, Level inLevel) {
        _type = checkNotNull(inType);
        _note = checkNotNull(inMessage);
        _date = checkNotNull(inDate);
        _level = checkNotNull(inLevel);
    }

    public NoteType getType() {
        return _type;
    }

    public String getMessage() {
        return _note;
    }

    public Date getDate() {
        return _date;
    }

    public Level getLevel() {
        return _level;
    }

    @Override
    public String toString() {
        return "Note{" +
               "_type=" + _type +
               ", _note='" + _note + '\'' +
               ", _date=" + _date +
               ", _level=" + _level +
               '}';
    }
}
