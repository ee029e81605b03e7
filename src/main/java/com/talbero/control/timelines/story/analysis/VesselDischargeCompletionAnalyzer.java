/*
 * Builds an MD5 digest identifying how a discharge story's units left the QC and stores it on the
 * story with setHashCode. For each unit it finds that unit's first main-crane QCFL discharge event
 * at the story's QC, then the first later ASC LRTP discharge event for the same unit. The ASC
 * events, ordered by IMoveStory.EVENT_ORDER, are then fed to the hasher.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.story.IMoveStory;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class VesselDischargeCompletionAnalyzer extends AbstractStoryAnalyzer {

    public VesselDischargeCompletionAnalyzer(IMoveStory inMoveStory) {
        super(inMoveStory);
    }

    @Override
    public void analyze() {
        // Without a QC the QCFL match cannot compare CHE names, so nothing is hashed.
        if (_moveStory.getQc() == null) {
            return;
        }
        // for each unit in this move, should find an ASC fetching it to YARD
        Set<IEvent> toHash = new TreeSet<>(IMoveStory.EVENT_ORDER);
        // Any unit lacking either event ends analyze without setting a hash, so a partly found set
        // never yields a digest.
        for (String unit : _moveStory.getUnitIds()) {
            IEvent qcplEvent = getQcflForUnit(unit);
            if (qcplEvent == null) {
                return;
            }
            IEvent firstAscEvent = getFirstAscLadenEvent(unit, qcplEvent.getEventTimestamp());
            if (firstAscEvent != null) {
                toHash.add(firstAscEvent);
            } else {
                // if there is no laden fetch, bail out
                return;
            }
        }
        Hasher hasher = Hashing.md5().newHasher();
        for (IEvent e : toHash) {
            // The analyzer itself serves as the Guava Funnel that writes each event into the
            // hasher, and the TreeSet's sorted order makes the digest independent of unit order.
            hasher.putObject(e, this);
        }
        _moveStory.setHashCode(hasher.hash());
    }

    protected IEvent getQcflForUnit(String inUnitId) {
        Long mainCraneSubtype = 1L;
        // The unit check is a substring test on the event's unit id field.
        Predicate<? super IEvent> predicate = e -> ("QCFL").equals(e.getEventCode()) && ("DSCH").equals(e.getEventMoveKind())
                && mainCraneSubtype.equals(e.getEceventSubType()) && _moveStory.getQc().equals(e.getEventChe())
                && e.getEventUnitId() != null && e.getEventUnitId().contains(inUnitId);
        return FluentIterable.from(_moveStory.getEvents()).firstMatch(predicate).orNull();
    }

    protected IEvent getFirstAscLadenEvent(String inUnitId, Date inAfter) {
        // Matches on strictly later time, CHE kind, move kind, event code and unit id.
        Predicate<? super IEvent> predicate = e -> e.getEventTimestamp().after(inAfter) && e.getCheKind() == CheKind.ASC
                && "DSCH".equals(e.getEventMoveKind()) && "LRTP".equals(e.getEventCode())
                && e.getEventUnitId() != null && e.getEventUnitId().contains(inUnitId);
        return FluentIterable.from(_moveStory.getEvents()).firstMatch(predicate).orNull();
    }

}
