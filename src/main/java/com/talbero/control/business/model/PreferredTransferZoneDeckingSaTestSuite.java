/*
 * JUnit 3 tests of transfer zone choice for ASC blocks set up with side transfer zones, with yard
 * model 40397 in force. Each test resets fixed test data, gives the origin block (and in the
 * inter-block case the destination block) a transfer zone for yard, load and discharge moves, and
 * purges stack status. It then checks that each block has exactly one COLHIGH and one ROWHIGH
 * transfer zone association. Next it pre-dispatches and dispatches the carry work instruction,
 * simulates the AGV arriving and the ASC loading it, and calls dispatchItvIfLaden. Each phase runs
 * between its own startHibernateAtYard1111 and endHibernate calls.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Date;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Suite testing the preferred TZ decking SA, on different scenarios
 */
public class PreferredTransferZoneDeckingSaTestSuite extends BaseControlTestCase {

  /**
   * Yard model code loaded for yard 1111 before every test in setUp.
   */
  private static final String YARD_MODEL_CODE_1 = "40397";

  public PreferredTransferZoneDeckingSaTestSuite(String inS) {
    super(inS);
  }


  public static Test suite() {
    return (new TestSuite(PreferredTransferZoneDeckingSaTestSuite.class));
  }


  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Debug logging is raised for the control manager and the transfer zone work instruction
    // provider so that dispatch decisions show up in the test output.
    Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
    changeModelForYard1111(YARD_MODEL_CODE_1);
  }


  public void testPreferredTransferZoneDeckingForInterBlockMove() throws BizViolation {
    // Step one: give both ASC blocks their transfer zones, C110 for the origin and C220 for the
    // destination, and clear all stacks in those blocks and in their named transfer zone blocks.
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    startHibernateAtYard1111();
    BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
    testData.reset();
    YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
    StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
    WiMoveKindEnum[] wiMoveKindEnums = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
    ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

    StackBlock asc02 = StackBlock.findStackBlock(binModel, testData.getDestinationAscBlockName());
    ControlTestUtils.initClTz(asc02, "C220", wiMoveKindEnums);

    purgeStackStatusForBlock(testData.getOriginAscBlockTzName());
    purgeStackStatusForBlock(testData.getDestinationAscBlockTzName());

    purgeStackStatusForBlock("C110");
    purgeStackStatusForBlock("C220");

    endHibernate();
    startHibernateAtYard1111();
    // Each block must have exactly one association of each type, COLHIGH and ROWHIGH, before
    // dispatch; a count of 0 or 2 fails with the block name in the message.
    assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
    assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);
    assertTotalTzBlocksForStowageBlock(asc02, TZBlockAssociationEnum.COLHIGH, 1);
    assertTotalTzBlocksForStowageBlock(asc02, TZBlockAssociationEnum.ROWHIGH, 1);
    endHibernate();

    startHibernateAtYard1111();
    // The carry move is pre-dispatched with COLHIGH as the from transfer location and ROWHIGH as
    // the to transfer location, each with an undefined transfer type request, then dispatched.
    WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(testData.getCarryWi(),
        testData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, TransferLocationEnum.COLHIGH,
        QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.ROWHIGH,
        QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
    wa = getControlDispatcher().dispatchPendingWorkAssignment(wa);
    endHibernate();

    startHibernateAtYard1111();
    WorkInstruction wi = testData.getCarryWi();
    LocPosition pos = wi.getWiFromPosition();
    // The pickup must land on a transfer point in C110, the zone set up for the origin block,
    // before the AGV arrival and ASC load are simulated.
    ControlTestUtils.assertPosIsTp(pos, "C110");
    testData.arriveAgvAtAscToLoad();
    testData.completeAscLoadContainerOnAgv();
    endHibernate();

    startHibernateAtYard1111();
    // Once the AGV is laden, dispatching must route the delivery to a transfer point in the
    // destination block's transfer zone.
    getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), false);
    wi = testData.getCarryWi();
    pos = wi.getWiToPosition();
    ControlTestUtils.assertPosIsTp(pos, testData.getDestinationAscBlockTzName());
    endHibernate();

  }

  /**
   * Same setup as the inter-block test, but with only an origin block. The carry move is
   * pre-dispatched with ROWHIGH as the from location and NONE as the to location.
   */
  public void testPreferredTransferZoneDeckingForVesselLoad() throws BizViolation {
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    testData.reset();
    YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
    StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());

    WiMoveKindEnum[] wiMoveKindEnums = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
    ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

    purgeStackStatusForBlock(testData.getOriginAscBlockTzName());

    purgeStackStatusForBlock("C110");

    endHibernate();
    startHibernateAtYard1111();
    assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
    assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(testData.getCarryWi(),
        testData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, TransferLocationEnum.ROWHIGH,
        QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE,
        QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
    wa = getControlDispatcher().dispatchPendingWorkAssignment(wa);
    endHibernate();

    startHibernateAtYard1111();
    WorkInstruction wi = testData.getCarryWi();
    LocPosition pos = wi.getWiFromPosition();
    // The pickup must be a transfer point in the origin block's transfer zone; arrival and load
    // are then simulated against the dispatched work assignment.
    ControlTestUtils.assertPosIsTp(pos, testData.getOriginAscBlockTzName());
    testData.arriveAgvAtAscToLoad(wa);
    testData.completeAscLoadContainerOnAgv(wa);
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment newWorkAssignment = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), false);
    // For the load move, the laden dispatch is checked only for returning a work assignment, not
    // for a target position.
    assertNotNull(newWorkAssignment);
    endHibernate();
  }


  /**
   * Looks the block up by name in the thread yard's bin model and purges stack status over its
   * full row and column range; a name with no block is skipped without error.
   */
  private static void purgeStackStatusForBlock(String inBlockName) {
    YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
    StackBlock block = StackBlock.findStackBlock(binModel, inBlockName);

    if (block != null) {
      YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
    }
  }


  /**
   * Counts transfer zone associations of the given type that reference the block, and fails unless
   * the count equals inTotal.
   */
  private void assertTotalTzBlocksForStowageBlock(StackBlock inAscBlock, TZBlockAssociationEnum inBlockAssociationEnum, int inTotal) {
    List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inAscBlock, inBlockAssociationEnum);
    assertEquals("Number of Side Tz's for Block " + inAscBlock.getAbnName(), inTotal, transferZoneAssociations.size());
  }

}
