/*
 * Lists the four plug states and maps each constant to its XML text, for example PLUGGED_IN to
 * "PluggedIn".
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PlugStatusEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum PlugStatusEnum {

    @XmlEnumValue("PendingPlugin")
    PENDING_PLUGIN("PendingPlugin"),
    @XmlEnumValue("PluggedIn")
    PLUGGED_IN("PluggedIn"),
    @XmlEnumValue("PluggedOut")
    PLUGGED_OUT("PluggedOut"),
    @XmlEnumValue("PendingUnplug")
    PENDING_UNPLUG("PendingUnplug");
    private final String value;

    PlugStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive lookup by XML text; unknown text such as "Plugged", or null, throws
     * IllegalArgumentException.
     */
    public static PlugStatusEnum fromValue(String v) {
        for (PlugStatusEnum c: PlugStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
