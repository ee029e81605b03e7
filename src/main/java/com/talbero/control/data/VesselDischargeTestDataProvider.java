/*
 * Reads vessel discharge test cases from an XML string and turns each testData element that has a
 * unit child into a BasicVesselDschOnAgvJobTestData keyed by its id attribute. Both public getters
 * parse the whole document on every call. The list form returns the cases in document order, kept
 * by the LinkedHashMap, and the keyed form looks up one id. A repeated id keeps its first position
 * but takes the later element's values.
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

public class VesselDischargeTestDataProvider {

    /**
     * Builds a new list on each call, so changing it does not affect later results.
     */
    public static List<BasicVesselDschOnAgvJobTestData> getTestData(String inTestDataXml) {
        return new ArrayList<>(parse(inTestDataXml).values());
    }

    /**
     * Returns null when no testData element with that id has a unit child.
     */
    public static BasicVesselDschOnAgvJobTestData getTestData(String inTestDataXml, String inTestId) {
        return parse(inTestDataXml).get(inTestId);
    }

    /**
     * A missing child element makes getChild return null and the next call throw
     * NullPointerException, and a non-numeric tranId makes Long.valueOf throw
     * NumberFormatException.
     */
    private static Map<String, BasicVesselDschOnAgvJobTestData> parse(String inTestDataXml) {
        Document doc = XmlUtil.load(inTestDataXml);
        // These asserts run only when the JVM enables assertions; otherwise a null document fails
        // at getRootElement.
        assert doc != null;
        Element root = doc.getRootElement();
        List<Element> testDataElements = root.getChildren("testData");
        assert testDataElements != null;
        Map<String, BasicVesselDschOnAgvJobTestData> testData = new LinkedHashMap<String, BasicVesselDschOnAgvJobTestData>();
        for (Element element : testDataElements) {
            String id = element.getAttributeValue("id");
            // Read before the unit check, so even a testData without a unit needs a
            // destinationBlock child or the loop throws.
            Element destBlock = element.getChild("destinationBlock");
            String destAscBlockName = destBlock.getValue();
            String destAscBlockTzName = destBlock.getAttributeValue("tz");
            Element unit = element.getChild("unit");
            if (unit != null) {
                BasicVesselDschOnAgvJobTestData vesselDschTestData = new BasicVesselDschOnAgvJobTestData();
                ControlTestDataXmlUtil.extractUnitInfo(vesselDschTestData, unit);
                ControlTestDataXmlUtil.extractChe(vesselDschTestData, element.getChild("che"));
                vesselDschTestData.setQcTransId(Long.valueOf(unit.getChildText("tranId")));
                Element vessel = unit.getChild("origin").getChild("vessel");
                vesselDschTestData.setCvId(vessel.getChildText("cvId"));
                Element vesselPos = vessel.getChild("pos");
                Element qcPlatform = vessel.getChild("qcPlatform");
                vesselDschTestData.setLocSlotQcPlatform(qcPlatform.getValue());
                vesselDschTestData.setAutoDbPosQcPlatform(qcPlatform.getAttributeValue("autodbPos"));
                Element qcMainTrolley = vessel.getChild("qcMainTrolley");
                vesselDschTestData.setLocSlotQcMainTrolley(qcMainTrolley.getValue());
                vesselDschTestData.setAutoDbPosQcMainTrolley(qcMainTrolley.getAttributeValue("autodbPos"));
                Element qcPortalTrolley = vessel.getChild("qcPortalTrolley");
                vesselDschTestData.setLocSlotQcPortalTrolley(qcPortalTrolley.getValue());
                vesselDschTestData.setAutoDbPosQcPortalTrolley(qcPortalTrolley.getAttributeValue("autodbPos"));
                Element qcTz = vessel.getChild("qcTp");
                vesselDschTestData.setLocSlotQcTz(qcTz.getValue());
                vesselDschTestData.setAutoDbPosQcTp(qcTz.getAttributeValue("autodbPos"));

                vesselDschTestData.setDestinationAscBlockName(destAscBlockName);
                vesselDschTestData.setDestinationAscBlockTzName(destAscBlockTzName);

                // Each level is null-checked, so a missing destination, yard or tzPos just leaves
                // the slot unset.
                Element destinationElm = unit.getChild("destination");
                if (destinationElm != null) {
                    Element destYardElm = destinationElm.getChild("yard");
                    if (destYardElm != null) {
                        Element destYardTzPosElm = destYardElm.getChild("tzPos");
                        if (destYardTzPosElm != null) {
                            vesselDschTestData.setAutoDbPosWsTzSlot(destYardTzPosElm.getAttributeValue("autodbPos"));
                        }
                    }
                }

                // Uses the carry CHE name as it stands after the extract calls; for UTR01 this
                // gives UTR01.C.F and AGV.UTR01.C.F, and a null name yields null.C.F.
                vesselDschTestData.setLocSlotItv(vesselDschTestData.getCarryCheName() + ".C.F");
                vesselDschTestData.setPosOnItvEcsFormat("AGV." + vesselDschTestData.getCarryCheName() + ".C.F");
                testData.put(id, vesselDschTestData);
            }
        }
        return testData;
    }

    private static final Logger LOGGER = Logger.getLogger(VesselDischargeTestDataProvider.class);
}
