/*
 * Checks the TEAMS flavour of the N4 ECI position adapter on the same cantilever transfer point
 * case as the AutoDb test. The transfer point kind comes from a LocPosition subclass instead of a
 * type resolver. The yard utils bean is replaced for each test with one that reports no quay crane
 * platform or transfer zone. The shared firstStackOfEvenSection yard is reused, and the expected
 * text matches the AutoDb flavour.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static com.talbero.control.eci.autodb.N4EciPositionAdapterTest.firstStackOfEvenSection;
import static org.junit.Assert.assertEquals;

/**
 * N4 positions written as TEAMS positions.
 */
public class N4EciPositionAdapterTest {

    /**
     * This context name, "teams1", is the one both ECI flavours are built with here.
     */
    private static final UserContext USER_CONTEXT = new UserContext(null, "teams1");
    private static final String YARD_UTILS_BEAN_ID = "argoYardUtils";

    /** The host's answers for a cantilever transfer point. */
    private static class CantileverTpPosition extends LocPosition {
        /**
         * Only the cantilever check answers true, so the adapter sees the position as a CLTP and
         * as no other transfer point kind.
         */
        @Override
        public boolean isCantileverTransferPoint() {
            return true;
        }

        @Override
        public boolean isXray() {
            return false;
        }

        @Override
        public boolean isMaintenance() {
            return false;
        }

        @Override
        public boolean isRecharge() {
            return false;
        }

        @Override
        public boolean isWatersideTransferPoint() {
            return false;
        }

        @Override
        public boolean isLandsideTransferPoint() {
            return false;
        }
    }

    /**
     * The bean factory is shared, so the yard utils are replaced before each test and removed
     * after it.
     */
    @Before
    public void setUp() {
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        // Registering under a name already in use fails, so any earlier yard utils are destroyed
        // first.
        factory.destroySingleton(YARD_UTILS_BEAN_ID);
        // the host's answers for a transfer zone that is neither a QC platform nor a QC transfer zone
        factory.registerSingleton(YARD_UTILS_BEAN_ID, new ArgoYardUtils() {
            @Override
            public boolean isBlockQuayCranePlatform(final AbstractBin inBlock) {
                // Both quay-crane checks answer false so that the block is treated only as a yard
                // transfer zone.
                return false;
            }

            @Override
            public boolean isBlockQuayCraneTransferZone(final AbstractBin inBlock) {
                return false;
            }
        });
    }

    /**
     * Removing the stub keeps it from answering for later tests.
     */
    @After
    public void tearDown() {
        ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(YARD_UTILS_BEAN_ID);
    }

    @Test
    public void agvCantileverTpAtTheFirstStackOfTheOtherParityTakesItsPairedStack() {
        // a 20-foot AGV at stack 1 of an EVEN section: the 40 of stack 2 extends down over it
        final LocPosition position = new CantileverTpPosition();
        // The fields are set one by one because the subclass instance cannot come from
        // LocPosition.createLocPosition.
        position.setPosLocType(LocTypeEnum.YARD);
        position.setPosSlot("TZ1A01");
        position.setPosBin(firstStackOfEvenSection());
        // This constructor takes no type resolver, so the CLTP type can only come from the
        // position's overrides.
        final N4EciPositionAdapter adapter = new N4EciPositionAdapter(USER_CONTEXT, position, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
        // A 20-foot AGV at stack 1 is given stack 2's alternate name D02, as in the AutoDb
        // flavour.
        assertEquals("CLTP.TZ1.A.D02", adapter.getPosition());
    }
}
