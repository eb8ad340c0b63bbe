/*
 * Robolectric tests of NativeImpl's hex dump layout, and of whether its Authentication and
 * GetServerList calls, after setServer, return exactly what /auth and /route give from a local
 * FusionServer.
 */
package com.galnefen.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeImplTest {
    @Test
    public void toHexStringShowsAtMost32BytesEightALine() {
        byte[] bytes = new byte[40];
        for (int i = 0; i < bytes.length; i++) {
            // The byte cast wraps 0x100 and above to 0x00, so the values run F0 to FF, then 00 to
            // 0F.
            bytes[i] = (byte) (i + 0xF0);
        }
        // Forty bytes go in and only the first 32 come out, eight per line, with each byte
        // followed by a space.
        assertEquals("length 40 maxshow 32\n"
                        + "F0 F1 F2 F3 F4 F5 F6 F7 \nF8 F9 FA FB FC FD FE FF \n"
                        + "00 01 02 03 04 05 06 07 \n08 09 0A 0B 0C 0D 0E 0F \n",
                NativeImpl.getInstance().toHexString(bytes, 40));
        assertEquals("length 0 maxshow 32\n", NativeImpl.getInstance().toHexString(new byte[0], 0));
    }

    @Test
    public void engineBridgeAsksSetServerAndHost() throws Exception {
        FusionServer server = new FusionServer(9000, null);
        try {
            NativeImpl impl = NativeImpl.getInstance();
            assertTrue(impl.Init("GalnefenJNI"));
            impl.setServer("127.0.0.1", 9000);
            String data = "{\"AndroidID\":\"engine-1\"}";
            assertEquals(PostUtils.auth(data), impl.Authentication(data));
            assertEquals(PostUtils.route("{}"), impl.GetServerList("{}"));
        } finally {
            server.stop();
        }
        assertEquals("127.0.0.1", NativeImpl.getInstance().GetIpAddr("lo"));
        assertTrue(NativeImpl.getInstance().ListInterface().contains("127.0.0.1"));
    }
}
