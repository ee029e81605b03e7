package com.talbero.inventory.business.moves;

import com.talbero.community.message.Message;

/** Stand-in for the host platform's handler of equipment-control messages: only what this module calls. */
public interface IEcHandler {

    /** @return whether the discharge message goes on to the planning system */
    boolean isDischargeBentoToBeForwardedToXps(Message inMessage);
}
