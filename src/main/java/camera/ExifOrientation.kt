package camera

/**
 * Turns an EXIF Orientation tag into the clockwise rotation that makes the photo upright.
 */
object ExifOrientation {
    fun toDegrees(orientation: Int): Int {
        return when (orientation) {
            6 -> 90     // ORIENTATION_ROTATE_90
            3 -> 180    // ORIENTATION_ROTATE_180
            8 -> 270    // ORIENTATION_ROTATE_270
            else -> 0   // normal, undefined, and the mirrored forms
        }
    }
}
