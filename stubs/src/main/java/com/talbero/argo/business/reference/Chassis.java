package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.DataSourceEnum;

/** Stand-in for the host platform's chassis entity: only what this module calls. */
public class Chassis extends Equipment {

    /**
     * Finds the chassis with the given id, creating it with the given type if there is none.
     *
     * @param inEqIdFull the full id
     * @param inEqTypeId the id of the equipment type
     * @param inDataSource where the data came from
     * @return the chassis
     */
    public static Chassis findOrCreateChassis(final String inEqIdFull, final String inEqTypeId, final DataSourceEnum inDataSource) {
        final Chassis found = findChassis(inEqIdFull);
        return found != null ? found : register(new Chassis(), inEqIdFull, inEqTypeId, inDataSource);
    }

    /**
     * Finds the chassis with the given id.
     *
     * @param inEqIdFull the full id
     * @return the chassis, or null if there is none
     */
    public static Chassis findChassis(final String inEqIdFull) {
        return resolveChsFromEq(findEquipment(inEqIdFull));
    }

    /**
     * The given equipment as a chassis.
     *
     * @param inEquipment the equipment
     * @return the chassis, or null if the equipment is not one
     */
    public static Chassis resolveChsFromEq(final Equipment inEquipment) {
        return inEquipment instanceof Chassis ? (Chassis) inEquipment : null;
    }
}
