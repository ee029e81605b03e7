/*
 * Holds the DTLS copy of the shared event-generator helpers inherited from
 * BaseTlsEventGeneratorUtils; being final with a private constructor, it can be neither
 * instantiated nor subclassed.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;

import org.apache.log4j.Logger;

/**
 * Common utility methods for DTLS event generators
 */
public final class DtlsEventGeneratorUtils extends BaseTlsEventGeneratorUtils
{

  private DtlsEventGeneratorUtils()
  {
  }

  private static final Logger LOGGER = Logger.getLogger(DtlsEventGeneratorUtils.class);
}
