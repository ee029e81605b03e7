/*
 * Builds a rail-yard scheduling scenario in the persistence layer from two XML documents. The
 * layout document supplies the yard bin model, stack blocks, transfer zones, track plans, points
 * of work, shifts, queues, CHEs and yard paths. The move document supplies trains, railcars, CHE
 * positions, units and work instructions. initLayoutData must run before initMoveData, because the
 * move step looks up the POWs, work queues and CHEs that the layout step stores in name-keyed maps
 * on this instance. Those maps, together with the first track plan's id and gkey, are the state
 * shared by the creation methods, and getters read them back, some by rehydrating entities from
 * their primary keys.
 */
package com.talbero.control.business.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.util.XmlUtil;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.RailConfig;
import com.talbero.rail.RailField;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.spatial.business.model.graph.Graph;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.PrestageGroup;
import com.talbero.yard.business.model.PrestageLocation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;
import com.talbero.yard.util.YardBinUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import junit.framework.Assert;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance owns one scenario. Its maps are filled in document order, and a later element with
 * the same name or id replaces the earlier entry in the map, while the entity created for the
 * earlier element stays in place.
 */
public class RgcSchedulerTestData {
  /**
   * Loads only the layout document and does not assert that it loaded. setMoveDataDocument must
   * supply the move document before initMoveData, which reads that document's root element.
   */
  public RgcSchedulerTestData(String inLayoutDataDocument) {
    _layoutDataDocument = XmlUtil.load(inLayoutDataDocument);
  }

  /**
   * Both documents are asserted to have loaded. A null move document name is allowed and leaves
   * _moveDataDocument unset, so only initLayoutData can run until setMoveDataDocument is called.
   */
  public RgcSchedulerTestData(String inLayoutDataDocument, String inMoveDataDocument) {
    _layoutDataDocument = XmlUtil.load(inLayoutDataDocument);
    Assert.assertNotNull("Could not load the layout data document " + inLayoutDataDocument, _layoutDataDocument);
    if (inMoveDataDocument != null) {
      _moveDataDocument = XmlUtil.load(inMoveDataDocument);
      Assert.assertNotNull("Could not load the move data document " + inMoveDataDocument, _moveDataDocument);
    }
  }

  /**
   * Replaces the move document without any load assertion, so one layout can be reused with
   * several move scenarios.
   */
  public void setMoveDataDocument(String inMoveDataDocument) {
    _moveDataDocument = XmlUtil.load(inMoveDataDocument);
  }

