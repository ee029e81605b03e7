/*
 * Reads twin-container move test cases from an XML file and builds one test-data object per
 * "testData" element, keyed by that element's id attribute. The three public getters differ only
 * in the concrete class they ask the private parser to create; each then copies the parser's map
 * into a map of that exact type, keeping document order. Within each test case,
 * ControlTestDataXmlUtil.parseUnit turns every "unit" child into a UnitMoveTestData, whose values
 * fill the slot-1 or slot-2 fields of the object. No state is kept between calls.
 */
package com.talbero.control.data.provider;

import com.talbero.argo.util.XmlUtil;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.ControlTestDataXmlUtil;
import com.talbero.control.data.UnitMoveTestData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds only static helpers and no fields, so calls never affect each other.
 */
public class TwinCntrMoveDataProvider {

	/**
	 * A null path returns an empty map without loading anything; otherwise entries come back in
	 * the order their testData elements appear in the file.
	 */
	public static Map<String, BasicVesselTwinLoadJobTestData> getVesselTwinLoadTestData(String inXmlFilePath) {
		Map<String, BasicVesselTwinLoadJobTestData> twinLoadDataMap = new LinkedHashMap<String, BasicVesselTwinLoadJobTestData>();
		if (inXmlFilePath == null) {
			return twinLoadDataMap;
		}
		Map<String, ? extends BaseTwinCntrMoveTestData> twinDataMap = parseTwinCntrMoveData(BasicVesselTwinLoadJobTestData.class, inXmlFilePath);
		for(String id : twinDataMap.keySet()) {
			// The cast succeeds because the parser fills its map only with instances of the class
			// passed to it.
			twinLoadDataMap.put(id, (BasicVesselTwinLoadJobTestData)twinDataMap.get(id));
		}
		return twinLoadDataMap;
	}

	/**
	 * Same flow as the vessel load getter, but it asks the parser for
	 * BasicInterBlockTwinJobTestData objects.
	 */
	public static Map<String, BasicInterBlockTwinJobTestData> getInterBlockTwinTestData(String inXmlFilePath) {
		Map<String, BasicInterBlockTwinJobTestData> twinInterBlockDataMap = new LinkedHashMap<String, BasicInterBlockTwinJobTestData>();
		if (inXmlFilePath == null) {
			return twinInterBlockDataMap;
		}
		Map<String, ? extends BaseTwinCntrMoveTestData> twinDataMap = parseTwinCntrMoveData(BasicInterBlockTwinJobTestData.class, inXmlFilePath);
		for(String id : twinDataMap.keySet()) {
			twinInterBlockDataMap.put(id, (BasicInterBlockTwinJobTestData)twinDataMap.get(id));
		}
		return twinInterBlockDataMap;
	}

	/**
	 * Same flow as the vessel load getter, but it asks the parser for
	 * BasicVesselTwinDschJobTestData objects.
	 */
	public static Map<String, BasicVesselTwinDschJobTestData> getVesselTwinDischargeTestData(String inXmlFilePath) {
		Map<String, BasicVesselTwinDschJobTestData> twinDischargeDataMap = new LinkedHashMap<String, BasicVesselTwinDschJobTestData>();
		if (inXmlFilePath == null) {
			return twinDischargeDataMap;
		}
		Map<String, ? extends BaseTwinCntrMoveTestData> twinDataMap = parseTwinCntrMoveData(BasicVesselTwinDschJobTestData.class, inXmlFilePath);
		for(String id : twinDataMap.keySet()) {
			twinDischargeDataMap.put(id, (BasicVesselTwinDschJobTestData)twinDataMap.get(id));
		}
		return twinDischargeDataMap;
	}

