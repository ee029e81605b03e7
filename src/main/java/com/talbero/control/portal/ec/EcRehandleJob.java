/*
 * Concrete rehandle job that adds nothing to EcJob. Its constructor passes the equipment data and
 * both positions straight through, and the type exists to implement IEcRehandleJob.
 */
package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcRehandleJob extends EcJob implements IEcRehandleJob {

    public EcRehandleJob(@NotNull final String inEquipmentId,
                         @NotNull final String inEquipmentType,
                         @NotNull final String inEquipLength,
                         @NotNull final IEcJobPosition inFromPosition,
                         @Nullable final IEcJobPosition inToPosition) {
        super(inEquipmentId, inEquipmentType, inEquipLength, inFromPosition, inToPosition);
    }

}
