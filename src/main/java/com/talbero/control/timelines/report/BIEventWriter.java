package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.framework.util.typedkey.TypedKey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Writes a summary of all related events and their timestamps to a delimited file in the output directory.
 *
 */
public class BIEventWriter extends AbstractTimelineComponent {

  /**
   * Typed key for filename used by writer.
   */
  public static final TypedKey<String> FILENAME = TypedKey.stringKey(BIEventWriter.class.getName() + "FILENAME");
  /**
   * Declared beside FILENAME and looked up nowhere in this class; getFileName reads only FILENAME.
   */
  public static final TypedKey<String> FILENAME2 = TypedKey.stringKey(BIEventWriter.class.getName() + "FILENAME2");

  /**
   * Column separator shared by the header and every row. Any value containing it would shift the
   * columns after it, which is why getMessage strips it.
   */
  static final char DELIMITER = '|';

  /**
   * Pattern for detecting delimiter
   */
  static final CharMatcher DELIMITER_MATCHER = CharMatcher.is(DELIMITER);

  private static final Logger LOGGER = Logger.getLogger(BIEventWriter.class);

  /**
   * One instance is shared by every row this writer produces. SimpleDateFormat keeps mutable
   * state, so a single writer must not format from several threads at once.
   */
  private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Maps each event to the complete story it belongs to.
   */
  private final Map<IEvent, IMoveStory> _eventToStoryMap = new HashMap<>();

  /**
   * Scratch list reused for each event instead of allocating a new one. appendEvent clears it
   * before use, so it is not reentrant.
   */
  private final List<String> _units = new ArrayList<>();

  @Override
  protected void init() {
    // Must run before the body is written, because appendEvent reads _eventToStoryMap to fill the
    // story columns.
    populateEventToStoryMap();
    File outputDir = _controller.getOutputDir();
    File targetFile = new File(outputDir, getFileName());
    LOGGER.debug("writing file " + targetFile);

    try (FileWriter fileWriter = new FileWriter(targetFile)) {
      try (PrintWriter pw = new PrintWriter(fileWriter)) {
        appendHeader(pw);
        pw.println();
        writeBody(pw);
        // PrintWriter swallows IOExceptions, and checkError flushes and reports them. It has to be
        // called before the writer closes, or a failed write would go unnoticed.
        if (pw.checkError()) {
          throw new IOException("print writer encounters unknown error");
        }
      }
    } catch (IOException ioe) {
      // init declares no checked exception, so write failures are rethrown unchecked.
      throw new UncheckedIOException(ioe);
    }
  }

  /**
   * Returns {@link #FILENAME} or default if not found.
   */
  protected String getFileName() {
    // Falls back to events.txt when no FILENAME resource is set.
    return findResource(FILENAME, "events.txt");
  }

  /**
   * Writes body of rows to {@link #FILENAME}
   */
  protected void writeBody(PrintWriter inPw) {
    // ArrayListMultimap accepts a null key, so every event without a CHE lands in one null group.
    // Events keep their iteration order within each CHE.
    final ListMultimap<String, IEvent> eventsByChe = ArrayListMultimap.create(128, 256);
    for (IEvent event : _controller.getEvents()) {
      eventsByChe.put(event.getEventChe(), event);
    }

    for (Map.Entry<String, Collection<IEvent>> entry : eventsByChe.asMap().entrySet()) {
      String cheName = entry.getKey();
      if (cheName != null) {
        // asMap never exposes an empty collection, so writeEventsWithNext always gets at least one
        // event.
        writeEventsWithNext(inPw, entry.getValue());
      } else {
        // justification: event in group of order and does not have a che attached
        writeEvents(inPw, entry.getValue());
      }
    }
  }

  /**
   * Pairs each event with the following event of the same CHE, so each row's end time is when the
   * CHE's next event starts. The last event has no successor and gets empty end_time and duration.
   * The input must not be empty, or the first next() throws.
   */
  protected void writeEventsWithNext(PrintWriter inPw, Collection<IEvent> inEvents) {
    Iterator<IEvent> it = inEvents.iterator();
    IEvent current = it.next();
    while (it.hasNext()) {
      IEvent next = it.next();
      appendEvent(inPw, current, next);
      current = next;
    }
    // Runs after the loop, so the final event is always written even when the collection holds a
    // single event.
    appendEvent(inPw, current, null);
  }

