/*
 * Turns Android bitmaps and 1-bit BMP files into the byte streams thermal printers take, and
 * builds QR code and overlaid bitmaps to print. Pixels are thresholded to black or white, packed
 * eight to a byte with the leftmost pixel in the high bit, and padded to a width that is a
 * multiple of 32 dots. The raster path puts one GS v 0 header ahead of all rows. The ESC * path
 * first builds a top-down bit buffer, then turns it into column bytes one band at a time,
 * appending each band to the shared printData buffer that it then returns.
 */
package com.cydalin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * 位图打印的辅助工具类
 *
 */
public class BitmapPrintUtil {
	private static String TAG = "common";
	
	/**
	 * Shared by both convertPrinterBitmap overloads: each call sets it to null first, appendData
	 * grows it band by band, and the same array is then returned, so calls that run at once share
	 * it.
	 */
	private static byte[] printData = null; 

	/**
	 * 填充行bit
	 * 
	 * @param lastdata ：原始数据
	 * @param start_index ：bit的起始索引位置
	 * @return 填充后数据
	 */
	private static byte padRowBits(byte lastdata, int start_index)
	{
		int i;
		int[] data = new int[8];
		// Index 0 is the most significant bit, which holds the leftmost pixel of the byte.
		byte[] dot = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		byte tail;

		for (i = 0; i < 8; i++)
		{
			if (i < start_index)
			{
				if ((dot[i] & lastdata) == 0)
				{
					data[i] = 0;
				}
				else
				{
					data[i] = 1;
				}
			}
			else
			{
				// Bits from start_index through 7 are always set to 1, so the columns past the
				// image edge in a partial last byte come out as 1.
				data[i] = 1;
			}
		}

		tail = 0;
		for (i = 0; i < 8; i++)
		{
			// dot[0] is -128 as a byte, so eight ones sum to -128+127 = -1, which is 0xFF once
			// narrowed back to a byte.
			tail += data[i] * dot[i];
		}

		return tail;
	}
    
	/**
	 * 叠加位图，前景图居中绘制在底图之上。
	 * 
	 * @param background  ：底图
	 * @param foreground  ：前景图
	 * 
	 * @return 返回叠加后的位图
	 */
    public static Bitmap overlayBitmap(Bitmap background, Bitmap foreground) {  
		Bitmap bitmap = null;

		if (background != null) {
			// The result is the background's size, with the foreground centred on it. For example,
			// a 50x50 foreground on a 200x100 background is drawn at (75,25). A larger foreground
			// gets negative offsets and is clipped. A null background gives null.
			bitmap = Bitmap.createBitmap(background.getWidth(),
					background.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(background, 0, 0, null);
			canvas.drawBitmap(foreground,
					(background.getWidth() - foreground.getWidth()) / 2,
					(background.getHeight() - foreground.getHeight()) / 2, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}

		return bitmap;
	}
    
    /**
     * 创建二维码
     * 
     * @param data 	    	: 素材内容
     * @param bitmapWidth	: 二维码宽
     * @param bitmapHeight  : 二维码高
     * 
     * @return 返回二维码位图    
     */
	public static Bitmap createQrCode(String data, int bitmapWidth, int bitmapHeight) {
		// 判断内容是否为空
		if (data == null || "".equals(data)) {
			// Null or empty content yields no bitmap.
			return null;
		}
		// 生成二维矩阵,编码时指定大小
		BitMatrix matrix = null;
		
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        // With this hint the content is encoded as UTF-8, so text other than ASCII keeps its
        // characters.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        
		try {
			// Encoding failures are printed and give no bitmap, as empty content does.
			matrix = new QRCodeWriter().encode(data,
					BarcodeFormat.QR_CODE, bitmapWidth, bitmapHeight, hints);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		
		int width = bitmapWidth;
		int height = bitmapHeight;
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int[] pixels = new int[width * height];
		
		// Row-major: pixel (x,y) goes to y*width+x. Set modules become opaque black and all others
		// opaque white.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				} else {
					pixels[y * width + x] = 0xffffffff;
				}
			}
		}
	
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return bitmap;
	}
	
	/**
	 * 追加数据到打印缓冲区
	 * 
	 * @param addData : 要追加的数据
	 */
	private static void appendData(byte[] addData){
		// Builds a new array that holds the old printData followed by addData, and points
		// printData at it.
		printData = joinBytes( printData,  addData);
	}
	
