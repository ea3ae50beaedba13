/*
 * Contract for an OCR engine: initialize it with a Context, recognize a rotated bitmap, release
 * it, and report its version.
 */
package com.lorrevan.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public interface OcrPredictor {
    // 引擎初始化
    boolean initModel(Context context);

    // 释放资源
    void releaseModel();

    // 识别功能接口
    ArrayList<OcrResult> runOcrPredictor(final Bitmap src, int angle);

    // 获取模块版本信息
    String getVersionInfo();
}
