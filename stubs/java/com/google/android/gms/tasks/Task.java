// Stand-in for Google Play services' Task (no Google Play services here): the result of an
// asynchronous call. Every Task made by these stand-ins is already complete when it is handed out;
// listeners are run later on the main thread (posted to the main looper), as the real one does.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** True once the task has a result or an exception (always true for the stand-ins' tasks). */
    public abstract boolean isComplete();

    /** True when the task completed with a result and no exception. */
    public abstract boolean isSuccessful();

    /** The result; throws a RuntimeException wrapping the failure if the task failed. */
    public abstract TResult getResult();

    /**
     * The result; if the task failed with an exception of the given type, that exception is
     * thrown as is, any other failure is wrapped in a RuntimeException.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** The failure, or null if the task succeeded. */
    public abstract Exception getException();

    /** Called on the main thread once the task is complete, whatever the outcome. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** Called on the main thread only if the task succeeded. */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
