package testing;

import h.d.a.transport.PrinterTransport;
import java.util.Arrays;
import standin.PrinterStandIn;

/**
 * A link straight to the printer stand-in, in memory; it can damage the next frames on the way
 * there or back, as a noisy line would.
 */
public class StandInTransport extends PrinterTransport {
  private final PrinterStandIn printer;
  private byte[] answers = new byte[0];
  public int damageWrites;
  public int damageReads;
  /** The last frame or bytes the host wrote. */
  public byte[] lastWritten;

  public StandInTransport(PrinterStandIn printer) {
    this.printer = printer;
  }

  @Override
  public boolean connect() {
    return true;
  }

  @Override
  public boolean close() {
    return true;
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public synchronized int read(byte[] dstBuf, boolean isOnceReadAllByte) {
    // Answers are delivered up to the buffer's size. The rest stays queued for the next read, and
    // an empty queue gives 0.
    int count = Math.min(dstBuf.length, answers.length);
    System.arraycopy(answers, 0, dstBuf, 0, count);
    answers = Arrays.copyOfRange(answers, count, answers.length);
    if (count > 0 && damageReads > 0) {
      damageReads--;
      // Only the last delivered byte is changed, once per damaged read.
      dstBuf[count - 1] ^= 0x55;
    }
    return count;
  }

  @Override
  public synchronized int write(byte[] srcBuf) {
    byte[] sent = srcBuf.clone();
    // lastWritten keeps the bytes as the host sent them, before any damage.
    lastWritten = srcBuf.clone();
    if (damageWrites > 0) {
      damageWrites--;
      // Flipping the last byte spoils the frame's trailing checksum while keeping its length.
      sent[sent.length - 1] ^= 0x55;
    }
    byte[] answer = printer.receive(sent, sent.length);
    // Answers are appended, so several writes before a read come back in order.
    byte[] joined = Arrays.copyOf(answers, answers.length + answer.length);
    System.arraycopy(answer, 0, joined, answers.length, answer.length);
    answers = joined;
    // The full length is reported even for a damaged frame, as a line would.
    return srcBuf.length;
  }
}
