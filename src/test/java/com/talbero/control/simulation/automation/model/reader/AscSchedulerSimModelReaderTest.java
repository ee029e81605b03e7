/*
 * Checks that AscSchedulerSimModelReader.calculateInterchangeTime answers null for a transfer out
 * to a block's transfer zone and for a transfer in from it, when the work has no estimated move
 * time or step time.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * Transfer work without an estimated move time or AGV step time gets no interchange time.
 */
public class AscSchedulerSimModelReaderTest {

    @Test
    public void transferWithoutEstimatedMoveTimeHasNoInterchangeTime() {
        final SimBin block = new SimBin("A01");
        final SimBin tz = new SimBin("A01.TZ", block);
        tz.setAttribute("isTz", Boolean.TRUE);
        // The reader wraps a simulation over an empty world model, together with the block whose
        // TZ and slots the works use.
        final AscSchedulerSimModelReader reader = new AscSchedulerSimModelReader(
                new AutomationSimulation("test", new AutomationModelBuilder().buildWorldModel()), block);

        final SimUnit outUnit = new SimUnit("U1");
        outUnit.setLocation(new SimBin("A01.1.1.1", block));
        final SimWork out = new SimWork(outUnit);
        // The unit sits in a block slot and the work heads to the TZ, which makes this a transfer
        // out.
        out.setLocation(tz);
        assertNull(reader.calculateInterchangeTime(out));

        final SimUnit inUnit = new SimUnit("U2");
        // The unit sits at the TZ and the work heads into a slot, which makes this a transfer in.
        // Neither work sets workEstimatedMoveTime.
        inUnit.setLocation(tz);
        final SimWork in = new SimWork(inUnit);
        in.setLocation(new SimBin("A01.2.1.1", block));
        assertNull(reader.calculateInterchangeTime(in));
    }
}
