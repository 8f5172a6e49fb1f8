/*
 * Exposes the mine fragment's avatar, vip and activity images, the button and bubble texts, and
 * the user id, name and expiry labels, all nullable.
 */
package com.prinono.scan.cn.ui.view

import android.widget.ImageView
import android.widget.TextView

interface IMineFragmentView {

    fun user_img(): ImageView?

    fun tv_button(): TextView?

    fun vip(): ImageView?

    fun button_bubble(): TextView?

    fun activity_img(): ImageView?

    fun userid_txt(): TextView?

    fun username_txt(): TextView?

    fun expiretime_txt(): TextView?
}
