/*
 * Shows a live table in a Swing window with one row, sorted by id, per machine that passes
 * isAutamaticRMG. init builds a header row and a row of empty labels per machine, storing the
 * labels by machine id. updatePanel later fills each row with the current assignment and up to
 * three pending ones, three columns each: first unit, start time and queue of the first work. The
 * window becomes visible as soon as it is built.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class SimRmgPanel extends JFrame {
	
	public SimRmgPanel(ISimulationController inController) throws HeadlessException {
		super(inController.getSimulationName());
		_controller = inController;
		init();
	}

	/**
	 * @return the controller
	 */
	public ISimulationController getController() {
		return _controller;
	}

	/**
	 * @param inController the controller to set
	 */
	public void setController(ISimulationController inController) {
		_controller = inController;
		// Rebuilds only when the window has no components yet, so replacing the controller does
		// not add a second set of rows.
		if (getContentPane().getComponentCount() == 0) {
			init();
		}
	}

	private void init() {
		Font f = new Font(Font.SANS_SERIF, Font.BOLD, 9);
		// Thirteen columns: the machine id plus four groups of unit, start time and queue. Zero
		// rows lets the grid grow with each added label.
		GridLayout layout1 = new GridLayout(0, NUM_OF_COLS, 10, 10);
		setLayout(layout1);
		add(createLabel("ASC/CARMG", f));
		add(createLabel("Current", f));
		add(createLabel("Start Time", f));
		add(createLabel("Queue", f));
		add(createLabel("Next", f));
		add(createLabel("Start Time", f));
		add(createLabel("Queue", f));
		add(createLabel("Next", f));
		add(createLabel("Start Time", f));
		add(createLabel("Queue", f));
		add(createLabel("Next", f));
		add(createLabel("Start Time", f));
		add(createLabel("Queue", f));
		SortedMap<String, SimChe> rmgMap = getSortedRmgMap();
		// Height is 20 pixels per machine row plus two more, so 5 machines give 20 * 7 = 140.
		setSize(1170, 20 *(rmgMap.size() + 2));
		for (String rmg : rmgMap.keySet()) {
			add(createLabel(rmg, f));
			// Each row stores only the twelve value labels and not the id label, so labels[0] is
			// the first data column.
			JLabel[] labels = new JLabel[NUM_OF_COLS - 1];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = createLabel("", f);
				add(labels[i]);
			}
			_labels.put(rmg, labels);
		}
		setVisible(true);
	}

	private SortedMap<String, SimChe> getSortedRmgMap() {
		// A TreeMap orders rows by id, and two machines with the same id keep only the later one.
		SortedMap<String, SimChe> rmgMap = new TreeMap<String, SimChe>();
		Collection<SimChe> ches = ((AutomationWorldModel) getController().getWorldModel()).getChes();
		for(SimChe che : ches) {
			if (!che.isAutamaticRMG()) continue;
			rmgMap.put(che.getId(), che);
		}
		return rmgMap;
	}
	
	private static JLabel createLabel(String inId, Font inFont) {
		JLabel label = new JLabel(inId, SwingConstants.LEFT);
		label.setFont(inFont);
		return label;
	}
	
	public void updatePanel() {
		SortedMap<String, SimChe> rmgMap = getSortedRmgMap();
		for (SimChe rmg : rmgMap.values()) {
			JLabel[] labels = _labels.get(rmg.getId());
			SimAssignment currentAssignment = rmg.getCurrentAssignment();
			if (currentAssignment != null) {
				labels[0].setText(currentAssignment.getAssignedUnits().get(0).getId());
				labels[1].setText(currentAssignment.getStartTime().toString());
				labels[2].setText(currentAssignment.getAssignedWork().get(0).getQueue().getId());
			} else {
				labels[0].setText("");
				labels[1].setText("");
				labels[2].setText("");
			}
			// Pending assignments start at index 3. Each one fills three labels, so count goes 3,
			// 6, 9, 12, and the break at 12 stops after three pending assignments. Null entries
			// are skipped without using any columns.
			int count = 3;
			for (SimAssignment assignment : rmg.getPendingAssignments()) {
				if (assignment != null) {
					labels[count].setText(assignment.getAssignedUnits().get(0).getId());
					count++;
					String start = assignment.getStartTime() == null ? "" : assignment.getStartTime().toString();
					labels[count].setText(start);
					count++;
					labels[count].setText(assignment.getAssignedWork().get(0).getQueue().getId());
					count++;
				}
				if (count >= (NUM_OF_COLS - 1)) break;
			}
			// Clears columns left over from a longer earlier queue.
			for (int i = count; i < (NUM_OF_COLS - 1); i++) {
				labels[i].setText("");
			}
		}
		this.repaint();
	}
	
	private transient ISimulationController _controller;
	private transient Map<String, JLabel[]> _labels = new HashMap<String, JLabel[]>();
	
	private static final int NUM_OF_COLS = 13;
}
