/*
 * Builds list-row views for document entries from a numeric view-type code and tags each row with
 * a holder that caches its child views. newInstance inflates the layout for the type and attaches
 * the matching holder. Callers later read the tag and call setData, which runs fillViews and then
 * updateViewBasedOnPasswordState. Because the lock step runs last, it can hide summaries and
 * images that fillViews has just shown. Every fillViews override sets its own views before calling
 * super, so the base title, icon, size and time are always filled too. DetailImageBox shows up to
 * three note images, and tapping one opens an image gallery.
 */
package com.youdao.note.ui.config;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ImageGalleryActivity;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YdocEntryAffinityMetaCache;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.CardImageView;
import com.youdao.note.ui.CardImageViewPool;
import com.youdao.note.ui.YDocImageFileSnippetView;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.List;

public class YDocItemViewFactory {

    /**
     * The codes run from 0 to 8, and VIEW_TYPE_COUNT equals the number of codes (nine), so a new
     * type needs a new constant here and a larger count.
     */
    public static final int VIEW_TYPE_SIMPLE = 0;
    public static final int VIEW_TYPE_DETAIL = 1;
    public static final int VIEW_TYPE_IMAGE = 2;
    public static final int VIEW_TYPE_SIMPLE_SELECT = 3;
    public static final int VIEW_TYPE_IMAGE_SELECT = 4;
    public static final int VIEW_TYPE_SHARE_DETAIL = 5;
    public static final int VIEW_TYPE_SHARE_SIMPLE = 6;
    public static final int VIEW_TYPE_MY_COLLECTION_DIR = 7;
    public static final int VIEW_TYPE_MY_COLLECTION_CONFIG = 8;

    public static final int VIEW_TYPE_COUNT = 9;

    /**
     * Returns the inflated row with its holder stored as the view tag, so a recycled row can be
     * re-bound without another findViewById pass.
     */
    public static View newInstance(LayoutInflater inflater, int viewType, ViewGroup parent) {
        View view = null;
        BaseHolder holder = null;

        // This type is handled before the switch because MyCollectionConfigHolder does not extend
        // BaseHolder and cannot be stored in the holder variable.
        if (viewType == VIEW_TYPE_MY_COLLECTION_CONFIG) {
            view = inflater.inflate(R.layout.ydoc_list_item_my_collection_config, parent, false);
            MyCollectionConfigHolder configHolder = new MyCollectionConfigHolder(view);
            view.setTag(configHolder);
            return view;
        }

        switch (viewType) {
        case VIEW_TYPE_SIMPLE:
            view = inflater.inflate(R.layout.ydoc_list_item_simple, parent, false);
            holder = new SimpleHolder(view);
            break;
        case VIEW_TYPE_DETAIL:
            view = inflater.inflate(R.layout.ydoc_list_item_detail, parent, false);
            holder = new DetailHolder(view);
            break;
        case VIEW_TYPE_IMAGE:
            view = inflater.inflate(R.layout.ydoc_image_note, parent, false);
            holder = new ImageNoteHolder(view);
            break;
        case VIEW_TYPE_SIMPLE_SELECT:
            view = inflater.inflate(R.layout.ydoc_list_item_simple_select, parent, false);
            holder = new SimpleSelectHolder(view);
            break;
        case VIEW_TYPE_IMAGE_SELECT:
            view = inflater.inflate(R.layout.ydoc_list_item_image_select, parent, false);
            holder = new ImageSelectHoder(view);
            break;
        case VIEW_TYPE_SHARE_DETAIL:
            // Both share types inflate the same layout, and only the boolean passed to ShareHolder
            // separates them: true for detail mode, false for simple mode.
            view = inflater.inflate(R.layout.ydoc_list_item_share, parent, false);
            holder = new ShareHolder(view, true);
            break;
        case VIEW_TYPE_SHARE_SIMPLE:
            view = inflater.inflate(R.layout.ydoc_list_item_share, parent, false);
            holder = new ShareHolder(view, false);
            break;
        case VIEW_TYPE_MY_COLLECTION_DIR:
            view = inflater.inflate(R.layout.ydoc_list_item_my_collection_dir, parent, false);
            holder = new MyCollectionDirHolder(view);
            break;
        default:
            break;
        }
        view.setTag(holder);
        return view;
    }

