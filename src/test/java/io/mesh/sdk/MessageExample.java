/*
 * Runs a Robolectric demonstration in which one MessageManager advertises a UTF-8 message, read
 * from the message system property or defaulting to "Hello mesh", while a second manager, started
 * as receiver, prints each ScanMessage its listener gets. The main looper is then advanced three
 * seconds, after which both managers are stopped and the receiver's started state is printed.
 */
package io.mesh.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import io.mesh.sdk.bluetooth.MessageManager;
import io.mesh.sdk.bluetooth.scan.ScanMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * 示例: 一个应用收发消息。运行: mvn -q test -Dtest=MessageExample -Dmessage="你好"
 */
@RunWith(RobolectricTestRunner.class)
public class MessageExample {

    @Test
    public void run() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // 手机的蓝牙已打开

        MessageManager receiver = new MessageManager(new MessageManager.OnMessageListener() {
            @Override
            public void onMessage(ScanMessage message) {
                System.out.printf("received from %s type %d transId 0x%04X rssi %d: %s%n", message.address, message.type,
                        message.transId, message.rssi, new String(message.data, StandardCharsets.UTF_8));
            }
        });
        receiver.start();

        // A null listener is passed and this manager is never started, so it only advertises.
        MessageManager sender = new MessageManager(null);
        sender.startAdvertising(System.getProperty("message", "Hello mesh").getBytes(StandardCharsets.UTF_8));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // 帧轮流广播

        sender.stop();
        receiver.stop();
        // Printed after stop, so this shows whether stopping cleared the receiver's started state.
        System.out.println("isStart: " + receiver.isStart());
    }
}
