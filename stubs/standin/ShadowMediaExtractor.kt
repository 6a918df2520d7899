/*
 * Stand-in for the device's demuxer: a Robolectric shadow of MediaExtractor (Robolectric's own leaves
 * getSampleTime unimplemented). A path registered with addVideo has one track of the given format
 * and gives its sample times, in decode order, one by one; any other path fails as a missing file
 * does. Registered with Robolectric in src/test/resources/robolectric.properties.
 */
package standin

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowMediaExtractor {
    private class Track(val format: MediaFormat, val times: LongArray)

    private var track: Track? = null
    private var selected = false
    private var sample = 0

    @Implementation
    fun setDataSource(path: String) {
        track = tracks[path] ?: throw IOException("Failed to instantiate extractor.")
    }

    @Implementation
    fun getTrackCount(): Int = if (track == null) 0 else 1

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat =
        track?.takeIf { index == 0 }?.format ?: throw IllegalArgumentException("no track $index")

    @Implementation
    fun selectTrack(index: Int) {
        require(index == 0 && track != null) { "no track $index" }
        selected = true
    }

    @Implementation
    fun getSampleTime(): Long = track?.times?.getOrNull(sample)?.takeIf { selected } ?: -1L

    @Implementation
    fun advance(): Boolean = selected && ++sample < track!!.times.size

    companion object {
        private val tracks = ConcurrentHashMap<String, Track>()

        /** Makes [path] a file of one track in [format] whose samples have [times] (microseconds). */
        @JvmStatic
        fun addVideo(path: String, format: MediaFormat, times: LongArray) {
            tracks[path] = Track(format, times)
        }
    }
}
