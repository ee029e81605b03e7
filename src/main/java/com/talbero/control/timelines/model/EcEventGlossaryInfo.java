package com.talbero.control.timelines.model;

/**
 * Container to hold strings associated with an IEvent which are specific to the evented entity
 * (EC shipment/container)
 */
public class EcEventGlossaryInfo {
    private final String _code;
    private final String _mnemonic;
    private final String _description;

    /**
     * Values are stored as given. None is checked for null.
     */
    public EcEventGlossaryInfo(String inCode, String inMnemonic, String inDescription) {
        this._code = inCode;
        this._mnemonic = inMnemonic;
        this._description = inDescription;
    }

    public String getCode() {
        return _code;
    }

    public String getMnemonic() {
        return _mnemonic;
    }

    public String getDescription() {
        return _description;
    }
}