	/**
	 * Builds one object of inClass per testData element and fills its two unit slots from the
	 * element's unit children; the map's wildcard type is why each public getter casts the values.
	 */
	private static Map<String, ? extends BaseTwinCntrMoveTestData> parseTwinCntrMoveData(Class<? extends BaseTwinCntrMoveTestData> inClass,
																						 String inXmlFilePath) {

		Document doc = XmlUtil.load(inXmlFilePath);

		// Assertions run only when the JVM is started with -ea; without them a null document fails
		// on the next line with a NullPointerException.
		assert (doc != null);

		Element root = doc.getRootElement();
		// JDOM's getChildren looks only at direct children of the root, so testData elements
		// nested deeper are not read.
		List<Element> testDataElements = root.getChildren("testData");
		assert (testDataElements != null);

		Map<String, BaseTwinCntrMoveTestData> dataMap = new LinkedHashMap<String, BaseTwinCntrMoveTestData>();

		for (Element testDataElement : testDataElements) {
			BaseTwinCntrMoveTestData twinCntrMoveData = null;
			try {
				// newInstance needs an accessible no-argument constructor; a fresh object per
				// element keeps test cases from sharing field values.
				twinCntrMoveData = inClass.newInstance();
			}
			catch (InstantiationException e) {
				// Either failure ends the whole call with null, and entries already built for
				// earlier elements are dropped.
				return null;
			}
			catch (IllegalAccessException e) {
				return null;
			}

			// A missing id attribute gives a null key, which LinkedHashMap accepts; a repeated id
			// replaces the earlier object's value but keeps its first position in the order.
			String id = testDataElement.getAttributeValue("id");

			List<Element> unitElmList = testDataElement.getChildren("unit");
			// Checked only under -ea; otherwise an element with no unit children is still stored,
			// with none of its unit fields set.
			assert unitElmList.size() != 0;

			// The flag picks the slot: with units A and B, A fills the slot-1 fields and B the
			// slot-2 fields; with a third unit C, C writes the slot-2 fields again and replaces
			// B's values.
			boolean firstTwin = true;
			for (Element unitElm : unitElmList) {
				UnitMoveTestData unitMoveTestData = ControlTestDataXmlUtil.parseUnit(unitElm);
				if (firstTwin) {
					firstTwin = false;
					twinCntrMoveData.setUnit1Id(unitMoveTestData.getUnitId());
					twinCntrMoveData.setFetchChe1Name(unitMoveTestData.getFetchCheName());
					// There is a single carry CHE field with no slot number, and the slot-2 branch
					// calls the same setter, so the carry CHE name of the last unit in the element
					// is the one kept.
					twinCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
					twinCntrMoveData.setPutChe1Name(unitMoveTestData.getPutCheName());
					twinCntrMoveData.setLocSlot1Agv(unitMoveTestData.getCarryChePos());
					// Each position comes in two forms, the plain getter and its Ecs-prefixed
					// counterpart; the Ecs value always goes to the matching AutoDbPos setter.
					twinCntrMoveData.setAutoDbPos1Agv(unitMoveTestData.getEcsCarryChePos());
					twinCntrMoveData.setOrigin1(unitMoveTestData.getOriginPos());
					twinCntrMoveData.setAutoDbPos1Origin(unitMoveTestData.getEcsOriginPos());
					twinCntrMoveData.setDestination1(unitMoveTestData.getDestPos());
					twinCntrMoveData.setAutoDbPos1Destination(unitMoveTestData.getEcsDestPos());
					twinCntrMoveData.setOrigin1AscBlockName(unitMoveTestData.getOriginAscBlockName());
					twinCntrMoveData.setOrigin1AscBlockTzName(unitMoveTestData.getOriginAscBlockTzName());
					twinCntrMoveData.setOrigin1TzPosition(unitMoveTestData.getOriginTzPosition());
					// The Ecs origin transfer-zone position is stored through the WsTzSlot setter,
					// not a TzPosition setter.
					twinCntrMoveData.setAutoDbPosOrigin1WsTzSlot(unitMoveTestData.getEcsOriginTzPosition());
					twinCntrMoveData.setOrigin1CvId(unitMoveTestData.getOriginCvId());
					twinCntrMoveData.setOrigin1QcRefId(unitMoveTestData.getOriginQcRefId());
					twinCntrMoveData.setOrigin1QcTransId(unitMoveTestData.getOriginQcTranId());
					twinCntrMoveData.setOrigin1QcMainTrolley(unitMoveTestData.getOriginQcMainTrolley());
					// The QC main trolley, platform, portal trolley and Tp values each follow the
					// same plain-then-AutoDbPos pairing.
					twinCntrMoveData.setAutoDbPosOrigin1QcMainTrolley(unitMoveTestData.getEcsOriginQcMainTrolley());
					twinCntrMoveData.setOrigin1QcPlatform(unitMoveTestData.getOriginQcPlatform());
					twinCntrMoveData.setAutoDbPosOrigin1QcPlatform(unitMoveTestData.getEcsOriginQcPlatform());
					twinCntrMoveData.setOrigin1QcPortalTrolley(unitMoveTestData.getOriginQcPortalTrolley());
					twinCntrMoveData.setAutoDbPosOrigin1QcPortalTrolley(unitMoveTestData.getEcsOriginQcPortalTrolley());
					twinCntrMoveData.setOrigin1QcTp(unitMoveTestData.getOriginQcTp());
					twinCntrMoveData.setAutoDbPosOrigin1QcTp(unitMoveTestData.getEcsOriginQcTp());
					// The destination fields from here on mirror the origin fields above, one for
					// one.
					twinCntrMoveData.setDest1AscBlockName(unitMoveTestData.getDestAscBlockName());
					twinCntrMoveData.setDest1AscBlockTzName(unitMoveTestData.getDestAscBlockTzName());
					twinCntrMoveData.setDest1TzPosition(unitMoveTestData.getDestTzPosition());
					twinCntrMoveData.setAutoDbPosDest1WsTzSlot(unitMoveTestData.getEcsDestTzPosition());
					twinCntrMoveData.setDest1CvId(unitMoveTestData.getDestCvId());
					twinCntrMoveData.setDest1QcRefId(unitMoveTestData.getDestQcRefId());
					twinCntrMoveData.setDest1QcTransId(unitMoveTestData.getDestQcTranId());
					twinCntrMoveData.setDest1QcMainTrolley(unitMoveTestData.getDestQcMainTrolley());
					twinCntrMoveData.setAutoDbPosDest1QcMainTrolley(unitMoveTestData.getEcsDestQcMainTrolley());
					twinCntrMoveData.setDest1QcPlatform(unitMoveTestData.getDestQcPlatform());
					twinCntrMoveData.setAutoDbPosDest1QcPlatform(unitMoveTestData.getEcsDestQcPlatform());
					twinCntrMoveData.setDest1QcPortalTrolley(unitMoveTestData.getDestQcPortalTrolley());
					twinCntrMoveData.setAutoDbPosDest1QcPortalTrolley(unitMoveTestData.getEcsDestQcPortalTrolley());
					twinCntrMoveData.setDest1QcTp(unitMoveTestData.getDestQcTp());
					twinCntrMoveData.setAutoDbPosDest1QcTp(unitMoveTestData.getEcsDestQcTp());
				} else {
					// Reads the same UnitMoveTestData getters as the first branch and writes them
					// to the slot-2 setters.
					twinCntrMoveData.setUnit2Id(unitMoveTestData.getUnitId());
					twinCntrMoveData.setFetchChe2Name(unitMoveTestData.getFetchCheName());
					twinCntrMoveData.setCarryCheName(unitMoveTestData.getCarryCheName());
					twinCntrMoveData.setPutChe2Name(unitMoveTestData.getPutCheName());
					twinCntrMoveData.setLocSlot2Agv(unitMoveTestData.getCarryChePos());
					twinCntrMoveData.setAutoDbPos2Agv(unitMoveTestData.getEcsCarryChePos());
					twinCntrMoveData.setOrigin2(unitMoveTestData.getOriginPos());
					twinCntrMoveData.setAutoDbPos2Origin(unitMoveTestData.getEcsOriginPos());
					twinCntrMoveData.setDestination2(unitMoveTestData.getDestPos());
					twinCntrMoveData.setAutoDbPos2Destination(unitMoveTestData.getEcsDestPos());
					twinCntrMoveData.setOrigin2AscBlockName(unitMoveTestData.getOriginAscBlockName());
					twinCntrMoveData.setOrigin2AscBlockTzName(unitMoveTestData.getOriginAscBlockTzName());
					twinCntrMoveData.setOrigin2TzPosition(unitMoveTestData.getOriginTzPosition());
					// As in slot 1, the Ecs transfer-zone position is stored through the WsTzSlot
					// setter.
					twinCntrMoveData.setAutoDbPosOrigin2WsTzSlot(unitMoveTestData.getEcsOriginTzPosition());
					twinCntrMoveData.setOrigin2CvId(unitMoveTestData.getOriginCvId());
					twinCntrMoveData.setOrigin2QcRefId(unitMoveTestData.getOriginQcRefId());
					twinCntrMoveData.setOrigin2QcTransId(unitMoveTestData.getOriginQcTranId());
					twinCntrMoveData.setOrigin2QcMainTrolley(unitMoveTestData.getOriginQcMainTrolley());
					twinCntrMoveData.setAutoDbPosOrigin2QcMainTrolley(unitMoveTestData.getEcsOriginQcMainTrolley());
					twinCntrMoveData.setOrigin2QcPlatform(unitMoveTestData.getOriginQcPlatform());
					twinCntrMoveData.setAutoDbPosOrigin2QcPlatform(unitMoveTestData.getEcsOriginQcPlatform());
					twinCntrMoveData.setOrigin2QcPortalTrolley(unitMoveTestData.getOriginQcPortalTrolley());
					twinCntrMoveData.setAutoDbPosOrigin2QcPortalTrolley(unitMoveTestData.getEcsOriginQcPortalTrolley());
					twinCntrMoveData.setOrigin2QcTp(unitMoveTestData.getOriginQcTp());
					twinCntrMoveData.setAutoDbPosOrigin2QcTp(unitMoveTestData.getEcsOriginQcTp());
					twinCntrMoveData.setDest2AscBlockName(unitMoveTestData.getDestAscBlockName());
					twinCntrMoveData.setDest2AscBlockTzName(unitMoveTestData.getDestAscBlockTzName());
					twinCntrMoveData.setDest2TzPosition(unitMoveTestData.getDestTzPosition());
					twinCntrMoveData.setAutoDbPosDest2WsTzSlot(unitMoveTestData.getEcsDestTzPosition());
					twinCntrMoveData.setDest2CvId(unitMoveTestData.getDestCvId());
					twinCntrMoveData.setDest2QcRefId(unitMoveTestData.getDestQcRefId());
					twinCntrMoveData.setDest2QcTransId(unitMoveTestData.getDestQcTranId());
					twinCntrMoveData.setDest2QcMainTrolley(unitMoveTestData.getDestQcMainTrolley());
					twinCntrMoveData.setAutoDbPosDest2QcMainTrolley(unitMoveTestData.getEcsDestQcMainTrolley());
					twinCntrMoveData.setDest2QcPlatform(unitMoveTestData.getDestQcPlatform());
					twinCntrMoveData.setAutoDbPosDest2QcPlatform(unitMoveTestData.getEcsDestQcPlatform());
					twinCntrMoveData.setDest2QcPortalTrolley(unitMoveTestData.getDestQcPortalTrolley());
					twinCntrMoveData.setAutoDbPosDest2QcPortalTrolley(unitMoveTestData.getEcsDestQcPortalTrolley());
					twinCntrMoveData.setDest2QcTp(unitMoveTestData.getDestQcTp());
					twinCntrMoveData.setAutoDbPosDest2QcTp(unitMoveTestData.getEcsDestQcTp());
				}
			}

			// The object is stored only after all its unit children have been applied, so the map
			// never holds a half-filled entry from this loop.
			dataMap.put(id, twinCntrMoveData);
		}

		// Returns the filled map; an empty root, or one with no testData children, gives an empty
		// map.
		return dataMap;

	}
}
