package com.garsatro.apdk.listeners;

import com.garsatro.apdk.models.AssetDownloadDTO;

/**
 * Interface used to deliver a downloaded asset
 */
public interface IAssetListener {
    public void onComplete(AssetDownloadDTO ad);
}
