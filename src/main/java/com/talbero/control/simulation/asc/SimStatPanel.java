/*
 * Builds a Swing window that shows simulation statistics for two ASCs side by side in an 11-row
 * grid. The top row holds the simulation time, and below it come three sections (moves completed,
 * unladen and laden travel, lateness), each with a caption column and one value column per crane.
 * All layout happens in the constructor, which adds cells strictly in row-major order, so where a
 * label appears depends only on the order of the add calls. Every value label starts as "0" and
 * has package access, so code in the same package can change its text later. The frame is not made
 * visible here.
 */
package com.talbero.control.simulation.asc;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Code to display simulation statistics for ASC
 */
public class SimStatPanel extends JFrame {

    /**
     * Moves-completed section: a title, two crane headers, and for each move category a
     * right-aligned caption plus two left-aligned values, Value1 placed under "ASC : 1" and Value2
     * under "ASC : 2".
     */
    JLabel _numberOfMovesTitle = new JLabel("MOVES COMPLETED ", JLabel.RIGHT);
    JLabel _ascLabelColumn1Asc1 = new JLabel("ASC : 1", JLabel.LEFT);
    JLabel _ascLabelColumn1Asc2 = new JLabel("ASC : 2", JLabel.LEFT);
    JLabel _loadMovesLabel = new JLabel("LOAD MOVES : ", JLabel.RIGHT);
    JLabel _loadMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _loadMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _dischargeMovesLabel = new JLabel("DISCHARGE MOVES : ", JLabel.RIGHT);
    JLabel _dischargeMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _dischargeMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _receivalMovesLabel = new JLabel("RECEIVAL MOVES : ", JLabel.RIGHT);
    JLabel _receivalMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _receivalMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _deliveryMovesLabel = new JLabel("DELIVERY MOVES : ", JLabel.RIGHT);
    JLabel _deliveryMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _deliveryMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _rehandleMovesLabel = new JLabel("REHANDLE MOVES : ", JLabel.RIGHT);
    JLabel _rehandleMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _rehandleMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _housekeepingMovesLabel = new JLabel("HOUSEKEEPING MOVES : ", JLabel.RIGHT);
    JLabel _housekeepingMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _housekeepingMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _totalMovesLabel = new JLabel("TOTAL MOVES : ", JLabel.RIGHT);
    JLabel _totalMovesValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _totalMovesValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _movesPerHourLabel = new JLabel("MOVES PER HOUR  ", JLabel.RIGHT);
    JLabel _movesPerHourValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _movesPerHourValue2 = new JLabel("0", JLabel.LEFT);

    /**
     * Travel section: the same title-and-header pattern, with only four metrics (unladen and laden
     * distance and time), so it fills fewer grid rows than the other two sections.
     */
    JLabel _unladenTravelTitle = new JLabel("UNLADEN DIST(m) ", JLabel.RIGHT);
    JLabel _ascLabelColumn2Asc1 = new JLabel("ASC : 1", JLabel.LEFT);
    JLabel _ascLabelColumn2Asc2 = new JLabel("ASC : 2", JLabel.LEFT);
    JLabel _unladenTotalTravelDistanceLabel = new JLabel(" TOTAL UNLADEN DIST : ", JLabel.RIGHT);
    JLabel _unladenTotalTravelDistanceValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _unladenTotalTravelDistanceValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _unladenTotalTravelTimeLabel = new JLabel(" TOTAL UNLADEN TIME : ", JLabel.RIGHT);
    JLabel _unladenTotalTravelTimeValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _unladenTotalTravelTimeValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _ladenTotalTravelDistanceLabel = new JLabel(" TOTAL LADEN DIST : ", JLabel.RIGHT);
    JLabel _ladenTotalTravelDistanceValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _ladenTotalTravelDistanceValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _ladenTotalTravelTimeLabel = new JLabel(" TOTAL LADEN TIME : ", JLabel.RIGHT);
    JLabel _ladenTotalTravelTimeValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _ladenTotalTravelTimeValue2 = new JLabel("0", JLabel.LEFT);

