/*
 * Supports an on-device OCR flow: it copies bundled assets into app storage, resizes and rotates
 * input bitmaps, turns a bitmap into a planar normalized float array, and post-processes
 * recognition results. Each filter method takes a list of OcrResult, keeps entries that pass a
 * text rule, often rewrites their result text in place, and returns a new list. Several filters
 * also require confidence above CONFIDENCE_THRESHOLD, and several delegate pattern checks to
 * RecognitionFilter. createWorkDir sets the static workDir that backupResults and
 * saveResultSnapshot build their paths from, so it has to run before them.
 */
package com.lorrevan.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 任务协助类
 * 包括 文件拷贝文件夹创建，格式解析，图片缩放，旋转，保存，以及识别结果的保存
 */
public class OcrHelper {
    private static final String TAG = "Predictor";
    private static String workDir;
    /**
     * Chooses which color goes into which plane in bitmapToFloatArray; only RGB, BGR and GBR are
     * handled, and any other value makes that method return null. With BGR the first plane holds
     * blue, the second green and the third red.
     */
    private static final String CHANNEL_ORDER = "BGR";//BGR   RGB  GBR
    /**
     * Per-channel mean and standard deviation; the code here reads only index 0 of each, in the
     * one-channel gray path of bitmapToFloatArray.
     */
    static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    static final float[] STD = {0.229f, 0.224f, 0.225f};
    /**
     * Index 1 is read as the channel count that picks the branch in bitmapToFloatArray; with 3 the
     * three-plane color path runs.
     */
    public static final long[] INPUT_SHAPE = {1, 3, 960};
    /**
     * Results are kept only when confidence is strictly greater than this, so a score of exactly
     * 0.5 is dropped.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.5f;


    /**
     * Sets the shared workDir to an iOcr folder under the app's external documents directory and
     * creates it if absent; a failed mkdirs is only logged.
     */
    public static void createWorkDir(Context context) {
        workDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "iOcr";
        File file = new File(workDir);
        if (!file.exists() && !file.mkdirs()) {
            Log.e(TAG, "Make dir failed");
        }
    }


