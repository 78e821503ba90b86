/*
 * A DELETE request built on the entity-enclosing base, unlike the stock delete class, so
 * SimpleHttpRequest.setPostBody can attach a body to it through its cast.
 */
package com.talbenor.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HcsHttpDelete extends HttpEntityEnclosingRequestBase {

    public final static String METHOD_NAME = "DELETE";

    public HcsHttpDelete() {
        super();
    }

    public HcsHttpDelete(final URI uri) {
        super();
        setURI(uri);
    }

    public HcsHttpDelete(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }   
}
