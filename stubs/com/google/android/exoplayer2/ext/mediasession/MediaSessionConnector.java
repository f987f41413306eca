/*
 * Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector: the extension is served
 * only for ExoPlayer 2.19, which does not run beside the 2.14 player the audio guide uses. It joins
 * a player to a MediaSessionCompat: the session's transport controls drive the player, and the
 * player's state and current item (titled by the queue navigator) are published to the session.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

/**
 * Routes the session's transport controls to the current player and republishes playback state,
 * plus a title from the queue navigator, after each player event and on setPlayer or
 * setQueueNavigator.
 */
public final class MediaSessionConnector {

    private final MediaSessionCompat mediaSession;
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            publish();
        }
    };
    @Nullable
    private Player player;
    @Nullable
    private TimelineQueueNavigator queueNavigator;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (player != null) player.play();
            }

            @Override
            public void onPause() {
                if (player != null) player.pause();
            }

            @Override
            public void onStop() {
                if (player != null) player.stop();
            }

            @Override
            public void onSkipToNext() {
                if (player != null) player.next();
            }

            @Override
            public void onSkipToPrevious() {
                if (player != null) player.previous();
            }

            @Override
            public void onSeekTo(long positionMs) {
                if (player != null) player.seekTo(positionMs);
            }
        });
    }

    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        publish();
    }

    public void setQueueNavigator(@Nullable TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        publish();
    }

    private void publish() {
        if (player == null) {
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build());
            return;
        }
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        // The action set is fixed here and the speed is 1 or 0, whereas the library builds the
        // actions from the player and the connector's settings and reports the player's own
        // playback speed.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO)
            .setState(state, player.getCurrentPosition(), state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
            .build());
        if (queueNavigator != null && !player.getCurrentTimeline().isEmpty()) {
            CharSequence title = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex()).getTitle();
            // Only the title is published, where the library's metadata also carries the duration
            // and other description fields.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title == null ? null : title.toString())
                .build());
        }
    }
}
