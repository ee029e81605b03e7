package com.talbero.control.webservice.qrcas;

/**
 * QrcasTestUtils.
 */
public class QrcasTestUtils {

}