    /**
     * Looks up the five views that every row layout may carry. mLock can be absent from a layout,
     * which is why the lock update checks it for null.
     */
    public static class BaseHolder {
        public final ImageView mType;
        public final TextView mTitle;
        public final TextView mTime;
        public final TextView mSize;
        public final ImageView mLock;
        
        /**
         * Assigned last in setData, so it always names the entry the row currently shows,
         * including after the row is recycled.
         */
        public YDocEntryMeta mEntryMeta;
        
        public BaseHolder(View view) {
            mType = (ImageView) view.findViewById(R.id.type);
            mTitle = (TextView) view.findViewById(R.id.title);
            mTime = (TextView) view.findViewById(R.id.date);
            mSize = (TextView) view.findViewById(R.id.size);
            mLock = (ImageView) view.findViewById(R.id.lock);
        }
        
        /**
         * Final, so subclasses cannot change the order: fill first, then apply the lock state,
         * then store the meta. The order matters because an encrypted entry must hide summaries or
         * images that fillViews made visible. meta must not be null.
         */
        public final void setData(YDocEntryMeta meta, boolean isSelect) {
            fillViews(meta, isSelect);
            updateViewBasedOnPasswordState(meta.isEncrypted());
            mEntryMeta = meta;
        }

        /**
         * Note-domain titles go through a YdocUtils helper, and other domains show the raw name.
         * The size text is set even for directories, where it is hidden.
         */
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            // domain 0 is a note
            if (meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                mTitle.setText(YdocUtils.getShowingNoteTitleInViewOrEditPage(meta.getName()));
            } else {
                mTitle.setText(meta.getName());
            }
            mType.setImageResource(getTypeResourceId(meta));
            mSize.setVisibility(meta.isDirectory() ? View.GONE : View.VISIBLE);
            mSize.setText(UnitUtils.getSize(meta.getFileSize()));
            mTime.setText(StringUtils.getPrettyTime(meta.getModifyTime()));
        }
        
        protected void updateViewBasedOnPasswordState(boolean needPassword) {
            if (mLock != null) {
                if (needPassword) {
                    mLock.setVisibility(View.VISIBLE);
                } else {
                    mLock.setVisibility(View.GONE);
                }
            }
        }

        public void updateSelection(boolean isSelect) {
            // do nothing
        }
        
        /**
         * A directory always gets the folder icon, whatever its domain. Notes and tables get fixed
         * icons, and any other domain falls through to an icon chosen by FileUtils from the entry
         * name.
         */
        protected int getTypeResourceId(YDocEntryMeta meta) {
            if (meta.isDirectory()) {
                return R.drawable.ydoc_folder_s;
            } else {
                switch (meta.getDomain()) {
                case YDocEntryMeta.EntryDomain.DOMAIN_NOTE:
                    return R.drawable.ydoc_note_s;
                case YDocEntryMeta.EntryDomain.DOMAIN_TABLE:
                    return R.drawable.ydoc_table_s;
                default:
                    break;
                }
                String name = meta.getName();
                return FileUtils.getYdocTypeResouceId(name);
            }
        }

        /**
         * Maps false to GONE rather than INVISIBLE, so a hidden flag frees its space in the row.
         */
        public static void setViewVisibility(View v, boolean visiable) {
            v.setVisibility(visiable ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Adds a selector and two flags for rows in selection mode. updateSelection lets the caller
     * flip the selected state without refilling the whole row.
     */
    public static class SelectHolder extends BaseHolder {
        
        public final View mSelector;
        public final View mFlagUnsync;
        public final View mFlagFavor;
        
        public SelectHolder(View view) {
            super(view);
            mSelector = view.findViewById(R.id.selector);
            mFlagUnsync = view.findViewById(R.id.flag_unsync);
            mFlagFavor = view.findViewById(R.id.flag_favor);
            
        }
        
        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            mSelector.setSelected(isSelected);
            // The unsync flag shows only for a file that needs sync, and never for a directory.
            setViewVisibility(mFlagUnsync, !meta.isDirectory() && meta.needSync());
            setViewVisibility(mFlagFavor, meta.isFavorited());
            super.fillViews(meta, isSelected);
        }
        
        public void updateSelection(boolean isSelect) {
            mSelector.setSelected(isSelect);
        }
    }

    public static class SimpleSelectHolder extends SelectHolder {

        public final TextView mSummary;

        public SimpleSelectHolder(View view) {
            super(view);
            mSummary = (TextView) view.findViewById(R.id.summary);
        }

        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            // The summary is shown only for a non-directory entry with a non-empty formatted
            // summary. For example, a directory, or a file whose summary is "", both end with the
            // summary GONE.
            boolean visible = true;
            String summary = null;
            if (meta.isDirectory()) {
                visible = false;
            } else {
                summary = meta.getFormattedSummary();
                if (TextUtils.isEmpty(summary)) {
                    visible = false;
                }   
            }
            if (visible) {
                mSummary.setVisibility(View.VISIBLE);
                mSummary.setText(summary);
            } else {
                mSummary.setVisibility(View.GONE);
            }
            super.fillViews(meta, isSelected);
        }
        
        /**
         * Only hides the summary. For an unencrypted entry, the visibility chosen in fillViews is
         * kept.
         */
        protected void updateViewBasedOnPasswordState(boolean needPassword) {
            super.updateViewBasedOnPasswordState(needPassword);
            if (needPassword) {
                mSummary.setVisibility(View.GONE);
            }
        }
    }

