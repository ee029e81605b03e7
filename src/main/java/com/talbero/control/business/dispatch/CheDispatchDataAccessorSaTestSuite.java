/*
 * Runs each test twice through the parameterized runner, once with the live data cache enabled and
 * once with it disabled, so that both the cache path and the database path are covered. Each test
 * builds a yard with two ASC blocks, allows vessel moves on T1 and rail moves on T2, and writes
 * the model. When the cache is on, it then rebuilds the cache and queries the accessor inside a
 * session for transfer-zone blocks serving a set of move kinds. The model has to be written before
 * the rebuild, or the cached run would not see the blocks.
 */
package com.talbero.control.business.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.dispatch.access.ICheDispatchDataAccessor;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class CheDispatchDataAccessorSaTestSuite extends BaseN4Test implements LiveDataCacheMixin {
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(YardFixture.INSTANCE);
    }
    
    /**
     * Does nothing on the database run. On the cache run it clears the existing contents before
     * rebuilding, so the cache reflects the models just written.
     */
    private void rebuildLdc(){
        if (_useLiveDataCache) {
            invalidateLiveDataCache();
            rebuildLiveDataCache();
        }
    }

    /**
     * The name pattern puts the flag into each test's name, for example "useLiveDataCache=true".
     */
    @Parameterized.Parameters(name = "useLiveDataCache={0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][] {
                { true },
                { false }
            });
    }

    /**
     * Injected by the runner from parameters() at index 0 before each test runs.
     */
    @Parameterized.Parameter
    public Boolean _useLiveDataCache;

    /**
     * Runs before each test body, so the cache flag is already set when the model is written and
     * the cache is rebuilt.
     */
    @Before
    public void configureLiveDataCache() {
        setLiveDataCacheEnabled(_useLiveDataCache);
    }


    @Test
    public void testCollectRailMoveBlocks() {
        YardModel yardModel = YardModelFactory.twoAscBlocks();
        yardModel.withMoveKindAllowed(yardModel.block("T1"), WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad);
        yardModel.withMoveKindAllowed(yardModel.block("T2"), WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        harness().writeModels(yardModel);

        // Must follow writeModels; rebuilding earlier would leave the cached run without the T1
        // and T2 move-kind settings.
        rebuildLdc();

        session().openAndRun(() -> {
            // Only T2 allows RailDisch and RailLoad, so the result is expected to hold T2's gkey
            // and not T1's.
            List<Long> landsideTzBlockGkeys = getCheDispatchDataAccessor().findAllTransferZonesServingMoveKinds(ImmutableList.of(WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad));
            Assert.assertFalse("Collected rail move blocks should not be empty", landsideTzBlockGkeys.isEmpty());
            Assert.assertFalse("Collected rail move blocks should not contain block T1", landsideTzBlockGkeys.contains(yardModel.getBlockGkey("T1")));
            Assert.assertTrue("Collected rail move blocks should contain block T2", landsideTzBlockGkeys.contains(yardModel.getBlockGkey("T2")));
        });
    }

    @Test
    public void testCollectVesselMoveBlocks() {
        YardModel yardModel = YardModelFactory.twoAscBlocks();
        yardModel.withMoveKindAllowed(yardModel.block("T1"), WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad);
        yardModel.withMoveKindAllowed(yardModel.block("T2"), WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        harness().writeModels(yardModel);

        rebuildLdc();

        session().openAndRun(() -> {
            // Only T1 allows VeslDisch and VeslLoad, so the expected result is the mirror of the
            // rail test: T1 included and T2 excluded.
            List<Long> watersideTzBlockGkeys = getCheDispatchDataAccessor().findAllTransferZonesServingMoveKinds(ImmutableList.of(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad));
            Assert.assertFalse("Collected vessel move blocks should not be empty", watersideTzBlockGkeys.isEmpty());
            Assert.assertTrue("Collected vessel move blocks should contain block T1", watersideTzBlockGkeys.contains(yardModel.getBlockGkey("T1")));
            Assert.assertFalse("Collected vessel move blocks should not contain block T2", watersideTzBlockGkeys.contains(yardModel.getBlockGkey("T2")));
        });
    }

    /**
     * Instantiates the Groovy provider script and calls its no-argument getDataAccessor, then
     * casts the result.
     */
    protected ICheDispatchDataAccessor getCheDispatchDataAccessor() {
        return (ICheDispatchDataAccessor) GroovyHelper.create(CHE_DISPATCH_DATA_PROVIDER).invokeMethod("getDataAccessor",
            new Object[]{}
        );
    }
    private final String CHE_DISPATCH_DATA_PROVIDER = "extension/system/dispatch/CheDispatchDataProvider.groovy";
}
