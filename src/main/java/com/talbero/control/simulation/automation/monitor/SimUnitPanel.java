/*
 * A Swing window that shows the simulation's planned unit moves as a table of header labels over
 * 30 rows of 14 labels each. The constructor builds the header and the empty label grid once and
 * makes the frame visible. updatePanel reads the world model's units and gathers all of their
 * plans. It sorts them by effective estimated move time and writes the earliest ones into the
 * grid, blanking any rows left over. The label list is the state shared by init and updatePanel,
 * so updatePanel relies on init having filled it first.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class SimUnitPanel extends JFrame {

    public SimUnitPanel(final ISimulationController inController) throws HeadlessException {
        // The controller's simulation name becomes the window title, and init shows the frame, so
        // constructing the panel opens the window.
        super(inController.getSimulationName());
        _controller = inController;
        init();
    }

    public ISimulationController getController() {
        return _controller;
    }

    public void setController(final ISimulationController inController) {
        _controller = inController;
        // The grid is built only when none exists yet. Swapping controllers on a built panel keeps
        // its labels rather than adding a second header and grid to the frame.
        if (_labels.isEmpty()) {
            init();
        }
    }

    private static JLabel createLabel(final String inId, final Font inFont) {
        final JLabel label = new JLabel(inId, SwingConstants.LEFT);
        label.setFont(inFont);
        return label;
    }

    private void init() {
        final Font font = new Font("SansSerif", Font.BOLD, 9);

        // Zero rows lets GridLayout add rows as components arrive. With 14 columns the 14 header
        // labels and each row of 14 labels fill exactly one grid line, so the header count must
        // stay equal to NUM_OF_COLS.
        final GridLayout layout = new GridLayout(0, NUM_OF_COLS, 10, 10);
        setLayout(layout);
        setSize(1540, 660);

        // Header
        add(createLabel("Unit Id", font));
        add(createLabel("Location", font));
        add(createLabel("Move Time", font));
        add(createLabel("From", font));
        add(createLabel("To", font));
        add(createLabel("Queue", font));
        add(createLabel("Pow", font));
        add(createLabel("Lift Che", font));
        add(createLabel("Job Step", font));
        add(createLabel("End Time", font));
        add(createLabel("Carry Che", font));
        add(createLabel("Job Step", font));
        add(createLabel("End Time", font));
        add(createLabel("Pending Che", font));

        // All label rows are created here once; updatePanel only changes their text and never adds
        // components.
        for (int i = 0; i < NUM_OR_ROWS; i++) {
            final JLabel[] labels = new JLabel[NUM_OF_COLS];

            for (int j = 0; j < labels.length; j++) {
                labels[j] = createLabel("", font);
                add(labels[j]);
            }

            _labels.add(labels);
        }

        setVisible(true);
    }

    public void updatePanel() {
        final Collection<SimUnit> units = ((AutomationWorldModel)getController().getWorldModel()).getUnits();

        final List<SimWork> works = new ArrayList<SimWork>();

        for (final SimUnit unit : units) {
            works.addAll(unit.getPlans());
        }

        // Works are ordered by workEstimatedMoveTime, except Transfer and HouseKeeping works,
        // which use unitEstimatedMoveTime when it is present. For example, a Transfer work with
        // work time 10:05 and unit time 10:02 sorts as 10:02.
        final Comparator<SimWork> emtComparable = new Comparator<SimWork>() {
            public int compare(final SimWork inWork1, final SimWork inWork2) {
                Date emt1 = (Date)inWork1.getAttribute("workEstimatedMoveTime"); //current plan
                final Date eut1 = (Date)inWork1.getAttribute("unitEstimatedMoveTime");
                if (eut1 != null && (inWork1.getQueue().getId().equals("Transfer") ||  inWork1.getQueue().getId().equals("HouseKeeping"))) {
                    emt1 = eut1;
                }
                Date emt2 = (Date)inWork2.getAttribute("workEstimatedMoveTime");
                final Date eut2 = (Date)inWork2.getAttribute("unitEstimatedMoveTime");
                if (eut2 != null && (inWork2.getQueue().getId().equals("Transfer") || inWork2.getQueue().getId().equals("HouseKeeping"))) {
                    emt2 = eut2;
                }

                // Equal times return 0, so Collections.sort, being stable, keeps such works in the
                // order they were gathered from the units.
                return emt1.equals(emt2) ? 0 : (emt1.before(emt2) ? -1 : 1);
            }
        };
        Collections.sort(works, emtComparable);

        // Counts the rows filled so far and indexes the next label row to write.
        int max = 0;

        for (final SimWork work : works) {
            final JLabel[] labels = _labels.get(max);

            // Clear labels
            for (final JLabel label : labels) {
                label.setText("");
            }

            final SimUnit unit = work.getUnit();

            // Repeats the comparator's substitution so the Move Time column shows the same time
            // the list was sorted by.
            Date emt = (Date)work.getAttribute("workEstimatedMoveTime");
            final Date eut = (Date)work.getAttribute("unitEstimatedMoveTime");
            if (eut != null && (work.getQueue().getId().equals("Transfer") || work.getQueue().getId().equals("HouseKeeping"))) {
                emt = eut;
            }
            final SimAssignment liftAssignment = work.getCheAssignment();
            final SimAssignment carryAssignment = work.getTransportAssignment();
            // A CHE is shown only when its assignment covers this work's unit and has a current
            // step. The pending CHE is shown when the carry assignment is still in that CHE's
            // pending list.
            final SimChe liftChe = liftAssignment != null && liftAssignment.getAssignedUnits().contains(unit) && liftAssignment.getCurrentStep() != null ? liftAssignment.getChe() : null;
            final SimChe carryChe = carryAssignment != null && carryAssignment.getAssignedUnits().contains(unit) && carryAssignment.getCurrentStep() != null ? carryAssignment.getChe() : null;
            final SimChe pendingChe = carryAssignment != null && carryAssignment.getAssignedUnits().contains(unit) && carryAssignment.getChe().getPendingAssignments().contains(carryAssignment) ? carryAssignment.getChe() : null;

            int col = 0;

            labels[col++].setText(work.getUnit().getId());
            labels[col++].setText(work.getUnit().getLocation().getId());
            // Move Time is whole seconds since the simulation start; a move 90500 ms after start
            // shows 90.
            labels[col++].setText(Long.toString((emt.getTime() - getController().getSimulationStartTime().getTime()) / 1000));
            labels[col++].setText(work.getFromLocation().getId());
            labels[col++].setText(work.getLocation().getId());
            labels[col++].setText(work.getQueue().getId());
            labels[col++].setText(work.getQueue().getPow() == null ? "" : work.getQueue().getPow().getId());
            labels[col++].setText(liftChe == null ? "" : liftChe.getId());
            // The step and end-time columns show the assignment's current step even when the unit
            // check above left the CHE column blank.
            labels[col++].setText(liftAssignment == null ? "" : liftAssignment.getCurrentStep() == null ? "" : liftAssignment.getCurrentStep().getStepId());
            labels[col++].setText(liftAssignment == null ? "" : liftAssignment.getCurrentStep() == null ? "" : liftAssignment.getCurrentStep().getEstimatedEndTime().toString());
            labels[col++].setText(carryChe == null ? "" : carryChe.getId());
            labels[col++].setText(carryAssignment == null ? "" : carryAssignment.getCurrentStep() == null ? "" : carryAssignment.getCurrentStep().getStepId());
            labels[col++].setText(carryAssignment == null ? "" : carryAssignment.getCurrentStep() == null ? "" : carryAssignment.getCurrentStep().getEstimatedEndTime().toString());
            labels[col++].setText(pendingChe == null ? "" : pendingChe.getId());

            max++;
            // At most 30 works are shown; the rest of the sorted list is dropped.
            if (max >= NUM_OR_ROWS) {
                break;
            }
        }

        // Clear extra labels
        for (int i = max; i < NUM_OR_ROWS; i++) {
            // Rows from max onward are blanked so a shorter list does not leave text from the
            // previous update on screen.
            final JLabel[] labels = _labels.get(i);

            // Clear labels
            for (final JLabel label : labels) {
                label.setText("");
            }
        }

        repaint();
    }

    private static final int NUM_OR_ROWS = 30;
    private static final int NUM_OF_COLS = 14;

    private transient ISimulationController _controller;
    private transient List<JLabel[]> _labels = new ArrayList<JLabel[]>(NUM_OR_ROWS);
}
