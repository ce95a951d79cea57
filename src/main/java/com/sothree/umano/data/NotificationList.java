/*
 * An observable list of Alert items that can count how many of them are still unread.
 */
package com.sothree.umano.data;

public class NotificationList extends ObservableList<Alert> {

    // Returns the number of unread notifications.
    public int getUnreadCount() {
        int unreadCount = 0;
        for(Alert notification : this) {
            if(notification.isUnread()) {
                unreadCount++;
            }
        }
        return unreadCount;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Only the size is printed, so log lines stay short however many alerts are held.
        builder.append("NotificationsList {size: "+size()+"}");

        return builder.toString();
    }
}
