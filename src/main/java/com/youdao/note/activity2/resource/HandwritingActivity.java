/*
 * Hosts the handwriting editor. With the edit action it loads the stored handwriting meta for the
 * resource and keeps a copy; otherwise it starts a blank one. The meta is bound to the page view,
 * and screen touches are routed into the writing layout, which captures strokes. Accepting renders
 * the inner header and page into one bitmap, saves it as the resource, stores the meta and
 * finishes. Backing out after confirmation puts the starting copy back. Sharing renders the same
 * image with header and footer drawables into a temp JPEG that the share intent already points at.
 * A mode dialog switches between two handwriting modes kept on the application object.
 */
package com.youdao.note.activity2.resource;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.fragment.dialog.SingleChoiceDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.skitch.handwrite.HandWritePageView;
import com.youdao.note.ui.skitch.handwrite.HandwriteMeta;
import com.youdao.note.ui.skitch.handwrite.WriteViewLayout;
import com.youdao.note.ui.skitch.tool.PaintSliderView2;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写编辑活动
 */
public class HandwritingActivity extends BaseResourceNoteActivity<HandwriteResourceMeta> {

    /**
     * Legacy dialog id for confirming a clear of the page; the positive button calls
     * pageView.trash().
     */
    private static final int DIALOG_TRASH = 1;

    /**
     * Legacy dialog id shown on back; its positive button gives up the edit through
     * giveupHandwrite().
     */
    private static final int DIALOG_BACK = 2;

    /**
     * Dialog id for the mode tip. Answering yes switches to mode 0. Either answer stops the tip
     * from showing again.
     */
    public static final int DIALOG_MODE_TIPS = 3;

    /**
     * Page that holds the strokes; generateHandwrite takes the main content bitmap from it.
     */
    private HandWritePageView pageView = null;

    /**
     * Help overlay. While it is visible, touches are swallowed and back hides it instead of asking
     * to give up.
     */
    private View mGuideView;

    /**
     * Layout that captures touch strokes for the page view. Its visibility gates both menu
     * handling and touch forwarding.
     */
    private WriteViewLayout writeViewLayout = null;

    /**
     * Meta being edited. It is shared with pageView through initSkitchMeta and stored with the
     * skitch manager on accept.
     */
    private HandwriteMeta handwriteMeta;

    /**
     * Copy taken before editing an existing handwriting. It is null for new handwriting, so giving
     * up then stores nothing.
     */
    private HandwriteMeta oldHandwriteMeta;

    /**
     * Created with the activity, so its delayed runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Temp cache file for sharing. Its URI goes into the share intent when the menu is built, and
     * it is rewritten each time a share target is chosen.
     */
    private File shareFile;

    private SharedPreferences mHandwritePreference;

    public static final String HAS_CHECKED = "has_checked";

    public static final String KEY_IS_UPSIDE_DOWN = "is_upside_down";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the private "handwrite" preferences file for this activity.
        mHandwritePreference = getSharedPreferences("handwrite", MODE_PRIVATE);
        setContentView(R.layout.activity2_handwrite);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        pageView = (HandWritePageView) findViewById(R.id.pageview);
        mGuideView = findViewById(R.id.handwrite_guide);
        Intent intent = getIntent();
        // The edit action reloads the saved meta by resource id; any other action starts an empty
        // one.
        if (intent.getAction().equals("com.youdao.note.action.EDIT_HANDWRITE")) {
            handwriteMeta = (HandwriteMeta) mYNote.getSkitchManager().getSkitchMeta(resourceMeta.getResourceId());
            try {
                // The copy can run out of memory on a large handwriting; that case shows a toast
                // and finishes the activity.
                oldHandwriteMeta = handwriteMeta.copy();
            } catch (OutOfMemoryError e) {
                UIUtilities.showToast(this, R.string.out_of_memory_tip);
                finish();
            }
            // Marks the loaded meta as an existing handwriting rather than a new one.
            handwriteMeta.setIsNew(false);
        } else {
            handwriteMeta = new HandwriteMeta();
            oldHandwriteMeta = null;
        }
        pageView.initSkitchMeta(handwriteMeta);
        writeViewLayout = (WriteViewLayout) findViewById(R.id.write_view_layout);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The writing layout is sized from the screen's density and pixel width and height, with a
        // scale of 1.0.
        writeViewLayout.init(dm.density, dm.widthPixels, dm.heightPixels, 1.0f);
        writeViewLayout.setHandWriteCanvas(pageView);

