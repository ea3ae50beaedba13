package com.lorrevan.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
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

public class Predictor implements OcrInterface {
    private static final String TAG = Predictor.class.getSimpleName();
    private static boolean FILTER_CONFIDENCE = true;
    private static int mModelType = 3;
    /**
     * Always false at start, so debug saving stays off until enableDebug(true).
     */
    private static boolean DEBUG = "release".equalsIgnoreCase("debug");
    private Context mContext;
    private static boolean isLoaded = false;
    /**
     * -1 until initModel runs, then 0 on success, -2 if the model fails to load, -3 if the labels
     * fail to load, or the nonzero authorization code.
     */
    private static int mAuthState = -1;

    private OcrPredictorNative mOcrPredictor = null;
    private static int warmupIterNum = 1;

    private Vector<String> mWordLists = new Vector<String>();
    private MyHandler myHandler = new MyHandler(Looper.getMainLooper());

    private static Predictor  mInstance = new Predictor();

    public static Predictor getInstance(){
    	return mInstance;
    }


    @Override
    public synchronized boolean initModel(Context appCtx) {
        // Repeated calls after a successful load return true without repeating authorization.
        if (isLoaded()) {
            return true;
        }
        
        mContext = appCtx;
        mAuthState = Auth.startSnAuth(appCtx, getServiceName());
        if (mAuthState != 0)
            return false;
        
        isLoaded = loadModel(appCtx);
        if (!isLoaded){
        	Log.e(TAG, "loadModel failed");
        	mAuthState = -2;
            return false;
        }

        // isLoaded is overwritten here, so a label failure leaves isLoaded() false even though the
        // native predictor exists.
        isLoaded = loadLabel(appCtx);
        if (!isLoaded){
        	Log.e(TAG, "loadLabel failed");
        	mAuthState = -3;
            return false;
        }

        // Warm-up runs later on the main looper and contends for this instance's lock, so
        // initModel returns before any warm-up inference has run.
        myHandler.sendMessage(myHandler.obtainMessage(0, appCtx));
        return true;
    }

    private boolean loadModel(Context appCtx) {
        // This also clears mWordLists and resets isLoaded, so the model must be loaded before the
        // labels, never after.
        releaseModel();

        String modelPath = "models";
        String realPath = modelPath;
        // A relative path is copied out of the assets into the cache directory, because the native
        // loader needs real files; an absolute path is used as is.
        if (!modelPath.substring(0, 1).equals("/")) {
            realPath = appCtx.getCacheDir() + "/" + modelPath;
            Utils.copyDirectoryFromAssets(appCtx, modelPath, realPath);
        }

        if (realPath.isEmpty()) {
            return false;
        }

        OcrPredictorNative.Config config = new OcrPredictorNative.Config();
        config.cpuThreadNum = 4;
        config.cpuPower = 2;
        
        // Type 3 uses the v2 detection, recognition and direction files; types 1 and 2 share
        // detection and direction files and differ only in the recognition file.
        if (mModelType == 3) {
            config.detModelFilename = realPath + File.separator + "v2_det.nb";
            config.recModelFilename = realPath + File.separator + "v2_rec_slim.nb";
            config.clsModelFilename = realPath + File.separator + "v2.0_cls.nb";
        } else {
            config.detModelFilename = realPath + File.separator + "ocr_aug.nb";
            if (mModelType == 1) {
                config.recModelFilename = realPath + File.separator + "ocr_dis.nb";
            } else if (mModelType == 2) {
                config.recModelFilename = realPath + File.separator + "eng_num.nb";
            }

            config.clsModelFilename = realPath + File.separator + "ocr_dir.nb";
        }

        mOcrPredictor = new OcrPredictorNative(config);
        return true;
    }

