// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// The fields of one native ad. Images are not fetched: preloadImages reports them ready at once.
package com.youdao.sdk.other;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * preloadImages calls onImagesCached on the caller's thread before it returns, so the ad is
 * reported loaded within that same call and the failure callback is never reached from here,
 * whereas the SDK's own ad downloads the listed images first and reports afterwards.
 */
public abstract class BaseNativeAd {
    private final Map<String, Object> extras = new HashMap<String, Object>();
    private final List<String> impressionTrackers = new ArrayList<String>();
    private final List<String> clickTrackers = new ArrayList<String>();
    private String title;
    private String text;
    private String mainImageUrl;
    private String iconImageUrl;
    private String clickDestinationUrl;
    private String callToAction;
    private String renderName;
    private Double starRating;

    public void preloadImages(Context context, List<String> imageUrls, ImagePreloadListener listener) {
        listener.onImagesCached();
    }

    public void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void addImpressionTracker(String url) {
        impressionTrackers.add(url);
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public void addClickTracker(String url) {
        clickTrackers.add(url);
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }

    public void setClickDestinationUrl(String clickDestinationUrl) {
        this.clickDestinationUrl = clickDestinationUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getRenderName() {
        return renderName;
    }

    public void setRenderName(String renderName) {
        this.renderName = renderName;
    }

    public Double getStarRating() {
        return starRating;
    }

    public void setStarRating(Double starRating) {
        this.starRating = starRating;
    }
}
