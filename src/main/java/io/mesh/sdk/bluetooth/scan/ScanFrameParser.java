/*
 * Recognizes two frame layouts in a raw scan record by fixed markers at fixed offsets and turns a
 * match into a ScanFrame. parse tries the Android layout (type 1) first, then the iOS layout (type
 * 2). The Android reader mirrors EncodedFrameSet: the header and first 11 data bytes start at
 * offset 5, the 26-byte second segment at offset 34, and the address comes from the embedded six
 * bytes. The iOS reader takes 16 reversed bytes at offsets 5 to 20, a big-endian 1-based index,
 * and the address reported by the device.
 */
package io.mesh.sdk.bluetooth.scan;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScanFrameParser {

    private static final String TAG = ScanFrameParser.class.getSimpleName();

    /**
     * 从广播数据中解析消息帧
     *
     * @return 消息帧，无法解析时返回null
     */
    public static ScanFrame parse(BluetoothDevice device, int rssi, byte[] scanRecord) {

        //尝试解析Android端的消息帧
        ScanFrame frame = parseServiceData(device, rssi, scanRecord);
        if (frame != null) {
            return frame;
        }

        //尝试解析iOS端的消息帧
        frame = parseManufacturerData(device, rssi, scanRecord);
        if (frame != null) {
            return frame;
        }

        return null;
    }

    /**
     * 尝试解析Android端的消息帧（厂商数据+服务数据）
     */
    public static ScanFrame parseServiceData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return decodeServiceData(device, rssi, scanRecord);
    }

    /**
     * 解析出消息帧
     */
    private static ScanFrame decodeServiceData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ByteBuffer scanBuffer = ByteBuffer.wrap(scanRecord);
        scanBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Both little-endian 16-bit values must equal fixed markers before any other field is
        // read.
        int framePart1Flag = scanBuffer.getShort(3) & 0xFFFF;
        int framePart2Flag = scanBuffer.getShort(32) & 0xFFFF;
        if(framePart1Flag != 0xFF16 || framePart2Flag != 0x180A) {
            return null;
        }

        //version
        int version = scanBuffer.get(5) & 0xFF;
        if(version != 0x01) {
            return null;
        }

        //frameIndex
        int mixFrameIndex = scanBuffer.getShort(12) & 0xFFFF;
        int frameIndex = mixFrameIndex & 0x3FFF; // 低14位为帧索引
        boolean lastFlag = (mixFrameIndex & 0x8000) != 0; // bit15: 最后一帧
        boolean dataIncomplete = (mixFrameIndex & 0x4000) != 0; // bit14: 数据不满

        //数据长度
        int dataSize = 0;
        if(dataIncomplete) {
            // Offset 59 is the last byte of the second segment (34 + 25), the data2[25] slot where
            // the encoder stores a short frame's byte count.
            dataSize = scanBuffer.get(59) & 0xFF;

        } else {
            // A full frame carries all 37 bytes.
            dataSize = 11 + 26;
        }

        //设备地址
        byte[] macBytes = new byte[6];
        scanBuffer.position(6);
        scanBuffer.get(macBytes, 0 ,6);

        //transId
        int transId = scanBuffer.getShort(28) & 0xFFFF;

        ByteBuffer dataBuffer = ByteBuffer.allocate(11 + 26);
        dataBuffer.put(scanRecord, 15, 11); // 第一段数据
        dataBuffer.put(scanRecord, 34, 26); // 第二段数据

        ScanFrame frame = new ScanFrame();
        // Bytes keep their wire order, which for MessageManager is least significant first; %02X
        // prints each signed byte as two unsigned hex digits.
        frame.address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1],macBytes[2],macBytes[3],macBytes[4],macBytes[5]);
        // Taken from offset 28; MessageManager keeps only frames where this equals 0xFFDD.
        frame.transId = transId;
        frame.type = 1;
        frame.version = 1;
        frame.randNumber = 0;
        frame.isLast = lastFlag;
        frame.frameIndex = frameIndex;
        frame.data = new byte[dataSize];

        dataBuffer.clear();
        try {
            // A stored count above 37 underflows the 37-byte buffer, and the frame is rejected; a
            // smaller count cuts off the zero padding.
            dataBuffer.get(frame.data); // 数据长度超出时抛出异常
        } catch (Exception e) {
            Log.e(TAG, "");
            return null;
        }
        frame.rssi = rssi;

        return frame;
    }

    /**
     * 尝试解析iOS端的消息帧（服务UUID列表）
     */
    public static ScanFrame parseManufacturerData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ByteBuffer scanBuffer = ByteBuffer.wrap(scanRecord);
        scanBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Only records with this marker at offset 21 are read as iOS frames.
        int frameFlag = scanBuffer.getShort(21) & 0xFFFF;
        if(frameFlag != 0x0305 ) {
            return null;
        }

        int transId = scanBuffer.getShort(23) & 0xFFFF;

        //帧索引按大端读取
        scanBuffer.order(ByteOrder.BIG_ENDIAN);
        // The order is switched to big-endian just for this read and switched back afterwards, so
        // other absolute reads stay little-endian.
        int mixFrameIndex = scanBuffer.getShort(25) & 0xFFFF;
        scanBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int frameIndex = mixFrameIndex & 0x3FFF;
        // Wire indices start at 1, so 0 is rejected and the rest are shifted to 0-based below,
        // matching Android indexing in ScanFrameSet.
        if(frameIndex == 0) {
            return null;
        }

        boolean frameEndFlag = (mixFrameIndex & 0x8000) != 0; // bit15: 最后一帧
        boolean frameIncompleteFlag = (mixFrameIndex & 0x4000) != 0; // bit14: 数据不满

        ByteBuffer dataBuffer = ByteBuffer.allocate(42 - 15 - 11);
        // Offset 20 becomes buffer byte 0 and offset 5 becomes byte 15, so for a short frame the
        // length comes from scan offset 5.
        for(int index=20; index >= 5; index--) { // 数据逆序存放在第5~20字节
            dataBuffer.put(scanBuffer.get(index));
        }

        byte[] data;
        if(frameIncompleteFlag) {
            int dataLen = dataBuffer.get(15) & 0xFF;
            // A count above 16 is rejected; a full frame returns all 16 bytes, including the one
            // from offset 5.
            if (dataLen > dataBuffer.capacity()) {
                return null;
            }
            data = new byte[dataLen];
            dataBuffer.clear();
            dataBuffer.get(data);
        } else {
            data = dataBuffer.array();
        }

        ScanFrame frame = new ScanFrame();
        // iOS frames are grouped by the address the scan reported, upper-cased like Android frame
        // addresses.
        frame.address = device.getAddress().toUpperCase();
        frame.transId = transId;
        frame.type = 2;
        frame.version = 1;
        frame.randNumber = 0;
        frame.isLast = frameEndFlag;
        frame.frameIndex = frameIndex - 1;
        frame.data = data;
        frame.rssi = rssi;

        return frame;
    }
}