    public static class ImageSelectHoder extends SelectHolder {
        
        public final YDocImageFileSnippetView mImage;
        
        public ImageSelectHoder(View view) {
            super(view);
            mImage = (YDocImageFileSnippetView) view.findViewById(R.id.img);
            // The snippet image is made non-clickable in selection rows, unlike ImageNoteHolder,
            // which leaves it as the layout sets it.
            mImage.setClickable(false);
        }
        
        @Override
        protected void updateViewBasedOnPasswordState(boolean needPassword) {
            super.updateViewBasedOnPasswordState(needPassword);
            // Both states set visibility here, since fillViews never touches the image's
            // visibility. A recycled row that was encrypted therefore shows its image again.
            mImage.setVisibility(needPassword ? View.GONE :View.VISIBLE);      
        }

        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            // The snippet is loaded before super fills the shared views, even for encrypted
            // entries, whose image is then hidden by the lock step.
            mImage.load(meta);
            super.fillViews(meta, isSelected);
        }
    }

    public static class SimpleHolder extends BaseHolder {

        public final ImageView mEdit;
        public final View mFlagUnsync;
        public final View mFlagTop;
        public final View mFlagFavor;        
        
        public SimpleHolder(View view) {
            super(view);
            mEdit = (ImageView) view.findViewById(R.id.edit);
            mFlagUnsync = view.findViewById(R.id.flag_unsync);
            mFlagTop = view.findViewById(R.id.flag_top);
            mFlagFavor = view.findViewById(R.id.flag_favor);
        }
        
        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            // The unsync and favourite flags are set here, before the base fill.
            setViewVisibility(mFlagUnsync, !meta.isDirectory() && meta.needSync());
            setViewVisibility(mFlagFavor, meta.isFavorited());
            
            super.fillViews(meta, isSelected);
        }
    }
    
    public static class ImageNoteHolder extends SimpleHolder {
        public final YDocImageFileSnippetView mImage;
        
        public ImageNoteHolder(View view) {
            super(view);
            mImage = (YDocImageFileSnippetView) view.findViewById(R.id.img);
        }
        
        @Override
        protected void updateViewBasedOnPasswordState(boolean needPassword) {
            super.updateViewBasedOnPasswordState(needPassword);
            if (needPassword) {
                mImage.setVisibility(View.GONE);
            } else {
                mImage.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {           
            mImage.load(meta);
            super.fillViews(meta, isSelected);
        }
    }
    
    public static class DetailHolder extends SimpleHolder {

        public final View mFlagUnsync;
        public final View mFlagTop;
        public final View mFlagFavor;
        public final TextView mSummary;
        public DetailImageBox mImageBox;
        
        public DetailHolder(View view) {
            super(view);
            mFlagUnsync = view.findViewById(R.id.flag_unsync);
            mFlagTop = view.findViewById(R.id.flag_top);
            mFlagFavor = view.findViewById(R.id.flag_favor);
            mSummary = (TextView) view.findViewById(R.id.summary);
            mImageBox = new DetailImageBox(view.findViewById(R.id.img_box));
        }
        
        /**
         * Hides both the summary and the image box when locked. For unlocked entries, fillViews
         * has already set both, so nothing needs restoring.
         */
        protected void updateViewBasedOnPasswordState(boolean needPassword) {
            super.updateViewBasedOnPasswordState(needPassword);
            if (needPassword) {
                mSummary.setVisibility(View.GONE);
                mImageBox.setBoxVisibility(View.GONE);
            }
        }

        @Override
        public void fillViews(YDocEntryMeta meta, boolean isSelected) {                        
            // The summary is visible only for a file with a non-empty formatted summary.
            // Directories always hide it.
            if (!meta.isDirectory()) {
                String summary = meta.getFormattedSummary();
                if (!TextUtils.isEmpty(summary)) {
                    mSummary.setVisibility(View.VISIBLE);
                    mSummary.setText(summary);
                } else {
                    mSummary.setVisibility(View.GONE);
                }
            } else {
                mSummary.setVisibility(View.GONE);
            }
            // Asks the shared affinity cache for at most COUNT (three) image metas of this entry,
            // passing the entry id and its modify time. The box hides itself when the list is null
            // or empty.
            mImageBox.loadData(YdocEntryAffinityMetaCache.INSTANCE.getImageResourceMetaListById(meta.getEntryId(), DetailImageBox.COUNT,
                    meta.getModifyTime()));
            super.fillViews(meta, isSelected);
        }
        
    }

    /**
     * Wraps three fixed image slots, with a parallel array holding the image meta currently bound
     * to each slot.
     */
    public static class DetailImageBox {

        public static final int COUNT = 3;

        private final CardImageView[] mImageBox = new CardImageView[COUNT];
		private final AbstractImageResourceMeta[] mImageMetas = new AbstractImageResourceMeta[COUNT];        
        private final View mHostView;
        
        /*
		 * 图片框架初始化
		 */
        public DetailImageBox(View imgbox) {
            mHostView = imgbox;
            mImageBox[0] = (CardImageView) imgbox.findViewById(R.id.image_1);
            mImageBox[1] = (CardImageView) imgbox.findViewById(R.id.image_2);
            mImageBox[2] = (CardImageView) imgbox.findViewById(R.id.image_3);
            // Each slot is tagged with its index, so the click listener can find out which slot
            // was tapped from v.getTag().
            for (int i = 0; i < COUNT; i++) {
                mImageBox[i].setTag(i);
            }
        }
        
        public void setOnClickListener(View.OnClickListener listener) {
            mHostView.setOnClickListener(listener);
        }
        
        public void setBoxVisibility(int visibility) {
            mHostView.setVisibility(visibility);
        }

        /**
         * Every slot is cleaned and its meta cleared first, so a recycled row never keeps an image
         * from a previous entry. For example, with two metas, slots 0 and 1 load and become
         * visible, slot 2 turns INVISIBLE, and the box becomes VISIBLE. With null or an empty
         * list, all slots turn INVISIBLE and the box becomes GONE.
         */
        public void loadData(List<AbstractImageResourceMeta> mDataList) {
            int max = mDataList == null ? 0 : mDataList.size();
            for (int i = 0; i < COUNT; i++) {
                mImageBox[i].clean();
				mImageMetas[i] = null;
                if (i < max) {
                    /*
				     * 设置笔记框架内图片的显示及显示监听器
                     */
                    mImageMetas[i] = mDataList.get(i);
                    mImageBox[i].load(mImageMetas[i]);
                    // The listener reads mImageMetas and mImageBox at click time through the slot
                    // index, so it uses whatever the slot holds when tapped. The note id comes
                    // from the meta and the resource id from the view.
                    mImageBox[i].setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ImageGalleryActivity.class);
                            int tag = (Integer) v.getTag();
                            intent.putExtra("noteid", mImageMetas[tag].getNoteId());
                            intent.putExtra("resourceid", mImageBox[tag].getResourceId());
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's
                            // context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(intent);
                            // Each gallery open is counted in the app's log recorder and reported
                            // as a "ViewNotePic" action.
                            YNoteApplication.getInstance().getLogRecorder().addViewNotePicTimes();
                            LogReporter.getInstance().addLog(LogType.ACTION, "ViewNotePic");
						}
					});
                    mImageBox[i].setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the earlier slots at their usual positions
                    // when fewer than three images exist.
                    mImageBox[i].setVisibility(View.INVISIBLE);
                }
            }
            // Derived from max alone, so the whole box appears only when at least one image was
            // loaded.
            setBoxVisibility(max > 0 ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Serves both share row types. In simple mode, mIsDetailMode is false, so the summary and the
     * image snippet never appear.
     */
    public static class ShareHolder extends BaseHolder {
        private static final int MAX_OWNER_NAME_LEN = 5;

        public final ImageView mEdit;
        public final View mFlagUnsync;
        public final View mFlagTop;
        public final View mFlagFavor;
        public final TextView mSummary;
        public final TextView mShareFromView;
        public final YDocImageFileSnippetView mSnippet;
        public DetailImageBox mImageBox;

        private boolean mIsDetailMode;

        public ShareHolder(View view, boolean isDetailMode) {
            super(view);
            mEdit = (ImageView) view.findViewById(R.id.edit);
            mFlagUnsync = view.findViewById(R.id.flag_unsync);
            mFlagTop = view.findViewById(R.id.flag_top);
            mFlagFavor = view.findViewById(R.id.flag_favor);
            mSummary = (TextView) view.findViewById(R.id.summary);
            mSnippet = (YDocImageFileSnippetView) view.findViewById(R.id.snippet);
            mImageBox = new DetailImageBox(view.findViewById(R.id.img_box));
            mShareFromView = (TextView) view.findViewById(R.id.share_from);
            mIsDetailMode = isDetailMode;
        }

        @Override
        protected void fillViews(YDocEntryMeta meta, boolean isSelected) {
            // Here the unsync flag follows isDirty(), where the other holders use needSync().
            setViewVisibility(mFlagUnsync, !meta.isDirectory() && meta.isDirty());
            setViewVisibility(mFlagFavor, meta.isFavorited());
            
            if (!meta.isDirectory()) {
                String summary = meta.getFormattedSummary();
                if (mIsDetailMode && !TextUtils.isEmpty(summary)) {
                    mSummary.setVisibility(View.VISIBLE);
                    mSummary.setText(summary);
                } else {
                    mSummary.setVisibility(View.GONE);
                }
            } else {
                mSummary.setVisibility(View.GONE);
            }
            
            // Falls back to the owner id when the owner name is empty. The result is cut by
            // StringUtils.ellipsizeText to MAX_OWNER_NAME_LEN (five) and then formatted into the
            // share-from string.
            String shareFromName = meta.getOwnerName();
            if (TextUtils.isEmpty(shareFromName)) {
                shareFromName = meta.getOwnerId();
            }
            shareFromName = StringUtils.ellipsizeText(shareFromName, MAX_OWNER_NAME_LEN);
            mShareFromView.setText(StringUtils.formatString(R.string.ydoc_list_item_share_from, shareFromName));
            
            // The image box is always hidden in share rows. Only the single snippet can show an
            // image, and only for a non-note entry in detail mode whose name FileUtils treats as
            // an image.
            mImageBox.setBoxVisibility(View.GONE);
            if (meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                mSnippet.setVisibility(View.GONE);
            } else if (mIsDetailMode && FileUtils.isImage(meta.getName())) {
                mSnippet.setVisibility(View.VISIBLE);
                mSnippet.load(meta);
            } else {
                mSnippet.setVisibility(View.GONE);
            }
            super.fillViews(meta, isSelected);
        }
    }
    
    /**
     * Adds a read indicator view and a folder name set by the caller. The row content is filled by
     * SimpleHolder.
     */
    public static class MyCollectionDirHolder extends SimpleHolder {

        public final View mRead;
        public String mFolderName;

        public MyCollectionDirHolder(View view) {
            super(view);
            mRead = view.findViewById(R.id.read);
        }

        public void setFolderName(String folderName) {
            mFolderName = folderName;
        }
    }

    /**
     * Kept apart from BaseHolder because config rows have only an icon and a title. The caller
     * supplies both, together with the stored config name, through setConfigName.
     */
    public static class MyCollectionConfigHolder {
        public final ImageView mType;
        public final TextView mTitle;

        public String mConfigName;

        public MyCollectionConfigHolder(View view) {
            mType = (ImageView) view.findViewById(R.id.type);
            mTitle = (TextView) view.findViewById(R.id.title);
        }

        public void setConfigName(String configName, Drawable drawable) {
            mConfigName = configName;
            mTitle.setText(configName);
            mType.setImageDrawable(drawable);
        }
    }

    public static class CARD_IMAGE_HOLDER {
        /**
         * The pool is created with the application instance when this nested class is first used,
         * not when YDocItemViewFactory loads.
         */
        public static CardImageViewPool sPool = new CardImageViewPool(YNoteApplication.getInstance());
    }
    
}
