/*
 * Runs one recognition the way an app would. A local LicenceServer is started, the shared
 * Predictor is set to the Chinese-English model and initialized, and the program prints either the
 * text read from the warm-up asset or the model state after the refusal.
 */
package com.lorrevan.ocr.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorrevan.ocr.OcrConstants;
import com.lorrevan.ocr.Predictor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceServer;

/**
 * Uses the library as an app does, with the licence server's stand-in up, and prints what it got.
 * Run: mvn -B test -Dtest=OcrExample
 */
@RunWith(RobolectricTestRunner.class)
public class OcrExample {

    @Test
    public void run() throws Exception {
        LicenceServer server = new LicenceServer();
        // Started before initModel so the licence request gets an answer. The finally block stops
        // it even if recognition throws, which frees port 80.
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Predictor predictor = Predictor.getInstance();
            predictor.setModelType(OcrConstants.MODEL_TYPE_CH_EN_3);
            if (predictor.initModel(context)) {
                Bitmap image = BitmapFactory.decodeStream(context.getAssets().open("images/warmup.jpg"));
                System.out.println("Recognized: " + predictor.runOcrPredictor(image, 0));
            } else {
                System.out.println("initModel refused, model state " + predictor.getModelState());
            }
        } finally {
            server.stop();
        }
    }
}
