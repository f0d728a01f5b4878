/*
 * Stores the four corners of a scan quadrilateral as eight floats and converts them to and from a
 * text form and a list of PointF. The float list is kept in the order top-left, top-right,
 * bottom-left, bottom-right, each as x then y. The text form lists the corners top-left,
 * top-right, bottom-right, bottom-left, so fromString and toString swap the last two to
 * round-trip.
 */
package com.youdao.note.scan;

import android.graphics.PointF;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanQuad extends BaseData {

    private static final long serialVersionUID = -4004178019308365507L;
    
    /**
     * Either null or exactly eight values; null makes toString and toList return null.
     */
    private ArrayList<Float> mPointFs;
    
    public ScanQuad(PointF topLeft, PointF topRight, PointF bottomLeft,
            PointF bottomRight) {
        this.mPointFs = new ArrayList<Float>();
        this.mPointFs.add(topLeft.x);
        this.mPointFs.add(topLeft.y);
        this.mPointFs.add(topRight.x);
        this.mPointFs.add(topRight.y);
        this.mPointFs.add(bottomLeft.x);
        this.mPointFs.add(bottomLeft.y);
        this.mPointFs.add(bottomRight.x);
        this.mPointFs.add(bottomRight.y);
    }
    
    public ScanQuad(){
        
    }
    
    /**
     * Each step reads the text between the next braces, then drops everything through the next
     * dash. For "{1.0, 2.0}-{3.0, 2.0}-{3.0, 5.0}-{1.0, 5.0}" the third pair (3.0, 5.0) becomes
     * bottom-right and the fourth (1.0, 5.0) bottom-left.
     */
    public static ScanQuad fromString(String str){
        if (StringUtils.isBlank(str)) {
            return null;
        }
        PointF topLeft =  getPoint(str.substring(str.indexOf("{") + 1, str.indexOf("}")));
        str = str.substring(str.indexOf("-") + 1);
        PointF topRight =  getPoint(str.substring(str.indexOf("{") + 1, str.indexOf("}")));
        str = str.substring(str.indexOf("-") + 1);
        PointF bottomRight =  getPoint(str.substring(str.indexOf("{") + 1, str.indexOf("}")));
        str = str.substring(str.indexOf("-") + 1);
        PointF bottomLeft =  getPoint(str.substring(str.indexOf("{") + 1, str.indexOf("}")));
        return new ScanQuad(topLeft, topRight, bottomLeft, bottomRight);
    }
    
    /**
     * x is the text before the comma and y the text after the first space, so "3.0, 5.0" gives
     * (3.0, 5.0); the space after the comma is required.
     */
    private static PointF getPoint(String str){
        Float x = Float.valueOf(str.substring(0, str.indexOf(",")));
        Float y = Float.valueOf(str.substring(str.indexOf(" ") + 1));
        return new PointF(x, y);
    }
    
    /**
     * {1.09, 4.09}-{3.22, 1.09}-{3.22, 5.34}-{1.09, 5.34}
     */
    public String toString(){
        if (mPointFs == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Indices 6 and 7 (bottom-right) come before 4 and 5 (bottom-left) to match the order
        // fromString reads.
        builder.append("{").append(String.valueOf(mPointFs.get(0)))
               .append(", ").append(String.valueOf(mPointFs.get(1)))
               .append("}-{").append(String.valueOf(mPointFs.get(2)))
               .append(", ").append(String.valueOf(mPointFs.get(3)))
               .append("}-{").append(String.valueOf(mPointFs.get(6)))
               .append(", ").append(String.valueOf(mPointFs.get(7)))
               .append("}-{").append(String.valueOf(mPointFs.get(4)))
               .append(", ").append(String.valueOf(mPointFs.get(5)))
               .append("}");
        return builder.toString();
    }
    
    /**
     * Returns new points in stored order, which differs from the text order in its last two
     * entries.
     */
    public List<PointF> toList(){
        if (mPointFs == null) {
            return null;
        }
        List<PointF> result = new ArrayList<PointF>();
        result.add(new PointF(mPointFs.get(0), mPointFs.get(1)));
        result.add(new PointF(mPointFs.get(2), mPointFs.get(3)));
        result.add(new PointF(mPointFs.get(4), mPointFs.get(5)));
        result.add(new PointF(mPointFs.get(6), mPointFs.get(7)));
        return result;
    }

    public void setPointFs(ArrayList<PointF> pointFs) {
        // Any list not of size four clears the quad to null instead of keeping the old points.
        if (pointFs == null || pointFs.size() != 4) {
            this.mPointFs = null;
            return;
        }
        if (this.mPointFs == null) {
            this.mPointFs = new ArrayList<Float>();
        } else {
            this.mPointFs.clear();
        }
        this.mPointFs.add(pointFs.get(0).x);
        this.mPointFs.add(pointFs.get(0).y);
        this.mPointFs.add(pointFs.get(1).x);
        this.mPointFs.add(pointFs.get(1).y);
        this.mPointFs.add(pointFs.get(2).x);
        this.mPointFs.add(pointFs.get(2).y);
        this.mPointFs.add(pointFs.get(3).x);
        this.mPointFs.add(pointFs.get(3).y);
    }
}
