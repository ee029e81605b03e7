package com.talbero.framework.esb.business;

import com.talbero.framework.business.atoms.BooleanEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

/** Stand-in for the host platform's stored ESB configuration entity: keeps what is set. */
public class EsbConfiguration {

    private String _esbConfigName;
    private String _esbConfigXml;
    private BooleanEnum _esbEnabled;
    private EsbConfigurationTypeEnum _esbConfigType;

    /** @param inEnabled whether the configuration is in use */
    public void setEsbEnabled(final BooleanEnum inEnabled) {
        _esbEnabled = inEnabled;
    }

    /** @param inType the type of the configuration */
    public void setEsbConfigType(final EsbConfigurationTypeEnum inType) {
        _esbConfigType = inType;
    }

    /** @param inName the configuration's name */
    public void setEsbConfigName(final String inName) {
        _esbConfigName = inName;
    }

    /** @param inXml the configuration's XML */
    public void setEsbConfigXml(final String inXml) {
        _esbConfigXml = inXml;
    }
}
