/*
 * Tests how AutoDbOrderGenerator fills the position-on-AGV fields of an AGV orders message for
 * x-ray moves. Each test builds a yard with a small transtainer block, an auto truck and an x-ray
 * block, and writes x-ray work instructions at given carriage slots. It then creates an ITV
 * delivery work assignment for the truck and binds each instruction to it as an underway carry.
 * Finally it builds the message map from that assignment and checks AGVORD_POSONAGV1/2. Entities
 * cross session boundaries only as gkeys and are reloaded inside each session.
 */
package com.talbero.control.integration.autodb.eci.harness;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.MockEciFixture;
import com.talbero.control.eci.autodb.AutoDbOrderGenerator;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.SpecialBlockFixture;
import com.talbero.yard.testharness.SpecialBlockModel;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the AutoDb order generation.
 */
public class AutoDbOrderGeneratorSaTestSuite extends BaseN4Test implements HtSchedulerMixin {

    /**
     * MockEciFixture.AUTODB_FIXTURE is the fixture in this list that provides the autodb ECI
     * adapter looked up in generateEciMessageMapForAgvOrders.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(
                YardFixture.INSTANCE,
                CheFixture.INSTANCE,
                WorkInstructionFixture.INSTANCE,
                SpecialBlockFixture.INSTANCE,
                MockEciFixture.AUTODB_FIXTURE
        );
    }


    @Test
    public void testPosOnAgvForSingleXrayMove() throws BizViolation {
        final YardModel yardModel = YardModelFactory.smallTranstainerBlock();
        final CheModel cheModel = new CheModel(yardModel);
        // The truck is placed in pool AUTO_TRUCK.
        final CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");

        final SpecialBlockModel xrayBlockModel = new SpecialBlockModel(yardModel).withXray();
        final WiModel wiModel = new WiModel(cheModel, xrayBlockModel);
        // The carriage slot is the input under test; slot "1" is expected to come out as position
        // "F".
        final WiModel.WiBuilder xrayMove = wiModel.createXrayMove().withSlotOnCarriage("1").withCurrentYardPosition(wiModel.getYard().coordinate("A", 1, 1, 1));

        // Runs before the session steps below, which load the instruction and the truck by gkey.
        harness().writeModels(wiModel);
        layoutYardWithXrayBlock();

        // The assignment is created in its own session and only its gkey is kept, so the later
        // steps reload it.
        final Long itvWaGkey  = createItvDeliveryWa(autoTruck.getCheGkey());
        setupDeliveryMove(xrayMove.getWiGkey(), autoTruck.getCheGkey(), itvWaGkey);

        final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(itvWaGkey);
        LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));
        Assert.assertEquals("the pos on che did not match",  "F", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV1"));
    }

    @Test
    public void testPosOnAgvForTwinXrayMove() throws BizViolation {
        final YardModel yardModel = YardModelFactory.smallTranstainerBlock();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");

        final SpecialBlockModel xrayBlockModel = new SpecialBlockModel(yardModel).withXray();
        final WiModel wiModel = new WiModel(cheModel, xrayBlockModel);
        final WiModel.WiBuilder xrayMove1 = wiModel.createXrayMove().withSlotOnCarriage("1").withCurrentYardPosition(wiModel.getYard().coordinate("A", 1, 1, 1));
        // The second move uses slot "3" and the next yard row, and is expected to come out as
        // position "R".
        final WiModel.WiBuilder xrayMove2 = wiModel.createXrayMove().withSlotOnCarriage("3").withCurrentYardPosition(wiModel.getYard().coordinate("A", 1, 2, 1));

        xrayMove1.twinWith(xrayMove2);

        harness().writeModels(wiModel);
        layoutYardWithXrayBlock();

        final Long itvWaGkey  = createItvDeliveryWa(autoTruck.getCheGkey());
        setupDeliveryMove(xrayMove1.getWiGkey(), autoTruck.getCheGkey(), itvWaGkey);
        // Both instructions go onto the same work assignment, so the message map is built from two
        // instructions on one AGV.
        setupDeliveryMove(xrayMove2.getWiGkey(), autoTruck.getCheGkey(), itvWaGkey);

        final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(itvWaGkey);
        LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));
        Assert.assertEquals("the pos on che did not match",  "F", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV1"));
        // The twin move must fill the second position field, with the instruction in slot "3"
        // giving "R".
        Assert.assertEquals("the pos on che did not match",  "R", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV2"));
    }

    /**
     * Turns the instruction into an ITV carry in progress for the given truck and assignment, so
     * the order generator sees it as a delivery being carried by that CHE.
     */
    private void setupDeliveryMove(@NotNull final Long inWiGkey, @NotNull final Long inCheGkey, @NotNull final Long inItvWaGkey) {
        session().openAndRun(() -> {
            final WorkInstruction carryWi = (WorkInstruction) getEntity(WorkInstruction.class,  inWiGkey);
            TestCase.assertNotNull(carryWi);

            final Che carryChe = (Che) getEntity(Che.class, inCheGkey);
            TestCase.assertNotNull(carryChe);

            // Unlike the instruction and the truck, the assignment is not asserted non-null here.
            final  WorkAssignment itvWa = (WorkAssignment) getEntity(WorkAssignment.class,  inItvWaGkey);
            carryWi.updateWiItvWorkAssignment(itvWa);
            carryWi.updateWiEcStateItvDispatch(true);
            carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            carryWi.updateWiItv(carryChe);

        });
    }


    private Long createItvDeliveryWa(@NotNull final Long inCheGkey) {
        return session().openAndGet(() -> {
            final Che carryChe = (Che) getEntity(Che.class, inCheGkey);
            TestCase.assertNotNull(carryChe);
            // The assignment is created with purpose ITV_DELIVER and status UNKNOWN.
            final WorkAssignment itvWa = WorkAssignment.create(carryChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_DELIVER);
            return itvWa.getWorkassignmentGkey();
        });
    }


    /**
     * Builds the map in three steps: read the assignment's fields, load the instruction values
     * tied to it, then assemble the AGV orders map. The result is keyed by field names such as
     * AGVORD_POSONAGV1.
     */
    @NotNull
    private static Map<String, Object> generateEciMessageMapForAgvOrders(final long inWaGkey) throws BizViolation {
        // Uses the user context of the single adapter registered for type "autodb"/"teams".
        final UserContext eciUserContext = EciAdapterHelper.getUserContext(EciConfigurationHelper
                .getRequiredUniqueAdapterIdForType("autodb", "teams"));
        final ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext,
                inWaGkey,
                ArgoField.WORKASSIGNMENT_GKEY,
                ControlCompoundField.WA_CHE_KIND_ENUM,
                ArgoField.WORKASSIGNMENT_CHE,
                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                ArgoField.WORKASSIGNMENT_STATUS_ENUM
        );
        LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));
        final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<>(16);
        // Fills the collection in place with one value source for each instruction the assignment
        // links to.
        AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
        LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

        // The final false argument is passed unchanged to createNewAgvOrdersMessageMap.
        return AutoDbOrderGenerator.createNewAgvOrdersMessageMap(eciUserContext, inWaGkey, wiOrDiValuesCollection, false);
    }
    private static final Logger LOGGER = Logger.getLogger(AutoDbOrderGeneratorSaTestSuite.class);

}
