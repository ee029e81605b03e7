package com.talbero.optimization.rise.objective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the optimisation library's storage of an objective's scores, kept in order of preference; only the
 * best SCORES_KEPT are kept.
 */
public class ObjectiveStorage {

    /** The number of best scores kept. */
    static final int SCORES_KEPT = 10_000;

    private final Comparator<ObjectiveScore> _preference;
    private final List<ObjectiveScore> _scores = new ArrayList<>();

    /** A storage ordering scores by the preference (the better first). */
    public ObjectiveStorage(final Comparator<ObjectiveScore> inPreference) {
        _preference = inPreference;
    }

    /** Adds the score after the ones it is not better than (and drops the worst when more than SCORES_KEPT are kept). */
    public synchronized void add(final ObjectiveScore inScore) {
        if (_scores.size() >= SCORES_KEPT && _preference.compare(inScore, _scores.get(_scores.size() - 1)) >= 0) {
            return;
        }
        int index = Collections.binarySearch(_scores, inScore, _preference);
        if (index < 0) {
            index = -index - 1;
        } else {
            // after the equal ones, so that the first added of equal scores stays first
            while (index < _scores.size() && _preference.compare(_scores.get(index), inScore) == 0) {
                index++;
            }
        }
        _scores.add(index, inScore);
        if (_scores.size() > SCORES_KEPT) {
            _scores.remove(_scores.size() - 1);
        }
    }

    /** @return the number of scores */
    public synchronized int size() {
        return _scores.size();
    }

    /** @return the best score, or null when there is none */
    public synchronized ObjectiveScore getTop() {
        return _scores.isEmpty() ? null : _scores.get(0);
    }

    /** @return the best scores, best first, at most the given number */
    public synchronized List<ObjectiveScore> getTop(final int inCount) {
        return new ArrayList<>(_scores.subList(0, Math.min(Math.max(inCount, 0), _scores.size())));
    }

    /** Removes all scores. */
    public synchronized void clearAll() {
        _scores.clear();
    }
}
