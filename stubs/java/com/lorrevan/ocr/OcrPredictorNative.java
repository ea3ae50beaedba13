/*
 * Stand-in for the native OCR engine: in an app this class binds the engine's native library with
 * its detection, direction and recognition models, none of which can be had here. It hands the
 * reading to Tesseract (tess4j over Debian's libtesseract and its tessdata): the direction check
 * is Tesseract's orientation detection, each text line becomes one TextBox, and each character
 * becomes its index in the label file that Predictor reads for the same model.
 */
package com.lorrevan.ocr;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.util.Log;

import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.OSDResult;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OcrPredictorNative {
    private static final String LOG_TAG = "OcrPredictorNative";
    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static boolean libraryLoaded = false;

    public static class Config {
        public int cpuThreadNum;
        public int cpuPowerMode;
        public int authState;
        public String detModelPath;
        public String recModelPath;
        public String clsModelPath;
    }

    private final Config config;
    private final boolean english;
    private final Map<Integer, Integer> labelIndices = new HashMap<>();
    private boolean upsideDown = false;

    public static synchronized void loadLibrary() {
        if (!libraryLoaded) {
            Log.i(LOG_TAG, "Tesseract " + TessAPI.INSTANCE.TessVersion());
            libraryLoaded = true;
        }
    }

    public OcrPredictorNative(Config config) {
        this.config = config;
        english = config.recModelPath.endsWith(OcrConstants.OCR_DIS_ENG_MODEL);
        String labelPath = english ? OcrConstants.OCR_DICTIONARY_ENG_PATH : OcrConstants.OCR_DICTIONARY_PATH;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ActivityThread.currentApplication().getAssets().open(labelPath), StandardCharsets.UTF_8))) {
            String line;
            for (int index = 1; (line = reader.readLine()) != null; index++) {
                if (!line.isEmpty()) {
                    labelIndices.putIfAbsent(line.codePointAt(0), index);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "labels: " + e);
        }
    }

    /**
     * The planes of the normalized tensor, laid out as OcrHelper.bitmapToFloatArray lays them out.
     */
    public float[] convertPixel(int[] argb, int width, int height) {
        return OcrHelper.bitmapToFloatArray(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    public ArrayList<TextBox> runImage(float[] tensor, int width, int height, int channels, Bitmap source) {
        ArrayList<TextBox> boxes = new ArrayList<>();
        upsideDown = false;
        if (config.authState != OcrConstants.ACTIVE_SUCCESS) {
            return boxes;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);

        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(TESSDATA);
        OSDResult osd = tesseract.getOSD(image);
        upsideDown = osd != null && osd.getOrientDeg() == 180;
        if (upsideDown) {
            for (int i = 0; i < pixels.length / 2; i++) {
                int swap = pixels[i];
                pixels[i] = pixels[pixels.length - 1 - i];
                pixels[pixels.length - 1 - i] = swap;
            }
            image.setRGB(0, 0, w, h, pixels, 0, w);
        }
        tesseract.setLanguage(english ? "eng" : "chi_sim+eng");
        for (Word line : tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE)) {
            Rectangle r = line.getBoundingBox();
            if (upsideDown) {
                r.setLocation(w - r.x - r.width, h - r.y - r.height);
            }
            TextBox box = new TextBox();
            box.addPoint(r.x, r.y);
            box.addPoint(r.x + r.width, r.y);
            box.addPoint(r.x + r.width, r.y + r.height);
            box.addPoint(r.x, r.y + r.height);
            box.setScore(line.getConfidence() / 100f);
            line.getText().trim().codePoints().forEach(c -> {
                Integer index = labelIndices.get(c);
                if (index != null) {
                    box.addLabelIndex(index);
                }
            });
            boxes.add(box);
        }
        return boxes;
    }

    /**
     * Whether the last image's text stood upside down.
     */
    public boolean getLastResult() {
        return upsideDown;
    }

    public void release() {
        labelIndices.clear();
    }
}
