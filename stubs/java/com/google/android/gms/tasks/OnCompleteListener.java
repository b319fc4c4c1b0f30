// Stand-in for Google Play services' OnCompleteListener (no Google Play services here): told when
// a Task is complete, successful or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
