/*
 * A result callback; Warply.send calls exactly one of its two methods per request.
 */
package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of an SDK request: the result, or an error code (an HTTP status, or 2 for
 * any other failure).
 */
public interface CallbackReceiver<T> {

    void onSuccess(T result);

    void onFailure(int errorCode);
}
