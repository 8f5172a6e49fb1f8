/*
 * Shows a portrait about screen. onCreate fills each label with localized text, puts
 * AppConfig.version after the version label and shows the email from AppConfig.linkCNAppInfo. It
 * also wires the clicks: the copy label puts that same email on the clipboard, and the two
 * agreement labels open CommonH5Activity with BaseMsg.userProtocol or BaseMsg.privacyProtocol.
 * setStatusBar runs once, from onCreate.
 */
package com.prinono.scan.cn.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.CustomTitleView

class AboutusActivity : AppCompatActivity()
{
    /**
     * Nullable, and only reached through ?. calls, so if findViewById finds no such view the back
     * icon and back listener are skipped rather than crashing.
     */
    private var title_view: CustomTitleView?=null
    /**
     * The lateinit views are all assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvContact: TextView
    lateinit var tvVersion: TextView
    lateinit var tvEmail: TextView
    lateinit var tvCopy: TextView
    lateinit var tvUser: TextView
    lateinit var and: TextView
    lateinit var btnPrivacy: TextView

    lateinit var emailText: TextView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aboutus)
        // Any exception from changing the orientation is swallowed, leaving the screen in whatever
        // orientation it already had.
        try
        {
            if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }
        catch(e:Exception)
        {

        }
        // White background with isBlack true, so the status bar text and icons are switched to
        // dark and stay readable.
        setStatusBar(R.color.white, true)


        title_view =findViewById(R.id.title_view)
        title_view?.setBackPic(R.mipmap.ic_back_black)


        title_view?.setBackListener {
            finish()
        }


        tvVersion=findViewById<TextView>(R.id.tv_version)
        // The label string and AppConfig.version are joined with no separator, so any spacing must
        // come from the string resource itself.
        tvVersion.setText(CommonUtils.getResourceString(this, R.string.about_current_version)+ AppConfig.version)


        tvContact=findViewById<TextView>(R.id.tv_contact)
        tvContact.setText(CommonUtils.getResourceString(this, R.string.contact_us))


        tvEmail=findViewById<TextView>(R.id.tv_email)
        // When linkCNAppInfo is null the safe call yields null and the TextView shows empty text.
        tvEmail.setText(AppConfig.linkCNAppInfo?.email)





        tvCopy=findViewById<TextView>(R.id.copy)
        tvCopy.setText(CommonUtils.getResourceString(this, R.string.mine_copy))

        tvCopy.setOnClickListener {
            // Reads linkCNAppInfo again at click time, so it copies the current value, which may
            // differ from what was shown when the screen opened.
            val clipData = ClipData.newPlainText("Label", AppConfig.linkCNAppInfo?.email)
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(clipData)
            CommonUtils.showToastSafely(this, R.string.copy_success)


        }


        tvUser=findViewById<TextView>(R.id.tv_user)
        tvUser.setText(CommonUtils.getResourceString(this, R.string.about_ysxx))
        tvUser.setOnClickListener {

            // The label uses about_ysxx, but the page opened is BaseMsg.userProtocol with the ysxx
            // title.
            CommonH5Activity.newInstance(this, BaseMsg.userProtocol, CommonUtils.getResourceString(this, R.string.ysxx),false)
        }

        and=findViewById<TextView>(R.id.and)
        and.setText(CommonUtils.getResourceString(this, R.string.and))

        btnPrivacy=findViewById<TextView>(R.id.btnPrivacy)
        btnPrivacy.setText(CommonUtils.getResourceString(this, R.string.about_ysxy))
        btnPrivacy.setOnClickListener {
            CommonH5Activity.newInstance(this, BaseMsg.privacyProtocol, CommonUtils.getResourceString(this, R.string.ysxy),false)
        }



        emailText=findViewById<TextView>(R.id.email_text)
        emailText.setText(CommonUtils.getResourceString(this, R.string.tv_email))

    }


    /**
     * color is a color resource id, resolved through AppContextUtils.getColor, not a raw ARGB
     * value.
     */
    private fun setStatusBar(color: Int, isBlack: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isBlack)
    }



}
