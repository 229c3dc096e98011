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
  /**
   * These are static, so one attach serves every connection in the test process; attach again to
   * switch printers.
   */
  private static PrinterStandIn printer;
  private static StandInTransport link;

  public static synchronized void attach(PrinterStandIn standIn) {
    printer = standIn;
    link = new StandInTransport(standIn);
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
      return link.read(buffer, true);
    }
    // Only the first length bytes are sent, since the buffer may be longer.
    return link.write(Arrays.copyOf(buffer, length));
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
      int length, int timeout) {
    // Every control request is answered with the one status byte, whatever its type, so attach
    // must have run first.
    buffer[0] = (byte) printer.status();
    return 1;
  }
}
