/*
 * Integration test for ControlUpgradeAction310013. It builds an ASC block and a transfer zone
 * block joined by a row-high association, sets up stack statuses on the transfer zone stacks, runs
 * the upgrade, and then checks which stacks report an asynchronous transfer-point type. Setup,
 * upgrade and checks each run in their own span between startHibernateAtYard1111 and endHibernate,
 * so every step works on what the previous one left after its session closed.
 */
package com.talbero.control.upgrade;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.upgrade.actions.ControlUpgradeAction310013;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlUpgradeActionSaTestSuite extends BaseControlTestCase {

    public ControlUpgradeActionSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // Every test in the suite therefore runs against the bin model with code YARD_MODEL_CODE.
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testControlUpgradeAction310013() {
        this.startHibernateAtYard1111();

        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("B31013", YardTestUtils.getDefaultAscBlockFieldChanges());
        // Purging the ASC block's transfer zone associations first keeps associations left by
        // earlier runs from lingering alongside the one found or created below.
        YardTestUtils.purgeAllTZAssociations(ascBlock.getAbnGkey());
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("T31013", blockFieldChanges);

        YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 1, 2, 1, 2, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        FieldChanges fieldChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
        // The arguments TZ_ROWS_START_AT, TZ_ROWS_START_AT + 1, 1 and 3 match the row indexes 41
        // and 42 and the column indexes 1 to 3 that are looked up later.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock, TZ_ROWS_START_AT, TZ_ROWS_START_AT + 1, 1, 3, fieldChanges, true);
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, TZBlockAssociationEnum.ROWHIGH);

        assertNotNull(association);
        assertTrue(TransferZoneAssociation.existsTransferZoneAssociation(ascBlock, tzBlock));
        boolean tzAssociatedWithBlock = TransferZoneAssociation.existsTransferZoneAssociation(ascBlock, tzBlock);
        assertTrue(tzAssociatedWithBlock);

        YardSection section1 = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, (long) TZ_ROWS_START_AT);
        YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, (long) (TZ_ROWS_START_AT + 1));
        YardTestUtils.purgeStackStatusForBlock(tzBlock);
        // The first session ends here, and the stacks are looked up in a fresh one.
        this.endHibernate();

        this.startHibernateAtYard1111();

        YardStack stack11 = YardStack.findYardStackFromSectionAndColumnIndex(section1, 1L);
        YardStack stack12 = YardStack.findYardStackFromSectionAndColumnIndex(section1, 2L);
        YardStack stack13 = YardStack.findYardStackFromSectionAndColumnIndex(section1, 3L);

        YardStack stack21 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 1L);
        YardStack stack22 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 2L);

        YardTestUtils.findOrCreateStackStatusForRange(tzBlock, (long) TZ_ROWS_START_AT, (long) TZ_ROWS_START_AT, 1L, 3L, StackStatusUtils.getEmptyStatusChars());
        StackStatus stackStatus11 = YardTestUtils.findOrCreateStackStatus(stack11);
        // Only stack11 gets its rack status set to true, and it is the only stack asserted to be
        // asynchronous after the upgrade.
        StackStatusUtils.updateRackStatus(stackStatus11, true);

        YardTestUtils.findOrCreateStackStatusForRange(tzBlock, (long) TZ_ROWS_START_AT, (long) TZ_ROWS_START_AT, 2L, 3L, " ");
        StackStatus stackStatus21 = YardTestUtils.findOrCreateStackStatus(stack21);
        // stack21's status chars are cleared to null, and the test expects that stack to stay
        // non-asynchronous.
        stackStatus21.setStackstatusStatusChars(null);

        this.endHibernate();

        // The upgrade runs after the setup session has ended, and its results are read back in a
        // new session.
        ControlUpgradeAction310013 upgradeAction = new ControlUpgradeAction310013();
        upgradeAction.upgradeTask();

        this.startHibernateAtYard1111();
        assertTrue(StackStatusUtils.isTpTransferTypeAsync(stack11));
        assertFalse(StackStatusUtils.isTpTransferTypeAsync(stack12));
        assertFalse(StackStatusUtils.isTpTransferTypeAsync(stack13));
        assertFalse(StackStatusUtils.isTpTransferTypeAsync(stack21));
        assertFalse(StackStatusUtils.isTpTransferTypeAsync(stack22));
        this.endHibernate();
    }

    @Override
    public void changeModelForYard1111(final String inCode) {
        this.startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        YardBinModel newYbm = YardBinModel.findOrCreateYardBinModel(inCode, yard);
        AbstractBin curYbmBin = yard.getYrdBinModel();
        Serializable curYbmGkey = curYbmBin.getAbnGkey();
        if (!newYbm.getAbnGkey().equals(curYbmGkey)) {
            LOGGER.info("Changed yard bin model for " + yard.getYrdName() + " from " + curYbmGkey + " (code " + curYbmBin.getAbnName() + ")"
                        + " to " + newYbm.getAbnGkey() + " (code " + newYbm.getAbnName() + ")");
            yard.setBinModel(newYbm);
        } else {
            LOGGER.info("Kept yard bin model for " + yard.getYrdName() + " unchanged, is already " + curYbmGkey + " (code " + curYbmBin.getAbnName() + ")");
        }
        this.endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeActionSaTestSuite.class);

    private static final String YARD_MODEL_CODE = "77489";
    /**
     * First row index of the transfer zone block's sections; the test uses this row and the next
     * one.
     */
    private static final int TZ_ROWS_START_AT = 41;
}
