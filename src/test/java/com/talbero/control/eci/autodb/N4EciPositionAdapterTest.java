/*
 * Checks how the AutoDb flavour of the N4 ECI position adapter writes N4 positions, with the
 * module's length validator and the yard utils registered as Spring singletons around each test.
 * One test shows that a position failing the length check throws once and is then marked
 * unsupported and written without the check. The other builds a straddle transfer-zone block whose
 * 40s extend descending and expects a 20-foot AGV at stack 1 to be given stack 2's alternate name.
 * firstStackOfEvenSection is public and static so that other position tests can reuse the same
 * yard.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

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
    /**
     * This is the bean id under which the yard utils are looked up from the portal bean factory.
     */
    private static final String YARD_UTILS_BEAN_ID = "argoYardUtils";

    /** A straddle transfer-zone block whose 40s extend descending, as the host's block gives it. */
    public static class DescendingStraddleTzBlock extends StackBlock {
        /**
         * FALSE makes the 40s extend toward lower stack numbers, so the 40 over stacks 1 and 2 is
         * named from stack 2.
         */
        public Boolean getStkblk40sExtendAscending() {
            return Boolean.FALSE;
        }

        @Override
        public boolean isStraddleBlock() {
            return true;
        }
    }

    /** Stack 1 of the EVEN section A of the descending straddle TZ block TZ1, whose stack 2 has the alternate name D02. */
    public static YardStack firstStackOfEvenSection() {
        // Builds the block, section and two stacks in memory. Only stack 1 is returned, but stack
        // 2 stays reachable through the shared section.
        final StackBlock block = new DescendingStraddleTzBlock();
        block.setAyblkBlockType(YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
        block.setAbnName("TZ1");
        // A bin level of 2 puts the block above its sections and stacks.
        block.setAbnBinLevel(2L);
        final YardSection section = YardSection.findOrCreateYardSection(block, 1L, true);
        section.setAbnName("A");
        // EVEN makes stack 1 the odd stack of a pair, so the 20-foot slot at stack 1 pairs with
        // stack 2.
        section.setAcnsnLengthsAllowed(SectionLengthsAllowedEnum.EVEN);
        final YardStack first = YardStack.createYardStack(section, 1L);
        first.setAbnName("01");
        final YardStack second = YardStack.createYardStack(section, 2L);
        second.setAbnName("02");
        // The alternate name D02 is the one the expected positions use, which shows the adapter
        // writes the alternate name of the paired stack.
        second.setAbnNameAlt("D02");
        return first;
    }

    @Before
    public void setUp() {
        // The bean factory is static and shared across tests, so the beans are swapped in here and
        // removed afterwards.
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        // registerSingleton rejects a name that is already registered, so any earlier instance is
        // destroyed first.
        factory.destroySingleton(AutoDbPositionValidator.BEAN_ID);
        factory.registerSingleton(AutoDbPositionValidator.BEAN_ID, new AutoDbPositionValidator());
        factory.destroySingleton(YARD_UTILS_BEAN_ID);
        factory.registerSingleton(YARD_UTILS_BEAN_ID, new ArgoYardUtils());
    }

    /**
     * Removes both singletons so later tests do not see this test's validator or yard utils.
     */
    @After
    public void tearDown() {
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        factory.destroySingleton(AutoDbPositionValidator.BEAN_ID);
        factory.destroySingleton(YARD_UTILS_BEAN_ID);
    }

    @Test
    public void positionFailingTheLengthCheckStaysUnsupportedAfterTheFailure() {
        // a vessel visit id longer than the 20 characters AutoDb allows
        final LocPosition position = LocPosition.createLocPosition(LocTypeEnum.VESSEL, "ABCDEFGHIJKLMNOPQRSTU", null, "120382", null);
        // No length, CHE kind or type resolver is given. The vessel id is 21 characters, one over
        // the limit, so only the length check decides the outcome.
        final N4EciPositionAdapter adapter = new N4EciPositionAdapter(USER_CONTEXT, position, null, null, null, null);
        try {
            // The first call runs the validator and is expected to throw BizFailure.
            adapter.getPosition();
            fail("the length check should fail");
        } catch (BizFailure expected) {
            // the caller catches the failure and then asks again
        }
        // The failure leaves the adapter marked as unsupported.
        assertTrue(adapter.isUnsupportedPosition());
        // The second call returns text instead of throwing. The slot "120382" is split into the
        // two-character parts 12, 03 and 82 after the location type and vessel id.
        assertEquals("VESSEL.ABCDEFGHIJKLMNOPQRSTU.12.03.82", adapter.getPosition());
    }

    @Test
    public void agvCantileverTpAtTheFirstStackOfTheOtherParityTakesItsPairedStack() {
        // a 20-foot AGV at stack 1 of an EVEN section: the 40 of stack 2 extends down over it
        final LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, "Y1", null, "TZ1A01", null);
        // The bin is stack 1 of the EVEN section, the first stack of the other parity.
        position.setPosBin(firstStackOfEvenSection());
        // The lambda gives every position the type CLTP, so only the stack pairing is under test.
        final N4EciPositionAdapter adapter = new N4EciPositionAdapter(USER_CONTEXT, position, EquipBasicLengthEnum.BASIC20,
                CheKindEnum.AGV, null, inLocPosition -> "CLTP");
        // The expected text uses the block TZ1, the section A and stack 2's alternate name D02,
        // not stack 1's name 01.
        assertEquals("CLTP.TZ1.A.D02", adapter.getPosition());
    }
}