	/**
	 * 使用root权限执行命令
	 * 
	 * @param RunCmd ：要执行的命令字符串
	 * @return 返回是否命令执行成功   
	 */
	public static boolean runRootCommand(String RunCmd)
	{
		// Delegates to execRootCmd; true only when su exits with code 0.
		return execRootCmd(RunCmd);
	}
	
	/**
	 * 对Android图片进行二值化, 转成位数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	public static byte[] toBitmapData(Bitmap bitmap)
	{
		 // Returns one bit per pixel, with 1 for light pixels and no command header.
		 return convertBmpToBitmapData(bitmap);
	}
	
	/**
	 * 对Android图片进行二值化, 转成指令数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	public static byte[] toRasterCommand(Bitmap bitmap, int density)
	{
		// Returns a GS v 0 command; density is passed on as the command's mode byte.
		return TranBmpToRasterCmdBytes(bitmap, density);
	}
	
	/**
	 * 对Android图片进行二值化, 图片文件转成指令数组
	 * 
	 * @param file_path : 打印的图片路径
	 * 
	 * @return 处理结果，位元组数组 
	 */
	public static byte[] fileToRasterCommand(String file_path, int density)
	{
		// Decodes the file and converts it the same way as the Bitmap overload.
		return TranBmpToRasterCmdBytes(file_path, density);
	}
	
	/**
	 * 合并两个字节数组
	 * 
	 * @param data1 第一个字节数组
	 * @param data2 第二个字节数组
	 * 
	 * @return 返回合并后的字节数组   
	 */
    public static byte[] joinBytes(byte[] data1, byte[] data2)
    {
        // Always returns a new array; data1 may be null, but data2 must not be.
        return mergeBytes(data1, data2);
    }