    /**
     * Copies one asset to a file path in 1 KB chunks, overwriting any existing file. Empty names
     * return at once; open, read or write errors are printed and swallowed, so the caller gets no
     * signal of failure.
     */
    public static void copyAssetFile(Context context, String oldname, String newname) {
        if (oldname.isEmpty() || newname.isEmpty()) {
            return;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = new BufferedInputStream(context.getAssets().open(oldname));
            os = new BufferedOutputStream(new FileOutputStream(new File(newname)));
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The output is closed first so its buffered bytes are flushed to the file.
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Recursively mirrors an asset folder into newname, creating the target folder first; each
     * entry is either copied as a file or descended into as a folder. Any exception stops the walk
     * and is only printed.
     */
    public static void copyAssetDir(Context context, String oldname, String newname) {
        if (oldname.isEmpty() || newname.isEmpty()) {
            return;
        }

        try {
            if (!new File(newname).exists()) {
                new File(newname).mkdirs();
            }
            String[] paths = context.getAssets().list(oldname);
            for (String p : paths) {
                String file = oldname + File.separator + p;
                String subFile = newname + File.separator + p;
                // An asset folder lists its entries, and an asset file lists none.
                if (context.getAssets().list(file).length > 0) {
                    copyAssetDir(context, file, subFile);
                } else {
                    copyAssetFile(context, file, subFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Splits str on delimiter, which String.split treats as a regex, after trimming and
     * lower-casing, then parses each trimmed piece. Example: " 0.5, 1.25 " with "," gives {0.5,
     * 1.25}. A piece that is not a number throws NumberFormatException.
     */
    public static float[] parseFloats(String str, String delimiter) {
        String[] pieces = str.trim().toLowerCase(Locale.getDefault()).split(delimiter);
        float[] floats = new float[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            floats[i] = Float.parseFloat(pieces[i].trim());
        }
        return floats;
    }


    /**
     * Same splitting as parseFloats but parsed as longs, e.g. "1,3,960" gives {1, 3, 960}; a
     * decimal piece such as "2.5" throws NumberFormatException.
     */
    public static long[] parseLongs(String str, String delimiter) {
        String[] pieces = str.trim().toLowerCase(Locale.getDefault()).split(delimiter);
        long[] longs = new long[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            longs[i] = Long.parseLong(pieces[i].trim());
        }
        return longs;
    }


    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isDebugEnabled() {
        return false;
    }


    /**
     * Shrinks the bitmap so its longer side is at most maxSize, keeping the aspect ratio, then
     * rounds each side down to a multiple of multiple, never below multiple itself. Example with
     * maxSize 960 and multiple 32: 1920x1080 gets ratio 0.5, giving 960x540, then 960x512. Images
     * already within maxSize are only rounded. multiple must not be zero, since it is used with %.
     */
    public static Bitmap scaleToMultiple(Bitmap bitmap, int maxSize, int multiple) {
        // 按比例缩放
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        int resizedWidth = originWidth;
        int resizedHeight = originHeight;
        if (Math.max(originWidth, originHeight) > maxSize) {
            float ratio = maxSize * 1.0f / Math.max(originWidth, originHeight);
            resizedWidth = (int) Math.floor(originWidth * ratio);
            resizedHeight = (int) Math.floor(originHeight * ratio);
        }
        // 缩放到 multiple 的倍数
        resizedWidth = resizedWidth - resizedWidth % multiple;
        // A side shorter than multiple rounds to 0, which createScaledBitmap rejects, so it is
        // raised to one multiple: width 20 with multiple 32 becomes 32.
        if (resizedWidth == 0) {
            resizedWidth = multiple;
        }
        resizedHeight = resizedHeight - resizedHeight % multiple;
        if (resizedHeight == 0) {
            resizedHeight = multiple;
        }

        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
    }


    /**
     * On success the input bitmap is recycled and must not be used again, unless the platform
     * returned it as the result. On OutOfMemoryError the result is null and the input is left
     * intact.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);

        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Recycling when createBitmap handed back the same object would free the bitmap being
            // returned.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return rotatedBitmap;
    }


    /**
     * Writes the bitmap as a JPEG at quality 99, deleting any existing file at that path first;
     * errors are only logged.
     */
    public static void saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 99, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
    }


    /**
     * Builds one numbered display line per result, such as "1: text", while logging each result's
     * text, score and points. An empty list gives an empty string.
     */
    public static String formatResults(ArrayList<TextBox> ocrResults) {
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < ocrResults.size(); ++i) {
            TextBox result = ocrResults.get(i);
            StringBuilder sb = new StringBuilder("");
            // 输出置信度和所有点坐标
            sb.append(result.getText()).append(" ").append(result.getScore()).append("; Points: ");
            for (Point p : result.getPoints()) {
                sb.append("(").append(p.x).append(",").append(p.y).append(") ");
            }
            Log.i(TAG, sb.toString());
            // 获取识别结果
            stringBuffer.append(i + 1).append(": ").append(result.getText()).append("\n");
        }

        return stringBuffer.toString();
    }


    /**
     * Writes one numbered line per result, with label, confidence and points, to fileName inside
     * workDir, replacing earlier contents because the stream does not append. A null fileName
     * returns without writing, and the text is encoded with the platform default charset. Example
     * line: "1: AB12 0.93; Points: (10,20) (50,20) ".
     */
    public static void backupResults(ArrayList<OcrResult> ocrResults, String fileName) {
        if (fileName == null) {
            Log.d(TAG, "backupAuthFile  no file backup ");
            return;
        }
        // workDir must already be set by createWorkDir; until then it is null and the path begins
        // with the text "null".
        File resultFile = new File(workDir + File.separator + fileName);
        if (!resultFile.exists()) {
            try {
                resultFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create file failed");
                return;
            }
        }

        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < ocrResults.size(); ++i) {
            OcrResult result = ocrResults.get(i);
            StringBuilder sb = new StringBuilder("");
            // 输出置信度和所有点坐标
            sb.append(result.getLabel()).append(" ").append(result.getConfidence()).append("; Points: ");
            for (Point p : result.getPoints()) {
                sb.append("(").append(p.x).append(",").append(p.y).append(") ");
            }

            // 获取识别结果
            stringBuffer.append(i + 1).append(": ").append(sb.toString()).append("\n");
        }

        try {
            FileOutputStream out = new FileOutputStream(resultFile);
            out.write(stringBuffer.toString().getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Free external storage in whole megabytes: the division runs on longs before widening, so
     * 1,572,864 bytes gives 1.0, not 1.5.
     */
    public static float getAvailableSpaceMb() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableBytes = stat.getAvailableBytes();
        return (availableBytes / 1024) / 1024;
    }


    /**
     * Keeps results whose text contains a known engine model code and whose confidence passes the
     * threshold; the kept objects are not modified.
     */
    public static ArrayList<OcrResult> filterByEngineModel(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        for (OcrResult ocrResult : ocrResults) {
            String label = RecognitionFilter.filterEngineModel(ocrResult.result);
            if (label != null && ocrResult.confidence > CONFIDENCE_THRESHOLD) {
                confirmedResults.add(ocrResult);
            }
        }
        return confirmedResults;
    }


    /**
     * Keeps results with non-empty text above the threshold, preserving input order and modifying
     * nothing.
     */
    public static ArrayList<OcrResult> filterNonEmpty(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        for (OcrResult ocrResult : ocrResults) {
            String label = ocrResult.result;
            if (label != null && label.length() > 0 && ocrResult.confidence > CONFIDENCE_THRESHOLD) {
                confirmedResults.add(ocrResult);
            }
        }
        return confirmedResults;
    }


    /**
     * First tries each qualifying result alone, replacing its text with the extracted plate
     * number, so the caller's objects carry the plate text afterwards. The joined fallback builds
     * one new result with a fixed confidence of 0.98 instead of reusing an input object.
     */
    public static ArrayList<OcrResult> filterPlateNumbers(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        StringBuffer stringBuffer = new StringBuffer("");
        for (OcrResult ocrResult : ocrResults) {
            String label = ocrResult.result;
            if (label != null && label.length() > 0 && ocrResult.confidence > CONFIDENCE_THRESHOLD) {
                String filtered = RecognitionFilter.extractPlateNumber(ocrResult.result);
                if (filtered != null) {
                    ocrResult.result = filtered;
                    confirmedResults.add(ocrResult);
                }
            }
        }

        if (confirmedResults.size() < 1) {
            // 逐条未匹配时，拼接全部文本再提取一次
            for (OcrResult ocrResult : ocrResults) {
                String label = ocrResult.result;
                if (label != null && label.length() > 0 && ocrResult.confidence > CONFIDENCE_THRESHOLD) {
                    stringBuffer.append(ocrResult.result);
                }
            }
            String label = stringBuffer.toString();
            // Seven is the shortest length extractPlateNumber can match, so shorter joined text is
            // not tried.
            if (label.length() >= 7) {
                String filtered = RecognitionFilter.extractPlateNumber(label);
                OcrResult confirmedResult = new OcrResult();
                confirmedResult.result = filtered;
                confirmedResult.confidence = 0.98f;
                confirmedResults.add(confirmedResult);
            }
        }
        return confirmedResults;
    }


    /**
     * Cleans each result down to digits, '+', spaces and '*', and keeps it when the whole text, or
     * one space-separated piece, is an 11-digit number starting with 1, optionally prefixed by 86
     * or +86, or a masked form such as 138****5678. The survivors are then reduced to a single
     * result chosen by vertical position. No confidence threshold applies here.
     */
    public static ArrayList<OcrResult> filterPhoneNumbers(ArrayList<OcrResult> ocrResults, boolean clsFlag) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        int nSize = ocrResults.size();
        String regularAllPhone = "(^((\\+86)|(86))1[0-9]{10}$)|(^1[0-9]{10}$)|(^1[0-9]{2}[*]{4}[0-9]{4}$)";
        String regularDePhone = "[^0-9|+| |*]";
        int axisY = 0;
        for (int i = 0; i < nSize; i++) {
            OcrResult ocrResult = ocrResults.get(i);
            String label = ocrResult.result.replaceAll(regularDePhone, "");
            // Texts shorter than 11 characters after cleaning cannot hold a full number and are
            // skipped.
            if (label.length() >= 11) {
                if (label.matches(regularAllPhone)) {
                    ocrResult.result = label;
                    confirmedResults.add(ocrResult);
                } else {
                    // Example: "Tel: 13812345678" cleans to " 13812345678"; the leading space
                    // defeats the anchored match, so splitting on spaces yields "" and
                    // "13812345678", and the second piece is kept.
                    String[] strPartial = label.split(" ");
                    if (strPartial != null && strPartial.length > 1) {
                        for (String tempPhone : strPartial) {
                            if (tempPhone.matches(regularAllPhone)) {
                                ocrResult.result = tempPhone;
                                confirmedResults.add(ocrResult);
                            }
                        }
                    }
                }
            }
        }

        if (confirmedResults.size() > 0) {
            // clsFlag 为 true 时取最靠下的结果，否则取最靠上的结果
            int targetIndex = 0;
            if (clsFlag) {
                axisY = 0;
            } else {
                axisY = Integer.MAX_VALUE;
            }

            Log.d(TAG, " clsFlag = " + clsFlag);
            for (int i = 0; i < confirmedResults.size(); i++) {
                OcrResult rec = confirmedResults.get(i);
                // Only the first point's y is compared, so every kept result needs at least one
                // point; the strict comparisons keep the earlier result on a tie.
                Point point = rec.getPoints().get(0);
                if (clsFlag) {
                    if (point.y > axisY) {
                        axisY = point.y;
                        targetIndex = i;
                    }
                } else {
                    if (point.y < axisY) {
                        axisY = point.y;
                        targetIndex = i;
                    }
                }
            }

            OcrResult targetResult = confirmedResults.get(targetIndex);
            // The list is cleared and refilled so the caller gets at most one phone number.
            confirmedResults.clear();
            confirmedResults.add(targetResult);
        }
        return confirmedResults;
    }


    /**
     * Saves the image as fileTitle.jpg in workDir and the results as fileTitle.txt beside it;
     * backupResults adds the workDir prefix itself, so only the bare name is passed.
     */
    public static void saveResultSnapshot(Bitmap bitmap, ArrayList<OcrResult> ocrResults, String fileTitle) {
        String imageName = workDir + File.separator + fileTitle + ".jpg";
        saveBitmap(bitmap, imageName);
        String txtName = fileTitle + ".txt";
        backupResults(ocrResults, txtName);
    }


    /**
     * Converts a bitmap to a planar float array in channel, height, width order: plane 0 holds
     * every pixel of the first channel, then plane 1, then plane 2. Example: a 2x2 bitmap gives 12
     * floats, and pixel (x=1, y=0) lands at indexes 1, 5 and 9. Returns null for an unknown
     * channel order or count.
     */
    public static float[] bitmapToFloatArray(Bitmap bitmap) {
        int channel = (int) INPUT_SHAPE[1];
        float[] floatVal = new float[channel * bitmap.getWidth() * bitmap.getHeight()];
        if (channel == 3) {
            int[] channelIdx = null;
            int[] channelStride = null;
            switch (CHANNEL_ORDER) {
                case "RGB":
                    channelIdx = new int[]{0, 1, 2};
                    break;
                case "BGR":
                    channelIdx = new int[]{2, 1, 0};
                    break;
                case "GBR":
                    channelIdx = new int[]{1, 2, 0};
                    break;
                default:
                    return null;
            }
            // Start offsets of the second and third planes: one and two times the pixel count.
            channelStride = new int[]{bitmap.getWidth() * bitmap.getHeight(), bitmap.getWidth() * bitmap.getHeight() * 2};

            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            // One bulk read of all pixels, row by row with a stride equal to the width, avoids a
            // getPixel call per pixel.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pix = pixels[y * bitmap.getWidth() + x];
                    int[] data = new int[]{Color.red(pix), Color.green(pix), Color.blue(pix)};
                    // 预先计算好的各通道归一化查找表
                    float[][] convert = NormalizeTable.values;

                    // With BGR, channelIdx is {2,1,0}, so plane 0 takes the blue value looked up
                    // in row 2 of the table, and so on; each row is indexed by the 0-255 channel
                    // value.
                    floatVal[y * bitmap.getWidth() + x] = convert[channelIdx[0]][data[channelIdx[0]]];
                    floatVal[y * bitmap.getWidth() + x + channelStride[0]] = convert[channelIdx[1]][data[channelIdx[1]]];
                    floatVal[y * bitmap.getWidth() + x + channelStride[1]] = convert[channelIdx[2]][data[channelIdx[2]]];
                }
            }

        } else if (channel == 1) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixelColor = bitmap.getPixel(x, y);
                    // Gray is the plain average of the three channels scaled to 0..1, then
                    // normalized with the first mean and deviation; a white pixel gives (1 -
                    // 0.485) / 0.229, about 2.25.
                    float gray = (Color.red(pixelColor) + Color.green(pixelColor) + Color.blue(pixelColor)) / 3.0F / 255.0F;
                    float normalizedGray = (gray - MEAN[0]) / STD[0];
                    floatVal[y * bitmap.getWidth() + x] = normalizedGray;
                }
            }
        } else {
            Log.i(TAG, "Unsupported channel size " + channel +
                    ",  only channel 1 and 3 is supported!");
            return null;
        }
        return floatVal;
    }


