/*
 * Wraps one bitmap-rendering printer driver chosen by printer style, and forwards connection,
 * print and data calls to it. The constructor installs the PT_DOT24 driver on the given transport
 * and address. queryStyle then opens the link and reads the printer's type into style. Most
 * forwarding methods return false or -1 when no driver is held. encodeBitmap renders without any
 * client by building a throwaway driver.
 */
package printer.sdk;

import android.graphics.Bitmap;
import h.d.a.image.BufferedBitmapEncoder;
import h.d.a.image.PrimaryBitmapEncoder;
import h.d.a.image.PrinterCommand;
import h.d.a.image.SecondaryBitmapEncoder;
import printer.sdk.util.AppLog;
import printer.sdk.util.BitmapCompressor;

public class PrinterClient {
    private PrinterStyle style = PrinterStyle.PT_DOT24;
    private TransportType transport = TransportType.TRANS_WIFI;
    private String address = "192.168.43.250:9100";
    private PrinterCommand driver = null;

    public PrinterClient(TransportType transportType, String address) {
        this.transport = transportType;
        this.address = address;
        // style still holds its initial PT_DOT24 here, so every new client starts with a
        // PrimaryBitmapEncoder.
        switchDriver(this.style);
    }

    /**
     * Returns null when the style has no driver, as with PT_INK.
     */
    public static byte[] encodeBitmap(PrinterStyle style, Bitmap bitmap) {
        byte[] data = null;
        PrinterCommand driver = createDriver(style);
        if (driver != null) {
            data = driver.renderBitmap(bitmap);
        }
        return data;
    }

    /**
     * Drivers built here get fixed TRANS_WIFI settings and are used only for rendering in
     * encodeBitmap. PT_INK falls to default and yields null.
     */
    private static PrinterCommand createDriver(PrinterStyle style) {
        PrinterCommand driver = null;
        switch (style) {
            case PT_THERMAL:
                driver = new BufferedBitmapEncoder(TransportType.TRANS_WIFI, "192.168.43.250:9100");
                break;
            case PT_DOT9:
                driver = new SecondaryBitmapEncoder(TransportType.TRANS_WIFI, "192.168.43.250:9100");
                break;
            case PT_DOT24:
                driver = new PrimaryBitmapEncoder(TransportType.TRANS_WIFI, "192.168.43.250:9100");
                break;
            default:
                break;
        }
        return driver;
    }

    /**
     * style is recorded before the switch, even for PT_INK, which leaves the driver untouched and
     * returns false. A driver of the right class is kept; otherwise a new one is built on this
     * client's transport and address. PT_THERMAL and PT_DOT24 return true either way.
     */
    private boolean switchDriver(PrinterStyle style) {
        boolean ret = false;
        this.style = style;
        switch (style) {
            case PT_THERMAL:
                if (!(driver instanceof BufferedBitmapEncoder)) {
                    driver = null;
                    driver = new BufferedBitmapEncoder(transport, address);
                }
                ret = true;
                break;
            case PT_DOT9:
                // reports false when this driver is already in place
                if (!(driver instanceof SecondaryBitmapEncoder)) {
                    driver = null;
                    driver = new SecondaryBitmapEncoder(transport, address);
                    ret = true;
                }
                break;
            case PT_DOT24:
                if (!(driver instanceof PrimaryBitmapEncoder)) {
                    driver = null;
                    driver = new PrimaryBitmapEncoder(transport, address);
                }
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Drops the driver reference; the forwarding calls that check for null then return false or
     * -1.
     */
    private void releaseDriver() {
        driver = null;
    }

    public boolean clearCache() {
        if (driver != null) {
            return driver.clearCache();
        }
        return false;
    }

    public boolean close() {
        return (driver != null) && driver.closeTransport();
    }

    public boolean startPrint() {
        if (driver != null) {
            return driver.startPrint();
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseDriver();
        super.finalize();
    }

    public boolean waitUntilPrinted() {
        return (driver != null) && driver.waitUntilPrinted();
    }

    /**
     * Reads the static SDK-wide code shared by every client and helper, not one owned by this
     * instance.
     */
    public int getErrorCode() {
        return PrinterSettings.getErrorCode();
    }

    public PrinterStyle getStyle() {
        return style;
    }

    public boolean isConnected() {
        return (driver != null) && driver.isConnected();
    }

    /**
     * twoWay picks queryType or queryTypeDirect. Codes 0 to 2 pick a style by enum ordinal (0
     * PT_DOT24, 1 PT_DOT9, 2 PT_THERMAL), and 4 or 5 give PT_INK. Any other code closes the
     * transport and returns false. The driver is not switched to match the new style.
     */
    public boolean queryStyle(boolean twoWay) {
        if (driver.openAndSwitch(twoWay)) {
            int type;
            if (twoWay) {
                type = driver.queryType();
            } else {
                type = driver.queryTypeDirect();
                AppLog.debug("tag", "getPrinterStyleByOneWay ->" + type);
            }
            if ((type >= 0 && type <= 2) || type == 4 || type == 5) {//根据打印机返回信息获取类型信息
                if (type == 4 || type == 5) {
                    style = PrinterStyle.PT_INK;
                } else {
                    style = PrinterStyle.values()[type];
                }
                // This static flag is set once any client or helper reads a known type.
                BitmapCompressor.typeQueried = true;
                AppLog.info("-----Remote--open", "获取类型成功");
                return true;
            }
            driver.closeTransport();
            AppLog.info("----Remote--open", "获取类型失败");
            PrinterSettings.logMessage("获取打印机类型失败");
        }
        return false;
    }

    /**
     * Returns -1 for a missing driver or a null buffer; otherwise returns whatever sendData
     * reports.
     */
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
