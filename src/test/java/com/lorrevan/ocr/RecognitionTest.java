/*
 * Runs whole recognition jobs through the shared Predictor from the point after the licence check.
 * Reflection sets the static activeState and loaded fields and calls the private loadModel and
 * loadLabels. Each test then reads text drawn onto a bitmap and compares the returned labels.
 * Idling the main looper lets posted work (tones, snapshots, warm-up) run before asserting. The
 * After hook releases the model and turns debug off so the singleton starts clean for the next
 * test.
 */
package com.lorrevan.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recognition jobs, begun behind the licence check: each test first does what initModel does
 * once the check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Predictor predictor = Predictor.getInstance();

    @After
    public void release() {
        // Both steps matter because every test uses the same Predictor instance.
        predictor.releaseModel();
        predictor.enableDebug(false);
    }

    /**
     * A null owner reaches a static field, and a null value makes the call a plain read, so this
     * helper cannot set a field to null.
     */
    private static Object field(String name, Object owner, Object value) throws Exception {
        Field field = Predictor.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }

    /**
     * Invokes a private Predictor method whose only parameter is a Context, on the shared
     * instance.
     */
    private Object call(String name) throws Exception {
        Method method = Predictor.class.getDeclaredMethod(name, Context.class);
        method.setAccessible(true);
        return method.invoke(predictor, context);
    }

    /** initModel's steps after the licence check, with the state that the check left. */
    private void loadBehindCheck(int modelType, int activeState) throws Exception {
        predictor.setModelType(modelType);
        OcrPredictorNative.loadLibrary();
        // activeState holds the state the licence check would leave; with ACTIVE_NOT_AUTH the
        // native side returns no boxes.
        field("activeState", null, activeState);
        // Each load's boolean result is written into the static loaded field in turn.
        field("loaded", null, call("loadModel"));
        field("loaded", null, call("loadLabels"));
        OcrHelper.createWorkDir(context);
    }

    static Bitmap draw(String... lines) {
        // Each line gets an 80-pixel band plus 40 pixels of margin: one line gives 640 by 120, the
        // size readsJpegAsBitmap passes, and three lines give 640 by 280.
        Bitmap bitmap = Bitmap.createBitmap(640, 80 * lines.length + 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 70, 150, 230 and so on, so the middle of three lines lies nearest
            // the centre of a 280-pixel image.
            canvas.drawText(lines[i], 30, 70 + 80 * i, paint);
        }
        return bitmap;
    }

    private static Bitmap turn(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // Filtering is on; for 90 or 270 degrees the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    static List<String> labels(List<OcrResult> results) {
        List<String> labels = new ArrayList<>();
        for (OcrResult result : results) {
            labels.add(result.getLabel());
        }
        return labels;
    }

    private List<String> read(int modelType, Bitmap image, int angle) throws Exception {
        // Each read reloads for its model type, so one test can try several types in turn.
        loadBehindCheck(modelType, OcrConstants.ACTIVE_SUCCESS);
        return labels(predictor.runOcrPredictor(image, angle));
    }

    @Test
    public void readsCommonText() throws Exception {
        // Both lines come back in top-to-bottom order with their inner spaces.
        assertEquals(Arrays.asList("车牌 京A12345 停车", "Hello OCR 2024"),
                read(OcrConstants.MODEL_TYPE_CH_EN_3, draw("车牌 京A12345 停车", "Hello OCR 2024"), 0));
    }

    @Test
    public void readsPlateFromLine() throws Exception {
        // The plate type returns only the plate cut out of its line, and the date line yields
        // nothing.
        assertEquals(Arrays.asList("京A12345"),
                read(OcrConstants.MODEL_TYPE_CH_EN_3_PLATE, draw("车牌 京A12345 停车", "日期 2024"), 0));
    }

    @Test
    public void readsPhoneNumberFirstInReadingOrder() throws Exception {
        String[] lines = {"客户 张三", "Tel 13812345678", "备用 13987654321"};
        for (int type : new int[]{OcrConstants.MODEL_TYPE_CH_EN_3_PHONE_NUMBER, OcrConstants.MODEL_TYPE_CH_EN_3_NUMBER_NAME}) {
            // Both phone model types expect only the first number, not the backup on the next
            // line.
            assertEquals(Arrays.asList("13812345678"), read(type, draw(lines), 0));
            // Upside down, the direction flag picks the lowest box: the first line as read.
            assertEquals(Arrays.asList("13812345678"), read(type, turn(draw(lines), 180), 0));
        }
    }

    @Test
    public void readsNormalizedVin() throws Exception {
        // The prefix and colon are dropped, leaving only the 17-character number.
        assertEquals(Arrays.asList("LSVAU2180N2183294"),
                read(OcrConstants.MODEL_TYPE_EN_VIN, draw("vin: LSVAU2180N2183294"), 0));
    }

    @Test
    public void readsDigitsNearestCentreAndBeeps() throws Exception {
        // The comma reads as a decimal point and the unit is dropped; 36,6 wins as the line
        // nearest the centre, its baseline at 150 in a 280-pixel-high image.
        assertEquals(Arrays.asList("36.6"), read(OcrConstants.MODEL_TYPE_DIGIT, draw("12.5", "36,6 kg", "88"), 0));
        // Idling the main looper lets the posted tone play before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ToneGenerator.TONE_DTMF_4, ShadowToneGenerator.getPlayedTones().get(0).type());

        // With no digits the list is empty, and the error tone is the second one played.
        assertEquals(0, predictor.runOcrPredictor(draw("no digits"), 0).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(1).type());
        // The centre is the upright image's.
        assertEquals("36.6", predictor.runOcrPredictor(turn(draw("12.5", "36,6 kg", "88"), 270), 90).get(0).getLabel());
    }

    @Test
    public void readsProductNumber() throws Exception {
        // Only the number with its X check character is kept, and the date line is dropped.
        assertEquals(Arrays.asList("11010519491231002X"),
                read(OcrConstants.MODEL_TYPE_PRODUCT_NUMBER, draw("编号 11010519491231002X", "日期 2024"), 0));
    }

    @Test
    public void readsIdWithoutChinese() throws Exception {
        // The Chinese is removed but the space that followed it stays.
        assertEquals(Arrays.asList(" A1234567"), read(OcrConstants.MODEL_TYPE_ID, draw("号码 A1234567", "姓名"), 0));
    }

    @Test
    public void readsEngineCodeOnSheet() throws Exception {
        // The sheet type keeps the whole line with the engine code, Chinese word included.
        assertEquals(Arrays.asList("发动机 WP10.336"),
                read(OcrConstants.MODEL_TYPE_SHEET, draw("发动机 WP10.336", "日期 2024"), 0));
    }

    @Test
    public void readsEnglish() throws Exception {
        assertEquals(Arrays.asList("Hello OCR 2024"), read(OcrConstants.MODEL_TYPE_EN, draw("Hello OCR 2024"), 0));
    }

    @Test
    public void readsTurnedImageAtItsAngle() throws Exception {
        for (int angle : new int[]{90, 270}) {
            // Each image is turned by 360 minus the angle, and the angle itself is passed, so the
            // text reads upright.
            assertEquals(Arrays.asList("Hello OCR 2024"),
                    read(OcrConstants.MODEL_TYPE_CH_EN_3, turn(draw("Hello OCR 2024"), 360 - angle), angle));
        }
        // Turned by 0 degrees, an immutable bitmap comes back as itself and stays usable.
        assertFalse(OcrHelper.rotateBitmap(draw("Hello").copy(Bitmap.Config.ARGB_8888, false), 0).isRecycled());
    }

    @Test
    public void readsJpegAsBitmap() throws Exception {
        Bitmap image = draw("车牌 京A12345 停车");
        List<String> fromBitmap = read(OcrConstants.MODEL_TYPE_CH_EN_3, image, 0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG bytes, with the bitmap's own size of 640 by 120, must give the same labels as
        // the bitmap.
        assertEquals(fromBitmap, labels(predictor.runOcrPredictor(jpeg.toByteArray(), 640, 120, 0)));
    }

    @Test
    public void debugSavesSnapshotWhileSpaceLasts() throws Exception {
        // The directory createWorkDir uses under the app's external documents folder.
        File workDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "iOcr");
        predictor.enableDebug(true);
        read(OcrConstants.MODEL_TYPE_CH_EN_3, draw("Hello OCR 2024"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Before any storage figures are registered, the test expects no snapshot files.
        assertEquals(0, workDir.list().length);

        // Registers free space on external storage so that the snapshot can be written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 600000, 500000, 500000);
        predictor.runOcrPredictor(draw("Hello OCR 2024"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The files appear off the test thread, so this polls up to 100 times at 50 ms, about five
        // seconds, for the image and its text file.
        for (int i = 0; i < 100 && workDir.list().length < 2; i++) {
            Thread.sleep(50);
        }
        String[] names = workDir.list();
        Arrays.sort(names);
        // Sorted, a .jpg comes just before the .txt of the same name, so the two must share a
        // stem.
        assertEquals(names[0].replace(".jpg", ".txt"), names[1]);
        String text = new String(Files.readAllBytes(new File(workDir, names[1]).toPath()), "UTF-8");
        // The text begins with the index, the label and a confidence starting with 0.
        assertTrue(text, text.startsWith("1: Hello OCR 2024 0."));
    }

    @Test
    public void warmUpReadsWarmupImage() throws Exception {
        loadBehindCheck(OcrConstants.MODEL_TYPE_CH_EN_3, OcrConstants.ACTIVE_SUCCESS);
        // handler is an instance field, so the predictor is the owner, and null leaves the field
        // unchanged.
        Handler handler = (Handler) field("handler", predictor, null);
        // The message carries the Context as obj; idling the main looper then handles it.
        handler.sendMessage(handler.obtainMessage(OcrConstants.REQUEST_WARMUP_MODEL, context));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Predictor").stream()
                .anyMatch(log -> log.msg.contains("result='Warm up 2022'")));
    }

    @Test
    public void releasedOrUnlicensedModelReadsNothing() throws Exception {
        loadBehindCheck(OcrConstants.MODEL_TYPE_CH_EN_3, OcrConstants.ACTIVE_NOT_AUTH);
        // Unlicensed, the run gives an empty list rather than null.
        assertEquals(0, predictor.runOcrPredictor(draw("Hello OCR 2024"), 0).size());
        predictor.releaseModel();
        // After release, both the bitmap and the byte-array overloads return null.
        assertNull(predictor.runOcrPredictor(draw("Hello OCR 2024"), 0));
        assertNull(predictor.runOcrPredictor(new byte[]{1, 2, 3}, 1, 1, 0));

        // Release waits while a run holds the predictor.
        Thread release = new Thread(predictor::releaseModel);
        // While this thread holds the predictor's monitor, the release thread must block, which
        // shows that releaseModel locks the same instance. The loop yields until that thread
        // blocks or ends.
        synchronized (predictor) {
            release.start();
            while (release.isAlive() && release.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            assertEquals(Thread.State.BLOCKED, release.getState());
        }
        // Leaving the synchronized block lets the release finish.
        release.join();
    }

    @Test
    public void loadingCopiesAssetSubfolders() throws Exception {
        File target = new File(context.getCacheDir(), "copied");
        // Copies the asset folder named copied, with its subfolder, into the cache dir; both files
        // must arrive with their trailing newline.
        OcrHelper.copyAssetDir(context, "copied", target.getPath());
        assertEquals("sub\n", new String(Files.readAllBytes(new File(target, "sub/line.txt").toPath()), "UTF-8"));
        assertEquals("top\n", new String(Files.readAllBytes(new File(target, "top.txt").toPath()), "UTF-8"));
    }
}
