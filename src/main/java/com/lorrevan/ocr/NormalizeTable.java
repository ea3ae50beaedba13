package com.lorrevan.ocr;

/**
 * 预先计算好的各通道归一化查找表: values[channel R, G, B][0..255] = (v / 255 - MEAN) / STD.
 */
public class NormalizeTable {
    public static final float[][] values = new float[3][256];

    static {
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                // For example, value 255 on channel 0 gives (1 - 0.485) / 0.229, about 2.249.
                values[c][v] = (v / 255.0f - OcrHelper.MEAN[c]) / OcrHelper.STD[c];
            }
        }
    }
}
