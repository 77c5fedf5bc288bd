/*
 * Splits a message into BLE advertising frames. The constructor prefixes the data with its 3-byte
 * CRC-24, encode slices that payload into 37-byte chunks, and buildFrame places each chunk's first
 * 11 bytes in manufacturer data and its other 26 bytes in scan-response service data. Frame
 * indices carry two flags: bit 15 marks the last frame, and bit 14 marks a short frame whose byte
 * count sits in the final service-data byte. create runs the constructor and then encode; the
 * constructor alone leaves the frame list empty.
 */
package io.mesh.sdk.bluetooth.advertising;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import io.mesh.sdk.crc.Crc24;

import org.apache.commons.codec.binary.Hex;

/**
 * 已编码的BLE广播帧集合
 */
public class EncodedFrameSet extends AdvertiseFrameSet {

    private byte[] bluetoothAddress; // 48-bit 蓝牙识别地址
    private int transId = 0x00; // 16-bit 消息ID
    private int randNumber = 0x00; // 8-bit 随机数
    private ByteBuffer payload;
    private ParcelUuid serviceUuid; // 16-bit Service UUIDs
    private ParcelUuid serviceDataUuid = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb"); // 16-bit服务信息UUID

    /**
     * 构造BLE消息广播帧集合
     * @param data 消息内容
     * @param bluetoothAddress 48-bit 蓝牙识别地址
     */
    public EncodedFrameSet(int transId, byte[] data, byte[] bluetoothAddress, int randNumber) {
        if (null == bluetoothAddress || bluetoothAddress.length != 6) {
            throw new IllegalArgumentException("参数bluetoothAddress长度无效!");
        }

        this.transId = (transId & 0xFFFF);
        // For 0xFFDD this yields 0000FFDD-0000-1000-8000-00805f9b34fb, which goes into every
        // frame's service UUID list.
        this.serviceUuid = ParcelUuid.fromString(String.format("0000%X%X-0000-1000-8000-00805f9b34fb", (transId >> 8) & 0xFF, transId & 0xFF));
        if(null != data && data.length > 0) {
            // The payload is the CRC (3 bytes, big-endian) followed by the data, so 50 data bytes
            // give 53 bytes; the puts leave the position at the end, which is why encode rewinds
            // it.
            this.payload = ByteBuffer.allocate(data.length + 3);
            this.payload.put(Crc24.computeBytes(data));
            this.payload.put(data);
        } else {
            // Null or empty data gives an empty payload, which encode turns into one flagged frame
            // with no content.
            this.payload = ByteBuffer.allocate(0);
        }
        this.bluetoothAddress = bluetoothAddress;
        this.randNumber = randNumber & 0xFF;
        String value = String.valueOf(Hex.encodeHex(payload.array()));
        System.out.println(value);
    }

    private AdvertiseFrame buildFrame(int frameIndex, byte[] data1, byte[] data2) {
        // 21 bytes: 1 version, 6 address, 2 frame index (little-endian), 1 checksum, 11 data.
        ByteBuffer advertiseBuffer = ByteBuffer.allocate(10 + 11);
        advertiseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // [1:版本][6:设备地址][2:帧索引][1:校验][11:数据1]
        advertiseBuffer.put((byte)(0x01));
        advertiseBuffer.put(bluetoothAddress);
        advertiseBuffer.putShort((short)(frameIndex & 0xFFFF));
        advertiseBuffer.put((byte)(checksum(data1, data2) & 0xFF));
        advertiseBuffer.put(data1);

        // data2 is 26 bytes from encode, filling this buffer exactly; for the empty-payload frame
        // it stays all zero.
        ByteBuffer scanResponseBuffer = ByteBuffer.allocate(2 + 24);
        scanResponseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        scanResponseBuffer.put(data2);

        // 前2字节作为厂商ID，其余作为厂商数据
        advertiseBuffer.clear();
        // After the rewind, the version byte and the first address byte form the little-endian
        // manufacturer ID (address byte 0x3A gives 0x3A01), and the remaining 19 bytes become the
        // manufacturer data.
        int manufacturerId = advertiseBuffer.getShort() & 0xFFFF;
        byte[] manufacturerData = new byte[advertiseBuffer.capacity() - 2];
        advertiseBuffer.get(manufacturerData);
        AdvertiseData advData = new AdvertiseData.Builder()
                .addServiceUuid(this.serviceUuid)
                .addManufacturerData(manufacturerId, manufacturerData)
                .build();
        AdvertiseData scanResponseData = new AdvertiseData.Builder().addServiceData(serviceDataUuid, scanResponseBuffer.array()).build();
        return new AdvertiseFrame(advData, scanResponseData);
    }

