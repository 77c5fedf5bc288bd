package io.mesh.sdk.bluetooth.scan;

/**
 * One received frame, produced by ScanFrameParser and grouped into a ScanFrameSet.
 */
public class ScanFrame {
    public String address; // BLE设备地址
    public int transId;
    public boolean isLast; // 最终帧
    public int type; // 消息类型 1:Android 2:iOS
    public int version; // 协议版本
    public int frameIndex; // 帧索引
    public int randNumber; // 随机数
    public byte[] data; // 数据
    public int rssi;
}