    /**
     * Lateness section: it repeats the move categories of the first section and adds a total and a
     * per-move row.
     */
    JLabel _latenessTitle = new JLabel("LATENESS(min) ", JLabel.RIGHT);
    JLabel _ascLabelColumn3Asc1 = new JLabel("ASC : 1", JLabel.LEFT);
    JLabel _ascLabelColumn3Asc2 = new JLabel("ASC : 2", JLabel.LEFT);
    JLabel _loadLatenessLabel = new JLabel("LOAD MOVES : ", JLabel.RIGHT);
    JLabel _loadLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _loadLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _dischargeLatenessLabel = new JLabel("DISCHARGE MOVES : ", JLabel.RIGHT);
    JLabel _dischargeLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _dischargeLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _receivalLatenessLabel = new JLabel("RECEIVAL MOVES : ", JLabel.RIGHT);
    JLabel _receivalLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _receivalLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _deliveryLatenessLabel = new JLabel("DELIVERY MOVES : ", JLabel.RIGHT);
    JLabel _deliveryLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _deliveryLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _rehandleLatenessLabel = new JLabel("REHANDLE MOVES : ", JLabel.RIGHT);
    JLabel _rehandleLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _rehandleLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _housekeepingLatenessLabel = new JLabel("HOUSEKEEPING MOVES : ", JLabel.RIGHT);
    JLabel _housekeepingLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _housekeepingLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _totalLatenessLabel = new JLabel("TOTAL LATENESS(s) : ", JLabel.RIGHT);
    JLabel _totalLatenessValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _totalLatenessValue2 = new JLabel("0", JLabel.LEFT);
    JLabel _latenessPerMoveLabel = new JLabel("LATENESS PER MOVE : ", JLabel.RIGHT);
    JLabel _latenessPerMoveValue1 = new JLabel("0", JLabel.LEFT);
    JLabel _latenessPerMoveValue2 = new JLabel("0", JLabel.LEFT);

    /**
     * Simulation time, shown alone in the middle of the first grid row.
     */
    JLabel _currentTimeLabel = new JLabel("SIM TIME(min): ", JLabel.RIGHT);
    JLabel _currentTimeValue = new JLabel("0", JLabel.LEFT);

