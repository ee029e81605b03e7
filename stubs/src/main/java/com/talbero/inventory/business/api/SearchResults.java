/*
 * Copies the given keys into its own list; exactly one key counts as success, and any other count
 * fails.
 */
package com.talbero.inventory.business.api;

import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's result of a unit search: the primary keys found. */
public class SearchResults {

    private final List<Serializable> _foundKeys = new ArrayList<>();

    /** Creates results holding the given keys. */
    public SearchResults(final List<? extends Serializable> inFoundKeys) {
        _foundKeys.addAll(inFoundKeys);
    }

    /** @return the number found */
    public int getFoundCount() {
        return _foundKeys.size();
    }

    /** @return the key found when exactly one was found, else null */
    public Serializable getFoundPrimaryKey() {
        return _foundKeys.size() == 1 ? _foundKeys.get(0) : null;
    }

    /** Fails unless exactly one was found. */
    public void assertSuccess() {
        if (_foundKeys.size() != 1) {
            throw BizFailure.create("search found " + _foundKeys.size() + " results, not one");
        }
    }
}
