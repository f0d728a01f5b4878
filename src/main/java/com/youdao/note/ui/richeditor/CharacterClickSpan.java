/*
 * Clickable span for one handwritten character in the editor text. It holds the character, its
 * resource and character ids, and a blank flag. Html.toHtml writes it out as an img tag when it is
 * not saving. Clicks go to an optional listener, and drawing only turns off the underline.
 */
package com.youdao.note.ui.richeditor;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.youdao.note.data.resource.HandwriteCharacter;

public class CharacterClickSpan extends ClickableSpan {

    private HandwriteCharacter mCharacter;
    /**
     * Both ids start empty and their setters ignore null, so getSpanTag never writes the word null
     * into an attribute.
     */
    private String mResourceId = "";
    private String mCharacterId = "";
    private boolean mBlank = false;
    private OnCharacterClickListener mListener;

    public void setCharacter(HandwriteCharacter character) {
        mCharacter = character;
    }

    public HandwriteCharacter getCharacter() {
        return mCharacter;
    }

    public void setBlank(boolean isBlank) {
        mBlank = isBlank;
    }

    public boolean isBlank() {
        return mBlank;
    }

    public void setCharacterId(String id) {
        if (id != null) {
            mCharacterId = id;
        }
    }

    public String getCharacterId() {
        return mCharacterId;
    }

    public void setResourceId(String id) {
        if (id != null) {
            mResourceId = id;
        }
    }

    public String getResourceId() {
        return mResourceId;
    }
    
    /**
     * 组装标签<br>
     * &lt;img class="ynotecharspan" src="resourceId" id="characterId" /&gt;
     */
    public String getSpanTag() {
        // The blank flag only adds a blank="t" attribute; the rest of the tag is the same in both
        // branches.
        if (mBlank) {
            return "<img class=\"ynotecharspan\" src=\"" + mResourceId + "\" id=\"" + mCharacterId + "\" blank=\"t\" />";
        } else {
            return "<img class=\"ynotecharspan\" src=\"" + mResourceId + "\" id=\"" + mCharacterId + "\" />";
        }
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onCharacterClick();
        }
    }

    public void setOnCharacterClickListener(OnCharacterClickListener listener) {
        mListener = listener;
    }

    public interface OnCharacterClickListener {
        void onCharacterClick();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Because super is not called, ClickableSpan's default link colouring is skipped, so the
        // character keeps the text's normal paint with the underline off.
        ds.setUnderlineText(false);
    }

}
