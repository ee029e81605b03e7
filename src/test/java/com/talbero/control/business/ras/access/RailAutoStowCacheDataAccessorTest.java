/*
 * Checks that the rail auto-stow accessor fetches a unit facility visit from the live positionable
 * cache of its own yard. The yard data helper is overridden to hand out a mock cache only for the
 * configured yard gkey. The cache answers one lookup keyed by position type and gkey. The test
 * expects that very instance back.
 */
package com.talbero.control.business.ras.access;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.cache.LivePositionable;
import com.talbero.yard.portal.ILivePositionableCache;

import java.io.Serializable;
import java.util.Optional;

import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * The rail auto-stow accessor that reads unit visits from the yard's live positionable cache.
 */
public class RailAutoStowCacheDataAccessorTest {

    /** A unit visit held in the yard's live cache is handed out by its gkey. */
    @Test
    public void ufvPositionableComesFromTheYardsLiveCache() {
        final Long yardGkey = 9110001L;
        final CachedUfv ufv = new CachedUfv();
        final ILivePositionableCache cache = EasyMock.createMock(ILivePositionableCache.class);
        // EasyMock matches the key tuple by equals, so the accessor must build a tuple of
        // UNIT_FACILITY_VISIT and the requested gkey 42. Any other key gets no recorded answer.
        EasyMock.expect(cache.get(Tuple.create(IPositionable.PositionType.UNIT_FACILITY_VISIT, 42L)))
                .andReturn(Optional.<LivePositionable>of(ufv));
        // Replay allows the recorded lookup only once, so a second cache read inside
        // getUfvPositionable fails the test.
        EasyMock.replay(cache);
        RailAutoStowCacheDataAccessor accessor = new RailAutoStowCacheDataAccessor();
        accessor.setYardGKey(yardGkey);
        // The anonymous helper stands in for the yard lookup without any other setup.
        accessor.setYardDataAccessorProviderHelper(new YardDataAccessorProviderHelper() {
            @Override
            public ILivePositionableCache getLivePositionableCache(final UserContext inContext, final Long inYardGkey) {
                // Only the gkey set at 171 gets the cache and any other yard gets null, so the
                // test also proves the accessor passes its own yard gkey.
                return yardGkey.equals(inYardGkey) ? cache : null;
            }
        });

        // assertSame requires the exact object from the Optional, with no copy or wrapper.
        assertSame(ufv, accessor.getUfvPositionable(42L));
    }

    /** A unit visit as the live cache holds it. */
    private static class CachedUfv extends LivePositionable implements IPositionable {

        CachedUfv() {
            super(null, true);
        }

        /**
         * The positionable methods below give just enough for the class to be an IPositionable.
         * Only the key, type and UFV gkey carry real values.
         */
        public ValueObject getValueObject(final MetafieldIdList inFields) {
            return null;
        }

        /**
         * The key and the UFV gkey both equal 42, the gkey the test asks for.
         */
        public Serializable getKey() {
            return 42L;
        }

        public PositionType getType() {
            return PositionType.UNIT_FACILITY_VISIT;
        }

        public String getPosSlot() {
            return null;
        }

        public String getPosBinName() {
            return null;
        }

        public boolean isWorkInstruction() {
            return false;
        }

        public Serializable getUfvGkey() {
            return 42L;
        }

        /**
         * Returning 0 makes every instance compare as equal, which is harmless here because one
         * visit is involved.
         */
        public int compareTo(final IPositionable inOther) {
            return 0;
        }
    }
}
