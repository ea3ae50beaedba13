/*
 * Singleton OCR engine that ties authorization, model files and the native predictor together.
 * initModel runs the device auth check, copies the model assets to the cache directory, and builds
 * OcrPredictorNative with paths chosen by modelType. It then loads the label dictionary and posts
 * a warm-up run to a main-thread handler. runOcrPredictor converts, rotates and scales the bitmap,
 * runs native inference, maps label indices to text and applies a filter chosen by modelType. The
 * model type, the debug and loaded flags and activeState are static, while the native predictor
 * and labels belong to the instance.
 */
package com.lorrevan.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class Predictor implements OcrPredictor {
    private static final String LOG_TAG = "Predictor";

    /**
     * When true, runOcrPredictor returns the output of the filter for the current modelType
     * instead of the raw results.
     */
    private static boolean enablePostProcess = true;
    /**
     * This selects the model files, the dictionary and the post-filter. loadModel and loadLabels
     * read it only inside initModel, so it must be set before loading.
     */
    private static int modelType = OcrConstants.MODEL_TYPE_CH_EN_3;
    private static boolean debugEnabled = false;
    private static boolean loaded = false;
    /**
     * Starts as not authorized. initModel overwrites it with the auth result or a load-failure
     * code, and loadModel hands it to the native config.
     */
    private static int activeState = OcrConstants.ACTIVE_NOT_AUTH;
    private OcrPredictorNative nativePredictor = null;
    private Vector<String> labels = new Vector<String>();

    private Context context;

    private Bitmap sourceBitmap = null, resizedBitmap = null;
    private int[] pixels;
    private float[] tensorData;
    /**
     * Bound to the main looper, so warm-up, debug snapshots and tones run on the main thread
     * rather than the caller's thread.
     */
    private PredictHandler handler = new PredictHandler(Looper.getMainLooper());

    /**
     * Created eagerly when the class loads, and getInstance returns this object.
     */
    private static Predictor instance = new Predictor();

    public static Predictor getInstance() {
        return instance;
    }

    /**
     * Model loading
     *
     * @param context   Context
     */

    private boolean loadModel(Context context) {
        // Releases any previous native predictor and clears the labels and the loaded flag, so
        // labels must be loaded again after this call.
        releaseModel();
        String modelPath = context.getCacheDir() + "/" + OcrConstants.OCR_MODEL_PATH;
        // The model files are copied from the assets into the cache directory, because the native
        // config below receives file system paths.
        OcrHelper.copyAssetDir(context, OcrConstants.OCR_MODEL_PATH, modelPath);
        if (modelPath.isEmpty()) {
            return false;
        }

        // Default model path
        OcrPredictorNative.Config config = new OcrPredictorNative.Config();
        config.cpuThreadNum = OcrConstants.OCR_CPU_THREAD_NUM;
        // Fixed native power mode.
        config.cpuPowerMode = OcrConstants.OCR_POWER_NO_BIND;
        config.authState = activeState;

        // Every Chinese-English family type listed here, including ID, digit, product-number and
        // sheet, uses the v2 recognition model. Any other type, such as EN, the phone-number type
        // or EN_VIN, uses eng_num instead. The detection and direction models are the same in both
        // branches.
        if (modelType == OcrConstants.MODEL_TYPE_CH_EN_3 ||
                modelType == OcrConstants.MODEL_TYPE_CH_EN_3_PLATE ||
                modelType == OcrConstants.MODEL_TYPE_CH_EN_3_NUMBER_NAME ||
                modelType == OcrConstants.MODEL_TYPE_DIGIT ||
                modelType == OcrConstants.MODEL_TYPE_ID ||
                modelType == OcrConstants.MODEL_TYPE_PRODUCT_NUMBER ||
                modelType == OcrConstants.MODEL_TYPE_SHEET) {
            config.detModelPath = modelPath + File.separator + OcrConstants.OCR_AUG_MODEL_3;
            config.recModelPath = modelPath + File.separator + OcrConstants.OCR_DIS_MODEL_3;
            config.clsModelPath = modelPath + File.separator + OcrConstants.OCR_DIR_MODEL_3;
        } else {
            config.detModelPath = modelPath + File.separator + OcrConstants.OCR_AUG_MODEL_3;
            config.recModelPath = modelPath + File.separator + OcrConstants.OCR_DIS_ENG_MODEL;
            config.clsModelPath = modelPath + File.separator + OcrConstants.OCR_DIR_MODEL_3;
        }

        // The native predictor is built from the paths and thread settings above and replaces the
        // one released at the start.
        nativePredictor = new OcrPredictorNative(config);

        return true;
    }

    /**
     * Word index loading
     *
     * @param context   Context
     */
    private boolean loadLabels(Context context) {
        // Index 0 holds a fixed placeholder entry, so dictionary line n is stored at index n+1.
        // For example, the first dictionary line gets index 1.
        labels.clear();
        labels.add("black");
        try {
            String labelPath;
            // This condition must list the same types as loadModel so that the dictionary matches
            // the chosen recognition model.
            if (modelType == OcrConstants.MODEL_TYPE_CH_EN_3 ||
                    modelType == OcrConstants.MODEL_TYPE_CH_EN_3_PLATE ||
                    modelType == OcrConstants.MODEL_TYPE_CH_EN_3_NUMBER_NAME ||
                    modelType == OcrConstants.MODEL_TYPE_DIGIT ||
                    modelType == OcrConstants.MODEL_TYPE_ID ||
                    modelType == OcrConstants.MODEL_TYPE_PRODUCT_NUMBER ||
                    modelType == OcrConstants.MODEL_TYPE_SHEET) {
                labelPath = OcrConstants.OCR_DICTIONARY_PATH;
            } else {
                labelPath = OcrConstants.OCR_DICTIONARY_ENG_PATH;
            }
            InputStream assetsInputStream = context.getAssets().open(labelPath);
            int available = assetsInputStream.available();
            byte[] lines = new byte[available];
            assetsInputStream.read(lines);
            assetsInputStream.close();
            String labelString = new String(lines);
            // Java's split drops trailing empty strings, so a final newline in the file adds no
            // empty label.
            String[] labelList = labelString.split("\n");
            for (String line : labelList) {
                labels.add(line);
            }
            Log.i(LOG_TAG, "Word label size: " + labels.size());
            return true;
        } catch (Exception e) {
            // Any read failure is logged and reported as false, which initModel turns into
            // ACTIVE_LABLE_LOAD_FAIL.
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Needs both a native predictor and the loaded flag. loaded is true only after initModel has
     * loaded both the model and the labels.
     */
    private boolean isReady() {
        return nativePredictor != null && loaded;
    }

    /**
     * Turns each native box into an OcrResult by joining the labels for its indices, and an index
     * outside 0..labels.size()-1 becomes a space. For example, labels ["black","a","b"] with
     * indices [1,2,5] give "ab ".
     */
    private ArrayList<OcrResult> buildResults(ArrayList<TextBox> boxes) {
        ArrayList<OcrResult> ocrResults = new ArrayList<OcrResult>();
        for (TextBox textBox : boxes) {
            StringBuffer text = new StringBuffer();
            OcrResult ocrResult = new OcrResult();

            for (int wordIndex : textBox.getLabelIndices()) {
                if (wordIndex >= 0 && wordIndex < labels.size()) {
                    text.append(labels.get(wordIndex));
                } else {
                    Log.e(LOG_TAG, "Word index is not in label list:" + wordIndex);
                    text.append(" ");
                }
            }
            ocrResult.result = text.toString();
            ocrResult.confidence = textBox.getScore();

            Log.d(LOG_TAG, "ocrResult :" + ocrResult);

            for (Point point: textBox.getPoints()) {
                ocrResult.addPoints(point);
            }
            ocrResults.add(ocrResult);
        }
        return ocrResults;
    }

    private String getModelName() {
        return "Raccoon-100-common";
    }

    @Override
    public synchronized boolean initModel(Context context) {
        // Returns true at once while a model is loaded, so the auth check and asset copy run again
        // only after releaseModel.
        if (isReady()) {
            return true;
        }
        OcrPredictorNative.loadLibrary();
        this.context = context;
        // The auth result is stored as activeState. Any nonzero code stops initialization before
        // any model file is touched.
        activeState = AuthChecker.startSnAuth(context, getModelName());
        if (activeState != OcrConstants.ACTIVE_SUCCESS) {
            return false;
        }
        loaded = loadModel(context);
        if (!loaded) {
            Log.e(LOG_TAG, "loadModel failed");
            activeState = OcrConstants.ACTIVE_MODEL_LOAD_FAIL;
            return false;
        }
        loaded = loadLabels(context);
        if (!loaded) {
            Log.e(LOG_TAG, "loadLabel failed");
            activeState = OcrConstants.ACTIVE_LABLE_LOAD_FAIL;
            return false;
        }
        OcrHelper.createWorkDir(context);
        // Warm-up is posted to the main-thread handler, so initModel returns without waiting for
        // the first recognition.
        handler.sendMessage(handler.obtainMessage(OcrConstants.REQUEST_WARMUP_MODEL, context));
        return true;
    }

    @Override
    public synchronized void releaseModel() {
        if (nativePredictor != null) {
            nativePredictor.release();
            nativePredictor = null;
        }
        if (labels != null) {
            labels.clear();
        }
        loaded = false;
    }

    /**
     * Obtain model state
     */
    public int getModelState() {
        // A failed auth check returns -1 first. Otherwise the stored activeState reports a model
        // or label load failure.
        int ret = AuthChecker.getAuthState(context, getModelName());
        if (ret != OcrConstants.ACTIVE_SUCCESS) {
            return ret;
        }
        return activeState;
    }

    public synchronized ArrayList<OcrResult> runOcrPredictor(byte[] image, int width, int height, int angle) {
        // BitmapFactory returns null when the bytes cannot be decoded, and the Bitmap overload
        // then returns null.
        Bitmap src = BitmapFactory.decodeByteArray(image, 0, image.length);
        return runOcrPredictor(src, angle);
    }

    @Override
    public synchronized ArrayList<OcrResult> runOcrPredictor(final Bitmap src, int angle) {
        // Returns null, not an empty list, when the input is missing or the engine is not
        // initialized.
        if (src == null || !isReady()) {
            Log.e(LOG_TAG, "runOcrPredictor module not loaded");
            return null;
        }
        Date startTime = new Date();

        // Convert the image to ARGB_8888 format
        if (src.getConfig() != Bitmap.Config.ARGB_8888) {
            // Input in any other format is copied into a mutable ARGB_8888 bitmap; otherwise the
            // caller's bitmap is used as it is.
            sourceBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            sourceBitmap = src;
        }

        if (angle != 0) {
            sourceBitmap = OcrHelper.rotateBitmap(sourceBitmap, angle);
        }

        // From here on, the scaled bitmap's width and height, not the source's, are passed to
        // pixel conversion and inference.
        resizedBitmap = OcrHelper.scaleToMultiple(sourceBitmap,
                (int) OcrHelper.INPUT_SHAPE[2], 32);

        int shape = (int) OcrHelper.INPUT_SHAPE[1];
        int width = resizedBitmap.getWidth();
        int height = resizedBitmap.getHeight();
        pixels = new int[width * height];
        // Pixels are read as packed ARGB ints, row by row, with the stride equal to the width. The
        // buffer and the tensor field are nulled after use so they are not kept between calls.
        resizedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        tensorData = nativePredictor.convertPixel(pixels, width, height);
        pixels = null;

        Date endTime = new Date();
        // These millisecond timings are only logged.
        float preTime = (endTime.getTime() - startTime.getTime()) / 1.0f;

        startTime = new Date();
        // Inference gets the scaled tensor, INPUT_SHAPE[1] as the shape, and the rotated but
        // unscaled sourceBitmap.
        ArrayList<TextBox> boxes = nativePredictor.runImage(tensorData, width, height, shape, sourceBitmap);
        endTime = new Date();
        float inferTime = (endTime.getTime() - startTime.getTime()) / 1.0f;
        tensorData = null;

        ArrayList<OcrResult> results = buildResults(boxes);
        Log.i(LOG_TAG, "[stat] Preprocess Time: " + preTime + " ; Inference Time: " + inferTime + " ;Box Size " + boxes.size());

        ArrayList<OcrResult> processedResults = results;
        if (debugEnabled) {
            // Debug snapshots receive the raw, unfiltered results together with sourceBitmap.
            PredictPayload payload = new PredictPayload(sourceBitmap, results);
            handler.sendMessage(handler.obtainMessage(OcrConstants.REQUEST_DEBUG, payload));
        }

        if (enablePostProcess) {
            if (modelType == OcrConstants.MODEL_TYPE_CH_EN_3_PLATE) {
                processedResults = OcrHelper.filterPlateNumbers(results);
            } else if (modelType == OcrConstants.MODEL_TYPE_CH_EN_3_PHONE_NUMBER) {
                // The phone-number and number-name types share this filter, which also takes the
                // native side's last result.
                processedResults = OcrHelper.filterPhoneNumbers(results, nativePredictor.getLastResult());
            } else if (modelType == OcrConstants.MODEL_TYPE_CH_EN_3_NUMBER_NAME) {
                processedResults = OcrHelper.filterPhoneNumbers(results, nativePredictor.getLastResult());
            } else if (modelType == OcrConstants.MODEL_TYPE_EN_VIN) {
                processedResults = OcrHelper.filterNormalized(results);
            } else if (modelType == OcrConstants.MODEL_TYPE_DIGIT) {
                processedResults = OcrHelper.filterNumeric(results);
                // Points 0 and 3 serve as the top and bottom of a box, and their midpoint is
                // compared with half the bitmap height. For example, height 400 gives mid 200, and
                // a box with y values 180 and 240 has center 210, a distance of 10. The comparison
                // is strict, so on a tie the earlier box is kept, and each result needs at least
                // four points.
                if (processedResults.size() > 1) {
                    // Keep only the box whose vertical center is closest to the image center
                    int min = sourceBitmap.getHeight(), mid = sourceBitmap.getHeight() / 2;
                    OcrResult nearest = processedResults.get(0);
                    for (OcrResult r : processedResults) {
                        int h = r.points.get(3).y - r.points.get(0).y;
                        h = h / 2 + r.points.get(0).y;
                        if (Math.abs(h - mid) < min) {
                            min = Math.abs(h - mid);
                            nearest = r;
                        }
                    }
                    processedResults.clear();
                    processedResults.add(nearest);
                }
            } else if (modelType == OcrConstants.MODEL_TYPE_PRODUCT_NUMBER) {
                processedResults = OcrHelper.filterIdNumbers(results);
            } else if (modelType == OcrConstants.MODEL_TYPE_ID) {
                processedResults = OcrHelper.filterStripChinese(results);
            } else if (modelType == OcrConstants.MODEL_TYPE_SHEET) {
                processedResults = OcrHelper.filterByEngineModel(results);
            } else {
                // Types without a branch of their own, such as CH_EN_3 and EN, go through
                // filterNonEmpty.
                processedResults = OcrHelper.filterNonEmpty(results);
            }
        }

        // Digit mode ends every call with a tone, even when post-processing is off: arg1 is 0 if
        // at least one result remains and -1 otherwise.
        if (modelType == OcrConstants.MODEL_TYPE_DIGIT) {
            if (processedResults.size() > 0) {
                handler.sendMessage(handler.obtainMessage(OcrConstants.RESPONSE_RING_TONE, 0, 0));
            } else {
                handler.sendMessage(handler.obtainMessage(OcrConstants.RESPONSE_RING_TONE, -1, -1));
            }
        }

        return processedResults;
    }

    /**
     * Runs one recognition on the warm-up image.
     * Failures are only logged, and the result is always 0.
     */
    private synchronized int warmupModule(Context context) {
        Bitmap image = null;
        Log.e(LOG_TAG, "warmupModule");
        try {
            // The warm-up image is read from the app assets and its results are discarded. Because
            // this method is synchronized, it waits for any recognition already in progress.
            String imagePath = "images/warmup.jpg";
            InputStream imageStream = context.getAssets().open(imagePath);
            image = BitmapFactory.decodeStream(imageStream);
            // isReady is checked again because releaseModel may run between posting the message
            // and handling it.
            if (image != null && isReady()) {
                runOcrPredictor(image, 0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "warmupModule e = " + e);
        }
        return 0;
    }

    /**
     * Saves debug snapshots of prediction results and plays ring tones
     * (and warms the model up)
     */
    private class PredictHandler extends Handler {
        private ToneGenerator toneGenerator;

        PredictHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case OcrConstants.REQUEST_WARMUP_MODEL:
                    warmupModule((Context) msg.obj);
                    break;
                case OcrConstants.REQUEST_DEBUG:
                    PredictPayload payload = (PredictPayload) msg.obj;
                    // Snapshots are written only when getAvailableSpaceMb reports more than 1024.
                    // The write runs on a new thread so the file work does not block the main
                    // looper.
                    if (OcrHelper.getAvailableSpaceMb() > 1024) {
                        new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The current epoch time in milliseconds is passed as a string
                                    // along with the bitmap and results.
                                    String ts = String.valueOf(new Date().getTime());
                                    OcrHelper.saveResultSnapshot(payload.bitmap, payload.results, ts);
                                }
                            }
                        ).start();
                    }
                    break;
                case OcrConstants.RESPONSE_RING_TONE:
                    int legal = msg.arg1;
                    // One ToneGenerator at volume 100 serves every message. arg1 of 0 plays the
                    // success tone, and any other value plays the error tone.
                    if (toneGenerator == null) {
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                    }
                    if (legal == 0) {
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 100);
                    } else {
                        toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carries the bitmap and its results from the inference call to the debug handler inside one
     * Message obj.
     */
    private class PredictPayload {
        public Bitmap bitmap;
        public ArrayList<OcrResult> results;

        public PredictPayload(Bitmap bitmap, ArrayList<OcrResult> results) {
            this.bitmap = bitmap;
            this.results = results;
        }
    }

    /**
     * The flag is static, so it affects every later runOcrPredictor call.
     */
    public void enableDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public int getModelType() {
        return modelType;
    }

    /**
     * File and dictionary selection follow the new type only at the next initModel after
     * releaseModel. The post-filters and version strings read it at once.
     */
    public void setModelType(int type) {
        modelType = type;
    }

    @Override
    public String getVersionInfo() {
        String version;
        // Only CH_EN_3 and EN have strings of their own; every other type reports the default
        // entry.
        switch(modelType) {
            case OcrConstants.MODEL_TYPE_CH_EN_3:
                version = "Raccoon 100-common (V2.0)";
                break;
            case OcrConstants.MODEL_TYPE_EN:
                version = "Raccoon 100-character (V1.0)";
                break;
            default:
                version = "Raccoon 100-common (V1.0)";
                break;

        }
        return version;
    }

    public String getSDKName() {
        String name;
        switch(modelType) {
            case OcrConstants.MODEL_TYPE_EN:
                name = "Raccoon 100-character";
                break;
            default:
                name = "Raccoon 100-common";
                break;

        }
        return name;
    }

    public int getSupportFeature() {
        // Always returns the common feature bit, whatever modelType is set to.
        return OcrFeatures.OCR_FEATURE_COMMON;
    }
}
