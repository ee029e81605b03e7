/*
 * Builds a new ASC order message map from an unsolicited ASC command map. An adapter id is
 * required. Each mutator call either sets a fixed value or copies a field, with the new map's
 * field name given first and the command's field name second. The order fields are derived from
 * the command: the planned destinations come from the actual destinations, the order version is
 * fixed at 1, the container ids are null, the vehicle types are 0 and the container list is empty.
 * The command's own status, positions and times are also copied through unchanged.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AscOrderFromUnsolicitedAscCommandGenerator implements IEciOrderFromEciCommandGenerator {


    @Override
    @NotNull
    public Map<String, Object> getNewEciOrderMap(@NotNull Map<String, Object> inAscCommandMap) {
        Map<String, Object> newAscOrderMap = new HashMap<>(24);

        // Guava's checkArgument throws IllegalArgumentException, with the whole command map
        // formatted into the message, when the adapter id is missing or null.
        Preconditions.checkArgument(inAscCommandMap.get("eciAdapterId") != null, "no ECI adapter ID found in(%s)", inAscCommandMap);

        // The first map given to the mutator receives the writes and the second is read by the
        // copy calls.
        new EciMessageMutator(newAscOrderMap, inAscCommandMap)
                .setEciMessageField("ECIMESSAGETYPE", "asc_orders")
                .copyEciMessageField("eciAdapterId", "eciAdapterId")
                .copyEciMessageField("ASCORD_COMMANDGKEY", "ASCCOM_COMMANDGKEY")
                .copyEciMessageField("ASCORD_COMMANDVERSION", "ASCCOM_COMMANDVERSION")
                .setEciMessageField("ASCORD_ORDERVERSION", 1)
                .copyEciMessageField("ASCORD_STATUS", "ASCCOM_STATUS")
                .setEciMessageField("ASCORD_CONTAINERID", null)
                .setEciMessageField("ASCORD_CONTAINERID2", null)
                .copyEciMessageField("ASCORD_CHEID", "ASCCOM_CHEID")
                .copyEciMessageField("ASCORD_ORIGIN", "ASCCOM_ORIGIN")
                .copyEciMessageField("ASCORD_ORIGIN2", "ASCCOM_ORIGIN2")
                .setEciMessageField("ASCORD_ORIGVEHICLETYPE", (short) 0)
                .setEciMessageField("ASCORD_DESTVEHICLETYPE", (short) 0)
                .copyEciMessageField("ASCORD_PLANNEDDESTINATION", "ASCCOM_ACTUALDESTINATION")
                .copyEciMessageField("ASCORD_PLANNEDDESTINATION2", "ASCCOM_ACTUALDESTINATION2")
                .setEciMessageField("WI_CONTAINER", Collections.emptyList())
                .copyEciMessageField("ASCCOM_STATUS", "ASCCOM_STATUS")
                .copyEciMessageField("ASCCOM_ORIGIN", "ASCCOM_ORIGIN")
                .copyEciMessageField("ASCCOM_ORIGIN2", "ASCCOM_ORIGIN2")
                .copyEciMessageField("ASCCOM_ACTUALDESTINATION", "ASCCOM_ACTUALDESTINATION")
                .copyEciMessageField("ASCCOM_ACTUALDESTINATION2", "ASCCOM_ACTUALDESTINATION2")
                .copyEciMessageField("ASCCOM_LIFTTIME", "ASCCOM_LIFTTIME")
                .copyEciMessageField("ASCCOM_SETTIME", "ASCCOM_SETTIME");

        return newAscOrderMap;
    }

    /**
     * Names the field treated as the order's primary key by callers of this generator.
     */
    @Override
    public String getOrderSparcsPrimaryKeyField() {
        return "ASCORD_WAREF";
    }

}
