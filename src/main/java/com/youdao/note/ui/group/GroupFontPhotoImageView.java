/*
 * Draws a round avatar showing one character, in one of two exclusive modes. load stores a group
 * or organisation icon and clears the word; setWord stores a word, configures the paint and clears
 * the icon. onDraw checks icon mode first: it takes an id and a name from the icon by its cache
 * type, picks a paired border/text colour and fill colour from id % COLOR_COUNT, draws a filled
 * outer circle and a slightly smaller inner circle to form a ring, then centres the last valid
 * character of the name. In word mode it draws the stored character with the paint that setWord
 * prepared.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.utils.ScreenUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Font ImageView as Photo of Groups.
 */

public class GroupFontPhotoImageView extends ImageView {
    /**
     * Matches one ASCII letter, digit or CJK ideograph; findLastValidWord tests one character at a
     * time against it.
     */
    private Pattern mPattern;
    private Paint mPaint;
    /**
     * A size in dp, converted to pixels with ScreenUtils.dip2px when the text is drawn in icon
     * mode.
     */
    private static final int FONT_SIZE = 17;
    /**
     * The inner circle's diameter is this many pixels smaller, so the border ring is 1px wide,
     * e.g. width 60 gives radii 30 and 29.
     */
    private static final int DOUBLE_BORDER_SIZE = 2;
    /**
     * Size of the palette; both colour pickers index it with id % COLOR_COUNT.
     */
    private static final int COLOR_COUNT = 6;
    private IGroupIcon mIcon;
    private String mWord;
    private Paint.FontMetrics mFontMetrics;
    
    public GroupFontPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPattern = Pattern.compile("[A-Za-z0-9\\u4e00-\\u9fa5]");
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    
    public GroupFontPhotoImageView(Context context) {
        this(context, null);
    }
    
    public void load(IGroupIcon group) {
        mIcon = group;
        mWord = null;
        // Resetting drops the text size, alignment and colour left by an earlier setWord; onDraw
        // sets colour and text settings again in icon mode.
        mPaint.reset();
        mPaint.setAntiAlias(true);
        if (mIcon != null) {
            invalidate();
        }
    }
    
