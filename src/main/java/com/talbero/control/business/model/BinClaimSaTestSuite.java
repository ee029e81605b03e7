package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test that if a bin is created, then a BinClaim does not exist until a BinClaim is explicitly created
 * for that bin.
 *
 * Test that a bin cannot be deleted if there is a BinClaim associated with the bin.
 *
 * Test that a claim cleared via updateClaim() is read back empty.
 *
 * Test that a BinClaim can be purged.
 */
public class BinClaimSaTestSuite extends BaseControlTestCase {

    public BinClaimSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Covers the four cases in the class comment in one sequence. Each session relies on rows
     * committed by the session before it.
     */
    public void testCreationDeletionOfBinClaimEntity() throws BizViolation {
        // The gkeys are carried between sessions in AtomicReferences because each lambda runs in
        // its own session and can only capture effectively final locals. Later sessions reload
        // entities by these keys instead of reusing objects from an earlier session.
        AtomicReference<Long> block1Gkey = new AtomicReference<>();
        AtomicReference<Long> block2Gkey = new AtomicReference<>();
        AtomicReference<Long> claim1Gkey = new AtomicReference<>();
        AtomicReference<Long> claim2Gkey = new AtomicReference<>();

        // Starts with no claims, so find() on a block that findOrCreateNonStackBlock returns sees
        // no claim from an earlier run.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeAllBinClaims()).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            YardBinModel yardModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

            // create a NSB directly (no Bin Claim instantiated yet)
            NonStackBlock nsb1 = NonStackBlock.findOrCreateNonStackBlock(yardModel, "NSB1");
            block1Gkey.set(nsb1.getAbnGkey());
            // find() must not create a claim. Only create() and findOrCreate() do.
            assertEquals(null, BinClaim.find(nsb1));
            // create a claim on it
            BinClaim claim1 = BinClaim.create(nsb1, ContextHelper.getThreadYard(), "SomeClaim", "SomeClaimOwner");
            claim1Gkey.set(claim1.getBclGkey());

            // create a second NSB and an unclaimed bin claim for it via BinClaim.findOrCreate()
            NonStackBlock nsb2 = NonStackBlock.findOrCreateNonStackBlock(yardModel, "NSB2");
            block2Gkey.set(nsb2.getAbnGkey());
            // A claim made by findOrCreate() has a null claim and a null owner, as the asserts on
            // claim2 in the next session check.
            BinClaim claim2 = BinClaim.findOrCreate(nsb2);
            claim2Gkey.set(claim2.getBclGkey());
        }).throwIfError();

        // we should be able to access the gkeys for the first level objects (saved, then loaded)
        sessionForYard1111().invokeRunnable(() -> {
            // first bin we created a claim on an unclaimed bin
            AbstractBin bin1 = HibernateApi.getInstance().load(AbstractBin.class, block1Gkey.get());
            // A claim already exists here, so findOrCreate() must return it. The gkey assert below
            // checks that no second claim was made.
            BinClaim claim1 = BinClaim.findOrCreate(bin1);
            LOGGER.info("Saved then loaded from DB: " + claim1);
            // we should be able to access the gkeys of the things we created
            assertEquals(claim1Gkey.get(), claim1.getBclGkey());
            assertEquals(block1Gkey.get(), claim1.getBclBin().getAbnGkey());
            assertEquals(ContextHelper.getThreadYard(), claim1.getBclYard());
            assertEquals("SomeClaim", claim1.getBclClaim());
            assertEquals("SomeClaimOwner", claim1.getBclClaimOwner());
            assertEquals("NSB1", claim1.getField(ControlCompoundField.BCL_BIN_NAME));
            assertNotNull(claim1.getBclLastUpdated());

            // now unclaim the bin
            claim1.updateClaim(null);

            // second bin we loaded an existing unclaimed bin
            AbstractBin bin2 = HibernateApi.getInstance().load(AbstractBin.class, block2Gkey.get());
            BinClaim claim2 = BinClaim.find(bin2);
            LOGGER.info("Saved then loaded from DB: " + claim2);
            // we should be able to access the gkeys of the things we created
            assertEquals(claim2Gkey.get(), claim2.getBclGkey());
            assertEquals(block2Gkey.get(), claim2.getBclBin().getAbnGkey());
            assertEquals(ContextHelper.getThreadYard(), claim2.getBclYard());
            assertEquals(null, claim2.getBclClaim());
            assertEquals(null, claim2.getBclClaimOwner());
            assertEquals("NSB2", claim2.getField(ControlCompoundField.BCL_BIN_NAME));
            assertNotNull(claim2.getBclLastUpdated());
        }).throwIfError();

        // we should be able to load the objects using an existing session and gkey
        sessionForYard1111().invokeRunnable(() -> {
            // A new session, so the null value is read from the stored row, not from the instance
            // changed above.
            BinClaim claimLoaded = BinClaim.hydrate(claim1Gkey.get());
            LOGGER.info("Saved then loaded from DB: " + claimLoaded);
            assertEquals(null, claimLoaded.getBclClaim());
        }).throwIfError();

        // try to delete NSB1, it should fail to delete because a BinClaim still references it
        MessageCollector mc = sessionForYard1111().invokeRunnable(() -> AbstractBin.deleteBinAndOwnedObjects(block1Gkey.get(), true)).getMessageCollector();
        // check that we got a constraint violation at deletion
        assertTrue(mc.hasError());
        // The deletion error is collected rather than thrown, so the collector is checked instead
        // of calling throwIfError(). The key shows that the claim's reference is what blocked the
        // delete.
        assertTrue(mc.containsMessage(FrameworkPropertyKeys.CONSTRAINT_VIOLATION_AT_DELETION));

        // "purge" them from the DB
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeAllBinClaims()).throwIfError();
        // claim1Gkey is now gone
        sessionForYard1111().invokeRunnable(() ->
                assertNull("BinClaim " + claim1Gkey + " purged", _hibernateApi.get(BinClaim.class, claim1Gkey.get()))).throwIfError();

        sessionForYard1111().invokeRunnable(() -> AbstractBin.deleteBinAndOwnedObjects(block1Gkey.get(), true)).throwIfError();  // able to delete NSB after its claim was purged
    }

    /**
     * The level is forced to INFO so the "Saved then loaded" lines print whatever the logging
     * configuration is.
     */
    private static final Logger LOGGER = Logger.getLogger(BinClaimSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.INFO);
    }
}
