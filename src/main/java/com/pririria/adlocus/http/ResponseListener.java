/*
 * Receives an HttpRequest2's final status code and body once all attempts have finished.
 */
package com.pririria.adlocus.http;

public interface ResponseListener {
    void onResponse(int statusCode, String response);
}
