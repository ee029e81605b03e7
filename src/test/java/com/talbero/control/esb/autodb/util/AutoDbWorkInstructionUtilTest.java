/*
 * Checks that getAgvDestination, given a hand-built WorkInstruction value object in the
 * CARRY_COMPLETE stage, returns its ECI destination and not its origin. Only move stage, origin
 * and destination are set, so no module start or database is needed.
 */
package com.talbero.control.esb.autodb.util;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * An AGV whose carry is complete still holds the container, so it is sent on to the work instruction's destination
 * and not back to where the container was fetched.
 */
public class AutoDbWorkInstructionUtilTest {

    @Test
    public void agvAtCarryCompleteHeadsForTheDestination() throws Exception {
        final ValueObject wi = new ValueObject("WorkInstruction");
        wi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);
        wi.setFieldValue(EciBizMetafield.ECI_WI_ORIGIN, "QCTP.QC01.1");
        wi.setFieldValue(EciBizMetafield.ECI_WI_DESTINATION, "WSTP.01WS.2.041.1");

        assertEquals("WSTP.01WS.2.041.1", AutoDbWorkInstructionUtil.getAgvDestination(wi));
    }
}
