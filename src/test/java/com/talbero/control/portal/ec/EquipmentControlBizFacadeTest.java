/*
 * Runs three different facade calls on one facade and captures each outgoing XML message through a
 * recording processor that keeps only the digits of the MSID attribute. The expected list [1, 2,
 * 3] shows the ids are handed out in call order, starting at 1. It also shows one count is shared
 * across the different message kinds sent by one facade.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.xmlrdt.Ecn4MessageProcessor;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Message ids of the messages the facade sends to the equipment-control side.
 */
public class EquipmentControlBizFacadeTest {

    @Test
    public void eachMessageGetsItsOwnId() {
        final List<String> sent = new ArrayList<>();
        final EquipmentControlBizFacade facade = new EquipmentControlBizFacade();
        facade.setEcn4MessageProcessor(new Ecn4MessageProcessor() {
            @Override
            public void sendXmlRdtMessage(@NotNull final String inXmlMessage, @NotNull final Long inYardGkey) {
                // The pattern matches the whole message and keeps the captured digits. The dot
                // matches no line break, so a multi-line message would keep its other lines, and a
                // message without an MSID would be stored whole.
                sent.add(inXmlMessage.replaceAll(".*MSID='(\\d+)'.*", "$1"));
            }
        });
        final UserContext context = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, 4L);
        final MessageCollector collector = MessageCollectorFactory.createMessageCollector();

        facade.login(context, collector, "YRD", "RTG01", "user", "pass");
        facade.completeDeliveryEmptyJob(context, collector, "RTG01", "TSTU1101014");
        facade.cancelRehandle(context, collector, "YRD", "RTG01", "TSTU1101014");

        // No errors, so all three messages were built and sent.
        assertFalse(collector.hasError());
        assertEquals("[1, 2, 3]", sent.toString());
    }
}
