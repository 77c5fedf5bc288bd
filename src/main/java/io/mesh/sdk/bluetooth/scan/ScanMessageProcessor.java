/*
 * Reassembles messages from frames that arrive in any order from many senders. Frames are grouped
 * first by address, then into the first frame set that accepts them. A set is removed and reported
 * as soon as it is complete. At the start of process, a cleanup pass that runs at most once every
 * 90 seconds drops sets that have gained no frame for 90 seconds.
 */
package io.mesh.sdk.bluetooth.scan;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 接收数据处理
 */
public class ScanMessageProcessor {
    private Map<String, List<ScanFrameSet>> frameSetsByAddress;
    private OnScanListener listener; //接收消息监听
    private long lastCleanupTime = 0; //上次清理的时间

    public ScanMessageProcessor(OnScanListener listener) {
        this.frameSetsByAddress = new HashMap<>();
        this.listener = listener;
    }

    /**
     * Synchronized, so one thread at a time touches the map and lists; the listener is called
     * while the lock is held.
     */
    public synchronized void process(ScanFrame frame) {
        // Runs before the null check, so even rejected frames can trigger expiry.
        this.cleanup();

        if (frame == null || TextUtils.isEmpty(frame.address)) {
            return;
        }

        String address = frame.address;
        List<ScanFrameSet> frameSetList = this.frameSetsByAddress.get(frame.address);
        if (frameSetList == null) {
            frameSetList = new LinkedList<>();
            this.frameSetsByAddress.put(address, frameSetList);
        }

        ScanFrameSet targetFrameSet = null;
        // The first set whose type, transId, version and random number match takes the frame; if
        // none matches, a new set is started below.
        for (ScanFrameSet frameSet : frameSetList) {
            if (frameSet.addFrame(frame)) {
                targetFrameSet = frameSet;
                break;
            }
        }

        if (targetFrameSet == null) { //nonexistent frameSet
            targetFrameSet = ScanFrameSet.fromFrame(frame);
            frameSetList.add(targetFrameSet);
        }

        if (targetFrameSet.isComplete()) {
            // The set is removed before the message is built, so a CRC failure (null message)
            // discards its frames; removal also happens when no listener is set.
            frameSetList.remove(targetFrameSet);
            if (this.listener != null) {
                ScanMessage message = ScanMessage.from(targetFrameSet);
                if(null != message) {
                    this.listener.onMessage(message);
                }
            }
        }
    }

    /**
     * 定期清理超时未完成的帧集合
     */
    private void cleanup() {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // With nothing stored, the timer restarts, so the first expiry pass comes 90 s after
        // frames start arriving.
        if (this.frameSetsByAddress.isEmpty()) { //已经扫描到的帧为空
            this.lastCleanupTime = currentTimeMillis;
            return;
        }

        if ((currentTimeMillis - this.lastCleanupTime) < 1000 * 90) {
            return;
        }

        // Iterating over copies lets entries and sets be removed from the originals without a
        // ConcurrentModificationException.
        List<Map.Entry<String, List<ScanFrameSet>>> entryList = new LinkedList<>(this.frameSetsByAddress.entrySet()); // 复制后遍历，以便删除原集合中的元素
        for (Map.Entry<String, List<ScanFrameSet>> entry : entryList) {
            List<ScanFrameSet> originFrameSetList = entry.getValue(); // 地址-帧集合
            List<ScanFrameSet> frameSetList = new LinkedList<>(originFrameSetList); // 复制后遍历，超时的从原列表删除
            for (ScanFrameSet frameSet : frameSetList) {
                // Example: a set last updated 95 s ago is removed; one updated 30 s ago is kept
                // for a later pass.
                if ((currentTimeMillis - frameSet.getLastUpdateTime()) >= 1000 * 90) {
                    originFrameSetList.remove(frameSet);
                }
            }

            if (originFrameSetList.isEmpty()) {
                this.frameSetsByAddress.remove(entry.getKey());
            }
        }

        this.lastCleanupTime = currentTimeMillis;
    }

    // 接收到完整消息的监听
    public interface OnScanListener {
        void onMessage(ScanMessage message);
    }
}
