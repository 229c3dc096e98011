/*
 * Builds a fixed byte page with a title line and a boxed grid of repeated text, wrapped in opening
 * and closing commands from PrintCommands; print sends this page whatever bytes it was given.
 */
package app.print.jolimark;

import printer.sdk.util.ArrayUtils;

public class TestPage {

	public static byte[] buildTestPage() {

		String title = "标题";

		String box1 = "┌───┬───┬───┬───┐";
		String box2 = "│";
		String box3 = "├───┼───┼───┼───┤";
		String box4 = "└───┴───┴───┴───┘";

		String value = "中华人民共和国";

		byte[] buffer = null;
		// Opens with INITIALIZE then FLAG_ON; the end undoes this with CHINESE_MODE_OFF, FLAG_OFF
		// and INITIALIZE again.
		buffer = ArrayUtils.concat(buffer, PrintCommands.INITIALIZE);
		buffer = ArrayUtils.concat(buffer, PrintCommands.FLAG_ON);

		buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);
		// Chinese mode is switched on before the title and stays on through the whole grid.
		buffer = ArrayUtils.concat(buffer, PrintCommands.CHINESE_MODE_ON);
		buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(title));

		buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);
		buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(box1));
		buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);

		byte[] space = new byte[]{0x20}; // 空格
		// Each pass writes one row of four cells, each a "│", a space, value and a space, then a
		// closing "│". Passes 0 and 1 add a box3 separator; pass 2 breaks first, giving 3 rows and
		// 2 separators before box4.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(box2));
				buffer = ArrayUtils.concat(buffer, space);
				buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(value));
				buffer = ArrayUtils.concat(buffer, space);
			}

			buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(box2));
			buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);
			if (i == 2)
				break;
			buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(box3));
			buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);
		}

		buffer = ArrayUtils.concat(buffer, ArrayUtils.toBytes(box4));
		buffer = ArrayUtils.concat(buffer, PrintCommands.LINE_FEED);
		buffer = ArrayUtils.concat(buffer, PrintCommands.CHINESE_MODE_OFF);
		buffer = ArrayUtils.concat(buffer, PrintCommands.FLAG_OFF);
		buffer = ArrayUtils.concat(buffer, PrintCommands.INITIALIZE);

		return buffer;
	}
}
