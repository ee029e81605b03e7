package com.talbero.optimization.rise.dv.hash;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;

/**
 * Stand-in for the optimisation library's decision-state hasher: each variable writes its value, and the values are
 * folded into a 64-bit FNV-1a hash. Only what this module calls. Not thread-safe: one per thread.
 */
public class DecisionStateHasher {

    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;
    private static final int DELIMITER = 0x5f3759df;

    private long _hash = OFFSET_BASIS;

    /** @return the hash of the state's variables, in index order */
    public HashCode calculateHash(final DecisionState inState) {
        _hash = OFFSET_BASIS;
        for (int i = 0; i < inState.size(); i++) {
            final DecisionVariable dv = inState.get(i);
            if (dv == null) {
                writeBoolean(false);
            } else {
                dv.writeToHasher(this);
            }
            writeDelimiter();
        }
        return new HashCode(_hash);
    }

    /** Calculates the hash of the state and sets it on the state. */
    public HashCode assignHash(final DecisionState inState) {
        final HashCode hashCode = calculateHash(inState);
        inState.setHashCode(hashCode);
        return hashCode;
    }

    /** Writes an int. */
    public void writeInt(final int inValue) {
        for (int shift = 0; shift < 32; shift += 8) {
            writeByte(inValue >>> shift);
        }
    }

    /** Writes a long. */
    public void writeLong(final long inValue) {
        writeInt((int) inValue);
        writeInt((int) (inValue >>> 32));
    }

    /** Writes a boolean. */
    public void writeBoolean(final boolean inValue) {
        writeByte(inValue ? 1 : 0);
    }

    /** Writes a mark between values, so that differently split values give different hashes. */
    public void writeDelimiter() {
        writeInt(DELIMITER);
    }

    private void writeByte(final int inByte) {
        _hash ^= (inByte & 0xff);
        _hash *= PRIME;
    }
}
