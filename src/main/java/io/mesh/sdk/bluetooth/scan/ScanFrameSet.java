/*
 * Collects the frames of one message, keyed by frame index, until the count implied by the last
 * frame is reached, then joins them in index order. A frame belongs to the set only when type,
 * transId, version and random number all match. The address is not compared here, because
 * ScanMessageProcessor keeps a separate list of sets per address. lastUpdateTime is refreshed on
 * every accepted frame and drives expiry in the processor.
 */
package io.mesh.sdk.bluetooth.scan;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 扫描消息帧集合
 */
public class ScanFrameSet {
    private String address; //BLE设备地址
    private int type;
    private int transId;
    /**
     * Zero until a last-flagged frame arrives; while it is zero, isComplete returns false.
     */
    private int expectedFrameCount;
    private long lastUpdateTime; //最后一个扫描到的消息帧的接收时间
    /**
     * A repeated index replaces the earlier frame, so repeated broadcasts do not raise the count
     * isComplete compares.
     */
    private Map<Integer, ScanFrame> frames = new HashMap<>(); //按帧索引保存，相同索引的帧会覆盖
    private int version; //协议版本
    private int randNumber; //消息标识，随机数

    //构造函数
    public ScanFrameSet(String address, int type, int transId, int version, int randNumber) {
        this.address = address;
        this.type = type;
        this.transId = transId;
        this.version = version;
        this.randNumber = randNumber;
    }

    /**
     * 添加消息帧
     * @param frame 消息帧
     * @return 帧属于本集合时返回true
     */
    public boolean addFrame(ScanFrame frame) {
        if (frame == null) { //空消息帧
            return false;
        }

        if (this.type != frame.type || this.transId != frame.transId || this.version != frame.version || this.randNumber != frame.randNumber) { //不为同一消息帧
            return false;
        }

        if (frame.isLast) { //最后一帧
            // Example: a last frame with index 3 means 4 frames, indices 0 to 3.
            int frameCount = frame.frameIndex + 1; //由最后一帧的索引得到总帧数
            if (this.expectedFrameCount == 0) {
                this.expectedFrameCount = frameCount;
            } else if (this.expectedFrameCount != frameCount) { //总帧数变化
                // If a later last frame implies another count, e.g. 2 instead of 4, the frames
                // kept so far are dropped and collection restarts with this frame.
                this.frames.clear(); //丢弃以前接收到的帧
                this.expectedFrameCount = frameCount;
            }
        }
        this.frames.put(frame.frameIndex, frame); //按帧索引保存
        this.lastUpdateTime = Calendar.getInstance().getTimeInMillis();

        return true;
    }

    /**
     * 组装消息，合并所有已接收的帧，然后返回最终整理好的消息
     * @return 按帧索引顺序拼接的数据
     */
    public byte[] assemble() {
        //帧序列按索引排序
        List<ScanFrame> sorted = new LinkedList<>();
        sorted.addAll(this.frames.values());
        Collections.sort(sorted, new Comparator<ScanFrame>() { //按帧索引升序
            @Override
            public int compare(ScanFrame o1, ScanFrame o2) {
                // Subtraction cannot overflow, because parsed indices fit in 14 bits.
                return o1.frameIndex - o2.frameIndex;
            }
        });

        //拷贝所有帧数据
        if (sorted.isEmpty()) {
            return new byte[0];
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        for (ScanFrame frame : sorted) {
            // write(byte[]) is inherited from OutputStream and declares IOException, so the call
            // must be wrapped to compile.
            try {
                bao.write(frame.data);
            } catch (Exception e) {
                // 忽略写入失败的帧
            }
        }
        return bao.toByteArray();
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getTransId() {
        return transId;
    }

    /**
     * 期望的帧数
     */
    public int getExpectedFrameCount() {
        return expectedFrameCount;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 消息是否已完成
     */
    public boolean isComplete() {
        // Compares the number of distinct indices held with the expected count; an unknown count
        // (zero) keeps this false.
        return this.expectedFrameCount > 0 && this.expectedFrameCount == this.frames.size(); //已收到的帧数等于期望的帧数
    }

    public int getAverageRssi() {
        if (this.frames.size() > 0) {
            int rssi = 0;
            for (ScanFrame frame : frames.values()) {
                rssi += frame.rssi;
            }
            // Integer division truncates toward zero, so -60 and -61 average to -60.
            rssi /= frames.size();

            return rssi;
        }

        return 0;
    }

    private ScanFrameSet() {}

    /**
     * 通过一个数据帧创建一个帧集合
     */
    public static ScanFrameSet fromFrame(ScanFrame frame) {
        // Same rules as a first addFrame call: a lone last frame fixes the count, so a one-frame
        // message (index 0, last) is complete at once.
        ScanFrameSet frameSet = new ScanFrameSet(frame.address, frame.type, frame.transId, frame.version, frame.randNumber);
        if (frame.isLast) {
            frameSet.expectedFrameCount = frame.frameIndex + 1;
        }
        frameSet.frames.put(frame.frameIndex, frame);
        frameSet.lastUpdateTime = Calendar.getInstance().getTimeInMillis();

        return frameSet;
    }

}