  /**
   * Write out all events without determining the timestamp for the next event associated with the same resource.
   *
   * @see #writeEventsWithNext(PrintWriter, Collection)
   */
  protected void writeEvents(PrintWriter inPw, Collection<IEvent> inEvents) {
    for (IEvent event : inEvents) {
      appendEvent(inPw, event, null);
    }
  }

  /**
   * Appends header columns to print writer.
   */
  protected void appendHeader(PrintWriter inPw) {
    // move events related
    inPw.append("gkey").append(DELIMITER);
    // Header has 35 columns and 34 delimiters, with none after the last column. appendEvent must
    // write the same count for every row, in this order.
    inPw.append("yard").append(DELIMITER);
    inPw.append("timestamp").append(DELIMITER);
    inPw.append("type").append(DELIMITER);
    inPw.append("subtype").append(DELIMITER);
    inPw.append("che_id").append(DELIMITER);
    inPw.append("che_name").append(DELIMITER);
    inPw.append("operator_name").append(DELIMITER);
    inPw.append("type_description").append(DELIMITER);
    inPw.append("unit_id_name").append(DELIMITER);
    inPw.append("pow_name").append(DELIMITER);
    inPw.append("pool_name").append(DELIMITER);
    inPw.append("work_queue").append(DELIMITER);
    inPw.append("move_kind").append(DELIMITER);
    inPw.append("wa_move_purpose").append(DELIMITER);
    inPw.append("travel_distance").append(DELIMITER);
    inPw.append("start_distance").append(DELIMITER);
    // work assignment related
    inPw.append("wa_gkey").append(DELIMITER);
    inPw.append("unit_reference").append(DELIMITER);
    inPw.append("tran_id").append(DELIMITER);
    inPw.append("che_ops_mode").append(DELIMITER);
    inPw.append("loc_type").append(DELIMITER);
    inPw.append("loc_id").append(DELIMITER);
    inPw.append("loc_slot").append(DELIMITER);
    inPw.append("ops_pos_id").append(DELIMITER);
    inPw.append("last_est_move_time").append(DELIMITER);
    inPw.append("message").append(DELIMITER);
    inPw.append("xps_che_kind").append(DELIMITER);
    inPw.append("event_source").append(DELIMITER);
    inPw.append("qc_type").append(DELIMITER);
    // story details
    inPw.append("end_time").append(DELIMITER);
    inPw.append("duration").append(DELIMITER);
    inPw.append("story_hash").append(DELIMITER);
    inPw.append("story_name").append(DELIMITER);
    inPw.append("story_complete");
  }

  /**
   * For each unit in {@link IEvent#getEventUnitId()} a new row is created.
   *
   * @param inEvent Represents the current event being output to file.
   * @param inNext  Represents the next event associated with current event's resource. Can be null when no such
   *                event exits.
   */
  protected void appendEvent(PrintWriter inPw, IEvent inEvent, IEvent inNext) {
    // A null unit id gives exactly one row. Otherwise there is one row per parsed unit id, each
    // repeating the event's other columns.
    String eventUnitId = inEvent.getEventUnitId();
    if (eventUnitId == null) {
      appendEvent(inPw, null, inEvent, inNext);
    } else {
      // avoid allocating memory just so we can loop in order to print
      _units.clear();
      Timelines.parseUnitIds(inEvent.getEventUnitId(), _units);
      for (String unitId : _units) {
        appendEvent(inPw, unitId, inEvent, inNext);
      }
    }
  }

