/*
 * Carries the result of a CHE dispatch solve: the dispatch data holder collection given at
 * construction, plus a message collector that gathers dispatch failures as they are reported.
 * Callers add failures through addDispatchException. They can then read the whole collector, or
 * only the unexpected failures, where BizViolation entries count as expected and are left out.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.api.IXmlSerializable;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CheDispatchSolveCompletionEvent implements ISolveCompletionEvent, IXmlSerializable {

    private CheDispatchDataHolderCollection _cheDispatchDataHolderCollection;

    /**
     * Created in the constructor, so every constructed event starts with an empty collector of its
     * own; the field is marked transient.
     */
    private transient MessageCollector _dispatchExceptions;

    public CheDispatchSolveCompletionEvent(CheDispatchDataHolderCollection inCheDispatchDataHolderCollection) {
        this._cheDispatchDataHolderCollection = inCheDispatchDataHolderCollection;
        this._dispatchExceptions = MessageCollectorFactory.createMessageCollector();
    }

    public CheDispatchDataHolderCollection getCheDispatchDataHolderCollection() {
        return this._cheDispatchDataHolderCollection;
    }

    public MessageCollector getDispatchExceptions() {
        return this._dispatchExceptions;
    }

    public void addDispatchException(UserMessage inUserMessage) {
        this._dispatchExceptions.appendMessage(inUserMessage);
    }

    /**
     * Return a list of all collected UserMessages which are not BizViolations.
     *
     * @return the filtered list of UserMessages
     */
    public List<UserMessage> getAllUnexpectedFailures() {
        // getMessages returns a raw list, so each entry is type-checked below: entries that are
        // not UserMessage are skipped and BizViolation entries are dropped. For example, a
        // collector holding one BizViolation and one other UserMessage yields a one-element list,
        // and an empty collector yields an empty list.
        List messages = _dispatchExceptions.getMessages();

        List<UserMessage> unexpectedFailures = new ArrayList<>();
        for (Object messageObject : messages) {
            // BizViolations are considered expected failures so they aren't returned
            if (messageObject instanceof UserMessage && !(messageObject instanceof BizViolation)) {
                unexpectedFailures.add((UserMessage) messageObject);
            }
        }
        return unexpectedFailures;
    }

    @NotNull
    @Override
    public String toXML() {
        return null;
    }

}
