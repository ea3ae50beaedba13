/*
 * Holds one detected region as returned by OcrPredictorNative.runImage: polygon points, one
 * dictionary index per recognized character, and a score. Predictor maps the indices to label
 * strings.
 */
package com.lorrevan.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Text item data
 */

public class TextBox {
    private List<Point> points = new ArrayList<Point>();
    /**
     * Indices point into Predictor's labels, where index 0 is the placeholder entry.
     */
    private List<Integer> labelIndices = new ArrayList<Integer>();
    private String text;
    private float score;

    public void addPoint(int x, int y) {
        Point pt = new Point(x, y);
        points.add(pt);
    }

    public void addLabelIndex(int i) {
        labelIndices.add(i);
    }

    public List<Point> getPoints() {
        return this.points;
    }

    public List<Integer> getLabelIndices() {
        return this.labelIndices;
    }

    public String getText() { return this.text;}

    public void setText(String text) {this.text = text;}

    public float getScore() {return  this.score; }

    public void setScore(float score) {this.score = score;}
}
