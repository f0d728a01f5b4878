package com.youdao.note.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

public class TodoGroup implements Serializable {
    /**
     * Class attribute written on the group div by toLTagNode; sSuffix, which has the same text, is
     * passed to IdUtils when group ids are generated.
     */
    public static final String sHtmlClass = "ynote_todo_group";
    private static final String sSuffix = "ynote_todo_group";

    private static final long serialVersionUID = 6960299955109609586L;
    /**
     * Pixel sizes and ARGB colours used by getTodoGroupBitmap; border_width is both the card's
     * frame thickness and the stroke width of the divider lines between rows.
     */
    public static final int round_corner = 10;
    public static final int border_width = 2;
    public static final int color_bg = 0xFFFFFFFF;
    /**
     * 待办的边框颜色
     */
    public static final int color_border = 0xFFCFCFCF;
    public static final int color_check_text = 0xFFA6A6A6;
    public static final int color_uncheck_text = 0xFF292929;
    public static final int color_add_new = 0xFF2E98DA;
    public static final int color_add_new_bg = 0xFFF7F7F7;
    public static final String TODO_GROUP_DIVIDER = "<div><br /></div>";
    /**
     * A single shared comparator is enough because it holds no state.
     */
    private static final TodoCompartor sTodoCompartor = new TodoCompartor();
    private List<TodoResource> mTodos;
    private List<TodoResource> mRemovedTodos = new LinkedList<TodoResource>();
    private NoteMeta mNoteMeta;
    /**
     * Set by every mutating method; persist does nothing while it is false, and only setChanged
     * clears it.
     */
    private boolean isChanged = false;
    private String mId;

    /**
     * Lazily filled caches for the two CSS getters; null means the string has not been built yet.
     */
    private static String TODO_CSS_IN_HEADER = null;
    private static String TODO_EDITOR_CSS_IN_HEADER = null;


    private static final int sMaxColumNum = 3;
    private static final String sHtmlAddTodoClass = "ynote_add_todo";
    private static final String ADD_ICON_PATH = "file:///android_asset/add_todo.png";
    public static final String sAddNewTodo = YNoteApplication.getInstance().getString(R.string.add_new_todo);
    public static final String sAddNewTodoHtml = "<div class=\"" + sHtmlAddTodoClass + "\" onclick=\"addNewTodo(this)\">" +
        "<div class=\"div_table_center\">" +
        "<img class=\"add_new_todo_icon\" src=\"" + ADD_ICON_PATH + "\" />" +
        "<div class=\"add_new_todo_text\">" + sAddNewTodo + "</div>" +
        "</div></div>";

    /**
     * One node instance, reused as the last child of every group tree that toLTagNode builds.
     */
    public static final ContentNode sAddNewTodoNode = new ContentNode(sAddNewTodoHtml);

    private static final String TODO_EDITOR_CSS_SPECIAL =
        "<style type=\"text/css\">" +
        "div." + sHtmlAddTodoClass + "{display:table;}" +

        "</style>";

    private static final String TEMPLATE_TODO_CSS_IN_HEADER = "";

