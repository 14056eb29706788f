/*
 * Lets Apache HttpClient send a DELETE request that carries an entity body by reusing the
 * entity-enclosing request base.
 */
package org.valrotor.server;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * To support delete with body by extra HttpEntity in requestbase
 */
class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public static final String METHOD_NAME = "DELETE";

    public HttpDeleteWithBody(final URI uri) {
        super();
        setURI(uri);
    }

    public HttpDeleteWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpDeleteWithBody() { super(); }

    /**
     * The request line takes its method from here, so this override alone makes the request a
     * DELETE.
     */
    @Override
    public String getMethod() { return METHOD_NAME; }
}
