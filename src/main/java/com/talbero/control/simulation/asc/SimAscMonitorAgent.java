/*
 * Collects per-block ASC statistics while a simulation runs and exposes them as reportable metrics
 * and named attributes. createStatistics must run first: it builds the statistics panel and
 * fifteen counters for each block found in the world model's move-list snapshot. The event
 * handlers then look up the ASC, work instruction, unit and block objects in world model maps
 * under fixed keys, and add durations, distances or move counts to the matching counter through
 * updateMetrics. Separately, rehandle violations and a second-by-second bay trajectory per ASC
 * type are derived, and the number of spans where waterside and landside trajectories share a bay
 * is stored in the attribute map.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SimEventRecord;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimAscMonitorAgent extends AbstractSimulationAgent implements IReportable
{
  /**
   * Constructor.
   * 
   * @param inId             Agent ID
   * @param inShowStatPanel   display the statistics panel.
   */
  public SimAscMonitorAgent(String inId, boolean inShowStatPanel)
  {
    super(inId);
    
    // The panel is always created later by createStatistics; this flag only decides whether it is
    // made visible and repainted.
    _showStatPanel = inShowStatPanel;
    _attributes = new ConcurrentHashMap<>();
    // A value of -1 marks that no trajectory has been recorded yet for that ASC type, which
    // updateTrajectoryAndASCCrossings uses to ignore early dispatch events and to keep the
    // collision scan from running.
    _lastTrajectoryTimeForWSASC = -1;
    _lastTrajectoryTimeForLSASC = -1;
    _trajectoryArrayForLSASC = new int[86400];
    _trajectoryArrayForWSASC = new int[86400];

  }

  /**
   * Return the metrics output as text.
   *
   * @return the metrics output as text.
   */
  @Override
  public String report()
  {
    // Each metric is appended with its own toString on a separate line, in the key order of the
    // TreeMap, followed by one extra blank line.
    StringBuilder sb = new StringBuilder("\nBlock,Metric,Value\n");

    for (ISimulationMetrics metrics : _metrics.values())
    {
      sb.append(metrics).append("\n");
    }

    sb.append("\n");
    return sb.toString();
  }

  /**
   * Return the metrics as a collection.
   *
   * @return the metrics as a collection.
   */
  @Override
  public Collection<ISimulationMetrics> getMetrics()
  {
    // The wrapper is a read-only view, so counters added or incremented later are visible through
    // it, but callers cannot add or remove metrics.
    return Collections.unmodifiableCollection(_metrics.values());
  }

  /**
   * Return the detail metrics as a collection.
   *
   * @return the detail metrics as a collection.
   */
  @Override
  public Collection<ISimulationMetrics> getDetailMetrics()
  {
    // No detail metrics are kept by this agent; callers receive null rather than an empty
    // collection.
    return null;
  }

  /**
   * Get the attribute value.
   *
   * @param inKey  attribute key
   * @return attribute value
   */
  public Object getAttribute(String inKey)
  {
    // Keys put by this class are "CurrentSimulationTime", "RehandleViolations" and
    // "NumberOfCollisions"; any other key returns whatever a caller stored, or null.
    return _attributes.get(inKey);
  }

  /**
   * Set the attribute value.
   *
   * @param inKey    attribute key
   * @param inValue  attribute value
   */
  public void setAttribute(String inKey, Object inValue)
  {
    _attributes.put(inKey, inValue);
  }

  /**
   * Creates statistics.
   *
   * @param inEvent       - event that causes the hander to be invoked
   * @param inWorldModel  - reference to world model
   */
  public void createStatistics(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel)
  {
    // The panel is built even when it stays hidden, because updateTravelDistances and
    // updateCompletedMoveCounts write the current time into it unconditionally and would fail if
    // this method had not run first.
    _statPanel = new SimStatPanel();
    if (_showStatPanel)
    {
      _statPanel.setVisible(true);
    }

    // Create statistics for every ASC Block:
    //   Block, Metric, Value
    //   X123,  Housekeeping, 5
    _attributes.put("CurrentSimulationTime", inEvent.getEventTime());
    // The move-list entry must be a Map holding "snapshotMap"; the raw casts throw if the world
    // model stores something else there.
    Map modelData = (Map)inWorldModel.get("MoveListModelAgent");
    Map<Serializable, IAscModel> modelMap = (Map<Serializable, IAscModel>)modelData.get("snapshotMap");

    for (IAscModel model : modelMap.values())
    {
      Serializable blockGkey = model.getBlockName();

      // Fifteen counters are created per block, each under a fresh key, so a block appearing twice
      // in the snapshot map would get two sets, and updateMetrics would only ever update the first
      // one found.
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.VESSEL_LOAD, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.VESSEL_DISCHARGE, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.YARD_MOVE, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.RECEIVAL, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.DELIVERY, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.REHANDLE, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.HOUSEKEEPING, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.UNLADEN_DRIVE_TIME, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.UNLADEN_DRIVE_DISTANCE, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.LADEN_DRIVE_TIME, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.LADEN_DRIVE_DISTANCE, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.TRANSFER_IN, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.TRANSFER_OUT, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.IDLE_TIME, blockGkey);
      createMetrics(SimulationTestUtils.getNextGkey(),SimulationMetricType.TZ_WAIT_TIME,blockGkey);
    }
  }

  private void createMetrics(Serializable inGkey,ISimulationMetricType inMetricType, Serializable inBlockGkey)
  {
    // Every metric stored here is a SimulationAscMetrics, which is what lets updateMetrics cast
    // each entry to read its block key.
    _metrics.put(inGkey, new SimulationAscMetrics(inGkey,inMetricType, inBlockGkey));
  }

  /**
   * Return a map of event records that correspond to the WI on the other end of the key.
   *
   * @return map of event records
   */
  private Map<Serializable, SimEventRecord> filterByWi(Object inEventDataRaw, @NotNull Serializable inKey)
  {
    // Only records whose work-instruction key equals inKey are copied, and the TreeMap returns
    // them in the natural order of their record keys, not in insertion order.
    Map<Serializable, SimEventRecord> outMap = new TreeMap<Serializable, SimEventRecord>();
    Map<Serializable, SimEventRecord> eventMap = (Map<Serializable, SimEventRecord>)inEventDataRaw;

    for (Map.Entry<Serializable, SimEventRecord> event : eventMap.entrySet())
    {
      if (inKey.equals(event.getValue().getWiGkey()))
      {
        outMap.put(event.getKey(), event.getValue());
      }
    }

    return outMap;
  }

  // When unladen travel completes, check if we have to do a rehandle
  public void updateUnplannedRehandle(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel)
  {
    // Only completed unladen travel is checked; every other event type leaves the violation count
    // untouched.
    if (SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name().equals(inEvent.getEventType()))
    {
      Object                ascsDataRaw = inWorldModel.get("ASCsModelAgent");
      Object                wiDataRaw = inWorldModel.get("WIsModelAgent");
      Object                eventDataRaw = inWorldModel.get("EventRecordModelAgent");
      Object                unitsDataRaw = inWorldModel.get("InventoryModelAgent");
      Object                blocksDataRaw = inWorldModel.get("BlocksModelAgent");

      // If any of the five world model entries is missing or not a Map, the handler quietly does
      // nothing.
      if (!(  (wiDataRaw instanceof Map)
            && (ascsDataRaw instanceof Map)
            && (eventDataRaw instanceof Map)
            && (unitsDataRaw instanceof Map)
            && (blocksDataRaw instanceof Map))) {
        return;
      }

      Object objASC = ((Map)ascsDataRaw).get(inEvent.getAttribute("ASCGkey"));

      if (!(objASC instanceof SimAsc))
        return;

      SimAsc simAsc = (SimAsc)objASC;

      // An idle ASC has no current dispatch to inspect, so no violation is counted.
      if (!simAsc.getIsWorking())
        return;

      Serializable wiId = simAsc.getDispatchWorkInstruction();
      Object objWI = ((Map)wiDataRaw).get(wiId);

      if (!(objWI instanceof SimWorkInstruction))
        return;

      SimWorkInstruction simWI = (SimWorkInstruction)objWI;

      Serializable unitId = simWI.getUnitId();
      Object objContainer = ((Map) unitsDataRaw).get(unitId);
      if (! (objContainer instanceof SimUnit))
        return;

      SimUnit simUnit = (SimUnit) objContainer;
      IAscWaypoint simPosition = simUnit.getPosition();

      if (!(simPosition instanceof SimASCBlockPosition))
        return;

      // The block key comes from the unit's position, not from the ASC move, so the count reflects
      // where the unit currently sits.
      Serializable simBlockId = ((SimASCBlockPosition) simPosition).getBlockId();
      Object objBlock = ((Map) blocksDataRaw).get(simBlockId);
      if (! (objBlock instanceof SimAscBlock))
        return;

      SimAscBlock ascBlock = (SimAscBlock) objBlock;
      int bayId = ((SimASCBlockPosition) simPosition).getBay();
      int cellId = ((SimASCBlockPosition) simPosition).getCell();
      int tierId = ((SimASCBlockPosition) simPosition).getTier();

      // check for violations
      long newRehandleViolations = 0;

      // make sure that the given ASC block has those containers stacked from bottom to top
      for (int i = tierId + 1; i <= ascBlock.getStackBlock().getNbrTiers(); i++)
      {
        if (!SimParams.NOT_OCCUPIED.equals(ascBlock.getOccupantAt(bayId, cellId, i))) {
          newRehandleViolations += 1;
        }
      }

      // The attribute must already hold a Long, put there through setAttribute, because the cast
      // unboxes it before adding the new count.
      long rehandleViolations = (Long)_attributes.get("RehandleViolations");
      rehandleViolations += newRehandleViolations;
      _attributes.put("RehandleViolations", rehandleViolations);
    }
  }

  /**
   * Updates travel distances, based on travel time.
   *
   * @param inEvent       - event that causes the hander to be invoked
   * @param inWorldModel  - reference to world model
   */
  public void updateTravelDistances(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel)
  {
    // Only interested in completed travels and TZ waits.
    if (SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name().equals(inEvent.getEventType()) ||
        SimEventType.ASC_LADEN_TRAVEL_COMPLETE.name().equals(inEvent.getEventType()) ||
        SimEventType.ASC_UNLADEN_TZ_WAIT.name().equals(inEvent.getEventType()) ||
        SimEventType.ASC_LADEN_TZ_WAIT.name().equals(inEvent.getEventType())

      ) {
      // Integer division truncates to whole minutes for the panel, so an event at 125 seconds
      // shows as 2.
      long eventTimeInMinutes = inEvent.getEventTime() / 60;
      String strCurrentTime = String.valueOf(eventTimeInMinutes);
      _statPanel._currentTimeValue.setText(strCurrentTime);
      _attributes.put("CurrentSimulationTime", inEvent.getEventTime());
      // Calculate the various metrics, based on the event.
      calculateMetrics(inEvent, inWorldModel);
      if (_showStatPanel)
      {
        // Force a redraw here.
        _statPanel.repaint();
      }
    }
  }

  /**
   * Calculate the metrics that are based on location.
   *
   * @param inEvent        the event that was received
   * @param inModel        the world model
   */
  private void calculateMetrics(SimulationEvent inEvent, @NotNull ISimulationWorldModel inModel)
  {
    Object                ascsDataRaw = inModel.get("ASCsModelAgent");
    Object                wiDataRaw = inModel.get("WIsModelAgent");

    if (!((wiDataRaw instanceof Map) && (ascsDataRaw instanceof Map)))
        {
          return;
        }

    // The ASC is found by the event's "ASCGkey" attribute and its current work instruction by the
    // ASC's dispatch key; a missing or wrongly typed entry skips all updates.
    Object objASC = ((Map)ascsDataRaw).get(inEvent.getAttribute("ASCGkey"));

    if (!(objASC instanceof SimAsc))
      return;

    SimAsc simAsc = (SimAsc)objASC;
    Serializable wiId = simAsc.getDispatchWorkInstruction();
    Object objWI = ((Map)wiDataRaw).get(wiId);

    if (!(objWI instanceof SimWorkInstruction))
      return;

    SimWorkInstruction simWI = (SimWorkInstruction)objWI;
    IAscMove ascMove = simWI.getAscMove();
    // The event type is turned into a move step name, and that step's duration becomes the time
    // added to whichever time metric applies below.
    String moveStep = resolveOperationType(inEvent.getEventType());
    IAscMoveStep ascMoveStep = ascMove.getMoveStep(moveStep);
    long time = ascMoveStep.getDuration();

    long distance = 0;
    Serializable blockGkey = ascMove.getBlockGkey();
    if( SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name().equals(inEvent.getEventType())) {
      // Unladen travel
      // getLastKnownPosition may give the position where cycle finished
      // simAsc.updatePosition does the updates to the position of ASC
      // getMoveStartPosition gives the last executed task
      // so we need start position and move start position
      distance = (long) SimulationTestUtils.getDistance(simAsc.getMoveStartPosition(),ascMove.getStartWaypoint());
      // Unladen distance runs from where the ASC began this move to the move's start waypoint,
      // truncated to a whole number by the long cast.
      updateMetrics(SimulationMetricType.UNLADEN_DRIVE_DISTANCE,blockGkey,distance );
      updateMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME,blockGkey,time );

    }
    if(SimEventType.ASC_LADEN_TRAVEL_COMPLETE.name().equals(inEvent.getEventType())) {
      // Laden Time
      distance = (long) SimulationTestUtils.getDistance(ascMove.getStartWaypoint(),ascMove.getEndWaypoint());
      updateMetrics(SimulationMetricType.LADEN_DRIVE_DISTANCE,blockGkey,distance );
      updateMetrics(SimulationMetricType.LADEN_DRIVE_TIME,blockGkey,time );
    }

    if( SimEventType.ASC_UNLADEN_TZ_WAIT.name().equals(inEvent.getEventType())
      ||  SimEventType.ASC_LADEN_TZ_WAIT.name().equals(inEvent.getEventType()) ) {
      // Waits in the transfer zone add only time; no distance is recorded for them.
      updateMetrics(SimulationMetricType.TZ_WAIT_TIME,blockGkey,time );
    }

  }

  @Nullable
  private ISimulationMetrics updateMetrics(@NotNull ISimulationMetricType inMetricType, @NotNull Serializable inBlockGkey,
                                           @NotNull long inValue)
  {
    // Linear search over all counters; the first one matching both metric type and block receives
    // the value.
    for (ISimulationMetrics metrics : _metrics.values())
    {
      if (inMetricType.equals(metrics.getType()))
      {
         if (inBlockGkey.equals(((SimulationAscMetrics) metrics).getBlockGkey()))

        {
          metrics.incrementValue(inValue);
          return metrics;
        }
      }
    }

    // Null means no counter exists for that type and block, for example a block that was not in
    // the snapshot when createStatistics ran; the value is then dropped.
    return null;
  }

  /**
   * Resolve the move step name based on current step
   */
  private String resolveOperationType(String inCurrentStep)
  {
    // Event types not listed, and ASC_DISPATCH, both yield an empty step name; fetch completion
    // and laden travel completion both map to "Laden".
    String inOperationType = "";
    if(SimEventType.ASC_DISPATCH.name().equals(inCurrentStep)) {
      inOperationType = "";
    }
    else if (SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name().equals(inCurrentStep)) {
      inOperationType = "Unladen";
    }
    else if (SimEventType.ASC_UNLADEN_TZ_WAIT.name().equals(inCurrentStep)) {
      inOperationType = "TZWait";
    }
    else if (SimEventType.ASC_FETCH_COMPLETE.name().equals(inCurrentStep)) {
      inOperationType = "Laden";
    }
    else if (SimEventType.ASC_LADEN_TRAVEL_COMPLETE.name().equals(inCurrentStep)) {
      inOperationType = "Laden";
    }
    else if (SimEventType.ASC_LADEN_TZ_WAIT.name().equals(inCurrentStep)) {
      inOperationType = "TZWait";
    }
    else if (SimEventType.ASC_PUT_COMPLETE.name().equals(inCurrentStep)) {
      inOperationType = "Idle";
    }
    return inOperationType;
  }

  /* Method used to save the trajectory of the ASCs, so that we know every second where they are */
  /* after calculating this, we have to trawl through all the ASC trajectories to detect collisions. */
  public void updateTrajectoryAndASCCrossings(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel)
  {
    Object        ascsDataRaw = inWorldModel.get("ASCsModelAgent");
    if (!(  (ascsDataRaw instanceof Map)))
    {
      return;
    }

    Object        eventDataRaw = inWorldModel.get("EventRecordModelAgent");
    if (!(  (eventDataRaw instanceof Map)))
    {
      return;
    }

    Object objASC = ((Map)ascsDataRaw).get(inEvent.getAttribute("ASCGkey"));

    if (!(objASC instanceof SimAsc))
      return;

    SimAsc simAsc = (SimAsc)objASC;
    Object blocksDataRaw = inWorldModel.get("BlocksModelAgent");
    if (!(  (blocksDataRaw instanceof Map)))
    {
      return;
    }

    // The work instruction comes from the event's "DispatchWI" attribute, not from the ASC, and
    // its event records give the previous position and time to interpolate from.
    Serializable  wiId = (Serializable)inEvent.getAttribute("DispatchWI");
    IAscWaypoint lastPos = null;
    int     curBay, lastBay;
    curBay=lastBay=0;
    long lastEventTime = -1;

    Map<Serializable, SimEventRecord> timeSortedMap = filterByWi(eventDataRaw, wiId);

    // Keeps the position and time of the last matching record before the first
    // ASC_FIND_NEXT_DISPATCH record, so lastPos stays null and lastEventTime stays -1 when no
    // record matches.
    for (SimEventRecord simEventRecord : timeSortedMap.values()) {
      if (!simEventRecord.getWiGkey().equals(inEvent.getAttribute("DispatchWI"))) {
        continue;
      }
      if (simEventRecord.getEventType().equals(SimEventType.ASC_FIND_NEXT_DISPATCH)) {
        break;
      }
      lastPos = simEventRecord.getChePos();
      lastEventTime = simEventRecord.getEventTime();
    }

    // Before any trajectory has been captured for this ASC type, dispatch events are ignored.
    if ((simAsc.getAscType() == SimASCType.WATERSIDE && _lastTrajectoryTimeForWSASC == -1) ||
      (simAsc.getAscType() == SimASCType.LANDSIDE && _lastTrajectoryTimeForLSASC == -1)) {
      // Until a trajectory exists for this ASC type, dispatch and find-next-dispatch events are
      // skipped; any other event starts the trajectory from second 0.
      if (SimEventType.ASC_DISPATCH.name().equals(inEvent.getEventType()) || SimEventType.ASC_FIND_NEXT_DISPATCH.name().equals(inEvent.getEventType())) {
        return;
      }
      // This is a bit confusing, because there's a lag in the events being processed, so what should be 0, may not be.
      lastEventTime = 0;
    }

    long curTime=inEvent.getEventTime();
    // An interval of zero length would give a zero denominator in the time ratio below, so nothing
    // is recorded.
    if (lastEventTime == curTime) {
      return;
    }

    // A null or other kind of previous position leaves lastBay at 0.
    if (lastPos instanceof SimASCBlockPosition){
      lastBay= ((SimASCBlockPosition)lastPos).getBay();
    }
    else if (lastPos instanceof SimTransferZonePosition){
      Serializable transferZoneId= ((SimTransferZonePosition)lastPos).getTransferZoneId();
      Object  rawTransferZone=((Map)blocksDataRaw).get(transferZoneId);

      if (!(rawTransferZone instanceof  SimTransferZone))
      {
        return;
      }

      SimTransferZone simTransferZone=(SimTransferZone)rawTransferZone;
      Object  rawASCBlock=((Map)blocksDataRaw).get(simTransferZone.getBlockGkey());

      if (!(rawASCBlock instanceof SimAscBlock))
      {
        return;
      }

      int  numberOfASCBays = ((SimAscBlock)rawASCBlock).getStackBlock().getNbrBays();

      // Transfer zones are placed just outside the block's bay range: a ROWHIGH zone counts as bay
      // 0 and any other zone as one past the last bay, so for a 40-bay block that is bay 41.
      if (simTransferZone.getTransferZoneType().equals(TZBlockAssociationEnum.ROWHIGH))
      {
         lastBay = 0;
      }
      else
      {
        lastBay = numberOfASCBays + 1;
      }
    }

    // The current bay is derived the same way from the ASC's last known position, with the same
    // transfer-zone mapping and the same early returns.
    IAscWaypoint curPos = simAsc.getLastKnownPosition();
    if (curPos instanceof SimASCBlockPosition){
      curBay= ((SimASCBlockPosition)curPos).getBay();
    }
    else if (curPos instanceof SimTransferZonePosition){
      Serializable transferZoneId= ((SimTransferZonePosition)curPos).getTransferZoneId();
      Object  rawTransferZone=((Map)blocksDataRaw).get(transferZoneId);

      if (!(rawTransferZone instanceof  SimTransferZone))
      {
        return;
      }

      SimTransferZone simTransferZone=(SimTransferZone)rawTransferZone;
      Object  rawASCBlock=((Map)blocksDataRaw).get(simTransferZone.getBlockGkey());

      if (!(rawASCBlock instanceof SimAscBlock))
      {
        return;
      }

      int  numberOfASCBays = ((SimAscBlock)rawASCBlock).getStackBlock().getNbrBays();

      if (simTransferZone.getTransferZoneType().equals(TZBlockAssociationEnum.ROWHIGH))
      {
        curBay = 0;
      }
      else
      {
        curBay = numberOfASCBays + 1;
      }
    }

    float timeRatio=0;

    int checkTime = 0;

    if (lastEventTime < 0) {
      lastEventTime = 0;
    }

    int proportionalBay;

    // Fills every second from the last event to the current one with a linearly interpolated bay;
    // from second 10 at bay 2 to second 14 at bay 6 the seconds get bays 2, 3, 4, 5 and 6.
    for (int i=(int)lastEventTime; i<=curTime ; i++){
        timeRatio = ((float)(i-lastEventTime)/(curTime-lastEventTime));
        // There is a single array per ASC type, so every waterside ASC writes into the same
        // waterside array and every landside ASC into the landside one.
        if (simAsc.getAscType()==SimASCType.WATERSIDE){
          proportionalBay=lastBay+Math.round((curBay-lastBay)*timeRatio);
          _trajectoryArrayForWSASC[i]=proportionalBay;
        }else{
          proportionalBay=lastBay+Math.round((curBay-lastBay)*timeRatio);
          _trajectoryArrayForLSASC[i]=proportionalBay;
        }
    }


    if (simAsc.getAscType()==SimASCType.WATERSIDE) {
      _lastTrajectoryTimeForWSASC = (int)curTime;
    }else{
      _lastTrajectoryTimeForLSASC = (int)curTime;
    }

    // Seconds are compared only up to the earlier of the two last recorded times, where both
    // arrays hold data; while either is still -1 the scan below does not run and zero collisions
    // are stored.
    if (_lastTrajectoryTimeForLSASC < _lastTrajectoryTimeForWSASC) {
      checkTime = _lastTrajectoryTimeForLSASC;
    } else {
      checkTime = _lastTrajectoryTimeForWSASC;
    }

    boolean collisionStarted = false;

    int numberOfCollisions = 0;
    // Each unbroken run of seconds with equal bays counts once; landside 3,4,4,5 against waterside
    // 3,2,4,4 gives two collisions, at second 0 and at second 2.
    for (int i=0;i<=checkTime; i++){
      if (_trajectoryArrayForLSASC[i]==_trajectoryArrayForWSASC[i]) {
        if (collisionStarted == false) {
          numberOfCollisions ++;
          collisionStarted = true;
        }
      } else {
        collisionStarted = false;
      }
    }
    // The count is recomputed from second 0 on every call and overwrites the previous attribute
    // value rather than adding to it.
    _attributes.put("NumberOfCollisions", numberOfCollisions);
  }

  /* Method used to calculate completed ASC move counts */
  public void updateCompletedMoveCounts(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel)
  {
    // Only interested in completed moves.
    if (SimEventType.ASC_PUT_COMPLETE.name().equals(inEvent.getEventType()))
        {

      Long eventTimeInMinutes = inEvent.getEventTime() / 60;
      String strCurrentTime = String.valueOf(eventTimeInMinutes);
      _statPanel._currentTimeValue.setText(strCurrentTime);
      Object                ascsDataRaw = inWorldModel.get("ASCsModelAgent");
      Object                wiDataRaw = inWorldModel.get("WIsModelAgent");

      if (!((wiDataRaw instanceof Map) && (ascsDataRaw instanceof Map)))
          {
            return;
          }

      Object objASC = ((Map)ascsDataRaw).get(inEvent.getAttribute("ASCGkey"));

      if (!(objASC instanceof SimAsc))
        return;

      SimAsc simAsc = (SimAsc)objASC;
      // Uses the ASC's last move key, not its dispatch key, to find the work instruction the
      // completed put belongs to.
      Serializable wiId = simAsc.getLastMoveGkey();
      Object objWI = ((Map)wiDataRaw).get(wiId);

      if (!(objWI instanceof SimWorkInstruction))
        return;

      SimWorkInstruction simWI = (SimWorkInstruction)objWI;
      IAscMove ascMove = simWI.getAscMove();

      Serializable blockGkey = ascMove.getBlockGkey();

      // The move kind is optional; when it is absent only the purpose-based counters below can
      // change.
      IMoveKind moveKind = (IMoveKind)ascMove.getOptionalProperty("AGVMOVEKIND");

      if(moveKind != null) {
        // Each kind and each purpose adds exactly 1, so a single move can increase both a kind
        // counter and a purpose counter.
        if (moveKind.getNameKey().equals("LOAD")){
          updateMetrics(SimulationMetricType.VESSEL_LOAD,blockGkey,1);
        }
        if (moveKind.getNameKey().equals("DSCH")){
          updateMetrics(SimulationMetricType.VESSEL_DISCHARGE,blockGkey,1);
        }
        if (moveKind.getNameKey().equals("YARD")){
          updateMetrics(SimulationMetricType.YARD_MOVE,blockGkey,1);
        }

      }

      // A move whose purpose is none of housekeeping, transfer in or transfer out adds nothing
      // here.
      if(ascMove.getMovePurpose().equals(WaMovePurposeEnum.HOUSEKEEPING)) {
        updateMetrics(SimulationMetricType.HOUSEKEEPING,blockGkey,1);
      }
      if(ascMove.getMovePurpose().equals(WaMovePurposeEnum.TRANSFER_IN)) {
        updateMetrics(SimulationMetricType.TRANSFER_IN,blockGkey,1);
      }

      if(ascMove.getMovePurpose().equals(WaMovePurposeEnum.TRANSFER_OUT)) {
        updateMetrics(SimulationMetricType.TRANSFER_OUT,blockGkey,1);
      }

    }
    // This repaint runs for every event type, not just completed puts, whenever the panel is
    // shown.
    if (_showStatPanel)
    {
      // Force a redraw here.
      _statPanel.repaint();
    }
  }

  // class members

  private boolean _showStatPanel = false;
  private SimStatPanel _statPanel;
  private Map<String, Object> _attributes;
  /**
   * Keyed by the generated metric key, so report and getMetrics list counters in that key order.
   */
  private NavigableMap<Serializable, ISimulationMetrics> _metrics = new TreeMap<Serializable, ISimulationMetrics>();

  /**
   * Hold the last second written to each trajectory array, or -1 before the first write.
   */
  private int _lastTrajectoryTimeForWSASC;
  private int _lastTrajectoryTimeForLSASC;
  private int[] _trajectoryArrayForWSASC;  // 86400 seconds in a day
  private int[] _trajectoryArrayForLSASC;  // 86400 seconds in a day


  private static final Logger LOGGER = Logger.getLogger(SimAscMonitorAgent.class);
}
