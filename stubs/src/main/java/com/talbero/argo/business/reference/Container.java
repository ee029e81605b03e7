package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;

/** Stand-in for the host platform's container entity: only what this module calls. */
public class Container extends Equipment {

    private TankRailTypeEnum _eqTankRails;

    /**
     * Finds the container with the given id, creating it with the given type if there is none.
     *
     * @param inEqIdFull the full id
     * @param inEqTypeId the id of the equipment type
     * @param inDataSource where the data came from
     * @return the container
     */
    public static Container findOrCreateContainer(final String inEqIdFull, final String inEqTypeId, final DataSourceEnum inDataSource) {
        final Container found = findContainerByFullId(inEqIdFull);
        return found != null ? found : register(new Container(), inEqIdFull, inEqTypeId, inDataSource);
    }

    /**
     * Finds the container with the given id, creating it without an equipment type if there is none.
     *
     * @param inEqIdFull the full id
     * @param inDataSource where the data came from
     * @return the container
     */
    public static Container findOrCreateContainer(final String inEqIdFull, final DataSourceEnum inDataSource) {
        return findOrCreateContainer(inEqIdFull, null, inDataSource);
    }

    /**
     * Finds the container with the given id.
     *
     * @param inEqId the id
     * @return the container, or null if there is none
     */
    public static Container findContainer(final String inEqId) {
        return findContainerByFullId(inEqId);
    }

    /**
     * Finds the container with the given full id.
     *
     * @param inEqIdFull the full id
     * @return the container, or null if there is none
     */
    public static Container findContainerByFullId(final String inEqIdFull) {
        return resolveCtrFromEq(findEquipment(inEqIdFull));
    }

    /**
     * Finds the container with the given id without checking the id.
     *
     * @param inEqId the id
     * @return the container, or null if there is none
     */
    public static Container findContainerWithoutValidation(final String inEqId) {
        return findContainerByFullId(inEqId);
    }

    /**
     * The given equipment as a container.
     *
     * @param inEquipment the equipment
     * @return the container, or null if the equipment is not one
     */
    public static Container resolveCtrFromEq(final Equipment inEquipment) {
        return inEquipment instanceof Container ? (Container) inEquipment : null;
    }

    /** @return the tank rail type */
    public TankRailTypeEnum getEqTankRails() {
        return _eqTankRails;
    }

    /** Sets the tank rail type. */
    public void setEqTankRails(final TankRailTypeEnum inEqTankRails) {
        _eqTankRails = inEqTankRails;
    }

    /**
     * Changes the tank rail type.
     *
     * @param inTankRails the new type
     */
    public void updateEqTankRails(final TankRailTypeEnum inTankRails) {
        _eqTankRails = inTankRails;
    }

    /**
     * Sets the reefer type from its EDI code: INT is an integral reefer of unknown kind, ADV an integral air reefer.
     *
     * @param inEdiCode the EDI code
     */
    public void setReeferTypeFromEdiCode(final String inEdiCode) {
        if ("INT".equals(inEdiCode)) {
            setEqRfrType(EquipRfrTypeEnum.INTEG_UNK);
        } else if ("ADV".equals(inEdiCode)) {
            setEqRfrType(EquipRfrTypeEnum.INTEG_AIR);
        } else {
            throw new IllegalArgumentException("Unknown reefer EDI code: " + inEdiCode);
        }
    }
}
