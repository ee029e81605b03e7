/*
 * Reads an XML document of container-move test scenarios and turns it into maps of job test data
 * objects, one map per move type: vessel load, vessel discharge, inter-block, rail discharge and
 * rail load. Each public getter hands the path to a private parser, and all five parsers follow
 * one pattern: load the document, walk every "testData" child of the root, reduce each "unit"
 * child through ControlTestDataXmlUtil.parseUnit, and copy the parsed fields into a fresh data
 * object keyed by the testData id. The parsers differ only in which origin, destination, quay
 * crane, transfer zone and rail fields they copy. No state is kept between calls, so the getters
 * may be called in any order and each call reloads the file.
 */
package com.talbero.control.data.provider;

import com.talbero.argo.util.XmlUtil;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.ControlTestDataXmlUtil;
import com.talbero.control.data.UnitMoveTestData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Provides single container move test data (vessel load/discharge, inter-block, rail load/discharge)
 * by parsing the given xml file.
 */

public class SingleCntrMoveDataProvider {

  /**
   * Vessel Load
   */
  public static Map<String, BasicVesselLoadJobTestData> getVesselLoadTestData(final String inXmlFilePath) {
    // The returned map follows the order of the testData elements in the file; a null path gives
    // an empty map.
    return parseCntrLoadData(inXmlFilePath);
  }

  /**
   * InterBlock
   */
  public static Map<String, BasicInterBlockJobTestData> getInterBlockTestData(final String inXmlFilePath) {
    // Each entry describes one container moved from one yard block transfer zone to another.
    return parseCntrInterBlockData(inXmlFilePath);
  }

  /**
   * Vessel Discharge
   */
  public static Map<String, BasicVesselDschOnAgvJobTestData> getVesselDischargeTestData(final String inXmlFilePath) {
    // The quay crane fields of each entry come from the unit's origin, because a discharge starts
    // at the crane.
    return parseCntrDschData(inXmlFilePath);
  }

  /**
   * Rail Discharge
   */
  public static Map<String, BasicRailDschJobTestData> getRailDischargeTestData(final String inXmlFilePath) {
    // Entries carry no origin position; the move is described by the train, railcar and track plan
    // fields plus the destination block.
    return parseRailDschData(inXmlFilePath);
  }

  /**
   * Rail Load
   */
  public static Map<String, BasicRailLoadJobTestData> getRailLoadTestData(final String inXmlFilePath) {
    // Entries pair an origin yard block transfer zone with a train, railcar and track plan slot.
    return parseRailLoadData(inXmlFilePath);
  }

