package com.talbero.control.data.tls;

/**
 * ITlsCntrMoveTestData.
 */
public interface ITlsCntrMoveTestData {

}