    /**
     * Keeps results above the threshold and rewrites their text with normalizeText, dropping any
     * whose text becomes empty, for example "--".
     */
    public static ArrayList<OcrResult> filterNormalized(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        for (OcrResult ocrResult : ocrResults) {
            if (TextUtils.isEmpty(ocrResult.result) || !(ocrResult.confidence > CONFIDENCE_THRESHOLD))
                continue;
            String result = normalizeText(ocrResult.result);
            if (TextUtils.isEmpty(result))
                continue;
            ocrResult.result = result;
            confirmedResults.add(ocrResult);
        }
        return confirmedResults;
    }


    /**
     * Keeps the leading number of each qualifying text, after turning commas into dots so a
     * decimal comma counts. Example: "12,5 kg" becomes "12.5", while "kg 12" is dropped because
     * the pattern is anchored at the start.
     */
    public static ArrayList<OcrResult> filterNumeric(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        String pattern = "^\\d+(\\.\\d+)?";
        for (OcrResult ocrResult : ocrResults) {
            if (TextUtils.isEmpty(ocrResult.result) || !(ocrResult.confidence > CONFIDENCE_THRESHOLD))
                continue;

            String result = ocrResult.result;
            result = result.replaceAll(",", ".");
            Pattern numberPattern = Pattern.compile(pattern);
            Matcher matcher = numberPattern.matcher(result);
            if (matcher.find()) {
                String label = matcher.group();
                Log.d(TAG, "lable = " + label);
                ocrResult.result = label;
                confirmedResults.add(ocrResult);
            }
        }
        return confirmedResults;
    }


