package me.allevan.cjt;

import androidx.core.content.FileProvider;

/**
 * 应用自身的 Provider，无额外逻辑
 */
public class CjtPickerProvider extends FileProvider {
}
