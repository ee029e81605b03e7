package com.talbero.control.timelines.model.chekind;

import com.google.common.collect.Iterables;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Simple CHE kind manager based strict naming rules.
 * <p>
 * A QC whose events carry the portal crane subtype is treated as a main crane, and those events get the portal kind.
 */
public class NameBasedCheKindManager extends AbstractTimelineComponent implements ICheKindManager {

  public static final TypedKey<String> ASC_PATTERN = TypedKey.stringKey("ASC_PATTERN");
  public static final TypedKey<String> AGV_PATTERN = TypedKey.stringKey("AGV_PATTERN");
  public static final TypedKey<String> QC_SINGLE_TROLLEY_PATTERN = TypedKey.stringKey("QC_SINGLE_TROLLEY_PATTERN");
  public static final TypedKey<String> QC_DOUBLE_TROLLEY_PATTERN = TypedKey.stringKey("QC_DOUBLE_TROLLEY_PATTERN");
  public static final TypedKey<String> STRADDLE_PATTERN = TypedKey.stringKey("STRADDLE_PATTERN");
  public static final TypedKey<String> RAIL_CRANE_PATTERN = TypedKey.stringKey("RAIL_CRANE_PATTERN");

  /**
   * Event subtype that marks an event of a portal crane.
   */
  private static final Long PORTAL_CRANE_SUB_TYPE = 2L;
  /**
   * After init a QC_MAIN name is also listed under QC_PORTAL, so one name can sit under two kinds.
   */
  final SetMultimap<CheKind, String> _cheKindMultimap = MultimapBuilder.enumKeys(CheKind.class).hashSetValues().build();
  /**
   * Holds every named CHE, including those resolved to UNKNOWN.
   */
  final Set<String> _cheNames = new HashSet<>();
  /**
   * EnumMap iterates in CheKind declaration order, so findCheKind tries AGV, ASC, QC_SINGLE,
   * QC_MAIN, STRAD, RAIL_CRANE, and the first full match wins.
   */
  final Map<CheKind, Pattern> _patterns = new EnumMap<>(CheKind.class);

  @Override
  protected void init() {
    createPatterns();

    // keep only events with a CHE name
    Iterable<IEvent> events = Iterables.filter(_controller.getEvents(), Timelines.predEventHasCheName());

    Map<String, CheKind> map = new HashMap<>();
    for (IEvent e : events) {
      String cheName = e.getEventChe();
      // Each name is matched against the patterns once; later events of that name reuse the cached
      // kind, including a QC_MAIN upgrade.
      CheKind k = map.computeIfAbsent(cheName, this::findCheKind);

      // portal crane events of a QC
      if (k.isQc() && isPortalCraneEvent(e)) {

        // change QC_SINGLE to QC_MAIN if necessary
        if (k == CheKind.QC_SINGLE) {
          // A crane can be upgraded after some of its events were seen, which is why plain events
          // get their kind in the second pass below.
          map.put(cheName, CheKind.QC_MAIN);
        }

        // the event itself belongs to the portal
        e.setCheKind(CheKind.QC_PORTAL);
      }
    }

    // Inverted only after the loop, so each name is filed under its final kind.
    Multimaps.invertFrom(Multimaps.forMap(map), _cheKindMultimap);
    _cheNames.addAll(map.keySet());

    // ensure there is always a portal if there is a main
    _cheKindMultimap.putAll(
        CheKind.QC_PORTAL,
        _cheKindMultimap.get(CheKind.QC_MAIN)
    );

    // if CHE kind is still not set, resolve it.
    for (IEvent e : events) {
      // Events already marked QC_PORTAL, or carrying a kind from before, are left as they are.
      if (e.getCheKind() == null) {
        e.setCheKind(map.get(e.getEventChe()));
      }
    }

  }

  protected boolean isPortalCraneEvent(IEvent inEvent) {
    // A null subtype never matches.
    return PORTAL_CRANE_SUB_TYPE.equals(inEvent.getEceventSubType());
  }

  /**
   * There is no pattern for QC_PORTAL or UNKNOWN; those kinds come only from the portal subtype or
   * the fallback.
   */
  protected void createPatterns() {
    _patterns.put(CheKind.ASC, Pattern.compile(findResource(ASC_PATTERN)));
    _patterns.put(CheKind.AGV, Pattern.compile(findResource(AGV_PATTERN)));
    _patterns.put(CheKind.QC_SINGLE, Pattern.compile(findResource(QC_SINGLE_TROLLEY_PATTERN)));
    _patterns.put(CheKind.QC_MAIN, Pattern.compile(findResource(QC_DOUBLE_TROLLEY_PATTERN)));
    _patterns.put(CheKind.STRAD, Pattern.compile(findResource(STRADDLE_PATTERN)));
    _patterns.put(CheKind.RAIL_CRANE, Pattern.compile(findResource(RAIL_CRANE_PATTERN)));
  }

  /**
   * The whole name must match; a partial match is not enough.
   */
  protected CheKind findCheKind(String inChe) {
    for (Map.Entry<CheKind, Pattern> e : _patterns.entrySet()) {
      if (e.getValue().matcher(inChe).matches()) return e.getKey();
    }
    return CheKind.UNKNOWN;
  }

  @Override
  public Set<String> getCheNames(CheKind inCheKind) {
    // Kinds with no names give an empty set.
    return Collections.unmodifiableSet(_cheKindMultimap.get(inCheKind));
  }

  @Override
  public Set<String> getCheNames() {
    return Collections.unmodifiableSet(_cheNames);
  }

}
