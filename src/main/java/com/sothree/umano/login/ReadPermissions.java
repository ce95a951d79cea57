/*
 * Facebook read permissions requested at login; "email" comes first, and startLogin checks it.
 */
package com.sothree.umano.login;

import java.util.ArrayList;

final class ReadPermissions extends ArrayList<String> {

    ReadPermissions() {
        add("email");
        add("user_friends");
    }
}
