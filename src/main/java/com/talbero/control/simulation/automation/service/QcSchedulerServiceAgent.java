/*
 * Pushes estimated move times of QC work forward to the current simulation clock and spaces
 * pending work one cycle apart; the returned list is never filled. On each run, every QC's
 * in-progress work whose time has passed is moved to now. Then, if the first pending work is due
 * before now plus its POW's powCycleRate, every plan of each pending assignment's units is
 * re-stamped at successive cycle steps.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sample QC scheduler.
 *
 */
public class QcSchedulerServiceAgent extends AbstractSimulationAgent implements ISchedulerServiceAgent {

	public QcSchedulerServiceAgent() {
		super(SERVICE_NAME);
	}

	@Override
	public List<SimAssignment> schedule() {
		List <SimAssignment> newAssignments = new ArrayList<SimAssignment>();
		AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();

		for (SimChe che : worldModel.getChes()) {
			if (che.isQc()) {

				Date newEMT = getController().getSimulationRelativeTime();

				if (che.getCurrentAssignment() != null) {
					SimWork currentWork = che.getCurrentAssignment().getAssignedWork().get(0);
					Date currentEMT = (Date) currentWork.getAttribute("workEstimatedMoveTime");
					// Only earlier times are raised; a current work already due later keeps its
					// time.
					if (currentEMT.before(newEMT)) {
						// The logged value is seconds since simulation start.
						LOGGER.debug(currentWork.getId() + " EMT set to " + (newEMT.getTime() - getController().getSimulationStartTime().getTime()) / 1000);
						currentWork.setAttribute("workEstimatedMoveTime", newEMT);
					}
				}

				if (!che.getPendingAssignments().isEmpty()) {
					// Copied so the first pending assignment can be indexed; that assignment's
					// first work decides both the cycle rate and whether any re-stamping happens.
					List <SimAssignment> assignments = new ArrayList<SimAssignment>(che.getPendingAssignments());
					SimWork work = assignments.get(0).getAssignedWork().get(0);
					SimPOW pow = work.getQueue().getPow();
					int cycleTime = ((Long) pow.getAttribute("powCycleRate")).intValue();
					Calendar cal = Calendar.getInstance();
					cal.setTime(newEMT);
					// powCycleRate is added in seconds: at clock T with a rate of 120, the first
					// pending assignment gets T+120, the next T+240, and so on.
					cal.add(Calendar.SECOND, cycleTime);
					newEMT = cal.getTime();

					Date workEMT = (Date) work.getAttribute("workEstimatedMoveTime");
					// If the first pending work is already due at or after that time, no pending
					// assignment is touched.
					if (workEMT.before(newEMT)) {
						for (SimAssignment assignment : assignments) {
							for (SimWork assignedWork : assignment.getAssignedWork()) {
								// Times go to every plan of the work's unit, not only to the
								// assigned work, so all plans of one unit share the same time.
								for (SimWork plan : assignedWork.getUnit().getPlans()) {
									LOGGER.debug(plan.getId() + " EMT set to " + (newEMT.getTime() - getController().getSimulationStartTime().getTime()) / 1000);
									plan.setAttribute("workEstimatedMoveTime", newEMT);
								}
							}
							cal.add(Calendar.SECOND, cycleTime);
							newEMT = cal.getTime();
						}
					}
				}
			}
		}
		return newAssignments;
	}

	@Override
	public long getRunInterval() {
		return 60;
	}

	private static final Logger LOGGER = Logger.getLogger(QcSchedulerServiceAgent.class);

	public static final String SERVICE_NAME = "QC_SCHEDULER_SERVICE";

}
