package com.talbero.framework.portal;

import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's business response (a plain holder with a message collector, whose messages it
 * also answers for): only what this module calls.
 */
public class BizResponse implements MessageCollector {

    private final MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();
    private QueryResult _queryResult;
    private Object _returnValue;
    private final Map<String, ValueObject> _valueObjects = new HashMap<>();

    /** Creates an empty response. */
    public BizResponse() {
    }

    /** @return the collector of the messages */
    @NotNull
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    /** @return the messages collected */
    @NotNull
    @Override
    public List<UserMessage> getMessages() {
        return _messageCollector.getMessages();
    }

    /** @return whether an error was collected */
    @Override
    public boolean hasError() {
        return _messageCollector.hasError();
    }

    /** @return whether a message of the given level was collected */
    @Override
    public boolean containsMessageLevel(@NotNull final MessageLevel inLevel) {
        return _messageCollector.containsMessageLevel(inLevel);
    }

    /** Collects the given exception as an error. */
    @Override
    public void registerExceptions(@NotNull final Throwable inException) {
        _messageCollector.appendMessage(inException instanceof UserMessage ? (UserMessage) inException : BizFailure.create(inException.toString()));
    }

    @Override
    public void appendMessage(final UserMessage inMessage) {
        _messageCollector.appendMessage(inMessage);
    }

    @Override
    public void appendMessage(final MessageLevel inLevel, final PropertyKey inKey, final String inDefaultMessage, final Object... inParms) {
        _messageCollector.appendMessage(inLevel, inKey, inDefaultMessage, inParms);
    }

    @Override
    public List<UserMessage> getMessages(final MessageLevel inLevel) {
        return _messageCollector.getMessages(inLevel);
    }

    @Override
    public int getMessageCount() {
        return _messageCollector.getMessageCount();
    }

    @Override
    public boolean containsMessage() {
        return _messageCollector.containsMessage();
    }

    @Override
    public boolean containsMessage(final PropertyKey inKey) {
        return _messageCollector.containsMessage(inKey);
    }

    @Override
    public String toLoggableString(final UserContext inUserContext) {
        return _messageCollector.toLoggableString(inUserContext);
    }

    @Override
    public String toCompactString() {
        return _messageCollector.toCompactString();
    }

    /** @return the query result, or null */
    @Nullable
    public QueryResult getQueryResult() {
        return _queryResult;
    }

    /** Sets the query result. */
    public void setQueryResult(@Nullable final QueryResult inQueryResult) {
        _queryResult = inQueryResult;
    }

    /** Sets the value returned (for a create, the primary key of the entity created). */
    public void setReturnValue(@Nullable final Object inReturnValue) {
        _returnValue = inReturnValue;
    }

    /** @return the values returned for the named entity, or null */
    @Nullable
    public ValueObject getValueObject(@NotNull final String inEntityName) {
        return _valueObjects.get(inEntityName);
    }

    /** @return the primary key of the entity created, as set as the return value */
    @Nullable
    public Object getCreatedPrimaryKey() {
        return _returnValue;
    }
}
