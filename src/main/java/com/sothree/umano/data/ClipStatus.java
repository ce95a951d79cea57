/*
 * Clip states; Clip.fromJson maps the status text by exact constant name.
 */
package com.sothree.umano.data;

public enum ClipStatus {
    OK,
    REVIEW,
    PROCESSING,
    ERROR,
    QUEUE,
    ASSIGNED,
    SHELVED,
    LEAD
}
