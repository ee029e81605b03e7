/*
 * Simple carrier pairing an equipment id with an EcUpdateType and a string payload. The
 * constructor sets all three with no null checks, and only getters follow, so a message never
 * changes.
 */
package com.talbero.control.portal.ec;

public class EcUpdateMessage {

    private String _cheId;
    private EcUpdateType _ecObjectType;
    private String _messagePayload;

    public EcUpdateMessage(final String inCheId, final EcUpdateType inObjectType, final String inMessagePayload) {
        _cheId = inCheId;
        _ecObjectType = inObjectType;
        _messagePayload = inMessagePayload;
    }

    public String getCheId() {
        return _cheId;
    }

    public EcUpdateType getEcObjectType() {
        return _ecObjectType;
    }

    public String getMessagePayload() {
        return _messagePayload;
    }

}
