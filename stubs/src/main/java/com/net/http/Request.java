/*
 * Stand-in for the HTTP library's request type (com.net.http), which no registry serves:
 * what HttpRequestQueue runs. A body of null is sent as GET, else as POST.
 */
package com.net.http;

public abstract class Request {

    public abstract String getUrl();

    public abstract byte[] getBody();

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public abstract void deliverResponse(String body);

    public abstract void deliverError(Exception error);
}
