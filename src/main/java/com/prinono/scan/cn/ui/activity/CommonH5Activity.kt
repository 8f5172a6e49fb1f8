/*
 * newInstance packs url, title and backFlag into the intent. onCreate reads them back, using
 * defaults when an extra is absent, and places a CommonH5Fragment in the activity's content view.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.prinono.scan.cn.ui.fragment.CommonH5Fragment

/**
 * Shows one web page with its title (protocols, banner details) in a CommonH5Fragment.
 */
class CommonH5Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = CommonH5Fragment.newInstance(
                intent.getStringExtra("url") ?: "", intent.getStringExtra("title") ?: "",
                intent.getBooleanExtra("backFlag", false)
            )
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        /**
         * A null context starts nothing; a null url is read back in onCreate as an empty address.
         */
        fun newInstance(context: Context?, url: String?, title: String, backFlag: Boolean) {
            context?.startActivity(
                Intent(context, CommonH5Activity::class.java)
                    .putExtra("url", url).putExtra("title", title).putExtra("backFlag", backFlag)
            )
        }
    }
}
