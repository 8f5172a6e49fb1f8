/*
 * Gives login logic the email and password fields, their error rows, the error and login labels,
 * the eye icon and two optional LcWebSocketClient instances.
 */
package com.prinono.scan.cn.ui.view

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prinono.scan.cn.im.LcWebSocketClient

interface ILoginView {

    fun edit_email(): EditText

    fun edit_ps(): EditText

    fun error_email(): LinearLayout

    fun error_ps(): LinearLayout

    fun error_txt(): TextView?

    fun login_txt(): TextView

    fun eye_img(): ImageView

    fun client(): LcWebSocketClient?

    fun client2(): LcWebSocketClient?
}
