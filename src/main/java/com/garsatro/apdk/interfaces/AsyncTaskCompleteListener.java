/*
 * Callback through which a finished task hands back its typed result.
 */
package com.garsatro.apdk.interfaces;

public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result);
}
