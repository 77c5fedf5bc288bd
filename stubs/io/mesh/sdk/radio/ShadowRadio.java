/*
 * 替身(stand-in): 蓝牙无线电, 即手机之间的空气。不是SDK的一部分，只用于测试和示例。
 * Stand-in for the Bluetooth radio between phones: Robolectric hands no scan record to any scanner.
 * 作为BluetoothLeAdvertiser的Robolectric shadow，把广播数据和扫描响应排成扫描方收到的62字节扫描记录，
 * 交给默认适配器上注册的每个LeScanCallback。
 */
package io.mesh.sdk.radio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothLeAdvertiser.class)
public class ShadowRadio {
    private static final int SCAN_RECORD_LENGTH = 62; // 广播数据与扫描响应依次排列，其余补0
    private static final int RSSI = -60; // 替身无法测量信号强度
    private static final String ADDRESS = "02:00:00:00:00:00"; // Android对应用隐藏本机地址时给出的地址

    private final Set<AdvertiseCallback> advertising = new HashSet<>(); // 正在广播的回调

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
                                    AdvertiseData scanResponse, AdvertiseCallback callback) {
        // In this stub the failure is reported synchronously, whereas Android posts it to the
        // callback asynchronously. The settings argument is ignored, and no length check is made,
        // while Android rejects oversized data with ADVERTISE_FAILED_DATA_TOO_LARGE.
        if (!advertising.add(callback)) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED);
            return;
        }

        // 每个结构: [长度][类型][小端16-bit ID][数据]
        ByteBuffer record = ByteBuffer.allocate(SCAN_RECORD_LENGTH);
        record.order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // Flags: LE General Discoverable, 不支持BR/EDR

        SparseArray<byte[]> manufacturerData = advertiseData.getManufacturerSpecificData();
        for (int i = 0; i < manufacturerData.size(); i++) {
            byte[] data = manufacturerData.valueAt(i);
            record.put((byte) (3 + data.length)).put((byte) 0xFF).putShort((short) manufacturerData.keyAt(i)).put(data);
        }

        if (!advertiseData.getServiceUuids().isEmpty()) { // 16-bit Service UUID完整列表
            record.put((byte) (1 + 2 * advertiseData.getServiceUuids().size())).put((byte) 0x03);
            for (ParcelUuid uuid : advertiseData.getServiceUuids()) {
                record.putShort(shortUuid(uuid));
            }
        }

        for (Map.Entry<ParcelUuid, byte[]> serviceData : scanResponse.getServiceData().entrySet()) {
            byte[] data = serviceData.getValue();
            record.put((byte) (3 + data.length)).put((byte) 0x16).putShort(shortUuid(serviceData.getKey())).put(data);
        }

        // Each start delivers the record once, at the moment of the call and only to scanners
        // already registered; onStartSuccess is never called. Android instead keeps advertising
        // until stopped.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scanCallback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scanCallback.onLeScan(adapter.getRemoteDevice(ADDRESS), RSSI, record.array());
        }
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        advertising.remove(callback);
    }

    // 0000XXXX-0000-1000-8000-00805f9b34fb 中的16-bit UUID
    private static short shortUuid(ParcelUuid uuid) {
        return (short) (uuid.getUuid().getMostSignificantBits() >>> 32);
    }
}
