/*
 * Contract for the registration screen, exposing the code_img view and an optional
 * LcWebSocketClient.
 */
package com.prinono.scan.cn.ui.view

import android.widget.ImageView

import com.prinono.scan.cn.im.LcWebSocketClient

interface IRegisterView {

    fun code_img():ImageView?

    fun client2(): LcWebSocketClient?
}
