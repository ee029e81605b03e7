/*
 * Test helper that reads an AGV model and an objective value from a spreadsheet into static
 * fields. It exposes them as lists, as zone lookups and as persisted points of work. getInstance
 * and getIntegrationInstance share one cached instance, so whichever is called first decides which
 * spreadsheet every later caller sees.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class AgvTestUtilsExcel {


  private static IAhtModel _agvModel;
  private static double _objValue;

  public static AgvTestUtilsExcel getInstance() {
    if (_agvTestUtilsExcel == null) {
      _agvTestUtilsExcel = new AgvTestUtilsExcel(AgvTestUtils.getAgvModelSpreadsheetName());
    }
    return _agvTestUtilsExcel;
  }
  /**
   * Returns the existing instance even if it was built from the non-integration spreadsheet.
   */
  public static AgvTestUtilsExcel getIntegrationInstance() {
    if (_agvTestUtilsExcel == null) {
      _agvTestUtilsExcel = new AgvTestUtilsExcel(AgvTestUtils.getAgvModelIntegrationSpreadsheetName());
    }
    return _agvTestUtilsExcel;
  }
  private static AgvTestUtilsExcel _agvTestUtilsExcel;

  public IAhtModel getAgvModel() {

    return _agvModel;

  }

  /**
   * Fills the static model fields and wraps any BizViolation from the reader in a
   * RuntimeException.
   */
  private AgvTestUtilsExcel(String inExcelFileName) {
    try {
      AgvExcelFileReader reader = new AgvExcelFileReader(new File(inExcelFileName));
      _agvModel = reader.readAgvModel();
      _objValue = reader.readObjectiveValue();
    } catch (BizViolation inBizViolation) {
      throw new RuntimeException("AhtProblemSnapshot read error!", inBizViolation);
    }
  }

  /**
   * Renames BFC12 to QC99 and cuts names of five or more characters to their first four, so QC011
   * becomes QC01. Names that collide after cutting are kept once, in first-seen order.
   */
  public List<String> getZoneNames() throws BizViolation {

    List<String> zoneList = new ArrayList<String>();
    for (IAhtZone zone : _agvModel.getZones()) {

      String zoneName = zone.getZoneName();
      if ("BFC12".equals(zoneName)) {
        zoneName = "QC99"; // special handling for BFC12
      }
      if (zoneName.length() >= 5) {
        zoneName = zoneName.substring(0, 4);
      }
      if (!zoneList.contains(zoneName)) {
        zoneList.add(zoneName);
      }
    }
    return zoneList;
  }

  /**
   * Finds or creates one point of work per zone in the AGV che pool and saves it. EXEC gets a null
   * che id; every other zone gets 1, 2, 3 and so on in zone order, since the counter advances only
   * for non-EXEC zones.
   */
  public List<PointOfWork> createTestPointOfWorks() throws BizViolation {

    List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
    int i = 1;
    for (IAhtZone zone : _agvModel.getZones()) {

      ChePool chePool = AgvTestUtils.getAgvChePool();
      Assert.assertNotNull(chePool);
      String zoneName = zone.getZoneName();
      if ("BFC12".equals(zoneName)) {
        zoneName = "QC99"; // special handling for BFC12
      }
      PointOfWork pow = ControlTestUtils.findOrCreatePow(zoneName, chePool);
      Assert.assertNotNull(pow);
      if ("EXEC".equals(zoneName)) {
        pow.setPointofworkCheId(null);
      } else {
        pow.setPointofworkCheId(new Long(i++));
      }
      IAhtZoneQueue firstAgvZoneQueue = null;
      if (!zone.getAgvZoneQueueMap().values().isEmpty()) {
        // Which queue counts as first depends on the map's iteration order; its push rate is
        // copied to the point of work.
        firstAgvZoneQueue = zone.getAgvZoneQueueMap().values().toArray(new IAhtZoneQueue[0])[0];
      }
      if (firstAgvZoneQueue != null) {
        pow.setPointofworkPushRate(firstAgvZoneQueue.getPushRate());
      }
      HibernateApi.getInstance().saveOrUpdate(pow);
      pointOfWorkList.add(pow);
      
    }
    return pointOfWorkList;
  }
  public List<String> getWaypointNames() throws BizViolation {
    // The set drops duplicate names; only names starting with "A" are kept, with hyphens removed.
    Set<String> waypointSet = new HashSet<String>() {
      @Override
      public boolean add(String inName) {
        if(inName != null && inName.startsWith("A")) {
          inName = inName.replaceAll("-", "");
          return super.add(inName);
        }
        return false;
      }
    };
    for(IAhtWaypoint waypoint : _agvModel.getWaypoints()){
      waypointSet.add(waypoint.getNameKey());
    }
    // The list follows HashSet iteration order, not the model's waypoint order.
    List<String> waypointList = new ArrayList<String>();
    waypointList.addAll(waypointSet);
    return waypointList;
  }
  public List<IAhtWorker> getAgvWorkers() throws BizViolation {

    List<IAhtWorker> workerList = new ArrayList<IAhtWorker>();
    for (IAhtWorker agvWorker : _agvModel.getWorkers()) {

      workerList.add(agvWorker);
    }
    return workerList;
  }
  public List<IAhtMove> getAgvMoves() throws BizViolation {

    List<IAhtMove> moveList = new ArrayList<IAhtMove>();
    for (IAhtMove agvMove : _agvModel.getMoves()) {

      moveList.add(agvMove);
    }
    return moveList;
  }

  /**
   * Returns the first zone whose queues hold a move with this job id, or null if there is none.
   */
  public IAhtZone findAgvZoneForJob(@NotNull String inJobId) {
    for (IAhtZone zone : _agvModel.getZones()) {
      for (IAhtZoneQueue agvZoneQueue : zone.getAgvZoneQueueMap().values()) {
        for (IAhtMove move : agvZoneQueue.getMoveQueue()) {
          if (inJobId.equals(move.getJobId())) {
            return zone;
          }
        }
      }
    }
    return null;
  }

  /**
   * Reads the static value, which stays 0.0 until an instance has been constructed.
   */
  public static double getObjectiveValue(){
    return _objValue;
  }
}
