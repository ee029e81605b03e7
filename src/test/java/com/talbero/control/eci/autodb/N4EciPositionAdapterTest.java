package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * N4 positions written as AutoDb positions, with the module's length validator in place.
 */
public class N4EciPositionAdapterTest {

    private static final UserContext USER_CONTEXT = new UserContext(null, "eci");

    @Before
    public void setUp() {
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        factory.destroySingleton(AutoDbPositionValidator.BEAN_ID);
        factory.registerSingleton(AutoDbPositionValidator.BEAN_ID, new AutoDbPositionValidator());
    }

    @After
    public void tearDown() {
        ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(AutoDbPositionValidator.BEAN_ID);
    }

    @Test
    public void positionFailingTheLengthCheckStaysUnsupportedAfterTheFailure() {
        // a vessel visit id longer than the 20 characters AutoDb allows
        final LocPosition position = LocPosition.createLocPosition(LocTypeEnum.VESSEL, "ABCDEFGHIJKLMNOPQRSTU", null, "120382", null);
        final N4EciPositionAdapter adapter = new N4EciPositionAdapter(USER_CONTEXT, position, null, null, null, null);
        try {
            adapter.getPosition();
            fail("the length check should fail");
        } catch (BizFailure expected) {
            // the caller catches the failure and then asks again
        }
        assertTrue(adapter.isUnsupportedPosition());
        assertEquals("VESSEL.ABCDEFGHIJKLMNOPQRSTU.12.03.82", adapter.getPosition());
    }
}
