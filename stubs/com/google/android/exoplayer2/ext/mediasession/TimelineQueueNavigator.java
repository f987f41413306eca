/*
 * Stand-in for ExoPlayer's extension-mediasession TimelineQueueNavigator (see MediaSessionConnector):
 * describes the player's window at an index for the media session.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

public abstract class TimelineQueueNavigator {

    protected final MediaSessionCompat mediaSession;

    protected TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);
}
