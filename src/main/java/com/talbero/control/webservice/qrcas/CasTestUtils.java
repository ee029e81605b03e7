package com.talbero.control.webservice.qrcas;

/**
 * CasTestUtils.
 */
public class CasTestUtils {

}
