/*
 * Connection kinds given to drivers; encodeBitmap always uses TRANS_WIFI.
 */
package printer.sdk;

/**
 * 连接类型
 */
public enum TransportType {
    TRANS_WIFI,
    TRANS_BT,
    TRANS_USB
}
