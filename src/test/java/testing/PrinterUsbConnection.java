package testing;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import standin.PrinterStandIn;

/**
 * The USB connection to the printer stand-in: bulk OUT reaches it, bulk IN gives its answers,
 * the class request reads its status byte. Robolectric's own shadow ignores the direction.
 */
@Implements(UsbDeviceConnection.class)
public class PrinterUsbConnection extends ShadowUsbDeviceConnection {
  private static PrinterStandIn printer;
  private static byte[] answers = new byte[0];

  public static synchronized void attach(PrinterStandIn standIn) {
    printer = standIn;
    answers = new byte[0];
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    synchronized (PrinterUsbConnection.class) {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        int count = Math.min(length, answers.length);
        System.arraycopy(answers, 0, buffer, 0, count);
        answers = Arrays.copyOfRange(answers, count, answers.length);
        return count;
      }
      byte[] answer = printer.receive(buffer, length);
      byte[] joined = Arrays.copyOf(answers, answers.length + answer.length);
      System.arraycopy(answer, 0, joined, answers.length, answer.length);
      answers = joined;
      return length;
    }
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
      int length, int timeout) {
    buffer[0] = (byte) printer.status();
    return 1;
  }
}
