package com.talbero.external.argo;

/** Stand-in for the host platform's interceptor interface of code extensions: the module calls none of its members. */
public interface EArgoInterceptor {
}
