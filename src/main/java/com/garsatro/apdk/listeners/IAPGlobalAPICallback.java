package com.garsatro.apdk.listeners;

/**
 * Callback interface receiving the results of an API call
 */
public interface IAPGlobalAPICallback {
    /**
     * Implementations in this package read the first argument as the error and the second as the
     * response.
     */
    public void callback (Object... obj);
}
