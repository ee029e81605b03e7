/*
 * Builds transfer point data from events that carry a CHE name and a location, keeping only those
 * whose kind is already set to ASC, so event kinds must be assigned before init runs. Each event's
 * location slot is tested against the WSTP, LSTP and CLTP patterns in that order, and a match is
 * stored under the event's CHE name. A slot is also marked as a rack when a matching event's
 * operational position fits the rack pattern. The two getTpNames methods then read this stored
 * state and filter it by type and, optionally, by rack membership.
 */
package com.talbero.control.timelines.model.transferzone;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Uses naming conventions to build out transfer point structures after event data is in place.
 * The racks are determined by the operational position of the events at a transfer point.
 */
public class NameBasedTransferZoneManager extends AbstractTimelineComponent implements ITransferZoneManager {

  public static final TypedKey<String> WSTP_PATTERN = TypedKey.stringKey("WSTP_PATTERN");
  public static final TypedKey<String> CLTP_PATTERN = TypedKey.stringKey("CLTP_PATTERN");
  public static final TypedKey<String> LSTP_PATTERN = TypedKey.stringKey("LSTP_PATTERN");
  public static final TypedKey<String> RACK_PATTERN = TypedKey.stringKey("RACK_PATTERN");

  protected Pattern _wstpPattern;
  protected Pattern _lstpPattern;
  protected Pattern _cltpPattern;
  protected Pattern _rackPattern;
  /**
   * Keys are ASC names; TreeMultimap keeps both keys and values in natural order, so each ASC's
   * points are ordered by name.
   */
  protected Multimap<String, TransferPoint> _ascBlockTps;
  /**
   * Slot names seen at least once with an operational position matching the rack pattern; once
   * added, a slot stays a rack whatever later events show.
   */
  protected Set<String> _racks;

  /**
   * A utility POJO for collecting ASC block TPs and rack locations en route.
   */
  static class TransferPoint implements Comparable {

    final String _name;
    final AscTransferPointType _type;

    TransferPoint(String inName, AscTransferPointType inType) {
      _name = inName;
      _type = inType;
    }

    String getName() {
      return _name;
    }

    AscTransferPointType getType() {
      return _type;
    }

    @Override
    public boolean equals(Object inO) {
      if (this == inO) return true;
      if (inO == null || getClass() != inO.getClass()) return false;

      TransferPoint that = (TransferPoint) inO;

      return _name != null ? _name.equals(that._name) : that._name == null;
    }

    @Override
    public int hashCode() {
      return _name != null ? _name.hashCode() : 0;
    }

    @Override
    public int compareTo(Object inO) {
      if (inO instanceof TransferPoint) {
        TransferPoint p = (TransferPoint) inO;
        return this.getName().compareTo(p.getName());
      }
      return 0;
    }
  }

  @Override
  protected void init() {
    _wstpPattern = Pattern.compile(findResource(WSTP_PATTERN));
    _lstpPattern = Pattern.compile(findResource(LSTP_PATTERN));
    _cltpPattern = Pattern.compile(findResource(CLTP_PATTERN));
    _rackPattern = Pattern.compile(findResource(RACK_PATTERN));

    Iterable<IEvent> events = Iterables.filter(
        _controller.getEvents(),
        Predicates.and(
            Timelines.predEventHasCheName(),
            Timelines.predEventHasLocation()
        )
    );

    // sorted multimap by a given affinity to a che
    _ascBlockTps = TreeMultimap.create();
    _racks = new HashSet<>();

    // A slot that matches none of the three patterns is not recorded at all; a slot matching
    // several gets the type of the first one tried.
    StreamSupport.stream(events.spliterator(), false)
        .filter(e -> CheKind.ASC.equals(e.getCheKind()))
        .forEach(e -> {
          // the first matching TP type wins
          if (!matchAndAdd(e, _wstpPattern, AscTransferPointType.WSTP)
              && !matchAndAdd(e, _lstpPattern, AscTransferPointType.LSTP)) {
            matchAndAdd(e, _cltpPattern, AscTransferPointType.CLTP);
          }
        });
  }

  /**
   * Match, add TP.
   * @return true if a TP match was detected
   */
  private boolean matchAndAdd(IEvent inEvent, Pattern inTzTypePattern, AscTransferPointType inType) {
    if (inTzTypePattern.matcher(inEvent.getEventLocSlot()).matches()) {
      _ascBlockTps.put(
          inEvent.getEventChe(),
          new TransferPoint(inEvent.getEventLocSlot(), inType)
      );

      // A slot already known as a rack needs no second rack test, so this returns early while
      // still reporting the match.
      if (_racks.contains(inEvent.getEventLocSlot())) return true;
      // add to racks set if the operational position is a rack
      if (inEvent.getEventOperationalPosId() != null && _rackPattern.matcher(inEvent.getEventOperationalPosId()).matches()) {
        _racks.add(inEvent.getEventLocSlot());
      }
      return true;
    }
    return false;

  }

  @Override
  public Collection<String> getTpNames(String inAscName, AscTransferPointType inTransferPointType, boolean inRacksOnly) {
    // An ASC with no recorded points yields an empty collection rather than null; the
    // LinkedHashSet keeps the name order of the sorted values.
    return _ascBlockTps.get(inAscName)
        .stream()
        .filter(tp -> inTransferPointType.equals(tp.getType()))
        .filter(tp -> inRacksOnly ? _racks.contains(tp.getName()):true)
        .map(TransferPoint::getName)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Collection<String> getTpNames(AscTransferPointType inTransferPointType, boolean inRacksOnly) {
    // Values come in ASC-key order and then by name, and the LinkedHashSet drops names shared by
    // two ASCs: ASC1 {A, B} and ASC2 {A} give [A, B].
    return _ascBlockTps.values()
        .stream()
        .filter(tp -> inTransferPointType.equals(tp.getType()))
        .filter(tp -> inRacksOnly ? _racks.contains(tp.getName()):true)
        .map(TransferPoint::getName)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

}
