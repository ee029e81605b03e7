/*
 * Checks that two QC models hold matching moves, reporting through an assertion collector. Each
 * move is reduced to a '/'-delimited signature of its flow, EMT, arrival, twin and tandem flags
 * and ongoing state. The two models must then contain the same signatures the same number of
 * times, in any order. handleAssertionError rethrows, so the first failed assertion stops the
 * comparison.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QcModelCompare extends AssertionCollector {

    private static final Logger LOGGER = Logger.getLogger(QcModelCompare.class);

    private static final char DELIMITER = '/';
    private static final String IGNORED = "ignoredForComparison";

    /**
     * Model 1 supplies the expected signatures and model 2 is checked against them.
     */
    private final IQcModel _model1;
    private final IQcModel _model2;

    public QcModelCompare(IQcModel inModel1, IQcModel inModel2) {
        _model1 = inModel1;
        _model2 = inModel2;
    }

    protected void doAssertProtected() {
        // Passing the same instance twice would always match, so identity is rejected first.
        assertNotSame("models cannot be the same, probable programming error", _model1, _model2);
        assertEquals("unexpected number of moves", _model1.getMoves().size(), _model2.getMoves().size());
        checkMoves();
    }

    protected void checkMoves() {

        List<String> expected = new ArrayList<String>();
        // Collects model 1's signatures, with duplicates, into a list that is used up during
        // matching.
        for (IQcMove move : _model1.getMoves()) {

            String s = moveToString(move);
            LOGGER.debug("expecting: " + s + " : " + move);


            expected.add(moveToString(move));
        }


        if (expected.size() == 1) {
            // single move: compare its string representation with the first move of the second model
            assertEquals("moves should match", Iterables.get(expected, 0), moveToString(Iterables.get(_model2.getMoves(), 0)));
        } else {


            for (IQcMove move : _model2.getMoves()) {
                String s = moveToString(move);
                // remove consumes one occurrence of the signature. A signature repeated in the second model
                // therefore fails once the first model's occurrences are used up.
                if (!expected.remove(s)) {
                    fail("second model contains move which does not match the first: " + s + " " + move);
                }
            }

            // Signatures still in the list were never matched by a move of model 2.
            if (!expected.isEmpty()) {
                fail("first model contained moves which were not present in the second: " + expected);
            }
        }
    }

    /**
     * A non-ongoing load twin without arrival gives "LOAD/emt=null/no arrivalTWIN//ongoing=false";
     * no delimiter follows the arrival part.
     */
    protected String moveToString(IQcMove inMove) {
        StringBuilder sb = new StringBuilder();
        sb.append(getMoveFlowString(inMove));
        sb.append(DELIMITER);
        sb.append("emt=").append(dateToString(inMove.getEmt()));
        sb.append(DELIMITER);
        if (inMove.getTransportArrival() == null) {
            sb.append("no arrival");
        } else {
            arrivalToString(inMove, sb);
        }
        if (inMove.isTwin()) {
            sb.append("TWIN").append(DELIMITER);
        }
        if(inMove.isTandem()){
            sb.append("TANDEM").append(DELIMITER);
        }
        sb.append(DELIMITER);
        if (inMove.isOngoingMove()) {
            sb.append("ongoing=true").append(DELIMITER);
            sb.append("currentState=").append(inMove.getCurrentMoveState().name());
            sb.append(DELIMITER);
            sb.append("lastKnownMoveTime=").append(getLastKnownMoveTime(inMove));
        } else {
            sb.append("ongoing=false");
        }
        return sb.toString();
    }

    protected String getMoveFlowString(IQcMove inMove) {
        QcMoveFlow flow = inMove.getMoveFlow();
        // Half moves keep their exact flow name, while full moves collapse to DISCHARGE or LOAD,
        // so different full flows in the same direction compare equal.
        if (flow.isHalfMove()) {
            return flow.name();
        } else {
            return flow.isDischarge() ? "DISCHARGE" : "LOAD";
        }
    }

    protected String getLastKnownMoveTime(IQcMove inMove) {
        // the last known move time is ignored for moves in the TZ
        if (QcMoveState.TZ.equals(inMove.getCurrentMoveState())) {
            return IGNORED;
        }
        return dateToString(inMove.getLastKnownMoveTime());
    }

    protected static String dateToString(Date inDate) {
        // Copying into a plain Date uses Date.toString, which shows whole seconds in the default
        // time zone, so times that differ only in milliseconds compare equal.
        return inDate == null ? "null" : new Date(inDate.getTime()).toString();
    }

    protected void arrivalToString(IQcMove inMove, StringBuilder inSb) {
        ITransportArrival arrival = inMove.getTransportArrival();
        // The arrival state is always compared; only the arrival time can be ignored.
        inSb.append("arrivalState=").append(arrival.getArrivalState().name());
        inSb.append(DELIMITER);
        inSb.append("arrivalTime=");

        // the arrival time is ignored whenever getLastKnownMoveTime ignores the last known move time
        if (IGNORED.equals(getLastKnownMoveTime(inMove))) {
            inSb.append(IGNORED);
        } else {
            inSb.append(dateToString(arrival.getArrivalTime()));
        }

    }

    @Override
    protected void handleAssertionError(AssertionError inError) {
        throw inError;
    }
}