    /**
     * Strips each text to digits and X or x, and returns at most one result: the first whose
     * stripped text passes RecognitionFilter.isValidIdCard. Raw texts under 15 characters are
     * skipped before stripping, since the shortest accepted form has 15 digits. Confidence is not
     * checked.
     */
    public static ArrayList<OcrResult> filterIdNumbers(ArrayList<OcrResult> ocrResults) {
        Log.d(TAG, "filterIdNumber");
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        for (OcrResult ocrResult : ocrResults) {
            if (ocrResult.result == null || ocrResult.result.length() < 15)
                continue;

            String label = ocrResult.result.replaceAll("[^0-9|X|x]", "");
            Log.d(TAG, "lable = " + label);
            if (!TextUtils.isEmpty(label) && RecognitionFilter.isValidIdCard(label)) {
                ocrResult.result = label;
                confirmedResults.add(ocrResult);
                break;
            }
        }
        return confirmedResults;
    }


    /**
     * Keeps results whose text, with everything but ASCII letters and digits removed, is at least
     * 8 characters long and not letters alone. The pattern is anchored at both ends, so the loop
     * finds at most one match, the whole stripped text. Example: "AB-1234-5678" becomes
     * "AB12345678" and is kept, while "ABCDEFGH" is ignored. No confidence check applies.
     */
    public static ArrayList<OcrResult> filterAlphanumeric(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        String nonAlphanumeric = "[^0-9a-zA-Z]";// 替换掉非数字字母的字符
        String pattern = "^([0-9a-zA-Z]{8,}$)";
        String lettersOnly = "^([a-zA-Z]{8,}$)";
        for (OcrResult ocrResult : ocrResults) {
            if (TextUtils.isEmpty(ocrResult.result))
                continue;

            String label = ocrResult.result.replaceAll(nonAlphanumeric, "");
            if (label.length() < 8)
                continue;
            Log.d(TAG, "lable  = " + label);
            Pattern alphanumericPattern = Pattern.compile(pattern);
            Matcher matcher = alphanumericPattern.matcher(label);

            while (matcher.find()) {
                String find = matcher.group();
                Log.d(TAG, "find = " + find);
                if (find.matches(lettersOnly)) {
                    Log.d(TAG, "ignore ");
                } else {
                    ocrResult.result = find;
                    confirmedResults.add(ocrResult);
                }
            }
        }
        return confirmedResults;
    }