    //将数据编码为广播帧
    public void encode() {
        // Clearing the list and rewinding the payload make encode repeatable on the same object.
        this.frames.clear();
        payload.clear();

        if (payload.capacity() == 0) { // 无数据只发送一帧: bit15=1最后一帧, bit14=1数据不完整
            this.frames.add(this.buildFrame(0xC000, new byte[0], new byte[0]));
        } else {
            int frameIndex = 0;
            byte[] data1 = new byte[11];
            byte[] data2 = new byte[26];
            // Example with a 53-byte payload: frame 0 takes 11 + 26 bytes with index 0; frame 1
            // takes 11 + 5, stores 16 in data2[25], and gets index 1 | 0x4000 | 0x8000 = 0xC001.
            while (payload.hasRemaining()) {
                int mixFrameIndex = frameIndex;
                // The arrays are reused across frames, so zeroing keeps bytes of the previous
                // chunk out of a short frame.
                Arrays.fill(data1, (byte) 0);
                Arrays.fill(data2, (byte) 0);

                int data1Len = payload.remaining();
                if (payload.remaining() >= data1.length) {
                    payload.get(data1);
                    data1Len = data1.length;
                } else {
                    payload.get(data1, 0, data1Len);
                }

                int data2Len = payload.remaining();
                if (payload.remaining() >= data2.length) {
                    payload.get(data2);
                    data2Len = data2.length;
                } else {
                    payload.get(data2, 0, data2Len);
                    // At most 25 bytes reach data2 on this path, so index 25 never holds data; the
                    // count covers both segments and is at most 36.
                    data2[25] = (byte) (data1Len + data2Len); // 当前帧的数据长度
                    mixFrameIndex |= 0x4000; // bit14=1: 本帧数据不满，长度存于data2[25]
                }
                // A payload that is an exact multiple of 37 bytes ends with a full frame, whose
                // index has bit 15 set without bit 14.
                if (payload.hasRemaining() == false) {
                    mixFrameIndex = mixFrameIndex | 0x8000; // bit15=1表示最后一帧
                }

                this.frames.add(this.buildFrame(mixFrameIndex, data1, data2));
                frameIndex += 1;
            }
        }
    }

    private int checksum(byte[] data1, byte[] data2) {
        // XOR of every byte in both segments, padding included; zero padding leaves the value
        // unchanged, and buildFrame keeps only the low 8 bits.
        int checksum = data1.length > 0 ? data1[0] & 0xFF : 0;
        for(int i = 1; i < data1.length; i++) {
            checksum ^= data1[i]; // 所有字节异或校验
        }
        for(int i = 0; i < data2.length; i++) {
            checksum ^= data2[i]; // 所有字节异或校验
        }
        return checksum;
    }

    /**
     * 创建一个已编码的BLE广播帧集合
     * @return EncodedFrameSet
     */
    public static EncodedFrameSet create(int transId, byte[] data, byte[] bluetoothAddress, int randNumber) {
        EncodedFrameSet frameSet = new EncodedFrameSet(transId, data, bluetoothAddress, randNumber);
        frameSet.encode();
        return frameSet;
    }

}
