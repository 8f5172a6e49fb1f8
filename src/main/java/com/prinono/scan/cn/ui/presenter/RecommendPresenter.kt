/*
 * Builds a fixed catalogue of link entries in three sections (videos, music, live sports) and
 * shows it in the view's list through a RecommendAdapter. Each entry pairs a mipmap icon, a
 * display name read from string resources and a URL. Each section pairs a localized title, a fixed
 * English label and its entries. All data is hard-coded here, with nothing read from storage or
 * the network. Every call to initData rebuilds the lists and a new adapter from scratch.
 */
package com.prinono.scan.cn.ui.presenter

import androidx.recyclerview.widget.LinearLayoutManager
import com.lc.net.model.TheUrlInfo
import com.lc.net.model.TheUrlInfoList
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.RecommendAdapter
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IRecommendView

class RecommendPresenter(context: BaseActivity<*, *>) : BasePresenter<IRecommendView>(context) {
    /**
     * Nullable only by declaration: the init block assigns the non-null constructor argument and
     * nothing else in this class writes it, so the context!! calls below do not throw.
     */
    private var context: BaseActivity<*, *>? = null
    /**
     * Kept as a field so the adapter outlives initData; each call replaces it with a new instance
     * built from fresh lists.
     */
    private var recommendAdapter: RecommendAdapter? = null

    init {
        this.context = context
    }

    fun initData() {
        // Outer list of sections, handed to the adapter in insertion order: videos first, then
        // music, then sports.
        var list: ArrayList<TheUrlInfoList> = ArrayList<TheUrlInfoList>()
        // Holds eight video entries; within a section, entries keep the order of their add calls,
        // so reordering means moving the calls.
        var videoSites: MutableList<TheUrlInfo> = ArrayList<TheUrlInfo>()
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_bilibili_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_bilibili),
                "https://www.bilibili.com/"
            )
        )
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_aiyiqi_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_aiqiy),
                "https://iqiyi.com/"
            )
        )
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_tengxun_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_tengxun),
                "https://m.v.qq.com/"
            )
        )
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_youku_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_youku),
                "https://www.youku.com/"
            )
        )
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_tudou_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_tudou),
                "https://www.tudou.com/"
            )
        )
        // The only entry whose display name is a literal rather than a string resource, so it
        // reads the same in every language.
        videoSites.add(TheUrlInfo(R.mipmap.tj_pptv_icon, "PPTV", "https://www.pptv.com/"))
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_douyin_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_douyin),
                "https://www.douyin.com/"
            )
        )
        videoSites.add(
            TheUrlInfo(
                R.mipmap.tj_kuaishou_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_kuaishou),
                "https://www.kuaishou.com/"
            )
        )
        // The first argument is the localized section title; the second is a plain English string
        // that does not change with the app language.
        list.add(TheUrlInfoList(CommonUtils.getResourceString(context!!,R.string.recom_video),"Videos",videoSites))

        // Holds eight music entries, built the same way as the video section and added second.
        var musicSites: MutableList<TheUrlInfo> = ArrayList<TheUrlInfo>()
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_qqmusic_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_qq_music),
                "http://y.qq.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_wangyiyunmusic_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_wy_music),
                "https://music.163.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_kugou_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_youku_music),
                "https://www.kugou.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_kuwo_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_kuwo_music),
                "http://www.kuwo.cn/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_doubanmusic_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_doub_music),
                "https://www.douban.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_yinyuetai_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_yinyue_music),
                "http://www.yinyuetai.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_qianqianmusic_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_qianqian_music),
                "https://music.taihe.com/"
            )
        )
        musicSites.add(
            TheUrlInfo(
                R.mipmap.tj_yitingmusic_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_yt_music),
                "https://www.1ting.com/"
            )
        )
        list.add(TheUrlInfoList(CommonUtils.getResourceString(context!!,R.string.recom_music),"Music",musicSites))

        // Holds seven sport entries, one fewer than each of the other two sections.
        var sportSites: MutableList<TheUrlInfo> = ArrayList<TheUrlInfo>()
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_hupu_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_hupo_sport),
                "https://www.hupu.com/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_tengxuntiyu_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_tx_sport),
                "https://sports.qq.com/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_yangshitiyu_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_ys_sport),
                "https://sports.cctv.com/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_qiupingdao_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_qiu_sport),
                "http://www.qiupindao.net/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_yinyantiyu_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_yy_sport),
                "http://www.lhzsports.cn/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_wuku_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_wuku_sport),
                "https://www.wuku9.com/"
            )
        )
        sportSites.add(
            TheUrlInfo(
                R.mipmap.tj_tanqiuwang_icon,
                CommonUtils.getResourceString(context!!, R.string.recom_tq_sport),
                "https://www.tanqiu.com/"
            )
        )
        // The localized title comes from R.string.recom_report, while the fixed English label
        // reads "Live sports".
        list.add(TheUrlInfoList(CommonUtils.getResourceString(context!!,R.string.recom_report),"Live sports",sportSites))

        // The adapter is built from the complete list, so all three sections must be added before
        // this point. If list_view() returns null, the adapter is still created and stored but
        // never attached.
        recommendAdapter = RecommendAdapter(context!!, list)
        view.list_view()?.let {
            // The layout manager uses the RecyclerView's own context and, by its default
            // orientation, stacks the sections vertically.
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = recommendAdapter
        }
    }
}