  /**
   * For a load the unit's origin block transfer zone supplies the yard side and its destination
   * quay crane fields supply the vessel side.
   */
  private static Map<String, BasicVesselLoadJobTestData> parseCntrLoadData(final String inXmlFilePath) {
    // A LinkedHashMap keeps the testData ids in document order, so callers iterating the map see
    // the scenarios as written in the file.
    Map<String, BasicVesselLoadJobTestData> dataMap = new LinkedHashMap<String, BasicVesselLoadJobTestData>();
    // A null path is treated as "no data" and yields an empty, still modifiable map rather than an
    // exception.
    if (inXmlFilePath == null) {
      return dataMap;
    }

    Document doc = XmlUtil.load(inXmlFilePath);
    // This check, like the other asserts here, runs only when the JVM has assertions enabled;
    // without them a failed load surfaces at the next line.
    assert (doc != null);
    Element root = doc.getRootElement();

    // Build map of different sets of data, keyed by the testData id
    List<Element> testDataElements = root.getChildren("testData");
    // JDOM returns an empty list when no child matches, so a file without testData elements
    // produces an empty map.
    assert (testDataElements != null);


    for (Element testDataElement : testDataElements) {

      BasicVesselLoadJobTestData singleCntrMoveData = new BasicVesselLoadJobTestData();
      // If the id attribute is absent JDOM returns null, and LinkedHashMap accepts null as a key.
      String id = testDataElement.getAttributeValue("id");

      List<Element> unitElmList = testDataElement.getChildren("unit");
      // With assertions disabled, a testData element without units still produces an entry whose
      // fields keep their defaults.
      assert (!unitElmList.isEmpty());
      // Every unit writes to the same data object, so when a testData holds several units the last
      // one's values win; for example, units U1 then U2 leave unit id U2.
      for (Element unitElm : unitElmList) {
        UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);

        singleCntrMoveData.setUnitId(unitMoveTestData.getUnitId());
        singleCntrMoveData.setFetchCheName(unitMoveTestData.getFetchCheName());
        singleCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
        singleCntrMoveData.setPutCheName(unitMoveTestData.getPutCheName());

        // Each position is stored twice, once as the carrying machine's slot and once in its ECS
        // text form, and both must stay in step.
        singleCntrMoveData.setLocSlotItv(unitMoveTestData.getCarryChePos());
        singleCntrMoveData.setPosOnItvEcsFormat(unitMoveTestData.getEcsCarryChePos());

        singleCntrMoveData.setOrigin(unitMoveTestData.getOriginPos());
        singleCntrMoveData.setOriginPositionEcsFormat(unitMoveTestData.getEcsOriginPos());

        singleCntrMoveData.setDestination(unitMoveTestData.getDestPos());
        singleCntrMoveData.setDestinationPositionEcsFormat(unitMoveTestData.getEcsDestPos());

        singleCntrMoveData.setOriginAscBlockName(unitMoveTestData.getOriginAscBlockName());
        singleCntrMoveData.setOriginAscBlockTzName(unitMoveTestData.getOriginAscBlockTzName());
        singleCntrMoveData.setOriginTzPosition(unitMoveTestData.getOriginTzPosition());
        // The ECS form of the origin transfer zone slot goes into the AutoDbPos setter for the
        // transfer zone slot.
        singleCntrMoveData.setAutoDbPosWsTzSlot(unitMoveTestData.getEcsOriginTzPosition());

        // Carrier visit, quay crane ids and every trolley, platform and transfer point slot are
        // read from the destination side, since the crane is where a load ends.
        singleCntrMoveData.setCvId(unitMoveTestData.getDestCvId());
        singleCntrMoveData.setQcRefId(unitMoveTestData.getDestQcRefId());
        singleCntrMoveData.setQcTransId(unitMoveTestData.getDestQcTranId());
        singleCntrMoveData.setLocSlotQcMainTrolley(unitMoveTestData.getDestQcMainTrolley());
        singleCntrMoveData.setAutoDbPosQcMainTrolley(unitMoveTestData.getEcsDestQcMainTrolley());
        singleCntrMoveData.setLocSlotQcPlatform(unitMoveTestData.getDestQcPlatform());
        singleCntrMoveData.setAutoDbPosQcPlatform(unitMoveTestData.getEcsDestQcPlatform());
        singleCntrMoveData.setLocSlotQcPortalTrolley(unitMoveTestData.getDestQcPortalTrolley());
        singleCntrMoveData.setAutoDbPosQcPortalTrolley(unitMoveTestData.getEcsDestQcPortalTrolley());
        singleCntrMoveData.setLocSlotQcTz(unitMoveTestData.getDestQcTp());
        singleCntrMoveData.setAutoDbPosQcTp(unitMoveTestData.getEcsDestQcTp());

      }
      // A repeated id replaces the earlier entry's value but, as LinkedHashMap does, keeps the
      // position of its first insertion.
      dataMap.put(id, singleCntrMoveData);
    }
    return dataMap;
  }

  /**
   * A mirror of the load parser: quay crane fields come from the unit's origin and the yard
   * transfer zone from its destination.
   */
  private static Map<String, BasicVesselDschOnAgvJobTestData> parseCntrDschData(final String inXmlFilePath) {
    Map<String, BasicVesselDschOnAgvJobTestData> dataMap = new LinkedHashMap<String, BasicVesselDschOnAgvJobTestData>();
    if (inXmlFilePath == null) {
      return dataMap;
    }

    Document doc = XmlUtil.load(inXmlFilePath);
    assert (doc != null);

    Element root = doc.getRootElement();

    // Build map of different sets of data, keyed by the testData id
    List<Element> testDataElements = root.getChildren("testData");
    assert (testDataElements != null);

    for (Element testDataElement : testDataElements) {

      BasicVesselDschOnAgvJobTestData singleCntrMoveData = new BasicVesselDschOnAgvJobTestData();
      String id = testDataElement.getAttributeValue("id");

      List<Element> unitElmList = testDataElement.getChildren("unit");
      assert (!unitElmList.isEmpty());
      for (Element unitElm : unitElmList) {
        UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);

        singleCntrMoveData.setUnitId(unitMoveTestData.getUnitId());
        singleCntrMoveData.setFetchCheName(unitMoveTestData.getFetchCheName());
        singleCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
        singleCntrMoveData.setPutCheName(unitMoveTestData.getPutCheName());

        singleCntrMoveData.setLocSlotItv(unitMoveTestData.getCarryChePos());
        singleCntrMoveData.setPosOnItvEcsFormat(unitMoveTestData.getEcsCarryChePos());

        singleCntrMoveData.setOrigin(unitMoveTestData.getOriginPos());
        singleCntrMoveData.setOriginPositionEcsFormat(unitMoveTestData.getEcsOriginPos());

        singleCntrMoveData.setDestination(unitMoveTestData.getDestPos());
        singleCntrMoveData.setDestinationPositionEcsFormat(unitMoveTestData.getEcsDestPos());

        // The carrier visit and all crane slots use the origin getters here, the reverse of the
        // load parser.
        singleCntrMoveData.setCvId(unitMoveTestData.getOriginCvId());
        singleCntrMoveData.setQcRefId(unitMoveTestData.getOriginQcRefId());
        singleCntrMoveData.setQcTransId(unitMoveTestData.getOriginQcTranId());
        singleCntrMoveData.setLocSlotQcMainTrolley(unitMoveTestData.getOriginQcMainTrolley());
        singleCntrMoveData.setAutoDbPosQcMainTrolley(unitMoveTestData.getEcsOriginQcMainTrolley());
        singleCntrMoveData.setLocSlotQcPlatform(unitMoveTestData.getOriginQcPlatform());
        singleCntrMoveData.setAutoDbPosQcPlatform(unitMoveTestData.getEcsOriginQcPlatform());
        singleCntrMoveData.setLocSlotQcPortalTrolley(unitMoveTestData.getOriginQcPortalTrolley());
        singleCntrMoveData.setAutoDbPosQcPortalTrolley(unitMoveTestData.getEcsOriginQcPortalTrolley());
        singleCntrMoveData.setLocSlotQcTz(unitMoveTestData.getOriginQcTp());
        singleCntrMoveData.setAutoDbPosQcTp(unitMoveTestData.getEcsOriginQcTp());

        // The yard side of a discharge is the destination block and its transfer zone.
        singleCntrMoveData.setDestinationAscBlockName(unitMoveTestData.getDestAscBlockName());
        singleCntrMoveData.setDestinationAscBlockTzName(unitMoveTestData.getDestAscBlockTzName());
        singleCntrMoveData.setDestinationTzPosition(unitMoveTestData.getDestTzPosition());
        // The ECS form of the destination transfer zone slot lands in the same AutoDbPos setter
        // that the load parser fills from the origin side.
        singleCntrMoveData.setAutoDbPosWsTzSlot(unitMoveTestData.getEcsDestTzPosition());

        // The apron position is built from the fetching machine's name rather than read from the
        // XML; a fetch name of QC01 gives "QCSTACK.QC01.C".
        singleCntrMoveData.setAutoDbPosApron("QCSTACK." + unitMoveTestData.getFetchCheName() +
            "." + "C");
      }
      // Keyed and ordered as in the load parser, with a repeated id replacing the earlier value.
      dataMap.put(id, singleCntrMoveData);
    }
    return dataMap;
  }

  /**
   * Both ends of the move are yard transfer zones, so both origin and destination block fields are
   * filled and no crane fields are copied.
   */
  private static Map<String, BasicInterBlockJobTestData> parseCntrInterBlockData(final String inXmlFilePath) {
    Map<String, BasicInterBlockJobTestData> dataMap = new LinkedHashMap<String, BasicInterBlockJobTestData>();
    if (inXmlFilePath == null) {
      return dataMap;
    }

    Document doc = XmlUtil.load(inXmlFilePath);
    assert (doc != null);

    Element root = doc.getRootElement();
    // Build map of different sets of data, keyed by the testData id
    List<Element> testDataElements = root.getChildren("testData");
    assert (testDataElements != null);

    for (Element testDataElement : testDataElements) {

      BasicInterBlockJobTestData singleCntrMoveData = new BasicInterBlockJobTestData();
      String id = testDataElement.getAttributeValue("id");

      List<Element> unitElmList = testDataElement.getChildren("unit");
      assert (!unitElmList.isEmpty());
      for (Element unitElm : unitElmList) {
        UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);

        singleCntrMoveData.setUnitId(unitMoveTestData.getUnitId());
        singleCntrMoveData.setFetchCheName(unitMoveTestData.getFetchCheName());
        singleCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
        singleCntrMoveData.setPutCheName(unitMoveTestData.getPutCheName());

        singleCntrMoveData.setLocSlotItv(unitMoveTestData.getCarryChePos());
        singleCntrMoveData.setPosOnItvEcsFormat(unitMoveTestData.getEcsCarryChePos());

        singleCntrMoveData.setOrigin(unitMoveTestData.getOriginPos());
        singleCntrMoveData.setOriginPositionEcsFormat(unitMoveTestData.getEcsOriginPos());

        singleCntrMoveData.setDestination(unitMoveTestData.getDestPos());
        singleCntrMoveData.setDestinationPositionEcsFormat(unitMoveTestData.getEcsDestPos());

        singleCntrMoveData.setOriginAscBlockName(unitMoveTestData.getOriginAscBlockName());
        singleCntrMoveData.setOriginAscBlockTzName(unitMoveTestData.getOriginAscBlockTzName());
        singleCntrMoveData.setOriginTzPosition(unitMoveTestData.getOriginTzPosition());
        // The ECS transfer zone positions go into ITV-position setters here instead of the
        // AutoDbPos setters used by the vessel parsers.
        singleCntrMoveData.setItvPositionAtOriginTzEcsFormat(unitMoveTestData.getEcsOriginTzPosition());

        // Destination fields match the origin ones one to one, so a change to one side usually
        // needs the same change on the other.
        singleCntrMoveData.setDestinationAscBlockName(unitMoveTestData.getDestAscBlockName());
        singleCntrMoveData.setDestinationAscBlockTzName(unitMoveTestData.getDestAscBlockTzName());
        singleCntrMoveData.setDestinationTzPosition(unitMoveTestData.getDestTzPosition());
        singleCntrMoveData.setItvPositionAtDestTzEcsFormat(unitMoveTestData.getEcsDestTzPosition());

      }
      dataMap.put(id, singleCntrMoveData);
    }
    return dataMap;
  }

  /**
   * Reads rail discharges, where the unit leaves a railcar and ends in a yard block transfer zone.
   */
  private static Map<String, BasicRailDschJobTestData> parseRailDschData(final String inXmlFilePath) {
    Map<String, BasicRailDschJobTestData> dataMap = new LinkedHashMap<String, BasicRailDschJobTestData>();
    if (inXmlFilePath == null) {
      return dataMap;
    }

    Document doc = XmlUtil.load(inXmlFilePath);
    assert (doc != null);

    Element root = doc.getRootElement();

    // Build map of different sets of data, keyed by the testData id
    List<Element> testDataElements = root.getChildren("testData");
    assert (testDataElements != null);

    for (Element testDataElement : testDataElements) {

      BasicRailDschJobTestData singleCntrMoveData = new BasicRailDschJobTestData();
      String id = testDataElement.getAttributeValue("id");

      List<Element> unitElmList = testDataElement.getChildren("unit");
      assert (!unitElmList.isEmpty());
      for (Element unitElm : unitElmList) {
        UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);

        singleCntrMoveData.setUnitId(unitMoveTestData.getUnitId());
        singleCntrMoveData.setFetchCheName(unitMoveTestData.getFetchCheName());
        singleCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
        singleCntrMoveData.setPutCheName(unitMoveTestData.getPutCheName());

        singleCntrMoveData.setLocSlotItv(unitMoveTestData.getCarryChePos());
        singleCntrMoveData.setPosOnItvEcsFormat(unitMoveTestData.getEcsCarryChePos());

        // Only destination positions are copied; the start of the move is given by the railcar
        // fields below.
        singleCntrMoveData.setDestination(unitMoveTestData.getDestPos());
        singleCntrMoveData.setDestinationPositionEcsFormat(unitMoveTestData.getEcsDestPos());

        // Train visit, railcar visit and railcar sequence together identify where on the train the
        // unit sits.
        singleCntrMoveData.setTrainCvId(unitMoveTestData.getTrainCvId());
        singleCntrMoveData.setRailcarCvId(unitMoveTestData.getRailcarCvId());
        singleCntrMoveData.setRailcarSequence(unitMoveTestData.getRailcarSequence());

        singleCntrMoveData.setPosOnRailCar(unitMoveTestData.getPosOnRailcar());
        singleCntrMoveData.setRailcarPos(unitMoveTestData.getRailcarPos());

        singleCntrMoveData.setTrackPlanName(unitMoveTestData.getTrackPlanName());
        singleCntrMoveData.setTrackPlanTzName(unitMoveTestData.getTrackPlanTzName());
        singleCntrMoveData.setTrackPlanTzSlot(unitMoveTestData.getTrackPlanTzSlot());
        // The ECS track plan zone value is stored through the TrackPlanTz setter here, whereas the
        // rail load parser stores the same getter through a TrackSpotTz setter.
        singleCntrMoveData.setAutoDbPosTrackPlanTz(unitMoveTestData.getTrackPlanTzEcs());
        singleCntrMoveData.setAutoDbPosRailcarPos(unitMoveTestData.getRailcarPosEcs());

        singleCntrMoveData.setDestinationAscBlockName(unitMoveTestData.getDestAscBlockName());
        singleCntrMoveData.setDestinationAscBlockTzName(unitMoveTestData.getDestAscBlockTzName());
        // The destination transfer zone slot goes through setDestinationTz, not the
        // setDestinationTzPosition used by the discharge and inter-block parsers.
        singleCntrMoveData.setDestinationTz(unitMoveTestData.getDestTzPosition());
        singleCntrMoveData.setAutoDbPosDestinationTz(unitMoveTestData.getEcsDestTzPosition());
      }
      dataMap.put(id, singleCntrMoveData);
    }
    return dataMap;
  }

  /**
   * Reads rail loads, where the unit leaves a yard block transfer zone and is put on a railcar.
   */
  private static Map<String, BasicRailLoadJobTestData> parseRailLoadData(final String inXmlFilePath) {
    Map<String, BasicRailLoadJobTestData> dataMap = new LinkedHashMap<String, BasicRailLoadJobTestData>();
    if (inXmlFilePath == null) {
      return dataMap;
    }

    Document doc = XmlUtil.load(inXmlFilePath);
    assert (doc != null);

    Element root = doc.getRootElement();
    // Build map of different sets of data, keyed by the testData id
    List<Element> testDataElements = root.getChildren("testData");
    assert (testDataElements != null);

    for (Element testDataElement : testDataElements) {

      BasicRailLoadJobTestData singleCntrMoveData = new BasicRailLoadJobTestData();
      String id = testDataElement.getAttributeValue("id");

      List<Element> unitElmList = testDataElement.getChildren("unit");
      assert (!unitElmList.isEmpty());
      for (Element unitElm : unitElmList) {
        UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);

        singleCntrMoveData.setUnitId(unitMoveTestData.getUnitId());
        singleCntrMoveData.setFetchCheName(unitMoveTestData.getFetchCheName());
        singleCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
        singleCntrMoveData.setPutCheName(unitMoveTestData.getPutCheName());

        singleCntrMoveData.setLocSlotItv(unitMoveTestData.getCarryChePos());
        singleCntrMoveData.setPosOnItvEcsFormat(unitMoveTestData.getEcsCarryChePos());

        singleCntrMoveData.setOrigin(unitMoveTestData.getOriginPos());
        singleCntrMoveData.setOriginPositionEcsFormat(unitMoveTestData.getEcsOriginPos());

        singleCntrMoveData.setOriginAscBlockName(unitMoveTestData.getOriginAscBlockName());
        singleCntrMoveData.setOriginAscBlockTzName(unitMoveTestData.getOriginAscBlockTzName());
        // Only this parser also copies the origin transfer zone type.
        singleCntrMoveData.setOriginAscBlockTzType(unitMoveTestData.getOriginAscBlockTzType());
        singleCntrMoveData.setOriginTzPosition(unitMoveTestData.getOriginTzPosition());
        singleCntrMoveData.setAutoDbPosOriginTz(unitMoveTestData.getEcsOriginTzPosition());

        singleCntrMoveData.setTrainCvId(unitMoveTestData.getTrainCvId());
        singleCntrMoveData.setRailcarCvId(unitMoveTestData.getRailcarCvId());
        singleCntrMoveData.setRailcarSequence(unitMoveTestData.getRailcarSequence());

        singleCntrMoveData.setPosOnRailCar(unitMoveTestData.getPosOnRailcar());
        singleCntrMoveData.setRailcarPos(unitMoveTestData.getRailcarPos());

        singleCntrMoveData.setTrackPlanName(unitMoveTestData.getTrackPlanName());
        singleCntrMoveData.setTrackPlanTzName(unitMoveTestData.getTrackPlanTzName());
        singleCntrMoveData.setTrackPlanTzSlot(unitMoveTestData.getTrackPlanTzSlot());
        // Same source value as the rail discharge track plan field, but written through the
        // TrackSpotTz setter of the load data type.
        singleCntrMoveData.setAutoDbPosTrackSpotTz(unitMoveTestData.getTrackPlanTzEcs());
        singleCntrMoveData.setAutoDbPosRailcarPos(unitMoveTestData.getRailcarPosEcs());
      }
      // One entry per testData id, in document order, with the last unit's values as in the other
      // parsers.
      dataMap.put(id, singleCntrMoveData);
    }
    return dataMap;
  }

}
