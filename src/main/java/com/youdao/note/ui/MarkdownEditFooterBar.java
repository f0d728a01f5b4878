/*
 * A footer bar of formatting buttons for a Markdown editor. The constructor inflates the bar's
 * layout into this FrameLayout and registers the bar as the click handler of six buttons. onClick
 * then maps the id of the clicked view to the matching listener method. A listener must be set
 * through setMarkdownEditActionListener before any button is pressed, because onClick calls it
 * directly.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youdao.corp.R;

public class MarkdownEditFooterBar extends FrameLayout implements View.OnClickListener {

    private ImageView mHeadingView;
    private ImageView mBoldView;
    private ImageView mHorizontalRuleView;
    private ImageView mQuotoView;
    private ImageView mUnorderedListView;
    private ImageView mInsertLinkView;

    private MarkdownEditActionListener mMarkdownEditActionListener;

    public MarkdownEditFooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as the root attaches the layout's views to the bar, which is
        // what lets the findViewById lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.markdown_main_edit_footer_bar, this);
        initview();
    }

    /**
     * Each of these ids must exist in the inflated layout; otherwise findViewById returns null and
     * the setOnClickListener call on it throws.
     */
    private void initview(){
        mHeadingView = (ImageView) findViewById(R.id.heading);
        mHeadingView.setOnClickListener(this);

        mBoldView = (ImageView) findViewById(R.id.bold);
        mBoldView.setOnClickListener(this);

        mHorizontalRuleView = (ImageView) findViewById(R.id.horizontal_rule);
        mHorizontalRuleView.setOnClickListener(this);

        mQuotoView = (ImageView) findViewById(R.id.quoto);
        mQuotoView.setOnClickListener(this);

        mUnorderedListView = (ImageView) findViewById(R.id.unordered_list);
        mUnorderedListView.setOnClickListener(this);

        mInsertLinkView = (ImageView) findViewById(R.id.insert_link);
        mInsertLinkView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click from a view with any other id matches no case and is ignored.
        switch (view.getId()) {
            case R.id.bold:
                mMarkdownEditActionListener.onBold();
                break;
            case R.id.unordered_list:
                mMarkdownEditActionListener.onUnorderedList();
                break;
            case R.id.heading:
                mMarkdownEditActionListener.onHeading();
                break;
            case R.id.horizontal_rule:
                mMarkdownEditActionListener.onHorizontalRule();
                break;
            case R.id.quoto:
                mMarkdownEditActionListener.onQuoto();
                break;
            case R.id.insert_link:
                mMarkdownEditActionListener.onInsertLink();
                break;
        }
    }

    public void setMarkdownEditActionListener(MarkdownEditActionListener markdownEditActionListener) {
        this.mMarkdownEditActionListener = markdownEditActionListener;
    }


    /**
     * Callbacks for the formatting actions; each button click makes exactly one call, named after
     * that button's id.
     */
    public interface MarkdownEditActionListener{
        void onBold();
        void onHeading();
        void onUnorderedList();
        void onHorizontalRule();
        void onQuoto();
        void onInsertLink();
        void onInsertImage();

    }
}
