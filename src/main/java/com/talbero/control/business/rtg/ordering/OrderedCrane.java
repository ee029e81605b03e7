package com.talbero.control.business.rtg.ordering;

/**
 * This class contains all data that needs to be stored for a crane so that it can be put in the list of ordered
 * cranes later.
 */
public class OrderedCrane {

    private Long _craneGkey;

    /**
     * The last time the crane was available. This time is used, to sort the crane into a list.
     */
    private long _lastTimeAvailable;

    /**
     * The time when the crane was inserted in the list.
     */
    private long _listInsertedTime;

    /**
     * Both times stay at 0 with this constructor.
     */
    public OrderedCrane(Long inCraneGkey) {
        _craneGkey = inCraneGkey;
    }

    /**
     * Creates an ordered crane object with the given attributes.
     *
     * @param inCraneGkey - This must be the GKEY of an existing crane
     * @param inLastAvailable - This must be the time stamp in milli seconds from the last time the crane was available
     * @param inListInsert - This must be the point in time when the crane was inserted in the list (again in
     * millis)
     */
    public OrderedCrane(Long inCraneGkey, long inLastAvailable, long inListInsert) {
        // The fields are set through the setters, so a subclass that overrides one runs its
        // override before its own fields are initialised.
        setCraneGkey(inCraneGkey);
        setLastTimeAvailable(inLastAvailable);
        setListInsertedTime(inListInsert);
    }

    public Long getCraneGkey() {
        return _craneGkey;
    }

    public void setCraneGkey(Long inCraneGkey) {
        _craneGkey = inCraneGkey;
    }

    /**
     * This value and the insert time are plain millisecond stamps; nothing here checks their range
     * or their order.
     */
    public long getLastTimeAvailable() {
        return _lastTimeAvailable;
    }

    public void setLastTimeAvailable(long inLastTimeAvailable) {
        _lastTimeAvailable = inLastTimeAvailable;
    }

    public long getListInsertedTime() {
        return _listInsertedTime;
    }

    public void setListInsertedTime(long inListInsertedTime) {
        _listInsertedTime = inListInsertedTime;
    }
}
