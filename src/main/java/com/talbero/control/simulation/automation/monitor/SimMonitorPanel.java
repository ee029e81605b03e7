/*
 * Shows a running simulation in a Swing frame as a grid of labels, one column group per kind of
 * SimChe present and one row per machine. init scans the world model, sorts the machines by kind,
 * builds the grid and files each value label in a map under a text key: the CHE id, "OTR" plus a
 * crane id, the id plus "_AT" or "_TO", or one of the total or clock constants. populateLabels
 * then seeds those labels from the agents' detail metrics and from each machine's current and
 * pending assignments. After that, dispatch, complete, cancelUnit, updateLocation, updatePending
 * and update each build a key, look up its label and rewrite the text, so a key written by init
 * must match the key each update method builds. A one-second Swing timer counts the elapsed-time
 * cell up until the controller reports that it has stopped.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Frame whose only state is the controller, the timer and four label maps; every displayed value
 * lives in a JLabel's text and is parsed back out when it must be incremented.
 */
public class SimMonitorPanel extends JFrame {

    /**
     * The controller is stored before init runs because init reads the world model and start time
     * through getController; populateLabels must follow init because it reads the total labels
     * that init puts in _moveCountMap.
     */
    public SimMonitorPanel(ISimulationController inController) throws HeadlessException {
        super(inController.getSimulationName());
        _controller = inController;

        init();  // builds the panel
        populateLabels(); // initialise labels with existing data
    }

