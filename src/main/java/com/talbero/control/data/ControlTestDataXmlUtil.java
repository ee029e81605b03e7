/*
 * Reads test-scenario settings from JDOM XML elements into test data objects. extractChe and
 * extractUnitInfo fill an existing BaseSingleCntrMoveTestData with CHE names and a unit's origin
 * and destination positions. parseUnit builds a new UnitMoveTestData from one unit element that
 * holds its own che, origin and destination children. A null argument makes each method return
 * early. Child elements that are read without a null check must still be present.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;

import org.jdom.Element;

public class ControlTestDataXmlUtil {

    // -----------------------------------------------------------------------

    /**
     * Extract information about container handling equipment from the XML element.
     *
     * @param inTestData    Information load into this object.
     * @param inCheElement  XML element.
     */
    public static void extractChe(BaseSingleCntrMoveTestData inTestData, Element inCheElement) {

        // With a null object or element nothing is set.
        if (inTestData == null || inCheElement == null) {
            return;
        }

        // getChildText returns null for a missing child, so an absent CHE name is stored as null.
        inTestData.setFetchCheName(inCheElement.getChildText("fetchChe"));
        inTestData.setCarryCheName(inCheElement.getChildText("carryChe"));
        inTestData.setPutCheName(inCheElement.getChildText("putChe"));

        // The carryChe child must be present here. Its kind attribute is optional; for example
        // kind="AGV" maps through CheKindEnum.getEnum, and with no attribute the current kind is
        // kept.
        Element carryChe = inCheElement.getChild("carryChe");
        String cheKind = carryChe.getAttributeValue("kind");
        if (cheKind != null) {
            inTestData.setCarryCheKind(CheKindEnum.getEnum(cheKind));
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Extract information about a single container from the XML element.
     *
     * @param inTestData    Information load into this object.
     * @param inUnitElement XML element.
     */
    public static void extractUnitInfo(BaseSingleCntrMoveTestData inTestData, Element inUnitElement) {

        if (inTestData == null || inUnitElement == null) {
            return;
        }

        inTestData.setUnitId(inUnitElement.getChildText("id"));

        // The origin child is required. A yard position is used in preference to a vessel
        // position, and with neither the origin stays unchanged.
        Element origin = inUnitElement.getChild("origin");
        Element originPos = null;
        if (origin.getChild("yard") != null) {
            originPos = origin.getChild("yard").getChild("pos");
        } else if (origin.getChild("vessel") != null) {
            originPos = origin.getChild("vessel").getChild("pos");
        }

        if (originPos != null) {
            // The element's text becomes the position, and its autodbPos attribute becomes the
            // ECS-format position, which is null if the attribute is missing.
            inTestData.setOrigin(originPos.getValue());
            inTestData.setOriginPositionEcsFormat(originPos.getAttributeValue("autodbPos"));
        }

        // The destination follows the same rules: it is required, yard comes before vessel, and
        // with neither it stays unchanged.
        Element destination = inUnitElement.getChild("destination");
        Element destPos = null;
        if (destination.getChild("yard") != null) {
            destPos = destination.getChild("yard").getChild("pos");
        } else if (destination.getChild("vessel") != null) {
            destPos = destination.getChild("vessel").getChild("pos");
        }

        if (destPos != null) {
            inTestData.setDestination(destPos.getValue());
            inTestData.setDestinationPositionEcsFormat(destPos.getAttributeValue("autodbPos"));
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Parse the XML element to build a UnitMoveTestData object.
     */
    public static UnitMoveTestData parseUnit(Element inUnitElement) {

        if (inUnitElement == null) {
            // A null element yields null rather than an empty data object.
            return null;
        }

        UnitMoveTestData unitMoveData = new UnitMoveTestData();

        unitMoveData.setUnitId(inUnitElement.getChildText("id"));

        // The che child, and its carryChe child, must be present, since the position attributes
        // are read from carryChe directly.
        Element cheElm = inUnitElement.getChild("che");
        unitMoveData.setFetchCheName(cheElm.getChildText("fetchChe"));
        unitMoveData.setCarryCheName(cheElm.getChildText("carryChe"));
        unitMoveData.setPutCheName(cheElm.getChildText("putChe"));
        unitMoveData.setCarryChePos(cheElm.getChild("carryChe").getAttributeValue("pos"));
        unitMoveData.setEcsCarryChePos(cheElm.getChild("carryChe").getAttributeValue("ecsPos"));

        // The yard, vessel and rail children are checked in that order, and only the first one
        // present is read; with none, the origin fields stay unset.
        Element originElm = inUnitElement.getChild("origin");
        Element originYardElm = originElm.getChild("yard");
        Element originVesselElm = originElm.getChild("vessel");
        Element originRailElm = originElm.getChild("rail");
        if (originYardElm != null) {
            unitMoveData.setOriginAscBlockName(originYardElm.getChildText("block"));
            // The transfer zone name and type are attributes of the block element, not of the
            // position.
            unitMoveData.setOriginAscBlockTzName(originYardElm.getChild("block").getAttributeValue("tz"));
            unitMoveData.setOriginAscBlockTzType(originYardElm.getChild("block").getAttributeValue("tzType"));

            Element originYardPosElm = originYardElm.getChild("pos");
            unitMoveData.setOriginPos(originYardPosElm.getText());
            unitMoveData.setEcsOriginPos(originYardPosElm.getAttributeValue("ecsPos"));
            unitMoveData.setOriginTzPosition(originYardPosElm.getAttributeValue("tzPos"));
            unitMoveData.setEcsOriginTzPosition(originYardPosElm.getAttributeValue("ecsTzPos"));

        } else if (originVesselElm != null) {
            unitMoveData.setOriginCvId(originVesselElm.getChildText("cvId"));
            unitMoveData.setOriginPos(originVesselElm.getChildText("pos"));
            unitMoveData.setEcsOriginPos(originVesselElm.getChild("pos").getAttributeValue("ecsPos"));
            unitMoveData.setOriginQcRefId(originVesselElm.getChildText("qcRefId"));
            // Long.valueOf needs a numeric qcTranId, e.g. "12" becomes 12; a missing or
            // non-numeric value throws NumberFormatException.
            unitMoveData.setOriginQcTranId(Long.valueOf(originVesselElm.getChildText("qcTranId")));
            unitMoveData.setOriginQcMainTrolley(originVesselElm.getChildText("qcMainTrolley"));
            unitMoveData.setEcsOriginQcMainTrolley(originVesselElm.getChild("qcMainTrolley").getAttributeValue("ecsPos"));
            unitMoveData.setOriginQcPlatform(originVesselElm.getChildText("qcPlatform"));
            unitMoveData.setEcsOriginQcPlatform(originVesselElm.getChild("qcPlatform").getAttributeValue("ecsPos"));
            unitMoveData.setOriginQcPortalTrolley(originVesselElm.getChildText("qcPortalTrolley"));
            unitMoveData.setEcsOriginQcPortalTrolley(originVesselElm.getChild("qcPortalTrolley").getAttributeValue("ecsPos"));
            unitMoveData.setOriginQcTp(originVesselElm.getChildText("qcTp"));
            unitMoveData.setEcsOriginQcTp(originVesselElm.getChild("qcTp").getAttributeValue("ecsPos"));

        } else if (originRailElm != null) {
            // For a rail origin, the track plan and its transfer zone come from attributes on the
            // fetchChe element.
            unitMoveData.setTrainCvId(originRailElm.getChildText("trainCvId"));
            unitMoveData.setRailcarCvId(originRailElm.getChildText("railcarCvId"));
            // The railcarSequence text must be numeric, as Long.valueOf throws on a missing or
            // non-numeric value.
            unitMoveData.setRailcarSequence(Long.valueOf(originRailElm.getChildText("railcarSequence")));
            unitMoveData.setPosOnRailcar(originRailElm.getChildText("posOnRailcar"));
            unitMoveData.setRailcarPos(originRailElm.getChildText("railcarPos"));
            unitMoveData.setRailcarPosEcs(originRailElm.getChild("railcarPos").getAttributeValue("ecsPos"));

            Element fetchChe = cheElm.getChild("fetchChe");
            unitMoveData.setTrackPlanName(fetchChe.getAttributeValue("trackPlan"));
            unitMoveData.setTrackPlanTzName(fetchChe.getAttributeValue("tz"));
            unitMoveData.setTrackPlanTzSlot(fetchChe.getAttributeValue("tzPos"));
            unitMoveData.setTrackPlanTzEcs(fetchChe.getAttributeValue("ecsTzPos"));
        }

        // The destination uses the same yard, vessel, rail order, but a yard destination reads no
        // tzType.
        Element destElm = inUnitElement.getChild("destination");
        Element destYardElm = destElm.getChild("yard");
        Element destVesselElm = destElm.getChild("vessel");
        Element destRailElm = destElm.getChild("rail");
        if (destYardElm != null) {
            unitMoveData.setDestAscBlockName(destYardElm.getChildText("block"));
            unitMoveData.setDestAscBlockTzName(destYardElm.getChild("block").getAttributeValue("tz"));

            Element destYardPosElm = destYardElm.getChild("pos");
            unitMoveData.setDestPos(destYardPosElm.getText());
            unitMoveData.setEcsDestPos(destYardPosElm.getAttributeValue("ecsPos"));
            unitMoveData.setDestTzPosition(destYardPosElm.getAttributeValue("tzPos"));
            unitMoveData.setEcsDestTzPosition(destYardPosElm.getAttributeValue("ecsTzPos"));

        } else if (destVesselElm != null) {
            unitMoveData.setDestCvId(destVesselElm.getChildText("cvId"));
            unitMoveData.setDestPos(destVesselElm.getChildText("pos"));
            unitMoveData.setEcsDestPos(destVesselElm.getChild("pos").getAttributeValue("ecsPos"));
            unitMoveData.setDestQcRefId(destVesselElm.getChildText("qcRefId"));
            // qcTranId here must also be numeric, for the same Long.valueOf reason as on the
            // origin side.
            unitMoveData.setDestQcTranId(Long.valueOf(destVesselElm.getChildText("qcTranId")));
            unitMoveData.setDestQcMainTrolley(destVesselElm.getChildText("qcMainTrolley"));
            unitMoveData.setEcsDestQcMainTrolley(destVesselElm.getChild("qcMainTrolley").getAttributeValue("ecsPos"));
            unitMoveData.setDestQcPlatform(destVesselElm.getChildText("qcPlatform"));
            unitMoveData.setEcsDestQcPlatform(destVesselElm.getChild("qcPlatform").getAttributeValue("ecsPos"));
            unitMoveData.setDestQcPortalTrolley(destVesselElm.getChildText("qcPortalTrolley"));
            unitMoveData.setEcsDestQcPortalTrolley(destVesselElm.getChild("qcPortalTrolley").getAttributeValue("ecsPos"));
            unitMoveData.setDestQcTp(destVesselElm.getChildText("qcTp"));
            unitMoveData.setEcsDestQcTp(destVesselElm.getChild("qcTp").getAttributeValue("ecsPos"));

        } else if (destRailElm != null) {
            // The train and railcar setters are shared with the rail origin, so when both ends are
            // rail the destination values overwrite the origin ones.
            unitMoveData.setTrainCvId(destRailElm.getChildText("trainCvId"));
            unitMoveData.setRailcarCvId(destRailElm.getChildText("railcarCvId"));
            unitMoveData.setRailcarSequence(Long.valueOf(destRailElm.getChildText("railcarSequence")));
            unitMoveData.setPosOnRailcar(destRailElm.getChildText("posOnRailcar"));
            unitMoveData.setRailcarPos(destRailElm.getChildText("railcarPos"));
            unitMoveData.setRailcarPosEcs(destRailElm.getChild("railcarPos").getAttributeValue("ecsPos"));

            // For a rail destination, the track plan comes from the putChe element instead of
            // fetchChe.
            Element putChe = cheElm.getChild("putChe");
            unitMoveData.setTrackPlanName(putChe.getAttributeValue("trackPlan"));
            unitMoveData.setTrackPlanTzName(putChe.getAttributeValue("tz"));
            unitMoveData.setTrackPlanTzSlot(putChe.getAttributeValue("tzPos"));
            unitMoveData.setTrackPlanTzEcs(putChe.getAttributeValue("ecsTzPos"));
        }

        // Fields for an origin or destination kind that was not present are left at their
        // defaults.
        return unitMoveData;
    }
}
