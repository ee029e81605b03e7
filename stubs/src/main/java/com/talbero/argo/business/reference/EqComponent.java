package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's equipment component entity: only what this module calls. */
public class EqComponent extends HibernatingEntity {

    private static final Map<String, EqComponent> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _eqcmpGkey;
    private String _eqcmpId;
    private String _eqcmpDescription;
    private EquipClassEnum _eqcmpEqClass;

    /**
     * Finds the equipment component with the given id, creating it with the given description and equipment class if there is none.
     *
     * @param inId the id
     * @param inDescription the description
     * @param inEqClass the equipment class it applies to, or null
     * @return the equipment component
     */
    public static EqComponent findOrCreateEqComponent(final String inId, final String inDescription, final EquipClassEnum inEqClass) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final EqComponent entity = new EqComponent();
            entity._eqcmpId = inKey;
            entity._eqcmpDescription = inDescription;
            entity._eqcmpEqClass = inEqClass;
            entity._eqcmpGkey = NEXT_GKEY.getAndIncrement();
            return entity;
        });
    }

    @Override
    public Serializable getPrimaryKey() {
        return _eqcmpGkey;
    }
}
