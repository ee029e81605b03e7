/*
 * Named crane sequence states built on commons-lang Enum, with a lookup that accepts names written
 * with spaces and never returns null for a non-null name. get first tries the name with whitespace
 * turned into underscores, then the name as given. If both miss, it registers and returns a new
 * instance, all under one lock.
 */
package com.talbero.control.esb.yardcrane;

import org.apache.commons.lang.enums.Enum;
import org.jetbrains.annotations.NotNull;

public class YcSequenceStatus extends Enum {

    //Crane Sequence
    public final static YcSequenceStatus WAITING_FOR_INSTRUCTION = new YcSequenceStatus("WAITING_FOR_INSTRUCTION");
    public final static YcSequenceStatus WAITING_CRANE_TO_CLEAR_AREA = new YcSequenceStatus("WAITING_CRANE_TO_CLEAR_AREA");
    public final static YcSequenceStatus TRAVELING_TO_ORIGIN = new YcSequenceStatus("TRAVELING_TO_ORIGIN");
    public final static YcSequenceStatus LOWERING_TO_ORIGIN = new YcSequenceStatus("LOWERING_TO_ORIGIN");
    public final static YcSequenceStatus LANDED = new YcSequenceStatus("LANDED");
    public final static YcSequenceStatus HOISTING_CONTAINER = new YcSequenceStatus("HOISTING_CONTAINER");
    public final static YcSequenceStatus TRAVELING_TO_DESTINATION = new YcSequenceStatus("TRAVELING_TO_DESTINATION");
    public final static YcSequenceStatus LOWERING_TO_DESTINATION = new YcSequenceStatus("LOWERING_TO_DESTINATION");
    public final static YcSequenceStatus WAITING_TO_ENTER_TRANSFER_AREA = new YcSequenceStatus("WAITING_TO_ENTER_TRANSFER_AREA");
    public final static YcSequenceStatus MOVING_AWAY_FROM_OTHER_CRANE = new YcSequenceStatus("MOVING_AWAY_FROM_OTHER_CRANE");
    public final static YcSequenceStatus HOISTING_SPREADER = new YcSequenceStatus("HOISTING_SPREADER");
    public final static YcSequenceStatus MANUAL = new YcSequenceStatus("MANUAL");

    protected YcSequenceStatus(String inStatus) {
        super(inStatus);
        _ycSequenceStatus = inStatus;
    }

    /**
     * The constructor stores the same string it registers, so this name always equals getStatus().
     */
    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    public static YcSequenceStatus get(@NotNull String inName) {
        // Holding the lock across both lookups and the construction stops two callers with the
        // same unknown name from both reaching the constructor.
        synchronized (LOCK) {

            //sequence names may contain spaces, map them to the enum names
            String sequenceStatus = inName.replaceAll("\\s", "_");

            Enum ycSequenceStatus = getEnum(YcSequenceStatus.class, sequenceStatus);
            if (ycSequenceStatus == null) {
                // The raw-name retry finds instances registered earlier by the fallback below. A
                // first "CRANE FAULT" misses both lookups and is created; a second misses
                // "CRANE_FAULT" but hits "CRANE FAULT".
                ycSequenceStatus = getEnum(YcSequenceStatus.class, inName);
            }
            YcSequenceStatus status = null;
            if (ycSequenceStatus == null) {
                // An unrecognised name is wrapped as it arrived, spaces kept, so getStatus()
                // returns the raw text. The commons-lang constructor registers that name, so a
                // later lookup of the same name returns this instance.
                status = new YcSequenceStatus(inName);
            } else {
                status = (YcSequenceStatus) ycSequenceStatus;
            }
            return status;
        }
    }

    @NotNull
    public String getStatus() {
        return _ycSequenceStatus;
    }


    private static final Object LOCK = new Object();
    @NotNull
    private final String _ycSequenceStatus;
}
