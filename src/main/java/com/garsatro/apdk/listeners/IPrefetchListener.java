package com.garsatro.apdk.listeners;

import java.util.EventListener;

/**
 * Interface implemented by the classes that want to receive project prefetch progress
 */
public interface IPrefetchListener extends EventListener {
    public void onStart();

    public void onProgress(int progress, int total);

    public void onComplete();
}
