/*
 * Loads a link preview in the background by downloading the page at the given URL and reading its
 * title, image and site name into a PreviewData. The loader starts a load only when no result is
 * cached, and cancels it when stopped and again on reset. loadInBackground returns whatever
 * fetchPreview produced, so a failed fetch delivers null.
 */
package com.sothree.umano.activities;

import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class PreviewLoader extends android.support.v4.content.AsyncTaskLoader {
    protected final CharSequence url;
    /**
     * Set by fetchPreview once the page downloads; while it stays null, each start forces a new
     * load.
     */
    protected PreviewData result;

    @Override
    public Object loadInBackground() {
        return fetchPreview();
    }

    public PreviewLoader(Context context, CharSequence url) {
        super(context);
        this.url = url;
        this.result = null;
    }

    @Override
    public void onStartLoading() {
        if (this.result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }

    // Fetches the page and reads its Open Graph title, image and site name; null on any failure.
    public PreviewData fetchPreview() {
        PreviewData previewData = null;
        try {
            // The request uses a desktop browser user agent and a 5000 ms timeout; a timeout, HTTP
            // error or bad URL throws into the empty catch, and the method returns null.
            Document doc = Jsoup.connect(this.url.toString()).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.17 (KHTML, like Gecko) Chrome/24.0.1312.60 Safari/537.17").timeout(5000).get();
            this.result = new PreviewData();
            this.result.url = this.url.toString();
            Elements titleElements = doc.select("meta[property=og:title]");
            // Without an og:title tag, it falls back to the text of the page's title element, then
            // to an empty string.
            if (titleElements == null || titleElements.size() <= 0) {
                titleElements = doc.select("title");
                if (titleElements == null || titleElements.size() <= 0) {
                    this.result.title = "";
                } else {
                    this.result.title = titleElements.first().html();
                }
            } else {
                this.result.title = titleElements.first().attr("content");
            }
            Elements imageElements = doc.select("meta[property=og:image]");
            if (imageElements != null && imageElements.size() > 0) {
                this.result.imageUrl = imageElements.first().attr("content");
            }
            Elements siteNameElements = doc.select("meta[property=og:site_name]");
            // Without an og:site_name tag, the full URL is used as the site name; imageUrl, by
            // contrast, stays null when og:image is missing.
            if (siteNameElements == null || siteNameElements.size() <= 0) {
                this.result.siteName = this.url.toString();
            } else {
                this.result.siteName = siteNameElements.first().attr("content");
            }
            previewData = this.result;
        } catch (Exception e) {
        }
        return previewData;
    }
}
