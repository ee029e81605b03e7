/*
 * Holds one buffer status record for a QC id and work queue. It keeps a start and an end value,
 * each with a time, for the entry buffer and for the exit buffer, plus when the record was last
 * updated. WorkQueueBufferStatusEventProcessor fills it from event fields and hands it to the
 * drive time cache. Every field has a plain getter and setter; only the date is copied on the way
 * in and out.
 */
package com.talbero.control.eventbus.processors;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class WorkQueueBufferStatus {

    /**
     * Stores each argument through its setter; the int times are boxed to Integer, and a null date
     * throws when setBufferLastUpdated clones it.
     */
    public WorkQueueBufferStatus(@NotNull final String inQcId, @NotNull final String inWorkQueue,
                                 @NotNull final String inEntryBufferStart, final int inEntryBufferStartTime,
                                 @NotNull final String inEntryBufferEnd, final int inEntryBufferEndTime,
                                 @NotNull final String inExitBufferStart, final int inExitBufferStartTime,
                                 @NotNull final String inExitBufferEnd, final int inExitBufferEndTime,
                                 @NotNull final Date inBufferLastUpdated) {

        setQcId(inQcId);
        setWorkQueue(inWorkQueue);

        setEntryBufferStart(inEntryBufferStart);
        setEntryBufferStartTime(inEntryBufferStartTime);
        setEntryBufferEnd(inEntryBufferEnd);
        setEntryBufferEndTime(inEntryBufferEndTime);

        setExitBufferStart(inExitBufferStart);
        setExitBufferStartTime(inExitBufferStartTime);
        setExitBufferEnd(inExitBufferEnd);
        setExitBufferEndTime(inExitBufferEndTime);
        setBufferLastUpdated(inBufferLastUpdated);
    }

    /**
     * As the full constructor, with the time of the last update taken as now.
     */
    public WorkQueueBufferStatus(@NotNull final String inQcId, @NotNull final String inWorkQueue,
                                 @NotNull final String inEntryBufferStart, final int inEntryBufferStartTime,
                                 @NotNull final String inEntryBufferEnd, final int inEntryBufferEndTime,
                                 @NotNull final String inExitBufferStart, final int inExitBufferStartTime,
                                 @NotNull final String inExitBufferEnd, final int inExitBufferEndTime) {
        // Delegates with new Date(), so the stored time is the moment of construction, not a time
        // taken from the data.
        this(inQcId, inWorkQueue, inEntryBufferStart, inEntryBufferStartTime, inEntryBufferEnd, inEntryBufferEndTime,
             inExitBufferStart, inExitBufferStartTime, inExitBufferEnd, inExitBufferEndTime, new Date());
    }

    public String getQcId() {
        return _qcId;
    }

    public void setQcId(String inQcId) {
        _qcId = inQcId;
    }

    public String getWorkQueue() {
        return _workQueue;
    }

    public void setWorkQueue(String inWorkQueue) {
        _workQueue = inWorkQueue;
    }

    public String getEntryBufferStart() {
        return _entryBufferStart;
    }

    public void setEntryBufferStart(String inEntryBufferStart) {
        _entryBufferStart = inEntryBufferStart;
    }

    /**
     * The time fields are Integer, so they can hold null if a setter is given null, even though
     * both constructors take int.
     */
    public Integer getEntryBufferStartTime() {
        return _entryBufferStartTime;
    }

    public void setEntryBufferStartTime(Integer inEntryBufferStartTime) {
        _entryBufferStartTime = inEntryBufferStartTime;
    }

    public String getEntryBufferEnd() {
        return _entryBufferEnd;
    }

    public void setEntryBufferEnd(String inEntryBufferEnd) {
        _entryBufferEnd = inEntryBufferEnd;
    }

    public Integer getEntryBufferEndTime() {
        return _entryBufferEndTime;
    }

    public void setEntryBufferEndTime(Integer inEntryBufferEndTime) {
        _entryBufferEndTime = inEntryBufferEndTime;
    }

    public String getExitBufferStart() {
        return _exitBufferStart;
    }

    public void setExitBufferStart(String inExitBufferStart) {
        _exitBufferStart = inExitBufferStart;
    }

    public Integer getExitBufferStartTime() {
        return _exitBufferStartTime;
    }

    public void setExitBufferStartTime(Integer inExitBufferStartTime) {
        _exitBufferStartTime = inExitBufferStartTime;
    }

    public String getExitBufferEnd() {
        return _exitBufferEnd;
    }

    public void setExitBufferEnd(String inExitBufferEnd) {
        _exitBufferEnd = inExitBufferEnd;
    }

    public Integer getExitBufferEndTime() {
        return _exitBufferEndTime;
    }

    public void setExitBufferEndTime(Integer inExitBufferEndTime) {
        _exitBufferEndTime = inExitBufferEndTime;
    }

    /**
     * Returns a clone so a caller changing the returned Date does not change this record.
     */
    public Date getBufferLastUpdated() {
        return (Date) _bufferLastUpdated.clone();
    }

    /**
     * Stores a clone so later changes to the caller's Date do not reach this record; a null
     * argument throws NullPointerException.
     */
    public void setBufferLastUpdated(Date inBufferLastUpdated) {
        _bufferLastUpdated = (Date) inBufferLastUpdated.clone();
    }

    private String _qcId;

    private String _workQueue;

    private String _entryBufferStart;

    private Integer _entryBufferStartTime;

    private String _entryBufferEnd;

    private Integer _entryBufferEndTime;

    private String _exitBufferStart;

    private Integer _exitBufferStartTime;

    private String _exitBufferEnd;

    private Integer _exitBufferEndTime;

    /**
     * Never null once constructed, since both constructors pass a date and the setter rejects null
     * by throwing.
     */
    private Date _bufferLastUpdated;

}