    /**
     * These values are read during class initialisation, so YNoteApplication.getInstance() must
     * already return a usable instance when this class is first touched.
     */
    public static final int ver_margin = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.edit_note_item_ver_margin);
    public static final int width = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.attachment_draw_width);
    public static final int extra_hor_margin = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.edit_note_item_extra_hor_margin);

    public static final int content_margin = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.edit_note_item_content_margin);

    public static final int text_between_margin = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.edit_note_item_text_between_margin);
    public static int cell_height = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.edit_note_item_height);
    public static float title_size = YNoteApplication.getInstance().getResources().getDimension(R.dimen.attachment_draw_text_size);
    public static float subtitle_size = YNoteApplication.getInstance().getResources().getDimension(R.dimen.attachment_draw_sub_text_size);

    /**
     * Outer width of the card: the content width plus the border on both sides.
     */
    public static final int total_width = width + 2 * border_width;

    public static final String text_more_todo = YNoteApplication.getInstance().getString(R.string.more_todos);

    private static final transient Resources res = YNoteApplication.getInstance().getResources();

    /**
     * Starts with an empty list and no NoteMeta, so getTitle returns its fallback and getSubTitle
     * returns null until setNoteMeta is called.
     */
    public TodoGroup() {
        mTodos = new ArrayList<TodoResource>();
        mId = IdUtils.genResourceId(sSuffix);
    }

    private static final class TodoCompartor implements Comparator<TodoResource> {
        @Override
        public int compare(TodoResource lhs, TodoResource rhs) {
            // Positions are compared by plain int subtraction, while the long time difference is
            // reduced to -1, 0 or 1 rather than cast to int.
            int r = lhs.getPos() - rhs.getPos();
            if (r == 0) {
                long d = lhs.getCreatetime() - rhs.getCreatetime();
                if (d < 0) {
                    r = -1;
                } else if (d > 0) {
                    r = 1;
                } else {
                    r = 0;
                }
            }
            return r;
        }
    }

    /**
     * The given list is adopted rather than copied, so sorting it here also reorders the caller's
     * list.
     */
    public TodoGroup(NoteMeta noteMeta, List<TodoResource> todos) {
        mNoteMeta = noteMeta;
        mId = IdUtils.genResourceId(sSuffix);
        setTodoList(todos);
        if (mTodos != null) {
            Collections.sort(mTodos, sTodoCompartor);
        }
    }

    /**
     * Adopts the list as the live list and tags each item with this group's id without setting the
     * change flag; a null list is kept, so size returns 0 and toLTagNode returns null.
     */
    public void setTodoList(List<TodoResource> todos) {
        mTodos = todos;
        if (mTodos != null) {
            Iterator<TodoResource> it = mTodos.iterator();
            while (it.hasNext()) {
                TodoResource todo = it.next();
                todo.setGroupId(mId);
            }
        }
    }

    /**
     * Replaces the pending-deletion list; if it is null, persist skips deletions.
     */
    public void setRemovedTodoList(List<TodoResource> removedTodos) {
        mRemovedTodos = removedTodos;
    }

    public void setNoteMeta(NoteMeta noteMeta) {
        mNoteMeta = noteMeta;
    }

    public void addTodo(TodoResource todo) {
        addTodo(todo, false);
    }

    /**
     * Appends at the end and sorts only when asked, so without sort the list can stay out of pos
     * order until a later sort.
     */
    public void addTodo(TodoResource todo, boolean sort) {
        isChanged = true;
        todo.setGroupId(mId);
        mTodos.add(todo);
        if (sort) {
            Collections.sort(mTodos, sTodoCompartor);
        }
    }

    public TodoResource updateTodo(TodoResource todo) {
        int i = mTodos.indexOf(todo);
        if (i >= 0 && i < mTodos.size()) {
            isChanged = true;
            todo.setGroupId(mId);
            return mTodos.set(i, todo);
        } else {
            return null;
        }
    }

    public boolean removeTodo(TodoResource todo) {
        if (mTodos != null && todo != null) {
            isChanged = true;
            mRemovedTodos.add(todo);
            return mTodos.remove(todo);
        }
        return false;
    }

    public boolean removeAll() {
        isChanged = true;
        mRemovedTodos.addAll(mTodos);
        mTodos.clear();
        return true;
    }

    public int size() {
        return mTodos == null ? 0 : mTodos.size();
    }

    public int sizeUnChecked() {
        int s = 0;
        if (mTodos == null) {
            s = 0;
        } else {
            Iterator<TodoResource> it = mTodos.iterator();
            while (it.hasNext()) {
                TodoResource todo = it.next();
                if (!todo.isChecked()) {
                    s++;
                }
            }
        }
        return s;
    }

    public void setChecked(String todoId, boolean checked) {
        if (!TextUtils.isEmpty(todoId) && mTodos != null) {
            Iterator<TodoResource> it = mTodos.iterator();
            while (it.hasNext()) {
                TodoResource todo = it.next();
                if (todoId.equals(todo.getResourceId())) {
                    todo.setChecked(checked);
                    isChanged = true;
                    return;
                }
            }
        }
    }

    /**
     * Without a NoteMeta the title is the fixed fallback string; otherwise getSubTitle formats the
     * note's modify time through StringUtils without the hour.
     */
    public String getTitle() {
        return mNoteMeta == null ? "Untitiled" : mNoteMeta.getTitle();
    }

    public String getSubTitle() {
        return mNoteMeta == null ? null : StringUtils.getDateWithoutHour(mNoteMeta.getModifyTime());
    }

    /**
     * Returns the live list itself, so changes a caller makes to it do not set the change flag.
     */
    public List<TodoResource> getTodos() {
        return mTodos;
    }

    public List<TodoResource> getRemovedTodos() {
        return mRemovedTodos;
    }

    public NoteMeta getNoteMeta() {
        return mNoteMeta;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public void persist(DataSource mDs) {
        if (isChanged()) {
            if (mTodos != null) {
                Iterator<TodoResource> it = mTodos.iterator();
                while (it.hasNext()) {
                    it.next().persist(mDs);
                }
            }
            if (mRemovedTodos != null) {
                Iterator<TodoResource> it = mRemovedTodos.iterator();
                while (it.hasNext()) {
                    it.next().remove(mDs);
                }
            }
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String gid) {
        mId = gid;
        if (mTodos != null) {
            Iterator<TodoResource> it = mTodos.iterator();
            while (it.hasNext()) {
                TodoResource todo = it.next();
                todo.setGroupId(mId);
            }
        }
    }

    public TagNode toLTagNode() {
        TagNode gdiv = null;
        if (mTodos != null && !mTodos.isEmpty()) {
            gdiv = new TagNode("div");
            gdiv.setAttribute("class", sHtmlClass);
            gdiv.setAttribute("id", getId());
            for (int i = 0; i < mTodos.size(); i++) {
                TodoResource t = mTodos.get(i);
                TagNode tddiv = t.toLTagNode();
                // The first row's style is replaced with a zero top border because no divider is
                // needed above it.
                if (i == 0) {
                    tddiv.setAttribute("style", "border-top:0px solid #ccc;");
                }
                gdiv.addChild(tddiv);
            }

            gdiv.addChild(sAddNewTodoNode);
        }
        return gdiv;
    }

    /**
     * Identity is the group id alone, so two groups with different contents but the same id are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TodoGroup)) {
            return false;
        }
        return mId.equals(((TodoGroup) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * 生成待办的图像, 最多显示3条待办, 超出时最后一行显示更多待办的提示
     */
    public Bitmap getTodoGroupBitmap() {
        // An empty group has nothing to draw, so it returns null.
        if (mTodos == null || mTodos.isEmpty()) {
            return null;
        }
        Bitmap bm;

        int cell_num = mTodos.size();
        if (cell_num > sMaxColumNum) {
            cell_num = sMaxColumNum + 1;
        }

        final Paint paint = new Paint();
        // 绘制背景的矩形
        int total_height = (cell_height + border_width) * cell_num + border_width;

        // The bitmap adds extra_hor_margin on each side and ver_margin above and below the card.
        bm = Bitmap.createBitmap(total_width + extra_hor_margin * 2, ver_margin * 2 + total_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        paint.setTextSize(title_size);
        paint.setAntiAlias(true);
        paint.setColor(color_border);

        final RectF rect = new RectF();

        rect.left = extra_hor_margin;
        rect.top = ver_margin;
        rect.right = rect.left + total_width;
        rect.bottom = rect.top + total_height;
        // The card is painted as a border-coloured rounded rectangle, then a background rectangle
        // inset by border_width on every side, which leaves a frame border_width pixels wide.
        canvas.drawRoundRect(rect, round_corner, round_corner, paint);

        paint.setColor(color_bg);
        rect.left = extra_hor_margin + border_width;
        rect.top = ver_margin + border_width;
        rect.right = rect.left + total_width - border_width * 2;
        rect.bottom = rect.top + total_height - border_width * 2;
        canvas.drawRoundRect(rect, round_corner, round_corner, paint);

        final Paint uncheck_text_paint = new Paint();
        uncheck_text_paint.setAntiAlias(true);
        final Paint check_text_paint = new Paint();
        check_text_paint.setAntiAlias(true);
        final Paint check_text_subtitle_paint = new Paint();
        check_text_subtitle_paint.setAntiAlias(true);

        uncheck_text_paint.setColor(color_uncheck_text);
        uncheck_text_paint.setTextSize(title_size);
        uncheck_text_paint.setTypeface(YNoteFontManager.getTypeface());

        check_text_subtitle_paint.setColor(color_check_text);
        check_text_subtitle_paint.setTextSize(subtitle_size);
        check_text_subtitle_paint.setTypeface(YNoteFontManager.getTypeface());

        check_text_paint.setTextSize(title_size);
        check_text_paint.setStrikeThruText(true);
        check_text_paint.setColor(color_check_text);
        check_text_paint.setTypeface(YNoteFontManager.getTypeface());

        // The icons are decoded on every call and recycled only after all rows are drawn.
        final Bitmap checkImg = BitmapFactory.decodeResource(res, R.drawable.check_mark);
        final Bitmap uncheckImg = BitmapFactory.decodeResource(res, R.drawable.uncheck_mark);

        for (int i = 0; i < cell_num; i++) {
            // 分割线是2像素, 所以border_width = 2
            rect.left = extra_hor_margin + border_width;
            // Row i starts (cell_height + border_width) * i below the top margin, and every row
            // except the first gets a divider line at that y.
            rect.top = ver_margin + (cell_height + border_width) * i;
            rect.right = rect.left + width;
            rect.bottom = rect.top;
            if (i != 0) {
                paint.setColor(color_border);
                paint.setStrokeWidth(border_width);
                canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, paint);
            }

            if (i != sMaxColumNum) {
                // 除去最后一个是其他情况
                TodoResource todo = mTodos.get(i);


                Bitmap img = todo.isChecked() ? checkImg : uncheckImg;
                // Centres the icon vertically; for example, a 60-pixel cell and a 40-pixel icon
                // give padding 20, an icon top 10 plus border_width down and a height of 40, while
                // an icon taller than the cell clamps padding to 0 and is scaled down to the cell
                // height.
                int padding = cell_height - img.getHeight();
                if (padding < 0) {
                    padding = 0;
                }
                int padding_half = padding / 2;
                // 绘制checkbox中的选中或不选中的图标
                rect.left += content_margin;
                rect.top += padding_half + border_width;
                rect.right = rect.left + img.getWidth();
                rect.bottom = rect.top + cell_height - padding;
                canvas.drawBitmap(img, null, rect, paint);

                rect.top -= padding_half;
                rect.bottom = rect.top + cell_height;
                // Text space is the row width minus the icon and three content margins; the text
                // is cut to fit using the unchecked paint for both states.
                float text_width = width - content_margin * 3 - img.getWidth();
                String data = todo.getContentUnescaped();
                String text = StringUtils.getVisibleText(data, uncheck_text_paint, text_width);

                Paint.FontMetrics text_metric = todo.isChecked() ? check_text_paint.getFontMetrics() :
                    uncheck_text_paint.getFontMetrics();
                // Padding is the cell height left after the text line, and also after the reminder
                // line and text_between_margin when a reminder is set; it is clamped at 0 and
                // halved rounding up, so 21 spare pixels give 11.
                padding = (int) (cell_height - (text_metric.bottom - text_metric.top));


                Paint.FontMetrics sub_text_metric = null;
                if (todo.isRemind()) {
                    sub_text_metric = check_text_subtitle_paint.getFontMetrics();
                    padding = (int) (padding - (sub_text_metric.bottom - sub_text_metric.top + text_between_margin));
                }

                if (padding < 0) {
                    padding = 0;
                }
                padding = (padding + 1) / 2;

                float text_x = rect.right + content_margin;
                // FontMetrics.top is negative, so subtracting it moves the baseline down by the
                // ascent and places the glyph tops at rect.top + padding.
                float text_y = rect.top + padding - text_metric.top;

                canvas.drawText(text, text_x, text_y, todo.isChecked() ? check_text_paint : uncheck_text_paint);

                if (todo.isRemind()) {
                    data = String.valueOf(todo.getNextAlarmTimeStr());
                    text = StringUtils.getVisibleText(data, check_text_subtitle_paint, text_width);
                    // The reminder line's baseline sits text_between_margin plus its own ascent
                    // below the main baseline.
                    text_y += text_between_margin - sub_text_metric.top;
                    canvas.drawText(text, text_x, text_y, check_text_subtitle_paint);
                }
            } else {
                rect.left = rect.left;
                rect.top += border_width;
                rect.right = rect.left + width;
                rect.bottom = rect.top + cell_height;

                paint.setTextSize(title_size);
                paint.setColor(color_add_new_bg);

                canvas.drawRoundRect(rect, round_corner, round_corner, paint);

                Paint.FontMetrics text_metric = paint.getFontMetrics();
                int padding = (int) (cell_height - (text_metric.bottom - text_metric.top));

                if (padding < 0) {
                    padding = 0;
                }
                padding /= 2;
                float text_length = paint.measureText(text_more_todo);
                float text_x = rect.left + (width - text_length) / 2;
                float text_y = rect.top + padding - text_metric.top;
                paint.setColor(color_add_new);

                canvas.drawText(text_more_todo, text_x, text_y, paint);
            }
        }

        checkImg.recycle();
        uncheckImg.recycle();
        return bm;
    }

    /**
     * Builds the CSS once and caches it, replacing each {name} placeholder with a value computed
     * for a fixed density of 64 and raised to at least 1 before truncation to int; for example, ih
     * = 3300/64 = 51.56 gives 51, titlew = 15000/64 - 10 = 224.38 gives 224, and title_font =
     * 300*3.9/64 = 18.28 gives 18.
     */
    public static String getTodoCss() {
        if (TODO_CSS_IN_HEADER == null) {
            TODO_CSS_IN_HEADER = TEMPLATE_TODO_CSS_IN_HEADER;

            int density = 64;

            int tw = 300;
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{tw\\}", String.valueOf(tw));
            int ih = (int) Math.max(3300 * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{ih\\}", String.valueOf(ih));

            int cm = (int) Math.max(900 * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{cm\\}", String.valueOf(cm));

            int cs = (int) Math.max(1200 * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{cs\\}", String.valueOf(cs));

            int subtitle_tp = (int) Math.max(tw * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{subtitle_tp\\}", String.valueOf(subtitle_tp));

            int titlew = (int) Math.max(150 * 100 * 1.0f / density - 10, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{titlew\\}", String.valueOf(titlew));

            int plus_left = (int) Math.max(4800 * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{plus_left\\}", String.valueOf(plus_left));

            int plus_s = (int) Math.max(1200 * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{plus_s\\}", String.valueOf(plus_s));

            int title_font = (int) Math.max(tw * 3.9f * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{title_font\\}", String.valueOf(title_font));

            int subtitle_font = (int) Math.max(tw * 2.8f * 1.0f / density, 1.0f);
            TODO_CSS_IN_HEADER = TODO_CSS_IN_HEADER.replaceAll("\\{subtitle_font\\}", String.valueOf(subtitle_font));
        }
        return TODO_CSS_IN_HEADER;
    }

    public static String getTodoCssForEditor() {
        if (TODO_EDITOR_CSS_IN_HEADER == null) {
            TODO_EDITOR_CSS_IN_HEADER = getTodoCss() + TODO_EDITOR_CSS_SPECIAL;
        }
        return TODO_EDITOR_CSS_IN_HEADER;
    }

}
