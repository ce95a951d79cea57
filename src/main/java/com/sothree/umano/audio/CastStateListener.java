/*
 * Single-method listener that receives a boolean each time the cast active state changes.
 */
package com.sothree.umano.audio;

public interface CastStateListener {
      void onActiveChanged(boolean connected);
}