        //Config Pen Slider
        PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.handwrite_paint_slider);
        sliderView.setSkitchCanvas(pageView);
        // The pen slider starts hidden; the paint button toggles it with show/dismiss.
        sliderView.setVisibility(View.INVISIBLE);

        // Resolves a fixed file name inside the temp file cache, so every share overwrites the
        // same file.
        shareFile = new File(mDataSource.getTempFileCache().getAbsolutePath("ynote_handwrite_share.jpg"));

        initViewListener();
        initWriteViewlayout();
        // Starts unlocked; onStop turns locking on only when the handwriting has content.
        mNeedLock = false;
    }

    @Override
    public void onStop() {
        // Requests the lock only if there is a meta and it is not empty, so an untouched page
        // never asks for it.
        mNeedLock = (handwriteMeta != null) && !handwriteMeta.isEmpty();
        super.onStop();
    }

    @Deprecated
    private void initWriteViewlayout() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the writing layout visible, schedules a hide after 100 ms, and resumes the layout.
        // The layout therefore gets resumed while it is shown.
        writeViewLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeViewLayout.setVisibility(View.GONE);
            }
        }, 100);
        writeViewLayout.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The settings item opens the mode dialog. It is removed when the application reports
        // OpenGL ES 2 as unavailable.
        if (!mYNote.isOpengGL2Available()) {
            menu.removeItem(R.id.menu_settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        // While the writing layout is visible, for example after a touch made it so, every item is
        // ignored and reported as handled.
        if (writeViewLayout.getVisibility() != View.VISIBLE) {
            if (item.getItemId() == R.id.menu_accept) {
                // Saving needs external storage, so without an SD card only a toast is shown.
                if (!mYNote.hasSdCard()) {
                    UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
                } else {
                    complete();
                }
            } else if (item.getItemId() == R.id.menu_help) {
                showHelpGuide(true);
            } else if (item.getItemId() == R.id.menu_settings) {
                showDialog(HandwriteModeDialog.class);
            }else if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }else{
                status = super.onOptionsItemSelected(item);
            }
        }
        return status;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.handwrite_menu, menu);

        ShareActionProvider provider =
                (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
        // The intent is set before the image exists. It points at the fixed shareFile URI, and the
        // listener below fills that file when a target is picked.
        provider.setShareIntent(createShareIntent());
        provider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Creates the share file on first use. If creation fails, the listener returns
                // true without rendering.
                if (!shareFile.exists()) {
                    try {
                        FileUtils.createNewFile(shareFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return true;
                    }
                }

                Drawable header = getResources().getDrawable(R.drawable.handwrite_header);
                Drawable footer = getResources().getDrawable(R.drawable.handwrite_footer);

                // Renders the page with the header and footer drawables added, unlike the saved
                // resource, which has neither.
                Bitmap handWrite = generateHandwrite(header, footer);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(shareFile);
                    // Writes a JPEG at quality 100. Returns true if the stream can't be opened and
                    // false once the image is written. The stream is closed in all cases.
                    handWrite.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return true;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
        return true;
    }

    private Intent createShareIntent() {
        // Builds a send intent with any image type, the share text and the temp file's URI as the
        // stream.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.handwrite_share));
        Uri uri = Uri.fromFile(shareFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        writeViewLayout.onPause();
        writeViewLayout.setVisibility(View.GONE);
    }

    /**
     * Showing the guide hides the writing layout and the action bar; hiding the guide restores
     * both.
     */
    private void showHelpGuide(boolean isShow){
        if(isShow){
            mGuideView.setVisibility(View.VISIBLE);
            writeViewLayout.setVisibility(View.GONE);
            getActionBar().hide();
        } else {
            mGuideView.setVisibility(View.GONE);
            writeViewLayout.setVisibility(View.VISIBLE);
            getActionBar().show();
        }
    }

    /**
     * Called by both the mode dialog and the tip dialog. It switches the mode, leaves the layout
     * invisible and resumes it so the change takes effect.
     */
    public void switchHandwriteMode(int mode){
        writeViewLayout.switchHandwriteMode(mode);
        writeViewLayout.setVisibility(View.INVISIBLE);
        writeViewLayout.onResume();
    }

    /**
     * Renders without header or footer, saves it as the resource (which replaces resourceMeta),
     * frees the bitmap, stores the meta and finishes. An out-of-memory error at any step shows a
     * toast and finishes without the later steps.
     */
    private void complete() {
        try {
            Bitmap bitmap = generateHandwrite(null, null);
            saveHandwriteResource(bitmap);
            bitmap.recycle();
            YNoteApplication mYnote = YNoteApplication.getInstance();
            mYnote.getSkitchManager().addOrUpdateSkitchMeta(resourceMeta.getResourceId(), handwriteMeta);
            finishAndBack();
        } catch (OutOfMemoryError e) {
            UIUtilities.showToast(this, R.string.out_of_memory_tip);
            finish();
        }
    }

    /**
     * Stacks the parts top to bottom: header, inner header, content, footer, all at the content's
     * width. For example, content 720x1000, inner header 60, header 80 and footer 40 give a height
     * of 1180. The inner header sits at 80, the content at 140, and the footer spans 1140 to 1180.
     */
    private Bitmap generateHandwrite(Drawable header, Drawable footer) {
        Bitmap contentBitmap = pageView.getBitmap();
        View innerHeader = findViewById(R.id.handwrite_view_header);
        // Builds the inner header view's drawing cache so it can be copied as a bitmap.
        innerHeader.buildDrawingCache();
        Bitmap innerHeaderBitmap = innerHeader.getDrawingCache();

        int height = contentBitmap.getHeight() + innerHeaderBitmap.getHeight();
        height += (header == null ? 0 : header.getIntrinsicHeight()); //添加页眉
        height += (footer == null ? 0 : footer.getIntrinsicHeight()); //添加页脚

        int width = contentBitmap.getWidth();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A white fill under everything; JPEG output drops alpha, so empty areas stay white.
        bitmap.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        //Draw header
        if (header != null) {
            // The header is stretched to the full width at its own height.
            header.setBounds(0, 0, width, header.getIntrinsicHeight());
            header.draw(canvas);
        }

        //Draw InnderHeader
        int top = header == null ? 0 : header.getIntrinsicHeight();
        // The inner header is drawn scaled to the full width, below the header or at 0 when there
        // is none.
        canvas.drawBitmap(innerHeaderBitmap, // bitmap由此开始显示
                new Rect(0, 0, innerHeaderBitmap.getWidth(), innerHeaderBitmap.getHeight()), // 截取bitmap内区域
                new Rect(0, top, bitmap.getWidth(), top + innerHeaderBitmap.getHeight()), // 绘制到
                paint);

        //Draw main content
        top = innerHeaderBitmap.getHeight() + top;
        // The content is drawn at full width below the inner header. It is then recycled, since it
        // was fetched only for this image.
        canvas.drawBitmap(contentBitmap, // bitmap由此开始显示
                new Rect(0, 0, contentBitmap.getWidth(), contentBitmap.getHeight()), // 截取bitmap内区域
                new Rect(0, top, bitmap.getWidth(), top + contentBitmap.getHeight()), // 绘制到
                                                                                        // canvas
                paint);
        // 手动释放
        contentBitmap.recycle();

        //Draw footer
        if (footer != null) {
            // The footer starts below the header, the inner header and the content.
            top = top + contentBitmap.getHeight();
            // The footer fills from the end of the content to the bottom edge of the bitmap.
            footer.setBounds(0, top, width, height);
            footer.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Wires the editing buttons to the page view: blank, undo, return, the pen slider toggle, and
     * closing the guide.
     */
    private void initViewListener() {

        findViewById(R.id.handwrite_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageView.addBlank();
            }
        });

        findViewById(R.id.handwrite_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageView.undo();
            }
        });

        findViewById(R.id.handwrite_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageView.addReturn();
            }
        });

        findViewById(R.id.handwrite_paint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the pen slider that onCreate set up and hid.
                PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.handwrite_paint_slider);
                if(sliderView.getVisibility() == View.VISIBLE){
                    sliderView.dismiss();
                }else{
                    sliderView.show();
                }
            }
        });

        findViewById(R.id.handwrite_guide_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissHandwriteHelp();
            }
        });
    }

    /**
     * Fades the guide out over 500 ms and shows the action bar again. Unlike showHelpGuide(false),
     * it does not make the writing layout visible.
     */
    private void dismissHandwriteHelp() {
        View guide = findViewById(R.id.handwrite_guide);
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(500);
        guide.setAnimation(anim);
        guide.setVisibility(View.GONE);
        getActionBar().show();
    }

    /**
     * When editing, stores the copy taken at start back under the resource id, then cancels. A new
     * handwriting just cancels.
     */
    private void giveupHandwrite() {
        YNoteApplication mYnote = mYNote;
        if (oldHandwriteMeta != null) {
            mYnote.getSkitchManager().addOrUpdateSkitchMeta(resourceMeta.getResourceId(), oldHandwriteMeta);
        }
        cancleAndBack();
    }

    /**
     * Builds the legacy dialogs for the ids above. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRASH:
                dialog = new YNoteDialogBuilder(this)
                        .setTitle(R.string.trash_handwrite_title)
                        .setMessage(R.string.trash_handwrite_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.trash_handwrite_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the page through the page view.
                                pageView.trash();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_TRASH);
                            }
                        }).create();
                break;
            case DIALOG_BACK:
                dialog = new YNoteDialogBuilder(this)
                        .setTitle(R.string.give_up_handwrite)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                giveupHandwrite();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_BACK);
                            }
                        }).create();
                break;

            case DIALOG_MODE_TIPS:
                dialog = new YNoteDialogBuilder(this)
                        .setTitle(R.string.handwrite_mode_tips_title)
                        .setMessage(R.string.handwrite_mode_tips_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Switches the live layout first, then saves mode 0 on the
                                // application and turns off the tip.
                                switchHandwriteMode(0);
                                mYNote.setHandwriteMode(0);
                                mYNote.setShowHandwriteModeTips(false);
                                UIUtilities.showToast(HandwritingActivity.this, R.string.handwrite_mode_tips_switched);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_MODE_TIPS);
                                UIUtilities.showToast(HandwritingActivity.this, R.string.handwrite_mode_tips_toast);
                                mYNote.setShowHandwriteModeTips(false);
                            }
                        }).create();

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Routes touches from the activity to the writing layout and always consumes them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.d(this, "HandWriteActivity on touch called.");

        // While the help guide is showing, touches are consumed and not forwarded.
        if (mGuideView.getVisibility() == View.VISIBLE) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View canvasView = pageView;
            int[] loc = new int[2];
            canvasView.getLocationOnScreen(loc);
            // Finds the page's bottom edge in screen coordinates.
            int y = loc[1] + canvasView.getHeight();

            // 只响应画布底部 20 像素以上的按下
            if (event.getY() < y - 20){
                // A press above that band shows the writing layout. The event is moved up by the
                // action bar's height into the layout's coordinates and then forwarded. For
                // example, if the page bottom is at y=1800, presses at 1780 or lower are dropped.
                writeViewLayout.setVisibility(View.VISIBLE);
                event.setLocation(event.getX(), event.getY() - getActionBar().getHeight());
                writeViewLayout.onTouchEvent(event);
            }


        } else {
            // Moves and releases are forwarded only if a press made the layout visible, with the
            // same action bar shift applied.
            if (writeViewLayout.getVisibility() == View.VISIBLE) {
                event.setLocation(event.getX(), event.getY() - getActionBar().getHeight());
                writeViewLayout.onTouchEvent(event);
            }
        }
        return true;
    }

    private void saveHandwriteResource(Bitmap image) {
        // The image is saved for the owner, and the returned meta replaces resourceMeta, which
        // complete() then uses as the key for the skitch meta.
        resourceMeta = ImageUtils.saveHandwriteResource(image, mOwnerId, resourceMeta, true);
    }

    @Override
    public void onBackPressed() {
        // With the guide hidden, back asks whether to give up; with it showing, back only closes
        // the guide.
        if (findViewById(R.id.handwrite_guide).getVisibility() != View.VISIBLE) {
                showDialog(DIALOG_BACK);
        } else {
            dismissHandwriteHelp();
        }
    }

    /**
     * Single-choice dialog for the handwriting mode. Position 0 (the advanced labels) maps to mode
     * 1, and position 1 (the normal labels) maps to mode 0.
     */
    public static class HandwriteModeDialog extends SingleChoiceDialog{
        @Override
        protected View createItemView(int position) {
            String title;
            String subtitle;
            // Position 0 gets the advanced title and subtitle; any other position gets the normal
            // ones.
            if(position == 0) {
                title = getString(R.string.dialog_handwrite_mode_title_advanced);
                subtitle = getString(R.string.dialog_handwrite_mode_subtitle_advanced);
            } else {
                title = getString(R.string.dialog_handwrite_mode_title_normal);
                subtitle = getString(R.string.dialog_handwrite_mode_subtitle_normal);
            }

            View view = getInflater().inflate(R.layout.dialog_handwrite_mode_item, null, false);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);

            titleView.setText(title);
            subtitleView.setText(subtitle);

            return view;
        }

        @Override
        protected int getItemCount() {
            // Two fixed options, matching the two branches of createItemView.
            return 2;
        }

        @Override
        protected void onPrepareBuilder(YNoteDialogBuilder builder) {
            builder.setCancelable(true);
            builder.setTitle(R.string.handwrite_mode);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
        }

        @Override
        protected int getCheckedItem() {
            // Maps the stored mode back to a position: mode 1 checks item 0, and any other mode
            // checks item 1.
            return mYNote.getHandwriteMode() == 1 ? 0 : 1;
        }

        @Override
        protected void onItemChecked(final int position) {
            // Assumes the hosting activity is a HandwritingActivity so it can switch the live
            // layout.
            HandwritingActivity activity = (HandwritingActivity) getActivity();
            if(position == 0) {
                // Switches the layout before storing the mode, so the page changes right away.
                activity.switchHandwriteMode(1);
                mYNote.setHandwriteMode(1);
            }else {
                activity.switchHandwriteMode(0);
                mYNote.setHandwriteMode(0);
            }
        }
    }
}
