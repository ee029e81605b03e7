/*
 * Builds vessel-discharge event messages as BentoNode trees for tests, and can parse one back into
 * hatch clerk data. Every builder starts from createBaseDischargeBentoNode, which fills the header
 * fields (event type, current time, scope, user, quay crane, vessel reference, lift mode). Each
 * builder then adds one "eventSubjects" child holding one or two "eventSubject" children, each
 * naming a unit and either yard location fields or a carrying CHE. Scope, user and yard come from
 * ContextHelper's thread context, so a caller must have that context set up before building.
 * getHatchClerkDataForTest passes a finished node to TestVesselDischargeMessageHandler and asserts
 * that parsing returns 0.
 */
package com.talbero.control.business.bento;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.units.handler.HatchClerkData;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class to create Bento messages. Modify as necessary.
 */
public class BentoTestUtils {

    /**
     * Private so the class cannot be instantiated; every member is static and is called through
     * the class name.
     */
    private BentoTestUtils() {
    }

    /**
     * This will create a single lift discharge event to any block slot
     */
    public static BentoNode createTestBentoForSingleDischarge(BasicVesselDschJobTestData inTestData, String inLocSlot) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        // One subject for the single unit, placed at the caller's yard slot; the yard is
        // identified by its name from getYrdName, not by getId as the apron and twin builders do.
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
        eventSubject.addString("eventLocSlot", inLocSlot);
        // Door direction is fixed at "WEST" here; the apron, twin and quad builders send "S"
        // instead.
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * Delegates to the four-string overload, passing the carry CHE name so the subject names that
     * CHE and carries no yard location fields.
     */
    public static BentoNode createTestBentoForSingleDischargeToAGV(BasicVesselDschJobTestData inTestData) {
        return createTestBentoForSingleDischarge(inTestData.getFetchCheName(), inTestData.getCvId(),
                inTestData.getUnitId(), inTestData.getCarryCheName());
    }

