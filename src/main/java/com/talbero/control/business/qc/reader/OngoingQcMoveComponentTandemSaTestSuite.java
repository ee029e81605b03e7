package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This test suite tests the ability of the SA integration to read in ongoing QC moves. When the read is done,
 * it verifies that the correct Ongoing QC moves are returned.
 *
 * In this version of the tests all the moves written to the database are configured as tandem moves.
 */
public class OngoingQcMoveComponentTandemSaTestSuite extends OngoingQcMoveComponentSaTestSuite {

    private static final char DELIMITER = '/';
    private static final String IGNORED = "ignoredForComparison";

    public OngoingQcMoveComponentTandemSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected Long writeModelToDatabase(IQcModel inModel) throws Exception {
        // tandem tweak.
        setAllMovesToTandem(inModel);
        // Every move must be tandem before the base class writes it. The comparison below groups
        // solely by tandem refId.
        return super.writeModelToDatabase(inModel);
    }


    @Override
    protected void assertModelsHaveMatchingMoves(
            final IQcModel inModel1,
            final IQcModel inModel2) throws Exception {

        Set<String> expected = new HashSet<String>();
        for (IQcMove move : inModel1.getMoves()) {
            String s = moveToString(move);
            LOGGER.debug("expecting: " + s + " : " + move);
            // Expected moves are kept in a Set, so identical strings from the first model collapse
            // into one entry. Each entry can be consumed only once.
            expected.add(moveToString(move));
        }

        // build a map of the moves using the refid as key.
        // this relies on the fact that we are persisting all these moves as tandem moves so we are not
        // losing anything by ignoring all tandem refid not being present.
        // We need this map just in case the SA lose the refId and we have to reverse engineer it.

        Multimap<Serializable, IQcMove> tandemMoveMap = ArrayListMultimap.create();
        // Moves with a null tandem refId never enter the comparison, so they cannot fail it. Any
        // expected move they would have matched stays and fails the final check.
        for (IQcMove move : inModel2.getMoves()) {
            Serializable refId = move.getTandemRefId();
            if (refId != null) {
                tandemMoveMap.put(refId, move);
            }
        }

        // iterate over each set of tandem moves on the tandem refid
        for (Serializable refId : tandemMoveMap.keySet()) {
            List<IQcMove> moves = new ArrayList<IQcMove>(tandemMoveMap.get(refId));
            // sort with main trolley move first.
            Collections.sort(moves, new Comparator<IQcMove>() {
                @Override
                public int compare(IQcMove inObj1, IQcMove inObj2) {
                    if (inObj1.isTandemMainTrolleyMove()) {
                        return -1;
                    } else if (inObj2.isTandemMainTrolleyMove()) {
                        return 1;
                    } else {
                        return 0;
                    }

                }
            });

            if (moves.size() == 1) {
                String s = moveToString(moves.get(0));
                // A lone LOAD_FROM_PLATFORM move prints as LOAD_THROUGH_PLATFORM, so it can stand
                // for an expected through-platform move that lost its partner.
                if (QcMoveFlow.LOAD_FROM_PLATFORM.equals(moves.get(0).getMoveFlow())) {
                    // horrible hack: if the refId is lost then this move thinks its a single move on platform,
                    // but it may have been both map1 and map2, so will not match any single move.
                    // look for an expected move that matches this one when the arrival is left out.
                    String match = null;

                    for (String s1 : expected) {
                        // Without the arrival the string is an exact prefix of the full form, so
                        // contains() matches an expected move with any arrival. The first hit in
                        // HashSet order wins.
                        if (s1.contains(moveToString(moves.get(0), false))) {
                            match = s1;
                            break;
                        }
                    }
                    if (match != null) {
                        expected.remove(match);
                        continue;
                    }
                    fail("second model contains move which does not match the first: " + s + " " + moves.get(0));
                    continue;
                } else {
                    // just a single move
                    if (!expected.remove(s)) {
                        fail("second model contains move which does not match the first: " + s + " " + moves.get(0));
                    }
                    continue;
                }
            } else if (moves.size() == 2) {
                IQcMove mainTrolleyMove = moves.get(0);
                // With no main trolley move, the two moves are separate halves. Either one may
                // match, and only one expected entry is consumed.
                if (!mainTrolleyMove.isTandemMainTrolleyMove()) {
                    // this is map1 float and map2float
                    String s1 = moveToString(moves.get(0));
                    if (!expected.remove(s1)) {
                        String s2 = moveToString(moves.get(1));
                        if (!expected.remove(s2)) {
                            fail("second model contains move which does not match the first: " + s1 + " " + moves.get(0));
                        }
                    }
                    continue;
                }
                // be robust against map1, map1+map2, map2
                String s = movesToString(moves.get(0), moves.get(1));

                if (!expected.remove(s)) {
                    fail("second model contains move which does not match the first: " + s + " " + moves.get(0));
                }
                continue;
            } else if (moves.size() == 3) {
                IQcMove mainTrolleyMove = moves.get(0);
                if (!mainTrolleyMove.isTandemMainTrolleyMove()) {
                    fail("second model contains 3 moves but has not main trolley move: " + mainTrolleyMove);
                    continue;
                } else {
                    // check for match with map1 and map1 + map2. Ignore map2 for now (can't get to it)
                    // make the map1 match even though we know it cannot be possible according to test cases.
                    String s1 = movesToString(moves.get(0), moves.get(1));
                    if (!expected.remove(s1)) {
                        String s2 = movesToString(moves.get(0), moves.get(2));
                        if (!expected.remove(s2)) {
                            fail("second model contains move which does not match the first: " + s1 + " " + moves.get(0));
                        }
                    }
                    continue;
                }
            } else {
                fail("More than 3 moves in tandem refId QC move set");
            }
        }

    // Every expected move must have been consumed by some move of the second model.
    if (!expected.isEmpty()) {
        fail("first model contained moves which were not present in the second: " + expected);
    }
}

protected String moveToString(final IQcMove inMove) {
    return moveToString(inMove, true);
}

protected String moveToString(final IQcMove inMove, boolean inIncludeArrival) {
    StringBuilder sb = new StringBuilder();

    // this version of the method is used for comparison with other models.
    // so we don't look at ids or peg positions.HOWEVER we do need to check ongoing move data on an ongoing move.

    // the format is moveFlow/TANDEM//ongoing/currentState/lastKnownMoveTime/arrival
    sb.append(getMoveFlowString(inMove.getMoveFlow()));
    sb.append(DELIMITER);

    if (inMove.isTandem()) {
        // dont mention twin - just tandem.
        sb.append("TANDEM").append(DELIMITER);
    }

    // This extra delimiter leaves an empty field, so tandem strings carry "//", e.g.
    // "flow/TANDEM//ongoing=false/no arrival".
    sb.append(DELIMITER);

    if (inMove.isOngoingMove()) {
        sb.append("ongoing=true").append(DELIMITER);
        sb.append("currentState=").append(inMove.getCurrentMoveState().name());
        sb.append(DELIMITER);
        sb.append("lastKnownMoveTime=").append(getLastKnownMoveTime(inMove));
    } else {
        sb.append("ongoing=false");
    }

    // Arrival is appended last so that leaving it out yields a prefix of the full string.
    if (inIncludeArrival) {
        sb.append(DELIMITER);
        if (inMove.getTransportArrival() == null) {
            sb.append("no arrival");
        } else {
            arrivalToString(inMove.getTransportArrival(), sb);
        }
    }
    return sb.toString();
}

/**
 * Platform half-moves print as their through-platform flow, so a lone leg compares equal to a
 * combined pair. Other half-moves collapse to "Half-move". A null flow prints "Null flow".
 */
protected String getMoveFlowString(@Nullable QcMoveFlow inFlow) {
    if (inFlow == null) {
        return "Null flow";
    } else if (inFlow.isHalfMove()) {
        // we need to make sure we map this correctly.
        if (QcMoveFlow.DSCH_FROM_PLATFORM.equals(inFlow)) {
            return QcMoveFlow.DSCH_THROUGH_PLATFORM.getNameKey();
        } else if (QcMoveFlow.LOAD_FROM_PLATFORM.equals(inFlow)) {
            return QcMoveFlow.LOAD_THROUGH_PLATFORM.getNameKey();
        } else {
            return "Half-move";
        }
    }
    return inFlow.getNameKey();
}


protected String movesToString(final IQcMove inMove1, final IQcMove inMove2) {
    StringBuilder sb = new StringBuilder();

    // we cannot tell from a TWIN/TANDEM move whether it was originally LOAD_A, LOAD_B or LOAD_THROUGH_PLATFORM
    // so we will create a tandem string (between real moveflows) to try and figure out what the original moveflow was

    QcMoveFlow flow = null;

    // Name keys are concatenated, so the checks below test substrings of both flows together. A
    // later match overwrites an earlier one. If nothing matches, flow stays null.
    String combinedMoveFlow = inMove1.getMoveFlow().getNameKey() + inMove2.getMoveFlow().getNameKey();

    if (inMove1.isLoad() && inMove2.isLoad()) {
        if (combinedMoveFlow.contains(QcMoveFlow.DIRECT_LOAD.getNameKey() + QcMoveFlow.DIRECT_LOAD.getNameKey())) {
            flow = QcMoveFlow.DIRECT_LOAD;
        }
        if (combinedMoveFlow.contains(QcMoveFlow.LOAD_TO_PLATFORM.getNameKey())
                && combinedMoveFlow.contains(QcMoveFlow.LOAD_FROM_PLATFORM.getNameKey())) {
            flow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        }
    }
    if (inMove1.isDischarge() && inMove2.isDischarge()) {
        if (combinedMoveFlow.contains(QcMoveFlow.DIRECT_DSCH.getNameKey() + QcMoveFlow.DIRECT_DSCH.getNameKey())) {
            flow = QcMoveFlow.DIRECT_DSCH;
        }
        if (combinedMoveFlow.contains(QcMoveFlow.DSCH_TO_PLATFORM.getNameKey())
                && combinedMoveFlow.contains(QcMoveFlow.DSCH_FROM_PLATFORM.getNameKey())) {
            flow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        }
        // be robust even though it should not happen
        if (combinedMoveFlow.contains(QcMoveFlow.DSCH_FROM_PLATFORM.getNameKey())
                && combinedMoveFlow.contains(QcMoveFlow.DSCH_FROM_PLATFORM.getNameKey())) {
            flow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        }
    }
    sb.append(getMoveFlowString(flow));
    sb.append(DELIMITER);

    if (inMove1.isTandem()) {
        // dont mention twin - just tandem.
        sb.append("TANDEM").append(DELIMITER);
    }

    sb.append(DELIMITER);

    // Ongoing data comes from the first move if it is ongoing, otherwise from the second.
    IQcMove ongoingMove = inMove1.isOngoingMove() ? inMove1 : inMove2;
    if (ongoingMove.isOngoingMove()) {
        sb.append("ongoing=true").append(DELIMITER);
        sb.append("currentState=").append(ongoingMove.getCurrentMoveState().name());
        sb.append(DELIMITER);
        sb.append("lastKnownMoveTime=").append(getLastKnownMoveTime(ongoingMove));
    } else {
        sb.append("ongoing=false");
    }

    // The first non-null arrival of the pair is used.
    ITransportArrival arrival = inMove1.getTransportArrival() != null
            ? inMove1.getTransportArrival() : inMove2.getTransportArrival();
    sb.append(DELIMITER);
    if (arrival == null) {
        sb.append("no arrival");
    } else {
        arrivalToString(arrival, sb);
    }

    return sb.toString();
}


protected static String dateToString(Date inDate) {
    // Date.toString uses the default time zone and whole seconds, so milliseconds never affect a
    // match.
    return inDate == null ? "null" : new Date(inDate.getTime()).toString();
}

protected void arrivalToString(final ITransportArrival inArrival, StringBuilder inSb) {
    inSb.append("arrivalState=").append(inArrival.getArrivalState().name());
    inSb.append(DELIMITER);
    inSb.append("arrivalTime=");
    inSb.append(dateToString(inArrival.getArrivalTime()));
}

// the last known move time of a move in the TZ state is left out of the comparison.
protected String getLastKnownMoveTime(IQcMove inMove) {
    // Every TZ move gets the same constant, so its time can never cause a mismatch.
    if (QcMoveState.TZ.equals(inMove.getCurrentMoveState())) {
        return IGNORED;
    }
    return dateToString(inMove.getLastKnownMoveTime());
}

	private static final Logger LOGGER = Logger.getLogger(OngoingQcMoveComponentTandemSaTestSuite.class);

}