    public static String normalizeText(String text) {
        text = text.replaceAll("[O|o|Q]", "0");
        text = text.replaceAll("[I]", "1");
        text = text.replaceAll("[^0-9A-Z]", "");
        return text;
    }


    /**
     * Removes Han characters in the range U+4E00 to U+9FA5 from each text and keeps the rest when
     * at least 3 characters remain; for example, two Han characters followed by "A12" become
     * "A12".
     */
    public static ArrayList<OcrResult> filterStripChinese(ArrayList<OcrResult> ocrResults) {
        ArrayList<OcrResult> confirmedResults = new ArrayList<OcrResult>();
        String chineseCharacter = "[\\u4e00-\\u9fa5]";// 替换汉字字符
        for (OcrResult ocrResult : ocrResults) {
            if (TextUtils.isEmpty(ocrResult.result))
                continue;
            String label = ocrResult.result.replaceAll(chineseCharacter, "");
            if (label.length() < 3)
                continue;
            ocrResult.result = label;
            confirmedResults.add(ocrResult);
            Log.d(TAG, "lable  = " + label);
        }
        return confirmedResults;
    }


    /**
     * Returns true when Build.MANUFACTURER equals one fixed name, ignoring case; a null
     * manufacturer or board gives false.
     */
    public static boolean isIDataDevice() {
        String product = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String board = Build.BOARD;
        if (product == null || board == null)
            return false;
        Log.e(TAG, "product is " + product);
        if (product.equalsIgnoreCase("iData"))
            return true;
        return false;
    }


}
