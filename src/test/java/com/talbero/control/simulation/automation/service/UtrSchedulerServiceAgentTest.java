/*
 * Checks that UtrSchedulerServiceAgent.schedule makes one assignment for a planned load that has a
 * twin, even when two UTRs are idle. The world model holds two flagged UTRs and one POW. The work
 * is linked to a queue of that POW and carries the PLANNED stage and an estimated move time. It is
 * twinned both ways with a second load that has none of these.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A planned work gets one UTR assignment however many UTRs are idle.
 */
public class UtrSchedulerServiceAgentTest {

    @Test
    public void workWithUnplannedTwinGoesToOneUtr() {
        final AutomationModelBuilder builder = new AutomationModelBuilder("utr");
        for (String id : new String[]{"UTR1", "UTR2"}) {
            final SimChe utr = new SimChe(id);
            utr.setAttribute("isUtr", Boolean.TRUE);
            builder.addChe(utr);
        }
        final SimPOW pow = new SimPOW("POW1");
        builder.addPOW(pow);
        final SimWorkQueue queue = new SimWorkQueue("Q1");
        queue.setPow(pow);

        final SimBin tz = new SimBin("TZ1");
        tz.setAttribute("isTz", Boolean.TRUE);
        final SimBin vessel = new SimBin("V1");
        vessel.setAttribute("isVessel", Boolean.TRUE);
        // Both loads go from the TZ to the vessel bin, so they differ only in their planning data.
        final SimWork work = load("U1", tz, vessel);
        work.setMoveStage(WiMoveStageEnum.PLANNED);
        work.setAttribute("workEstimatedMoveTime", 100L);
        work.setQueue(queue);
        final SimWork twin = load("U2", tz, vessel);
        // The twin has no stage, queue or move time. The test expects one assignment in total, not
        // one per twin or one per UTR.
        work.setTwinCompanion(twin);
        twin.setTwinCompanion(work);

        final AutomationWorldModel model = builder.buildWorldModel();
        final UtrSchedulerServiceAgent agent = new UtrSchedulerServiceAgent();
        // The controller answers only getWorldModel, and every other call gets null.
        agent.setController((ISimulationController) Proxy.newProxyInstance(ISimulationController.class.getClassLoader(),
                new Class<?>[]{ISimulationController.class},
                (inProxy, inMethod, inArgs) -> "getWorldModel".equals(inMethod.getName()) ? model : null));

        assertEquals(1, agent.schedule().size());
    }

    /**
     * Builds a vessel load whose unit starts at inFrom and whose work location is inTo.
     */
    private static SimWork load(final String inUnit, final SimBin inFrom, final SimBin inTo) {
        final SimUnit unit = new SimUnit(inUnit);
        unit.setLocation(inFrom);
        final SimWork work = new SimWork(unit);
        work.setLocation(inTo);
        work.setMoveKind(WiMoveKindEnum.VeslLoad);
        return work;
    }
}
