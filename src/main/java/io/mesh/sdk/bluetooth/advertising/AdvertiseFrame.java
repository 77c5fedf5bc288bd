/*
 * Pairs the advertisement data with the scan response data that are handed together to one
 * startAdvertising call.
 */
package io.mesh.sdk.bluetooth.advertising;

import android.bluetooth.le.AdvertiseData;

/**
 * BLE广播帧
 */
public class AdvertiseFrame {
    AdvertiseData advertiseData;
    AdvertiseData scanResponseData;

    public AdvertiseFrame(AdvertiseData advertiseData, AdvertiseData scanResponseData) {
        this.advertiseData = advertiseData;
        this.scanResponseData = scanResponseData;
    }

    public AdvertiseData getAdvertiseData() {
        return advertiseData;
    }

    public AdvertiseData getScanResponseData() {
        return scanResponseData;
    }
}
