/*
 * Checks BitmapPrintUtil's ESC/POS image commands by drawing the same picture twice, as an Android
 * Bitmap and as a hand-built 1-bit BMP file. Both conversions are compared with byte arrays the
 * test assembles itself (escStar or inline). Further tests cover bit packing in toBitmapData, QR
 * codes checked by decoding them with ZXing, centring in overlayBitmap and joinBytes. Native
 * graphics mode makes setPixel and getPixel work on real pixels.
 */
package com.cydalin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPrintUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A white picture with a black 4x4 square whose top left corner is at (left, 0). */
    private static Bitmap picture(int width, int height, int left) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = left; x < left + 4; x++) bitmap.setPixel(x, y, Color.BLACK);
        }
        return bitmap;
    }

    /** The same picture as a 1-bit BMP file: rows bottom-up, a set bit for white. */
    private String bmpFile(int width, int height, int left) throws Exception {
        // BMP rows are padded to whole 4-byte words: widths 12 and 16 both give 4 bytes.
        int rowBytes = (width + 31) / 32 * 4;
        // 62 bytes ahead of the pixels: a 14-byte file header, a 40-byte info header and two
        // 4-byte palette entries.
        ByteBuffer bmp = ByteBuffer.allocate(62 + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(62);
        // A positive height makes the rows bottom-up; one plane, one bit per pixel.
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1);
        bmp.putInt(0).putInt(rowBytes * height).putInt(2835).putInt(2835).putInt(2).putInt(0);
        // Palette entry 0 is black and entry 1 white, so a set bit means a white pixel.
        bmp.putInt(0).putInt(0x00FFFFFF);
        for (int y = height - 1; y >= 0; y--) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                boolean black = y < 4 && x >= left && x < left + 4;
                // Bits run most significant first: x 9 lands in byte 1 under mask 0x40.
                if (!black) row[x / 8] |= (byte) (0x80 >> (x % 8));
            }
            bmp.put(row);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), bmp.array());
        return file.getPath();
    }

    /** ESC * in 8-dot mode for a 32-dot-wide picture 24 dots high whose top band has F0 columns. */
    private static byte[] escStar(int firstBlackColumn) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int band = 0; band < 3; band++) {
            // ESC * with mode 0 (8-dot) and nL 32, nH 0 gives 32 columns of one byte each, with
            // the top dot in the high bit; the black square's four rows therefore make 0xF0. The
            // expected command has 32 columns even for the 16- and 12-dot-wide pictures used here.
            out.writeBytes(new byte[]{0x1B, '*', 0, 32, 0});
            for (int column = 0; column < 32; column++) {
                boolean black = band == 0 && column >= firstBlackColumn && column < firstBlackColumn + 4;
                out.write(black ? 0xF0 : 0);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void escStarFromABitmapPrintsAsFromTheSameBmpFile() throws Exception {
        // The file and the Bitmap must both give the same ESC * bytes.
        assertArrayEquals(escStar(0), BitmapPrintUtil.fileToBitImageCommand(bmpFile(16, 24, 0), 0));
        assertArrayEquals(escStar(0), BitmapPrintUtil.toBitImageCommand(picture(16, 24, 0), 0));
    }

    @Test
    public void escStarKeepsThePixelsOfAPartialLastByte() throws Exception {
        // Width 12 fills only the upper half of each row's second byte; the square at columns 8 to
        // 11 sits in exactly those bits and must not be lost.
        assertArrayEquals(escStar(8), BitmapPrintUtil.fileToBitImageCommand(bmpFile(12, 24, 8), 0));
        assertArrayEquals(escStar(8), BitmapPrintUtil.toBitImageCommand(picture(12, 24, 8), 0));
    }

    @Test
    public void rasterFromABitmapAndAFileReducesDensityFourToModeZero() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // GS v 0 with mode byte 0 although density 4 was asked for, 4 bytes per row (xL 4) and 24
        // rows (yL 24).
        expected.writeBytes(new byte[]{0x1D, 'v', '0', 0, 4, 0, 24, 0});
        // In raster data a set bit is black: the top four rows start with 0xF0, the other rows are
        // all zero.
        for (int y = 0; y < 24; y++) expected.writeBytes(new byte[]{(byte) (y < 4 ? 0xF0 : 0), 0, 0, 0});
        assertArrayEquals(expected.toByteArray(), BitmapPrintUtil.toRasterCommand(picture(16, 24, 0), 4));
        assertArrayEquals(expected.toByteArray(), BitmapPrintUtil.fileToRasterCommand(bmpFile(16, 24, 0), 4));
        // An unreadable path yields null rather than a command.
        assertNull(BitmapPrintUtil.fileToRasterCommand(folder.getRoot() + "/missing.png", 4));
    }

    @Test
    public void bitDataHasOneBitPerPixelSetForLightAndPadsThePartialLastByte() {
        // 13 by 6 pixels gives 2 bytes a row. On rows 0 to 3, pixel 8 is light (bit set), pixels 9
        // to 12 are dark (bits clear) and the 3 padding bits are set, which is 0x87; rows 4 and 5
        // are all 0xFF.
        byte[] data = BitmapPrintUtil.toBitmapData(picture(13, 6, 9));
        byte p = (byte) 0x87;
        assertArrayEquals(new byte[]{-1, p, -1, p, -1, p, -1, p, -1, -1, -1, -1}, data);
    }

    @Test
    public void qrCodeDecodesToItsContent() throws Exception {
        // Text that is not ASCII must decode back unchanged.
        Bitmap qr = BitmapPrintUtil.createQrCode("称重 123", 120, 120);
        int[] pixels = new int[120 * 120];
        qr.getPixels(pixels, 0, 120, 0, 0, 120, 120);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        assertEquals("称重 123", new QRCodeReader().decode(image).getText());
        assertNull(BitmapPrintUtil.createQrCode("", 120, 120));
        // 8000 digits exceed the numeric capacity of any QR version, so no code can be made and
        // null comes back.
        assertNull(BitmapPrintUtil.createQrCode(new String(new char[8000]).replace('\0', '9'), 120, 120));
    }

    @Test
    public void overlayCentresTheForegroundOnTheBackground() {
        Bitmap background = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.RED);
        Bitmap foreground = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        foreground.eraseColor(Color.BLUE);
        // The 50x50 foreground goes to (200-50)/2 = 75 and (100-50)/2 = 25, covering x 75 to 124
        // and y 25 to 74; the checks take both corners and the pixels just outside them.
        Bitmap result = BitmapPrintUtil.overlayBitmap(background, foreground);
        assertEquals(200, result.getWidth());
        assertEquals(Color.BLUE, result.getPixel(75, 25));
        assertEquals(Color.BLUE, result.getPixel(124, 74));
        assertEquals(Color.RED, result.getPixel(74, 25));
        assertEquals(Color.RED, result.getPixel(125, 75));
    }

    @Test
    public void joinBytesAppendsTheSecondArray() {
        assertArrayEquals(new byte[]{1, 2, 3}, BitmapPrintUtil.joinBytes(new byte[]{1, 2}, new byte[]{3}));
        // A null first array is treated as empty.
        assertArrayEquals(new byte[]{3}, BitmapPrintUtil.joinBytes(null, new byte[]{3}));
    }
}
