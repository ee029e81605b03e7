package com.talbero.control.beans.tls;

/**
 * TLS enum InvalidJobReasonEnum.
 */
public enum InvalidJobReasonEnum {
}
