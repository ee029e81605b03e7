package com.talbero.inventory.business.imdg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host platform's hazards entity: the hazard items of some goods. */
public class Hazards {

    private final List<Object[]> _items = new ArrayList<>();
    private String _entityName;
    private Long _entityGkey;

    /** @return a new empty hazards record */
    public static Hazards createHazardsEntity() {
        return new Hazards();
    }

    /** Adds a hazard item of the given class and UN number. */
    public void addHazardItem(final ImdgClass inImdgClass, final String inUnNbr) {
        _items.add(new Object[]{inImdgClass, inUnNbr});
    }

    /** Makes the hazards those of the entity with the name and gkey. */
    public void attachHazardToEntity(final String inEntityName, final Long inEntityGkey) {
        _entityName = inEntityName;
        _entityGkey = inEntityGkey;
    }

    /** @return the name of the entity the hazards belong to */
    public String getEntityName() {
        return _entityName;
    }

    /** @return the gkey of the entity the hazards belong to */
    public Long getEntityGkey() {
        return _entityGkey;
    }

    /** @return the items, each its class and UN number */
    public List<Object[]> getHazardItems() {
        return Collections.unmodifiableList(_items);
    }
}
