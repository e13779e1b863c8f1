/*
 * Callback contract for ObjectRequest, called once per request after any parsed objects have been
 * applied.
 */
package org.dorlalor.tv.network.object;

/**
 * Told on the main thread when a request to the back end ends. returnLen is the number of
 * objects the reply held.
 */
public interface ObjectHttpResponseHandler {

    void onResult(Boolean isSuccess, int statusCode, int returnLen, Throwable throwable);
}
