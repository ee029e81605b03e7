package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's equipment damage type entity: only what this module calls. */
public class EquipDamageType extends HibernatingEntity {

    private static final Map<String, EquipDamageType> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _emdmgGkey;
    private String _emdmgId;
    private String _emdmgDescription;
    private EquipClassEnum _emdmgEqClass;

    /**
     * Finds the equipment damage type with the given id, creating it with the given description and equipment class if there is none.
     *
     * @param inId the id
     * @param inDescription the description
     * @param inEqClass the equipment class it applies to, or null
     * @return the equipment damage type
     */
    public static EquipDamageType findOrCreateEquipDamageType(final String inId, final String inDescription, final EquipClassEnum inEqClass) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final EquipDamageType entity = new EquipDamageType();
            entity._emdmgId = inKey;
            entity._emdmgDescription = inDescription;
            entity._emdmgEqClass = inEqClass;
            entity._emdmgGkey = NEXT_GKEY.getAndIncrement();
            return entity;
        });
    }

    @Override
    public Serializable getPrimaryKey() {
        return _emdmgGkey;
    }
}
