package com.talbero.optimization.portal.queueing;

/**
 * Stand-in for the optimisation library's queue server class (the transfer type of a transfer point request:
 * undefined, asynchronous or synchronous, and whether it is a hard requirement): only what this module calls.
 */
public class QueueServerClass {

    private static final String UNDEFINED = "UNDEFINED";
    private static final String ASYNCHRONOUS = "ASYNCHRONOUS";
    private static final String SYNCHRONOUS = "SYNCHRONOUS";

    private final String _transferType;
    private final boolean _hardRequirement;

    private QueueServerClass(final String inTransferType, final boolean inHardRequirement) {
        _transferType = inTransferType;
        _hardRequirement = inHardRequirement;
    }

    /** @return a request for an undefined transfer type (no requirement) */
    public static QueueServerClass getUndefinedTransferTypeRequest() {
        return new QueueServerClass(UNDEFINED, false);
    }

    /** @return a request for the asynchronous transfer type, hard or soft */
    public static QueueServerClass getAsynchronousTransferTypeRequest(final boolean inHardRequirement) {
        return new QueueServerClass(ASYNCHRONOUS, inHardRequirement);
    }

    /** @return a request for the synchronous transfer type, hard or soft */
    public static QueueServerClass getSynchronousTransferTypeRequest(final boolean inHardRequirement) {
        return new QueueServerClass(SYNCHRONOUS, inHardRequirement);
    }

    /** @return the asynchronous transfer type */
    public static QueueServerClass getAsynchronousTransferType() {
        return new QueueServerClass(ASYNCHRONOUS, false);
    }

    /** @return the synchronous transfer type */
    public static QueueServerClass getSynchronousTransferType() {
        return new QueueServerClass(SYNCHRONOUS, false);
    }

    /** @return the name of the undefined transfer type */
    public static String getUndefinedTypeName() {
        return UNDEFINED;
    }

    /** @return the name of the asynchronous transfer type */
    public static String getAsynchronousTypeName() {
        return ASYNCHRONOUS;
    }

    /** @return the name of the synchronous transfer type */
    public static String getSynchronousTypeName() {
        return SYNCHRONOUS;
    }

    /** @return the name of the preferable transfer type */
    public String getPreferrableTransferTypeAsString() {
        return _transferType;
    }

    /** @return whether the transfer type is a hard requirement */
    public boolean isHardTransferTypeRequirement() {
        return _hardRequirement;
    }

    /** @return whether the transfer type is undefined */
    public boolean isUndefined() {
        return UNDEFINED.equals(_transferType);
    }

    /** @return whether the transfer type is asynchronous */
    public boolean isAsynchronous() {
        return ASYNCHRONOUS.equals(_transferType);
    }

    /** @return whether the transfer type is synchronous */
    public boolean isSynchronous() {
        return SYNCHRONOUS.equals(_transferType);
    }

    /** @return whether the other server class has the same transfer type (hard or soft alike) */
    public boolean equalTransferType(final QueueServerClass inOther) {
        return inOther != null && _transferType.equals(inOther._transferType);
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof QueueServerClass)) {
            return false;
        }
        QueueServerClass other = (QueueServerClass) inOther;
        return _hardRequirement == other._hardRequirement && _transferType.equals(other._transferType);
    }

    @Override
    public int hashCode() {
        return _transferType.hashCode() * 31 + (_hardRequirement ? 1 : 0);
    }

    @Override
    public String toString() {
        return _transferType + (_hardRequirement ? " (hard)" : "");
    }
}
