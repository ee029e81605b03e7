/*
 * Captures one simulation event as a flat record and prints it as a comma-separated line. The
 * constructor copies the event type and time. When the event carries an assignment, it fills the
 * machine id, first instruction id, unit ids, a position chosen by event type prefix, and
 * estimated move times relative to the simulation start. It also fills the completion time and the
 * queue, pow and pool of the first assigned work. Fields default to empty strings, so unset values
 * print as empty columns.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimObject;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.SimulationEvent;

import java.util.Date;

public class SimEventRecord extends SimObject {
	
	public SimEventRecord(String inId, final Date inSimulationStartTime, SimulationEvent inEvent) {
		super(inId);
		_eventType = inEvent.getEventType();
		_eventTime = inEvent.getEventTime();
		SimChe che = (SimChe) inEvent.getAttribute("che");
		SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
		if (che != null) {
			_che = che.getId();
		}
		if (assignment != null) {
			if (!assignment.getAssignedWork().isEmpty()) {
				// Only the first instruction's id is kept. For SimWork the unit id is taken, and a
				// second instruction's unit is appended after an underscore, e.g. U1_U2.
				SimInstruction instruction = assignment.getAssignedInstructions().get(0);
				_move = instruction.getId();
				if (instruction instanceof SimWork) {
					_unit = ((SimWork) instruction).getUnit().getId();
					if (assignment.getAssignedInstructions().size() > 1) {
						instruction = assignment.getAssignedInstructions().get(1);
						_unit += "_" + ((SimWork) instruction).getUnit().getId();  
					}
				}
			}
			if (_eventType.startsWith("QC") && (che != null)) {
				_position = (String) che.getAttribute("qcSpreaderLoc");
			} 
			// For ASC events the UNLADEN and FETCH types report the origin bin and the LADEN and
			// PUT types the destination; other ASC types leave the position empty.
			if (_eventType.startsWith("ASC") ) {
				SimBin bin = null;
				if ("ASC_UNLADEN_TRAVEL_COMPLETE".equals(_eventType) 
						|| "ASC_UNLADEN_TZ_WAIT".equals(_eventType) 
						|| "ASC_FETCH_COMPLETE".equals(_eventType)) {
					bin = assignment.getOrigin();
				}
				if ("ASC_LADEN_TRAVEL_COMPLETE".equals(_eventType) 
						|| "ASC_LADEN_TZ_WAIT".equals(_eventType) 
						|| "ASC_PUT_COMPLETE".equals(_eventType)) {
					bin = assignment.getDestination();
				}
				if (bin != null) {
					_position = bin.getId();
				}
			}
			if (_eventType.startsWith("AGV")) {
				SimBin bin = null;
				if (!assignment.getAssignedWork().isEmpty()) {
					if ("AGV_UNLADEN_TRAVEL_COMPLETE".equals(_eventType) 
							|| "AGV_UNLADEN_TZ_WAIT".equals(_eventType) 
							|| "AGV_FETCH_COMPLETE".equals(_eventType)) {
						bin = assignment.getOrigin();
					}
					// AGV_REPOSITION_COMPLETE reports the destination, and AGV_CANCEL reports
					// wherever the machine currently is.
					if ("AGV_LADEN_TRAVEL_COMPLETE".equals(_eventType) 
							|| "AGV_REPOSITION_COMPLETE".equals(_eventType) 
							|| "AGV_LADEN_TZ_WAIT".equals(_eventType) 
							|| "AGV_PUT_COMPLETE".equals(_eventType)) {
						bin = assignment.getDestination();
					}
					if ("AGV_CANCEL".equals(_eventType)) {
						bin = assignment.getChe().getLocation();
					}
					if (bin != null) _position = bin.getId();
				}
			} 
			if (_eventType.startsWith("ASH") ) {
				SimBin bin = assignment.getChe().getLocation();
				if (bin != null) _position = bin.getId();
			} 
			if (_eventType.startsWith("OTR")) {
				SimBin bin = null;
				if ("OTR_UNLADEN_TRAVEL_COMPLETE".equals(_eventType) 
						|| "OTR_QUEUING_COMPLETE".equals(_eventType) 
						|| "OTR_UNLADEN_TZ_WAIT".equals(_eventType) 
						|| "OTR_FETCH_COMPLETE".equals(_eventType)) {
					bin = assignment.getOrigin();
				}
				// OTR_QUEUING_COMPLETE is in both lists, so this check overwrites the origin and
				// the destination is reported.
				if ("OTR_LADEN_TRAVEL_COMPLETE".equals(_eventType) 
						|| "OTR_QUEUING_COMPLETE".equals(_eventType) 
						|| "OTR_LADEN_TZ_WAIT".equals(_eventType) 
						|| "OTR_PUT_COMPLETE".equals(_eventType)) {
					bin = assignment.getDestination();
				}
				if (bin != null) _position = bin.getId();
			} 
			if (_eventType.startsWith("CHE")) {
				SimBin fromBin = assignment.getOrigin();
				SimBin toBin = assignment.getDestination();
				
				// The fallback to the destination applies when the machine's location is unknown.
				if (!assignment.getAssignedRepositions().isEmpty()) {
				    // Determine current position of repositioning assignment
				    fromBin = (assignment.getChe().getLocation() == null) ? assignment.getDestination() : assignment.getChe().getLocation();
				    		   
				}
				// A QC machine shows its pow as one end: a VeslLoad move reads pow - destination,
				// and any other move kind reads origin - pow. Other machines show origin -
				// destination.
				if (Boolean.TRUE.equals(che.getAttribute("isQc"))) {
					if (WiMoveKindEnum.VeslLoad.equals(assignment.getAssignedWork().get(0).getAttribute("workMoveKind"))) {
						_position = assignment.getAssignedWorkPow().getId() + " - " + toBin.getId();
					} else {
						_position = fromBin.getId() + " - " + assignment.getAssignedWorkPow().getId();
					}
				} else {
					_position = fromBin.getId() + " - " + toBin.getId();
				}
				
				// Estimated move times come from the machine's current assignment, which may
				// differ from the one in the event.
				if (!assignment.getAssignedWork().isEmpty() && che.getCurrentAssignment() != null
						&& !che.getCurrentAssignment().getAssignedWork().isEmpty()) {
				    // Fetch the EMT of the current work (not the current move)
                    SimWork theWork = che.getCurrentAssignment().getAssignedWork().get(0);
                    if (theWork != null) {
                        Date dEMT = (Date)theWork.getAttribute("workEstimatedMoveTime");
                        if (dEMT != null) {
                            // Converted to whole seconds after simulation start: an estimate five
                            // minutes after start gives 300000 ms / 1000 = 300.
                            Long lEMT = (dEMT.getTime() - inSimulationStartTime.getTime()) / 1000;
                            _emt = lEMT.toString();
                        }
                    }
                    // Fetch the unit EMT
                    SimWork unitWork = che.getCurrentAssignment().getAssignedWork().get(0);
					if (theWork != null) {
						Date dEMT = (Date)unitWork.getAttribute("unitEstimatedMoveTime");
						if (dEMT != null) {
							Long lEMT = (dEMT.getTime() - inSimulationStartTime.getTime()) / 1000;
							_unitemt = lEMT.toString();
						}
					}
				}
		    }

			// Kept as a Long so toString can print an empty column when the assignment has no end
			// time.
			_completionTime = assignment.getEndTime();
	
			// Walks from queue to pow to pool, starting at the first assigned work. A null link
			// leaves that field and the ones after it empty.
			if (!assignment.getAssignedWork().isEmpty()) {
				SimWorkQueue queue = null;
				SimPOW pow = null;
				SimPool pool = null;
				queue = (assignment.getAssignedWork().get(0)).getQueue();
				if (queue != null) { 
					_queue = queue.getId();
					pow = queue.getPow();
				}
				if (pow != null) {
					_pow = pow.getId();
					pool = pow.getPool();
				}
				if (pool != null) _pool = pool.getId();
			}
		}
	}
	
	/**
	 * Column order: id, event time, type, machine, move, unit, position, pool, pow, queue, work
	 * emt, completion time, unit emt.
	 */
	public String toString() {
		return getId() + "," 
			+ _eventTime + "," 
			+ _eventType + "," 
			+ _che + "," 
			+ _move + "," 
			+ _unit + "," 
			+ _position + "," 
			+ _pool + "," 
			+ _pow + "," 
			+ _queue + "," 
			+ _emt + "," 
			+ ((_completionTime == null) ? "" : _completionTime) + ","
			+ _unitemt;
	}

	private long _eventTime;

	private String _eventType = "";
	private String _che = "";
	private String _move = "";
	private String _unit = "";
	private String _position = "";
	private String _pool = "";
	private String _pow = "";
	private String _queue = "";
	private String _emt = "";
	private String _unitemt = "";
	private Long _completionTime;
}
