/*
 * Holds an account's user, premium day count and channel list, and is built only through fromJson
 * because the constructor is private; getChannelNames turns the channel list into one display
 * string.
 */
package com.sothree.umano.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {

    private User user;
    private int premiumDays;
    private List<Channel> channels;

    private AccountInfo() {}

    public User getUser() {
        return user;
    }

    public int getPremiumDays() {
        return premiumDays;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Joins channel names with ", " and trims the trailing separator, so channels named News and
     * Tech give "News, Tech"; returns null, not an empty string, when the list is null or empty.
     */
    public String getChannelNames() {
        String channels;
        if(this.channels!=null&&this.channels.size()>0) {
            StringBuilder channelsStr = new StringBuilder();
            for(Channel channel: this.channels) {
                channelsStr.append(channel.getName());
                channelsStr.append(", ");
            }
            if(channelsStr.length()>0) {
                channelsStr.delete(channelsStr.length() - ", ".length(), channelsStr.length());
            }
            channels = channelsStr.toString();
        } else {
            channels = null;
        }
        return channels;
    }

    /**
     * A missing or empty channels array leaves channels null, and a missing premium_days gives 0.
     * A missing user object makes getJSONObject throw JSONException.
     */
    public static AccountInfo fromJson(JSONObject jsonObj) throws JSONException {
        AccountInfo info = new AccountInfo();
        if(jsonObj.has("channels")) {
            JSONArray jArr = jsonObj.getJSONArray("channels");
            if (jArr != null && jArr.length() > 0) {
                info.channels = new ArrayList<>(jArr.length());
                for (int i = 0; i < jArr.length(); i++) {
                    info.channels.add(Channel.fromJson(jArr.getJSONObject(i)));
                }
            }
        }
        if(jsonObj.has("premium_days")) {
            info.premiumDays = jsonObj.getInt("premium_days");
        } else {
            info.premiumDays = 0;
        }
        info.user = User.fromJson(jsonObj.getJSONObject("user"));
        return info;
    }
}
