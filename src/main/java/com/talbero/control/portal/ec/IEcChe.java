package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;

import org.jetbrains.annotations.NotNull;

/**
 * State of one CHE as equipment control reports it.
 */
public interface IEcChe {

    /**
     * @return the CHE's id
     */
    @NotNull
    String getCheId();

    /**
     * @return the reference id of the CHE's last known position
     */
    @NotNull
    String getLastPositionRefId();

    /**
     * @return the CHE's last known position
     */
    @NotNull
    String getLastPosition();

    /**
     * @return the pool the CHE belongs to
     */
    @NotNull
    String getPool();

    /**
     * @return the id of the message shown on the CHE
     */
    @NotNull
    Long getDisplayMessageId();

    /**
     * @return the text of the message shown on the CHE
     */
    @NotNull
    String getDisplayMessageDescription();

    /**
     * @return the kind of the CHE
     */
    @NotNull
    CheKindEnum getEquipmentType();
}
