package camera

import androidx.exifinterface.media.ExifInterface

/**
 * Turns an EXIF Orientation tag into the clockwise rotation that makes the photo upright.
 */
object ExifOrientation {
    fun toDegrees(orientation: Int): Int {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0   // normal, undefined, and the mirrored forms
        }
    }
}
