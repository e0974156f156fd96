package stubs.media;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the device's sound pool under Robolectric (shadow of android.media.SoundPool).
 * Robolectric's pool gives every sample loaded from a file descriptor the same id; the game loads
 * its effects from asset file descriptors, so such a load is named by the asset of sound/ or
 * soundfe/ that starts at the same place in the package, and Robolectric's records of what played
 * (getPathPlaybacks) name the file. All else is Robolectric's ShadowSoundPool.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String dir : new String[]{"sound", "soundfe"}) {
            for (String name : assets.list(dir)) {
                try (AssetFileDescriptor a = assets.openFd(dir + "/" + name)) {
                    if (a.getStartOffset() == afd.getStartOffset()) {
                        return load(dir + "/" + name, priority);
                    }
                }
            }
        }
        return 0;
    }
}
