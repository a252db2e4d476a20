package camera

import android.os.Build

/**
 * MediaPipe's face landmarker ships no x86 or x86_64 native library, so detection is off on
 * devices whose primary ABI is one of those; the camera preview still works there.
 */
object MediaPipeSupport {
    fun isSupported(): Boolean {
        val abi = Build.SUPPORTED_ABIS.firstOrNull()
        return abi != "x86" && abi != "x86_64"
    }
}
