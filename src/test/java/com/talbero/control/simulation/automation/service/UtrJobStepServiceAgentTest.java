/*
 * Checks that UtrJobStepServiceAgent.getConfirmAtTzToDropJobStep starts the confirm step at the
 * running time it is given. The setup is a UTR assignment of one work whose unit sits on a vessel
 * bin and whose destination is a transfer zone. The TOROWTODROPCNTR step serves as the step before
 * the confirm.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The confirm step at a transfer zone starts where the step before it ended.
 */
public class UtrJobStepServiceAgentTest {

    @Test
    public void confirmAtTzToDropStartsAtRunningTime() {
        final SimBin vessel = new SimBin("V1");
        vessel.setAttribute("isVessel", Boolean.TRUE);
        final SimBin tz = new SimBin("TZ1");
        tz.setAttribute("isTz", Boolean.TRUE);
        final SimUnit unit = new SimUnit("U1");
        unit.setLocation(vessel);
        final SimWork work = new SimWork(unit);
        work.setLocation(tz);
        final SimChe utr = new SimChe("UTR1");
        utr.setAttribute("isUtr", Boolean.TRUE);
        final SimAssignment assignment = new SimAssignment(utr, Arrays.<SimInstruction>asList(work));

        final SimJobStep toRow = new SimJobStep(assignment, CheJobStepStateEnum.TOROWTODROPCNTR.getKey());
        // The third argument, 1000, is the time at which the previous step ends, and the confirm
        // step must start exactly there.
        final SimJobStep confirm = new UtrJobStepServiceAgent().getConfirmAtTzToDropJobStep(assignment, toRow, 1000L);

        assertEquals(Long.valueOf(1000L), confirm.getEstimatedStartTime());
    }
}
