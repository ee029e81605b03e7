package com.talbero.control.simulation.agv;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Class for displaying a swing panel that contains different statistics.
 */
public class SimAGVStatPanel extends JFrame {

    /**
     * Builds the table one cell at a time. Columns are the move kinds plus one name column, so 3
     * move kinds give 4 columns. Closing the window exits the JVM.
     */
    SimAGVStatPanel(List<String> inMoveKindList, List<String> inAgvList) {
        super("SIMULATION STATISTICS: ");

        this.setSize(1000, 1000); //new statistics panel size

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        int numOfRows = inAgvList.size() + 3; //to also hold MoveKinds and AGV titles
        int numOfCols = inMoveKindList.size() + 1; //to also hold AGV name column

        // With zero rows, GridLayout adds rows as needed and fills cells left to right, row by
        // row. Cell positions therefore depend only on the order of the add calls.
        GridLayout layout1 = new GridLayout(0, numOfCols, 10, 10);
        //GridLayout grid so that the statistics can be held in a tabular fashion
        //Second parameter is the grid column number
        //Third parameter is the horizontal space between columns

        this.setLayout(layout1);

        Font f = new Font("Serif", Font.BOLD, 10);

        _moveKindNamesLabelList = new ArrayList<JLabel>();
        _moveKindValuesLabelList = new ArrayList<List>();
        _moveKindNamesList = new ArrayList<String>();
        _agvNamesList = new ArrayList<JLabel>();

        // Create the move kind names list from the input parameter
        for (String moveKind : inMoveKindList) {
            JLabel moveKindLabel = new JLabel(moveKind, SwingConstants.LEFT);
            f = new Font("Serif", Font.BOLD, 10);
            moveKindLabel.setFont(f);

            _moveKindNamesLabelList.add(moveKindLabel);
            _moveKindNamesList.add(moveKind);
        }

        // Create the AGV names list from the input parameter
        // Create the move kind values list according to the number of agvs
        for (String agv : inAgvList) {
            JLabel agvName = new JLabel(agv, SwingConstants.LEFT);
            f = new Font("Serif", Font.BOLD, 10);
            agvName.setFont(f);

            _agvNamesList.add(agvName);

            List currentAgvValueList = new ArrayList();

            for (String moveKind : inMoveKindList) {
                JLabel moveKindValueLabel = new JLabel("0", SwingConstants.LEFT);
                f = new Font("Serif", Font.BOLD, 10);
                moveKindValueLabel.setFont(f);

                currentAgvValueList.add(moveKindValueLabel);
            }
            _moveKindValuesLabelList.add(currentAgvValueList);
        }

        // A component can be placed in a container only once, and adding it again moves it. Each
        // blank cell therefore needs its own label, and every index used below must stay under
        // 100.
        JLabel[] empty = new JLabel[100];

        int i, j;

        // Initialise the empty JLabels
        for (i = 0; i < 100; i++) {
            empty[i] = new JLabel("", SwingConstants.LEFT);
        }

        // Add the current time on the first row
        int startCell = 1;
        add(empty[startCell]);
        add(empty[startCell + 1]);

        f = new Font("Serif", Font.BOLD, 10);
        // Field initializers run before this constructor body, so these labels already exist here.
        _currentTimeLabel.setFont(f);
        _currentTimeLabel.setForeground(Color.blue);
        _currentTimeValue.setFont(f);
        _currentTimeValue.setForeground(Color.red);
        add(_currentTimeLabel);
        add(_currentTimeValue);

        for (i = startCell + 4; i <= numOfCols; i++) {
            add(empty[i]);
        }

        // Add the numOfMoves title on the second row
        startCell = numOfCols + 1;
        f = new Font("Serif", Font.BOLD, 10);
        add(empty[startCell]);
        _numberOfMovesTitle.setForeground(Color.blue);
        _numberOfMovesTitle.setFont(f);
        add(_numberOfMovesTitle);

        for (i = startCell + 1; i < 2 * numOfCols; i++) {
            add(empty[i]);
        }

        // Add the move kind names on the third row
        startCell = 2 * numOfCols + 1;
        // The third row holds one blank cell and then the move kind names. Here i - startCell - 1
        // runs from 0 to the move kind count minus 1. With 3 move kinds, i runs 10..12 and the
        // index runs 0..2.
        add(empty[startCell]);

        for (i = startCell + 1; i <= (3 * numOfCols); i++) {
            add((JLabel) _moveKindNamesLabelList.get(i - startCell - 1));
        }

        // Add the AGV names and values
        int startRow = 0;

        // j runs from 0 to the AGV count minus 1, one row per AGV. numOfRows adds 3 to that count,
        // and this bound subtracts 4. Each row holds the AGV name followed by one "0" label per
        // move kind.
        for (j = 0; j <= (numOfRows - 4); j++) {
            int agvIndex = j - startRow;

            add((JLabel) _agvNamesList.get(agvIndex));

            List currentAgvMoveValues = (List) _moveKindValuesLabelList.get(agvIndex);

            for (i = 0; i <= numOfCols - 2; i++) {
                add((JLabel) currentAgvMoveValues.get(i));
            }
        }

        setVisible(true);
    }

    JLabel _numberOfMovesTitle = new JLabel("MOVES COMPLETED ", SwingConstants.RIGHT);

    JLabel _agvTitle = new JLabel("AGV: ", SwingConstants.RIGHT);

    JLabel _currentTimeLabel = new JLabel("SIM TIME(min): ", SwingConstants.RIGHT);
    JLabel _currentTimeValue = new JLabel("0", SwingConstants.LEFT);

    List _moveKindNamesLabelList;

    List _moveKindValuesLabelList;

    List _moveKindNamesList;

    List _agvNamesList;

}
