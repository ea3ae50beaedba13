/*
 * Checks the rules under recognition: plate and ID-number checks, the result filters with their
 * confidence cut, plate joining, phone choice by text direction, scaling and the tensor layout.
 * Results are built by hand from a text, a confidence and one point whose y gives the box's top,
 * so each rule runs without the engine.
 */
package com.lorrevan.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the recognition jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static OcrResult result(String text, float confidence, int top) {
        OcrResult result = new OcrResult();
        result.result = text;
        result.confidence = confidence;
        // One point is enough here; its y places the box vertically for the phone tests.
        result.addPoints(new Point(0, top));
        return result;
    }

    private static ArrayList<OcrResult> results(OcrResult... results) {
        return new ArrayList<>(Arrays.asList(results));
    }

    @Test
    public void extractsPlateNumbers() {
        // The middle dot is dropped and an eight-character plate is kept whole. From two plates in
        // one string, the later one, 沪C6789警, is expected. A digit right after the province
        // character, or too few characters, gives null.
        assertEquals("京A12345", RecognitionFilter.extractPlateNumber("京A·12345"));
        assertEquals("粤B12345D", RecognitionFilter.extractPlateNumber("粤B12345D"));
        assertEquals("沪C6789警", RecognitionFilter.extractPlateNumber("车牌京A12345和沪C6789警"));
        assertNull(RecognitionFilter.extractPlateNumber("京1A2345"));
        assertNull(RecognitionFilter.extractPlateNumber("京A123"));
    }

    @Test
    public void checksIdCardNumbers() {
        assertTrue(RecognitionFilter.isValidIdCard("11010519491231002X"));
        assertTrue(RecognitionFilter.isValidIdCard("11010519491231002x"));
        assertFalse(RecognitionFilter.isValidIdCard("110105194912310021"));
        // The 15-digit form, with no check character, passes.
        assertTrue(RecognitionFilter.isValidIdCard("110105491231002"));
        // Here the month digits are 13.
        assertFalse(RecognitionFilter.isValidIdCard("110105194913310021"));
        assertFalse(RecognitionFilter.isValidIdCard(""));
    }

    @Test
    public void filtersKeepOnlyConfidenceAboveHalf() {
        // Confidence must be above 0.5, so 0.5 fails and 0.51 passes, and empty text fails even at
        // 0.9.
        assertEquals(Arrays.asList("b"), RecognitionTest.labels(OcrHelper.filterNonEmpty(
                results(result("a", 0.5f, 0), result("b", 0.51f, 0), result("", 0.9f, 0)))));
        // A lowercase wp10 line is kept, while WP12 at 0.5 and K9 are dropped.
        assertEquals(Arrays.asList("wp10 x"), RecognitionTest.labels(OcrHelper.filterByEngineModel(
                results(result("wp10 x", 0.9f, 0), result("WP12", 0.5f, 0), result("K9", 0.9f, 0)))));
        assertEquals(Arrays.asList("0A1B"), RecognitionTest.labels(OcrHelper.filterNormalized(
                results(result("oA I-b-B", 0.9f, 0), result("LSV", 0.4f, 0)))));
        // The comma becomes a decimal point and the unit goes; kg 12 and the 0.5 result 7 are
        // dropped.
        assertEquals(Arrays.asList("12.5"), RecognitionTest.labels(OcrHelper.filterNumeric(
                results(result("12,5kg", 0.9f, 0), result("kg 12", 0.9f, 0), result("7", 0.5f, 0)))));
        // The Chinese character is stripped but the space after it stays, and 姓名A1 is dropped.
        assertEquals(Arrays.asList(" AB1"), RecognitionTest.labels(OcrHelper.filterStripChinese(
                results(result("号 AB1", 0.9f, 0), result("姓名A1", 0.9f, 0)))));
        // The first number differs from the second only in its check digit and fails. Of the two
        // numbers that pass isValidIdCard, only the first comes back.
        assertEquals(Arrays.asList("440304199001010011"), RecognitionTest.labels(OcrHelper.filterIdNumbers(results(
                result("440304199001010012", 0.9f, 0), result("440304199001010011", 0.9f, 0),
                result("11010519491231002X", 0.9f, 0)))));
    }

    @Test
    public void joinsPlateSplitAcrossBoxes() {
        // A province-plus-letter box and a digits box are joined into one plate.
        List<OcrResult> plates = OcrHelper.filterPlateNumbers(results(result("京A", 0.9f, 0), result("12345", 0.9f, 0)));
        assertEquals(Arrays.asList("京A12345"), RecognitionTest.labels(plates));
        // The joined plate carries exactly 0.98, not either box's 0.9.
        assertEquals(0.98f, plates.get(0).confidence, 0f);
        // A lone prefix yields no plate.
        assertEquals(0, OcrHelper.filterPlateNumbers(results(result("京A", 0.9f, 0))).size());
    }

    @Test
    public void picksPhoneNumberByDirection() {
        // With direction false, the box with the smaller top, 100, is picked and its Tel prefix is
        // stripped.
        assertEquals(Arrays.asList("13812345678"), RecognitionTest.labels(OcrHelper.filterPhoneNumbers(results(
                result("Tel 139****5678", 0.9f, 300), result("Tel 13812345678", 0.9f, 100)), false)));
        // With direction true, the box with the larger top, 300, is picked, so the masked
        // 139****5678 is returned.
        assertEquals(Arrays.asList("139****5678"), RecognitionTest.labels(OcrHelper.filterPhoneNumbers(results(
                result("Tel 139****5678", 0.9f, 300), result("+8613812345678", 0.9f, 100)), true)));
        // With tops 850 and 900, false again picks the smaller, and the +86 prefix is kept.
        assertEquals(Arrays.asList("+8613812345678"), RecognitionTest.labels(OcrHelper.filterPhoneNumbers(results(
                result("Tel 139****5678", 0.9f, 900), result("+8613812345678", 0.9f, 850)), false)));
        // Thirteen digits are not taken as a phone number.
        assertEquals(0, OcrHelper.filterPhoneNumbers(results(result("1234567890123", 0.9f, 0)), false).size());
    }

    @Test
    public void scalesToMultiplesOf32() {
        // 1920 by 1080 is halved to fit 960, giving 540 high, which comes back as 512, the
        // multiple of 32 below it.
        Bitmap large = OcrHelper.scaleToMultiple(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), 960, 32);
        assertEquals(960, large.getWidth());
        assertEquals(512, large.getHeight());
        // 20 rises to 32, the smallest allowed multiple, and 100 drops to 96.
        Bitmap small = OcrHelper.scaleToMultiple(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888), 960, 32);
        assertEquals(32, small.getWidth());
        assertEquals(96, small.getHeight());
    }

    @Test
    public void laysTensorOutAsBlueGreenRedPlanes() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(1, 0, Color.rgb(255, 128, 0));
        // A 4 by 2 bitmap gives three planes of 8 floats, 24 in all; indices 1, 9 and 17 are pixel
        // (1,0) in each plane.
        float[] tensor = OcrHelper.bitmapToFloatArray(bitmap);
        assertEquals(24, tensor.length);
        // Plane 0 holds blue with mean 0.406 and std 0.225, plane 1 green with 0.456 and 0.224,
        // and plane 2 red with 0.485 and 0.229.
        assertArrayEquals(new float[]{(0 - 0.406f) / 0.225f, (128 / 255f - 0.456f) / 0.224f, (1 - 0.485f) / 0.229f},
                new float[]{tensor[1], tensor[9], tensor[17]}, 1e-5f);
        // Index 16 is the black pixel (0,0) in the red plane: (0 - 0.485) / 0.229.
        assertEquals(-0.485f / 0.229f, tensor[16], 1e-5f);
    }
}
