package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's prestage location (a transfer-zone block of a prestage group): only what this module calls. */
public class PrestageLocation extends HibernatingEntity {

    private static final List<PrestageLocation> ALL = new ArrayList<>();

    private Long _pslGkey;
    private PrestageGroup _pslGroup;
    private StackBlock _pslBlock;

    /** @return a new location of the block in the group (stored) */
    public static PrestageLocation createPrestageLocation(final PrestageGroup inGroup, final StackBlock inBlock) {
        PrestageLocation location = new PrestageLocation();
        location._pslGroup = inGroup;
        location._pslBlock = inBlock;
        synchronized (ALL) {
            ALL.add(location);
        }
        HibernateApi.getInstance().save(location);
        return location;
    }

    /** @return the locations of the group, in the order they were made, or the reverse */
    public static List<PrestageLocation> findAllPrestageLocationsForGroup(final PrestageGroup inGroup, final boolean inDescending) {
        List<PrestageLocation> found = new ArrayList<>();
        synchronized (ALL) {
            for (PrestageLocation location : ALL) {
                if (location._pslGroup == inGroup) {
                    found.add(location);
                }
            }
        }
        if (inDescending) {
            java.util.Collections.reverse(found);
        }
        return found;
    }

    /** @return the location of the block in the group, or null */
    public static PrestageLocation findPrestageLocationFromGroupAndBlock(final PrestageGroup inGroup, final StackBlock inBlock) {
        for (PrestageLocation location : findAllPrestageLocationsForGroup(inGroup, false)) {
            if (location._pslBlock == inBlock) {
                return location;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _pslGkey;
    }

    /** @return the key */
    public Long getPslGkey() {
        return _pslGkey;
    }

    /** Sets the key. */
    public void setPslGkey(final Long inGkey) {
        _pslGkey = inGkey;
    }
}
