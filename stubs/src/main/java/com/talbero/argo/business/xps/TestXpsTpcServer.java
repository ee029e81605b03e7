package com.talbero.argo.business.xps;

/** Stand-in for the host platform's TestXpsTpcServer: only what this module calls. */
public class TestXpsTpcServer {

    /** Host operation setReplyPositionForNextRequest; not available outside the host platform. */
    public static void setReplyPositionForNextRequest(final String inFirstPosSlot, final String inSecondPosSlot) {
        throw new UnsupportedOperationException("setReplyPositionForNextRequest needs the host platform");
    }
}
