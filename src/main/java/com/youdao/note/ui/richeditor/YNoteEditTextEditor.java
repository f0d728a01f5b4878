/*
 * A multi-line text editor for notes that keeps pictures, attachments, to-do groups and
 * handwritten characters inline as HTML markup text, each covered by a stack of spans that draw
 * it, react to clicks and mark it as markup. loadNote turns stored HTML into spanned text through
 * Html.fromHtml. While the user edits, the key, touch and text-change listeners keep side data in
 * step with the spans: removal callbacks to the host, character image files on disk, and the data
 * source's set of dirty handwrite resource ids. getNoteContent turns the text back into HTML and a
 * summary; on save, formatHandwriteCharacter first folds each run of adjacent character spans into
 * one handwrite resource. Call setEditorDataSource before any handwriting, deletion or save path,
 * because they read mEditorDS without a null check.
 */
package com.youdao.note.ui.richeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.INote;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.HandwriteResource;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteCharacterManager;
import com.youdao.note.tool.exception.ImageToolJniException;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.TagNode;
import org.json.JSONObject;

public class YNoteEditTextEditor extends YNoteTextEditView implements IYNoteEditor, ImageClickSpan.OnImageClickListener,
        ImageBufferSpan.ImageLoadedListener, YNoteTextEditView.OnCutListener,
        TodoGroupClickSpan.OnTodoGroupClickListener, CharacterClickSpan.OnCharacterClickListener,
        SkitchConsts, SkitchConsts.HandWrite {
    /**
     * Host that receives content, change, click and removal notifications. Several paths check it
     * for null, but the touch listener's plain-text branches and the removal handlers call it
     * directly, so set it before user input arrives.
     */
    private YNoteRichEditor.RichEditCallback mCallback;

    /**
     * Maps a thumbnail path to the ImageBufferSpan whose drawable is currently loaded and
     * attached. onImageLoadComplete fills it, invalidateImage evicts entries outside the visible
     * window, and clearBitmaps empties it. It holds one entry per path, so two pieces that share a
     * path share one entry.
     */
    private Map<String, ImageBufferSpan> mBufferedImageSpan = new HashMap<String, ImageBufferSpan>();

    private Object lastClickedSpan;

    /**
     * While true, onTextChanged does not notify the host. loadNote sets it around setText, and
     * toggleCursor sets it around its insert-and-delete pair.
     */
    private boolean mIgnoreChange = false;

    /**
     * Whether the last touch landed on a handwritten character
     */
    private boolean mCharacterTouched = false;

    /**
     * Display density, forced to 1.0 when the system reports zero or less. addCharacter and
     * addBlank multiply by it, and innerAddCharacter divides by it again.
     */
    private double mDensity = 1.0;

    /**
     * Anti-aliased, filtered, dithered paint used only when innerAddCharacter redraws a character
     * bitmap at its stored size.
     */
    private Paint mPaint = new Paint();

    /**
     * toggleCursor does its insert-and-delete only when the cursor offset is greater than this
     * value.
     */
    private static int sVisiblePos = 10;

    /**
     * Screen height in pixels, or 1200 when no window manager is available. invalidateImage sizes
     * its loading window from it.
     */
    private int pageHeight;

    /**
     * Placeholder text inserted once for each handwritten character; the character's image and
     * click spans cover exactly this text.
     */
    public static final String HANDWRITE_PATCH = "<hwp/>";

    /**
     * Takes five values in this order: thumbnail path, file length, resource id, package id, and
     * resource id again for the click handler. formatHandwriteCharacter fills it for each
     * handwrite group.
     */
    public static final String HANDWRITE_TEMPLATE = "<img border=\"0\" src=\""
            + "%s" + "\" filelength=\"" + "%d"
            + "\" id=\"" + "%s" + "\"  class=\"android-resource-handwrite\" "
            + "data-media-type=\"handwrite\" " +
            "data-res-handwrite=\"%s\" "
            + "onclick=\"window.View.viewResource('" + "%s"
            + "')\" />";

    /**
     * Supplies the dirty handwrite id set, the data source, the character directory and resource
     * metadata. Its setter ignores null, so once set it cannot be cleared through the setter.
     */
    private YNoteRichEditor.EditorDataSource mEditorDS;

    /**
     * Takes four values: thumbnail path, file length, resource id, and resource id again for the
     * click handler.
     */
    private static final String THUMBNAIL_TEMPLATE = "<img border=\"0\" src=\""
            + "%s" + "\" filelength=\"" + "%d"
            + "\" id=\"" + "%s" + "\"  class=\"android-resource-img\" "
            + "onclick=\"window.View.viewResource('" + "%s"
            + "')\" />";

    public YNoteEditTextEditor(Context context) {
        super(context);

        // A missing window manager gives the fixed fallback height instead of failing.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            pageHeight = dm.heightPixels;
        } else {
            pageHeight = 1200;
        }

        mDensity = getResources().getDisplayMetrics().density;
        if (mDensity <= 0.0) {
            mDensity = 1.0;
        }

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        // Black text to match the black paint used for redrawn character bitmaps.
        setTextColor(Color.BLACK);
    }


    public int getPageHeight() {
        return pageHeight;
    }


    public void setEditCallback(YNoteRichEditor.RichEditCallback callback) {
        mCallback = callback;
    }

    /**
     * A null argument leaves the earlier data source in place.
     */
    public void setEditorDataSource(YNoteRichEditor.EditorDataSource editorDataSource) {
        if (editorDataSource != null) {
            mEditorDS = editorDataSource;
        }
    }

    /**
     * Configures the view as a top-aligned, wrapping, multi-line editor with the image-aware
     * arrow-key movement method, then installs the listeners. A second call adds a second
     * TextWatcher, because the text watcher is added rather than replaced.
     */
    public void init() {
        setScrollContainer(true);
        setMovementMethod(ImageArrowKeyMovementMethod.getInstance());
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        this.setGravity(Gravity.TOP);
        this.setBackgroundDrawable(null);
        requestFocus();
        this.setHorizontallyScrolling(false);
        this.setSingleLine(false);
        setOnCutListener(this);
        initListeners();
    }

    /**
     * The text watcher stacks on repeated calls, while the key, focus and touch listeners each
     * replace the one set before.
     */
    public void initListeners() {
        addTextChangedListener();
        addOnTextFocusChangedListener();
        addOnTextKeyListener();
        addOnTextTouchListener();
    }


    /**
     * When directly is false, the content is read and the callback is invoked after this call
     * returns, still on the UI thread: reading and saving touch the editable and its spans, which
     * the user may be editing.
     */
    public void getNoteContent(final boolean saveOnObtained, boolean directly) {
        // With directly true, content is read in this call, so the caller must already be on the
        // UI thread.
        if (directly) {
            getContent(saveOnObtained);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    getContent(saveOnObtained);
                }
            });
        }
    }

    /**
     * Builds the summary from a copy of the text with a newline appended. Every range covered by
     * an ImageBufferSpan or a BoundImageSpan is cut from the copy, so markup for pictures,
     * attachments, to-do groups and characters does not reach HTMLUtils.extractSummary, which is
     * passed 100 as its second argument. The HTML itself comes separately from getHtmlText on the
     * live text. With no callback nothing happens, and that includes the handwriting formatting a
     * save would otherwise trigger.
     */
    private void getContent(boolean saveOnObtained) {
        if (mCallback != null) {
            // Copying lets the replace calls below strip markup without touching the visible text.
            Editable editable = Editable.Factory.getInstance().newEditable(getText());
            editable.append("\n");
            SpannableStringBuilder str = new SpannableStringBuilder(editable);

            Object[] spans = str.getSpans(0, str.length(), ImageBufferSpan.class);

            // Offsets are read fresh on each pass because every earlier cut shifts later spans. A
            // span dropped by an earlier cut reports -1 and is skipped.
            for (Object span : spans) {
                int start = str.getSpanStart(span);
                int end = str.getSpanEnd(span);
                if (start > -1 && end >= start) {
                    str.replace(start, end, "");
                }
            }

            // The second pass removes pieces that have an image span but no buffer span.
            // Attachments, audio, to-do groups and handwritten characters are all inserted that
            // way.
            spans = str.getSpans(0, str.length(), BoundImageSpan.class);
            for (Object span : spans) {
                int start = str.getSpanStart(span);
                int end = str.getSpanEnd(span);
                if (start > -1 && end >= start) {
                    str.replace(start, end, "");
                }
            }

            String summary = HTMLUtils.extractSummary(str.toString(), 100);
            mCallback.onNoteContentFetched(getHtmlText(saveOnObtained), summary, saveOnObtained);
        }
    }


    public String getPlainText() {
        return getText().toString();
    }

    /**
     * On save, formatHandwriteCharacter runs first. It sets HandwriteSpans, writes or reuses
     * handwrite resources, deletes dirty resources and removes the temporary character directory,
     * so a save call has lasting side effects. Otherwise the marker tag from
     * getDirtyHandWriteIdTags is appended to the HTML.
     */
    public String getHtmlText(boolean saveNote) {
        String htmlContent;
        if (saveNote) {
            formatHandwriteCharacter();
            htmlContent = Html.toHtml(getText(), saveNote);
        } else {
            htmlContent = Html.toHtml(getText(), saveNote) + getDirtyHandWriteIdTags();
        }
        return htmlContent;
    }


    private void addOnTextKeyListener() {
        setOnKeyListener(new View.OnKeyListener() {
            // Starts true, so the first key-up after the listener is installed is swallowed. Case
            // 2 re-arms it, so the key-up that matches its handled key-down is swallowed too.
            private boolean cancelUp = true;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_UP && cancelUp) {
                    cancelUp = false;
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DEL && action == KeyEvent.ACTION_DOWN) {
                    // When the delete key is pressed, get some attributes of current text
                    int start = getSelectionStart();
                    int end = getSelectionEnd();
                    Editable text = getText();

                    // If previous char is a hand write or return char, let it be removed directly
                    CharacterClickSpan[] preChar = text.getSpans(end - 1, end, CharacterClickSpan.class);
                    if (end > 0 && preChar.length > 0) {
                        clearCharacterFile(preChar[0]);
                        return false;
                    }

                    if (start == end) {
                        // Case 1: Previous char is a plain return char after handwrite
                        // Move the cursor before it instead of deleting it
                        if (start > 1 && text.charAt(start - 1) == '\n' &&
                                text.getSpans(start - 2, start - 1, CharacterClickSpan.class).length > 0 &&
                                text.getSpans(start - 1, start, CharacterClickSpan.class).length == 0) {
                            setSelection(start - 1);
                            onCharacterDeleted();
                            return true;
                        }

                        // Case 2: the cursor is right after an image with a clickable span
                        // Select the whole span so that it is removed as one piece
                        BoundImageSpan[] imgSpan = text.getSpans(end, end, BoundImageSpan.class);
                        ClickableSpan[] linkSpan = text.getSpans(end, end, ClickableSpan.class);
                        if (imgSpan.length > 0 && linkSpan.length > 0) {
                            int linkStart = 0;
                            int linkEnd = 0;
                            for (ClickableSpan link : linkSpan) {
                                linkStart = text.getSpanStart(link);
                                if (linkStart < end) {
                                    linkEnd = text.getSpanEnd(link);
                                    break;
                                }
                            }
                            // When that span ends at the cursor, a space is inserted after it, the
                            // whole span is selected, and the space is removed, which leaves the
                            // text unchanged. Returning true means this press only selects the
                            // piece; the next delete removes the selection through Case 3.
                            if (linkEnd == end && linkStart != start) {
                                text.insert(linkEnd, " ");
                                setSelection(linkStart, linkEnd);
                                text.delete(linkEnd, linkEnd + 1);
                                cancelUp = true;
                                return true;
                            }
                        }

                    } else {
                        // Case 3: there may multiple chars being removed
                        // We should consider all possible cases
                        cleanUpSpansWhenSelectedContentRemoved(text, start, end);
                    }
                }

                return false;
            }
        });
    }

    private void addTextChangedListener() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mCallback != null && !mIgnoreChange) {
                    mCallback.onTextChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only pure deletions (after == 0) are examined, and only click or image spans
                // whose range equals the deleted range exactly. Example: deleting 3..9 where an
                // image click span covers 3..9 triggers onAttachmentRemoved, while deleting 2..9
                // does not. Partial overlaps are left to cleanUpSpansWhenSelectedContentRemoved.
                int end = start + count;
                if (end > 0 && after == 0) {
                    // Wraps the pre-change text so its spans can be queried at the old offsets.
                    SpannableString ss = new SpannableString(s);
                    BoundImageSpan[] imgSpan = ss.getSpans(start, end, BoundImageSpan.class);
                    ClickableSpan[] clickSpan = ss.getSpans(start, end, ClickableSpan.class);

                    if (imgSpan.length > 0 && clickSpan.length > 0) {
                        for (ClickableSpan span : clickSpan) {
                            if (start == ss.getSpanStart(span) && end == ss.getSpanEnd(span)) {
                                if (span instanceof ImageClickSpan) {
                                    BaseResourceMeta brm = ((ImageClickSpan) span).getBaseResourceMeta();
                                    // Only plain images are counted and logged; every attachment
                                    // type is reported as removed.
                                    if (brm.getType() == ResourceConsts.TYPE_IMAGE) {
                                        // Log photo deletion
                                        YNoteApplication.getInstance().getLogRecorder().addDeletePhotoTimes();
                                        LogReporter.getInstance().addLog(
                                                LogType.ACTION, "DeletePhoto");
                                    }
                                    mCallback.onAttachmentRemoved(brm);
                                } else if (span instanceof TodoGroupClickSpan) {
                                    TodoGroup tg = ((TodoGroupClickSpan) span).getTodoGroup();
                                    // Every item is removed from the to-do group before the host
                                    // is told the group is gone.
                                    tg.removeAll();
                                    mCallback.onTodoGroupRemoved(tg);
                                } else if (span instanceof CharacterClickSpan) {
                                    clearCharacterFile((CharacterClickSpan) span);
                                }
                            }
                        }

                        // Bitmaps are recycled unless they are the shared default or empty bitmap,
                        // which other spans may still draw. The drawable callback is detached
                        // either way.
                        for (BoundImageSpan impSpan : imgSpan) {
                            if (start == ss.getSpanStart(impSpan) && end == ss.getSpanEnd(impSpan)) {
                                Drawable d = impSpan.getDrawable();
                                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                                if (bitmap != null && !bitmap.isRecycled() && !ImageUtils.isDefaultBitmap(bitmap)
                                        && !ImageUtils.isEmptyBitmap(bitmap)) {
                                    bitmap.recycle();
                                }
                                d.setCallback(null);
                            }
                        }
                        System.gc();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void addOnTextFocusChangedListener() {
        setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is reported to the host as a text click.
                if (!hasFocus && mCallback != null) {
                    mCallback.onTextClick();
                }
            }
        });

    }


    private void addOnTextTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the host reports that writing has started, every touch is consumed and the
                // text ignores it.
                if (mCallback != null && mCallback.isWriteStarted()) {
                    return true;
                }
                if (!isFocused()) {
                    requestFocus();
                }

                final int action = event.getAction();
                // Converts the touch point to layout coordinates by removing the padding and
                // adding the scroll offset, then places the cursor at the nearest offset.
                if (action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    x -= getTotalPaddingLeft();
                    y -= getTotalPaddingTop();
                    x += getScrollX();
                    y += getScrollY();
                    Layout layout = getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    setSelection(off);
                    // Snaps the cursor to the nearer edge of a touched character. Example: span
                    // 10..16 gives a midpoint of 13, so offset 12 moves to 10 and offset 14 moves
                    // to 16.
                    CharacterClickSpan[] sp = getText().getSpans(off, off, CharacterClickSpan.class);
                    if (sp.length > 0) {
                        int spprev = getText().getSpanStart(sp[0]);
                        int spnext = getText().getSpanEnd(sp[0]);
                        if (off < (spprev + spnext) / 2) {
                            setSelection(spprev);
                        } else {
                            setSelection(spnext);
                        }
                        // Remembered so that later move and up events from the same gesture are
                        // treated as a character touch.
                        mCharacterTouched = true;
                        return true;
                    } else {
                        mCharacterTouched = false;
                        mCallback.onTextClick();
                    }
                } else if (action != MotionEvent.ACTION_UP && mCharacterTouched) {
                    hideSoftKeyboard();
                } else if (action == MotionEvent.ACTION_UP && !mCharacterTouched) {
                    // After a plain down, the default handling may have left the cursor on a
                    // character, so the same snap is applied on up and the gesture becomes a
                    // character click.
                    int off = getSelectionEnd();
                    CharacterClickSpan[] sp = getText().getSpans(off, off, CharacterClickSpan.class);
                    if (sp.length > 0) {
                        int spprev = getText().getSpanStart(sp[0]);
                        int spnext = getText().getSpanEnd(sp[0]);
                        if (off < (spprev + spnext) / 2) {
                            setSelection(spprev);
                        } else {
                            setSelection(spnext);
                        }
                        mCharacterTouched = true;
                        onCharacterClick();
                        return true;
                    } else {
                        mCharacterTouched = false;
                        mCallback.onTextClick();
                    }
                } else if (mCharacterTouched) {
                    onCharacterClick();
                    return true;
                }

                return false;
            }
        });
    }


    /**
     * Background paths are ignored by this editor.
     */
    @Override
    public void setBackground(String bgPath) {
    }

    /**
     * Without focus the cursor first moves to the end of the text. Doodle and handwrite fall
     * through into the image case with a space postfix, and audio falls through into the general
     * case the same way. Pictures get a sized placeholder plus an ImageBufferSpan that loads the
     * real thumbnail later. Attachments get a generated drawable at once. An unknown type, a
     * missing drawable or an IOException leaves the tag empty, so insertAttachInfo inserts
     * nothing, although addReturnIfNeeded still runs.
     */
    @Override
    public void addResource(BaseResourceMeta brm) {
        if (!isFocused()) {
            setSelection(getText().length());
        }

        String attachTag = "";
        String postfix = "";
        List<Object> spanList = new ArrayList<Object>();
        switch (brm.getType()) {
            case ResourceConsts.TYPE_DOODLE:
            case ResourceConsts.TYPE_HANDWRITE:
                postfix = " ";
            case ResourceConsts.TYPE_IMAGE:
            case ResourceConsts.TYPE_SCAN_IMAGE:
                String thumbPath = YNoteApplication.getInstance().getDataSource().getThumbnailPath(brm);
                attachTag = String.format(THUMBNAIL_TEMPLATE,
                        thumbPath, brm.getLength(), brm.getResourceId(), brm.getResourceId());

                BitmapFactory.Options tmpOpt = new BitmapFactory.Options();
                tmpOpt.inJustDecodeBounds = true;
                // Reads only the thumbnail's dimensions, without decoding its pixels.
                BitmapFactory.decodeFile(thumbPath, tmpOpt);

                int w, h;
                Resources res = YNoteApplication.getInstance().getResources();
                w = Html.scaleFromDensity(tmpOpt.outWidth, DisplayMetrics.DENSITY_DEFAULT,
                        res.getDisplayMetrics().densityDpi);
                h = Html.scaleFromDensity(tmpOpt.outHeight, DisplayMetrics.DENSITY_DEFAULT,
                        res.getDisplayMetrics().densityDpi);
                // Wide pictures shrink to the screen-width limit with their aspect ratio kept.
                // Were the limit 500, a 1000×600 picture would become 500×300 (ratio 0.5).
                if (w > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
                    float radio = (float) YNoteApplication.DEFAULT_SCREEN_WIDTH / w;
                    w = YNoteApplication.DEFAULT_SCREEN_WIDTH;
                    h = (int) (h * radio);
                }
                // The empty bitmap reserves the right space in the layout until
                // onImageLoadComplete attaches the real drawable.
                Drawable d = new BitmapDrawable(res, ImageUtils.EMPTY_BITMAP);
                d.setBounds(0, 0, w, h);

                spanList.add(new BoundImageSpan(d));
                spanList.add(new ImageBufferSpan(thumbPath));
                ImageClickSpan span = new ImageClickSpan(brm);
                span.setOnImageClickListener(this);
                spanList.add(span);
                break;
            case ResourceConsts.TYPE_AUDIO:
                postfix = " ";
            case ResourceConsts.TYPE_GENERAL:
                Drawable drawable = ImageUtils.generateAttachmentDrawable(brm);
                if (drawable != null) {
                    try {
                        attachTag = HTMLUtils.serilizeHtml(brm, null, null);
                        spanList.add(new BoundImageSpan(drawable));
                        ImageClickSpan iSpan = new ImageClickSpan(brm);
                        iSpan.setOnImageClickListener(this);
                        spanList.add(iSpan);
                    } catch (IOException e) {
                        L.e(this, "Failed to append resource " + brm.getFileName(), e);
                    }
                }
                break;
            default:
                break;
        }
        // Pushes the insertion point off any adjacent handwritten characters first, so the new
        // piece does not join a handwrite run.
        addReturnIfNeeded();
        insertAttachInfo(attachTag, postfix, spanList);
    }

    /**
     * Only doodle and handwrite updates are applied, and only when the last clicked piece still
     * carries both a buffer span and a NotEscapedSpan. The old markup is replaced with a new
     * thumbnail tag. The buffer, click and escape spans are removed and set again on
     * start..start+length, so each covers exactly the new markup however replace adjusted it. The
     * old image span is dropped and reloaded from the new path.
     */
    @Override
    public void updateResource(BaseResourceMeta brm) {
        Editable editable = getText();
        int start = editable.getSpanStart(lastClickedSpan);
        int end = editable.getSpanEnd(lastClickedSpan);

        if (start > -1 && end > start) {
            String updatedStr = "";
            switch (brm.getType()) {
                case ResourceConsts.TYPE_DOODLE:
                case ResourceConsts.TYPE_HANDWRITE:
                    String thumbPath = YNoteApplication.getInstance().getDataSource().getThumbnailPath(brm);
                    updatedStr = String.format(THUMBNAIL_TEMPLATE,
                            thumbPath, brm.getLength(), brm.getResourceId(), brm.getResourceId());

                    ImageBufferSpan[] bufferSpans = editable.getSpans(start, end, ImageBufferSpan.class);
                    NotEscapedSpan[] escapedSpans = editable.getSpans(start, end, NotEscapedSpan.class);
                    if (!TextUtils.isEmpty(updatedStr) && bufferSpans.length > 0 && escapedSpans.length > 0) {
                        editable.replace(start, end, updatedStr);
                        end = start + updatedStr.length();

                        editable.removeSpan(bufferSpans[0].getImageSpan());
                        editable.removeSpan(bufferSpans[0]);

                        bufferSpans[0].changeSource(thumbPath);
                        // Drops any cache entry under the new path, so the reload registers itself
                        // afresh in onImageLoadComplete.
                        mBufferedImageSpan.remove(thumbPath);

                        editable.setSpan(bufferSpans[0], start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        editable.removeSpan(lastClickedSpan);
                        ((ImageClickSpan) lastClickedSpan).setBaseResourceMeta(brm);
                        editable.setSpan(lastClickedSpan, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // When loading finishes, onImageLoadComplete attaches the new image span
                        // over the buffer span's range.
                        bufferSpans[0].loadDrawable(this);
                        editable.removeSpan(escapedSpans[0]);
                        editable.setSpan(escapedSpans[0], start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike addResource, this only requests focus and keeps the current cursor. A null tag, a
     * null bitmap or an IOException leaves the tag empty and inserts nothing. Width is capped the
     * same way as for pictures.
     */
    @Override
    public void addTodoGroup(TodoGroup todoGroup) {
        if (!isFocused()) {
            requestFocus();
        }

        String attachTag = "";
        String postfix = " ";
        List<Object> spanList = new ArrayList<Object>();

        try {
            TagNode tag = todoGroup.toLTagNode();
            Bitmap tgBitmap = todoGroup.getTodoGroupBitmap();
            if (tag != null && tgBitmap != null) {
                attachTag = HTMLUtils.serilizeHtml(tag, false);

                BitmapDrawable d = new BitmapDrawable(getResources(), tgBitmap);
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                if (w > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
                    float radio = (float) YNoteApplication.DEFAULT_SCREEN_WIDTH / w;
                    w = YNoteApplication.DEFAULT_SCREEN_WIDTH;
                    h = (int) (h * radio);
                }
                d.setBounds(0, 0, w, h);

                spanList.add(new BoundImageSpan(d));
                TodoGroupClickSpan tgSpan = new TodoGroupClickSpan(todoGroup);
                tgSpan.setOnTodoGroupClickListener(this);
                spanList.add(tgSpan);
            }
        } catch (IOException e) {
            L.e(this, e);
        }
        addReturnIfNeeded();
        insertAttachInfo(attachTag, postfix, spanList);
    }

    /**
     * The to-do group's markup is re-serialized and replaces the old range. When serialization
     * gives an empty string, the range is simply deleted and no spans are set again. Otherwise a
     * new image span is built from the group's current bitmap, and the click and escape spans are
     * moved onto the new range.
     */
    @Override
    public void updateTodoGroup(TodoGroup todoGroup) {
        Editable editable = getText();
        int start = editable.getSpanStart(lastClickedSpan);
        int end = editable.getSpanEnd(lastClickedSpan);

        if (start > -1 && end > start) {
            try {
                BoundImageSpan[] imgSpan = editable.getSpans(start, end, BoundImageSpan.class);
                NotEscapedSpan[] escapedSpans = editable.getSpans(start, end, NotEscapedSpan.class);

                if (imgSpan.length > 0 && escapedSpans.length > 0) {
                    String updatedTgStr = HTMLUtils.serialize(todoGroup.toLTagNode());
                    editable.replace(start, end, updatedTgStr);

                    if (!TextUtils.isEmpty(updatedTgStr)) {
                        end = start + updatedTgStr.length();
                        editable.removeSpan(imgSpan[0]);
                        Drawable d = new BitmapDrawable(getResources(), todoGroup.getTodoGroupBitmap());
                        int w = d.getIntrinsicWidth();
                        int h = d.getIntrinsicHeight();
                        if (w > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
                            float radio = (float) YNoteApplication.DEFAULT_SCREEN_WIDTH / w;
                            w = YNoteApplication.DEFAULT_SCREEN_WIDTH;
                            h = (int) (h * radio);
                        }
                        d.setBounds(0, 0, w, h);
                        editable.setSpan(new BoundImageSpan(d), start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        editable.removeSpan(lastClickedSpan);
                        ((TodoGroupClickSpan) lastClickedSpan).setTodoGroup(todoGroup);
                        editable.setSpan(lastClickedSpan, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        editable.removeSpan(escapedSpans[0]);
                        editable.setSpan(escapedSpans[0], start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } catch (IOException e) {
                L.e(this, e);
            }
        }

    }

    /**
     * Inserts markup at the cursor. If the cursor falls inside a click span (start < pos <= end),
     * the insertion point moves to that span's end, so the markup is never spliced into another
     * piece. The spans are set on a copy of the text, and the copy replaces the content through
     * setText. Because that setText reports a nonzero after-count, the deletion watcher does not
     * treat the old content as removed.
     */
    private void insertAttachInfo(String attachTag, String postfix, List<Object> span) {
        if (!TextUtils.isEmpty(attachTag)) {
            int pos = getSelectionEnd();
            Editable editableText = getText();
            Object[] spans = editableText.getSpans(pos, pos, ClickableSpan.class);
            for (Object s : spans) {
                int start = editableText.getSpanStart(s);
                int end = editableText.getSpanEnd(s);
                if (start < pos && end >= pos) {
                    pos = end;
                    break;
                }
            }
            editableText.insert(pos, attachTag);
            SpannableStringBuilder spanString = new SpannableStringBuilder(editableText);

            // Read after the insertion. When the markup went in at the cursor, the cursor has
            // already moved past it, so sel marks the end of the new piece.
            final int sel = getSelectionEnd();
            final int length = length();
            for (Object obj : span) {
                spanString.setSpan(obj, pos, pos + attachTag.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spanString.setSpan(new NotEscapedSpan(), pos, pos + attachTag.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Append postfix and return characters
            String subStr = getEditableText().subSequence(sel, length).toString();
            // Example: inserting a doodle at the end of "abc" leaves nothing after sel, so " \n\n"
            // is added. If only "\n" followed, returnFlag is true and just " " is added. Pieces
            // with no postfix, such as plain images, get nothing.
            boolean returnFlag = subStr.contains("\n");
            subStr = subStr.replaceAll("\n", "").trim();
            if (TextUtils.isEmpty(subStr) && postfix.length() != 0) {
                spanString.insert(sel, postfix + (returnFlag ? "" : "\n\n"));
            }
            setText(spanString);
            setSelection(sel);
        }
    }

    /**
     * Unlike insertAttachInfo, this edits the live text directly, ignores the postfix and does not
     * move the insertion point out of neighbouring spans. The cursor ends up after the
     * placeholder.
     */
    private void insertCharacterInfo(String attachTag, String postfix, List<Object> span) {
        int pos = getSelectionEnd();
        Editable editableText = getText();
        editableText.insert(pos, attachTag);
        for (Object obj : span) {
            editableText.setSpan(obj, pos, pos + attachTag.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        editableText.setSpan(new NotEscapedSpan(), pos, pos + attachTag.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Redraws the bitmap at width divided by density and a fixed height of 80, recycling the
     * input. It then picks an id, saves the file if no file with that id exists, and sizes the
     * drawable from the handwriting default density to the device dpi. Any exception is printed
     * and the character is dropped, though line breaks inserted before the failure remain.
     */
    private void innerAddCharacter(HandwriteCharacter ch, boolean blank) {
        try {
            String id;
            Bitmap bitmap = ch.getBitmap();
            int w = (int) (bitmap.getWidth() / mDensity);
            int h = 80;
            Bitmap tgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tgBitmap);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, w, h), mPaint);
            bitmap.recycle();
            ch.setBitmap(tgBitmap);

            // Every blank uses the one id from getBlankId, so its file is written once and reused.
            // clearCharacterFile never deletes blank files.
            if (blank) {
                id = YNoteCharacterManager.getBlankId();
            } else {
                id = IdUtils.genResourceId("png");
            }

            // Save the character file unless it already exists
            if (!YNoteCharacterManager.isCharacterFileExist(getCharacterDir(), id)) {
                YNoteCharacterManager.getInstance().saveToFile(
                        getCharacterDir(), id, ch);
            }

            Resources res = YNoteApplication.getInstance().getResources();
            w = Html.scaleFromDensity(tgBitmap.getWidth(), SkitchConsts.HandWrite.DEFAULT_DENSITY,
                    res.getDisplayMetrics().densityDpi);
            h = Html.scaleFromDensity(tgBitmap.getHeight(), SkitchConsts.HandWrite.DEFAULT_DENSITY,
                    res.getDisplayMetrics().densityDpi);

            List<Object> spanList = new ArrayList<Object>();
            Drawable d = new BitmapDrawable(res, tgBitmap);
            d.setBounds(0, 0, w, h);
            spanList.add(new BoundImageSpan(d));
            CharacterClickSpan characterSpan = new CharacterClickSpan();
            characterSpan.setBlank(blank);
            characterSpan.setCharacter(ch);
            characterSpan.setCharacterId(id);
            // Line breaks are placed first, so the resource-id lookup sees the neighbours at the
            // final cursor position.
            addHandWriteLineIfNeeded();
            addResourceIdIfNeeded(characterSpan);
            spanList.add(characterSpan);

            insertCharacterInfo(HANDWRITE_PATCH, "", spanList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new character takes the resource id of the character just before the cursor and marks that
     * resource dirty. Failing that, it takes the id of the span on the next character, but only
     * when more than one character span covers that position.
     */
    private void addResourceIdIfNeeded(CharacterClickSpan span) {
        int pos = getSelectionEnd();
        Editable textEditable = getText();
        if (pos > 0) {
            CharacterClickSpan[] preSpan = textEditable.getSpans(pos - 1, pos, CharacterClickSpan.class);
            if (preSpan.length > 0) {
                span.setResourceId(preSpan[0].getResourceId());
                mEditorDS.mDirtyHandwriteIdSet.add(preSpan[0].getResourceId());
                return;
            }
        }

        if (pos < textEditable.length()) {
            CharacterClickSpan[] posSpan = textEditable.getSpans(pos, pos + 1, CharacterClickSpan.class);
            if (posSpan.length > 1) {
                span.setResourceId(posSpan[0].getResourceId());
                mEditorDS.mDirtyHandwriteIdSet.add(posSpan[0].getResourceId());
            }
        }
    }

    /**
     * Separates the cursor from adjacent characters with newlines. Example: characters of resource
     * r cover 0..6 and 6..12 with the cursor at 6. A newline goes in at 6 and the cursor moves to
     * 7; the next span now starts at 7 with the same r, so another newline goes in at 7, the
     * cursor stays at 7 between the two, and r is marked dirty because its handwriting was split.
     */
    private void addReturnIfNeeded() {
        int pos = getSelectionEnd();
        int nPos = pos;
        Editable textEditable = getText();
        boolean handwritebreak = false;
        String resourceId = "";

        if (pos > 0) {
            CharacterClickSpan[] preSpan = textEditable.getSpans(pos - 1, pos, CharacterClickSpan.class);
            if (preSpan.length > 0) {
                resourceId = preSpan[0].getResourceId();
                textEditable.insert(pos, "\n");
                nPos = ++pos;
            }
        }

        if (pos < textEditable.length()) {
            CharacterClickSpan[] posSpan = textEditable.getSpans(pos, pos + 1, CharacterClickSpan.class);
            if (posSpan.length > 0) {
                if (posSpan[0].getCharacterId() != null && posSpan[0].getResourceId().equals(resourceId)) {
                    handwritebreak = true;
                }
                textEditable.insert(pos, "\n");
            }
        }

        setSelection(nPos);
        if (handwritebreak) {
            mEditorDS.mDirtyHandwriteIdSet.add(resourceId);
        }
    }

    /**
     * Gives a new character a line of its own. A plain, non-newline character before the cursor
     * gets a newline after it. A newline that directly follows a character is tagged with a return
     * span carrying that character's resource. The following side is handled the same way, and at
     * the end of the text a newline is always appended. Example: "hello" with the cursor at 5
     * becomes "hello\n\n" with the cursor at 6.
     */
    private void addHandWriteLineIfNeeded() {
        int pos = getSelectionEnd();

        Editable textEditable = getText();
        if (pos > 0) {
            CharacterClickSpan[] preSpan = textEditable.getSpans(pos - 1, pos, CharacterClickSpan.class);
            if (preSpan.length < 1) {

                if (textEditable.charAt(pos - 1) != '\n') {
                    textEditable.insert(pos, "\n");
                    ++pos;
                } else if (pos > 1) {
                    CharacterClickSpan[] preSpan1 = textEditable.getSpans(pos - 2, pos - 1, CharacterClickSpan.class);
                    if (preSpan1.length > 0) {
                        CharacterClickSpan span = new CharacterClickSpan();
                        span.setCharacterId("\n");
                        span.setResourceId(preSpan1[0].getResourceId());
                        mEditorDS.mDirtyHandwriteIdSet.add(preSpan1[0].getResourceId());
                        textEditable.setSpan(span, pos - 1, pos, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        if (pos >= textEditable.length()) {
            textEditable.insert(pos, "\n");
        } else {
            CharacterClickSpan[] posSpan = textEditable.getSpans(pos, pos + 1, CharacterClickSpan.class);
            if (posSpan.length < 1) {
                if (textEditable.charAt(pos) != '\n') {
                    textEditable.insert(pos, "\n");
                } else if (pos < textEditable.length() - 1) {
                    CharacterClickSpan[] posSpan1 = textEditable.getSpans(pos + 1, pos + 2, CharacterClickSpan.class);
                    if (posSpan1.length > 0) {
                        CharacterClickSpan span = new CharacterClickSpan();
                        span.setCharacterId("\n");
                        span.setResourceId(posSpan1[0].getResourceId());
                        mEditorDS.mDirtyHandwriteIdSet.add(posSpan1[0].getResourceId());
                        textEditable.setSpan(span, pos, pos + 1, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        setSelection(pos);
    }

    /**
     * Only non-blank characters own their file. Deleting it marks the owning resource dirty so the
     * next save rebuilds it. A missing file makes delete return false, and that result is ignored.
     */
    private void clearCharacterFile(CharacterClickSpan span) {
        String id = span.getCharacterId();
        if (!span.isBlank()) {
            String filePath = getCharacterPath(id);
            File f = new File(filePath);
            f.delete();
            mEditorDS.mDirtyHandwriteIdSet.add(span.getResourceId());
        }
    }

    /**
     * Handles pieces lying wholly inside [start, end], unlike the text watcher, which needs an
     * exact match. Host notifications and character file removal follow the same rules as the text
     * watcher. Image spans are also removed from the text before their bitmaps are recycled.
     * Nothing happens unless the range holds both an image span and a click span.
     */
    private void cleanUpSpansWhenSelectedContentRemoved(Editable editable, int start, int end) {
        BoundImageSpan[] imgSpan = editable.getSpans(start, end, BoundImageSpan.class);
        ClickableSpan[] clickSpan = editable.getSpans(start, end, ClickableSpan.class);

        if (imgSpan.length > 0 && clickSpan.length > 0) {
            for (ClickableSpan span : clickSpan) {
                if (editable.getSpanStart(span) >= start && editable.getSpanEnd(span) <= end) {
                    if (span instanceof ImageClickSpan) {
                        BaseResourceMeta brm = ((ImageClickSpan) span).getBaseResourceMeta();
                        if (brm.getType() == ResourceConsts.TYPE_IMAGE) {
                            YNoteApplication.getInstance().getLogRecorder().addDeletePhotoTimes();
                            LogReporter.getInstance().addLog(
                                    LogType.ACTION, "DeletePhoto");
                        }
                        mCallback.onAttachmentRemoved(brm);
                    } else if (span instanceof TodoGroupClickSpan) {
                        TodoGroup tg = ((TodoGroupClickSpan) span).getTodoGroup();
                        tg.removeAll();
                        mCallback.onTodoGroupRemoved(tg);
                    } else if (span instanceof CharacterClickSpan) {
                        clearCharacterFile((CharacterClickSpan) span);
                    }
                }
            }

            for (BoundImageSpan impSpan : imgSpan) {
                if (editable.getSpanStart(impSpan) >= start && editable.getSpanEnd(impSpan) <= end) {
                    editable.removeSpan(impSpan);
                    Drawable d = impSpan.getDrawable();
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled() && !ImageUtils.isDefaultBitmap(bitmap)
                            && !ImageUtils.isEmptyBitmap(bitmap)) {
                        bitmap.recycle();
                    }
                    d.setCallback(null);
                }
            }
            System.gc();
        }
    }


    /**
     * Runs with the selection as it was before the cut, so the spans about to be removed are still
     * present.
     */
    @Override
    public void onCut() {
        // Text cut, we need to remove relevant data
        final Editable text = getText();
        final int start = getSelectionStart();
        final int end = getSelectionEnd();
        cleanUpSpansWhenSelectedContentRemoved(text, start, end);
    }

    /**
     * The span is recorded, so updateTodoGroup can find the piece again, only when a callback
     * exists to handle the click.
     */
    @Override
    public void onTodoGroupClick(TodoGroupClickSpan span, TodoGroup tg) {
        if (mCallback != null) {
            lastClickedSpan = span;
            mCallback.onTodoGroupClick(tg);
        }
    }

    /**
     * The span is recorded for updateResource only when a callback exists.
     */
    @Override
    public void onImageClick(ImageClickSpan span, BaseResourceMeta rm) {
        if (mCallback != null) {
            lastClickedSpan = span;
            mCallback.onImageClick(rm);
        }
    }

    /**
     * If the buffer span is still in the text, the loaded drawable is cached under its path and
     * attached over its range. If it was deleted while loading, its start is -1 and the drawable
     * is recycled at once.
     */
    @Override
    public void onImageLoadComplete(ImageBufferSpan span) {
        BoundImageSpan imgSpan = span.getImageSpan();
        if (imgSpan != null) {
            Editable text = getText();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start > -1 && end >= start) {
                String source = span.getSource();
                mBufferedImageSpan.put(source, span);
                text.setSpan(imgSpan, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                span.recycleDrawable();
            }
        }
    }

    /**
     * Recycles the bitmap of every image span in the text except the shared default and empty
     * ones. The spans stay in place, so the editor should not be drawn again afterwards.
     */
    private void clearBitmaps() {
        mBufferedImageSpan.clear();
        BoundImageSpan[] imgSpan = getText().getSpans(0, length(), BoundImageSpan.class);
        for (BoundImageSpan span : imgSpan) {
            Drawable d = span.getDrawable();
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            if (bitmap != null && !bitmap.isRecycled() && !ImageUtils.isDefaultBitmap(bitmap)
                    && !ImageUtils.isEmptyBitmap(bitmap)) {
                bitmap.recycle();
            }
            d.setCallback(null);
        }
        System.gc();
    }

    @Override
    public void checkHrSpan() {
        Editable text = getText();
        Resources res = YNoteApplication.getInstance().getResources();

        HrSpan[] spans = text.getSpans(0, text.length(), HrSpan.class);
        for (HrSpan span : spans) {
            Drawable d = span.getDrawable();
            // Width is the screen width minus a tenth of the dpi, at a fixed height of 30. For
            // example, 1080 px at 480 dpi gives 1032.
            d.setBounds(0, 0, res.getDisplayMetrics().widthPixels - res.getDisplayMetrics().densityDpi / 10,
                    30);
            text.setSpan(new HrSpan(d), text.getSpanStart(span), text.getSpanEnd(span), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.removeSpan(span);
        }
    }

    /**
     * Loads thumbnails in a window from one page above the scroll position to two pages below it.
     * Example: pageHeight 1200 and scrollY 3000 cover y 1800 to 6600. Near the top a negative y
     * resolves to the first line. Cached spans outside the window lose their image span and
     * drawable, and every buffer span inside the window is asked to load. If the window holds no
     * buffer spans, nothing is evicted.
     */
    public void invalidateImage(int scrollY) {
        Editable text = getText();
        Layout layout = getLayout();
        if (length() != 0 && layout != null) {

            int line = layout.getLineForVertical(scrollY - pageHeight);
            int offStart = layout.getOffsetForHorizontal(line, 0);

            line = layout.getLineForVertical(pageHeight * 2 + scrollY);
            int offEnd = layout.getOffsetForHorizontal(line, getRight());

            ImageBufferSpan[] spans = text.getSpans(offStart, offEnd, ImageBufferSpan.class);

            if (spans.length != 0) {
                // Starts from every cached path and crosses off those still in the window;
                // whatever is left gets evicted.
                List<String> removedSpanKeys = new ArrayList<String>(mBufferedImageSpan.keySet());
                for (ImageBufferSpan sp : spans) {
                    String source = sp.getSource();
                    if (!TextUtils.isEmpty(source) && mBufferedImageSpan.containsKey(source)) {
                        removedSpanKeys.remove(source);
                    }
                }

                for (String source : removedSpanKeys) {
                    ImageBufferSpan sp = mBufferedImageSpan.remove(source);
                    text.removeSpan(sp.getImageSpan());
                    sp.recycleDrawable();
                }
                System.gc();

                for (ImageBufferSpan span : spans) {
                    span.loadDrawable(this);
                }
            }
        }
    }


    /**
     * Joins the non-empty dirty ids, each followed by '#', into the id attribute of a marker image
     * tag. Example: ids r1, "" and r2 give "r1#r2#", in set order. When no id is non-empty it
     * returns an empty string.
     */
    private String getDirtyHandWriteIdTags() {
        boolean hasDirtyHandWrite = false;
        StringBuilder sb = new StringBuilder();
        sb.append("<img class=\"ynotedirtyhandwrite\" src=\"\" id=\"");
        for (String id : mEditorDS.mDirtyHandwriteIdSet) {
            if (!TextUtils.isEmpty(id)) {
                hasDirtyHandWrite = true;
                sb.append(id + "#");
            }
        }
        return hasDirtyHandWrite ? sb.toString() + "\" />" : "";
    }

    /**
     * Maps each character span by its start offset, then walks the text. A chain of spans, each
     * starting where the previous one ends, forms one handwrite group. Each group gets a new
     * resource when it has no id or its id is dirty; otherwise the existing resource is reused.
     * The group's range is then covered by a HandwriteSpan holding the image tag. Afterwards every
     * dirty resource is deleted from the note and the temporary character directory is removed.
     */
    private void formatHandwriteCharacter() {
        Editable text = getText();
        int len = text.length();
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        final CharacterClickSpan[] totalSpans = text.getSpans(0, len, CharacterClickSpan.class);
        // Keyed by start offset, so a span can be found from the previous span's end.
        final Map<Integer, CharacterClickSpan> spanMap = new HashMap<Integer, CharacterClickSpan>(totalSpans.length);
        for (CharacterClickSpan sp : totalSpans) {
            spanMap.put(text.getSpanStart(sp), sp);
        }

        int next;
        // Example: placeholders at 0..6, 6..12 and 12..18 form one group with spanStart 0 and
        // spanEnd 18, and next jumps to 19, past the run.
        for (int i = -1; i < len; i = next) {
            next = text.nextSpanTransition(i, len, CharacterClickSpan.class);
            if (next < len) {
                int spanStart = next;
                int spanEnd = spanStart;
                CharacterClickSpan[] spans = text.getSpans(next, next, CharacterClickSpan.class);
                CharacterClickSpan currentSpan = null;
                if (spans.length > 0) {
                    currentSpan = spans[0];
                    spanStart = text.getSpanStart(currentSpan);
                    spanEnd = spanStart;
                }

                final List<HandwriteCharacter> characterList = new ArrayList<HandwriteCharacter>();
                final List<CharacterClickSpan> characterSpanList = new ArrayList<CharacterClickSpan>();
                String currentResId = "";
                boolean currentResDirty = false;

                while (currentSpan != null) {
                    String spanCharacterId = currentSpan.getCharacterId();

                    // Mark dirty handwrite resources
                    if (!TextUtils.isEmpty(currentSpan.getResourceId())) {
                        // When a group mixes resource ids, both the first id and the differing one
                        // are marked dirty, so the mixed group is rebuilt.
                        if (TextUtils.isEmpty(currentResId)) {
                            currentResId = currentSpan.getResourceId();
                        } else if (!currentResId.equals(currentSpan.getResourceId())) {
                            mEditorDS.mDirtyHandwriteIdSet.add(currentResId);
                            mEditorDS.mDirtyHandwriteIdSet.add(currentSpan.getResourceId());
                        }
                    } else {
                        // A span with no resource id makes the whole group dirty. The group's
                        // first id is marked, which may be empty if no span had one.
                        currentResDirty = true;
                    }

                    // Retrieve bitmap
                    HandwriteCharacter character = new HandwriteCharacter();
                    // Return spans carry "\n" (length 1), so any longer id is a drawn or blank
                    // character. Its bitmap comes from the span, or is decoded from the character
                    // file.
                    if (spanCharacterId.length() > 2) {
                        // a char
                        if (currentSpan.getCharacter() != null) {
                            character = currentSpan.getCharacter();
                        } else {
                            String path = getCharacterPath(spanCharacterId);
                            Bitmap bitmap = BitmapFactory.decodeFile(path, option);
                            if (bitmap != null) {
                                character.setBitmap(bitmap);
                            }
                        }

                        if (currentSpan.isBlank()) {
                            character.setTypeBlank();
                        } else {
                            character.setTypeHandWrite();
                        }

                    } else {
                        // a return char
                        character.setTypeReturn();
                    }
                    characterList.add(character);
                    characterSpanList.add(currentSpan);
                    spanEnd = text.getSpanEnd(currentSpan);

                    next = spanEnd + 1;
                    // The chain ends when no span starts exactly where this one ends.
                    currentSpan = spanMap.get(spanEnd);
                }

                if (currentResDirty) {
                    mEditorDS.mDirtyHandwriteIdSet.add(currentResId);
                }

                if (spanEnd > spanStart && characterList.size() > 0) {
                    String tag = "";

                    try {
                        // Handwrite resource management
                        HandwriteResourceMeta hResMeta;
                        // New resource: the group's characters are drawn into one bitmap, saved,
                        // stored with the note id, and their metadata persisted in the package.
                        // The character files are then renamed on a background thread. The rename
                        // index counts every span in the run, return spans included.
                        if (TextUtils.isEmpty(currentResId) ||
                                mEditorDS.mDirtyHandwriteIdSet.contains(currentResId)) {
                            String noteId = null, ownerId = null;
                            if (mCallback != null) {
                                noteId = mCallback.getNoteId();
                                ownerId = mCallback.getOwnerId();
                            }
                            Bitmap bitmap = HandwriteResource.drawHandwrites(characterList);
                            hResMeta = ImageUtils.saveHandwriteResource(bitmap, ownerId, null, true);
                            hResMeta.setNoteId(noteId);
                            mEditorDS.mDataSource.insertOrUpdateResourceMeta(hResMeta);

                            // For handwrite character meta info
                            String pack = mEditorDS.mDataSource.getCharacterPackPath(hResMeta.getPackageId());
                            HandwriteCharacter.persist(pack, characterList, HandwriteResource.bound_width);

                            final String resId = hResMeta.getResourceId();
                            new Thread(new Runnable() {
                                public void run() {
                                    YNoteCharacterManager.getInstance().cleanQueue();

                                    // Rename character files
                                    for(int index = 0; index < characterSpanList.size(); index++) {
                                        CharacterClickSpan characterSpan = characterSpanList.get(index);
                                        if (!characterSpan.isBlank()) {
                                            YNoteCharacterManager.renameCharaceterIfNeeded(getCharacterDir(),
                                                    characterSpan.getCharacterId(),
                                                    YNoteCharacterManager.getCharacterId(resId, String.valueOf(index)));

                                        }
                                    }
                                }
                            }).start();
                        } else {
                            // Reuses the existing resource. Metadata of another type is changed to
                            // handwrite, stored, and read back so the cast succeeds.
                            BaseResourceMeta brm = mEditorDS.getResourceMeta(currentResId);
                            if (brm instanceof HandwriteResourceMeta) {
                                hResMeta = (HandwriteResourceMeta) brm;
                            } else {
                                brm.setType(ResourceConsts.TYPE_HANDWRITE);
                                mEditorDS.mDataSource.insertOrUpdateResourceMeta(brm);
                                hResMeta = (HandwriteResourceMeta) mEditorDS.getResourceMeta(currentResId);
                            }
                        }

                        String src = mEditorDS.mDataSource.getThumbnailPath(hResMeta);
                        tag = String.format(HANDWRITE_TEMPLATE, src,
                                hResMeta.getLength(), hResMeta.getResourceId(),
                                hResMeta.getPackageId(), hResMeta.getResourceId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set even when an exception left the tag empty, so every group gets a
                    // HandwriteSpan.
                    text.setSpan(new HandwriteSpan(tag), spanStart, spanEnd, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Deleting dirty resources here does not empty the set itself.
        clearHandwriteResourceSet(mEditorDS.mDirtyHandwriteIdSet);
        clearTempCharacters();

    }


    private void clearHandwriteResourceSet(Set<String> dirtyResourceSet) {
        // Nothing is deleted until the data source knows its note id.
        if (mEditorDS != null && mEditorDS.getNoteId() != null) {
            for (String resourceId : dirtyResourceSet) {
                YNoteApplication.getInstance().deleteResource(resourceId, mEditorDS.getNoteId());
            }
        }
    }

    private String getCharacterDir() {
        return mEditorDS.getCharacterDir();
    }

    private String getCharacterPath(String characterId) {
        return YNoteCharacterManager.getCharacterPath(getCharacterDir(), characterId);
    }

    @Override
    public void toggleSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles rather than shows, so a keyboard already open closes.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void undo() {
        // Works only with the cursor strictly inside the text, so at the very end undo does
        // nothing.
        int pos = getSelectionEnd();
        if (pos <= 0 || pos >= length()) {
            return;
        }
        CharacterClickSpan[] preSpan = getText().getSpans(pos - 1, pos, CharacterClickSpan.class);
        if (preSpan.length > 0) {
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            // The synthetic key-down passes through the key listener, so the character's file is
            // cleared and the default handler deletes it.
            dispatchKeyEvent(keyEvent);
        } else {
            // Without a character before the cursor, undo only steps the cursor back one place and
            // brings up the keyboard.
            setSelection(pos - 1);
            if (mCallback != null) {
                mCallback.onTextClick();
            }
            toggleSoftKeyboard();
        }
    }

    @Override
    public void addBlank() {
        HandwriteCharacter ch = new HandwriteCharacter();
        // Made at density-scaled size because innerAddCharacter divides the width by density again
        // before storing it.
        Bitmap bm = Bitmap.createBitmap((int) (BLANK_WIDTH * mDensity), (int) (80 * mDensity), Bitmap.Config.ARGB_8888);
        ch.setBitmap(bm);
        ch.setTypeBlank();
        innerAddCharacter(ch, true);
    }

    @Override
    public void addReturn() {
        // The return span takes the resource of a neighbouring character, then covers a newline
        // inserted at the cursor, which leaves the cursor after the newline.
        CharacterClickSpan span = new CharacterClickSpan();
        addHandWriteLineIfNeeded();
        addResourceIdIfNeeded(span);
        span.setCharacterId("\n");

        int pos = getSelectionEnd();
        getText().insert(pos, "\n");
        getText().setSpan(span, pos, pos + 1, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void addCharacter(HandwriteCharacter ch) {
        Bitmap bitMap = ch.getBitmap();
        // Scales to a height of 80 times density with the aspect ratio kept. Example: a 40×100
        // bitmap at density 2 gives ratio 0.8 and 64×160, which innerAddCharacter then stores as
        // 32×80.
        float radio = 80 / (float) bitMap.getHeight();
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitMap, (int) (bitMap.getWidth() * radio * mDensity),
                (int) (80 * mDensity), true);

        // Smooth the edges of the scaled character
        if (YNoteApplication.getInstance().getHandwriteMode() == SkitchConsts.HandWrite.MODE_GL) {
            try {
                // A failure in the native smoothing is logged and the scaled bitmap is used
                // unsmoothed.
                ImageProcess.smooth(bitMap, scaleBitmap);
            } catch (ImageToolJniException e) {
                L.e(this, e);
            }
        }
        bitMap.recycle();
        ch.setBitmap(scaleBitmap);
        innerAddCharacter(ch, false);
    }

    @Override
    public void onCharacterClick() {
        hideSoftKeyboard();
        if (mCallback != null) {
            mCallback.onCharacterClick();
        }
    }

    /**
     * Toggles the keyboard, then reports to the host as a character click.
     */
    public void onCharacterDeleted() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        if (mCallback != null) {
            mCallback.onCharacterClick();
        }
    }


    @Override
    public void toggleCursor() {
        int endPos = getSelectionEnd();
        // Clamps to the last offset, or to 0 for empty text, before the threshold check.
        if (endPos >= length()) {
            endPos = length() - 1;
        }
        if (length() == 0) {
            endPos = 0;
        }
        // Example: in text of length 50 with the cursor at 50, endPos becomes 49, which is greater
        // than 10, so a space is inserted at 49 and removed again with host notifications muted.
        // The text ends unchanged.
        if (endPos > sVisiblePos) {
            mIgnoreChange = true;
            getText().insert(endPos, " ");
            getText().delete(endPos, endPos + 1);
            mIgnoreChange = false;
        }
    }

    @Override
    public void toggleKeyboardOnHandwriteExit() {
        int pos = getSelectionEnd();
        // When the next character is not handwriting, the cursor steps past it before the keyboard
        // toggles. At the very end it toggles only when no character touches the cursor.
        if (pos < getText().length() && getText().getSpans(pos, pos + 1, CharacterClickSpan.class).length == 0) {
            setSelection(pos + 1);
            toggleSoftKeyboard();
        } else if (pos == getText().length() && getText().getSpans(pos, pos, CharacterClickSpan.class).length == 0) {
            toggleSoftKeyboard();
        }
    }

    @Override
    public void toggleKeyboardOnActivityResult() {
        requestFocus();
        int pos = getSelectionEnd();
        // The keyboard toggles only when a non-handwriting character follows the cursor.
        if (pos < getText().length() && getText().getSpans(pos, pos + 1, CharacterClickSpan.class).length == 0) {
            toggleSoftKeyboard();
        }
    }

    private void clearTempCharacters() {
        // Check whether local note has been created or not
        if (mCallback != null && mCallback.getNoteId() != null) {
            String datapath = mEditorDS.getCharacterDir();
            File srcFile = new File(datapath);
            if (srcFile.exists()) {
                // The directory is renamed before it is cleared, so its original path is free at
                // once. For a path ending in a separator, "/d/c/" becomes "/d/ctmp<millis>/",
                // keeping everything before the last separator.
                String delFile = datapath.substring(0, datapath.lastIndexOf(File.separatorChar))
                        + "tmp" + System.currentTimeMillis() + File.separatorChar;
                File delFileFD = new File(delFile);
                srcFile.renameTo(delFileFD);
                YNoteApplication.getInstance().clearDirctory(delFile);
            }
        }
    }

    @Override
    public void showKeyboardIfNeeded() {
        // Waits 100 ms before focusing and toggling the keyboard.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFocus();
                toggleSoftKeyboard();
            }
        }, 100);
    }


    /**
     * Commands, the edit menu and finishEdit do nothing in this editor, and getPosYPercent always
     * reports 0.
     */
    @Override
    public void execCommand(JSONObject obj) {
    }

    @Override
    public void hideEditMenu() {
    }


    @Override
    public void finishEdit(String dirPath) {
    }

    @Override
    public float getPosYPercent() {
        return 0;
    }


    /**
     * Releases bitmaps and removes temporary character files; the text itself is left as it is.
     */
    @Override
    public void destroy() {
        clearBitmaps();
        clearTempCharacters();
    }

    public void loadNote(String html, boolean fromDB) {
        mIgnoreChange = true;
        if (fromDB) {
            // HTML from storage is parsed with this editor as the listener for the spans it
            // creates. Any other string is shown as plain text.
            setText(Html.fromHtml(HTMLUtils.removeEmptyFooter(html), mEditorDS, this, this));
        } else {
            setText(html);
        }
        mIgnoreChange = false;
    }


    @Override
    public void loadNote(INote note, boolean fromDB) {
        // The note's body is always parsed as stored HTML, whatever fromDB says.
        loadNote(note.getBody(), true);
    }

    @Override
    public boolean isEmpty() {
        // Placeholders count as content, so a note holding only pictures or handwriting is not
        // empty.
        return length() == 0;
    }

}
