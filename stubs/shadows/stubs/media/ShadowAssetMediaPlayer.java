package stubs.media;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media decoder under Robolectric (shadow of android.media.MediaPlayer).
 * Robolectric's player refuses a data source it has no MediaInfo for; the game's music is opened
 * from asset file descriptors, so an unknown source gets Robolectric's default MediaInfo. All else
 * is Robolectric's ShadowMediaPlayer. The stand-in decodes nothing, so it gives a track an hour's
 * length: Robolectric's player re-schedules a looping track's events twice on each loop, which on
 * the one-tenth-second placeholder tracks would flood the main looper within seconds.
 */
@Implements(MediaPlayer.class)
public class ShadowAssetMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            addMediaInfo(dataSource, new MediaInfo(3600000, 0));
        }
        super.doSetDataSource(dataSource);
    }
}
