/*
 * Returns a two-element list: a fresh ten-byte all-zero block first, then the given image array as
 * passed, null included, since ArrayList accepts null.
 */
package app.print.core;

import java.util.ArrayList;

public class PrintChunks {

	public static ArrayList<byte[]> wrapWithPadding(byte[] image) {
		ArrayList<byte[]> tempData = new ArrayList<>();

		byte[] CLEAR_PRINTER_PADDING = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
		tempData.add(CLEAR_PRINTER_PADDING);

		try {
			tempData.add(image);
		} catch (Exception e) {
			tempData.add(null);
		}

		return tempData;
	}
}
