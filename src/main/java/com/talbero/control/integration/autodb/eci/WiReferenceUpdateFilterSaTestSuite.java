/*
 * Tests two named ESB filters from the CONTROL configuration that accept the first copy of a
 * pruned work-instruction reference message, reject the same payload sent again, and accept one
 * that differs. Each check builds an immutable map of primary WI, container WI reference and a
 * lift or carry reference. It wraps that map in a Mule message and calls accept on the filter. The
 * filter keeps state across calls, so the order of the three assertions matters.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

public class WiReferenceUpdateFilterSaTestSuite extends AutoDbTestCase {

    public WiReferenceUpdateFilterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testLiftReferenceUpdateFilter() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // check if filtering is applied to the pruned Lift Reference Update message.
        final MapPayloadMessageGroovyExtensionFilter filter = getExtensionFilter("wiLiftReferenceUpdatePrunedMapPayloadMessageFilter");
        assertNotNull("Expecting the filter to exist", filter);

        // The first message passes the filter.
        final Map<String, Object> liftRefMap = getLiftReferenceMap(20, 20, 20);
        // The map is reused for the next call, so the second message has exactly the same payload
        // as this one.
        assertTrue(filter.accept(getMuleMessage(liftRefMap)));

        // The same message again is rejected.
        assertFalse(filter.accept(getMuleMessage(liftRefMap)));

        // A different message passes the filter.
        final Map<String, Object> newLiftRefMap = getCarryReferenceMap(22, 20, 20);
        // Differs from the first map in WI_STATUS_PRIMARY_WI (22 instead of 20) and in carrying a
        // CARRYREFERENCE key instead of LIFTREFERENCE.
        assertTrue(filter.accept(getMuleMessage(newLiftRefMap)));
    }

    public void testCarryReferenceUpdateFilter() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // check if filtering is applied to the pruned Carry Reference Update message.
        final MapPayloadMessageGroovyExtensionFilter filter = getExtensionFilter("wiCarryReferenceUpdatePrunedMapPayloadMessageFilter");
        assertNotNull("Expecting the filter to exist", filter);

        // The first message passes the filter.
        final Map<String, Object> carryRefMap = getCarryReferenceMap(1580, 1581, 1580);
        assertTrue(filter.accept(getMuleMessage(carryRefMap)));

        // The same message again is rejected.
        assertFalse(filter.accept(getMuleMessage(carryRefMap)));

        // A different message passes the filter.
        final Map<String, Object> newLiftRefMap = getCarryReferenceMap(1668, 1581, 1581);
        // Differs from the first map in primary WI (1668 instead of 1580) and carry reference
        // (1581 instead of 1580); the container WI reference stays 1581.
        assertTrue(filter.accept(getMuleMessage(newLiftRefMap)));
    }

    @NotNull
    private static MapPayloadMessageGroovyExtensionFilter getExtensionFilter(@NotNull String inFilterName) {
        // Fetches the filter bean by its class, the CONTROL configuration type and the bean name
        // passed in.
        return ControlEsbUtil.getEsbBean(MapPayloadMessageGroovyExtensionFilter.class, EsbConfigurationTypeEnum.CONTROL, inFilterName);
    }

    @NotNull
    private static Map<String, Object> getLiftReferenceMap(@NotNull Serializable inPrimaryWi, @NotNull Serializable inWiGkey, @NotNull Serializable inLiftRef) {
        // Guava's ImmutableMap.of throws NullPointerException on a null value and keeps the three
        // keys in the order given.
        return ImmutableMap.of("WI_STATUS_PRIMARY_WI", inPrimaryWi, "CONTAINERWIREF", inWiGkey, "LIFTREFERENCE", inLiftRef);
    }

    @NotNull
    private static Map<String, Object> getCarryReferenceMap(@NotNull Serializable inPrimaryWi, @NotNull Serializable inWiGkey, @NotNull Serializable inCarryRef) {
        return ImmutableMap.of("WI_STATUS_PRIMARY_WI", inPrimaryWi, "CONTAINERWIREF", inWiGkey, "CARRYREFERENCE", inCarryRef);
    }

    @NotNull
    private static MuleMessage getMuleMessage(@NotNull Map<String, Object> inEciMessage) throws MuleException {
        // A new context manager with an empty context is loaded for every message, so no two
        // messages share a Mule context.
        final MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
        muleTestContextManager.loadEmptyContext();
        return new DefaultMuleMessage(inEciMessage, muleTestContextManager.getMuleClient().getMuleContext());
    }

}
