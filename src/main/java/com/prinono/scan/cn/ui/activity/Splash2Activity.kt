/*
 * Shows three promotional intro pages in a ViewPager with a row of indicator dots built from the
 * same list. initData fills splashList, attaches Splash2Adapter, then calls dots, so the dot count
 * equals the page count. The page listener keeps one dot highlighted and opens GuideActivity when
 * the user drags past the last page. The comefrom extra set by goIntent decides what the back
 * button closes.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.lc.net.model.SplashData
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.Splash2Adapter
import com.prinono.scan.cn.utils.StatusBarUtil
import com.zhpan.bannerview.utils.BannerUtils

/**
 * 用途: Splash宣传页2
 */
class Splash2Activity : AppCompatActivity() {
    private var splashList: MutableList<SplashData> = arrayListOf()
    private var dotsList: MutableList<ImageView> = arrayListOf()
    private var comefrom = ""
    /**
     * True only while the user's finger is dragging the pager, as reported by
     * onPageScrollStateChanged.
     */
    private var isDragPage = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_2)
        setStatusBar(R.color.white, true)
        CommonUtils.addLoginActivity(this)
        initData()
    }

    /**
     * 设置状态栏
     */
    private fun setStatusBar(color: Int, isLight: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isLight)
    }

    private fun initData() {
        comefrom = intent.getStringExtra("comefrom") ?: ""
        //宣传图数据
        splashList.add(
            SplashData(
                R.mipmap.splash_1,
                CommonUtils.getResourceString(this, R.string.splash_text_1),
                "Overseas Chinese return to China with one click"
            )
        )
        splashList.add(
            SplashData(
                R.mipmap.splash_2,
                CommonUtils.getResourceString(this, R.string.splash_text_2),
                "Lock-off limit for multiple applications"
            )
        )
        splashList.add(
            SplashData(
                R.mipmap.splash_3,
                CommonUtils.getResourceString(this, R.string.splash_text_3),
                "Free trial of global line"
            )
        )
        val splash2Adapter = Splash2Adapter(this, splashList)
        val vp = findViewById<ViewPager>(R.id.vp)
        vp.adapter = splash2Adapter
        // Must run after splashList is filled, since it makes one dot per entry.
        dots()

        //viewpager滑动监听
        findViewById<ViewPager>(R.id.vp).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // On the last page a drag that cannot move further reports the last position with
                // a zero pixel offset; with three pages that is position 2, offset 0, while
                // dragging. Swiping back toward page 1 reports position 1 instead, so it does not
                // trigger.
                if (position == dotsList.size - 1
                    && isDragPage
                    && positionOffsetPixels == 0) {
                    GuideActivity.goIntent(this@Splash2Activity, "exit")
                    // One guide per drag.
                    isDragPage = false
                }
            }

            override fun onPageSelected(position: Int) {
                // Every dot is reset to the outline shape and only the one at the selected index
                // becomes purple; selecting position 1 leaves dots 0 and 2 outlined.
                val length = dotsList.size
                for (i in 0 until length) {
                    dotsList[i].setImageResource(R.drawable.shape_circle_stroke_black)
                    if (i == position) {
                        dotsList[i].setImageResource(R.drawable.shape_oval_purple)
                    }
                }
            }

            // Settling and idle both clear the flag.
            override fun onPageScrollStateChanged(state: Int) {
                //设置是否是拖拽滚动
                isDragPage = state == ViewPager.SCROLL_STATE_DRAGGING
            }
        })
    }


    /**
     * 根据数据生成底部小圆点
     */
    private fun dots() {
        val length = splashList.size
        for (i in 0 until length) {
            val view = ImageView(this)
            // The first dot starts highlighted because the pager opens on page 0 and
            // onPageSelected is not called for that initial page.
            if (i == 0) {
                view.setImageResource(R.drawable.shape_oval_purple)
            } else {
                view.setImageResource(R.drawable.shape_circle_stroke_black)
            }

            // A 6 dp margin on both sides gives 12 dp between neighbouring dots.
            val leftMargin = BannerUtils.dp2px(6f)
            val layout: LinearLayout = findViewById(R.id.l_circle)
            layout.addView(view)
            // The cast works because addView gives the child LinearLayout.LayoutParams, which
            // extend MarginLayoutParams; the margins are then set on that same object.
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(leftMargin, 0, leftMargin, 0)
            dotsList.add(view)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed already finishes this screen; when it was opened with comefrom exit,
        // CommonUtils.finishLoginAll is called as well.
        if (comefrom == "exit") {
            CommonUtils.finishLoginAll()
        } else {
            finish()
        }
    }

    companion object {
        /**
         * The comefrom string becomes the extra that initData reads; a missing extra is treated as
         * an empty string.
         */
        fun goIntent(context: Context, comefrom: String) {
            val intent = Intent(context, Splash2Activity::class.java)
            intent.putExtra("comefrom", comefrom)
            context.startActivity(intent)
        }
    }
}
