/*
 * Checks LorvoTor's display calls against a port backed by a file: connecting to a folder makes
 * the writes land in CydaLin.dat there. The file is then compared byte for byte with the expected
 * bytes and read back through the SDK. Each DSP_ call is expected to return 0, except
 * DSP_ReadData, which returns the byte count.
 */
package com.lorvotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorvoTorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clearTextAndLedGoToTheFilePortAndReadBack() throws Exception {
        LorvoTor display = new LorvoTor();
        assertEquals(0, display.DSP_Connect(folder.getRoot().getPath()));
        assertEquals(0, display.DSP_Clear());
        assertEquals(0, display.DSP_SetCharacterSet("GB2312"));
        assertEquals(0, display.DSP_DisplayString("合计"));
        assertEquals(0, display.DSP_LED_SetStatus(2));
        // Only the first 2 of the 3 bytes are sent, so the byte 3 must not appear in the file.
        assertEquals(0, display.DSP_SendData(new byte[]{1, 2, 3}, 2));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes follow the call order: 12 from DSP_Clear, the GB2312 text, then 27,
        // 's', 2 from LED status 2, then the two bytes sent.
        expected.write(12);
        expected.write("合计".getBytes("GB2312"));
        expected.write(new byte[]{27, 's', 2, 1, 2});
        File file = new File(folder.getRoot(), "CydaLin.dat");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));

        byte[] buffer = new byte[20];
        int length = expected.size();
        // Reading starts at offset 3 of the buffer and returns the number of bytes read.
        assertEquals(length, display.DSP_ReadData(buffer, 3, length));
        assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(buffer, 3, 3 + length));
        assertEquals(0, display.DSP_Disconnect());
        // This version matches the SDK Version:1.0 that the main screen's title must show.
        assertEquals("1.0", LorvoTor.SDK_GetVersion());
    }
}
