package com.talbero.xpscache.constants;

/**
 * Stand-in for the host platform's bento result codes: only what this module calls. The stand-in knows no code
 * names, so a code is shown as its number.
 */
public final class BentoMessageResultCode {

    private BentoMessageResultCode() {
    }

    /**
     * @param inResultCode a result code of a bento response
     * @return the code as text
     */
    public static String toString(final int inResultCode) {
        return String.valueOf(inResultCode);
    }
}
