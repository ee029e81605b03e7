/*
 * Accumulates one move story: unit ids, events, notes, QC delays, and attributes that may be
 * assigned once, such as QC, vessel, label, EMT data and lift mode. Builders add units and events
 * and attach notes, and the type of each note is also recorded in an EnumSet so hasNoteType is a
 * set lookup. The setters for QC, vessel, label and EMT data throw IllegalStateException on a
 * second call and NullPointerException on null. Start and end times come from the first and last
 * entries of the ordered event set, so they need at least one event.
 */
package com.talbero.control.timelines.story.factory;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.BasicDelay;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.LiftMode;
import com.talbero.control.timelines.model.TimelineDelayCollection;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryType;
import com.talbero.control.timelines.story.analysis.EmtData;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicMoveStory implements IMoveStory {

    private static final Logger LOGGER = Logger.getLogger(BasicMoveStory.class);
    /**
     * Orders by date, type and message, then by identity hash, so two separate note objects with
     * equal fields are normally both kept by the TreeSet.
     */
    private static final Comparator<Note> NOTE_ORDER = Comparator.comparing(Note::getDate).
            thenComparing(Note::getType).thenComparing(Note::getMessage).
            thenComparingInt(System::identityHashCode);

    private StoryType _storyType; // null by default
    private final SortedSet<String> _unitIds;   // sorted set
    private final SortedSet<Note> _notes = new TreeSet<Note>(NOTE_ORDER);
    private final EnumSet<NoteType> _noteTypes = EnumSet.noneOf(NoteType.class);
    /**
     * Events comparing equal under the set's ordering are stored once, so an event reached through
     * more than one timeline is not duplicated.
     */
    private final SortedSet<IEvent> _events = new TreeSet<IEvent>(EVENT_ORDER);

    private String _vessel; // null by default
    private String _qc; // null by default
    private String _agvPool;
    private String _label;
    private Date _referenceTime;
    private String _referenceTimeReason;

    private EmtData _emtData;

    private final IDelayCollection _qcDelays;
    private HashCode _hashCode;
    private LiftMode _liftMode = LiftMode.UNKNOWN;

    public BasicMoveStory() {
        _unitIds =  new TreeSet<String>();
        _qcDelays = new TimelineDelayCollection();
    }

    @Override
    public void addEvent(IEvent inEvent) {

        // add event and replay its notes
        _events.add(inEvent);
        // The note is attached even when the event was already present; the note set compares the
        // same Note object equal to itself and keeps it once.
        Note note = inEvent.getNote();
        if (note != null) {
            attachNote(note);
        }
    }

    protected void setStoryType(StoryType inStoryType) {
        _storyType = Preconditions.checkNotNull(inStoryType);
    }

    protected void setAgvPool(final String inAgvPool) {

        if (inAgvPool != null) {
            // Null never clears the pool; a different non-null value logs a warning and replaces
            // the old one.
            if (_agvPool != null && !inAgvPool.equals(_agvPool)) {
                LOGGER.warn("agv pool changed from " + _agvPool + " to " + inAgvPool + " on " + this);
            }
            _agvPool = inAgvPool;
        }
    }

    @Override
    public String getAgvPoolName() {
        return _agvPool;
    }

    public boolean addUnit(String inUnitId) {

        // Returns false for an id already held, which build uses to skip units it has already
        // processed.
        return _unitIds.add(inUnitId);
    }

    protected void setLabel(String inLabel) {

        // The label may be set once, so build should run only once per builder.
        Preconditions.checkState(_label == null, "label has already been set");
        _label = Preconditions.checkNotNull(inLabel);
    }

    //------------- Delay information --------------//
    @Override
    public IDelayCollection getQcDelays() {
        return _qcDelays;
    }

    public boolean hasQcDelay() {
        return !_qcDelays.isEmpty();
    }

    @Override
    public long getQcDelaysTotalMillis() {
        return _qcDelays.getDelayTotalDurationMillis();
    }

    @Override
    public boolean addQcDelay(IInterval inDelay, String inQcName) {

        Preconditions.checkNotNull(inDelay);

        // qc consistency check
        if (_qc == null) {
            // The first delay fixes the story's QC, and a null QC name throws NullPointerException
            // here.
            setQc(inQcName);
        } else  if (!_qc.equals(inQcName)) {
            // A delay naming a different QC is logged and dropped, and false tells the caller it
            // was not recorded.
            LOGGER.error(String.format("QC reported in the delay (%s) does not agree with QC reported on story (%s)", inQcName, _qc));
            return false;
        }

        // Wrapping in StoryDelay makes a cause set later on the delay also appear among the
        // story's notes.
        _qcDelays.addDelay(new StoryDelay(inDelay));
        return true;
    }


    //-------------- Information Queries Below ------------------//
    @NotNull
    public Set<String> getUnitIds() {
        // Read-only view that reflects units added later.
        return Collections.unmodifiableSet(_unitIds);
    }

    public int getUnitCount() {
        return _unitIds.size();
    }

    @NotNull
    public Set<IEvent> getEvents() {
        return Collections.unmodifiableSet(_events);
    }

    @Override
    public void attachNote(@NotNull Note inNote) {

        // Only notes at ERROR level or above are logged, together with the story's description.
        if (inNote.getLevel().isGreaterOrEqual(Level.ERROR)) {
            LOGGER.error(inNote + " " + this);
        }
        _notes.add(inNote);
        _noteTypes.add(inNote.getType());
    }

    @Override
    @NotNull
    public Collection<Note> getNotes() {
        return Collections.unmodifiableCollection(_notes);
    }

    @Override
    @NotNull
    public Set<NoteType> getNoteTypes() {
        return Collections.unmodifiableSet(_noteTypes);
    }

    @NotNull
    public Date getStartTime() {
        // TreeSet.first throws NoSuchElementException when the story has no events.
        return _events.first().getEventTimestamp();
    }

    @NotNull
    public Date getEndTime() {
        return _events.last().getEventTimestamp();
    }

    @NotNull
    public String getLabel() {
        return _label;
    }

    public boolean isLoad() {
        return _storyType == StoryType.VESSEL_LOAD;
    }

    public boolean isDischarge() {
        return _storyType == StoryType.VESSEL_DSCH;
    }

    public String getQc() {
        return _qc;
    }

    protected void setQc(String inQc) {
        Preconditions.checkState(_qc == null, "qc has already been set");
        _qc = Preconditions.checkNotNull(inQc);
    }

    @NotNull
    public StoryType getStoryType() {
        return _storyType;
    }

    @Nullable
    public String getVessel() {
        return _vessel;
    }

    protected void setVessel(String inVessel) {
        Preconditions.checkState(_vessel == null, "vessel has already been set");
        _vessel = Preconditions.checkNotNull(inVessel);
    }

    @Override
    public String toString() {

        return "BasicMoveStory{" +
                "_storyType=" + _storyType +
                ", _unitIds=" + _unitIds +
                ", _qc='" + _qc + '\'' +
                ", _vessel='" + _vessel + '\'' +
                '}';
    }

    @Override
    public boolean hasNoteType(NoteType inNoteType) {
        return _noteTypes.contains(inNoteType);
    }

    @Override
    public boolean hasNoteType(NoteType... inNoteTypes) {

        for (NoteType t : inNoteTypes) {
            if (hasNoteType(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public Date getReferenceTime() {

        // With no explicit reference time, the timestamp of the earliest event is used, matching
        // the default reason text.
        return _referenceTime == null ? getStartTime() : _referenceTime;
    }

    @Override
    @NotNull public String getReferenceTimeReason() {
        return _referenceTime == null ? "the first event in this story" : _referenceTimeReason;
    }

    public void setReferenceTime(Date inTime, String inReason) {
        // Time and reason are both required, so getReferenceTimeReason never returns null once a
        // time is set.
        _referenceTime = Preconditions.checkNotNull(inTime);
        _referenceTimeReason = Preconditions.checkNotNull(inReason);
    }

    @Override
    public EmtData getEmtData() {
        return _emtData;
    }

    @Override
    public void setEmtData(EmtData inEmtData) {
        Preconditions.checkState(_emtData == null, "emt data has already been set");
        _emtData = Preconditions.checkNotNull(inEmtData);
    }

    @Override
    public void setHashCode(@NotNull HashCode inHashCode) {
        _hashCode = inHashCode;
    }

    @Override
    @Nullable
    public HashCode getStoryHashCode() {
        return _hashCode;
    }

    @Override
    public boolean isComplete() {
        // A story counts as complete only after a hash code has been assigned.
        return _hashCode != null;
    }

    @Override
    public LiftMode getQcLiftMode() {
        return _liftMode;
    }

    @Override
    public void setLiftMode(LiftMode inLiftMode) {

        // Throws IllegalArgumentException once any mode other than UNKNOWN is set; setting UNKNOWN
        // leaves it open to a later change.
        Preconditions.checkArgument(_liftMode == LiftMode.UNKNOWN);
        _liftMode = inLiftMode;
    }

    /**
     * A non-static inner class, so each delay can reach the story that created it.
     */
    class StoryDelay extends BasicDelay {

        StoryDelay(IInterval inDelayInterval) {
            super(inDelayInterval);
        }

        @Override
        public void setCause(Note inCause) {

            super.setCause(inCause);
            // Attaching the cause to the story adds its type to the story's note types and logs it
            // if it is an error.
            BasicMoveStory.this.attachNote(inCause);
        }
    }
}
