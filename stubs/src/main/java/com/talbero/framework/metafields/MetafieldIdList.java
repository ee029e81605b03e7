package com.talbero.framework.metafields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Stand-in for the host platform's list of metafield ids: only what this module calls. */
public class MetafieldIdList extends ArrayList<MetafieldId> {

    /** Creates an empty list. */
    public MetafieldIdList() {
    }

    /** Creates a list of the given ids. */
    public MetafieldIdList(final MetafieldId... inIds) {
        super(Arrays.asList(inIds));
    }

    /** Creates a list of the given ids. */
    public MetafieldIdList(final Collection<? extends MetafieldId> inIds) {
        super(inIds);
    }

    /** @return whether this list holds all the given ids */
    public boolean containsAllFields(final Collection<? extends MetafieldId> inIds) {
        return containsAll(inIds);
    }
}
