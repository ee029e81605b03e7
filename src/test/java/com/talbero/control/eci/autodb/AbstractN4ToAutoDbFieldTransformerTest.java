/*
 * Checks the door direction the transformer puts on QC orders, given a container door direction
 * and the vessel's berthing orientation. Each case goes through one helper that fills a
 * ValueObject with the three fields the transformer reads and calls transform for the
 * door-direction metafield.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.api.VesselCompoundField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The door direction at the quay crane that the automation database's QC orders carry.
 */
public class AbstractN4ToAutoDbFieldTransformerTest {

    private static Object qcDoorDirection(final DoorDirectionEnum inDoor, final CompassDirectionEnum inVessel) {
        // the input that DoorDirectionUtil.getAutoDbQcDoorDirection hands over, high bollard forward
        final ValueObject input = new ValueObject("");
        input.setFieldValue(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, inDoor);
        input.setFieldValue(VesselCompoundField.BRTHG_POS_ORIENTATION, inVessel);
        // The high bollard lies forward in every case, so all three expected results depend on
        // this flag staying TRUE.
        input.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, Boolean.TRUE);
        // The transformer is created anew for each call, so no state carries over from one case to
        // the next.
        return new AbstractN4ToAutoDbFieldTransformer().transform(EciBizMetafield.ECI_QC_ORDERS_DOOR_DIRECTION, input);
    }

    @Test
    public void qcDoorDirectionFacesTheHighOrTheLowBollard() {
        // FWD is already relative to the vessel, and with the high bollard forward it gives
        // HIGHBOLLARD even though the vessel faces south.
        assertEquals("HIGHBOLLARD", qcDoorDirection(DoorDirectionEnum.FWD, CompassDirectionEnum.SOUTH));
        // a door to the east on a vessel facing west points aft
        assertEquals("LOWBOLLARD", qcDoorDirection(DoorDirectionEnum.EAST, CompassDirectionEnum.WEST));
        // a door across the vessel has no bollard side: empty, which the caller reports as not found
        assertEquals("", qcDoorDirection(DoorDirectionEnum.EAST, CompassDirectionEnum.NORTH));
    }
}
