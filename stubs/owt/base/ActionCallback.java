package owt.base;

/**
 * Stand-in for OWT's ActionCallback (the OWT client is not rebuilt): the outcome of an
 * asynchronous call.
 */
public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(OwtError error);
}
