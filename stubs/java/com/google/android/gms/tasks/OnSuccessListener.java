// Stand-in for Google Play services' OnSuccessListener (no Google Play services here): given the
// result of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
