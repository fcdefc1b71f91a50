/*
 * Shows an ECG image from URL extras, loading a thumbnail first when one is given and then the
 * full image over it. onCreate reads both URLs. With a thumbnail, Picasso loads it into the image
 * view, and its callback calls loadFinalImage whether the thumbnail succeeds or fails. Without
 * one, loadFinalImage runs at once. loadFinalImage fetches the full bitmap through a Target kept
 * on the view's tag, hides the progress bar, and on failure shows a broken-image drawable with an
 * error toast.
 */
package com.norvatra.cardionet.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.norvatra.cardionet.R
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.Utils

class EcgReportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalizationUtil.applyLocalSelLanguage(this)
        setContentView(R.layout.activity_ecg_report)
        val imageurl = intent.getStringExtra(Utils.KEY_IMAGE_URL)
        val thumbImage = intent.getStringExtra(Utils.KEY_THUMB__IMAGE_URL)

        // With neither URL, the screen closes three seconds later, but onCreate still runs the
        // steps below in the meantime.
        if (imageurl.isNullOrEmpty() && thumbImage.isNullOrEmpty()) {
            Utils.showErrorToast(this, getString(R.string.text_unable_to_fetch_image))
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 3000)
        }

        if (thumbImage.isNullOrEmpty()) {
            loadFinalImage(imageurl)
        } else {
            // The full image is requested only after the thumbnail attempt ends, so it always
            // replaces the thumbnail rather than racing it.
            Picasso.with(this).load(thumbImage).into(findViewById<ImageView>(R.id.ecgImageView), object : Callback {
                override fun onSuccess() {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    loadFinalImage(imageurl)
                }

                override fun onError() {
                    loadFinalImage(imageurl)
                }
            })
        }

        findViewById<ImageButton>(R.id.back).setOnClickListener {
            finish()
        }

    }

    /**
     * Does nothing for a null or empty URL, so the thumbnail, if any, stays shown.
     */
    private fun loadFinalImage(imageurl: String?) {
        try {
            if (!imageurl.isNullOrEmpty()) {
                val target: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // The view is cleared first so the new bitmap replaces whatever the
                        // thumbnail load left there.
                        findViewById<ImageView>(R.id.ecgImageView).setImageBitmap(null)
                        findViewById<ImageView>(R.id.ecgImageView).setImageBitmap(bitmap)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        Utils.showErrorToast(
                            this@EcgReportActivity,
                            getString(R.string.text_unable_to_fetch_image)
                        )
                        findViewById<ImageView>(R.id.ecgImageView).setImageDrawable(
                            ContextCompat.getDrawable(
                                this@EcgReportActivity,
                                R.drawable.ic_broken_image
                            )
                        )
                    }

                    // No placeholder is set, so the thumbnail or progress bar stays visible while
                    // loading.
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }

                Picasso.with(this)
                    .load(imageurl)
                    .into(target)

                // Picasso holds Target objects only weakly, so keeping it on the view's tag stops
                // it being collected before the bitmap arrives.
                findViewById<ImageView>(R.id.ecgImageView).tag = target
            }
        } catch (e: Exception) {
            // Failures here are only logged, and the progress bar is left as it was.
            e.printStackTrace()
        }
    }
}
