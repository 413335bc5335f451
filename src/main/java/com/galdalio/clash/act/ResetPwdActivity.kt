/*
 * Shows the reset-password layout only; it sets no listeners and sends no requests.
 */
package com.galdalio.clash.act

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galdalio.clash.R

class ResetPwdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
    }
}
