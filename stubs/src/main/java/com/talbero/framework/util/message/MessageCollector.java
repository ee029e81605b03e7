package com.talbero.framework.util.message;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;

import java.util.List;

/** Stand-in for the host platform's message collector: only what this module calls. */
public interface MessageCollector {
    /** Adds a message. */
    void appendMessage(UserMessage inMessage);

    /** Adds a message made of a level, key, default text and parameters. */
    void appendMessage(MessageLevel inLevel, PropertyKey inKey, String inDefaultMessage, Object... inParms);

    /** Adds the exception as a severe message; for a violation, every violation of its chain. */
    void registerExceptions(Throwable inException);

    /** @return all messages */
    List<UserMessage> getMessages();

    /** @return the messages of one level */
    List<UserMessage> getMessages(MessageLevel inLevel);

    /** @return the number of messages */
    int getMessageCount();

    /** @return whether any message is held */
    boolean containsMessage();

    /** @return whether a message with the given key is held */
    boolean containsMessage(PropertyKey inKey);

    /** @return whether a message of the given level is held */
    boolean containsMessageLevel(MessageLevel inLevel);

    /** @return whether a severe message is held */
    boolean hasError();

    /** @return the messages as one line per message */
    String toLoggableString(UserContext inUserContext);

    /** @return the messages in a short form */
    String toCompactString();
}
