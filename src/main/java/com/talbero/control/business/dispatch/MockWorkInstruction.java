package com.talbero.control.business.dispatch;

/**
 * TODO
 */
public class MockWorkInstruction
{
}
