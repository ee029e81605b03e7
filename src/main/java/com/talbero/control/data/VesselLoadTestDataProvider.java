/*
 * Parses an XML test-data document into vessel-load job test records, keyed by each testData
 * element's id attribute. Both public getTestData overloads re-parse the whole XML on every call:
 * one returns every record in document order, the other looks up a single id. Each record combines
 * the origin block, the CHE and unit details, and the quay-crane positions read from the unit's
 * destination vessel element.
 */
package com.talbero.control.data;

import com.talbero.argo.util.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class VesselLoadTestDataProvider {

    public static List<BasicVesselLoadJobTestData> getTestData(final String inTestDataXml) {
        // The LinkedHashMap keeps document order, so the list follows the XML. A repeated id
        // overwrites the earlier record but keeps its first position.
        return new ArrayList<BasicVesselLoadJobTestData>(parse(inTestDataXml).values());
    }

    public static BasicVesselLoadJobTestData getTestData(final String inTestDataXml, final String inTestId) {
        // Returns null when no testData element has this id, or when the element with this id had
        // no unit child and was skipped.
        return parse(inTestDataXml).get(inTestId);
    }

    private static Map<String, BasicVesselLoadJobTestData> parse(final String inTestDataXml) {
        Document doc = XmlUtil.load(inTestDataXml);
        assert doc != null;
        Element root = doc.getRootElement();
        List<Element> testDataElements = (List<Element>)root.getChildren("testData");
        assert testDataElements != null;
        Map<String, BasicVesselLoadJobTestData> testData = new LinkedHashMap<String, BasicVesselLoadJobTestData>();
        for (Element testDataElement : testDataElements) {
            String id = testDataElement.getAttributeValue("id");
            Element originAscBlock = testDataElement.getChild("originBlock");
            // The originBlock child is read before the unit check, so a testData element without
            // one throws NullPointerException even if it would be skipped below.
            String originAscBlockName = originAscBlock.getValue();
            String originAscBlockTzName = originAscBlock.getAttributeValue("tz");
            Element unit = testDataElement.getChild("unit");
            // Entries without a unit element produce no record and never appear in the map.
            if (unit != null) {
                BasicVesselLoadJobTestData vesselLoadTestData = new BasicVesselLoadJobTestData();
                ControlTestDataXmlUtil.extractChe(vesselLoadTestData, testDataElement.getChild("che"));
                ControlTestDataXmlUtil.extractUnitInfo(vesselLoadTestData, unit);
                Element vessel = unit.getChild("destination").getChild("vessel");
                vesselLoadTestData.setCvId(vessel.getChildText("cvId"));
                Element qcPlatform = vessel.getChild("qcPlatform");
                vesselLoadTestData.setLocSlotQcPlatform(qcPlatform.getValue());
                vesselLoadTestData.setAutoDbPosQcPlatform(qcPlatform.getAttributeValue("autodbPos"));
                Element qcMainTrolley = vessel.getChild("qcMainTrolley");
                vesselLoadTestData.setLocSlotQcMainTrolley(qcMainTrolley.getValue());
                vesselLoadTestData.setAutoDbPosQcMainTrolley(qcMainTrolley.getAttributeValue("autodbPos"));
                Element qcPortalTrolley = vessel.getChild("qcPortalTrolley");
                vesselLoadTestData.setLocSlotQcPortalTrolley(qcPortalTrolley.getValue());
                vesselLoadTestData.setAutoDbPosQcPortalTrolley(qcPortalTrolley.getAttributeValue("autodbPos"));
                Element qcTz = vessel.getChild("qcTp");
                vesselLoadTestData.setLocSlotQcTz(qcTz.getValue());
                vesselLoadTestData.setAutoDbPosQcTp(qcTz.getAttributeValue("autodbPos"));
                vesselLoadTestData.setOriginAscBlockName(originAscBlockName);
                vesselLoadTestData.setOriginAscBlockTzName(originAscBlockTzName);
                // Both ITV positions are built from getCarryCheName(); a carry CHE named AGV01
                // gives AGV01.C.F here and AGV.AGV01.C.F in the ECS form.
                vesselLoadTestData.setLocSlotItv(vesselLoadTestData.getCarryCheName() + ".C.F");
                vesselLoadTestData.setPosOnItvEcsFormat("AGV." + vesselLoadTestData.getCarryCheName() +".C.F");
                // Long.valueOf throws NumberFormatException when tranId is missing (null text) or
                // not numeric, which aborts the whole parse.
                vesselLoadTestData.setQcTransId(Long.valueOf(unit.getChildText("tranId")));
                testData.put(id, vesselLoadTestData);
            }
        }
        return testData;
    }

    private final static Logger LOGGER = Logger.getLogger(VesselLoadTestDataProvider.class);

}