    /**
     * Takes plain strings instead of test data, so it can build events for units that no test data
     * object describes; the subject holds only equipment and CHE.
     */
    public static BentoNode createTestBentoForSingleDischarge(String inQcName, String inCvId, String inUnit1Id, String inCheName) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inQcName, inCvId, LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        // No eventLocType, eventLocId or eventLocSlot is added, so the CHE is the only destination
        // the message gives.
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inUnit1Id);
        eventSubject.addString("eventChe", inCheName);
        return testNode;
    }

    /**
     * Same shape as the block-slot builder, but the slot is fixed to "EQPC" rather than supplied
     * by the caller.
     */
    public static BentoNode createTestBentoForSingleDischargeToEc(BasicVesselDschJobTestData inTestData) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
        eventSubject.addString("eventLocSlot", "EQPC");
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * The destination is the CHE's short name taken from the given Che object, not a yard
     * location; inChe must not be null or getCheShortName throws.
     */
    public static BentoNode createTestBentoForSingleDischargeToTruck(BasicVesselDschJobTestData inTestData, Che inChe) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventChe", inChe.getCheShortName());
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * Apron variant: slot "APRN", yard given by getId, door "S", and a "subjectReplan" flag sent
     * as the string "Y".
     */
    public static BentoNode createTestBentoForSingleDischargeToApron(BasicVesselDschJobTestData inTestData) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        // Uses the yard id, where the block and EQPC builders use the yard name, so the handler
        // receives a different form of yard reference here.
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubject.addString("eventLocSlot", "APRN");
        eventSubject.addString("subjectReplan", "Y");
        eventSubject.addString("ctrDoorDirection", "S");

        return testNode;
    }

    /**
     * Twin lift: the header names the first fetch CHE and the first origin CV, and the two
     * subjects go into the same "eventSubjects" node.
     */
    public static BentoNode createTestBentoForTwinDischargeToApron(BasicVesselTwinDschJobTestData inTestData) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchChe1Name(), inTestData.getOrigin1CvId(), LiftModeEnum.TWIN);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        // The first subject carries unit 2 and the second carries unit 1, so anything that reads
        // subjects in order sees unit 2 first.
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inTestData.getUnit2Id());
        eventSubjectFirstTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectFirstTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectFirstTwin.addString("eventLocSlot", "APRN");
        // "subjectReplan" is added as a boolean true here, while the other apron and block
        // builders add it as the string "Y".
        eventSubjectFirstTwin.addBoolean("subjectReplan", true );
        eventSubjectFirstTwin.addString("ctrDoorDirection", "S");

        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inTestData.getUnit1Id());
        eventSubjectSecondTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectSecondTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectSecondTwin.addString("eventLocSlot", "APRN");
        eventSubjectSecondTwin.addBoolean("subjectReplan", true);
        eventSubjectSecondTwin.addString("ctrDoorDirection", "S");
        return testNode;
    }

    /**
     * Twin lift into a block: inLocSlot goes with unit 2 in the first subject and inTwinLocSlot
     * with unit 1 in the second, so swapping the arguments swaps where each unit lands.
     */
    public static BentoNode createTestBentoForTwinDischargeToBlock(BasicVesselTwinDschJobTestData inTestData, String inLocSlot, String inTwinLocSlot) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchChe1Name(), inTestData.getOrigin1CvId(), LiftModeEnum.TWIN);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inTestData.getUnit2Id());
        eventSubjectFirstTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectFirstTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectFirstTwin.addString("eventLocSlot", inLocSlot);
        eventSubjectFirstTwin.addString("subjectReplan", "Y");
        eventSubjectFirstTwin.addString("ctrDoorDirection", "S");

        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inTestData.getUnit1Id());
        eventSubjectSecondTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectSecondTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectSecondTwin.addString("eventLocSlot", inTwinLocSlot);
        eventSubjectSecondTwin.addString("subjectReplan", "Y");
        eventSubjectSecondTwin.addString("ctrDoorDirection", "S");
        return testNode;
    }

    /**
     * Twin lift straight onto one CHE: both subjects name the same inCheName and have no yard
     * location; order is unit 2 then unit 1, as in the other twin builders.
     */
    public static BentoNode createTestBentoForUnplannedTwinDischargeToApron(String inQcName, String inCvId, String inUnit1Id, String inUnit2Id, String inCheName) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inQcName, inCvId, LiftModeEnum.TWIN);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inUnit2Id);
        eventSubjectFirstTwin.addString("eventChe", inCheName);

        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inUnit1Id);
        eventSubjectSecondTwin.addString("eventChe", inCheName);
        return testNode;
    }

    /**
     * Tandem lift with only one subject; it sets the slot "APRN" but no eventLocType or
     * eventLocId, unlike the single and quad apron builders.
     */
    public static BentoNode createTestBentoForTandemDischargeToApron(@NotNull String inQcCheName, @NotNull String inCvId, @NotNull String inUnitId) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.TANDEM);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inUnitId);
        eventSubjectFirstTwin.addString("eventLocSlot", "APRN");
        return testNode;
    }

    /**
     * Tandem lift onto an AGV: one subject with the unit and the AGV CHE name, no yard location.
     */
    public static BentoNode createTestBentoForTandemDischargeToAgv(@NotNull String inQcCheName, @NotNull String inCvId,
                                                                   @NotNull String inUnitId, @NotNull String inAgvCheName) {

        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.TANDEM);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inUnitId);
        eventSubjectFirstTwin.addString("eventChe", inAgvCheName);
        return testNode;
    }

    /**
     * Tandem lift into a yard slot given by the caller, using the yard name and door "WEST" like
     * the single block-slot builder.
     */
    public static BentoNode createTestBentoForTandemDischargeToBackreach(@NotNull String inQcCheName, @NotNull String inCvId, @NotNull String inUnitId, @NotNull String inLocSlot) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.TANDEM);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inUnitId);
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
        eventSubject.addString("eventLocSlot", inLocSlot);
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * Single lift into a block with the slot fixed to "B02"; otherwise identical to the block-slot
     * builder that takes inLocSlot.
     */
    public static BentoNode createTestBentoForSingleDischargeToBlock(BasicVesselDschJobTestData inTestData) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
        eventSubject.addString("eventLocSlot", "B02");
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * Same as the fixed-block builder, but the slot string is "B03005.2"; the value is passed as
     * is and not parsed here.
     */
    public static BentoNode createTestBentoForSingleDischargeToFloatingPos(BasicVesselDschJobTestData inTestData) {
        //Test bento node.
        BentoNode testNode = createBaseDischargeBentoNode(inTestData.getFetchCheName(), inTestData.getCvId(), LiftModeEnum.SINGLE);

        //event subjects.
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inTestData.getUnitId());
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
        eventSubject.addString("eventLocSlot", "B03005.2");
        eventSubject.addString("ctrDoorDirection", "WEST");
        return testNode;
    }

    /**
     * Shared header for every discharge event; each builder above adds its "eventSubjects" child
     * to the node returned here. The root is named "EcEvent" and "eventType" is always
     * "vesselDischarge".
     */
    public static BentoNode createBaseDischargeBentoNode(@NotNull String inQcCheName,
                                                         @NotNull String inCvId,
                                                         @NotNull LiftModeEnum inLiftModeEnum) {
        BentoNode dischargeEventNode = new BentoNode("EcEvent");
        dischargeEventNode.addString("eventType", "vesselDischarge");
        // The time is read when the node is built, so two nodes built one after another can carry
        // different event times.
        dischargeEventNode.addInstant("eventTime", ArgoUtils.timeNow());
        // Scope and user come from the current thread's context, so the resulting message depends
        // on which thread builds it.
        dischargeEventNode.addString("eventScope", ContextHelper.getScopeName());
        dischargeEventNode.addString("eventUser", ContextHelper.getThreadUserId());
        // The quay crane CHE that did the discharge; subjects may name a second CHE that receives
        // the unit.
        dischargeEventNode.addString("eventChe", inQcCheName);
        dischargeEventNode.addString("eventVesselRef", inCvId);
        dischargeEventNode.addString("eventDescription", "Discharge container to lane");
        // The lift mode's key is what the handler reads to decide how many subjects to expect and
        // how to pair them.
        dischargeEventNode.addString("liftMode", inLiftModeEnum.getKey());
        return dischargeEventNode;
    }

    /**
     * Runs the real parse path of TestVesselDischargeMessageHandler on a built node and returns
     * the hatch clerk entries it adds to the list.
     */
    public static List<HatchClerkData> getHatchClerkDataForTest(@NotNull BentoNode inRequest) {
        // The response node is filled by the handler but never returned; only the list is passed
        // back.
        BentoNode responseNode = new BentoNode();
        List<HatchClerkData> testHCData = new ArrayList<>();

        TestVesselDischargeMessageHandler messageHandler = new TestVesselDischargeMessageHandler();
        // The handler appends to testHCData in place; its int result is a status code, not a
        // count.
        int result = messageHandler.parseBentoMessage(inRequest, responseNode, testHCData);
        // Any non-zero result fails the test at once with the given message, so callers never see
        // a partly filled list from a failed parse.
        Assert.assertEquals("Failed to parse bento message.", 0, result);
        return testHCData;
    }

    /**
     * Quad lift onto one AGV: both subjects name the same AGV CHE; order is unit 1 then unit 2,
     * the reverse of the twin builders.
     */
    public static BentoNode createTestBentoForQuadDischargeToAgv(
            @NotNull String inQcCheName, @NotNull String inCvId,
            @NotNull String inUnit1Id, @NotNull String inUnit2Id,
            @NotNull String inAgvCheName) {

        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.QUAD);
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");

        // First twin
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inUnit1Id);
        eventSubjectFirstTwin.addString("eventChe", inAgvCheName);

        // Second twin
        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inUnit2Id);
        eventSubjectSecondTwin.addString("eventChe", inAgvCheName);

        return testNode;
    }

    /**
     * Quad lift to the apron with two subjects, each carrying the yard id, slot "APRN", replan "Y"
     * and door "S".
     */
    public static BentoNode createTestBentoForQuadDischargeToApron(
            @NotNull String inQcCheName, @NotNull String inCvId,
            @NotNull String inUnit1Id, @NotNull String inUnit2Id) {

        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.QUAD);
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");

        // First twin
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        // Unit 1 goes first here, so subject order matches parameter order.
        eventSubjectFirstTwin.addString("eventEquipment", inUnit1Id);
        eventSubjectFirstTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectFirstTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectFirstTwin.addString("eventLocSlot", "APRN");
        eventSubjectFirstTwin.addString("subjectReplan", "Y");
        eventSubjectFirstTwin.addString("ctrDoorDirection", "S");

        // Second twin
        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inUnit2Id);
        eventSubjectSecondTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectSecondTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectSecondTwin.addString("eventLocSlot", "APRN");
        eventSubjectSecondTwin.addString("subjectReplan", "Y");
        eventSubjectSecondTwin.addString("ctrDoorDirection", "S");

        return testNode;
    }

    public static BentoNode createTestBentoForQuadDischargeToBackreach(
            String inQcCheName, String inCvId,
            String inUnit1Id, String inUnit2Id,
            String inLocSlot1, String inLocSlot2) {

        BentoNode testNode = createBaseDischargeBentoNode(inQcCheName, inCvId, LiftModeEnum.QUAD);
        BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");

        // First twin
        BentoNode eventSubjectFirstTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectFirstTwin.addString("eventEquipment", inUnit1Id);
        eventSubjectFirstTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectFirstTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectFirstTwin.addString("eventLocSlot", inLocSlot1);
        eventSubjectFirstTwin.addString("subjectReplan", "Y");
        eventSubjectFirstTwin.addString("ctrDoorDirection", "S");

        // Second twin
        BentoNode eventSubjectSecondTwin = eventSubjects.addNewChildNode("eventSubject");
        eventSubjectSecondTwin.addString("eventEquipment", inUnit2Id);
        eventSubjectSecondTwin.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubjectSecondTwin.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubjectSecondTwin.addString("eventLocSlot", inLocSlot2);
        eventSubjectSecondTwin.addString("subjectReplan", "Y");
        eventSubjectSecondTwin.addString("ctrDoorDirection", "S");

        return testNode;
    }

    /**
     * Builds two separate messages for one quad discharge: the first holds the twin pair (units 1
     * and 2) and the second holds the third unit alone. Both use the same crane and CV, and each
     * gets its own event time from the base builder.
     */
    public static List<BentoNode> createTestBentosForQuadDischargeToApronWithTwinsAndA40(
            String inQcId1,
            String inCvId,
            String inUnit1Id,
            String inUnit2Id,
            String inUnit3Id) {
        List<BentoNode> bentoNodes = new ArrayList<>();

        // Add twins
        BentoNode twinBentoNode = BentoTestUtils.createTestBentoForQuadDischargeToApron(
                inQcId1, inCvId, inUnit1Id, inUnit2Id);
        // The twin message is added first, so index 0 is the pair and index 1 is the single unit.
        bentoNodes.add(twinBentoNode);

        // Add a 40
        BentoNode singleBentoNode = BentoTestUtils.createBaseDischargeBentoNode(inQcId1, inCvId, LiftModeEnum.QUAD);
        BentoNode eventSubjects = singleBentoNode.addNewChildNode("eventSubjects");
        // The third unit gets the same apron fields as the twins: yard id, "APRN", replan "Y" and
        // door "S".
        BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
        eventSubject.addString("eventEquipment", inUnit3Id);
        eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
        eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getId());
        eventSubject.addString("eventLocSlot", "APRN");
        eventSubject.addString("subjectReplan", "Y");
        eventSubject.addString("ctrDoorDirection", "S");
        bentoNodes.add(singleBentoNode);

        // Always returns a list of exactly two nodes.
        return bentoNodes;
    }
}
