/*
 * Tests scan-side rules without any radio, building ScanFrame objects directly. ScanMessage.from
 * must return null when the leading 3-byte CRC-24 does not match the rest, for both Android and
 * iOS message types. ScanFrameParser.parse must ignore a zero-filled 62-byte record. A
 * ScanFrameSet must discard the frames it holds when a frame with a different last index arrives.
 * The helpers give each frame the same address, transId and version.
 */
package io.mesh.sdk.bluetooth.scan;

import io.mesh.sdk.crc.Crc24;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScanRulesTest {

    @Test
    public void dropsMessageWhoseCrcDoesNotMatch() {
        byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
        // The CRC is computed over "abd" but the data is "abc", so the check must fail.
        byte[] payload = ByteBuffer.allocate(3 + data.length)
                .put(Crc24.computeBytes("abd".getBytes(StandardCharsets.US_ASCII))).put(data).array();

        assertNull(ScanMessage.from(frameSet(ScanMessage.MSG_MESH_TRANS_DROID, payload)));
        // The same 6-byte payload is split into 2- and 4-byte frames, so the CRC itself spans two
        // frames.
        assertNull(ScanMessage.from(frameSet(ScanMessage.MSG_MESH_TRANS_IOS, new byte[]{payload[0], payload[1]},
                new byte[]{payload[2], payload[3], payload[4], payload[5]})));
    }

    @Test
    public void ignoresScanRecordInNeitherLayout() {
        assertNull(ScanFrameParser.parse(null, -60, new byte[62]));
    }

    @Test
    public void frameSetDropsFramesWhenLastIndexChanges() {
        ScanFrameSet frameSet = ScanFrameSet.fromFrame(frame(ScanMessage.MSG_MESH_TRANS_DROID, 0, false, new byte[]{1}));
        frameSet.addFrame(frame(ScanMessage.MSG_MESH_TRANS_DROID, 0, false, new byte[]{1}));
        frameSet.addFrame(frame(ScanMessage.MSG_MESH_TRANS_DROID, 2, true, new byte[]{3}));
        // Frames 0, 0 again and last 2 imply 3 frames; last index 1 now implies 2. isComplete
        // stays false even though frames 0 and 1 were both sent, which shows frame 0 was dropped.
        // Re-adding it completes the set as {1, 2}, without frame 2's data.
        frameSet.addFrame(frame(ScanMessage.MSG_MESH_TRANS_DROID, 1, true, new byte[]{2})); // 总帧数由3变为2

        assertFalse(frameSet.isComplete());
        frameSet.addFrame(frame(ScanMessage.MSG_MESH_TRANS_DROID, 0, false, new byte[]{1}));
        assertTrue(frameSet.isComplete());
        assertArrayEquals(new byte[]{1, 2}, frameSet.assemble());
    }

    // 按顺序收到各帧的帧集合
    private static ScanFrameSet frameSet(int type, byte[]... frameData) {
        // Frame 0 goes to fromFrame and then again as the loop's first addFrame.
        ScanFrameSet frameSet = ScanFrameSet.fromFrame(frame(type, 0, frameData.length == 1, frameData[0]));
        for (int i = 0; i < frameData.length; i++) {
            frameSet.addFrame(frame(type, i, i == frameData.length - 1, frameData[i]));
        }
        return frameSet;
    }

    private static ScanFrame frame(int type, int frameIndex, boolean isLast, byte[] data) {
        ScanFrame frame = new ScanFrame();
        frame.address = "0A:1B:2C:3D:4E:5F";
        frame.transId = 0xFFDD;
        frame.type = type;
        frame.version = 1;
        frame.frameIndex = frameIndex;
        frame.isLast = isLast;
        frame.data = data;
        return frame;
    }
}
