package com.talbero.framework.zk.view;

import org.zkoss.zul.Div;

/** Stand-in for the host's ZK component that wraps a client-side script widget: only what this module calls. */
public class ZkScriptWrapper extends Div {
}
