/*
 * Holds the last CHE location as plain fields. getBinGkey always gives null here, since no setter
 * fills the bin key.
 */
package com.talbero.argo.portal;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's last known CHE location (as served by the yard's live position service): only what this module calls. */
public class CheLastLocation {
    private Long _cheGkey;
    private String _cheName;
    private String _nearestBin;
    private Long _binGkey;

    /** The CHE's key. */
    @Nullable
    public Long getCheGkey() {
        return _cheGkey;
    }

    /** Sets the CHE's key. */
    public void setCheGkey(@Nullable final Long inCheGkey) {
        _cheGkey = inCheGkey;
    }

    /** The CHE's name. */
    @Nullable
    public String getCheName() {
        return _cheName;
    }

    /** Sets the CHE's name. */
    public void setCheName(@Nullable final String inCheName) {
        _cheName = inCheName;
    }

    /** The name of the bin nearest to the CHE. */
    @Nullable
    public String getNearestBin() {
        return _nearestBin;
    }

    /** Sets the name of the bin nearest to the CHE. */
    public void setNearestBin(@Nullable final String inNearestBin) {
        _nearestBin = inNearestBin;
    }

    /** The key of the bin the CHE is at. */
    @Nullable
    public Long getBinGkey() {
        return _binGkey;
    }
}