  /**
   * Order matters here. The SNX bin model is imported and activated first, so later block lookups
   * run against it. Stack blocks come before the yard CHEs, because CHE ranges look blocks up by
   * name. Each track plan then creates its transfer zones and work data before its own CHEs,
   * because RGC CHEs read their POW from _pows. Yard paths come last, after every block exists.
   */
  public void initLayoutData() throws BizViolation {
    // initialize the document
    Element rootElm = _layoutDataDocument.getRootElement();

    // yard element may not exists
    Element yardElm = rootElm.getChild("yard");
    // The yard element is optional. Without it, only track plans and the logical blocks are set
    // up.
    if (yardElm != null) {
      String yardSnx = yardElm.getAttributeValue("snx");
      if (yardSnx != null) {
        LOGGER.info("Importing yard model SNX " + yardSnx);
        // Storing the imported model's gkey is what makes yardBinModelImportedFromSnx return true.
        // That flag later makes createRailTzs look transfer zones up instead of creating them, and
        // it skips layoutRailYard.
        YardBinModel yardBinModel = YardBinUtils.importYardBinModelSnx(yardSnx);
        _snxYardBinModelGkey = yardBinModel.getAbnGkey();
        activateBinModelImportedFromSnx();
      }

      // yard stack blocks
      createStackBlocks(yardElm.getChild("stack-blocks"));
      // CHEs under the yard element are created after the stack blocks of the same yard. Each CHE
      // range is asserted against an existing block.
      createChes(yardElm.getChild("ches"));
    }

    // track plans
    List<Element> trackPlanElmList = rootElm.getChildren("track-plan");
    if (trackPlanElmList == null) {
      LOGGER.warn("No track plans...");
    } else {
      // Every track plan is created and gets its own prestage group, transfer zones, work data and
      // CHEs. However, only the first plan in the document is remembered in _trackPlanId,
      // _trackPlan and _trackPlanGkey.
      for (Element trackPlanElm : trackPlanElmList) {
        String trackPlanId = trackPlanElm.getAttributeValue("id");
        final TrackPlan trackPlan = createRailTrackPlan(trackPlanElm.getChild("tracks"), trackPlanId);
        if (_trackPlan == null) {
          _trackPlanId = trackPlanId;
          _trackPlan = trackPlan;
          _trackPlanGkey = _trackPlan.getAbnGkey();
        }

        // Each plan gets a prestage group named "RGC". Every transfer zone created for the plan is
        // then registered as a prestage location in that group.
        final PrestageGroup prestageGroup = PrestageGroup.findOrCreatePrestageGroup(trackPlan, "RGC");
        createRailTzs(trackPlanElm.getChild("transfer-zones"), prestageGroup);

        // POWs and Workshifts and WorkQueues
        createWorkData(trackPlanElm.getChild("workdata"));

        createChes(trackPlanElm.getChild("ches"));
      }
    }

    // The generic rail yard layout is built only when no SNX model was imported, because an SNX
    // model already carries the yard geometry.
    if (!yardBinModelImportedFromSnx()) {
      ControlRailTestUtils.layoutRailYard();
    }

    if (yardElm != null) {
      // Yard paths need every stack block named in them, including blocks created through the
      // track plans, so they are built after the track-plan loop.
      createYardPaths(yardElm.getChild("yard-paths"));
    }

    // Ensure logical block for COMMs, EQPC and FDEC
    YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.COMM.getKey(), YardBlockPurposeEnum.COMM);
    YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.EQPC.getKey(), YardBlockPurposeEnum.EQPC);
    YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.FDEC.getKey(), YardBlockPurposeEnum.FDEC);
  }

  /**
   * Makes the imported SNX model the active bin model of its owning yard. If the current yard bin
   * model already has that gkey, nothing is changed. Otherwise the imported model is loaded by
   * gkey, set on its owning yard and flushed, so later queries see the switch. Calling this before
   * an SNX import fails the assertion.
   */
  public void activateBinModelImportedFromSnx() {
    Assert.assertTrue("yard bin model should have been previously imported from SNX", yardBinModelImportedFromSnx());

    YardBinModel curModel = YardTestUtils.getYardBinModel();
    Serializable curYbmGkey = curModel.getAbnGkey();

    // The stored gkey is a Long and is compared with the current model's Serializable gkey through
    // equals. A different type or value counts as a change and triggers the switch.
    if (!_snxYardBinModelGkey.equals(curYbmGkey)) {
      YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().get(YardBinModel.class, _snxYardBinModelGkey);
      Yard yrdmdlOwningYard = yardBinModel.getYrdmdlOwningYard();
      LOGGER.info("Changed yard bin model for " + yrdmdlOwningYard.getYrdName() + " from " +
              curYbmGkey + " (code " + curModel.getAbnName() + ") to " + yardBinModel.getAbnGkey() + " (code " + yardBinModel.getAbnName() + ")");
      yrdmdlOwningYard.setBinModel(yardBinModel);
      HibernateApi.getInstance().flush();
    }
  }

  @NotNull
  private TrackPlan createRailTrackPlan(@Nullable Element inTracksElm, @NotNull String inTrackPlanId) {
    List<String> trackNameList = new ArrayList<String>();
    if (inTracksElm == null) {
      LOGGER.warn("No tracks defined for track plan " + inTrackPlanId + "...");
    } else {
      List<Element> trackElmList = inTracksElm.getChildren("track");
      if (trackElmList == null || trackElmList.isEmpty()) {
        LOGGER.warn("Empty track list for track plan " + inTrackPlanId + "...");
      } else {
        for (Element trackElm : trackElmList) {
          if (trackElm.getAttributeValue("name") != null) {
            trackNameList.add(trackElm.getAttributeValue("name"));
            _trackNameList.add(trackElm.getAttributeValue("name"));
          }
        }

      }
    }
    return ControlRailTestUtils.initializeTrackPlan(inTrackPlanId, trackNameList);
  }

  /**
   * Rail Transfer Stacks
   */
  private void createRailTzs(@Nullable Element inTzsElm, @NotNull PrestageGroup inPrestageGroup) {
    if (inTzsElm == null) {
      return;
    }

    List<Element> transferZoneElmList = inTzsElm.getChildren("transfer-zone");
    if (transferZoneElmList == null) {
      LOGGER.warn("Rail transfer zone list is empty...");
    } else {
      for (Element tzElm : transferZoneElmList) {
        Namespace tzns = tzElm.getNamespace();

        String tzName = XmlUtil.getAttributeStringValue(tzElm, "name", tzns);

        StackBlock transferZone;
        // With an SNX model, the zone must already exist under the given name in the current yard
        // bin model. The geometry attributes are not read in that case.
        if (yardBinModelImportedFromSnx()) {
          transferZone = StackBlock.findStackBlock(YardTestUtils.getYardBinModel(), tzName);
          Assert.assertNotNull("TZ " + tzName + " imported from SNX", transferZone);
        } else {
          // create TZ block if it hasn't been imported from SNX
          int startRow = XmlUtil.getAttributeIntegerValue(tzElm, "start-row", tzns);
          int startCol = XmlUtil.getAttributeIntegerValue(tzElm, "start-col", tzns);
          int totalRows = XmlUtil.getAttributeIntegerValue(tzElm, "total-rows", tzns);
          int totalCols = XmlUtil.getAttributeIntegerValue(tzElm, "total-cols", tzns);

          String association = XmlUtil.getAttributeStringValue(tzElm, "association", tzns);
          TZBlockAssociationEnum associationEnum = TZBlockAssociationEnum.getEnum(association);
          transferZone = ControlRailTestUtils.findOrCreateTransferZonesForTrackPlan(inPrestageGroup.getPsgTrackPlan(), tzName, startRow, startCol, totalRows, totalCols, associationEnum);
        }

        // Keyed by zone name. A zone with the same name from another plan or stack block replaces
        // this entry.
        _transferZones.put(tzName, transferZone);

        // The location is created only when the group has none for this block, so rerunning the
        // layout against the same data does not add a second one.
        if (PrestageLocation.findPrestageLocationFromGroupAndBlock(inPrestageGroup, transferZone) == null) {
          PrestageLocation.createPrestageLocation(inPrestageGroup, transferZone);
        }

        Element stackStatusListElm = tzElm.getChild("stack-status-list");
        if (stackStatusListElm != null) {
          List<Element> stackStatusList = stackStatusListElm.getChildren("stack-status");
          if (stackStatusList != null) {
            for (Element stackStatusElm : stackStatusList) {
              Namespace stackStatusNs = stackStatusElm.getNamespace();

              int firstRow = XmlUtil.getAttributeIntegerValue(stackStatusElm, "first-row", stackStatusNs);
              int lastRow = XmlUtil.getAttributeIntegerValue(stackStatusElm, "last-row", stackStatusNs);

              int firstCol = XmlUtil.getAttributeIntegerValue(stackStatusElm, "first-col", stackStatusNs);
              int lastCol = XmlUtil.getAttributeIntegerValue(stackStatusElm, "last-col", stackStatusNs);

              String stackStatusChar = XmlUtil.getAttributeStringValue(stackStatusElm, "status", stackStatusNs);
              // Each stack-status element covers a rectangular row and column range of the zone,
              // and its one-letter status is converted to the stored form.
              String stackStatus = getStackStatus(stackStatusChar);

              // Unsupported status letters give null and the range is skipped, after
              // getStackStatus has logged a warning.
              if (stackStatus != null) {
                YardTestUtils.findOrCreateStackStatusForRange(transferZone, firstRow, lastRow, firstCol, lastCol, stackStatus);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Creates transfer zones that belong to an existing stack block. Each zone is set up for rail
   * load, rail discharge and yard moves, with the default wheeled block and section field changes.
   * The zone is recorded in _transferZones by name.
   */
  private void createStackBlockTzs(@Nullable Element inTzsElm, final @NotNull String inOwnerBlockName) {
    if (inTzsElm == null) {
      return;
    }

    List<Element> transferZoneElmList = inTzsElm.getChildren("transfer-zone");
    if (transferZoneElmList == null) {
      LOGGER.warn("Transfer zone list for " + inOwnerBlockName + " is empty...");
    } else {
      for (Element tzElm : transferZoneElmList) {
        Namespace tzns = tzElm.getNamespace();

        String tzName = XmlUtil.getAttributeStringValue(tzElm, "name", tzns);
        int startRow = XmlUtil.getAttributeIntegerValue(tzElm, "start-row", tzns);
        int startCol = XmlUtil.getAttributeIntegerValue(tzElm, "start-col", tzns);
        int endRow = XmlUtil.getAttributeIntegerValue(tzElm, "end-row", tzns);
        int endCol = XmlUtil.getAttributeIntegerValue(tzElm, "end-col", tzns);

        String association = XmlUtil.getAttributeStringValue(tzElm, "association", tzns);
        TZBlockAssociationEnum associationEnum = TZBlockAssociationEnum.getEnum(association);

        // The owner block is looked up by name rather than passed in, so the block must already
        // have been created by createStackBlocks before this runs.
        StackBlock ownerBlock = StackBlock.findStackBlock(inOwnerBlockName);
        Assert.assertNotNull(ownerBlock);
        final StackBlock transferZone = ControlTestUtils.initTz(ownerBlock, tzName, null, new WiMoveKindEnum[]{WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove}, YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), startRow, endRow, startCol, endCol, associationEnum);
        _transferZones.put(tzName, transferZone);
      }
    }
  }

  /**
   * POWs, Workshifts and WorkQueues
   */
  private void createWorkData(@Nullable Element inWorkdataElm) {
    if (inWorkdataElm == null) {
      return;
    }

    Element powsElm = inWorkdataElm.getChild("pows");
    if (powsElm == null) {
      LOGGER.warn("POW element is not defined...");
    } else {

      List<Element> powElmList = powsElm.getChildren("pow");
      if (powElmList == null) {
        LOGGER.warn("POW list is empty...");
      } else {

        for (Element powElm : powElmList) {
          Namespace powns = powElm.getNamespace();

          String powId = XmlUtil.getAttributeStringValue(powElm, "id", powns);
          String poolId = XmlUtil.getAttributeStringValue(powElm, "pool", powns);
          String dispatchMode = XmlUtil.getAttributeStringValue(powElm, "dispatch-mode", powns);
          // The pool is found or created by its id and recorded in _pools. createCheData uses
          // _pools when it creates UTR and ASC CHEs.
          ChePool chePool = ControlTestUtils.findOrCreateChePool(poolId);
          Assert.assertNotNull(chePool);
          _pools.put(poolId, chePool);

          // Every POW created here gets the push rate DEAFULT_RAIL_POW_PUSH_RATE, which is 40.
          PointOfWork rgcPow = ControlTestUtils.findOrCreatePow(powId, chePool, DEAFULT_RAIL_POW_PUSH_RATE);
          // A missing dispatch mode, or one that the enum lookup does not recognise, leaves the
          // POW's existing mode unchanged.
          if (dispatchMode != null) {
            PowDispatchModeEnum dispatchModeEnum = PowDispatchModeEnum.getEnum(dispatchMode);
            if (dispatchModeEnum != null) {
              rgcPow.setPointofworkDispatchModeEnum(dispatchModeEnum);
              // The two-twenties discharge flag is only ever set here, for the two truck modes.
              // Switching to any other mode does not clear it.
              if (PowDispatchModeEnum.OPTIMIZETRUCKS.equals(dispatchModeEnum) ||
                      PowDispatchModeEnum.TRUCKSONLY.equals(dispatchModeEnum)) {
                // Set the "Due to two 20' dischs" flag for Truck dispatching
                rgcPow.setPointofworkDoesTwoTwentiesDischarge(true);
              }
            }
          }
          _pows.put(powId, rgcPow);

          Element workshiftsElm = powElm.getChild("workshifts");
          if (workshiftsElm == null) {
            LOGGER.warn("WorkShifts are not defined for POW " + powId + "...");
          } else {
            List<Element> workshiftElmList = workshiftsElm.getChildren("workshift");
            if (workshiftElmList == null) {
              LOGGER.warn("Workshift list for POW " + powId + " is empty...");
            } else {
              for (Element workshiftElm : workshiftElmList) {
                Namespace wsns = workshiftElm.getNamespace();

                String wsName = XmlUtil.getAttributeStringValue(workshiftElm, "name", wsns);
                // All dates in both documents are parsed in the JVM's default time zone, so a
                // scenario's times shift with the host zone.
                Date wsStartTime = XmlUtil.getAttributeDateValue(workshiftElm, "start-time", wsns, TimeZone.getDefault());
                int wsDuration = XmlUtil.getAttributeIntegerValue(workshiftElm, "duration-hrs", wsns);

                // Shift names are global keys in _workShifts. A shift of the same name under
                // another POW replaces the earlier entry.
                WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(wsName, rgcPow, wsStartTime, wsDuration);
                _workShifts.put(wsName, workShift);
              }
            }
          }
        }
      }
    }

    Element workqueuesElm = inWorkdataElm.getChild("workqueues");
    if (workqueuesElm == null) {
      LOGGER.warn("WorkQueues are not defined...");
    } else {
      List<Element> wqElmList = workqueuesElm.getChildren("workqueue");
      if (wqElmList == null) {
        LOGGER.warn("WorkQueue list is empty...");
      } else {
        for (Element wqElm : wqElmList) {
          Namespace wqns = wqElm.getNamespace();

          String wqName = XmlUtil.getAttributeStringValue(wqElm, "name", wqns);
          String wqType = XmlUtil.getAttributeStringValue(wqElm, "type", wqns);

          String wqFirstShift = XmlUtil.getAttributeStringValue(wqElm, "workshift", wqns);

          WorkQueue workQueue = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.getEnum(wqType));

          // Discharge and load queues are given the RAILCAR position type. Queues of any other
          // type keep their existing position type.
          if (WqTypeEnum.DISCH.equals(workQueue.getWqType()) || WqTypeEnum.LOAD.equals(workQueue.getWqType())) {
            workQueue.updateWqPosLocType(LocTypeEnum.RAILCAR);
          }

          // An unknown or missing shift name leaves the queue without a first related shift; no
          // warning is logged.
          WorkShift workShift = wqFirstShift != null? _workShifts.get(wqFirstShift) : null;
          if (workShift != null) {
            workQueue.updateWqFirstRelatedShift(workShift);
          }

          _workQueues.put(wqName, workQueue);
        }
      }
    }
  }

  /**
   * For each CHE element, createCheData creates the CHE and then every range becomes a CHE zone. A
   * range on a CHE whose type createCheData does not support fails the assertion in createCheZone,
   * because no CHE was recorded under that id.
   */
  private void createChes(@Nullable Element inChesElm) throws BizViolation {
    if (inChesElm == null) {
      LOGGER.warn("CHEs are not defined...");
      return;
    }

    List<Element> cheElmList = inChesElm.getChildren("che");
    if (cheElmList == null) {
      LOGGER.warn("CHE list is empty...");
    } else {
      for (Element cheElm : cheElmList) {
        Namespace chens = cheElm.getNamespace();

        String type = XmlUtil.getAttributeStringValue(cheElm, "type", chens);
        String pool = XmlUtil.getAttributeStringValue(cheElm, "pool", chens);
        String pow = XmlUtil.getAttributeStringValue(cheElm, "pow", chens);
        String id = XmlUtil.getAttributeStringValue(cheElm, "id", chens);
        String status = XmlUtil.getAttributeStringValue(cheElm, "status", chens);
        String lastPosType = XmlUtil.getAttributeStringValue(cheElm, "last-pos-type", chens);
        String lastPosSlot = XmlUtil.getAttributeStringValue(cheElm, "last-pos-slot", chens);
        Date lastTime = XmlUtil.getAttributeDateValue(cheElm, "che-last-time", chens, TimeZone.getDefault());
        // A missing che-last-time attribute defaults to the current time.
        if (lastTime == null) {
          lastTime = ArgoUtils.timeNow();
        }
        createCheData(type, id, pool, pow,  status, lastPosType, lastPosSlot, lastTime);

        Element rangesElm = cheElm.getChild("ranges");
        if (rangesElm == null) {
          LOGGER.warn("CHE Ranges are not defined for CHE ID " + id + "...");
        } else {
          List<Element> rangeElmList = rangesElm.getChildren("range");
          if (rangeElmList == null) {
            LOGGER.warn("CHE Range list for CHE ID " + id + " is empty...");
          } else {
            for (Element rangeElm : rangeElmList) {
              Namespace rangens = rangeElm.getNamespace();

              String blockName = XmlUtil.getAttributeStringValue(rangeElm, "blockname", rangens);
              Integer firstBay = XmlUtil.getAttributeIntegerValue(rangeElm, "firstbay", rangens);
              Integer firstCell = XmlUtil.getAttributeIntegerValue(rangeElm, "firstcell", rangens);
              Integer firstTier = XmlUtil.getAttributeIntegerValue(rangeElm, "firsttier", rangens);
              Integer lastBay = XmlUtil.getAttributeIntegerValue(rangeElm, "lastbay", rangens);
              Integer lastCell = XmlUtil.getAttributeIntegerValue(rangeElm, "lastcell", rangens);
              Integer lastTier = XmlUtil.getAttributeIntegerValue(rangeElm, "lasttier", rangens);
              createCheZone(id, blockName, firstBay, firstCell, firstTier, lastBay, lastCell, lastTier);
            }
          }
        }
      }
    }
  }

  @Nullable
  private String getStackStatus(String inStackStatusChar) {
    if ("M".equals(inStackStatusChar)) {
      return "   M";
    } else if ("A".equals(inStackStatusChar)) {
      return "A   ";
    } else if ("B".equals(inStackStatusChar)) {
      return "B   ";
    } else if ("H".equals(inStackStatusChar)) {
      return "H   ";
    } else if ("R".equals(inStackStatusChar)) {
      return "R   ";
    } else if ("P".equals(inStackStatusChar)) {
      return "P   ";
    } else if ("X".equals(inStackStatusChar)) {
      return "X   ";
    } else {
      LOGGER.warn("Unsupported Stack Status char [" + inStackStatusChar + "]");
    }

    return null;
  }

  /**
   * The parameters arrive in bay, cell, tier order, but BlockRange takes its bounds as first and
   * last bay, then first and last cell, then first and last tier. Both the CHE and the block are
   * asserted to exist. _chesZones is keyed by CHE id, so a CHE with several ranges keeps only its
   * last zone in the map, although every zone is created.
   */
  private void createCheZone(String inCheId, String inBlockName, Integer inFirstBay, Integer inFirstCell, Integer inFirstTier, Integer inLastBay, Integer inLastCell, Integer inLastTier ) {
    Che che = _ches.get(inCheId);
    Assert.assertNotNull(che);
    StackBlock stackBlock = StackBlock.findStackBlock(inBlockName);
    Assert.assertNotNull("couldn't find block " + inBlockName + " for CHE zone of " + inCheId, stackBlock);
    CheZone zone = ControlTestUtils.findOrCreateCheZone(che, new BlockRange(stackBlock, inFirstBay, inLastBay, inFirstCell, inLastCell, inFirstTier, inLastTier));
    Assert.assertNotNull(zone);
    _chesZones.put(inCheId, zone);
  }

  /**
   * Each stack block is created with the default ASC block and section field changes and its row
   * and column bounds. Its transfer zones are created right after it. _blockGkey ends up holding
   * the gkey of the last block in the document.
   */
  private void createStackBlocks(Element inStackBlocksElm) {
    if (inStackBlocksElm == null) {
      return;
    }

    List<Element> stackBlockElmList = inStackBlocksElm.getChildren("stack-block");
    if (stackBlockElmList != null) {
      for (Element sbElm : stackBlockElmList) {
        Namespace sb = sbElm.getNamespace();

        String sbName = XmlUtil.getAttributeStringValue(sbElm, "name", sb);

        int startRow = XmlUtil.getAttributeIntegerValue(sbElm, "start-row", sb);
        int startCol = XmlUtil.getAttributeIntegerValue(sbElm, "start-col", sb);
        int endRow = XmlUtil.getAttributeIntegerValue(sbElm, "end-row", sb);
        int endCol = XmlUtil.getAttributeIntegerValue(sbElm, "end-col", sb);

        final StackBlock ascBlock = ControlTestUtils.initAscBlock(sbName, YardTestUtils.getDefaultAscBlockFieldChanges(), YardTestUtils.getDefaultAscSectionFieldChanges(), startRow, endRow, startCol, endCol);
        Assert.assertNotNull(ascBlock);
        _blockGkey = ascBlock.getAbnGkey();

        createStackBlockTzs(sbElm.getChild("transfer-zones"), sbName);
      }
    }
  }

  /**
   * For each path, one vertex is created or updated per end block in the thread yard's PRIMARY
   * graph, at the given coordinates. The vertex becomes both the ingress and the egress vertex of
   * the block's bin path 0. Graph paths are then created in both directions with the same
   * distance. For example, A at (0,0) and B at (100,0) with distance 100 give A to B and B to A,
   * each of length 100.
   */
  private void createYardPaths(Element inYardPathsElm) {
    if (inYardPathsElm == null) {
      return;
    }
    List<Element> yardPathElmList = inYardPathsElm.getChildren("yard-path");
    if (yardPathElmList != null) {
      for (Element ypElm : yardPathElmList) {
        Namespace yp = ypElm.getNamespace();

        String startBlockName = XmlUtil.getAttributeStringValue(ypElm, "start-block", yp);
        int startX = XmlUtil.getAttributeIntegerValue(ypElm, "start-x", yp);
        int startY = XmlUtil.getAttributeIntegerValue(ypElm, "start-y", yp);
        String endBlockName = XmlUtil.getAttributeStringValue(ypElm, "end-block", yp);
        int endX = XmlUtil.getAttributeIntegerValue(ypElm, "end-x", yp);
        int endY = XmlUtil.getAttributeIntegerValue(ypElm, "end-y", yp);
        double directDistance = XmlUtil.getAttributeDoubleValue(ypElm, "direct-distance", yp);


        final YardBinModel yardBinModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        Graph graph = Graph.findOrCreateGraph(yardBinModel, "PRIMARY");

        StackBlock startBlock = StackBlock.findStackBlock(startBlockName);
        Assert.assertNotNull(startBlock);
        StackBlock endBlock = StackBlock.findStackBlock(endBlockName);
        Assert.assertNotNull(endBlock);

        Point vertexStartPoint = new GeometryFactory().createPoint(new Coordinate(startX, startY));
        // Vertices are keyed by block name. A block that appears in several paths keeps one
        // vertex, moved to the coordinates given by the latest path.
        GraphVertex vertexStart = GraphVertex.updateOrCreateGraphVertex(graph, startBlockName, vertexStartPoint);

        Point vertexEndPoint = new GeometryFactory().createPoint(new Coordinate(endX, endY));
        GraphVertex vertexEnd = GraphVertex.updateOrCreateGraphVertex(graph, endBlockName, vertexEndPoint);

        YardBinPath ybpStart = YardBinPath.findOrCreateYardBinPath(startBlock, 0);
        ybpStart.setFieldValue(YardField.BPH_INGRESS_VERTEX, vertexStart);
        ybpStart.setFieldValue(YardField.BPH_EGRESS_VERTEX, vertexStart);
        YardBinPath ybpEnd = YardBinPath.findOrCreateYardBinPath(endBlock, 0);
        ybpEnd.setFieldValue(YardField.BPH_INGRESS_VERTEX, vertexEnd);
        ybpEnd.setFieldValue(YardField.BPH_EGRESS_VERTEX, vertexEnd);

        // Flushes the vertex and bin-path changes to the database before the graph paths between
        // those vertices are written.
        HibernateApi.getInstance().flush();

        GraphPath.updateOrCreateGraphPath(graph, vertexStart, vertexEnd, directDistance, null);
        GraphPath.updateOrCreateGraphPath(graph, vertexEnd, vertexStart, directDistance, null);
      }
    }
  }

  /**
   * Initializes move-related data (such as trains, railcars, CHEs, units and moves)
   */
  public void initMoveData() throws Exception {

    setSetting(RailConfig.RAIL_VERSION, "FULL_RAIL");

    Element rootElm = _moveDataDocument.getRootElement();

    Element trainsElm = rootElm.getChild("trains");
    if (trainsElm != null) {
      List<Element> trainElmList = trainsElm.getChildren("train");
      if (trainElmList != null) {
        for (Element trainElm : trainElmList) {
          Namespace trnns = trainElm.getNamespace();

          String trainId = XmlUtil.getAttributeStringValue(trainElm, "id", trnns);
          String railroad = XmlUtil.getAttributeStringValue(trainElm, "railroad", trnns);
          String direction = XmlUtil.getAttributeStringValue(trainElm, "direction", trnns);
          XmlUtil.getAttributeDateValue(trainElm, "departure", trnns, TimeZone.getDefault());
          XmlUtil.getAttributeBooleanValue(trainElm, "arrived", trnns);

          // A train without a direction attribute is treated as a THROUGH train.
          TrainDirectionEnum directionEnum = null;
          if (direction != null) {
            directionEnum = TrainDirectionEnum.getEnum(direction);
          } else {
            directionEnum = TrainDirectionEnum.THROUGH;
          }

          // The railroad attribute serves as both the id and the name of the railroad, and it is
          // also passed to findOrCreateTrainVisitDetails.
          Railroad rRoad = Railroad.findOrCreateRailroad(railroad, railroad);
          TrainVisitDetails trainVisit = ControlRailTestUtils.findOrCreateTrainVisitDetails(railroad, railroad, trainId, directionEnum);
          // Flushes the railroad and train visit so the railcar visits created below can reference
          // the train visit's gkey.
          HibernateApi.getInstance().flush();

          if (trainVisit != null) {
            _trainVisits.put(trainId, trainVisit);
          }

          Element railcarsElm = trainElm.getChild("railcars");
          if (railcarsElm != null) {
            List<Element> railcarElmList = railcarsElm.getChildren("railcar");
            if (railcarElmList != null) {
              for (Element railcarElm : railcarElmList) {
                Namespace rcarns = railcarElm.getNamespace();

                Serializable trainVisitGkey = trainVisit.getCvdGkey();
                String railcarId = XmlUtil.getAttributeStringValue(railcarElm, "id", rcarns);
                String type = XmlUtil.getAttributeStringValue(railcarElm, "type", rcarns);
                Long seq = XmlUtil.getAttributeLongValue(railcarElm, "seq", rcarns);
                String lastPosSlot = XmlUtil.getAttributeStringValue(railcarElm, "last-pos-slot", rcarns);
                String transferPoint = XmlUtil.getAttributeStringValue(railcarElm, "transfer-point", rcarns);
                Long numPlatforms = XmlUtil.getAttributeLongValue(railcarElm, "number-of-platforms", rcarns);
                Long maxTiers = XmlUtil.getAttributeLongValue(railcarElm, "max-tiers", rcarns);
                Double carLength = XmlUtil.getAttributeDoubleValue(railcarElm, "rail-car-length", rcarns);

                // Defaults: a missing or zero max-tiers becomes 1, a missing length becomes 2000
                // (stored through setRcdLengthCm), and a missing platform count becomes 2.
                if(maxTiers == null || maxTiers == 0L){
                  maxTiers = 1L;
                }
                carLength = carLength != null ? carLength : 2000;

                if(numPlatforms == null){
                  numPlatforms = 2L;
                }

                // The type attribute must be the exact name of a RailCarTypeEnum constant;
                // Enum.valueOf throws IllegalArgumentException otherwise. Only S2X20, S1X40, S3X20
                // and S4X20 are accepted by getRailcarType.
                ControlRailTestUtils.RailCarTypeEnum railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.valueOf(type);

                RailcarType railcarType = getRailcarType(railCarTypeEnum);
                Railcar railcar = Railcar.findOrCreateRailcar(railcarId, railcarType, rRoad);

                if(railcar != null){
                  RailcarDetails rcarDetails = railcar.getRcarRailcarDetails();
                  // A railcar without details gets a new details object, so the length and tier
                  // limit below always have somewhere to go.
                  if(rcarDetails == null) {
                    rcarDetails = new RailcarDetails();
                    railcar.setRcarRailcarDetails(rcarDetails);
                  }
                  rcarDetails.setRcdLengthCm(carLength);
                  rcarDetails.setRcdMaxTiersPerPlatform(maxTiers);

                  List<RailcarPlatform> railcarPlatforms = initRailCarPlatforms(railcar, numPlatforms);
                  LOGGER.info("initRailCarPlatforms(" + railcar + ", " + numPlatforms + ") returned " + Arrays.toString(railcarPlatforms.toArray()));

                  RailcarVisit railcarVisit = ControlRailTestUtils.findOrCreateRailcarVisit(trainVisitGkey, railcarId, seq, railCarTypeEnum, lastPosSlot);
                  // The spotting status is reset and flushed before the railcar is spotted again,
                  // so a rerun starts from an unspotted visit.
                  railcarVisit.resetSpottingStatus();
                  HibernateApi.getInstance().flush();

                  // Only the first platform is spotted at the transfer point
                  RailcarPlatform platform = (RailcarPlatform)railcarPlatforms.toArray()[0];
                  Assert.assertEquals("railcar platform sequence of " + platform, Long.valueOf(1L), platform.getRcarplfRailcarPlatformDetails().getPlfdSequence());
                  // Every transfer point named by a railcar is collected in the set returned by
                  // getTransferPoints, even when several railcars name the same point.
                  _transferPoints.add(transferPoint);
                  spotRailCarVisit(railcarVisit, platform, transferPoint);
                  // The train from the document becomes the railcar visit's outbound train visit.
                  // createUnitData prefers this outbound visit when it resolves a unit's train.
                  railcarVisit.setFieldValue(RailField.RCARV_TRAIN_VISIT_OUTBOUND, trainVisit);
                  _railcarVisits.put(railcarId, railcarVisit);
                }
              }
            }
          }
        }
      }
    }

    // These elements update CHEs created by initLayoutData; no CHEs are created here. The railcar
    // attribute is used only for rail-track ("R") positions.
    Element chesElm = rootElm.getChild("ches");
    if(chesElm != null){
      List<Element> cheElmList = chesElm.getChildren("che");
      if(cheElmList != null){
        for(Element cheElm : cheElmList){
          Namespace chens = cheElm.getNamespace();
          String id = XmlUtil.getAttributeStringValue(cheElm, "id", chens);
          String railcarId = XmlUtil.getAttributeStringValue(cheElm, "railcar", chens);
          String status = XmlUtil.getAttributeStringValue(cheElm, "status", chens);
          String lastPosType = XmlUtil.getAttributeStringValue(cheElm, "last-pos-type", chens);
          String lastPosSlot = XmlUtil.getAttributeStringValue(cheElm, "last-pos-slot", chens);
          Date lastTime = XmlUtil.getAttributeDateValue(cheElm, "che-last-time", chens, TimeZone.getDefault());
          if (lastTime == null) {
            lastTime = ArgoUtils.timeNow();
          }
          updateChePositionAndStatus(railcarId, id, status, lastPosType, lastPosSlot, lastTime);
        }
      }
    }

    Element unitsElm = rootElm.getChild("units");
    if (unitsElm != null) {
      List<Element> unitElmList = unitsElm.getChildren("unit");
      if (unitElmList != null) {
        for (Element unitElm : unitElmList) {
          Namespace unitns = unitElm.getNamespace();

          String unitId = XmlUtil.getAttributeStringValue(unitElm, "id", unitns);
          String unitType = XmlUtil.getAttributeStringValue(unitElm, "type", unitns);
          String kind = XmlUtil.getAttributeStringValue(unitElm, "kind", unitns);
          String railcar = XmlUtil.getAttributeStringValue(unitElm, "railcar", unitns);
          int unitLength = XmlUtil.getAttributeIntegerValue(unitElm, "length", unitns);
          int unitHeight = XmlUtil.getAttributeIntegerValue(unitElm, "height", unitns);
          String unitLastKnownPos = XmlUtil.getAttributeStringValue(unitElm, "last-pos-slot", unitns);

          // The kind attribute (RDSC, RLOD or YARD) decides where createUnitData places the unit.
          // Length and height are read from the element, but they are not used when the unit is
          // created.
          createUnitData(unitId, kind, railcar, unitType, unitLength, unitHeight, unitLastKnownPos);
        }
      }
    }

    // Reset on every call, so rerunning initMoveData records only the new moves. LinkedMap keeps
    // the order in which the work instructions were created.
    _workInstructions = new LinkedMap(); // to maintain insertion order of creation

    Element movesElm = rootElm.getChild("moves");
    if (movesElm != null) {
      List<Element> moveElmList = movesElm.getChildren("move");
      if (moveElmList != null) {
        for (Element moveElm : moveElmList) {
          Namespace movens = moveElm.getNamespace();
          String unitId = XmlUtil.getAttributeStringValue(moveElm, "unit", movens);
          String moveKind = XmlUtil.getAttributeStringValue(moveElm, "kind", movens);
          String stage = XmlUtil.getAttributeStringValue(moveElm, "stage", movens);
          String railcar = XmlUtil.getAttributeStringValue(moveElm, "railcar", movens);
          String workqueue = XmlUtil.getAttributeStringValue(moveElm, "workqueue", movens);
          String worker = XmlUtil.getAttributeStringValue(moveElm, "worker", movens);
          Date emt = XmlUtil.getAttributeDateValue(moveElm, "emt", movens, TimeZone.getDefault());
          String fromPos = XmlUtil.getAttributeStringValue(moveElm, "from-pos", movens);
          String toPos = XmlUtil.getAttributeStringValue(moveElm, "to-pos", movens);
          String assignedChassis = XmlUtil.getAttributeStringValue(moveElm, "assigned-chassis", movens);
          String truckId = XmlUtil.getAttributeStringValue(moveElm, "truck-id", movens);
          // A move counts as ongoing only when the attribute is present and true; a missing
          // attribute means false.
          boolean moveOngoing = Boolean.TRUE.equals(XmlUtil.getAttributeBooleanValue(moveElm, "ongoing", movens));

          createRgcMoveData(unitId, moveKind, railcar, workqueue, worker, emt, fromPos, toPos, stage, assignedChassis, truckId, moveOngoing);
        }
      }
    }
  }

  /**
   * Creates railcar platform objects
   */
  private List<RailcarPlatform> initRailCarPlatforms(Railcar inRailcar, long inDesiredPlatformCount) {
    Set<RailcarPlatform> railcarPlatforms = inRailcar.getRcarPlatforms();
    if(railcarPlatforms == null) {
      railcarPlatforms = new LinkedHashSet<RailcarPlatform>();
    }

    // Remove platforms whose seq # falls outside the desired range and platforms duplicating
    // the seq # of an already kept platform
    if(_avoidRailCarPlatformDuplication || inDesiredPlatformCount > 1L) {
      for(long platformId = 1; platformId <= inDesiredPlatformCount; platformId++) {
        RailcarPlatform firstMatchingPlatform = null;
        Iterator<RailcarPlatform> iterator = railcarPlatforms.iterator();
        while (iterator.hasNext()) {
          final RailcarPlatform platform = iterator.next();
          final Long platSeq = platform.getRcarplfRailcarPlatformDetails().getPlfdSequence();
          // A platform with a missing sequence, or one outside 1..N, is removed the first time the
          // scan meets it, in whichever pass of the outer loop that is.
          if (platSeq == null || platSeq > inDesiredPlatformCount || platSeq < 1) {
            LOGGER.info("removing " + platform + " for " + inRailcar + ", seq:" + platSeq + " falls outside the range [1-" + inDesiredPlatformCount + "]");
            iterator.remove();
            continue;
          }
          if (platSeq.equals(platformId)) {
            // Of several platforms with the same sequence, the one reached first in the set's
            // iteration order is kept.
            if (firstMatchingPlatform == null) {
              firstMatchingPlatform = platform; // pick first one!
            } else {
              // Remove platform which is != firstMatchingPlatform with the same seq.
              LOGGER.info("removing " + platform + " for " + inRailcar + ", seq:" + platSeq + ", " + firstMatchingPlatform + " with the same seq already exists");
              iterator.remove();
            }
          }
        }
      }
    }

    // Creation starts at size + 1 on the premise that the kept platforms are sequences 1..size.
    // Without pruning, creation starts at 1.
    final long initPlatformId = _avoidRailCarPlatformDuplication || inDesiredPlatformCount > 1 ? railcarPlatforms.size() + 1: 1;
    for(long platformId = initPlatformId; platformId <= inDesiredPlatformCount; platformId++) {
      RailcarPlatform platform = RailcarPlatform.createRailcarPlatform(inRailcar, platformId, String.valueOf(platformId));
      LOGGER.info("creating " + platform + ", seq:" + platformId);
      railcarPlatforms.add(platform);
    }

    inRailcar.setFieldValue(RailField.RCAR_PLATFORMS, railcarPlatforms);
    HibernateApi.getInstance().flush();

    List<RailcarPlatform> sortedList = new ArrayList<RailcarPlatform>(railcarPlatforms);
    // Platforms are ordered by ascending sequence. Ties, which can remain when no pruning ran, are
    // broken by ascending platform gkey, so the result is deterministic.
    Collections.sort(sortedList, new Comparator<RailcarPlatform>() {
      @Override
      public int compare(RailcarPlatform inLhs, RailcarPlatform inRhs) {
        return inLhs.getRcarplfRailcarPlatformDetails().getPlfdSequence() < inRhs.getRcarplfRailcarPlatformDetails().getPlfdSequence()? -1
                : inLhs.getRcarplfRailcarPlatformDetails().getPlfdSequence() > inRhs.getRcarplfRailcarPlatformDetails().getPlfdSequence()? 1
                : Long.signum(inLhs.getRcarplfGkey() - inRhs.getRcarplfGkey());
      }
    });

    return sortedList;
  }

  /**
   * The railcar visit's current slot, if it has a position, is used as the track and spot name.
   * Together with the platform sequence and the transfer point, it is handed to the rail manager
   * bean to locate the car. A visit with no position passes a null track name.
   */
  private void spotRailCarVisit(RailcarVisit inRailcarVisit, RailcarPlatform inPlatform, String inTransferPoint) throws Exception {
    LOGGER.info("spotRailCarVisit(" + inRailcarVisit + ", " + inPlatform + ", " + inTransferPoint + ")");

    LocPosition rcarvPosition = inRailcarVisit.getRcarvPosition();
    String trackNameWithSpot = null;
    if (rcarvPosition != null) {
      trackNameWithSpot = rcarvPosition.getPosSlot();
    }

    Long platFormId = inPlatform.getRcarplfRailcarPlatformDetails().getPlfdSequence();
    RailManager rm = (RailManager) Roastery.getBean("railManager");
    rm.locateByTransferPoint(inRailcarVisit.getRcarvGkey(), trackNameWithSpot, platFormId.intValue(), inTransferPoint);
  }

  /**
   * RgcTestUtils.purgeUnitsById runs first, so a rerun recreates the unit from scratch. The
   * inMoveKind argument carries the unit's kind attribute. For RDSC and RLOD the railcar must be
   * one created by initMoveData's trains; otherwise no unit is created and nothing is logged.
   */
  private void createUnitData(String inUnitId, String inMoveKind, String inRailcarId, String inUnitType, int inUnitLength, int inUnitHeight, String inUnitLastKnownPos) throws BizViolation {
    RgcTestUtils.purgeUnitsById(inUnitId);

    RailcarVisit rv = null;
    TrainVisitDetails tv = null;
    ControlRailTestUtils.RailCarTypeEnum railCarTypeEnum = null;
    if (inRailcarId != null) {
      rv = _railcarVisits.get(inRailcarId);
      if (rv != null) {
        // The outbound train visit is preferred. initMoveData always sets it, so the inbound visit
        // is only a fallback.
        tv = rv.getRcarvTrainVisitOutbound() != null ? rv.getRcarvTrainVisitOutbound() : rv.getRcarvTrainVisitInbound();
        RailcarType rcarType = rv.getRcarvRailcar().getRcarRailcarTemplateType();
        // The railcar's template type id is mapped back to the enum through the same ids that the
        // findOrCreate...Type methods create. Any other id leaves the enum null.
        if(rcarType.getRcartypId().equals(S2X20)) {
          railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S2X20;
        }
        else if(rcarType.getRcartypId().equals(S1X40)) {
          railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S1X40;
        }
        else if(rcarType.getRcartypId().equals(S3X20)) {
          railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S3X20;
        }
        else if(rcarType.getRcartypId().equals(S4X20)) {
          railCarTypeEnum = ControlRailTestUtils.RailCarTypeEnum.S4X20;
        }
      }
    }

    if ("RDSC".equals(inMoveKind)) {
      if (rv != null) {
        // A discharge unit is placed on the railcar at its last known slot. It uses the train's
        // carrier id, the railcar id and sequence, the train direction, and the operational
        // position of the railcar visit.
        UnitYardVisit uyv = ControlRailTestUtils.createUnitOnRailcar(
                inUnitId, inUnitType,
                tv.getCvdCv().getCvId(), rv.getRcarvId(), rv.getSeqNbr(),
                railCarTypeEnum, inUnitLastKnownPos , tv.getRvdtlsdDirection(), rv.getRcarvPosition().getPosOperationalPosId()
        );
        _unitYardVisits.put(inUnitId, uyv);
      }
    } else if ("RLOD".equals(inMoveKind)) {
      if (rv != null) {
        // A load unit starts in the yard, in transit state S40_YARD, and is bound to the railcar's
        // outbound carrier visit.
        UnitYardVisit uyv = ControlRailTestUtils.createUnitInYard(inUnitId, inUnitType, inUnitLastKnownPos, UfvTransitStateEnum.S40_YARD, rv.getOutboundCv());
        _unitYardVisits.put(inUnitId, uyv);
      }
    } else if ("YARD".equals(inMoveKind)) {
      // A pure yard unit has no rail carrier, so it is bound to the complex's generic vessel visit
      // instead.
      final CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
      UnitYardVisit uyv = ControlRailTestUtils.createUnitInYard(inUnitId, inUnitType, inUnitLastKnownPos, UfvTransitStateEnum.S40_YARD, vesselVisit);
      _unitYardVisits.put(inUnitId, uyv);
    } else {
      Assert.fail("Unsupported move kind: " + inMoveKind + " for " + inUnitId);
    }
  }

  /**
   * Creates one CHE according to its type and records it in _ches by id. An unsupported type is
   * only logged, and no entry is recorded under that id.
   */
  protected void createCheData(String inType, String inId, String inPoolId, String inPowId, String inStatus, String inPosType, String inPosSlot, Date inCheLastTime) throws BizViolation {
    if (CHE_TYPE_RGC.equals(inType)) {
      // The POW's dispatch mode is captured before initRgcChe. It is reapplied afterwards if the
      // CHE's point of work reports a different mode, together with the two-twenties flag for the
      // truck modes. The POW id must therefore already be in _pows.
      PowDispatchModeEnum prevDispatchMode = getPows().get(inPowId).getPointofworkDispatchModeEnum();
      // A missing or unrecognised status defaults to WORKING.
      CheStatusEnum status = CheStatusEnum.getEnum(inStatus) != null ? CheStatusEnum.getEnum(inStatus) : CheStatusEnum.WORKING;
      Che rgc = ControlRailTestUtils.initRgcChe(inId, inPoolId, inPowId, status);
      PointOfWork chePow = rgc.getChePointOfWork();
      if (prevDispatchMode != null && !prevDispatchMode.equals(chePow.getPointofworkDispatchModeEnum())) {
        chePow.setPointofworkDispatchModeEnum(prevDispatchMode);
        if (PowDispatchModeEnum.OPTIMIZETRUCKS.equals(prevDispatchMode) ||
                PowDispatchModeEnum.TRUCKSONLY.equals(prevDispatchMode)) {
          // Set the "Due to two 20' dischs" flag for Truck dispatching
          chePow.setPointofworkDoesTwoTwentiesDischarge(true);
        }
      }
      // The last-pos-type attribute is required for RGC CHEs. Only "Y" sets a 20-foot yard
      // position and the last time; any other value is logged and leaves the position unset.
      if(inPosType.equals("Y")) {
        LocPosition cheLastPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosSlot, null, EquipBasicLengthEnum.BASIC20, true);
        if(cheLastPos != null) {
          rgc.setCheLastKnownLocPos(cheLastPos);
        }
        rgc.setCheLastTime(inCheLastTime);
      } else {
        LOGGER.warn("Invalid che last location type: " + inPosType);
      }
      _ches.put(inId, rgc);
    } else if (CHE_TYPE_UTR.equals(inType)) {
      // UTR and ASC CHEs differ only in CheKindEnum: UTR becomes ITV and ASC becomes ASC. A
      // missing or unknown pool or POW id passes null.
      PointOfWork pow = inPowId != null ? _pows.get(inPowId) : null;
      ChePool pool = inPoolId != null ? _pools.get(inPoolId) : null;
      Che utrChe = ControlTestUtils.findOrCreateChe(inId, CheKindEnum.ITV, pool, pow);
      _ches.put(inId, utrChe);
    } else if (CHE_TYPE_ASC.equals(inType)) {
      PointOfWork pow = inPowId != null ? _pows.get(inPowId) : null;
      ChePool pool = inPoolId != null ? _pools.get(inPoolId) : null;
      Che utrChe = ControlTestUtils.findOrCreateChe(inId, CheKindEnum.ASC, pool, pow);
      _ches.put(inId, utrChe);
    } else {
      LOGGER.warn("Could not create CHE " + inId + ", unsupported CHE type: " + inType);
    }
  }

  /**
   * The CHE must already be in _ches, and last-pos-type must be present. "Y" sets a yard slot, and
   * a BizViolation from creating the position is logged rather than thrown. "R" sets a position on
   * the railcar visit's track. Any other type changes only the status.
   */
  protected void updateChePositionAndStatus(String inRailcarId, String inId, String inStatus, String inPosType, String inPosSlot, Date inCheLastTime) {
    Che rgc = _ches.get(inId);
    RailcarVisit railcarVisit = _railcarVisits.get(inRailcarId);
    if(inPosType.equals("Y")) {
      try {
      LocPosition cheLastPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosSlot, null, EquipBasicLengthEnum.BASIC20, true);
      if(cheLastPos != null) {
            rgc.setCheLastKnownLocPos(cheLastPos);
          }
          rgc.setCheLastTime(inCheLastTime);
      } catch(BizViolation bv){
        LOGGER.warn("Error occured while creating yard position:" + bv.getLocalizedMessage());
      }
    }
    else if( inPosType.equals("R"))
    {
      LocPosition trackSpotPosition = LocPosition.createYardRailTrackPosition(railcarVisit, inPosSlot, false);
      if(trackSpotPosition != null) {
        rgc.setCheLastKnownLocPos(trackSpotPosition);
      }
      rgc.setCheLastTime(inCheLastTime);
    }
    // The status is applied in every case, and a missing or unrecognised value becomes WORKING.
    CheStatusEnum statusEnum = CheStatusEnum.getEnum(inStatus) != null? CheStatusEnum.getEnum(inStatus) : CheStatusEnum.WORKING;
    rgc.setCheStatusEnum (statusEnum);
  }

  /**
   * Replaces the unit's work instruction with one built from the move element. The unit must have
   * been created by createUnitData, and the work queue must exist. The stage defaults to PLANNED,
   * and an ongoing move with a known worker ends in CARRY_UNDERWAY regardless of the stage given.
   */
  protected void createRgcMoveData(String inUnitId, String inMoveKind, String inRailcarId, String inWorkQueueName, String inWorker, Date inEmt
          , String inFromPos, String inToPos, String inMoveStage, String inAssignedChassis, String inTruckId, boolean inMoveOngoing) throws Exception {
    UnitYardVisit uyv = _unitYardVisits.get(inUnitId);

    // Remove any existing WIs of the unit before creating the new one
    List<WorkInstruction> existingWis = findExistingWorkInstructions(uyv);
    for(WorkInstruction existingWi: existingWis) {
      HibernateApi.getInstance().delete(existingWi);
    }
    HibernateApi.getInstance().flush();

    WorkQueue workQueue = _workQueues.get(inWorkQueueName);
    Assert.assertNotNull(workQueue);

    WorkInstruction workInstruction = null;
    WiMoveStageEnum moveStageEnum = WiMoveStageEnum.PLANNED;
    if(inMoveStage != null) {
      moveStageEnum = WiMoveStageEnum.getEnum(inMoveStage);
    }

    if("RDSC".equals(inMoveKind) || "YARD".equals(inMoveKind)) {
      // Discharge and yard moves target a yard position at to-pos, sized by the unit's basic
      // length. They get the RailDisch or YardMove kind and the AFT door direction.
      LocPosition yardPosition = LocPosition.createYardPosition(uyv.getUyvYard(), inToPos, null, uyv.getUyvUfv().getBasicLength(), false);
      WiMoveKindEnum moveKind = "RDSC".equals(inMoveKind) ? WiMoveKindEnum.RailDisch : WiMoveKindEnum.YardMove;
      workInstruction = InventoryTestUtils.createWorkInstruction(uyv, workQueue, moveKind, moveStageEnum, yardPosition);
      workInstruction.updateWiDoorDirection(DoorDirectionEnum.AFT);
    } else if("RLOD".equals(inMoveKind)) {
      // Rail loads use POW1, or POW2 when POW1 is not defined. The destination is the to-pos slot
      // on the railcar visit.
      PointOfWork pow = _pows.get("POW1");
      if(pow == null){
        pow = _pows.get("POW2");
      }
      RailcarVisit railcarVisit = _railcarVisits.get(inRailcarId);
      LocPosition railcarPos = LocPosition.createRailcarPosition(railcarVisit, inToPos, null);
      workInstruction = ControlRailTestUtils.planUnitRailLoad(uyv, railcarPos, pow, inWorkQueueName);
      // The stage returned by planUnitRailLoad is overridden only when it differs from the
      // requested or default stage.
      if(!moveStageEnum.equals(workInstruction.getWiMoveStage())){
        workInstruction.updateWiMoveStage(moveStageEnum);
      }
    } else {
      Assert.fail("Unsupported move kind: " + inMoveKind + " for " + inUnitId);
    }

    if(workInstruction != null){
      if(inAssignedChassis != null){
        workInstruction.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, inAssignedChassis);
      }
      if(inTruckId != null){
        // The truck is found by short name in the thread yard and must exist. It gets a new work
        // assignment with UNKNOWN status and purpose, which is attached as the instruction's ITV
        // assignment.
        Che utrChe = Che.findCheByShortName(inTruckId, ContextHelper.getThreadYard());
        Assert.assertNotNull(utrChe);
        final WorkAssignment utrWa = WorkAssignment.create(utrChe);
        utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
        utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
        workInstruction.updateWiItvWorkAssignment(utrWa);
      }
      if(inWorker != null){
        // A worker id not found in _ches is ignored, so the instruction is not nominated to any
        // CHE.
        Che rgc = _ches.get(inWorker);
        if(rgc != null) {
          workInstruction.setFieldValue(MovesField.WI_NOMINATED_CHE, rgc.getCheGkey());
          if (inMoveOngoing) {
            final WorkAssignment utrWa = WorkAssignment.create(rgc);
            utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
            workInstruction.updateWiCheWorkAssignment(utrWa);
            workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
          }
        }
      }
      if(inEmt != null){
        workInstruction.setEstimatedMoveTime(inEmt);
      }

      // Recorded by unit id, so a second move for the same unit replaces the first entry.
      addWorkInstruction(inUnitId, workInstruction);
    }
  }

  /**
   * Returns every work instruction whose unit yard visit gkey matches, through a domain query on
   * the WI_UYV field.
   */
  public List<WorkInstruction> findExistingWorkInstructions(UnitYardVisit inUyv) {
    final DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, inUyv.getUyvGkey()));
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }


  /**
   * Persists the setting at the user context's highest scope level, using the scope coordinate of
   * that same level.
   */
  public void setSetting(Config inConfig, Object inValue) {
    ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
    UserContext userContext = ContextHelper.getThreadUserContext();
    ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
    long scope = scopeCoordinates.getMaxScopeLevel();
    Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
    cp.persistConfigSetting(userContext, inConfig, inValue, scope, scopeGkey);
  }

  /**
   * The ids passed to createFlatCarType match the S2X20 to S4X20 constants that createUnitData
   * compares, which is how a unit's railcar type is resolved back to the enum.
   */
  private RailcarType getRailcarType(@NotNull ControlRailTestUtils.RailCarTypeEnum inRailCarTypeEnum) {
    switch (inRailCarTypeEnum) {
      case S2X20:
        return findOrCreateRailCarTypeS2X20();
      case S1X40:
        return findOrCreateRailCarTypeS1X40();
      case S3X20:
        return findOrCreateRailcarTypeS3X20();
      case S4X20:
        return findOrCreateRailcarTypeS4X20();
      default:
        throw BizFailure.create("Unexpected rail car type: " + inRailCarTypeEnum.toString());
    }
  }

  private RailcarType findOrCreateRailCarTypeS2X20() {
    return RailcarType.createFlatCarType("2X20", Long.valueOf(2), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
  }

  private RailcarType findOrCreateRailCarTypeS1X40() {
    return RailcarType.createFlatCarType("1X40", Long.valueOf(2), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
  }

  private RailcarType findOrCreateRailcarTypeS3X20() {
    return RailcarType.createFlatCarType("3X20", Long.valueOf(3), true, true, true);
  }

  private RailcarType findOrCreateRailcarTypeS4X20() {
    return RailcarType.createFlatCarType("4X20", Long.valueOf(4), true, true, true);
  }

  public String getTrackPlanId() {
    return _trackPlanId;
  }

  public TrackPlan getTrackPlan() {
    return _trackPlan;
  }

  public List<String> getTrackNameList() {
    return _trackNameList;
  }

  public Set<String> getTransferPoints() {
    return _transferPoints;
  }

  public Map<String, StackBlock> getTransferZones() {
    return _transferZones;
  }

  /**
   * Reloads the zone by the primary key of the stored instance instead of returning that instance.
   * The id must be one recorded by createRailTzs or createStackBlockTzs.
   */
  public StackBlock getTransferZone(String inTzId) {
    return StackBlock.hydrate(_transferZones.get(inTzId).getPrimaryKey());
  }

  public Map<String, TrainVisitDetails> getTrainVisits() {
    return _trainVisits;
  }

  public Map<String, RailcarVisit> getRailcarVisits() {
    return _railcarVisits;
  }

  /**
   * Gkeys of all railcar visits recorded by initMoveData, in the map's iteration order.
   */
  public List<Serializable> getRailcarVisitsGKeys() {
    return getRailcarVisits().values().stream()
            .map(rcv -> rcv.getRcarvGkey())
            .collect(Collectors.toList());
  }

  /**
   * Keeps only units whose basic length is BASIC20 and returns their unit facility visit primary
   * keys as Longs.
   */
  public List<Long> get20FtUfvGKeys() {
    return _unitYardVisits.values().stream()
            .filter(uyv -> uyv.getUyvUfv().getBasicLength().equals(EquipBasicLengthEnum.BASIC20))
            .map(uyv -> (Long) uyv.getUyvUfv().getPrimaryKey())
            .collect(Collectors.toList());
  }

  /**
   * Same as get20FtUfvGKeys, but for units whose basic length is BASIC40.
   */
  public List<Long> get40FtUfvGKeys() {
    return _unitYardVisits.values().stream()
            .filter(uyv -> uyv.getUyvUfv().getBasicLength().equals(EquipBasicLengthEnum.BASIC40))
            .map(uyv -> (Long) uyv.getUyvUfv().getPrimaryKey())
            .collect(Collectors.toList());
  }

  /**
   * Primary keys of all recorded units, with no length filter.
   */
  public List<Long> getUfvGKeys() {
    return _unitYardVisits.values().stream()
            .map(uyv -> (Long) uyv.getUyvUfv().getPrimaryKey())
            .collect(Collectors.toList());
  }

  public Map<String, UnitYardVisit> getUnitYardVisits() {
    return _unitYardVisits;
  }

  /**
   * Reloads the railcar visit by primary key. The id must belong to a railcar created by
   * initMoveData.
   */
  public RailcarVisit getRailcarVisit(String inRailcarId) {
    return RailcarVisit.hydrate(_railcarVisits.get(inRailcarId).getPrimaryKey());
  }

  public Map<String, WorkInstruction> getWorkInstructions() {
    return _workInstructions;
  }

  /**
   * The unit id is the key, so adding a second instruction for a unit replaces the first;
   * insertion order is kept by the LinkedMap.
   */
  public void addWorkInstruction(String inUnitId, WorkInstruction inWi) {
    _workInstructions.put(inUnitId, inWi);
  }

  /**
   * Reloads the unit's work instruction by primary key. The unit must have a recorded move.
   */
  public WorkInstruction getWorkInstruction(String inUnitId) {
    return WorkInstruction.hydrate(_workInstructions.get(inUnitId).getPrimaryKey());
  }

  public Map<String, PointOfWork> getPows() {
    return _pows;
  }

  public Map<String, WorkShift> getWorkShifts() {
    return _workShifts;
  }

  public Map<String, WorkQueue> getWorkQueues() {
    return _workQueues;
  }

  public Map<String, CheZone> getCheZones() {
    return _chesZones;
  }

  /**
   * Gkey of the first track plan in the layout document, or null before initLayoutData or when
   * there are no track plans.
   */
  public Long getTrackPlanGkey() {
    return _trackPlanGkey;
  }

  /**
   * Gkey of the last stack block created, or null if the layout has none.
   */
  public Long getAscBlockGkey() {
    return _blockGkey;
  }

  /**
   * True once initLayoutData has imported an SNX model; this switches transfer-zone creation to
   * lookup and skips layoutRailYard.
   */
  public boolean yardBinModelImportedFromSnx() {
    return _snxYardBinModelGkey != null;
  }

  // Get default path for test execution results
  public static String getDefaultOutputPath(@NotNull String inTestCaseName) {
    // Builds the folder path "/build/testresults/rgc/<test case name>/", with a trailing slash.
    return "/build/testresults/rgc/" + inTestCaseName + "/";
  }

  // XML document to define track, block and POW data
  protected Document _layoutDataDocument;

  // XML document to define various moves (orders)
  protected Document _moveDataDocument;

  // If the test prefers to load the yard bin model from a SNX file - save the corresponding bin mode gkey
  protected Long _snxYardBinModelGkey;
  /**
   * First track plan's id; later plans do not replace it.
   */
  protected String _trackPlanId;
  protected TrackPlan _trackPlan;
  /**
   * Track names of every plan, in document order, including duplicates across plans.
   */
  protected List<String> _trackNameList = new ArrayList<String>();
  /**
   * Transfer zones from track plans and stack blocks, keyed by zone name.
   */
  protected Map<String, StackBlock> _transferZones = new HashMap<String, StackBlock>();
  /**
   * Distinct transfer points named by railcars in the move document.
   */
  protected Set<String> _transferPoints = new HashSet<String>();
  protected Map<String, PointOfWork> _pows = new HashMap<String, PointOfWork>();
  protected Map<String, ChePool> _pools = new HashMap<String, ChePool>();
  protected Map<String, WorkShift> _workShifts = new HashMap<String, WorkShift>();
  protected Map<String, WorkQueue> _workQueues = new HashMap<String, WorkQueue>();
  protected Map<String, TrainVisitDetails> _trainVisits = new HashMap<String, TrainVisitDetails>();
  protected Map<String, RailcarVisit> _railcarVisits = new HashMap<String, RailcarVisit>();
  protected Map<String, UnitYardVisit> _unitYardVisits = new HashMap<String, UnitYardVisit>();
  /**
   * RGC, UTR and ASC CHEs keyed by id. Move workers and CHE position updates look them up here.
   */
  protected Map<String, Che> _ches = new HashMap<String, Che>();
  /**
   * One zone per CHE id: the last range created for that CHE.
   */
  protected Map<String, CheZone> _chesZones = new HashMap<String, CheZone>();
  protected Long _trackPlanGkey;
  protected Long _blockGkey;
  /**
   * When set, initRailCarPlatforms prunes and tops up platforms even when only one platform is
   * wanted.
   */
  public boolean _avoidRailCarPlatformDuplication;
  /**
   * Recreated by initMoveData. It is a LinkedMap so that getWorkInstructions returns instructions
   * in creation order.
   */
  protected Map<String, WorkInstruction> _workInstructions = new LinkedMap();

  protected static final String CHE_TYPE_RGC = "RGC";
  protected static final String CHE_TYPE_UTR = "UTR";
  protected static final String CHE_TYPE_ASC = "ASC";
  private static final String S2X20 = "2X20";
  private static final String S1X40 = "1X40";
  private static final String S3X20 = "3X20";
  private static final String S4X20 = "4X20";
  private static final String NULL = "NULL";
  /**
   * Push rate passed to findOrCreatePow for every POW created from the work data.
   */
  protected static final Long DEAFULT_RAIL_POW_PUSH_RATE = 40L;

  private static final Logger LOGGER = Logger.getLogger(RgcSchedulerTestData.class);

  static {
    // Forces INFO level on this logger, so the import and platform messages are logged whatever
    // the log configuration sets.
    LOGGER.setLevel(Level.INFO);
  }
}