  /**
   * Takes most data relevant to the event and appends to print writer. Unit ID is provided separately because for
   * delimited events we wish to output individual rows.
   *
   * @param inPw     Writer to file.
   * @param inUnitId Represents unit ID. It can be null to indicate the roww does not have a unit.
   * @param inEvent  Represents the current event being output to file.
   * @param inNext   Represents the next event associated with current event's resource. Can be null when no such
   *                 event exits.
   */
  protected void appendEvent(PrintWriter inPw, String inUnitId, IEvent inEvent, IEvent inNext) {
    inPw.append(asString(inEvent.getEventGkey())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventYardGkey())).append(DELIMITER);
    // The event timestamp must be non-null; SimpleDateFormat.format rejects null.
    inPw.append(_dateFormat.format(inEvent.getEventTimestamp())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventType())).append(DELIMITER);
    inPw.append(asString(inEvent.getEceventSubType())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventCheId())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventChe())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventOperatorName())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventCode())).append(DELIMITER);
    inPw.append(asString(inUnitId)).append(DELIMITER);
    inPw.append(asString(inEvent.getEventPow())).append(DELIMITER);
    inPw.append(asString(inEvent.getChePoolName())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventWorkQueue())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventMoveKind())).append(DELIMITER);
    inPw.append(asString(getWaMovePurpose(inEvent))).append(DELIMITER);
    inPw.append(asString(inEvent.getTravelDistance())).append(DELIMITER);
    inPw.append(asString(inEvent.getStartDistance())).append(DELIMITER);
    // --- work assignment related
    inPw.append(asString(inEvent.getEventWaGkey())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventUnitReference())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventTransactionId())).append(DELIMITER);
    inPw.append(asString(getCheOpsMode(inEvent))).append(DELIMITER);
    inPw.append(asString(getLocType(inEvent))).append(DELIMITER);
    inPw.append(asString(inEvent.getEventLocId())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventLocSlot())).append(DELIMITER);
    inPw.append(asString(inEvent.getEventOperationalPosId())).append(DELIMITER);
    inPw.append(asString(getLastEstimatedMoveTime(inEvent))).append(DELIMITER);
    inPw.append(asString(getMessage(inEvent))).append(DELIMITER);
    inPw.append(asString(getXpsCheKind(inEvent))).append(DELIMITER);// TODO this may need to be grabbed from hibernate rather than derived
    inPw.append(asString(getEventSource(inEvent))).append(DELIMITER);
    inPw.append(asString(getQcType(inEvent))).append(DELIMITER);

    // Both branches emit exactly two delimiters so later columns stay aligned.
    if (inNext == null) {
      inPw.append(DELIMITER); // end time not known
      inPw.append(DELIMITER); // duration
    } else {
      inPw.append(_dateFormat.format(inNext.getEventTimestamp())).append(DELIMITER);
      // Duration in milliseconds. For example, 10:00:00.000 followed by 10:00:02.500 gives 2500.
      // It is negative if the next event is earlier.
      inPw.print(inNext.getEventTimestamp().getTime() - inEvent.getEventTimestamp().getTime());
      inPw.append(DELIMITER);
    }
    IMoveStory relatedStory = _eventToStoryMap.get(inEvent);
    // With no story, the last column is left empty but the two delimiters are still written,
    // keeping 34 per row.
    if (relatedStory == null) {
      inPw.append(DELIMITER); // story hash
      inPw.append(DELIMITER); // story label
    } else {
      inPw.append(asString(relatedStory.getStoryHashCode())).append(DELIMITER);
      // TODO - add DSS story name
      inPw.append(asString(relatedStory.getLabel())).append(DELIMITER);
      // Only complete stories are ever mapped, so this column is either Yes or empty.
      inPw.append(asString(relatedStory.isComplete()));
    }
    inPw.println();
  }

  /**
   * Extract QC type for QC che kinds: {@link CheKind#QC_SINGLE} is single trolley, any other QC kind double trolley.
   */
  protected String getQcType(IEvent inEvent) {
    CheKind kind = inEvent.getCheKind();
    // Non-QC or unknown kinds give an empty qc_type column.
    if (kind == null || !kind.isQc()) {
      return null;
    }
    return kind == CheKind.QC_SINGLE ? "SingleTrolley" : "DoubleTrolley";
  }

  protected String getXpsCheKind(IEvent inEvent) {
    CheKind cheKind = inEvent.getCheKind();
    // Events without a CHE kind report UNKN rather than an empty column.
    CheKindEnum xpsKind = cheKind == null ? CheKindEnum.UNKN : cheKind.asXpsCheKind();
    return xpsKind.getName();
  }

  protected String getEventSource(IEvent inEvent) {
    // Only the SERV event code is labelled a service event; every other code, including null, is
    // EcEvent.
    return "SERV".equals(inEvent.getEventCode()) ? "SrvEvent" : "EcEvent";
  }

  protected String getMessage(IEvent inEvent) {
    Note note = inEvent.getNote();
    if (note != null) {
      // justification: column will be unreadable
      String message = note.getMessage();
      // Delimiters are removed before truncating, so the result is at most 255 characters after
      // removal.
      message = DELIMITER_MATCHER.removeFrom(message);
      return trimStringToMaxSize(message);
    }
    return null;
  }

  /**
   * Truncate string so it does not exceed {@code 255} characters.
   */
  protected String trimStringToMaxSize(String inString) {
    final int maxSize = 255;
    if (inString == null) {
      return null;
    }
    return inString.length() > maxSize ? inString.substring(0, maxSize) : inString;
  }

  protected String getLocType(IEvent inEvent) {
    LocTypeEnum locType = inEvent.getEventLocType();
    return locType == null ? null : locType.getName();
  }

  protected String getLastEstimatedMoveTime(IEvent inEvent) {
    final Date date = inEvent.getEventWiEmt();
    return date == null ? null : _dateFormat.format(date);
  }

  /**
   * If {@link IEvent#isEventTwinMove()} returns true then will be {@code Twin} otherwise:
   * <ul>
   * <li>for QC pick/drop events ({@code QCPL}, {@code QCFL}): {@link IEvent#getEventIsTandemMove()} is true then will
   * be {@code Tandem}, else {@code Single}</li>
   * <li>for other events: {@link IEvent#hasCheName()} returns true then mode is {@code Single}, else {@code null}</li>
   * </ul>
   *
   * @return {@code Twin}, {@code Tandem}, {@code Single} or {@code null}
   */
  protected static String getCheOpsMode(IEvent inEvent) {
    // For QC pick and drop events, Twin takes precedence over Tandem. Other events are never
    // reported as Tandem.
    if ("QCPL".equals(inEvent.getEventCode()) ||
        "QCFL".equals(inEvent.getEventCode()))
    {
      if (inEvent.isEventTwinMove()) {
        return "Twin";
      }
      return inEvent.getEventIsTandemMove() ? "Tandem" : "Single";
    } else if (inEvent.isEventTwinMove()) {
      return "Twin";
    } else if (inEvent.hasCheName()) {
      return "Single";
    } else {
      return null;
    }
  }

  protected String getWaMovePurpose(IEvent inEvent) {
    WaMovePurposeEnum waMovePurpose = inEvent.getWaMovePurpose();
    return waMovePurpose == null ? null : waMovePurpose.getName();
  }

  /**
   * @param inObject Any value; booleans are written as {@code Yes} or {@code No}.
   * @return Returns empty string if source is {@code null}.
   */
  protected static String asString(Object inObject) {
    // Booleans are written as Yes and No, and null as the empty string, so no row ever contains
    // the text "null" from a null value.
    if (inObject instanceof Boolean) {
      return Boolean.TRUE.equals(inObject) ? "Yes" : "No";
    }

    return inObject == null ? "" : inObject.toString();
  }

  protected void populateEventToStoryMap() {
    LOGGER.debug("creating event to story map...");
    StoryManager storyManager = findResource(TypedKey.forClass(StoryManager.class));
    // Only complete stories are mapped. Events of incomplete stories get empty story columns.
    storyManager
        .getAllStories()
        .stream()
        .filter(IMoveStory::isComplete)
        .forEach(this::processStory);
  }

  /**
   * Updates {@link #_eventToStoryMap} for the input story if conditions are met with the assumption that all stories
   * have {@link IMoveStory#isComplete()} as true.
   */
  protected void processStory(IMoveStory inStory) {
    Set<String> units = inStory.getUnitIds();
    // justification: events can have more than a single unit id e.g. qc tandem and twin events
    for (IEvent event : inStory.getEvents()) {
      String eventUnit = event.getEventUnitId();
      // Uses substring matching because an event's unit id can list several units. For example,
      // story unit ABCU1 matches event unit ABCU1,XYZU2.
      if (eventUnit != null && units.stream().anyMatch(eventUnit::contains)) {
        // If an event belongs to several stories, the last one processed wins and a warning is
        // logged.
        IMoveStory previous = this._eventToStoryMap.put(event, inStory);
        if (previous != null) {
          LOGGER.warn(String.format("event %s maps to more than one story {%s, %s}", event, previous, inStory));
        }
      }
    }
  }
}
