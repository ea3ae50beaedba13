/*
 * Holds the pattern checks that OcrHelper's filters run on recognized text: a substring test
 * against known engine model codes, a format and checksum test for identity card numbers, and a
 * regular-expression extraction of vehicle plate numbers. Every method is static and keeps no
 * state between calls.
 */
package com.lorrevan.ocr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 识别结果过滤器
 */
public class RecognitionFilter {
    private static final String TAG = "Predictor";
    private static final String[] provinceNames = {
            "京", "津", "沪", "渝", "冀", "吉", "辽", "黑", "湘", "鄂", "甘", "晋", "陕", "豫",
            "川", "云", "桂", "蒙", "贵", "青", "藏", "新", "宁", "粤", "琼", "闽",
            "苏", "浙", "赣", "鲁", "皖"
    };
    private static final String[] engineModels = {"WP", "WP10", "WP12", "CA", "CA4", "CA6", "YC", "YC4", "YC6", "WD615", "D10", "D12",
            "ISF", "ISG", "ISD", "ISB", "ISL", "ISM", "MC", "EQH", "SFM", "YZ", "YN"};


    /**
     * Returns the label unchanged when it contains any listed code, else null; since "WP" is
     * listed, a label containing WP10 already matches on the first entry.
     */
    public static String filterEngineModel(String label) {

        if (label == null) {
            return null;
        }

        for (String model : engineModels) {
            // The label is upper-cased with the root locale before the substring test, so
            // lower-case input such as "wp10" still matches in every device locale.
            if (label.toUpperCase(Locale.ROOT).contains(model)) {
                return label;
            }
        }
        return null;
    }


    /**
     * Accepts an 18-character number (century 18, 19 or 20, last character a digit or X or x) or a
     * 15-digit number, with month and day ranges checked by the pattern. For the 18-character form
     * the last character must also equal the checksum: the first 17 digits are weighted and
     * summed, and the sum modulo 11 indexes the check table. Example: a weighted sum of 167 gives
     * 167 % 11 = 2, so the last character must be X. 15-digit numbers pass on the pattern alone.
     */
    public static boolean isValidIdCard(String cardNumber) {
        if (null == cardNumber || "".equals(cardNumber)) {
            return false;
        }
        String regularExpression = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = cardNumber.matches(regularExpression);
        if (!matches) {
            return false;
        }


        if (cardNumber.length() == 18) {
            try {
                char[] charArray = cardNumber.toCharArray();
                //身份证前17位每位加权因子
                int[] idCardWi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                //身份证第18位校验码
                String[] idCardY = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};

                //第18位校验码
                int sum = 0;
                for (int i = 0; i < idCardWi.length; i++) {
                    int current = Integer.parseInt(String.valueOf(charArray[i]));
                    int count = current * idCardWi[i];
                    sum += count;
                }
                char idCardLast = charArray[17];
                int idCardMod = sum % 11;//获取校验位
                // Both sides are upper-cased so a lower-case x matches X.
                if (idCardY[idCardMod].toUpperCase().equals(String.valueOf(idCardLast).toUpperCase())) {
                    return true;
                } else {
                    Log.d(TAG, "身份证最后一位:" + String.valueOf(idCardLast).toUpperCase() +
                            "错误,正确的应该是:" + idCardY[idCardMod].toUpperCase());
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "异常:" + cardNumber);
                return false;
            }
        }
        return matches;
    }

    /**
     * Removes every character outside digits, upper-case letters and the listed leading and
     * trailing plate characters, then looks for a plate: one leading character, a letter, 4 or 5
     * letters or digits, and one final character, 7 or 8 in all. Cleaned text of length 7 or 8
     * must match whole; longer text is scanned and the last match wins, because each find
     * overwrites the previous one. Shorter text, or text with no match, gives null. Lower-case
     * letters are removed, not converted, and the input must not be null.
     */
    public static String extractPlateNumber(String plateNumber) {
        String extractNumber = null;
        StringBuilder sbPlateNumRegExp = new StringBuilder();
        sbPlateNumRegExp.append("[\\u4EAC\\u6D25\\u5180\\u664B\\u8499\\u8FBD\\u5409\\u9ED1\\u6CAA\\u82CF\\u6D59\\u7696\\u95FD\\u8D63\\u9C81\\u8C6B\\u9102\\u6E58\\u7CA4\\u6842\\u743C\\u6E1D\\u5DDD\\u8D35\\u4E91\\u85CF\\u9655\\u7518\\u9752\\u5B81\\u65B0]"
                + "[A-Z]"
                + "[0-9A-Z]{4,5}"
                + "[0-9A-Z\\u5B66\\u6302\\u8B66\\u6E2F\\u9886]");
        plateNumber = plateNumber.replaceAll("[^0-9A-Z\\u4EAC\\u6D25\\u5180\\u664B\\u8499\\u8FBD\\u5409\\u9ED1\\u6CAA\\u82CF\\u6D59\\u7696\\u95FD\\u8D63\\u9C81\\u8C6B\\u9102\\u6E58\\u7CA4\\u6842\\u743C\\u6E1D\\u5DDD\\u8D35\\u4E91\\u85CF\\u9655\\u7518\\u9752\\u5B81\\u65B0" +
                "\\u5B66\\u6302\\u8B66\\u6E2F\\u9886]", "");
        int nLen = plateNumber.length();

        if (nLen == 7 || nLen == 8) {
            if (plateNumber.matches(sbPlateNumRegExp.toString())) {
                extractNumber = plateNumber;
            }
        } else if (nLen > 8) {

            Pattern pattern = Pattern.compile(sbPlateNumRegExp.toString());

            Matcher matcher = pattern.matcher(plateNumber);

            while (matcher.find()) {
                extractNumber = matcher.group();
            }
        }
        return extractNumber;
    }

    public static ArrayList<OcrResult> filterResults(ArrayList<OcrResult> recognitionList) {
        return null;
    }


}