    public SimStatPanel() {
        super("SIMULATION STATISTICS: ");
        // A Swing component can occupy only one place in a container, and adding it again moves
        // it, so every blank grid cell needs its own JLabel instance; each index below is added at
        // most once.
        JLabel[] empty = new JLabel[100];
        Font f;
        int i;

        for (i = 0; i < 100; i++) {
            empty[i] = new JLabel("", JLabel.LEFT);
        }

        // EXIT_ON_CLOSE means that closing this window ends the whole JVM, not just the frame.
        setSize(1600, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // When the row count is non-zero, GridLayout ignores the column argument and derives the
        // columns from the component count. The constructor adds 132 components, and 132 / 11 = 12
        // columns. Adding or removing a single cell changes that count and shifts every later
        // cell.
        GridLayout layout1 = new GridLayout(11, 12, 10, 10);
        setLayout(layout1);

        // Row 1: five blanks, then the time caption and value in columns 6 and 7, then five more
        // blanks from the loop below.
        for (i = 0; i < 5; i++) {
            add(empty[i]);
        }

        // The larger bold font is used only for the simulation time; the section titles get a
        // 14-point font further down.
        f = new Font("Serif", Font.BOLD, 16);
        _currentTimeLabel.setFont(f);
        _currentTimeLabel.setForeground(Color.blue);
        _currentTimeValue.setFont(f);
        _currentTimeValue.setForeground(Color.red);
        add(_currentTimeLabel);
        add(_currentTimeValue);

        for (i = 5; i < 10; i++) {
            add(empty[i]);
        }

        // Row 2: the three section titles land in columns 2, 6 and 10, above the ASC 1 header of
        // their section, with blanks in every other column.
        f = new Font("Serif", Font.BOLD, 14);
        add(empty[11]);
        _numberOfMovesTitle.setForeground(Color.blue);
        _numberOfMovesTitle.setFont(f);
        add(_numberOfMovesTitle);

        for (i = 12; i < 14; i++) {
            add(empty[i]);
        }
        add(empty[14]);
        _unladenTravelTitle.setForeground(Color.blue);
        _unladenTravelTitle.setFont(f);
        add(_unladenTravelTitle);

        for (i = 15; i < 17; i++) {
            add(empty[i]);
        }
        add(empty[17]);
        _latenessTitle.setForeground(Color.blue);
        _latenessTitle.setFont(f);
        add(_latenessTitle);

        for (i = 18; i < 20; i++) {
            add(empty[i]);
        }

        // Row 3: the crane headers sit in columns 2-3, 6-7 and 10-11, and empty[25] closes the row
        // at column 12.
        add(empty[20]);
        add(_ascLabelColumn1Asc1);
        add(_ascLabelColumn1Asc2);
        add(empty[21]);
        add(empty[22]);
        add(_ascLabelColumn2Asc1);
        add(_ascLabelColumn2Asc2);
        add(empty[23]);
        add(empty[24]);
        add(_ascLabelColumn3Asc1);
        add(_ascLabelColumn3Asc2);
        add(empty[25]);
        // From row 4 on, each row holds three groups of caption, ASC 1 value and ASC 2 value, each
        // followed by a blank spacer. This row shows load count, unladen distance and load
        // lateness.
        add(_loadMovesLabel);
        add(_loadMovesValue1);
        add(_loadMovesValue2);
        add(empty[26]);
        add(_unladenTotalTravelDistanceLabel);
        add(_unladenTotalTravelDistanceValue1);
        add(_unladenTotalTravelDistanceValue2);
        add(empty[27]);
        add(_loadLatenessLabel);
        add(_loadLatenessValue1);
        add(_loadLatenessValue2);

        // empty[28] is column 12 of the load row; the discharge row starts with its caption.
        add(empty[28]);
        add(_dischargeMovesLabel);
        add(_dischargeMovesValue1);
        add(_dischargeMovesValue2);
        add(empty[29]);
        add(_unladenTotalTravelTimeLabel);
        add(_unladenTotalTravelTimeValue1);
        add(_unladenTotalTravelTimeValue2);
        add(empty[30]);
        add(_dischargeLatenessLabel);
        add(_dischargeLatenessValue1);
        add(_dischargeLatenessValue2);

        add(empty[31]);
        add(_receivalMovesLabel);
        add(_receivalMovesValue1);
        add(_receivalMovesValue2);
        add(empty[32]);
        add(_ladenTotalTravelDistanceLabel);
        add(_ladenTotalTravelDistanceValue1);
        add(_ladenTotalTravelDistanceValue2);
        add(empty[33]);
        add(_receivalLatenessLabel);
        add(_receivalLatenessValue1);
        add(_receivalLatenessValue2);

        // Spacer closing the receival row, so the delivery caption starts a new row in column 1.
        add(empty[37]);

        add(_deliveryMovesLabel);
        add(_deliveryMovesValue1);
        add(_deliveryMovesValue2);
        add(empty[38]);
        add(_ladenTotalTravelTimeLabel);
        add(_ladenTotalTravelTimeValue1);
        add(_ladenTotalTravelTimeValue2);
        add(empty[39]);
        add(_deliveryLatenessLabel);
        add(_deliveryLatenessValue1);
        add(_deliveryLatenessValue2);

        // Spacer closing the delivery row, which is the last row that has a travel metric.
        add(empty[43]);

        add(_rehandleMovesLabel);
        add(_rehandleMovesValue1);
        add(_rehandleMovesValue2);
        add(empty[44]);

        // The travel section has run out of metrics, so its caption, two values and spacer are
        // replaced by four blanks. This keeps the lateness group in columns 9 to 11, and the same
        // pattern repeats for the remaining rows.
        for (i = 45; i < 49; i++) {
            add(empty[i]);
        }
        add(_rehandleLatenessLabel);
        add(_rehandleLatenessValue1);
        add(_rehandleLatenessValue2);
        add(empty[49]);

        add(_housekeepingMovesLabel);
        add(_housekeepingMovesValue1);
        add(_housekeepingMovesValue2);
        add(empty[50]);

        for (i = 51; i < 55; i++) {
            add(empty[i]);
        }
        add(_housekeepingLatenessLabel);
        add(_housekeepingLatenessValue1);
        add(_housekeepingLatenessValue2);
        add(empty[55]);

        add(_totalMovesLabel);
        add(_totalMovesValue1);
        add(_totalMovesValue2);
        add(empty[56]);

        for (i = 57; i < 61; i++) {
            add(empty[i]);
        }
        add(_totalLatenessLabel);
        add(_totalLatenessValue1);
        add(_totalLatenessValue2);
        add(empty[61]);

        add(_movesPerHourLabel);
        add(_movesPerHourValue1);
        add(_movesPerHourValue2);
        add(empty[62]);

        for (i = 63; i < 67; i++) {
            add(empty[i]);
        }
        add(_latenessPerMoveLabel);
        add(_latenessPerMoveValue1);
        add(_latenessPerMoveValue2);
        // The final spacer fills column 12 of row 11 and brings the count to the 132 cells the
        // 11-row grid needs.
        add(empty[67]);
    }
}
