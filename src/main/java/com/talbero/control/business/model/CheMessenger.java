/*
 * Sends a free-text message to one Che's operator. messageCheOperator loads the Che by the gkey
 * given at construction and packs its short name, id and the text into a CheMessageRequest bento.
 * It hands that bento to processBento, which writes it into a Message and sends it through
 * Ecn4BentoClient for the current thread's yard, returning the reply. The reply's bento must carry
 * a result of 0; a missing Che, a missing reply or bento, a nonzero result or a failed stream
 * write each end in a BizViolation.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.EcBentoHelper;
import com.talbero.argo.business.ecn4.Ecn4BentoClient;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handles messaging Che operators
 */
public class CheMessenger  {
    /**
     * Gkey of the target Che; it is not checked when the messenger is built, only when a message
     * is sent, and the Che is looked up again on every send.
     */
    final Long _cheGkey;

    public CheMessenger(@NotNull Long inCheGkey){
        _cheGkey = inCheGkey;
    }

    public void messageCheOperator(@NotNull String inMessage) throws BizViolation {
        Che che = HibernateApi.getInstance().get(Che.class, _cheGkey);
        if (che == null) {
            throw BizViolation.create(ControlPropertyKeys.CHE_MESSENGER_CHE_NOT_FOUND, null,_cheGkey);
        }
        BentoNode messageRequestBento = new BentoNode("CheMessageRequest");
        messageRequestBento.addString("cheNaturalKey", che.getCheShortName());
        // shortValue narrows the id to 16 bits, so an id outside -32768..32767 wraps, e.g. 40000
        // is sent as -25536.
        messageRequestBento.addShort("cheId", che.getCheId().shortValue());
        messageRequestBento.addString("cheMessageText", inMessage);

        Message response = processBento(messageRequestBento);

        // A null reply and a reply with no extractable bento are treated alike and both raise the
        // response-not-found violation.
        BentoNode responseBento = response != null ? getBentoHelper().extractBentoFromMessage(response) : null;
        if (responseBento == null) {
            throw BizViolation.create(ControlPropertyKeys.CHE_MESSENGER_RESPONSE_NOT_FOUND, null);
        }

        // make sure we get success for result
        if (0 != responseBento.getInteger("result")) {
            LOGGER.error("Bento request " + messageRequestBento.writeToBentoTextString() + " did NOT return success: " + responseBento.writeToBentoTextString());
            throw BizViolation.create(ControlPropertyKeys.CHE_MESSENGER_RESPONSE_FAILED, null, responseBento.writeToBentoTextString());
        }
        LOGGER.debug("Bento request " + messageRequestBento.writeToBentoTextString() + "returned success: " + responseBento.writeToBentoTextString());
    }

    /**
     * Writes the request bento into a message and sends it to ECN4, returning the response.
     */
    protected Message processBento(BentoNode inMessageRequestBento) throws BizViolation {
        // Protected so a subclass can replace how the request is delivered while
        // messageCheOperator keeps the lookup and result checks.
        Message msg = new Message(3);

        LOGGER.debug("Sending Operator Message Bento message: " + inMessageRequestBento);
        try {
            inMessageRequestBento.writeToStream(msg);
        } catch (IOException e) {
            LOGGER.error("Error writing operator message bento message to stream", e);
            throw BizViolation.create(ControlPropertyKeys.CHE_MESSENGER_MESSAGE_WRITE_FAILED, null);
        }
        return Ecn4BentoClient.processWithResponse(msg, ContextHelper.getThreadYard());
    }

    private static EcBentoHelper getBentoHelper() {
        return Roastery.getBean("ecBentoHelper");
    }

    private static final Logger LOGGER = Logger.getLogger(CheMessenger.class);
}
