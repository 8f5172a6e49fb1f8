/*
 * Shows three onboarding pages in a ViewPager with a row of dot indicators under them. initData
 * fills guideList with language-specific images and texts, hands it to NewGuideAdapter, then calls
 * dots(). dots() must run after the list is filled because it creates one dot per entry. dotsList
 * keeps those dots in page order, so the page listener can highlight the dot whose index equals
 * the selected page. The activity is locked to portrait with a white status bar and dark icons.
 */
package com.prinono.scan.cn.ui.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.lc.net.model.ItemRegisterEntity
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.NewGuideAdapter
import com.prinono.scan.cn.utils.LanguageUtils
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.CustomTitleView
import com.zhpan.bannerview.utils.BannerUtils

class NewGuideActivity : AppCompatActivity() {

    private val guideList : MutableList<ItemRegisterEntity> = ArrayList()
    /**
     * Dot index i belongs to page i; both lists are only appended, from initData during onCreate.
     */
    private val dotsList : MutableList<ImageView> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_guide)
        try {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
        }
        setStatusBar(R.color.white,true)
        initData()
    }

    private fun initData(){
        findViewById<CustomTitleView>(R.id.title_view).setBackPic(R.mipmap.ic_back_black)
        findViewById<CustomTitleView>(R.id.title_view).setBackListener { finish() }
        // Any language value other than "zh" gets the English image; the text comes from string
        // resources either way.
        guideList.add(ItemRegisterEntity(if("zh"==LanguageUtils.currentZhOrEn()) R.mipmap.guide_1_zh else R.mipmap.guide_1_en,
            CommonUtils.getResourceString(this,R.string.guide_text_1)))
        guideList.add(ItemRegisterEntity(if("zh"==LanguageUtils.currentZhOrEn()) R.mipmap.guide_2_zh else R.mipmap.guide_2_en,
            CommonUtils.getResourceString(this,R.string.guide_text_2)))
        guideList.add(ItemRegisterEntity(if("zh"==LanguageUtils.currentZhOrEn()) R.mipmap.guide_3_zh else R.mipmap.guide_3_en,
            CommonUtils.getResourceString(this,R.string.guide_text_3)))

        val adapter = NewGuideAdapter(this,guideList)
        findViewById<ViewPager>(R.id.vp).adapter = adapter
        dots()
        //滑动监听
        findViewById<ViewPager>(R.id.vp).setOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Resets every dot to the outline, then fills the selected one; with position 2 of
                // 3, dots 0 and 1 are outlined and dot 2 is purple.
                for (i in dotsList.indices) {
                    dotsList[i].setImageResource(R.drawable.shape_circle_stroke_black)
                    if (i == position) {
                        dotsList[i].setImageResource(R.drawable.shape_oval_purple)
                    }
                }
            }

        })
    }

    private fun dots(){
        for (i in 0 until guideList.size){
            val img : ImageView = ImageView(this)
            // Page 0 is shown first, so its dot starts filled.
            if (i == 0) {
                img.setImageResource(R.drawable.shape_oval_purple)
            } else {
                img.setImageResource(R.drawable.shape_circle_stroke_black)
            }
           // 6 dp on both sides puts 12 dp between neighbouring dots.
           val px  =  BannerUtils.dp2px(6f)
            // The view is added before its layoutParams are read. addView gives it the
            // LinearLayout's default params, which are margin params, so the cast works; read
            // before adding, they would be null.
            findViewById<LinearLayout>(R.id.l_circle).addView(img)
            val params = img.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(px,0, px,0)
            dotsList.add(img)
        }
    }

    /**
     * 设置状态栏
     */
    private fun setStatusBar(color: Int, isBlack: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isBlack)
    }
}
