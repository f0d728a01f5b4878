/*
 * Shows a list of fonts from FontLoader.loadFont, and each row has an asset preview image, a
 * description, a size and one action button. The button's click action and look follow the font
 * manager's state for that font: in use, available, downloading or not downloaded. The fragment
 * registers as the manager's status listener in onActivityCreated and clears it in onDestroy. Each
 * status callback finds the bound row's holder in mViewMap by font name and restyles its button or
 * size text directly. Preview bitmaps are decoded once, cached on the font objects and recycled in
 * onDestroy.
 */
package com.youdao.note.fragment.preference;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.FontLoader;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontSettingFragment extends YNoteFragment implements YNoteFontManager.FontStatusChangeListener {
    private ListView mListView;
    /**
     * The adapter reads this list by position; onActivityCreated replaces it with the result of
     * FontLoader.loadFont.
     */
    private List<FontLoader.YNoteFont> mYNotefonts = new ArrayList<FontLoader.YNoteFont>();
    private YNoteFontManager mFontManager;
    private fontAdapter mFontAdpter;
    /**
     * Maps a font name to the holder last bound for it in getView. A recycled holder is removed
     * from under its earlier name when it is bound to another font.
     */
    private Map<String, FontViewHolder> mViewMap = new HashMap<String, FontViewHolder>();
    private LayoutInflater mInflater;

    /**
     * Stored as the row view's tag. mSize keeps the formatted file size so callbacks can restore
     * the size text after progress text has replaced it. mFontName is the key this holder has in
     * mViewMap.
     */
    public static class FontViewHolder {

        View mDivider;
        TextView mSizeView;
        ImageView mIcon;
        TextView mNameView;
        Button mButton;
        String mSize;
        String mFontName;
    }

    /**
     * Each state maps to one button look in checkButtonStatus.
     */
    private enum buttonStatus {
        DOWNLOAD_AVAILABLE, DOWNLOAD_CANEL, USING_AVAILABLE, USING_ALREADY,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_font_setting, container, false);
        // Kept for the adapter, which inflates rows in getView.
        mInflater = inflater;
        mListView = (ListView) root.findViewById(R.id.font_list);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFontManager = mYNote.getFontManager();
        // Cleared again in onDestroy, so the manager stops calling back into this fragment once it
        // is destroyed.
        mFontManager.setFontStatusChangeLisener(this);
        mYNotefonts.clear();
        mYNotefonts = FontLoader.loadFont();
        mListView.setSelector(R.drawable.transparent_selector);
        mFontAdpter = new fontAdapter();
        mListView.setAdapter(mFontAdpter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFontManager != null) {
            mFontManager.setFontStatusChangeLisener(null);
        }
        // Releases the previews that getView decoded and cached on each font; the isRecycled check
        // skips any bitmap already released.
        for (FontLoader.YNoteFont font : mYNotefonts) {
            if (font.mBitmap != null && !font.mBitmap.isRecycled()) {
                font.mBitmap.recycle();
            }
        }
    }

    public class fontAdapter extends BaseAdapter {

        private static final int sItemTypeNormal = 0;
        private static final int sItemTypeSpecial = 1;

        @Override
        public int getCount() {
            return mYNotefonts.size();
        }

        /**
         * Position 0 gets its own view type, so the list recycles the first row's view only for
         * position 0 and other rows only among themselves.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return sItemTypeSpecial;
            } else {
                return sItemTypeNormal;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mYNotefonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FontLoader.YNoteFont mYNoteFont = mYNotefonts.get(position);
            final String fontName = mYNoteFont.mName;
            final String fontParam = mYNoteFont.mParam;
            FontViewHolder holder = null;
            View layout = null;
            // A recycled view already carries its holder as its tag; a new view is inflated and
            // gets its holder built here.
            if (convertView != null) {
                layout = convertView;
                holder = (FontViewHolder) layout.getTag();
            } else {
                layout = mInflater.inflate(R.layout.font_setting_item, parent, false);
                holder = new FontViewHolder();
                holder.mDivider = layout.findViewById(R.id.divider);
                holder.mNameView = (TextView) layout.findViewById(R.id.font_name);
                holder.mSizeView = (TextView) layout.findViewById(R.id.font_size);
                holder.mButton = (Button) layout.findViewById(R.id.font_button);
                holder.mIcon = (ImageView) layout.findViewById(R.id.image);
                holder.mFontName = fontName;
                layout.setTag(holder);

                // Only freshly inflated rows get the current typeface here; onFontUsed later
                // reapplies it to the whole fragment view.
                YNoteFontManager.setTypeface(layout);
            }

            // Example: a holder bound to font "A" is recycled for font "B". The "A" entry is
            // removed only if it still points to this holder, so an "A" entry that now belongs to
            // another row is kept. Then "B" maps to this holder.
            if (holder.mFontName != null && mViewMap.get(holder.mFontName) == holder) {
                mViewMap.remove(holder.mFontName);
            }
            holder.mFontName = fontName;
            mViewMap.put(fontName, holder);

            // The preview is decoded from the assets path "font/" plus mImage and cached on the
            // font object. If open fails, mBitmap stays null and the next bind tries again. The
            // stream is closed in finally, and errors from close are ignored.
            if (mYNoteFont.mBitmap == null) {
                InputStream is = null;
                try {
                    is = getActivity().getAssets().open("font/" + mYNoteFont.mImage);
                    mYNoteFont.mBitmap = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    UIUtilities.checkException(getApplicationContext(), e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            holder.mIcon.setImageBitmap(mYNoteFont.mBitmap);
            holder.mNameView.setText(mYNoteFont.mDesc);
            final int fileSize = mYNoteFont.mSize;
            // Kept on the holder so onDownloadSuccess and onDownloadFailed can put the size back
            // after onUpdateProgress has shown a percentage.
            holder.mSize = UnitUtils.getSize(fileSize);
            holder.mSizeView.setText(bracketString(holder.mSize));

            // Runs on every bind, because a recycled button may still have the click listener and
            // look of the font it showed before.
            initButton(fontName, fontParam, holder.mButton, mYNotefonts.get(position).mFile, fileSize);
            // The first row hides its size, and the last row hides its divider. For example, with
            // 3 fonts, position 2 has no divider.
            if (position == 0) {
                holder.mSizeView.setVisibility(View.GONE);
            } else {
                holder.mSizeView.setVisibility(View.VISIBLE);
            }
            if (position == getCount() - 1) {
                holder.mDivider.setVisibility(View.GONE);
            } else {
                holder.mDivider.setVisibility(View.VISIBLE);
            }
            return layout;
        }

        /**
         * Clicks are checked in order: an available font is used, a downloading font is cancelled,
         * and otherwise the font is downloaded if the network is up; without a network a toast is
         * shown.
         */
        private void initButton(final String fontName, final String param, Button button, final String url, final int length) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFontManager.isFontAvailable(fontName)) {
                        mFontManager.useFont(fontName, param);
                    } else if (mFontManager.isFontDownloading(fontName)) {
                        mFontManager.cancelDownloadFont(fontName);
                    } else {
                        if (mYNote.isNetworkAvailable()) {
                            mFontManager.downloadFont(fontName, url, length);
                        } else {
                            UIUtilities.showToast(getActivity(), R.string.network_error);
                        }
                    }
                }
            });

            // The first matching state wins, and "in use" is tested before "available".
            if (mFontManager.isFontUsing(fontName)) {
                checkButtonStatus(button, buttonStatus.USING_ALREADY);
            } else if (mFontManager.isFontAvailable(fontName)) {
                checkButtonStatus(button, buttonStatus.USING_AVAILABLE);
            } else if (mFontManager.isFontDownloading(fontName)) {
                checkButtonStatus(button, buttonStatus.DOWNLOAD_CANEL);
            } else {
                checkButtonStatus(button, buttonStatus.DOWNLOAD_AVAILABLE);
            }
        }
    }

    /**
     * Wraps the text in full-width parentheses (U+FF08, U+FF09); for example "abc" becomes
     * "（abc）".
     */
    private String bracketString(String str) {
        StringBuilder bracketStr = new StringBuilder();
        bracketStr.append('\uff08').append(str).append('\uff09');
        return bracketStr.toString();

    }

    /**
     * 检查缓存对象的不同情况，根据情况选择布局及相关初始状态
     */
    private void checkButtonStatus(Button button, buttonStatus status) {
        // The same button is restyled across states, so clickability and compound drawables are
        // reset before each case. Only USING_ALREADY turns clicking off, and only
        // DOWNLOAD_AVAILABLE sets the bottom arrow drawable.
        button.setClickable(true);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        switch (status) {
            case DOWNLOAD_AVAILABLE:
                button.setBackgroundDrawable(null);
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_download);
                // The text is cleared so only the download arrow shows.
                button.setText("");
                break;

            case USING_ALREADY:
                button.setClickable(false);
                button.setBackgroundDrawable(null);
                button.setTextColor(getResources().getColor(R.color.setting_item_text_grey));
                button.setText(R.string.using);
                break;

            case USING_AVAILABLE:
                button.setBackgroundResource(R.drawable.btn_grey);
                button.setTextColor(getResources().getColor(R.color.btn_text_blue));
                button.setText(R.string.to_use);
                break;

            case DOWNLOAD_CANEL:
                button.setBackgroundResource(R.drawable.btn_grey);
                button.setTextColor(getResources().getColor(R.color.btn_text_red));
                button.setText(R.string.cancel);
                break;

        }
    }

    @Override
    public void onFontUsed(String fontName) {
        // holder is null when no row has been bound for this font. If switchTypeface returns
        // false, only the failure toast is shown. On success, the typeface is reapplied to the
        // fragment view and the action bar. When the row is known, it is marked as in use and
        // notifyDataSetChanged rebinds every visible row, so the button of the font used before
        // gets its new state.
        FontViewHolder holder = mViewMap.get(fontName);
        if (YNoteFontManager.switchTypeface(fontName)) {
            YNoteFontManager.setTypeface(getView());
            YNoteFontManager.setTypeface(getActionBar());
            if (holder != null) {
                checkButtonStatus(holder.mButton, buttonStatus.USING_ALREADY);
                UIUtilities.showToast(getActivity(), R.string.font_changed);
                mFontAdpter.notifyDataSetChanged();
            }
        } else {
            UIUtilities.showToast(getActivity(), R.string.font_changed_failed);
        }
    }

    @Override
    public void onFontUnused(String fontName) {
        // Marks the row as available again and rebinds the list so all button states are
        // recomputed.
        FontViewHolder holder = mViewMap.get(fontName);
        if (holder != null) {
            checkButtonStatus(holder.mButton, buttonStatus.USING_AVAILABLE);
            mFontAdpter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelDownload(String fontName) {
        // The button goes back to its download look.
        FontViewHolder holder = mViewMap.get(fontName);
        if (holder != null) {
            checkButtonStatus(holder.mButton, buttonStatus.DOWNLOAD_AVAILABLE);
        }
    }

    @Override
    public void onDownloadSuccess(String fontName) {
        // Restores the bracketed file size that the progress text had replaced.
        FontViewHolder holder = mViewMap.get(fontName);
        if (holder != null) {
            checkButtonStatus(holder.mButton, buttonStatus.USING_AVAILABLE);
            holder.mSizeView.setText(bracketString(holder.mSize));
        }
    }

    @Override
    public void onDownloadFailed(String fontName) {
        // Shows the download button again and restores the size text in place of the progress.
        FontViewHolder holder = mViewMap.get(fontName);
        if (holder != null) {
            checkButtonStatus(holder.mButton, buttonStatus.DOWNLOAD_AVAILABLE);
            holder.mSizeView.setText(bracketString(holder.mSize));
        }
    }

    @Override
    public void onUpdateProgress(String fontName, int progress) {
        FontViewHolder holder = mViewMap.get(fontName);
        if (holder != null) {
            // The cancel look is reapplied on every progress update, so the row shows it even if
            // it was rebound during the download.
            checkButtonStatus(holder.mButton, buttonStatus.DOWNLOAD_CANEL);
            // Progress above 100 is clamped; for example, 130 is shown as "（...100%）".
            if (progress >= 100){
                progress = 100;
            }
            holder.mSizeView.setText(bracketString("..." + progress + "%"));
        }
    }

}
