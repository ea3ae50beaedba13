/*
 * One recognized text region: its corner points, the decoded string and its confidence, filled in
 * by Predictor from a TextBox.
 */
package com.lorrevan.ocr;

import java.util.ArrayList;
import java.util.List;

public class OcrResult {
    /**
     * Fields are public and getPoints returns this same list, so callers share and can change it.
     */
    public List<android.graphics.Point> points = new ArrayList<android.graphics.Point>();
    public String result = "";
    public float confidence = 0f;

    public void addPoints(android.graphics.Point pt) {
        points.add(pt);
    }

    public List<android.graphics.Point> getPoints() {
        return this.points;
    }

    public String getLabel() {
        return this.result;
    }

    public float getConfidence() {
        return this.confidence;
    }

    @Override
    public String toString() {
        return "OcrResult{" +
                "points=" + points.toString() +
                ", result='" + result + '\'' +
                ", confidence=" + confidence +
                '}';
    }
}
