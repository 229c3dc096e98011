/*
 * Printer kinds; queried type codes 0 to 2 select by ordinal.
 */
package printer.sdk;

/**
 * 打印样式
 */
public enum PrinterStyle {
    PT_DOT24,
    PT_DOT9,
    PT_THERMAL,
    PT_INK
}
