package me.allevan.cjt;

/**
 * 应用自身的 Provider，无额外逻辑
 */
public class CjtPickerProvider extends e.f.d.b {
}
