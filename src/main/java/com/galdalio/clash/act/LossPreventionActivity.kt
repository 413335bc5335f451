/*
 * Shows a remote image in an ImageView through Glide and lets the user save whatever drawable that
 * view holds as a PNG in the shared image collection. onCreate inflates the layout and then wires
 * the back and save buttons. A save click launches a coroutine that switches to the IO dispatcher,
 * inserts an empty MediaStore entry, writes the bitmap into it and posts a result toast to the
 * main thread.
 */
package com.galdalio.clash.act

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LossPreventionActivity : BaseActivity() {

    private lateinit var backButton: AppCompatImageView
    private lateinit var saveButton: TextView
    /**
     * Read from the IO dispatcher during a save, so initViews must assign it before the save
     * button can be pressed.
     */
    lateinit var lossPreventionImage: ImageView

    private fun initViews() {
        backButton = findViewById(R.id.aiBack)
        backButton.setOnClickListener { onBackClick(it) }

        saveButton = findViewById(R.id.tv_save)
        lossPreventionImage = findViewById(R.id.iv_gif)
        saveButton.setOnClickListener { onSaveClick(it) }

        val imageUrl = "https://assets.example/fds/fds_image.jpg"

        // The placeholder stays until the load finishes; a save encodes whatever drawable the view
        // holds when it runs.
        Glide.with(this).load(imageUrl)
            .placeholder(R.drawable.spinner200px200px)
            .fitCenter().into(lossPreventionImage)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSaveClick(view: View) {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a save started
        // just before finish can stop early.
        lifecycleScope.launch {
            saveImageToGallery()
        }
    }

    suspend fun saveImageToGallery() {
        withContext(Dispatchers.IO) {
            // Empty ContentValues leaves name and type to the provider; insert returns null when
            // no entry could be made.
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )

            if (uri == null) {
                // Toasts need a looper thread
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@LossPreventionActivity,
                        "存储失败,请使用屏幕截屏功能保存",
                        Toast.LENGTH_SHORT
                    ).show()
                    Toast.makeText(
                        this@LossPreventionActivity,
                        resources.getString(R.string.SaveFileError),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Leaves only the IO block, which also ends saveImageToGallery.
                return@withContext
            }
            // If no stream can be opened for the new entry, the empty entry is deleted again and no
            // message is shown.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                if (lossPreventionImage.drawable.toBitmap().compress(
                        Bitmap.CompressFormat.PNG,
                        90,
                        outputStream
                    )
                ) {
                    // Posts the toast without waiting, so the use block still closes the stream.
                    MainScope().launch {
                        Toast.makeText(
                            this@LossPreventionActivity,
                            resources.getString(R.string.StorageSuccessful),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Removes the entry that was inserted but never filled.
                    contentResolver.delete(uri, null, null)
                    MainScope().launch {
                        Toast.makeText(
                            this@LossPreventionActivity,
                            resources.getString(R.string.SaveFileError),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } ?: contentResolver.delete(uri, null, null)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews, because findViewById needs the inflated layout.
        setContentView(R.layout.layout_activity_losspre)

        initViews()
    }
}