	/**
	 * 使用root权限执行命令
	 * 
	 * @param cmd ：要执行的命令字符串
	 * @return 返回是否命令执行成功   
	 */
	private static boolean execRootCmd(String cmd) {
	    boolean bRet = false;
		
		// An empty command is logged and rejected before any process is started.
		if ("".equals(cmd)) {
			Log.e(TAG, "RunCmd is null");
			return bRet;
		}

		try {
			// Starts su and writes the command to its standard input.
			Process process = Runtime.getRuntime().exec("/system/bin/su");

		    OutputStream outputStream = process.getOutputStream();

		    outputStream.write(cmd.getBytes());
		    outputStream.flush();

		    // Blocks until su exits. Only exit code 0 counts as success, and IO or interrupt
		    // exceptions are logged and give false.
		    int exitValue = process.waitFor();
		    if (exitValue == 0) {
		         bRet = true;
		    }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    
	    return bRet;
	}
	
	/**
	 * 对Android图片进行二值化, 转成位数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	private static byte[] convertBmpToBitmapData(Bitmap bitmap)
	{
		byte[] data;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int threshold = 128, k = 0;
		
		// Each row packs (width+7)/8 bytes; columns past the width are padded with white.
		data = new byte[((width + 7) / 8) * height];
		int[] dot = new int[8];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < ((width + 7) / 8); x++) {
				for (int i = 0; i < 8; i++) {
					if (((x * 8) + i) < bitmap.getWidth()) {
						int pixel = bitmap.getPixel((x * 8) + i, y);
						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						int a = Color.alpha(pixel);
						// Here 1 means light. An opaque pixel gives 1 only if all three channels
						// are at least 128, so 0xFF808080 gives 1 and 0xFF7F7F7F gives 0. Exact
						// opaque black gives 0, and any pixel that is not fully opaque gives 1.
						if (pixel == 0xFF000000)
							dot[i] = 0;
						else {
							if (a == 0xFF) {
								if ((r >= threshold) && (g >= threshold)
										&& (b >= threshold))
									dot[i] = 1;
								else
									dot[i] = 0;
							} else
								dot[i] = 1;
						}
					} else {
						int pixel = 0xFFFFFFFF;
						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						int a = Color.alpha(pixel);
						if (pixel == 0xFF000000)
							dot[i] = 0;
						else {
							if (a == 0xFF) {
								if ((r >= threshold) && (g >= threshold)
										&& (b >= threshold))
									dot[i] = 1;
								else
									dot[i] = 0;
							} else
								dot[i] = 1;
						}

					}
				}

				// dot[7-i] goes to bit i, so dot[0], the leftmost pixel, lands in the high bit.
				for (int i = 0; i < 8; i++) {
					if ((dot[7 - i] == 1)) {
						data[y * ((width + 7) / 8) + k] |= (int) Math.pow(2, i);
					}
				}

				// k tracks x and wraps at the end of each row, so each byte goes to y*((width+7)/8)+x.
				k++;
				if (k >= ((width + 7) / 8)) {
					k = 0;
				}// 每行结束后索引归零
			}
		}

		return data;

	}

	/**
	 * 对Android图片进行二值化, 转成 ESC * 指令数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	public static byte[] toBitImageCommand(Bitmap bitmap, int mode)
	{
		return convertPrinterBitmap(bitmap, mode);
	}

	/**
	 * 对Android图片进行二值化, 位图文件转成 ESC * 指令数组
	 * 
	 * @param file_path : 打印的位图路径，位图必须是单色BMP
	 * 
	 * @return 处理结果，位元组数组 
	 */
	public static byte[] fileToBitImageCommand(String file_path, int mode)
	{
		return convertPrinterBitmap(file_path, mode);
	}

	/**
	 * 对Android图片进行二值化, 转成指令数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	private static byte[] TranBmpToRasterCmdBytes(Bitmap bitmap, int mode)
	{
		byte[] data;

		// Values from 4 up are reduced to GS v 0's modes 0 to 3: 4 becomes 0, 5 becomes 1 and 6
		// becomes 2.
		if(mode >= 4) mode %= 4; // 超范围取模
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Images wider than 832 dots are scaled down with the aspect kept, so 1664x400 becomes
		// 832x200.
		if(width>832)
		{
			bitmap = Bitmap.createScaledBitmap(bitmap, 832, (bitmap.getHeight()* 832)/bitmap.getWidth(), true);

			width = 832;
			height = bitmap.getHeight();
		}
		
		int widthFix = (width + 31);
		// Rounds the width up to a multiple of 32 dots. For example, 100 becomes 131/8=16, then
		// 16/4*4=16 bytes, which is 128 dots.
		int widthExt = (widthFix / 8 / 4 * 4 * 8);
		int _pos = 0;
		// Eight header bytes plus one bit per padded pixel. For example, 100x50 gives 16*50+8 =
		// 808 bytes.
		int totV = widthExt * height / 8 + 8;
		data = new byte[totV];
		int[] dot = new int[8];
		int threshold = 128;


		// Header layout is GS 'v' '0', then mode, then bytes per row low and high, then the height
		// low and high. For example, a height of 300 is written as 44 and 1.
		data[_pos++] = 0x1D; // GS
		data[_pos++] = 'v';
		data[_pos++] = '0';
		data[_pos++] = (byte) mode;
		data[_pos++] = (byte) ((widthExt / 8) % 256);
		data[_pos++] = (byte) ((widthExt / 8) / 256);
		data[_pos++] = (byte) (height % 256);
		data[_pos++] = (byte) (height / 256);

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < (widthExt / 8); x++)
			{
				for (int i = 0; i < 8; i++)
				{
					if(((x * 8) + i) < bitmap.getWidth())
					{
						int pixel = bitmap.getPixel((x * 8) + i, y);
						int alpha = Color.alpha(pixel);
						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						// Here 1 means dark (printed). That covers exact opaque black and opaque
						// pixels with any channel below 128. Light opaque pixels and any pixel
						// that is not fully opaque give 0.
						if (pixel == 0xFF000000)
							dot[i] = 1;
						else
						{
							if (alpha == 0xFF)
							{
								if ((r >= threshold) && (g >= threshold) && (b >= threshold))
									dot[i] = 0;
								else
									dot[i] = 1;
							}
							else
								dot[i] = 0;
						}
					}
					else
					{
						// Padding columns past the bitmap width are treated as opaque white and so
						// give 0.
						int pixel = 0xFFFFFFFF;
						int alpha = Color.alpha(pixel);
						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						if (pixel == 0xFF000000)
							dot[i] = 1;
						else
						{
							if (alpha == 0xFF)
							{
								if ((r >= threshold) && (g >= threshold) && (b >= threshold))
									dot[i] = 0;
								else
									dot[i] = 1;
							}
							else
								dot[i] = 0;
						}
					}
				}

				// dot[0] is weighted 128, so the leftmost pixel of the group takes the high bit.
				data[_pos++] = (byte) (dot[0] * 128 + dot[1] * 64 + dot[2] * 32 + dot[3] * 16 + dot[4] * 8 + dot[5] * 4 + dot[6] * 2 + dot[7]);
			}
		}
		
		Log.v(TAG, String.format("1D76:%dx%d, %d bytes", widthExt, height, totV));
		
		return data;
	}
	
	/**
	 * 对Android图片进行二值化, 图片文件转成指令数组
	 * 
	 * @param file_path : 打印的图片路径
	 * 
	 * @return 处理结果，位元组数组 
	 */
	private static byte[] TranBmpToRasterCmdBytes(String file_path, int mode)
	{
		 // BitmapFactory decodes the file, and the result goes through the Bitmap overload
		 // unchanged. A missing or undecodable file gives null.
		 Bitmap bitmap = BitmapFactory.decodeFile(file_path);
		 return bitmap == null ? null : TranBmpToRasterCmdBytes(bitmap, mode);
	}
	
	/**
	 * 对Android图片进行二值化, 转成指令数组
	 * 
	 * @param bitmap : 打印的位图
	 * 
	 * @return 处理结果，位元组数组 
	 */
	private static byte[] convertPrinterBitmap(Bitmap bitmap, int esc_mode)
	{
		byte[] bmpdata;
		int mode, dots_row, nL, nH;
		byte LF = 0x0A;

		// Starts from an empty buffer, so the returned data holds only this image's bands.
		printData = null;

		// Maps the caller's mode to the ESC * mode byte and to the bytes per column: 0/4 give 0
		// with 1 byte, 1/5 give 1 with 1 byte, 2/6 give 32 with 3 bytes, and 3/7 give 33 with 3
		// bytes. Modes 4 to 7 also end each band with LF. Any other value acts like 0.
		switch (esc_mode)
		{
		case 0:
		case 4:default:
			mode = 0;
			dots_row = 1;
			break;
		case 1:
		case 5:
			mode = 1;
			dots_row = 1;
			break;
		case 2:
		case 6:
			mode = 32;
			dots_row = 3;
			break;
		case 3:
		case 7:
			mode = 33;
			dots_row = 3;
			break;
		}

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int widthFix = (width + 31);
		int widthExt = (widthFix / 8 / 4 * 4 * 8);
		// Height is rounded up to a multiple of 24 so every band is whole. For example, 50 becomes
		// 72.
		int heightFix = (height + 23) / 24 * 24;
		bmpdata = new byte[widthExt * heightFix / 8];
		byte data = 0;
		
		int threshold = 128;
		int[] dot = new int[8];
		
		byte[] buf_line = new byte[widthExt / 8];

		// Image rows are converted and stored. Rows from height up to heightFix-1 are filled with
		// 0xFF.
		for (int y = 0; y < heightFix; y++) 
		{ // 高度扩展处理
			if (y < height) {
				for (int x = 0; x < widthExt / 8; x++) {
					for (int i = 0; i < 8; i++) {
						if (((x * 8) + i) < bitmap.getWidth()) {
							int pixel = bitmap.getPixel((x * 8) + i, y);
							int alpha = Color.alpha(pixel);
							int r = Color.red(pixel);
							int g = Color.green(pixel);
							int b = Color.blue(pixel);
							// Uses the same threshold as the raster path: 1 for dark, 0 for light
							// or for pixels that are not fully opaque. The byte is inverted below,
							// since bmpdata, as a 1-bit BMP, keeps a set bit for white.
							if (pixel == 0xFF000000)
								dot[i] = 1;
							else {
								if (alpha == 0xFF) {
									if ((r >= threshold) && (g >= threshold)
											&& (b >= threshold))
										dot[i] = 0;
									else
										dot[i] = 1;
								} else
									dot[i] = 0;
							}
						} else {
							int pixel = 0xFFFFFFFF;
							int alpha = Color.alpha(pixel);
							int r = Color.red(pixel);
							int g = Color.green(pixel);
							int b = Color.blue(pixel);
							if (pixel == 0xFF000000)
								dot[i] = 1;
							else {
								if (alpha == 0xFF) {
									if ((r >= threshold) && (g >= threshold)
											&& (b >= threshold))
										dot[i] = 0;
									else
										dot[i] = 1;
								} else
									dot[i] = 0;
							}
						}
						
					}


					buf_line[x] = (byte) ~(dot[0] * 128 + dot[1] * 64 + dot[2] * 32 + dot[3] * 16 + dot[4] * 8
							+ dot[5] * 4 + dot[6] * 2 + dot[7]);

				}

				// Bytes past the image width are forced to 0xFF. With width 96 and widthExt 128,
				// bytes 12 to 15 are filled. With width 100, bytes 13 to 15 are filled and byte 12
				// goes through padRowBits with start index 4.
				if(0 == (bitmap.getWidth() % 8))  // 宽度为整字节
				{
					for(int x=0; x<widthExt/8-bitmap.getWidth()/8; x++)
					{
						buf_line[bitmap.getWidth()/8 + x] = (byte) 0xFF;
					}
				}
				else
				{
					for(int x=0; x<widthExt/8-bitmap.getWidth()/8-1; x++)
					{
						buf_line[bitmap.getWidth()/8+1 + x] = (byte) 0xFF;
					}
		                    // 计算最后一个字节
	             buf_line[bitmap.getWidth()/8] = padRowBits(buf_line[bitmap.getWidth()/8], bitmap.getWidth() % 8);
				}
				
				for(int x=0; x<(widthExt/8); x++)
				{
					// The bitmap is already top-down, so image row y goes to index y.
					bmpdata[y * (widthExt/8) + x] = buf_line[x];
				}
				
			} else { // 扩展出的行填充 0xFF
					for (int x = 0; x < widthExt / 8; x++) {
						// Extension rows keep their own index, after the image area.
						bmpdata[(widthExt/8) * y + x] = (byte) 0xFF;
					}
			}

		}
		
		// 生成 ESC * 指令
		
                nH = widthExt / 256;
		// Byte 3 receives widthExt%256 and byte 4 receives widthExt/256, so 384 is sent as 128
		// then 1.
		nL = widthExt % 256;
		// One band is widthExt*dots_row data bytes plus the 5 header bytes, with one more for LF
		// in modes 4 to 7. For example, 384 dots in 24-dot mode gives 1157, or 1158 with LF.
		int vtot = (nH * 256 + nL) * dots_row + 5;
		if (esc_mode >= 4 && esc_mode <= 7)
			vtot += 1;

		byte[] buf = new byte[vtot];
		buf[0] = 0x1B; // ESC
		buf[1] = '*';
		buf[2] = (byte) mode;
		buf[3] = (byte) nL;
		buf[4] = (byte) nH;

		// Prefills the whole band, which also covers the LF slot until it is overwritten.
		for (int i = 0; i < vtot - 5; i++)
			buf[i + 5] = (byte) 0xFF;
			
			
		// data1 holds the 8*dots_row row bytes of one byte column, and data2 holds their bits for
		// one dot column, inverted.
		int[] data2 = new int[dots_row * 8];
		byte[] data1 = new byte[dots_row * 8];
		byte[] dot2 = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

		// Number of bands is heightFix/(8*dots_row). For example, heightFix 72 gives 3 bands with
		// 3 bytes per column, or 9 bands with 1.
		for (int i = 0; i < heightFix / 8 / dots_row; i++) {
			int c = 0;
			for (int j = 0; j < (widthExt/8); j++) {  // 垂直方向 8 点合成一组压缩
				for (int m = 0; m < 8 * dots_row; m++) // m 处无需判断边界
				{
					// Reads the row at i*8*dots_row+m, byte column j. heightFix being a multiple
					// of 24 keeps this inside bmpdata.
					data1[m] = bmpdata[((i * 8 * dots_row + m) * (widthExt / 8))
							+ j];   // 8*dots_row 个字节合成结果返回保存到data1
				}

				// 获取列 8(24)点 的一个字节
				for (int k = 0; k < 8; k++) { // 一个字节的 8 点，最左点在最上面
					// For dot column k, read left to right, byte n of the column takes rows n*8 to
					// n*8+7 with the top row high. A clear bit in bmpdata becomes 1 in the output.
					for (int n = 0; n < dots_row; n++) {
						data2[0 + n * 8] = (((data1[0 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[1 + n * 8] = (((data1[1 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[2 + n * 8] = (((data1[2 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[3 + n * 8] = (((data1[3 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[4 + n * 8] = (((data1[4 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[5 + n * 8] = (((data1[5 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[6 + n * 8] = (((data1[6 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[7 + n * 8] = (((data1[7 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
					}

					for (int n = 0; n < dots_row; n++) // 计算 8 点组成的字节值
					{
						// Each term is cast to a byte first, so 1*128 gives -128. The final cast
						// wraps the sum, so all ones gives -1, which is 0xFF.
						data = (byte) ((byte) (data2[0 + n * 8] * 128)
								+ (byte) (data2[1 + n * 8] * 64)
								+ (byte) (data2[2 + n * 8] * 32)
								+ (byte) (data2[3 + n * 8] * 16)
								+ (byte) (data2[4 + n * 8] * 8)
								+ (byte) (data2[5 + n * 8] * 4)
								+ (byte) (data2[6 + n * 8] * 2) + (byte) data2[7 + n * 8]);
						// c advances once per output byte and ends each band at widthExt*dots_row,
						// just before any LF slot.
						buf[c++ + 5] = data; // 保存到结果数组
					}
				}

			}
			
			// Modes 4 to 7 put LF in the last byte so the printer feeds after each band.
			if (esc_mode >= 4 && esc_mode <= 7)
				buf[vtot - 1] = LF; // 换行
				
			// buf is reused for every band. mergeBytes copies it, so later bands do not change the
			// bytes already appended.
			appendData(buf);  // 加入缓冲区中
		}
		
		// Logs the padded size and the total command length.
		Log.v(TAG, String.format("1B2A:%dx%d,%d bytes", widthExt, heightFix, printData.length));

		return printData;
	}
    
	/**
	 * 对Android图片进行二值化, 位图文件转成指令数组
	 * 
	 * @param file_path : 打印的位图路径，位图必须是单色BMP
	 * 
	 * @return 处理结果，位元组数组  
	 */
	private static byte[] convertPrinterBitmap(String file_path, int esc_mode)
	{
		// Clears the shared buffer before any early return, so a failed call leaves it null.
		printData = null;
		
		File file=new File(file_path);
	    FileInputStream fis = null;
	    
	    try {
            // A missing file is printed and yields null.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            return null;
        }
	    
		int height = 0;
		int width = 0;
		
		// bmpHeader takes the 54-byte file and info headers, colorTable the two colours after them.
		byte[] bmpHeader = new byte[54];
		byte[] colorTable = new byte[8];
		
		int mode, dots_row, nL, nH;
		byte LF = 0x0A;

		switch (esc_mode)
		{
		case 0:
		case 4:default:
			mode = 0;
			dots_row = 1;
			break;
		case 1:
		case 5:
			mode = 1;
			dots_row = 1;
			break;
		case 2:
		case 6:
			mode = 32;
			dots_row = 3;
			break;
		case 3:
		case 7:
			mode = 33;
			dots_row = 3;
			break;
		}
		
		int widthFix = 0, widthExt = 0, heightFix = 0;
        byte[] bmpdata = null;
        byte data = 0;
		int x = 0;
		
	    try
	    {
	    	// Byte 28 is read as the bit depth. Only a value of 1 goes on; anything else closes
	    	// the stream and returns null.
	    	fis.read(bmpHeader, 0, 54);
	    	
	    	// 仅支持 1 位色深
	    	if (bmpHeader[28] == 1)
	    	{
	        // Each header byte is made unsigned by adding 256 when negative, and the width is
	        // assembled little-endian from bytes 18 to 21. For example, 0x80, 0x01, 0, 0 gives
	        // 384.
	        int i = bmpHeader[18];
	        if (i < 0)
	        	i = bmpHeader[18] + 256;
	        
	        
	        int j = bmpHeader[19];
	    	if (j < 0)
	    		j = bmpHeader[19] + 256;
	    	
	    	int z = bmpHeader[20];
	        if (z < 0)
	        	z = bmpHeader[20] + 256;
	        
	    	int h = bmpHeader[21];
	        if (h < 0)
	        	h = bmpHeader[21] + 256;
	        
	        width = (h << 24) + (z << 16) + (j << 8)
	                + i;
	        
	        // Height is assembled the same way from bytes 22 to 25.
	        int q = bmpHeader[22];
	    	if (q < 0)
	    		q = bmpHeader[22] + 256;
	    	
	    	int b = bmpHeader[23];
	        if (b < 0)
	        	b = bmpHeader[23] + 256;
	        
	        int y = bmpHeader[24];
	    	if (y < 0)
	    		y = bmpHeader[24] + 256;
	    	
	    	int v = bmpHeader[25];
	        if (v < 0)
	        	v = bmpHeader[25] + 256;
	        
	        height = (v << 24) + (y << 16) + (b << 8)
	                + q;
	    }
	    	else
			{
			fis.close();
			Log.e(TAG, "the file format is wrong!");
			 return null;
		}

			// rowBytes is the row size rounded to 4 bytes, so width 100 gives 16. The file is
			// rejected when a size is not positive, when the bit buffer would pass
			// Integer.MAX_VALUE, or when the rows would not fit in the file after the pixel data
			// offset, bytes 10 to 13, which is 62 with the usual 40-byte info header.
			long dataOffset = (bmpHeader[10] & 0xFFL) | (bmpHeader[11] & 0xFFL) << 8
					| (bmpHeader[12] & 0xFFL) << 16 | (bmpHeader[13] & 0xFFL) << 24;
			long rowBytes = ((long) width + 31) / 32 * 4;
			long heightFixLong = ((long) height + 23) / 24 * 24;
			if (width <= 0 || height <= 0
					|| rowBytes * 8 * heightFixLong > Integer.MAX_VALUE
					|| rowBytes * height > file.length() - dataOffset)
			{
				fis.close();
				Log.e(TAG, "the file format is wrong!");
				return null;
			}

			widthFix = (width + 31);
	    widthExt = (widthFix / 8 / 4 * 4 * 8);     // 宽度向上取整为 32 的倍数
	    heightFix = (height + 23) / 24 * 24;
	    bmpdata = new byte[widthExt*heightFix / 8];

		    // Reading these 8 bytes places the stream at offset 62; the skip then moves it to the
		    // pixel data offset used in the length check.
		    fis.read(colorTable, 0, 8);
		    fis.skip(dataOffset - 62);

		    byte[] buf_line = new byte[widthExt / 8];

		    for (int y = 0; y < heightFix; y++)    //高度扩展处理
		    {
	        if (y < height)   // 位图数据行
	        {
	        	// Each read takes widthExt/8 bytes, the same as rowBytes, so exactly one padded
	        	// file row is consumed per image row.
	        	fis.read(buf_line, 0, widthExt / 8);
	        	
		            // Padding past the width works as in the Bitmap overload: whole bytes are set
		            // to 0xFF and a partial last byte goes through padRowBits.
		            if (0 == (width % 8))  // 宽度为整字节
	            {
	                for (x = 0; x < widthExt / 8 - width / 8; x++)
	                {
	                	buf_line[width / 8 + x] = (byte) 0xFF;
	                }
	            }
	            else
	            {
	                for (x = 0; x < widthExt / 8 - width / 8 - 1; x++)
	                {
	                	buf_line[width / 8 + 1 + x] = (byte) 0xFF;
	                }
	        		             // 计算最后一个字节
	        	buf_line[width / 8] = padRowBits(buf_line[width / 8], width % 8);
	            }

		        // 垂直翻转
		        for (x = 0; x < widthExt / 8; x++)
		        {
		        	// The first row read goes to index height-1, so the rows the file stores first
		        	// end up at the bottom of bmpdata.
		        	bmpdata[(height - y - 1) * (widthExt / 8) + x] = buf_line[x];
		        }
		    }
	        else  // 扩展出的行填充 0xFF
	        {
					  for (x = 0; x < widthExt / 8; x++)
					  {
						  bmpdata[(widthExt / 8) * y + x] = (byte) 0xFF;
					  }
		        }
		    }

		    // The stream is closed on this path, the format-error paths and after an IOException.
		    fis.close();
		}
	    catch (IOException e)
	    {
	        // Read failures are logged and yield null.
	        e.printStackTrace();
	        Log.e(TAG, "Get file data exception!");
	        try {
	            fis.close();
	        } catch (IOException e1) {
	            e1.printStackTrace();
	        }
	        return null;
	    }

		// 生成 ESC * 指令
		
	    nH = (widthExt / 256);
		nL = widthExt % 256;
		// Band size works as in the Bitmap overload: widthExt*dots_row+5, plus 1 for LF in modes 4
		// to 7.
		int vtot = (nH * 256 + nL) * dots_row + 5;
		if (esc_mode >= 4 && esc_mode <= 7)
			vtot += 1;

		byte[] buf = new byte[vtot];
		buf[0] = 0x1B; // ESC
		buf[1] = '*';
		buf[2] = (byte) mode;
		buf[3] = (byte) nL;
		buf[4] = (byte) nH;

		for (int i = 0; i < vtot - 5; i++)
			buf[i + 5] = (byte) 0xFF;
		
		int[] data2 = new int[dots_row * 8];
		byte[] data1 = new byte[dots_row * 8];
		byte[] dot2 = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

		// Bands are built and appended exactly as in the Bitmap overload.
		for (int i = 0; i < heightFix / 8 / dots_row; i++) {
			int c = 0;
			for (int j = 0; j < (widthExt/8); j++) {  // 垂直方向 8 点合成一组压缩
				for (int m = 0; m < 8 * dots_row; m++) // m 处无需判断边界
				{
					data1[m] = bmpdata[((i * 8 * dots_row + m) * (widthExt / 8))
							+ j];   // 8*dots_row 个字节合成结果返回保存到data1
				}

				// 获取列 8(24)点 的一个字节
				for (int k = 0; k < 8; k++) { // 一个字节的 8 点，最左点在最上面
					for (int n = 0; n < dots_row; n++) {
						data2[0 + n * 8] = (((data1[0 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[1 + n * 8] = (((data1[1 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[2 + n * 8] = (((data1[2 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[3 + n * 8] = (((data1[3 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[4 + n * 8] = (((data1[4 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[5 + n * 8] = (((data1[5 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[6 + n * 8] = (((data1[6 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
						data2[7 + n * 8] = (((data1[7 + n * 8] & dot2[k]) == 0) ? 1
								: 0);
					}

					for (int n = 0; n < dots_row; n++) // 计算 8 点组成的字节值
					{
						data = (byte) ((byte) (data2[0 + n * 8] * 128)
								+ (byte) (data2[1 + n * 8] * 64)
								+ (byte) (data2[2 + n * 8] * 32)
								+ (byte) (data2[3 + n * 8] * 16)
								+ (byte) (data2[4 + n * 8] * 8)
								+ (byte) (data2[5 + n * 8] * 4)
								+ (byte) (data2[6 + n * 8] * 2) + (byte) data2[7 + n * 8]);
						buf[c++ + 5] = data; // 保存到结果数组
					}
				}

			}
			
			if (esc_mode >= 4 && esc_mode <= 7)
				buf[vtot - 1] = LF; // 换行
				
			appendData(buf);  // 加入缓冲区中
		}

		Log.v(TAG, String.format("1B2A:%dx%d,%d bytes", widthExt, heightFix, printData.length));
		
		return printData;
	}
    
	/**
	 * 合并两个字节数组
	 * 
	 * @param data1 第一个字节数组
	 * @param data2 第二个字节数组
	 * 
     * @return resultdata 返回合并后的字节数组
	 */
    private static byte[] mergeBytes(byte[] data1, byte[] data2)
    {
        byte[] resultdata;

        // A null data1 gives a plain copy of data2. Otherwise the result is data1 followed by
        // data2, and it is always a new array.
        if(data1!=null)
        {
            int datalen=data1.length+data2.length;

            resultdata=new byte[datalen];
            System.arraycopy(data1, 0, resultdata, 0, data1.length);
            System.arraycopy(data2, 0, resultdata, data1.length, data2.length);
        }
        else
        {
            resultdata=new byte[data2.length];
            System.arraycopy(data2, 0, resultdata, 0, data2.length);
        }

        return resultdata;
    }
}
