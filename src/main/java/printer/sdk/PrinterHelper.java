/*
 * Drives a USB printer through one PrinterCommand driver and a UsbTransport that the constructor
 * sets up. openConnection hands that transport to the driver, opens it and reads the printer type
 * into style. Most other methods forward to the driver, returning false, null or -1 when it is
 * absent.
 */
package printer.sdk;

import android.content.Context;
import h.d.a.image.PrinterCommand;
import h.d.a.transport.UsbTransport;
import printer.sdk.util.AppLog;
import printer.sdk.util.BitmapCompressor;

public class PrinterHelper {
    private PrinterStyle style = PrinterStyle.PT_THERMAL;
    /**
     * Created without a transport; openConnection is where the USB transport gets attached.
     */
    private PrinterCommand driver = new PrinterCommand(TransportType.TRANS_USB, null);
    private UsbTransport transport = new UsbTransport();

    /**
     * Only configures the transport; nothing is opened until openConnection.
     */
    public PrinterHelper(Context context) {
        this.transport.setContext(context);
        this.transport.setVendorId(7072);
        this.transport.setInterfaceIndex(0);
    }

    public boolean clearCache() {
        if (driver != null)
            return driver.clearCache();
        return false;
    }

    public boolean close() {
        return (driver != null) && driver.closeTransport();
    }

    public boolean startPrint() {
        if (driver != null)
            return driver.startPrint();
        return false;
    }

    public boolean waitUntilPrinted() {
        return (driver != null) && driver.waitUntilPrinted();
    }

    public int getErrorCode() {
        return PrinterSettings.getErrorCode();
    }

    public PrinterStyle getStyle() {
        return style;
    }

    /**
     * Returns the driver's raw status bytes, or null when no driver is held.
     */
    public byte[] queryStatus(int timeout) {
        byte[] buffer = null;
        if (driver != null)
            buffer = driver.queryUsbStatus(timeout);
        return buffer;
    }

    public boolean isConnected() {
        return driver.isConnected();
    }

    /**
     * Returns true only if the transport opens and the printer reports a known type. Code 4 maps
     * to PT_INK; code 5 is rejected here, unlike PrinterClient.
     */
    public boolean openConnection(int permissionWaitTime, boolean twoWay) {
        // The wait count goes on the transport before it is attached and opened.
        transport.setPermissionWaitCount(permissionWaitTime);
        driver.setTransport(transport);
        boolean canOpen = driver.openAndSwitch(twoWay);
        if (canOpen) {
            int type = twoWay ? driver.queryType() : driver.queryTypeDirect();
            if ((type >= 0 && type <= 2) || type == 4) {//根据打印机返回信息获取类型信息
                if (type == 4) {
                    style = PrinterStyle.PT_INK;
                } else {
                    // Codes 0 to 2 select a style by enum ordinal: 0 PT_DOT24, 1 PT_DOT9, 2
                    // PT_THERMAL.
                    style = PrinterStyle.values()[type];
                }
                BitmapCompressor.typeQueried = true;
                AppLog.info("-----Remote--open", "获取类型成功");
            } else {
                // An unknown type counts as a failed open, so the just-opened transport is closed.
                canOpen = false;
                driver.closeTransport();
                AppLog.info("----Remote--open", "获取类型失败");
                PrinterSettings.logMessage("获取打印机类型失败");
            }
        }
        return canOpen;
    }

    public int writeData(byte[] buffer) {
        if (driver != null && (buffer != null)) {
            return driver.sendData(buffer, 512, 0);
        }
        return -1;
    }

    public boolean preSendData() {
        return (driver != null) && driver.preSendData();
    }
}
