package com.talbero.control.portal.optimization.asc.id;

/**
 * The settings of the inter-deck assignment and sequencing algorithm as the ILOG model reads them. They are
 * those of {@link IAscidConfigurationProvider}.
 */
public interface IAscidIlogModelConfiguration extends IAscidConfigurationProvider {
}
