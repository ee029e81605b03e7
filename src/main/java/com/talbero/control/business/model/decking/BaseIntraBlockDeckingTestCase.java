package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BlockField;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.BaseDeckingDataProvider;
import com.talbero.yard.business.decking.BaseIntraBlockDeckerDataProvider;
import com.talbero.yard.business.decking.RowColumnRange;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Base test case for intra-block decking tests: creates the yard blocks and sets logging and
 * settings before the tests, then restores the yard settings afterwards.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	protected Serializable _theDeckingUfvKey;
	protected static boolean _setupInvoked;
	private Long _ascBlockKey;
	private Long _ascBlockOtherKey;
	private List<Long> _ufvKeyList;
	Serializable _ufv1Gkey;
	Serializable _ufv2Gkey;
	Serializable _ufv3Gkey;
	Serializable _stowedUfvGkey;
	int _numStowedContainers;
	Serializable _rehandleUfv20Gkey;
	Serializable _rehandleUfv20n1Gkey;
	Serializable _rehandleUfv20n2Gkey;
	Serializable _rehandleUfv20n3Gkey;
	Serializable _rehandleUfv40Gkey;
	Serializable _rehandleUfv45Gkey;
	Serializable _targetWiKey;
	private Long _afGkey;
	RowColumnRange _rowColumnRange;
	Date _deckedUfvMoveTime;
	CarrierVisit _inboundVisit;
	protected static final String QC_TZ = "QTZ";
	private String _qcTzName;
	protected static Long _yardKey;

	public BaseIntraBlockDeckingTestCase(String inS) {
		super(inS);
		// Nothing to do here.
	}

	@Override
    @BeforeTest
    protected void setUp() throws Exception {
		super.setUp();
        // Live data caching is turned off globally before any data is loaded.
        FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        changeModelForYard1111("65071");

        // Debug logging for the extension callback and the decking data providers.
        Logger logger = Logger.getLogger(AbstractExtensionCallback.class);
        logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(BaseIntraBlockDeckerDataProvider.class);
        logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(BaseDeckingDataProvider.class);
        logger.setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
		// The flag is static, so the blocks are created only by the first setUp in the JVM; later
		// test instances reuse them.
		if (!_setupInvoked) {
	        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Set at the start of the transaction, so later setUp calls skip block
					// creation even if this run reports messages.
					_setupInvoked = true;
					DeckingTestUtils.BlockTZPair blockTZPair;

					blockTZPair= DeckingTestUtils.findOrCreateAscBlocks("01CMP", "W1", 41, 9, 1, 5, 21, true, TZBlockAssociationEnum.ROWHIGH, false);
					// Blocks may already exist from an earlier run, so their stack status is
					// purged to start every block empty.
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("04CMP", "W4", 41, 9, 1, 5, 21, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 41, 9, 1, 5, 21, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					// Only 0BCMP and 0ACMP get the alpha bin name table for tier names.
					blockTZPair._ascBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 6, 2, 1, 2, 21, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					blockTZPair._ascBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					// Unlike the other blocks, 02CMP associates its transfer zone with COLHIGH.
					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("02CMP", "W2", 5, 4, 5, 1, 1, true,
							TZBlockAssociationEnum.COLHIGH, false);
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);
					// Static and assigned only on the first run, so subclasses read the yard key
					// saved then.
					_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
					setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, true);
				}
			});
			// Any message collected during block creation fails the setup.
			assertFalse("setUp(): Blocks creation.", msg.containsMessage());
		}
        // Runs on every setUp, not only the first.
        EventBusTestUtils.setEventDistribution(false);
	}


	@Override
    public void tearDown() throws Exception {
        super.tearDown();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
				Yard yard = ContextHelper.getThreadYard();
				String sparcsSettings = getSparcsSettingsFile();
				// Restores the yard's SPARCS settings from the settings file, undoing changes made
				// during the test.
				yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings );
				setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, false);
            }
        });
		assertFalse("tearDown()", msg.containsMessage());
		// Undoes the more verbose code extension logging set in setUp.
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}
	
}
