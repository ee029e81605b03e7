/*
 * Carries one slot's label together with an optional bin gkey and a location gkey, with no
 * behaviour beyond getters and a debug string.
 */
package com.talbero.control.business.decking.rail.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SlotInfo {

    /*  Model class to handle the slot info (label) */

    private final Long _binGkey;

    private final String _slot;

    private final long _locGkey;

    public SlotInfo(@NotNull String inSlot, @Nullable Long inBinGkey, long inLocGkey) {
        _binGkey = inBinGkey;
        _slot = inSlot;
        _locGkey = inLocGkey;
    }

    @Nullable
    public Long getBinGkey() {
        return _binGkey;
    }

    @NotNull
    public String getSlot() {
        return _slot;
    }

    public long getLocGkey() {
        return _locGkey;
    }

    @Override
    public String toString() {
        // The location gkey is left out of the string, and a null bin gkey prints as null.
        return "SlotInfo[" + _slot + ":" + _binGkey + "]";
    }
}
