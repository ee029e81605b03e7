package com.talbero.framework.esb.client.mule;

/** Stand-in for the host platform's Mule ESB client; the module only names it for its logger. */
public class ESBMuleClient {
}
