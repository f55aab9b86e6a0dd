// Stand-in for the RuStore SDK's task type (the SDK is not served): a finished task that holds a
// result or an error and calls each listener added to it at once.
package ru.rustore.sdk.tasks;

public final class Task<T>
{
    public interface OnSuccessListener<T> { void onSuccess(T result); }

    public interface OnFailureListener { void onFailure(Throwable error); }

    private final T result;
    private final Throwable error;

    private Task(T result, Throwable error)
    {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> success(T result)
    {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Throwable error)
    {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener)
    {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener)
    {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
