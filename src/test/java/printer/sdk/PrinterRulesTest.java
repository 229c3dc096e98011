/*
 * Tests the printer protocol below the client. Frames are built and parsed with a CRC32 trailer
 * stored low byte first, and status bytes map to flags. A data transfer resends a frame the line
 * damaged, stops on a printer fault in an acknowledgement, and keeps its sequence counter past
 * resent control frames and other printers. A type answer with a bad checksum is refused. Bitmaps
 * become bands of column bytes for thermal and 9-dot printers.
 */
package printer.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import h.d.a.image.PrinterCommand;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import printer.sdk.util.BitmapCompressor;
import standin.PrinterStandIn;
import testing.StandInTransport;

@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {

  /** 1A 18 seq len code status payload crc, as the printer answers. */
  private static byte[] answer(int seq, int code, int status, byte... payload) {
    // The 11 fixed bytes are the 7 before the payload plus 4 CRC bytes. Byte 4 stays zero, and the
    // length byte is payload + 6. For example, one payload byte gives a 12-byte frame with length
    // 7.
    byte[] frame = new byte[payload.length + 11];
    frame[0] = 0x1A;
    frame[1] = 0x18;
    frame[2] = (byte) seq;
    frame[3] = (byte) (payload.length + 6);
    frame[5] = (byte) code;
    frame[6] = (byte) status;
    System.arraycopy(payload, 0, frame, 7, payload.length);
    CRC32 crc = new CRC32();
    // The CRC covers everything before the trailer and is written low byte first.
    crc.update(frame, 0, frame.length - 4);
    for (int i = 0; i < 4; i++) {
      frame[frame.length - 4 + i] = (byte) (crc.getValue() >> (8 * i));
    }
    return frame;
  }

  @Test
  public void framesAreBuiltAndParsedWithTheirChecksum() {
    // Sequence 300 goes out as its low byte, 300 - 256 = 44. A 3-byte payload gives length 7 and a
    // 12-byte frame: 8 header and payload bytes plus 4 CRC.
    byte[] frame = PacketUtil.buildFrame(new byte[] {1, 2, 3}, 300);
    assertArrayEquals(new byte[] {0x1A, 0x17, 44, 7, 0, 1, 2, 3}, Arrays.copyOf(frame, 8));
    CRC32 crc = new CRC32();
    crc.update(frame, 0, 8);
    // Rebuilds the little-endian trailer and compares it with the CRC of the first 8 bytes.
    assertEquals(crc.getValue(), (frame[8] & 0xFFL) | (frame[9] & 0xFFL) << 8
        | (frame[10] & 0xFFL) << 16 | (frame[11] & 0xFFL) << 24);

    // Status 0x49 has bits 0, 3 and 6 set. Of the six flags, exactly online, paper out and
    // overheat must come out true. Code 0 gives kind 0x11 and frame size 32.
    Packet packet = PacketUtil.parseFrame(answer(9, 0, 0x49, (byte) 7), 9);
    assertEquals(0x11, packet.kind);
    assertEquals(32, packet.frameSize);
    assertArrayEquals(new byte[] {7}, packet.payload);
    assertTrue(packet.online && packet.paperOut && packet.overheat);
    assertFalse(packet.drawerOpen || packet.coverOpen || packet.cutterError);
    // A sequence of 0xFF still parses against an expected 9, and code 3 gives kind 0x14. Code 2
    // gives frame size 25.
    assertEquals(0x14, PacketUtil.parseFrame(answer(0xFF, 3, 1), 9).kind);
    assertEquals(25, PacketUtil.parseFrame(answer(9, 2, 1), 9).frameSize);

    // A sequence other than the expected one, 8 against 9, gives null.
    assertNull(PacketUtil.parseFrame(answer(8, 0, 1), 9));
    byte[] damaged = answer(9, 0, 1);
    // Changing the status byte after the CRC was computed breaks the checksum, so parsing gives
    // null.
    damaged[6] = 3;
    assertNull(PacketUtil.parseFrame(damaged, 9));
  }

  @Test
  public void statusBitsAreRead() {
    // 0xC5 sets bits 0, 2, 6 and 7, and 0x0A sets bits 1 and 3. Together the two cases pin which
    // flags each group of bits maps to.
    PacketStatus status = PacketUtil.parseStatus((byte) 0xC5);
    assertTrue(status.coverOpen && status.cutterError && status.printError && status.overheat);
    assertFalse(status.paperOut || status.printing);
    status = PacketUtil.parseStatus((byte) 0x0A);
    assertTrue(status.paperOut && status.printing);
    assertFalse(status.coverOpen || status.cutterError || status.printError || status.overheat);
  }

  /**
   * A USB-typed command with no context gets the in-memory transport, so openAndSwitch(true) talks
   * to the PrinterStandIn behind that transport.
   */
  private static PrinterCommand twoWay(PrinterStandIn printer, StandInTransport transport) {
    PrinterCommand command = new PrinterCommand(TransportType.TRANS_USB, null);
    command.setTransport(transport);
    assertTrue(command.openAndSwitch(true));
    return command;
  }

  @Test
  public void aFrameTheLineDamagedIsSentAgain() {
    PrinterStandIn printer = new PrinterStandIn(0);
    StandInTransport transport = new StandInTransport(printer);
    PrinterCommand command = twoWay(printer, transport);
    byte[] data = new byte[700];
    Arrays.fill(data, (byte) 'd');

    // Only the next write has its last byte flipped. 700 bytes in 512-byte blocks take two data
    // frames, and the printer still holds the data exactly once, so the damaged frame was sent
    // again.
    transport.damageWrites = 1;
    assertEquals(700, command.sendData(data, 512, 0));
    assertArrayEquals(data, printer.printed());
  }

  @Test
  public void aPrinterFaultInTheAcknowledgementStopsTheData() {
    PrinterStandIn printer = new PrinterStandIn(0);
    PrinterCommand command = twoWay(printer, new StandInTransport(printer));
    assertTrue(command.preSendData());
    printer.paperOut = true;

    // Paper out, set after preparation, comes back in the acknowledgement. sendData then reports 0
    // bytes and leaves 24580, which is 0x6004, the code paperOutStopsThePreparation expects.
    assertEquals(0, command.sendData(new byte[612], 512, 0));
    assertEquals(24580, PrinterSettings.getErrorCode());
    // the resumed send stops on the same fault at its last block: no success either
    assertFalse(command.startPrint());
  }

  @Test
  public void theDataSequenceGoesOnPastResentControlFramesAndOtherPrinters() {
    PrinterStandIn printer = new PrinterStandIn(0);
    StandInTransport transport = new StandInTransport(printer);
    PrinterCommand command = twoWay(printer, transport);
    assertTrue(command.preSendData());
    assertEquals(1, command.sendData(new byte[] {1}, 512, 0));
    // Byte 2 of a written frame is its sequence number, as in buildFrame above.
    int sequence = transport.lastWritten[2];

    // Resent control frames and a second command on another printer must neither advance nor reset
    // this command's data sequence.
    transport.damageWrites = 1;
    assertArrayEquals(new byte[] {0}, command.readStatus());
    transport.damageWrites = 1;
    assertTrue(command.clearCache());
    PrinterStandIn other = new PrinterStandIn(0);
    assertTrue(twoWay(other, new StandInTransport(other)).preSendData());

    assertEquals(1, command.sendData(new byte[] {2}, 512, 0));
    // The next data frame carries exactly the following sequence number.
    assertEquals(sequence + 1, transport.lastWritten[2]);
  }

  @Test
  public void aTypeAnswerWithAWrongChecksumIsRefused() {
    // The first query returns the type the printer was built with, 1.
    PrinterStandIn printer = new PrinterStandIn(1);
    StandInTransport transport = new StandInTransport(printer);
    PrinterCommand command = new PrinterCommand(TransportType.TRANS_USB, null);
    command.setTransport(transport);
    assertEquals(1, command.queryTypeDirect());

    // The last byte of the next read is flipped, so the same query fails with -1 and error 1282.
    transport.damageReads = 1;
    assertEquals(-1, command.queryTypeDirect());
    assertEquals(1282, PrinterSettings.getErrorCode());
  }

  @Test
  public void bitmapsBecomeBandsOfColumns() throws Exception {
    // 25 rows are one more than a 24-dot band and one more than three 8-dot bands, so row 24 lands
    // alone in a last band.
    Bitmap bitmap = Bitmap.createBitmap(3, 25, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    bitmap.setPixel(0, 0, Color.BLACK);
    bitmap.setPixel(1, 24, Color.rgb(100, 100, 100));
    // Color.TRANSPARENT has black channels with zero alpha and must stay blank, while gray 100
    // counts as dark.
    bitmap.setPixel(2, 24, Color.TRANSPARENT);
    byte[] feed = {0x1B, 0x4A, 0x18};

    ByteArrayOutputStream primary = new ByteArrayOutputStream();
    assertEquals(1, new BitmapCompressor(bitmap).compressPrimary(primary));
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // Thermal output starts with 1B 2A, mode 39, and width 3 as low and high bytes. Then come
    // three bytes per column, and the black pixel at (0,0) is the top bit of column 0's first
    // byte. The feed follows every band.
    expected.write(new byte[] {0x1B, 0x2A, 39, 3, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0});
    expected.write(feed);
    // The second band holds only row 24. The gray pixel in column 1 is the top bit of byte 3 of
    // the column data, after column 0's three bytes.
    expected.write(new byte[] {0x1B, 0x2A, 39, 3, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0});
    expected.write(feed);
    assertArrayEquals(expected.toByteArray(), primary.toByteArray());
    // For a thermal printer, encodeBitmap gives the same bytes as compressPrimary.
    assertArrayEquals(primary.toByteArray(), PrinterClient.encodeBitmap(PrinterStyle.PT_THERMAL, bitmap));

    expected.reset();
    // 9-dot output uses mode 1 with one byte per column for each 8-row band.
    expected.write(new byte[] {0x1B, 0x2A, 1, 3, 0, (byte) 0x80, 0, 0});
    // Rows 8 to 23 hold no dark pixel, so those two bands send only the feed, with no image
    // command.
    expected.write(feed);
    expected.write(feed);
    expected.write(feed);
    // Row 24 forms the fourth band, and column 1 gets the top bit.
    expected.write(new byte[] {0x1B, 0x2A, 1, 3, 0, 0, (byte) 0x80, 0});
    expected.write(feed);
    assertArrayEquals(expected.toByteArray(), PrinterClient.encodeBitmap(PrinterStyle.PT_DOT9, bitmap));

    // An ink printer gets null instead of an encoding, and a null bitmap writes nothing and
    // returns 0.
    assertNull(PrinterClient.encodeBitmap(PrinterStyle.PT_INK, bitmap));
    assertEquals(0, new BitmapCompressor(null).compressPrimary(new ByteArrayOutputStream()));
  }
}
