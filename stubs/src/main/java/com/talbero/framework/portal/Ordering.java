package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's query ordering (a field and a direction): only what this module calls. */
public class Ordering {

    private final MetafieldId _metafieldId;
    private final boolean _ascending;

    /** Creates an ordering by the given field. */
    protected Ordering(@NotNull final MetafieldId inMetafieldId, final boolean inAscending) {
        _metafieldId = inMetafieldId;
        _ascending = inAscending;
    }

    /** Creates a copy of the given ordering. */
    public Ordering(@NotNull final Ordering inOrdering) {
        this(inOrdering._metafieldId, inOrdering._ascending);
    }

    /** @return an ascending ordering by the given field */
    @NotNull
    public static Ordering asc(@NotNull final MetafieldId inMetafieldId) {
        return new Ordering(inMetafieldId, true);
    }

    /** @return a descending ordering by the given field */
    @NotNull
    public static Ordering desc(@NotNull final MetafieldId inMetafieldId) {
        return new Ordering(inMetafieldId, false);
    }

    /** @return the field ordered by */
    @NotNull
    public MetafieldId getMetafieldId() {
        return _metafieldId;
    }

    /** @return whether the order is ascending */
    public boolean isAscending() {
        return _ascending;
    }

    @Override
    public String toString() {
        return _metafieldId + (_ascending ? " asc" : " desc");
    }
}
