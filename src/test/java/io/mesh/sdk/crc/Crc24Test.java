package io.mesh.sdk.crc;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class Crc24Test {

    @Test
    public void computesCheckValue() {
        // The nine ASCII digits give 0x21CF02, the usual check value for CRC-24/OPENPGP.
        assertEquals(0x21CF02, Crc24.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
