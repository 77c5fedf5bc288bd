/*
 * Keeps an ordered list of frames, filled by subclasses, and hands them out one at a time through
 * a cursor that either stops or wraps at the end.
 */
package io.mesh.sdk.bluetooth.advertising;

import java.util.LinkedList;
import java.util.List;

/**
 * BLE广播帧集合
 */
public abstract class AdvertiseFrameSet {
    private int index = 0;
    protected List<AdvertiseFrame> frames = new LinkedList<>();

    /**
     * 返回下一个广播帧
     * @param loop 是否走到尽头时回卷重新开始
     */
    public AdvertiseFrame next(boolean loop) {
        if (frames.isEmpty()) {
            return null;
        }
        // Example with two frames: loop=true yields 0,1,0,1…; loop=false yields 0,1, then null on
        // every later call because the index stays at 2.
        if (this.index < 0 || this.index >= frames.size()) {
            if (loop == false) {
                return null;
            }
            this.index = 0;
        }
        return frames.get(this.index++);
    }
}
