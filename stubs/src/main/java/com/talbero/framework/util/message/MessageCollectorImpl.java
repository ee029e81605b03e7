package com.talbero.framework.util.message;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's in-memory message collector: keeps the messages it is given. */
public class MessageCollectorImpl implements MessageCollector, Serializable {
    private final List<UserMessage> _messages = new ArrayList<>();
    private final List<MessageLevel> _levels = new ArrayList<>();

    /** Creates an empty collector. */
    public MessageCollectorImpl() {
    }

    @Override
    public synchronized void appendMessage(final UserMessage inMessage) {
        if (inMessage == null) {
            return;
        }
        _messages.add(inMessage);
        _levels.add(inMessage instanceof BizViolation ? ((BizViolation) inMessage).getSeverity() : MessageLevel.SEVERE);
    }

    @Override
    public synchronized void appendMessage(final MessageLevel inLevel, final PropertyKey inKey, final String inDefaultMessage,
                                           final Object... inParms) {
        _messages.add(BasicUserMessage.create(inKey, inParms));
        _levels.add(inLevel);
    }

    @Override
    public synchronized void registerExceptions(final Throwable inException) {
        if (inException == null) {
            return;
        }
        if (!(inException instanceof BizViolation)) {
            _messages.add(inException instanceof UserMessage ? (UserMessage) inException : BizFailure.wrap(inException));
            _levels.add(MessageLevel.SEVERE);
            return;
        }
        for (BizViolation bv = (BizViolation) inException; bv != null; bv = bv.getNextViolation()) {
            _messages.add(bv);
            _levels.add(bv.getSeverity());
        }
    }

    @Override
    public synchronized List<UserMessage> getMessages() {
        return new ArrayList<>(_messages);
    }

    @Override
    public synchronized List<UserMessage> getMessages(final MessageLevel inLevel) {
        List<UserMessage> result = new ArrayList<>();
        for (int i = 0; i < _messages.size(); i++) {
            if (_levels.get(i) == inLevel) {
                result.add(_messages.get(i));
            }
        }
        return result;
    }

    @Override
    public synchronized int getMessageCount() {
        return _messages.size();
    }

    @Override
    public synchronized boolean containsMessage() {
        return !_messages.isEmpty();
    }

    @Override
    public synchronized boolean containsMessage(final PropertyKey inKey) {
        for (UserMessage message : _messages) {
            if (message.getMessageKey() != null && message.getMessageKey().equals(inKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean containsMessageLevel(final MessageLevel inLevel) {
        return _levels.contains(inLevel);
    }

    @Override
    public boolean hasError() {
        return containsMessageLevel(MessageLevel.SEVERE);
    }

    @Override
    public String toLoggableString(final UserContext inUserContext) {
        return toString();
    }

    @Override
    public synchronized String toCompactString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _messages.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(_levels.get(i)).append(": ").append(_messages.get(i));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "MessageCollector[" + toCompactString() + "]";
    }
}
