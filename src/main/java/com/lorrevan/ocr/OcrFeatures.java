/*
 * Bit flags for recognition features, each a distinct power of two so that flags can be combined
 * with bitwise OR.
 */
package com.lorrevan.ocr;

public class OcrFeatures {
    public static final int OCR_FEATURE_COMMON = 0x0001;    // 通用(普通汉字+数字+标点)
    public static final int OCR_FEATURE_PLATE = 0x0002;     // 车牌
    public static final int OCR_FEATURE_VIN = 0x0004;       // 车架号
    public static final int OCR_FEATURE_ID = 0x0008;        // 身份证
    public static final int OCR_FEATURE_BANK = 0x0010;      // 银行卡
    public static final int OCR_FEATURE_DATA = 0x0020;      // 数码
    public static final int OCR_FEATURE_PASSPORT = 0x0040;  // 护照
}
