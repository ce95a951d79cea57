// Stand-in for Google Play services Cast (cast device, not rebuilt): MediaMetadata, the values and
// images told about a stream.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class t {

    private final Map<String, String> values = new HashMap<String, String>();
    private final List<WebImage> images = new ArrayList<WebImage>();

    public t() {
    }

    /** addImage */
    public void a(WebImage image) {
        images.add(image);
    }

    /** putString */
    public void a(String key, String value) {
        values.put(key, value);
    }

    /** getString */
    public String a(String key) {
        return values.get(key);
    }
}
