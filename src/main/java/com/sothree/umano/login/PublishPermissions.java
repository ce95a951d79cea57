/*
 * List with one Facebook publish permission, exposed as FacebookLoginHelper.publishPermissions.
 */
package com.sothree.umano.login;

import java.util.ArrayList;

final class PublishPermissions extends ArrayList<String> {

    PublishPermissions() {
        add("publish_actions");
    }
}
