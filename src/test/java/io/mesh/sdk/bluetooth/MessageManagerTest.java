/*
 * Tests MessageManager end to end under Robolectric. Before each test the default adapter is
 * enabled and a receiver is started whose listener appends each ScanMessage to messages. Sender
 * managers reach that receiver through the adapter's registered LeScanCallbacks, and idle advances
 * the main looper so queued broadcasts run. One test builds iOS-layout scan records by hand and
 * feeds them straight into the receiver's single scan callback. Others check that an empty message
 * becomes one frame and that nothing arrives while Bluetooth is off.
 */
package io.mesh.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import io.mesh.sdk.bluetooth.advertising.EncodedFrameSet;
import io.mesh.sdk.bluetooth.scan.ScanMessage;
import io.mesh.sdk.crc.Crc24;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private BluetoothAdapter adapter;
    private final List<ScanMessage> messages = new ArrayList<>();
    private MessageManager receiver;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        receiver = new MessageManager(messages::add);
        receiver.start();
    }

    @Test
    public void sendsAndReceivesMessageOfSeveralFrames() throws Exception {
        byte[] data = new byte[100]; // 3字节CRC + 100字节 = 3帧
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        MessageManager sender = new MessageManager(null);
        sender.startAdvertising(data);
        idle(5);

        assertTrue(receiver.isStart());
        assertFalse(messages.isEmpty());
        ScanMessage message = messages.get(0);
        // The received data equals the 100 sent bytes, so the 3-byte CRC prefix has been checked
        // and stripped.
        assertArrayEquals(data, message.data);
        assertEquals(ScanMessage.MSG_MESH_TRANS_DROID, message.type);
        assertEquals(0xFFDD, message.transId);
        // The expected address is built from the sender's private bluetoothAddressBytes, read by
        // reflection and formatted as six colon-separated hex pairs.
        Field addressField = MessageManager.class.getDeclaredField("bluetoothAddressBytes");
        addressField.setAccessible(true);
        byte[] address = (byte[]) addressField.get(sender);
        assertEquals(String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                address[0], address[1], address[2], address[3], address[4], address[5]), message.address);

        // The count is taken before stopping so that any message arriving afterwards would change
        // it.
        int received = messages.size();
        sender.stop(); // 广播停止后不再收到
        idle(5);
        assertEquals(received, messages.size());
        receiver.stop();
        assertFalse(receiver.isStart());
        // Stopping the receiver must also unregister its scan callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void receivesMessageFromIosSender() {
        byte[] data = "hello from an iPhone".getBytes(StandardCharsets.US_ASCII);
        // Payload is the 3-byte CRC-24 of data followed by data: 20 ASCII bytes give 23, split
        // into a 16-byte first frame and a 7-byte last frame.
        byte[] payload = ByteBuffer.allocate(3 + data.length).put(Crc24.computeBytes(data)).put(data).array();
        byte[] first = iosScanRecord(1, false, Arrays.copyOfRange(payload, 0, 16));
        byte[] last = iosScanRecord(2, true, Arrays.copyOfRange(payload, 16, payload.length));

        // The receiver registered exactly one scan callback, which is called here directly with a
        // fixed remote address and RSSI of -70.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        for (byte[] scanRecord : new byte[][]{first, last, first}) { // 发送方循环广播
            callback.onLeScan(adapter.getRemoteDevice("0A:1B:2C:3D:4E:5F"), -70, scanRecord);
        }

        // The first frame arrives again after the message is complete, and exactly one message
        // must still result.
        assertEquals(1, messages.size());
        assertArrayEquals(data, messages.get(0).data);
        assertEquals(ScanMessage.MSG_MESH_TRANS_IOS, messages.get(0).type);
        assertEquals("0A:1B:2C:3D:4E:5F", messages.get(0).address);
    }

    @Test
    public void sendsEmptyMessageAsOneFrame() {
        // Encoding alone: an empty message yields one frame, after which next returns null.
        EncodedFrameSet frameSet = EncodedFrameSet.create(0xFFDD, new byte[0], new byte[6], 0);
        assertNotNull(frameSet.next(false));
        assertNull(frameSet.next(false));

        // No idle follows, so the message must already have been delivered during startAdvertising
        // itself.
        new MessageManager(null).startAdvertising(new byte[0]);
        assertEquals(1, messages.size()); // 单帧消息第一次收到即完整
        assertArrayEquals(new byte[0], messages.get(0).data);
    }

    @Test
    public void sendsNothingWhileBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // 蓝牙关闭时没有广播器
        new MessageManager(null).startAdvertising(new byte[0]);
        idle(2);
        assertTrue(messages.isEmpty());
    }

    // iOS布局: [Flags][0x11 0x07 128-bit UUID: 数据逆序][0x05 0x03 transId 帧索引(大端, 从1起)]
    private static byte[] iosScanRecord(int frameIndex, boolean last, byte[] data) {
        // Data shorter than 16 bytes is zero-padded to the UUID's 16 bytes, its real length goes
        // in the last UUID byte and bit 0x4000 is set in the frame index. The last frame also sets
        // 0x8000; for example, a 7-byte last frame at index 2 gets 2 | 0x4000 | 0x8000 = 0xC002.
        byte[] uuid = Arrays.copyOf(data, 16);
        if (data.length < 16) {
            uuid[15] = (byte) data.length;
            frameIndex |= 0x4000;
        }
        if (last) {
            frameIndex |= 0x8000;
        }
        // The record is 62 bytes and little-endian, so transId 0xFFDD is written in UUID-list byte
        // order.
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 0x11, 0x07});
        for (int i = uuid.length - 1; i >= 0; i--) {
            record.put(uuid[i]);
        }
        record.put((byte) 0x05).put((byte) 0x03).putShort((short) 0xFFDD);
        // Only the frame index switches to big-endian, unlike the transId just before it.
        record.order(ByteOrder.BIG_ENDIAN).putShort((short) frameIndex);
        return record.array();
    }

    /**
     * Advances the main looper's clock by the given seconds, running the tasks posted within that
     * time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
