package com.google.android.gms.tasks;

/**
 * Stand-in for Play Services' task listener.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
