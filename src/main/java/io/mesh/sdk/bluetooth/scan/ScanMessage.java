/*
 * Turns a completed frame set into a message. It joins the frame data, and for Android and
 * multi-frame iOS messages it treats the first 3 bytes as a CRC-24 of the rest. On a mismatch it
 * returns null; otherwise the rest becomes the data. Address, transId, type and average RSSI come
 * from the set.
 */
package io.mesh.sdk.bluetooth.scan;

import io.mesh.sdk.crc.Crc24;

public class ScanMessage {
    public static final int MSG_MESH_TRANS_DROID = 0x01;
    public static final int MSG_MESH_TRANS_IOS = 0x02;
    public static final int MSG_MESH_WAKEUP = 0x03;
    public String address; //设备地址
    public byte[] data; //数据
    public int transId;
    public int rssi; //信号强度
    public int type; //消息类型

    public static ScanMessage from(ScanFrameSet frameSet) {
        ScanMessage message = new ScanMessage();
        message.type = frameSet.getType();
        byte[] data = frameSet.assemble(); //合并扫描到的所有帧
        message.address = frameSet.getAddress();
        // CRC SIGNATURE
        if (message.type == ScanMessage.MSG_MESH_TRANS_DROID) { // Android端消息
            // The encoder prefixes the message with its CRC-24, so stripping 3 bytes and
            // recomputing restores the original; a 53-byte join yields 50 bytes. Joins of 3 bytes
            // or fewer pass through unchecked.
            if (data != null && data.length > 3) { // 验证数据消息的正确性
                byte[] newData = new byte[data.length - 3];
                byte[] validCRC = new byte[3];
                System.arraycopy(data, 0, validCRC, 0, 3);
                System.arraycopy(data, 3, newData, 0, data.length - 3);
                byte[] crcBytes = Crc24.computeBytes(newData);

                if (!java.util.Arrays.equals(validCRC, crcBytes)) {
                    return null; //incorrect crc data
                }
                message.data = newData;
            } else {
                message.data = data;
            }
        } else if (message.type == ScanMessage.MSG_MESH_TRANS_IOS) {
            // iOS data is checked only when the message spans more than one frame; a single-frame
            // iOS message keeps all its bytes.
            if (frameSet.getExpectedFrameCount() > 1 && data != null && data.length > 3) { // 验证数据消息的正确性
                byte[] validCRC = new byte[3];
                byte[] newData = new byte[data.length - 3];
                System.arraycopy(data, 0, validCRC, 0, 3);
                System.arraycopy(data, 3, newData, 0, data.length - 3);
                byte[] crcBytes = Crc24.computeBytes(newData);

                if (!java.util.Arrays.equals(validCRC, crcBytes)) {
                    return null; //incorrect crc data
                }
                message.data = newData;
            } else {
                message.data = data;
            }
        } else {
            // Other types pass through with no CRC check.
            message.data = data;
        }

        message.transId = frameSet.getTransId();
        message.rssi = frameSet.getAverageRssi();

        return message;
    }
}
