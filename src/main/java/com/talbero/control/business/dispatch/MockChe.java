package com.talbero.control.business.dispatch;

/**
 * TODO
 */
public class MockChe
{
}
