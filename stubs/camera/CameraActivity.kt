// Plain stand-in for the device's camera app, which is not part of this app: it answers
// ACTION_IMAGE_CAPTURE by writing a small JPEG (one solid colour) to the output Uri it is given and
// finishing with RESULT_OK. The host registers it with the package manager.
package camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

class CameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        if (output == null) {
            setResult(RESULT_CANCELED)
        } else {
            val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(46, 125, 50)) }
            contentResolver.openOutputStream(output)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            setResult(RESULT_OK)
        }
        finish()
    }
}
