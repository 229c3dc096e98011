/*
 * Drives a USB printer through Android's UsbManager. setContext, setVendorId, setInterfaceIndex
 * and setPermissionWaitCount must be called before connect, which picks an attached device with
 * that vendor id, requests permission if needed and briefly polls for it. read, write and
 * controlTransfer then open the device and claim the interface on first use, sharing that
 * connection until close. queryStatus builds on controlTransfer to fetch one status byte.
 */
package h.d.a.transport;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

@SuppressLint("NewApi")
public class UsbTransport extends PrinterTransport {
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private int vendorId;
    private int interfaceIndex;
    /**
     * Number of 1 ms polls connect makes while waiting for permission.
     */
    private int permissionWaitCount;
    private Context context;

    /**
     * Asks the user for access only when it isn't already granted; connect then learns the outcome
     * through hasPermission.
     */
    @SuppressLint("NewApi")
    private void requestPermission() {

        if (device != null) {
            PendingIntent permissionIntent;
            String ACTION_USB_PERMISSION = "com.jolimark.android.USB_PERMISSION";
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    /**
     * Forgets the manager and device and closes any open connection; returns true only if a
     * connection had been opened, so closing after a connect with no transfer yet returns false.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean close() {
        usbManager = null;
        device = null;

        if (connection != null) {
            connection.close();
            connection = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True once a device was found and permission is held; it neither opens nor checks a
     * connection.
     */
    @Override
    public boolean isConnected() {
        if (device == null)
            return false;
        if (!usbManager.hasPermission(device))
            return false;

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean connect() {
        // Needs setContext first; the manager is fetched anew on each connect because close drops
        // it.
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice aDevice = iterator.next();
            // Only the vendor id is compared, and the loop stops at the first match, so with two
            // matching devices the iteration order decides.
            if (aDevice.getVendorId() == vendorId){
                device = aDevice;
                requestPermission();
                break;
            }
        }

        // With a wait count of 0 this returns at once; connect still succeeds if permission was
        // granted earlier, because isConnected checks it directly.
        waitForPermission(permissionWaitCount);
        if (isConnected()) {
            return true;
        } else {
            // Clears device and manager, so read and write report -2 until the next connect.
            close();
            return false;
        }
    }

    /**
     * Returns the bytes read or a negative code: -2 no device, -3 open failed, -4 claim failed, -5
     * no interface, -6 no IN endpoint; otherwise bulkTransfer's own result.
     */
    @Override
    public int read(byte[] dstBuf, boolean isOnceReadAllByte) {
        if (this.device == null)
            return -2; // means not ready

        // Opens and claims the interface lazily on the first transfer; a failed claim closes the
        // connection again, so the next transfer tries anew.
        if (this.connection == null) {
            this.connection = this.usbManager.openDevice(device);

            if (this.connection == null) {
                return -3;
            }
            if (!this.connection.claimInterface(this.device
                    .getInterface(this.interfaceIndex), true)) {
                this.connection.close();
                this.connection = null;
                return -4;
            }
        }

        UsbInterface usbInterface = this.device
                .getInterface(this.interfaceIndex);
        if (usbInterface == null) {
            return -5;
        }

        UsbEndpoint usbBulkIn = null;
        // Checks every endpoint; the last one whose direction is IN wins, whatever its transfer
        // type.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                usbBulkIn = usbInterface.getEndpoint(i);
            }
        }

        if (usbBulkIn == null) {
            return -6;
        }

        // A timeout of 0 blocks until data comes; isOnceReadAllByte reads only what comes within
        // 100 ms, and nothing then reads as 0. Otherwise the byte count, or negative on error.
        int ret = this.connection.bulkTransfer(usbBulkIn, dstBuf,
                dstBuf.length, isOnceReadAllByte ? 100 : 0);

        return isOnceReadAllByte && ret < 0 ? 0 : ret;

    }

    /**
     * Same setup and error codes as read, but takes the last OUT endpoint and sends the whole
     * buffer with a 10-second timeout, returning bulkTransfer's byte count or a negative value.
     */
    @Override
    public int write(byte[] srcBuf) {

        int ret;
        if (this.device == null)
            return -2; // means not ready

        if (this.connection == null) {
            this.connection = this.usbManager.openDevice(device);
            if (this.connection == null) {
                return -3;
            }
            if (!this.connection.claimInterface(this.device
                    .getInterface(this.interfaceIndex), true)) {
                this.connection.close();
                this.connection = null;
                return -4;
            }
        }

        UsbInterface usbInterface = this.device
                .getInterface(this.interfaceIndex);
        if (usbInterface == null) {
            return -5;
        }

        UsbEndpoint usbBulkOut = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                usbBulkOut = usbInterface.getEndpoint(i);
            }
        }

        if (usbBulkOut == null) {
            return -6;
        }

        ret = this.connection.bulkTransfer(usbBulkOut, srcBuf, srcBuf.length, 10000);

        return ret;

    }

    /**
     * Must be set before connect, which uses it to reach the USB service; requestPermission also
     * builds its intent with it.
     */
    public void setContext(Context v) {
        this.context = v;
    }

    public void setInterfaceIndex(int v) {
        this.interfaceIndex = v;
    };

    public void setPermissionWaitCount(int v) {
        this.permissionWaitCount = v;
    };

    public void setVendorId(int v) {
        this.vendorId = v;
    };

    /**
     * Sends a control request on the shared connection, opening it if needed; setup failures
     * return -2, -3 or -4 as in read, otherwise the platform's result.
     */
    public int controlTransfer(int requestType, int request, int value,
                               int index, byte[] buffer, int length, int timeout) {

        if (this.device == null) {
            return -2; // means not ready
        }

        if (this.connection == null) {
            this.connection = this.usbManager.openDevice(this.device);
            if (this.connection == null) {
                return -3; // means failed to open device
            }
            // The same interface as read and write, which then find it claimed.
            if (!this.connection.claimInterface(this.device.getInterface(this.interfaceIndex),
                    true)) {
                this.connection.close();
                this.connection = null;
                return -4; // means failed to claim interface
            }
        }

        int ret = this.connection.controlTransfer(requestType, request, value,
                index, buffer, length, timeout);
        return ret;
    }

    // Polls for USB permission up to timeoutCount times, 1 ms apart
    @SuppressLint("NewApi")
    protected boolean waitForPermission(int timeoutCount) {
        if (this.device == null) {
            return false;
        }

        // Checks before each sleep: a count of 3 means at most three checks and about 3 ms of
        // sleeping, then false; an interrupt is only logged and polling continues.
        for (int i = 0; i < timeoutCount; i++) {
            if (usbManager.hasPermission(this.device)) {
                return true;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Needs a device and permission; sends a control request that reads one byte into buff and
     * returns that array when the transfer reports data, otherwise null.
     */
    public byte[] queryStatus(int timeout) {
        if (this.isConnected() == false) {
            return null;
        }
        byte[] buff = { 0 };
        if (controlTransfer(0xA1, 1, 0, 0, buff, 1, timeout) > 0) {
            return buff;
        }
        return null;
    }

}
