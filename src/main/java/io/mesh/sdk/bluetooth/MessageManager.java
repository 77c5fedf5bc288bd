/*
 * Sends and receives BLE messages. startAdvertising encodes a byte message into frames, and the
 * Handler rotates the advertiser through them, one frame every 546 or 760 ms, until
 * stopAdvertising is called. start begins a legacy LE scan whose callback parses each scan record
 * and keeps only frames whose transId is 0xFFDD. Those frames go to a ScanMessageProcessor, which
 * reports each reassembled message to the OnMessageListener given at construction. The random
 * 6-byte address made in the constructor is embedded in every sent frame, and the receiving
 * processor groups frames by that address.
 */
package io.mesh.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Message;

import io.mesh.sdk.bluetooth.advertising.AdvertiseFrame;
import io.mesh.sdk.bluetooth.advertising.AdvertiseFrameSet;
import io.mesh.sdk.bluetooth.advertising.EncodedFrameSet;
import io.mesh.sdk.bluetooth.scan.ScanFrame;
import io.mesh.sdk.bluetooth.scan.ScanFrameParser;
import io.mesh.sdk.bluetooth.scan.ScanMessage;
import io.mesh.sdk.bluetooth.scan.ScanMessageProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class MessageManager {

    private byte[] bluetoothAddressBytes = new byte[6]; // 随机生成的6字节蓝牙识别地址
    private static final int MSG_ADVERTISING_FRAME_TIME_OUT = 1; // 广播帧超时消息
    /**
     * Used as the transId when encoding and as the only transId the scan callback forwards, so
     * both directions must use the same value.
     */
    private static final int ADVERTISE_MESSAGE_DATA = 0xFFDD; // 消息广播数据
    private OnMessageListener onMessageListener = null;

    /**
     * The no-argument constructor binds to the Looper of the thread that constructs this
     * MessageManager, so frame rotation runs on that thread.
     */
    private Handler handler = new Handler() { // 处理广播超时事件
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_ADVERTISING_FRAME_TIME_OUT:
                    // Drops any other queued timeout before switching frames, so a stale duplicate
                    // cannot trigger an extra switch.
                    removeMessages(MSG_ADVERTISING_FRAME_TIME_OUT);
                    processNextAdvertising();
                    break;
            }
        }
    };

    public MessageManager(OnMessageListener onMessageListener) {
        // Writes a random value below 2^48 as a little-endian long, rewinds with clear(), then
        // reads the first six bytes, which are its low 48 bits, least significant first; e.g.
        // 0x0000A1B2C3D4E5F6 gives F6 E5 D4 C3 B2 A1.
        ByteBuffer buffer = ByteBuffer.allocate(4 * 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long mac = (long) (Math.random() * 281474976710655L);
        buffer.putLong(mac);
        buffer.clear();
        buffer.get(bluetoothAddressBytes);

        // All field initializers, including mScanMessageProcessListener, have run before this
        // body, so this assignment replaces the null initializer and receives a non-null listener.
        mScanMessageProcessor = new ScanMessageProcessor(mScanMessageProcessListener);
        this.onMessageListener = onMessageListener;
    }

    // 广播发送
    //--------------------------------------------------------------------------------------------------------------

    private BluetoothLeAdvertiser mAdvertiser = null;
    private AdvertiseFrameSet frameSet; // 广播帧集合
    private AdvertiseSettings advSetting;

    //启动广播消息
    public void startAdvertising(byte[]message) {
        // Replaces any set being sent; the call below stops the current advertisement and starts
        // the first new frame at once.
        frameSet = EncodedFrameSet.create(ADVERTISE_MESSAGE_DATA, message, bluetoothAddressBytes, 0x00);
        processNextAdvertising();
    }

    /**
     * 停止广播
     */
    public void stopAdvertising() {
        // Removing the pending timeout first keeps the handler from starting another frame after
        // the advertiser is shut down.
        handler.removeMessages(MSG_ADVERTISING_FRAME_TIME_OUT);

        if(mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }
    }

    /**
     * The same instance is passed to every start and stop call, because stopAdvertising identifies
     * the advertisement by this callback object.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {

    };

    /**
     * Built once and reused for every frame: low-latency mode at high transmit power.
     */
    protected AdvertiseSettings getAdvSetting() {
        if (advSetting == null) {
            advSetting = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }

        return advSetting;
    }

    /**
     * 处理下一帧广播
     */
    private void processNextAdvertising() {
        // Each frame gets a fresh advertiser, so the previous one is stopped and its timer dropped
        // before the next frame goes out.
        if(mAdvertiser != null) {
            handler.removeMessages(MSG_ADVERTISING_FRAME_TIME_OUT);
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }

        if (frameSet == null) {
            return;
        }

        // loop=true wraps from the last frame to the first, so the set repeats until stopped;
        // encode always adds at least one frame, so frame is not null here.
        AdvertiseFrame frame = frameSet.next(true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returning here schedules no timeout, so rotation halts until startAdvertising is called
        // again.
        if(bluetoothAdapter == null) {
            return;
        }

        mAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if(mAdvertiser == null) { // 蓝牙关闭
            return;
        }
        mAdvertiser.startAdvertising(getAdvSetting(),
                frame.getAdvertiseData(),
                frame.getScanResponseData(),
                mAdvertiseCallback);

        handler.sendEmptyMessageDelayed(MSG_ADVERTISING_FRAME_TIME_OUT, getNextFrameAdvertisingTimeMillis());
    }

    private long getNextFrameAdvertisingTimeMillis() {
        Random random = new Random();
        return random.nextInt(2) == 0 ? 760 : 546;
    }



    // 广播接收
    //---------------------------------------------------------------------------------------------------

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            ScanFrame frame = ScanFrameParser.parse(bluetoothDevice, rssi, scanRecord);
            if(null == frame) {
                return;
            }

            //只处理消息广播
            if(frame.transId == ADVERTISE_MESSAGE_DATA) {
                mScanMessageProcessor.process(frame);
            }
        }
    };

    //对收到的消息广播进行处理得到完整的消息
    private ScanMessageProcessor mScanMessageProcessor = null;
    ScanMessageProcessor.OnScanListener mScanMessageProcessListener = new ScanMessageProcessor.OnScanListener() {
        @Override
        public void onMessage(ScanMessage message) {
            // Runs while ScanMessageProcessor.process holds its lock, on the thread that delivered
            // the scan result.
            onMessageListener.onMessage(message);
        }
    };

    /**
     * Set by startScan and cleared by stopScan; it reflects the last call, not the adapter's
     * answer.
     */
    private boolean isStart = false;
    //启动扫描消息
    private void startScan() {
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

        bleAdapter.startLeScan(leScanCallback);
        isStart = true;
    }

    //停止扫描消息
    private void stopScan() {
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        bleAdapter.stopLeScan(leScanCallback);
        isStart = false;
    }

    //开启蓝牙消息
    public void start() {
        startScan();
    }

    //关闭蓝牙消息
    public void stop() {
        stopScan();
        // stop ends advertising too, but start does not begin it; startAdvertising must be called
        // separately.
        stopAdvertising();
    }

    public boolean isStart() {
        return isStart;
    }

    public interface OnMessageListener {
        void onMessage(ScanMessage message);
    }
}
