/*
 * Mule calls accept once per event and passes the event on only when it returns true. Seen ids go
 * into a map that is never cleared, so a given id passes at most once per filter instance.
 * Subclasses can change the key by overriding getIdForEvent. The flow construct is used only in
 * log text.
 */
package com.talbero.control.esb.mule.replacements;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.processor.AbstractFilteringMessageProcessor;

/**
 * Passes each message on only the first time its id is seen. Recording the id and deciding whether the message
 * is new happen in one atomic step, so messages with the same id that arrive at the same time on several threads
 * are passed on once and the others are dropped, without an error.
 */
public class IdempotentMessageFilter extends AbstractFilteringMessageProcessor implements FlowConstructAware
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlowConstruct(@Nullable final FlowConstruct inFlowConstruct)
    {
        // The field is volatile because it may be set on one thread and read in log calls on
        // message threads.
        _flowConstruct = inFlowConstruct;
    }

    /**
     * @return true if the id of the event was not seen before; the id is recorded as seen
     */
    @Override
    protected boolean accept(@NotNull final MuleEvent inEvent)
    {
        final String id;
        try
        {
            id = getIdForEvent(inEvent);
        }
        catch (MessagingException e)
        {
            LOGGER.error(String.format("could not determine the id of event(%s) in flow(%s); the message is dropped", inEvent, getFlowConstructName()), e);
            // An event whose id cannot be determined is dropped rather than passed on.
            return false;
        }

        // putIfAbsent returns null only to the first caller with an id. For example, if two
        // threads both offer "m1", one sees null and returns true, and the other sees TRUE and
        // returns false.
        final boolean isNew = _seenIds.putIfAbsent(id, Boolean.TRUE) == null;
        if (!isNew && LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("dropping message with already seen id(%s) in flow(%s)", id, getFlowConstructName()));
        }
        return isNew;
    }

    /**
     * @return the id under which the message of the event is recorded: the message's unique id
     * @throws MessagingException if no id can be determined
     */
    @NotNull
    protected String getIdForEvent(@NotNull final MuleEvent inEvent) throws MessagingException
    {
        return inEvent.getMessage().getUniqueId();
    }

    @Nullable
    private String getFlowConstructName()
    {
        // The name is null until setFlowConstruct is called with a value, and log lines then show
        // "null".
        return _flowConstruct == null ? null : _flowConstruct.getName();
    }

    private static final Logger LOGGER = Logger.getLogger(IdempotentMessageFilter.class);

    /**
     * The map grows by one entry for each distinct id for the life of the filter.
     */
    private final ConcurrentMap<String, Boolean> _seenIds = new ConcurrentHashMap<String, Boolean>();

    private volatile FlowConstruct _flowConstruct;
}