    public void setWord(String word, boolean isPaidGroup, int fontSize) {
        // For a null or empty word the paint and icon are left as they were and nothing is
        // invalidated, so an icon set earlier keeps being drawn.
        mWord = findLastValidWord(word);
        if (!TextUtils.isEmpty(mWord)) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(fontSize);
            if (isPaidGroup) {
                mPaint.setColor(getResources().getColor(R.color.group_file_paid_org_icon_text));
            } else {
                mPaint.setColor(getResources().getColor(R.color.group_file_free_org_icon_text));
            }
            // The metrics are read after the text size is set and are used later to centre the
            // word vertically in onDraw.
            mFontMetrics = mPaint.getFontMetrics();
            mIcon = null;
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIcon != null) {
            long id = -1;
            String name = null;
            // Only cache types 8 and 10 are read; any other type keeps id -1 and a null name, so
            // (-1 % 6 == -1 in Java) the colours fall to their defaults and only the circles are
            // drawn.
            switch (mIcon.getCacheType()) {
                case 8:
                    Group group = (Group) mIcon;
                    id = group.getGroupID();
                    name = group.getGroupName();
                    break;
                case 10:
                    Organization org = (Organization) mIcon;
                    id = org.getId();
                    name = org.getOrgName();
                    break;
                default:
                    break;
                
            }
            String toDrawWord = findLastValidWord(name);
            int borderFontColor = getBorderFontColor(id);
            int fillColor = getFillColor(id);
            
            int numberViewWidth = getWidth();
            int numberViewInnerWidth = numberViewWidth - DOUBLE_BORDER_SIZE;
            
          //画底层（边框）
            mPaint.setColor(getResources().getColor(borderFontColor));
            canvas.drawCircle(numberViewWidth / 2, numberViewWidth / 2, numberViewWidth / 2, mPaint);
            //画底层（填充色）
            mPaint.setColor(getResources().getColor(fillColor));
            canvas.drawCircle(numberViewWidth / 2, numberViewWidth / 2, numberViewInnerWidth / 2, mPaint);
            // A null name gives no character, so the two circles are drawn without text.
            if (toDrawWord == null) {
                return;
            }
            //画字
            mPaint.setColor(getResources().getColor(borderFontColor));
            mPaint.setTextSize(ScreenUtils.dip2px(getContext(), FONT_SIZE));
            // 得到每一个字的边界
            Rect bounds = new Rect();
            mPaint.getTextBounds(toDrawWord, 0, 1, bounds);
            //Paint.FontMetrics类使用可以使文字居中
            Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
            //居中所用Y
            int centerYForText = (getMeasuredHeight() - fm.bottom - fm.top) / 2;
            mPaint.setTextAlign(Paint.Align.CENTER);//居中
            canvas.drawText(toDrawWord, numberViewWidth / 2, centerYForText, mPaint);
        } else if (!TextUtils.isEmpty(mWord)) {
            // Relies on mFontMetrics set by setWord; word mode is reached only after a non-empty
            // setWord, which sets it.
            canvas.drawText(mWord, getWidth() / 2,
                    (int) (getHeight() - mFontMetrics.top - mFontMetrics.bottom) / 2, mPaint);
        }
        
    }
    
    /**
     * Scans backwards for the last character matching mPattern, e.g. "Team-1!" gives "1"; null or
     * empty input gives null.
     */
    private String findLastValidWord(String origin) {
        if (!TextUtils.isEmpty(origin)) {
            int originLength = origin.length();
            for (int i = originLength - 1; i >= 0; i--) {
                String charAt = String.valueOf(origin.charAt(i));
                Matcher m = mPattern.matcher(charAt);
                if (m.find()) {
                    return charAt;
                }
            }
        } else {
            return null;
        }
        // No character matched, so the very last character is used anyway, e.g. "!!" gives "!".
        return String.valueOf(origin.charAt(origin.length() - 1));
    }
    
    /*
     * 按 id 对 COLOR_COUNT 取模选取颜色。
     */

    private int getBorderFontColor(long lastCharForColorFill) {
        int borderFontColor = R.color.color_3eb0f7;
        switch ((int) (lastCharForColorFill % COLOR_COUNT)) {
            case 0:
                borderFontColor = R.color.color_3eb0f7;
                break;
            case 1:
                borderFontColor = R.color.color_f79a1e;
                break;
            case 2:
                borderFontColor = R.color.color_69da44;
                break;
            case 3:
                borderFontColor = R.color.color_cd7ae0;
                break;
            case 4:
                borderFontColor = R.color.color_f8cd22;
                break;
            case 5:
                borderFontColor = R.color.color_f5453d;
                break;
            default:
                break;
        }
        return borderFontColor;
    }
    
    /**
     * Uses the same index as getBorderFontColor, so each fill colour stays paired with its border
     * and text colour, e.g. id 13 gives the second entry of both.
     */
    private int getFillColor(long lastCharForColorFill) {
        int fillIconColor = R.color.color_f8fdff;
        switch ((int) (lastCharForColorFill % COLOR_COUNT)) {
            case 0:
                fillIconColor = R.color.color_f8fdff;
                break;
            case 1:
                fillIconColor = R.color.color_fffbf7;
                break;
            case 2:
                fillIconColor = R.color.color_fbfffa;
                break;
            case 3:
                fillIconColor = R.color.color_fef7ff;
                break;
            case 4:
                fillIconColor = R.color.color_fffcf2;
                break;
            case 5:
                fillIconColor = R.color.color_fff7f7;
                break;

            default:
                break;
        }
        return fillIconColor;
    }
    
}
