package com.talbero.inventory.business.imdg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host platform's hazards entity: the hazard items of some goods. */
public class Hazards {

    private final List<Object[]> _items = new ArrayList<>();

    /** @return a new empty hazards record */
    public static Hazards createHazardsEntity() {
        return new Hazards();
    }

    /** Adds a hazard item of the given class and UN number. */
    public void addHazardItem(final ImdgClass inImdgClass, final String inUnNbr) {
        _items.add(new Object[]{inImdgClass, inUnNbr});
    }

    /** @return the items, each its class and UN number */
    public List<Object[]> getHazardItems() {
        return Collections.unmodifiableList(_items);
    }
}