    private boolean loadLabel(Context appCtx) {
        mWordLists.clear();
        // Index 0 is reserved for this placeholder, so dictionary line i lands at index i + 1 and
        // native word indices must count from it.
        mWordLists.add("black");
        try {
            String dicPath = null;
            if (mModelType == 2) {
                dicPath = "labels/en_dict_1.txt";
            } else {
                dicPath = "labels/dictionary_all.txt";
            }
            InputStream assetsInputStream = appCtx.getAssets().open(dicPath);
            int available = assetsInputStream.available();
            byte[] lines = new byte[available];
            assetsInputStream.read(lines);
            assetsInputStream.close();
            String words = new String(lines);
            // String.split drops trailing empty strings, so a final newline adds no empty label.
            String[] contents = words.split("\n");
            for (String content : contents) {
                mWordLists.add(content);
            }
            Log.i(TAG, "Word label size: " + mWordLists.size());
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public void releaseModel() {
        if (mOcrPredictor != null) {
            mOcrPredictor.destory();
            mOcrPredictor = null;
        }
        if (mWordLists != null) {
            mWordLists.clear();
        }
        isLoaded = false;
    }

    /**
     * A nonzero live authorization state takes precedence; otherwise the state recorded by
     * initModel is reported.
     */
    public int getModelState(){
        int state = Auth.getAuthState(mContext, getServiceName());
        if (state != 0){
            return state;
        }else{
            return mAuthState;
        }
    }

    public synchronized ArrayList<OcrResult> runOcrPredictor(byte[] nv21, int w, int h, int rotate) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(nv21, 0, nv21.length);
        ArrayList<OcrResult> results = runOcrPredictor(bitmap, rotate);
        return results;
    }

    @Override
    public synchronized ArrayList<OcrResult> runOcrPredictor(Bitmap image, int rotate) {
        // Returns null rather than an empty list when the image is null or loading did not
        // complete.
        if (image == null || !isLoaded()) {
            Log.e(TAG, "runOcrPredictor module not loaded");
            return null;
        }
        Date start = new Date();
        // Works on a mutable ARGB_8888 copy so the caller's bitmap is left untouched; this copy
        // also goes to the native run and the debug save.
        Bitmap inputImage = image.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap scaleImage = Utils.resizeWithStep(inputImage, Long.valueOf(Utils.inputShape[2]).intValue(),
                32);

        // input data
        float[] inputData;
        int channels = (int) Utils.inputShape[1];
        int width = scaleImage.getWidth();
        int height = scaleImage.getHeight();
        int[] pixel = new int[width * height];

        scaleImage.getPixels(pixel, 0, width, 0, 0, width, height);
        inputData = mOcrPredictor.convertPixel(pixel, width, height);

        // Assumes inputData holds at least four values.
        Log.i(TAG, "pixels " + inputData[0] + " " + inputData[1] + " " + inputData[2] + " " + inputData[3] + " "
                + inputData[inputData.length / 2] + " " + inputData[inputData.length / 2 + 1] + " " + inputData[inputData.length - 2] + " " + inputData[inputData.length - 1]);
        Date end = new Date();
        float preprocessTime = end.getTime() - start.getTime();
        start = new Date();

        ArrayList<OcrNativeResult> nativeResults = mOcrPredictor.runImage(inputData, width, height, channels, inputImage);
        end = new Date();
        float inferenceTime = (end.getTime() - start.getTime()) / 1f;

        // output data
        ArrayList<OcrResult> results = postprocess(nativeResults);
        Log.i(TAG, "[stat] Preprocess Time: " + preprocessTime + " ; Inference Time: " + inferenceTime + " ;Box Size " + nativeResults.size());
        if (DEBUG) {
            ResultInfo resultInfo = new ResultInfo(inputImage, results);
            myHandler.sendMessage(myHandler.obtainMessage(1, resultInfo));
        }

        // 过滤掉置信度低的结果
        if (FILTER_CONFIDENCE) {
            results = Utils.filterConfidence(results);
        }
        return results;
    }

    private boolean isLoaded() {
        return mOcrPredictor != null && isLoaded;
    }

    private ArrayList<OcrResult> postprocess(ArrayList<OcrNativeResult> results) {
        ArrayList<OcrResult> outResult = new ArrayList<>();
        for (OcrNativeResult r : results) {
            StringBuffer word = new StringBuffer();
            OcrResult ocrResult = new OcrResult();
            for (int index : r.getWordIndex()) {
                if (index >= 0 && index < mWordLists.size()) {
                    word.append(mWordLists.get(index));
                } else {
                    Log.e(TAG, "Word index is not in label list:" + index);
                    word.append(" ");
                }
            }
            ocrResult.result = word.toString();
            ocrResult.confidence = r.getConfidence();
            Log.d(TAG, "ocrResult :" + ocrResult);
            for (Point point : r.getPoints()) {
                ocrResult.addPoints(point);
            }
            outResult.add(ocrResult);
        }
        return outResult;
    }

    /**
     * Failures are only logged, and the result is always 0.
     */
    private synchronized int warmupModule(Context context) {
        Bitmap image = null;
        Log.e(TAG, "warmupModule");
        try {
            String imagePath = "images/warmup.jpg";
            InputStream imageStream = context.getAssets().open(imagePath);
            image = BitmapFactory.decodeStream(imageStream);
            if (image != null && isLoaded()) {
                runOcrPredictor(image, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "warmupModule e = " + e);
        }
        return 0;
    }

    /**
     * Bound to the main looper: what 0 triggers warm-up with the Context in obj, what 1 saves a
     * ResultInfo.
     */
    private class MyHandler extends Handler {
        MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    Context context = (Context) msg.obj;
                    warmupModule(context);
                    break;
                case 1:
                    final ResultInfo resultInfo = (ResultInfo) msg.obj;

                    // Save debug info only when the SD card has enough free space
                    if (Utils.getSDFreeSize() > 1024.0F) {
                        // Writing files is moved off the main thread; the file name is the current
                        // time in milliseconds.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String name = String.valueOf(new Date().getTime());
                                Utils.saveDebugInfo(resultInfo.image, resultInfo.results, name);
                            }
                        });
                        thread.start();
                    }
                    break;
            }
        }
    }

    private class ResultInfo {
        public Bitmap image;
        public ArrayList<OcrResult> results;

        public ResultInfo(Bitmap bmp, ArrayList<OcrResult> ocrResults) {
            this.image = bmp;
            this.results = ocrResults;
        }
    }

    private String getServiceName() {
        return "Raccoon-100-common";
    }

    /**
     * 是否保存识别结果
     */
    public void enableDebug(boolean enable) {
        DEBUG = enable;
    }

    /**
     * 获取离线SDK版本信息
     */
    @Override
    public String getVersionInfo() {
        String versionInfo = "";
        if (mModelType == 3) {
            versionInfo = "Raccoon 100-common (V2.0)";
        } else if (mModelType == 2) {
            versionInfo = "Raccoon 100-character (V1.0)";
        } else {
            versionInfo = "Raccoon 100-common (V1.0)";
        }
        return versionInfo;
    }

    public String getSDKName() {
        String name = "";
        if (mModelType == 3) {
            name = "Raccoon 100-common";
        } else if (mModelType == 2) {
            name = "Raccoon 100-character";
        } else {
            name = "Raccoon 100-common";
        }
        return name;
    }
    
    public int getSupportFeature() {
        // 0x01: normal text recognition
        return 1;
    }
    
}