    /**
     * Builds the whole grid in one pass, then shows the frame and starts the clock timer. Cells
     * are added left to right, so each row must add exactly one cell per column or every later
     * cell lands under the wrong header.
     */
    private void init() {

        // The timer fires ClockListener once every 1000 ms on the Swing event thread; it is only
        // started at the end of init.
        _timer = new Timer(1000, new ClockListener());
        Font font = new Font("SansSerif", Font.BOLD, 9);
        // TreeMaps keep each group sorted by CHE id, so rows appear in id order; a repeated id
        // replaces the earlier entry.
        Map<String, SimChe> qcMap = new TreeMap<String, SimChe>();
        Map<String, SimChe> agvMap = new TreeMap<String, SimChe>();
        Map<String, SimChe> ashMap = new TreeMap<String, SimChe>();
        Map<String, SimChe> ascMap = new TreeMap<String, SimChe>();
        Map<String, SimChe> carmgMap = new TreeMap<String, SimChe>();
        Map<String, SimChe> utrMap = new TreeMap<String, SimChe>();

        boolean qcExist = false;
        boolean agvExist = false;
        boolean ashExist = false;
        boolean ascExist = false;
        boolean carmgExist = false;
        boolean utrExist = false;

        // look for Che's and prepare layout for panel
        for (Object obj : getController().getWorldModel().getModelAsCollection()) {
            if (obj instanceof SimChe) {
                SimChe che = (SimChe) obj;
                createLabel(che.getId(), font);
                // Kinds are read from boolean attributes here, except ASH, which uses isAsh(). A
                // machine carrying several flags goes into several maps and gets a row cell in
                // each of those groups.
                if (Boolean.TRUE.equals(che.getAttribute("isQc"))) {
                    qcMap.put(che.getId(), che);
                    qcExist = true;
                }
                if (Boolean.TRUE.equals(che.getAttribute("isAgv"))) {
                    agvMap.put(che.getId(), che);
                    agvExist = true;
                }
                if (che.isAsh()) {
                    ashMap.put(che.getId(), che);
                    ashExist = true;
                }
                if (Boolean.TRUE.equals(che.getAttribute("isAsc"))) {
                    ascMap.put(che.getId(), che);
                    ascExist = true;
                }
                if (Boolean.TRUE.equals(che.getAttribute("isCarmg"))) {
                    carmgMap.put(che.getId(), che);
                    carmgExist = true;
                }
                if (Boolean.TRUE.equals(che.getAttribute("isUtr"))) {
                    utrMap.put(che.getId(), che);
                    utrExist = true;
                }
            }
        }

        // Group widths match the header and row cells added below: QC 3, AGV, ASH and UTR 6 each,
        // ASC and CARMG 7 each. For example, QC plus AGV plus ASC gives 3 + 6 + 7 = 16 columns.
        int numColumns = 0;
        if (qcExist) {       // qc moves completed
            numColumns += 3;
        }
        if (agvExist) {      // has where moves completed
            numColumns += 6;
        }
        if (ashExist) {      // has where moves completed
            numColumns += 6;
        }
        if (utrExist) {      // has where moves completed
            numColumns += 6;
        }
        if (ascExist) {      // asc moves completed, otr moves completed
            numColumns += 7;
        }
        if (carmgExist) {      // carmg moves completed, otr moves completed
            numColumns += 7;
        }

        // A row count of 0 lets GridLayout derive the rows from the number of components added. If
        // no machine matched any kind, numColumns stays 0 and GridLayout rejects zero rows and
        // zero columns with an IllegalArgumentException.
        GridLayout layout = new GridLayout(0, numColumns, 10, 10);
        setLayout(layout);
        int maxMapSize = Math.max(Math.max(agvMap.size(), ashMap.size()), Math.max(ascMap.size(), qcMap.size()));
        maxMapSize = Math.max(maxMapSize, Math.max(utrMap.size(), carmgMap.size()));
        // Allows about 90 pixels per column and 20 per row, with 5 rows for the clock, header and
        // total rows plus margin. For example, 9 columns and a largest group of 4 give an 810 by
        // 180 frame.
        setSize(numColumns * 90, 20 * (5 + maxMapSize));

        {    // create simulation time clock display
            JLabel timeLabel = createLabel("0", font);
            // Seconds already elapsed since the simulation started, using integer division; 90,500
            // ms gives 90. ClockListener adds one to this value each tick.
            Long lap = (new Date().getTime() - getController().getSimulationStartTime()
                    .getTime()) / 1000;
            JLabel elapsedTimeLabel = createLabel(lap.toString(), font);
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(createLabel("Simulation", font));
            add(createLabel("Time", font));
            add(timeLabel);

            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(createLabel("Elapsed", font));
            add(createLabel("Time", font));
            add(elapsedTimeLabel);

            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            // The clock row above has 16 fixed cells (3 + 3 + 4 + 3 + 3); this loop adds
            // numColumns - 16 blanks so the row ends at the column count. For example, 21 columns
            // gives 5 blanks.
            for (int i = 17; i <= numColumns; i++) {
                add(new JLabel());
            }
            // The two clock labels are stored in _moveCountMap under constant keys, so update and
            // ClockListener can find them.
            _moveCountMap.put(SIMULATION_TIME, timeLabel);
            _moveCountMap.put(ELAPSED_TIME, elapsedTimeLabel);
        }

        // write qc labels
        if (qcExist) {
            // Header cells follow the same group order and width as the data rows: QC, AGV, ASH,
            // UTR, ASC, CARMG.
            add(createLabel("QC", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
        }

        // write agv labels
        if (agvExist) {
            add(createLabel("AGV", font));
            add(createLabel("At Position", font));
            add(createLabel("To Position", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
            add(createLabel("Pending Unit", font));
        }

        // write ash labels
        if (ashExist) {
            add(createLabel("ASH", font));
            add(createLabel("At Position", font));
            add(createLabel("To Position", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
            add(createLabel("Pending Unit", font));
        }

        // write utr labels
        if (utrExist) {
            add(createLabel("UTR", font));
            add(createLabel("At Position", font));
            add(createLabel("To Position", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
            add(createLabel("Pending Unit", font));
        }


        // write asc labels
        if (ascExist) {
            add(createLabel("ASC", font));
            add(createLabel("At Position", font));
            add(createLabel("To Position", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
            add(createLabel("Otr", font));
            add(createLabel("Unit Count", font));
        }

        // write carmg labels
        if (carmgExist) {
            add(createLabel("CARMG", font));
            add(createLabel("At Position", font));
            add(createLabel("To Position", font));
            add(createLabel("Unit Count", font));
            add(createLabel("Current Unit", font));
            add(createLabel("OTR", font));
            add(createLabel("Unit Count", font));
        }

        // One grid row per iteration. The count is the largest QC, AGV, ASH, ASC, UTR or CARMG group,
        // and a group that runs out first pads its cells with blanks so later columns stay
        // aligned.
        int cheSize = Math.max(Math.max(agvMap.size(), ashMap.size()), Math.max(ascMap.size(), qcMap.size()));
        cheSize = Math.max(cheSize, Math.max(utrMap.size(), carmgMap.size()));
        // One iterator per group walks the sorted values in parallel, so grid row i holds the i-th
        // machine of every group.
        Iterator<SimChe> itQc = qcMap.values().iterator();
        Iterator<SimChe> itAgv = agvMap.values().iterator();
        Iterator<SimChe> itAsh = ashMap.values().iterator();
        Iterator<SimChe> itAsc = ascMap.values().iterator();
        Iterator<SimChe> itUtr = utrMap.values().iterator();
        Iterator<SimChe> itCarmg = carmgMap.values().iterator();
        for (int i = 0; i < cheSize; i++) {
            SimChe che = null;
            JLabel label = null;

            // create Qc row
            if (itQc.hasNext()) {
                che = itQc.next();
                label = createLabel(che.getId(), font);
                add(label);

                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
            } else {
                // Blanks are added only for a group that exists, because absent groups have no
                // columns counted in numColumns.
                if (qcExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }

            // create agv row
            if (itAgv.hasNext()) {
                che = itAgv.next();
                label = createLabel(che.getId(), font);
                add(label);
                // The starting "at" position is the machine's location id, or empty text when it
                // has none. The "to" cell stays empty until updateLocation writes it.
                JLabel atLocationLabel = createLabel(che.getLocation() == null ? "" : che.getLocation().getId(), font);
                // Position labels share _locationMap and are told apart by the "_AT" and "_TO"
                // suffixes on the CHE id.
                _locationMap.put(label.getText() + "_AT", atLocationLabel);
                add(atLocationLabel);
                JLabel toLocationLabel = createLabel("", font);
                _locationMap.put(label.getText() + "_TO", toLocationLabel);
                add(toLocationLabel);
                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
                JLabel pendingMoveLabel = createLabel("", font);
                _pendingMoveMap.put(label.getText(), pendingMoveLabel);
                add(pendingMoveLabel);
            } else {
                if (agvExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }

            // create ash row
            if (itAsh.hasNext()) {
                che = itAsh.next();
                label = createLabel(che.getId(), font);
                add(label);
                JLabel atLocationLabel = createLabel(che.getLocation() == null ? "" : che.getLocation().getId(), font);
                _locationMap.put(label.getText() + "_AT", atLocationLabel);
                add(atLocationLabel);
                JLabel toLocationLabel = createLabel("", font);
                _locationMap.put(label.getText() + "_TO", toLocationLabel);
                add(toLocationLabel);
                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
                JLabel pendingMoveLabel = createLabel("", font);
                _pendingMoveMap.put(label.getText(), pendingMoveLabel);
                add(pendingMoveLabel);
            } else {
                if (ashExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }

            // create utr row
            if (itUtr.hasNext()) {
                che = itUtr.next();
                label = createLabel(che.getId(), font);
                add(label);
                JLabel atLocationLabel = createLabel(che.getLocation() == null ? "" : che.getLocation().getId(), font);
                _locationMap.put(label.getText() + "_AT", atLocationLabel);
                add(atLocationLabel);
                JLabel toLocationLabel = createLabel("", font);
                _locationMap.put(label.getText() + "_TO", toLocationLabel);
                add(toLocationLabel);
                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
                JLabel pendingMoveLabel = createLabel("", font);
                _pendingMoveMap.put(label.getText(), pendingMoveLabel);
                add(pendingMoveLabel);
            } else {
                if (utrExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }

            // create asc row including otr
            if (itAsc.hasNext()) {
                che = itAsc.next();
                label = createLabel(che.getId(), font);
                add(label);
                JLabel atLocationLabel = createLabel(che.getLocation() == null ? "" : che.getLocation().getId(), font);
                _locationMap.put(label.getText() + "_AT", atLocationLabel);
                add(atLocationLabel);
                JLabel toLocationLabel = createLabel("", font);
                _locationMap.put(label.getText() + "_TO", toLocationLabel);
                add(toLocationLabel);
                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
                // The two extra ASC cells show the truck paired with this crane and the count of
                // its completed units. They are keyed "OTR" plus the crane id, which dispatch and
                // complete rebuild from the work chain.
                JLabel otrLabel = createLabel("", font);
                add(otrLabel);
                _moveMap.put("OTR" + label.getText(), otrLabel);
                JLabel otrCompletedUnitLabel = createLabel("0", font);
                add(otrCompletedUnitLabel);
                _moveCountMap.put("OTR" + label.getText(), otrCompletedUnitLabel);
            } else {
                if (ascExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }

            // create carmg row including otr
            if (itCarmg.hasNext()) {
                che = itCarmg.next();
                label = createLabel(che.getId(), font);
                add(label);

                JLabel atLocationLabel = createLabel(che.getLocation() == null ? "" : che.getLocation().getId(), font);
                _locationMap.put(label.getText() + "_AT", atLocationLabel);
                add(atLocationLabel);
                JLabel toLocationLabel = createLabel("", font);
                _locationMap.put(label.getText() + "_TO", toLocationLabel);
                add(toLocationLabel);
                JLabel completedMoveCountLabel = createLabel("0", font);
                _moveCountMap.put(label.getText(), completedMoveCountLabel);
                add(completedMoveCountLabel);
                JLabel moveLabel = createLabel("", font);
                _moveMap.put(label.getText(), moveLabel);
                add(moveLabel);
                JLabel otrLabel = createLabel("", font);
                add(otrLabel);
                _moveMap.put("OTR" + label.getText(), otrLabel);
                JLabel otrCompletedUnitLabel = createLabel("0", font);
                add(otrCompletedUnitLabel);
                _moveCountMap.put("OTR" + label.getText(), otrCompletedUnitLabel);
            } else {
                if (carmgExist) {
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                    add(new JLabel());
                }
            }
        }

        // All seven total labels are created and stored even for absent groups, because
        // populateLabels parses every one of them; only labels for existing groups are added to
        // the grid.
        JLabel totalQcLabel = createLabel("0", font);
        JLabel totalAgvLabel = createLabel("0", font);
        JLabel totalAshLabel = createLabel("0", font);
        JLabel totalAscLabel = createLabel("0", font);
        JLabel totalUtrLabel = createLabel("0", font);
        JLabel totalCarmgLabel = createLabel("0", font);
        JLabel totalOtrLabel = createLabel("0", font);
        
        // When QC exists, "Total" sits in the QC id column and each group's total lands under its
        // "Unit Count" header. For ASC and CARMG, the OTR total goes under the second count
        // column.
        add(createLabel("Total", font));
        if (qcExist) {
            add(totalQcLabel);
            add(new JLabel());
        }
        if (agvExist) {
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(totalAgvLabel);
            add(new JLabel());
            add(new JLabel());
        }
        if (ashExist) {
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(totalAshLabel);
            add(new JLabel());
            add(new JLabel());
        }
        if (utrExist) {
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(totalUtrLabel);
            add(new JLabel());
            add(new JLabel());
        }
        if (ascExist) {
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(totalAscLabel);
            add(new JLabel());
            add(new JLabel());
            add(totalOtrLabel);
        }
        if (carmgExist) {
            add(new JLabel());
            add(new JLabel());
            add(new JLabel());
            add(totalCarmgLabel);
            add(new JLabel());
            add(new JLabel());
            add(totalOtrLabel);
        }

        // Totals are keyed by constants in the same map as the per-machine counts; complete and
        // populateLabels reach them through these keys.
        _moveCountMap.put(TOTAL_QC, totalQcLabel);
        _moveCountMap.put(TOTAL_AGV, totalAgvLabel);
        _moveCountMap.put(TOTAL_ASH, totalAshLabel);
        _moveCountMap.put(TOTAL_ASC, totalAscLabel);
        _moveCountMap.put(TOTAL_UTR, totalUtrLabel);
        _moveCountMap.put(TOTAL_CARMG, totalCarmgLabel);
        _moveCountMap.put(TOTAL_OTR, totalOtrLabel);
        setVisible(true); // shown once built, so the grid is laid out as it opens
        _timer.start(); // start timer update
    }

    public ISimulationController getController() {
        return _controller;
    }

    private static JLabel createLabel(String inId, Font inFont) {
        JLabel label = new JLabel(inId, SwingConstants.LEFT);
        label.setFont(inFont);
        return label;
    }

    /**
     * Iterate through the existing Che's and populate the label data.
     */
    private void populateLabels() {
        // Each total starts from its label's text, which is "0" right after init, and gains the
        // matching metric of each machine as it is scanned.
        JLabel totalQcLabel = _moveCountMap.get(TOTAL_QC);
        JLabel totalAgvLabel = _moveCountMap.get(TOTAL_AGV);
        JLabel totalAshLabel = _moveCountMap.get(TOTAL_ASH);
        JLabel totalAscLabel = _moveCountMap.get(TOTAL_ASC);
        JLabel totalUtrLabel = _moveCountMap.get(TOTAL_UTR);
        JLabel totalCarmgLabel = _moveCountMap.get(TOTAL_CARMG);
        JLabel totalOtrLabel = _moveCountMap.get(TOTAL_OTR);
        Long totalQc = Long.parseLong(totalQcLabel.getText());
        Long totalAgv = Long.parseLong(totalAgvLabel.getText());
        Long totalAsh = Long.parseLong(totalAshLabel.getText());
        Long totalAsc = Long.parseLong(totalAscLabel.getText());
        Long totalUtr = Long.parseLong(totalUtrLabel.getText());
        Long totalCarmg = Long.parseLong(totalCarmgLabel.getText());
        Long totalOtr = Long.parseLong(totalOtrLabel.getText());

        // Unlike init, kinds here come from the SimChe is... methods, and only machines of at
        // least one monitored kind are processed.
        for (SimChe che : ((AutomationWorldModel) getController().getWorldModel()).getChes()){
            if (!che.isQc() && !che.isAgv() && !che.isAsh() && !che.isAsc() && !che.isOtr() && !che.isCarmg() && !che.isUtr()) {
                continue;
            }

            SimAssignment assignment = che.getCurrentAssignment();
            String currentUnit = buildUnit(assignment);
            StringBuilder id = new StringBuilder(che.getId());
            // Null when the machine has no current-unit column, for example when no init group
            // included it; the update is then skipped.
            JLabel label = _moveMap.get(id.toString());
            if (label != null) {
                label.setText(currentUnit);
            }
            // Each kind branch below overwrites moveCount, so a machine of several kinds shows the
            // last matching metric in its row, while each total still gets its own metric.
            Long moveCount = 0L;
            if (che.isQc()) {
                moveCount = findMetric(che, "QC_MONITOR", SimulationMetricType.QC_MOVES_COMPLETED);
                totalQc = totalQc + moveCount;
            }
            if (che.isAgv()) {
                moveCount = findMetric(che, "AGV_MONITOR", SimulationMetricType.AGV_MOVES_COMPLETED);
                totalAgv = totalAgv + moveCount;

                // The pending cell shows the head of the pending queue, or empty text when the
                // queue is empty.
                String pending = "";
                if (!che.getPendingAssignments().isEmpty()) {
                    pending = buildUnit(che.getPendingAssignments().peek());
                }
                label = _pendingMoveMap.get(id.toString());
                if (label != null) {
                    label.setText(pending);
                }
            }

            if (che.isAsh()) {
                moveCount = findMetric(che, "ASH_MONITOR", SimulationMetricType.ASH_MOVES_COMPLETED);
                totalAsh = totalAsh + moveCount;

                String pending = "";
                if (!che.getPendingAssignments().isEmpty()) {
                    pending = buildUnit(che.getPendingAssignments().peek());
                }
                label = _pendingMoveMap.get(id.toString());
                if (label != null) {
                    label.setText(pending);
                }
            }

            if (che.isUtr()) {
                moveCount = findMetric(che, "UTR_MONITOR", SimulationMetricType.UTR_MOVES_COMPLETED);
                totalUtr = totalUtr + moveCount;

                String pending = "";
                if (!che.getPendingAssignments().isEmpty()) {
                    pending = buildUnit(che.getPendingAssignments().peek());
                }
                label = _pendingMoveMap.get(id.toString());
                if (label != null) {
                    label.setText(pending);
                }
            }

            if (che.isAsc()) {
                moveCount = findMetric(che, "ASC_MONITOR", SimulationMetricType.ASC_MOVES_COMPLETED);
                totalAsc = totalAsc + moveCount;
            }
            if (che.isCarmg()) {
                moveCount = findMetric(che, "CARMG_MONITOR", SimulationMetricType.CARMG_MOVES_COMPLETED);
                totalCarmg = totalCarmg + moveCount;
            }

            if (che.isOtr()) {
                moveCount = findMetric(che, "OTR_MONITOR", SimulationMetricType.OTR_MOVES_COMPLETED);
                totalOtr = totalOtr + moveCount;
                // An OTR's count is written to the label keyed "OTR" plus its own id, and only if
                // such a label exists.
                id.insert(0, "OTR");
            }
            label = _moveCountMap.get(id.toString());
            if (label != null) {
                label.setText(moveCount.toString());
            }
            // Resets the "to" cell to empty text; updateLocation does nothing for ids without an
            // "_AT" label.
            updateLocation(che.getId(), (che.getLocation() == null ? "" : che.getLocation().getId()), "");
        }
        totalQcLabel.setText(totalQc.toString());
        totalAgvLabel.setText(totalAgv.toString());
        totalAshLabel.setText(totalAsh.toString());
        totalAscLabel.setText(totalAsc.toString());
        totalUtrLabel.setText(totalUtr.toString());
        totalCarmgLabel.setText(totalCarmg.toString());
        totalOtrLabel.setText(totalOtr.toString());
    }

    /**
     * Build the unit information for current moves.
     *
     * @param inAssignment assignment that contains move info
     * @return the assigned unit ids joined by underscores
     */
    private static String buildUnit(SimAssignment inAssignment) {
        // Joins the ids of the assigned units with "_" by appending a separator after each id and
        // deleting the last one. Units A1 and B2 give "A1_B2"; a null assignment or an empty unit
        // list gives "".
        StringBuilder currentUnit = new StringBuilder();
        if (inAssignment != null && !inAssignment.getAssignedUnits().isEmpty()) {
            for (SimUnit unit : inAssignment.getAssignedUnits()) {
                currentUnit.append(unit.getId()).append("_");
            }
            currentUnit.deleteCharAt(currentUnit.lastIndexOf("_"));
        }
        return currentUnit.toString();
    }

    /**
     * Looks up the named agent, which must be an IReportable, copies its detail metrics into a new
     * list, and returns this machine's value for the given metric type.
     */
    private long findMetric(SimChe inChe, String inAgentName, SimulationMetricType inMetricType) {
        Collection<ISimulationMetrics> metrics = new ArrayList<ISimulationMetrics>(
                ((IReportable) getController().getAgent(inAgentName)).getDetailMetrics());
        return getMetric(metrics, inChe.getId(), inMetricType);
    }

    /**
     * Linear scan where the first metric with this CHE key and type wins, and 0 is returned when
     * none matches. Each metric is cast to SimCheMetrics to read its key, so any other metric type
     * throws ClassCastException.
     */
    private static long getMetric(Collection<ISimulationMetrics> inMetrics, Serializable inKey, ISimulationMetricType inType) {
        for (ISimulationMetrics metric : inMetrics) {
            if (inKey.equals(((SimCheMetrics) metric).getCheGkey()) &&
                    inType.equals(metric.getType())) {
                return metric.getValue();
            }
        }
        return 0;
    }

    /**
     * Writes the given simulation time as the raw number, with no formatting, then repaints.
     */
    public void update(Long inTime) {
        JLabel timeLabel = _moveCountMap.get(SIMULATION_TIME);
        timeLabel.setText(inTime.toString());
        repaint();
    }

    /**
     * Acts only on machines that have an "_AT" label; init always creates the "_TO" label
     * alongside it, so the second lookup is taken to succeed.
     */
    public void updateLocation(String inId, String inAtLocation, String inToLocation) {
        JLabel label = _locationMap.get(inId + "_AT");
        if (label != null) {
            label.setText(inAtLocation);
            label = _locationMap.get(inId + "_TO");
            label.setText(inToLocation);
            repaint();
        }
    }

    /**
     * Clears the current-unit cell. The id must have a label in _moveMap, because a missing one
     * leads to a NullPointerException.
     */
    public void cancelUnit(String inId) {
        JLabel label = _moveMap.get(inId);
        label.setText("");
        repaint();
    }

    /**
     * Shows a newly dispatched assignment: its units in the machine's current-unit cell, the
     * pending head for AGV, ASH and UTR, and, for an automatic RMG, the paired truck in the
     * crane's OTR cell.
     */
    public void dispatch(SimAssignment inAssignment) {
        SimChe che = inAssignment.getChe();
        String id = che.getId();
        String moveStr = buildUnit(inAssignment);
        // The first instruction is read before the monitored check, so the assignment must have at
        // least one instruction. Its "workMoveKind" attribute decides whether the OTR cell is
        // updated.
        SimInstruction instruction = inAssignment.getAssignedInstructions().get(0);
        WiMoveKindEnum moveKind = (WiMoveKindEnum) instruction.getAttribute("workMoveKind");

        JLabel label = _moveMap.get(id);
        if (label == null) {
            return; // hauler not being monitored here.
        }
        label.setText(moveStr);

        String pending = "";
        // Only AGV, ASH and UTR rows have a pending cell. For any other kind the text stays empty
        // and the lookup below finds no label.
        if ((che.isAgv() || che.isAsh() || che.isUtr()) && !che.getPendingAssignments().isEmpty()) {
            pending = buildUnit(che.getPendingAssignments().peek());
        }
        label = _pendingMoveMap.get(id.toString());
        if (label != null) {
            label.setText(pending);
        }

        // For Delivery and Receival the instruction is cast to SimWork. The truck's work is its
        // neighbour in the work chain: the next work for Delivery and the previous work for
        // Receival.
        if (che.isAutamaticRMG() && (WiMoveKindEnum.Delivery.equals(moveKind) ||
                WiMoveKindEnum.Receival.equals(moveKind))) {
            SimWork work = (SimWork) instruction;
            SimWork otrWork = work.getNext();
            if (WiMoveKindEnum.Receival.equals(moveKind)) {
                otrWork = work.getPrevious();
            }
            // The crane's OTR cell is keyed "OTR" plus the crane's id and shows the id of the
            // truck machine assigned to the neighbouring work.
            id = "OTR" + id;
            moveStr = otrWork.getTransportAssignment().getChe().getId();

            label = _moveMap.get(id);
            if (label == null) {
                return; // otr not being monitored here.
            }
            label.setText(moveStr);
        }
    }

    /**
     * Adds a finished assignment's units to the machine's count and to its kind's total, and
     * clears its current-unit cell. Machines without a count label change nothing beyond the
     * repaint.
     */
    public void complete(SimAssignment inAssignment) {
        String id = inAssignment.getChe().getId();

        // For a truck, the count belongs to the OTR column of its paired crane. The direction is
        // the reverse of dispatch: the crane's work is the previous work, or the next work for
        // Receival.
        if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isOtr"))) {
            SimWork otrWork = inAssignment.getAssignedWork().get(0);
            SimWork work = otrWork.getPrevious();
            if (WiMoveKindEnum.Receival.equals(otrWork.getAttribute("workMoveKind"))) {
                work = otrWork.getNext();
            }
            id = "OTR" + work.getCheAssignment().getChe().getId();
        }

        JLabel label = _moveCountMap.get(id);
        if (label != null) {
            // Count text is parsed and increased by the number of units. For example, "3" plus an
            // assignment with 2 units becomes "5".
            int count = Integer.parseInt(label.getText());
            count += inAssignment.getAssignedUnits().size();

            label.setText(Integer.valueOf(count).toString());

            // For a truck the key is "OTR" plus the crane id, so this clears the crane's OTR cell
            // rather than a row of its own.
            label = _moveMap.get(id);
            label.setText("");

            // Each total whose kind attribute is set is increased. ASC and CARMG add 1 per
            // assignment, and the other kinds add the unit count, so 2 units add 2 to Total AGV
            // but only 1 to Total ASC.
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isQc"))) {
                label = _moveCountMap.get(TOTAL_QC);
                count = Integer.parseInt(label.getText());
                count += inAssignment.getAssignedUnits().size();

                label.setText(Integer.valueOf(count).toString());
            }
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isAgv"))) {
                label = _moveCountMap.get(TOTAL_AGV);
                count = Integer.parseInt(label.getText());
                count += inAssignment.getAssignedUnits().size();

                label.setText(Integer.valueOf(count).toString());
            }
            if (inAssignment.getChe().isAsh()) {
                label = _moveCountMap.get(TOTAL_ASH);
                count = Integer.parseInt(label.getText());
                count += inAssignment.getAssignedUnits().size();

                label.setText(Integer.valueOf(count).toString());
            }
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isAsc"))) {
                label = _moveCountMap.get(TOTAL_ASC);
                count = Integer.parseInt(label.getText());
                count += 1;

                label.setText(Integer.valueOf(count).toString());
            }
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isUtr"))) {
                label = _moveCountMap.get(TOTAL_UTR);
                count = Integer.parseInt(label.getText());
                count += inAssignment.getAssignedUnits().size();

                label.setText(Integer.valueOf(count).toString());
            }
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isCarmg"))) {
                label = _moveCountMap.get(TOTAL_CARMG);
                count = Integer.parseInt(label.getText());
                count += 1;

                label.setText(Integer.valueOf(count).toString());
            }
            if (Boolean.TRUE.equals(inAssignment.getChe().getAttribute("isOtr"))) {
                label = _moveCountMap.get(TOTAL_OTR);
                count = Integer.parseInt(label.getText());
                count += inAssignment.getAssignedUnits().size();

                label.setText(Integer.valueOf(count).toString());
            }
        }
        repaint();
    }

    /**
     * Refreshes the pending cell of each isTT machine with the head of its queue. An empty queue
     * leaves the previous text as it is, and machines without a pending label are skipped.
     */
    public void updatePending() {
        AutomationWorldModel worldModel = (AutomationWorldModel) _controller.getWorldModel();
        for (SimChe che : worldModel.getChes()) {
            if (che.isTT()){
                if (!che.getPendingAssignments().isEmpty()) {
                    String pending = buildUnit(che.getPendingAssignments().peek());
                    JLabel label = _pendingMoveMap.get(che.getId());
                    if (label != null) {
                        label.setText(pending);
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Timer action to handle auto update of clock display.
     */
    private class ClockListener implements ActionListener {

        /**
         * Once the controller reports that it has stopped, the timer is stopped and the elapsed
         * cell freezes. Otherwise the cell's number goes up by one each second.
         */
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            if (_controller.isStopped()) {
                _timer.stop();
            } else {
                JLabel elapsedTimeLabel = _moveCountMap.get(ELAPSED_TIME);
                Long elapsedTime = Long.valueOf(elapsedTimeLabel.getText());
                elapsedTime ++;
                elapsedTimeLabel.setText(elapsedTime.toString());
                repaint();
            }
        }
    }

    /**
     * Marked transient so that serializing the frame, which JFrame allows, leaves out the
     * controller, the timer and the label maps.
     */
    private transient ISimulationController _controller;
    private transient Timer _timer;
    /**
     * Holds the completed-count labels keyed by CHE id or "OTR" plus crane id, plus the total and
     * clock labels under the constant keys below.
     */
    private transient Map<Serializable, JLabel> _moveCountMap = new HashMap<Serializable, JLabel>();
    /**
     * Holds the current-unit labels keyed by CHE id and the paired-truck labels keyed by "OTR"
     * plus crane id.
     */
    private transient Map<Serializable, JLabel> _moveMap = new HashMap<Serializable, JLabel>();
    /**
     * Holds the pending-unit labels keyed by CHE id; only AGV, ASH and UTR rows have them.
     */
    private transient Map<Serializable, JLabel> _pendingMoveMap = new HashMap<Serializable, JLabel>();
    /**
     * Holds the position labels keyed by CHE id plus "_AT" or "_TO".
     */
    private transient Map<Serializable, JLabel> _locationMap = new HashMap<Serializable, JLabel>();

    /**
     * Fixed keys for the clock and total labels in _moveCountMap; they share that map with the
     * per-machine keys.
     */
    private static String SIMULATION_TIME = "Simulation Time";
    private static String ELAPSED_TIME = "Elapsed Time";
    private static String TOTAL_QC = "Total QC";
    private static String TOTAL_AGV = "Total AGV";
    private static String TOTAL_ASH = "Total ASH";
    private static String TOTAL_ASC = "Total ASC";
    private static String TOTAL_UTR = "Total UTR";
    private static String TOTAL_CARMG = "Total CARMG";
    private static String TOTAL_OTR = "Total OTR";
    
    private static final int NUM_OF_COLS = 35;

}
