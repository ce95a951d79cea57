/*
 * Plain holder for a link preview that PreviewLoader fills and PreviewLoaderCallbacks shows.
 */
package com.sothree.umano.activities;

class PreviewData {
    public String imageUrl;
    public String siteName;
    public String title;
    public String url;

    PreviewData() {
    }
}
