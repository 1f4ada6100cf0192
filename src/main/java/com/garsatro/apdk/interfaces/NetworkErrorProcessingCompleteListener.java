package com.garsatro.apdk.interfaces;

/**
 * T is whatever the network processor needs in order to identify the request to retry, as
 * described on the method below.
 */
public interface NetworkErrorProcessingCompleteListener<T> {
    /**
     * Called when we have finished processing the error that this listener is handling
     *
     * @param optionalNetworkProcessorRetryTo Pass anything that you wish to pass along with the success or failure response. For instance, if the network request was to execute data fetch V1, and there was an
     *                                        Authentication error, simply pass V1 in this variable so that the network processor can retry requesting data fetch V1
     */
    void onProcessingComplete(T optionalNetworkProcessorRetryTo);
}
