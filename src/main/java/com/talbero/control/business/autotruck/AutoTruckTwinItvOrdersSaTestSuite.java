package com.talbero.control.business.autotruck;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;

import org.junit.Test;

/**
 * Checks when twins need one or two ITV work assignments. This depends on whether they share a row
 * or block and whether the move is laden.
 */
public class AutoTruckTwinItvOrdersSaTestSuite extends BaseAutoTruckTwinTestCase {

    @Test
    public void testCollectTwinsInSingleItvWaPlannedFromSameRow() {
        final RtgModelBuilder rtgModel = setupTwinMovesFromSameRow();
        //Twins planned from the same row should be collected with one ITV Work Assignment.
        assertSingleItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverLadenTwinsInSingleItvWaPlannedToSameRow() {
        final RtgModelBuilder rtgModel = setupTwinMovesToSameRow();
        //Laden Internal Moves.
        updateWiMoveStage(rtgModel.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(rtgModel.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        //Laden twins planned to the same row should be delivered with one ITV Work Assignment.
        assertSingleItvWaNeeded(rtgModel);
    }

    @Test
    public void testCollectTwinsSeparatelyPlannedFromDifferentRows() {
        final RtgModelBuilder rtgModel = setupTwinMovesFromDifferentRows();
        //ITV Work Assignment booked separately as the containers planned from different rows.
        assertTwoItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverLadenTwinsSeparatelyPlannedToDifferentRows() {
        final RtgModelBuilder rtgModel = setupTwinMovesToDifferentRows();
        //Laden Internal Moves.
        updateWiMoveStage(rtgModel.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(rtgModel.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        //Laden twins planned to different rows should each get a separate ITV Work Assignment.
        assertTwoItvWaNeeded(rtgModel);
    }

    @Test
    public void testCollectTwinsSeparatelyPlannedFromDifferentBlocks() {
        // Like different rows, twins collected from different blocks need a work assignment each.
        final RtgModelBuilder rtgModel = setupTwinMovesFromDifferentBlocks();
        assertTwoItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverLadenTwinsSeparatelyPlannedToDifferentBlocks() {
        final RtgModelBuilder rtgModel = setupTwinMovesToDifferentBlocks();
        //Laden Internal Moves.
        updateWiMoveStage(rtgModel.move(0).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(rtgModel.move(1).getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

        assertTwoItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverUnLadenTwinsInSingleItvWaPlannedToSameRow() {
        final RtgModelBuilder rtgModel = setupTwinMovesToSameRow();
        assertSingleItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverUnLadenTwinsSeparatelyPlannedToDifferentRows() {
        final RtgModelBuilder rtgModel = setupTwinMovesToDifferentRows();
        //Unladen twins still need only one ITV Work Assignment, even when planned to different rows.
        assertSingleItvWaNeeded(rtgModel);
    }

    @Test
    public void testDeliverUnLadenTwinsSeparatelyPlannedToDifferentBlocks() {
        // Unladen twins get one work assignment even when planned to different blocks.
        final RtgModelBuilder rtgModel = setupTwinMovesToDifferentBlocks();
        assertSingleItvWaNeeded(rtgModel);
    }
}
