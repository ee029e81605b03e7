/*
 * Describes the story of one crane move as a mutable record that analysis fills in step by step.
 * Events and unit ids are added, quay crane delays are attached with their crane name, notes are
 * attached, and then the reference time with its reason, the estimated move time data, the lift
 * mode and a hash are set. Events are kept as a set in EVENT_ORDER, by timestamp and then by event
 * key, so the same event added twice is kept once. Notes classify the story through their note
 * types. Several values, such as the hash, may be unset until analysis reaches them.
 */
package com.talbero.control.timelines.story;

import com.google.common.hash.HashCode;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.LiftMode;
import com.talbero.control.timelines.story.analysis.EmtData;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The story of one crane move of one or more units: the events that make it up, the quay crane's delays, and
 * the notes the analysis attached.
 */
public interface IMoveStory {

    /**
     * The order of the events of a story: by time, then by event key. The same event reached twice compares equal.
     */
    Comparator<IEvent> EVENT_ORDER = Comparator.comparing(IEvent::getEventTimestamp).thenComparing(IEvent::getEventGkey);

    /**
     * @param inEvent an event of the story; its note is attached too
     */
    void addEvent(IEvent inEvent);

    /**
     * @param inUnitId the id of a unit of the story
     * @return false if the unit was already in the story
     */
    boolean addUnit(String inUnitId);

    /**
     * @return the ids of the units of the story, sorted
     */
    Set<String> getUnitIds();

    /**
     * @return the number of units of the story
     */
    int getUnitCount();

    /**
     * @return the events of the story, in {@link #EVENT_ORDER}
     */
    @NotNull
    Set<IEvent> getEvents();

    /**
     * @return the time of the first event of the story
     */
    Date getStartTime();

    /**
     * @return the time of the last event of the story
     */
    Date getEndTime();

    /**
     * @return the label of the story
     */
    String getLabel();

    /**
     * @return the kind of the story
     */
    StoryType getStoryType();

    /**
     * @return whether the story is of a vessel load
     */
    boolean isLoad();

    /**
     * @return the quay crane of the story
     */
    String getQc();

    /**
     * @return the vessel of the story
     */
    String getVessel();

    /**
     * @return the name of the AGV pool that served the story
     */
    String getAgvPoolName();

    /**
     * @return the delays of the quay crane in the story
     */
    IDelayCollection getQcDelays();

    /**
     * @return whether the quay crane had a delay in the story
     */
    boolean hasQcDelay();

    /**
     * @return the total length of the quay crane's delays in milliseconds
     */
    long getQcDelaysTotalMillis();

    /**
     * @param inDelay an interval of delay of the quay crane
     * @param inQcName the quay crane
     * @return whether the delay was added
     */
    boolean addQcDelay(IInterval inDelay, String inQcName);

    /**
     * @param inNote a note on the story
     */
    void attachNote(@NotNull Note inNote);

    /**
     * @return the notes on the story
     */
    @NotNull
    Collection<Note> getNotes();

    /**
     * @return the kinds of the notes on the story
     */
    @NotNull
    Set<NoteType> getNoteTypes();

    /**
     * @param inNoteType a kind of note
     * @return whether the story has a note of that kind
     */
    boolean hasNoteType(NoteType inNoteType);

    /**
     * @param inNoteTypes kinds of note
     * @return whether the story has a note of one of these kinds
     */
    boolean hasNoteType(NoteType... inNoteTypes);

    /**
     * @return the time the story is measured from
     */
    @NotNull
    Date getReferenceTime();

    /**
     * @param inTime the time the story is measured from
     * @param inReason why that time was chosen
     */
    void setReferenceTime(Date inTime, String inReason);

    /**
     * @return why the reference time was chosen
     */
    @NotNull
    String getReferenceTimeReason();

    /**
     * @return the estimated move time data of the story
     */
    EmtData getEmtData();

    /**
     * @param inEmtData the estimated move time data of the story
     */
    void setEmtData(EmtData inEmtData);

    /**
     * @param inHashCode the hash of the story's completion events
     */
    void setHashCode(@NotNull HashCode inHashCode);

    /**
     * @return the hash of the story's completion events, or null
     */
    @Nullable
    HashCode getStoryHashCode();

    /**
     * @return whether the story is complete
     */
    boolean isComplete();

    /**
     * @return how the quay crane lifted in the story
     */
    LiftMode getQcLiftMode();

    /**
     * @param inLiftMode how the quay crane lifted in the story
     */
    void setLiftMode(LiftMode inLiftMode);

    /**
     * @return whether the quay crane lifted in tandem
     */
    default boolean isTandem() {
        // The comparison uses == because enum constants are single instances. A null lift mode
        // gives false rather than an exception. TWIN, QUAD, SINGLE and UNKNOWN all give false, so
        // a QUAD story, for example, is not tandem.
        return getQcLiftMode() == LiftMode.TANDEM;
    }
}
