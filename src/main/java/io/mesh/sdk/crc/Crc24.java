/*
 * Computes a 24-bit CRC bit by bit, most significant bit first, and packs it as 3 big-endian
 * bytes; EncodedFrameSet prefixes messages with it and ScanMessage recomputes it to check them.
 * Both public static fields are read on every call, so sender and receiver must use the same
 * values.
 */
package io.mesh.sdk.crc;

import java.nio.ByteBuffer;

/**
 * 纯Java实现CRC24
 */
public class Crc24 {

    /** CRC24初始值 */
    public static int crcInit = 0xb704ce;
    /** CRC24多项式 */
    public static int crcPoly = 0x1864cfb;

    /**
     * 用指定字节算CRC
     * 
     * @param b
     *            被校验数据
     * @return 24位校验值
     */
    public static int compute(byte b[]) {
        int crc = crcInit & 0xFFFFFF;
        for (int i = 0; i < b.length; i++) {
            crc ^= (b[i] & 0xFF) << 16; // 当前字节移到第16~23位
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                // The polynomial includes bit 24, so this XOR also clears the overflow bit and crc
                // stays within 24 bits between steps.
                if ((crc & 0x1000000) != 0) { // 第24位溢出时异或多项式
                    crc ^= crcPoly;
                }
            }
        }

        return crc & 0xFFFFFF; // 低24位
    }

    /**
     * 字节数组进行CRC，然后返回字节型的CRC24
     * 
     * @param b
     *            被校验数据
     * @return 返回3字节校验码
     */
    public static byte[] computeBytes(byte b[]) {
        int crc = compute(b);
        ByteBuffer bf = ByteBuffer.allocate(4);

        // The top byte is zero after masking; skipping it leaves the 24-bit value big-endian, e.g.
        // 0x123456 gives 12 34 56.
        bf.putInt(crc); // 大端写入4字节
        byte[] dataCRC = new byte[3];
        bf.position(1);
        bf.get(dataCRC); // 取低3字节
        return dataCRC;
    }
}
