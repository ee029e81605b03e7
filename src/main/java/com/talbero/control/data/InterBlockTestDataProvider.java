/*
 * Reads inter-block job test cases from XML and prepares the yard for them. `parse` turns each
 * `testData` element into a `BasicInterBlockJobTestData` keyed by its `id` attribute, in document
 * order. It takes origin and destination block names with their `tz` attributes, plus CHE and unit
 * details, and skips elements without a unit. `setUpDataFromXml` purges moves, history, AHTs and
 * each case's unit, then initialises yard and CHEs per case with a flush after each. After that it
 * lays out blocks and transfer zones for all cases together and finally initialises units.
 * `createInterBlockTestData` lets subclasses supply their own data type.
 */
package com.talbero.control.data;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.util.XmlUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.YardBinModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class InterBlockTestDataProvider {

    /**
     * Cases come back in document order. If two elements share an id, the later one's values
     * replace the earlier ones but keep the first one's position.
     */
    public List<BasicInterBlockJobTestData> getTestData(final String inTestDataXml) {
        return new ArrayList<BasicInterBlockJobTestData>(parse(inTestDataXml).values());
    }

    /**
     * Returns null when no element has that id or its element had no unit. The whole XML is parsed
     * on every call.
     */
    public BasicInterBlockJobTestData getTestData(final String inTestDataXml, final String inTestId) {
        return parse(inTestDataXml).get(inTestId);
    }

    private Map<String, BasicInterBlockJobTestData> parse(final String inTestDataXml) {
        // The asserts here are checked only when assertions are enabled.
        final Document doc = XmlUtil.load(inTestDataXml);
        assert doc != null;
        final Element root = doc.getRootElement();
        final List<Element> testDataElements = (List<Element>) root.getChildren("testData");
        assert testDataElements != null;
        final Map<String, BasicInterBlockJobTestData> testData = new LinkedHashMap<String, BasicInterBlockJobTestData>();

        for (Element element : testDataElements) {
            // A missing `id` attribute gives a null key, which the `LinkedHashMap` accepts.
            final String id = element.getAttributeValue("id");

            // Origin block
            final Element originBlock = element.getChild("originBlock");
            // Both block elements are read before the unit check, so every `testData` element
            // needs them or it fails with a `NullPointerException`. A missing `tz` attribute
            // yields null.
            final String originAscBlockName = originBlock.getValue();
            final String originAscBlockTzName = originBlock.getAttributeValue("tz");

            // Destination block
            final Element destBlock = element.getChild("destinationBlock");
            final String destAscBlockName = destBlock.getValue();
            final String destAscBlockTzName = destBlock.getAttributeValue("tz");

            // Unit
            final Element unit = element.getChild("unit");

            // Elements without a unit are dropped from the result entirely.
            if (unit != null) {

                // Goes through the overridable factory so subclasses receive their own data type.
                final BasicInterBlockJobTestData interBlockTestData = createInterBlockTestData();
                ControlTestDataXmlUtil.extractChe(interBlockTestData, element.getChild("che"));
                ControlTestDataXmlUtil.extractUnitInfo(interBlockTestData, unit);

                interBlockTestData.setOriginAscBlockName(originAscBlockName);
                interBlockTestData.setOriginAscBlockTzName(originAscBlockTzName);

                interBlockTestData.setDestinationAscBlockName(destAscBlockName);
                interBlockTestData.setDestinationAscBlockTzName(destAscBlockTzName);
                testData.put(id, interBlockTestData);
            }
        }
        return testData;
    }

    protected BasicInterBlockJobTestData createInterBlockTestData() {
        return new BasicInterBlockJobTestData();
    }

    public List<BasicInterBlockJobTestData> setUpDataFromXml(@NotNull String inTestDataXml) throws BizViolation {
        List<BasicInterBlockJobTestData> dataList = new ArrayList<BasicInterBlockJobTestData>();
        dataList.addAll(getTestData(inTestDataXml));

        // Fails the test when the XML yields no cases, before anything is purged.
        Assert.assertFalse(dataList.isEmpty());
        // Purging happens before any set-up, so leftovers from earlier runs do not mix with the
        // new data.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        for (BasicInterBlockJobTestData data : dataList) {
            // Purge unit
            final String unitId = data.getUnitId();
            ControlTestUtils.purgeUnit(unitId);

            /**
             * Init yard blocks and set up ASC and carry che.
             */
            data.initYardAndChes();

            //flush transaction
            HibernateApi.getInstance().flush();
        }

        // Layout needs every case's blocks and carry CHE, so it runs only after all cases are
        // initialised. Units are placed only after the layout exists.
        layoutYard(dataList);

        for(BasicInterBlockJobTestData data : dataList) {
             data.initUnits();
        }
        return dataList;
    }

    /**
     * Layout yard based on test data.
     */
    private static void layoutYard(final List<BasicInterBlockJobTestData> inDataList) throws BizViolation {
        final YardBinModel model = ControlTestUtils.getYardBinModel();
        final BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        // Keyed by block name in a sorted map, so a block used by several cases ends up as one
        // entry, and the last case to write it wins. Each entry maps `NONE` to the block bin and
        // `ROWHIGH` to its transfer zone bin.
        Map<String, Map<TZBlockAssociationEnum, AbstractBin>> associationMap = new TreeMap<String, Map<TZBlockAssociationEnum, AbstractBin>>();
        for (BasicInterBlockJobTestData data : inDataList) {
            String originTzName = data.getOriginAscBlockTzName();
            final AbstractBin originTz = model.findDescendantBinFromInternalSlotString(originTzName, binContext);
            String destinationTzName = data.getDestinationAscBlockTzName();
            final AbstractBin destinationTz = model.findDescendantBinFromInternalSlotString(destinationTzName, binContext);
            String originAscBlockName = data.getOriginAscBlockName();
            final AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
            String destinationAscBlockName = data.getDestinationAscBlockName();
            final AbstractBin destinationAscBlock = model.findDescendantBinFromInternalSlotString(destinationAscBlockName, binContext);

            Map<TZBlockAssociationEnum, AbstractBin> originBlockMap = new HashMap<TZBlockAssociationEnum, AbstractBin>();
            originBlockMap.put(TZBlockAssociationEnum.NONE, originAscBlock);
            originBlockMap.put(TZBlockAssociationEnum.ROWHIGH, originTz);
            // A block that is one case's origin and another's destination is overwritten by
            // whichever put comes later.
            associationMap.put(originAscBlockName, originBlockMap);

            Map<TZBlockAssociationEnum, AbstractBin> destinationBlockMap = new HashMap<TZBlockAssociationEnum, AbstractBin>();
            destinationBlockMap.put(TZBlockAssociationEnum.NONE, destinationAscBlock);
            destinationBlockMap.put(TZBlockAssociationEnum.ROWHIGH, destinationTz);
            associationMap.put(destinationAscBlockName, destinationBlockMap);

        }
        // Carry CHEs are listed in case order, once per case, so a CHE shared by several cases
        // appears more than once.
        List<Che> agvs = new ArrayList<Che>();
        // Collect the carry CHE of every data entry
        for (BasicInterBlockJobTestData data : inDataList) {
            Che agv = data.getCarryChe();
            agvs.add(agv);
        }

        // Hands the block-to-zone associations and the carry CHE list to the shared layout helper.
        ControlTestUtils.layoutBlocks(associationMap, agvs, 10D, 10D);

    }

    private static final Logger LOGGER = Logger.getLogger(InterBlockTestDataProvider.class);

}
