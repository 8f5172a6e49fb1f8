/*
 * Lists the available lines (nodes) and measures each one's ping. Cached nodes from AppConfig are
 * shown at once, and getLines then fetches the list on create and on every pull-to-refresh,
 * storing it back in AppConfig. After that, getIpSpeed starts one thread per node, and each thread
 * posts "ip&&pingTime" to mHandler. The handler writes the time into the matching cached node and
 * rebinds the adapter.
 */
package com.prinono.scan.cn.ui.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.CommonRetData
import com.lc.net.model.PingNetEntity
import com.lc.net.model.RetData1
import com.lc.net.model.RetLineData
import com.lc.net.model.UserInfo
import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.NodeAdapter
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.utils.PingNetUtil
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.CustomTitleView
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import es.dmoral.toasty.Toasty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LinesActivity : AppCompatActivity() {
    lateinit var  userInfo: UserInfo
    private var title_view: CustomTitleView? =null


    lateinit var  nodeAdapter:NodeAdapter
    lateinit var  swipeRefresh: SmartRefreshLayout
    lateinit var  layoutManger: LinearLayoutManager
    lateinit var  lblNodata: TextView
    lateinit var  recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lines)
        try {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (ex: Exception) {
            // Locking the orientation is best effort only
        }

        setStatusBar(R.color.white,true)
        // getLines starts before the adapter, label and refresh layout are assigned. Its callback
        // is delivered through the main-thread scheduler after onCreate returns, so those lateinit
        // fields are set by then.
        getLines()
        lblNodata=findViewById(R.id.lblNodata)
        title_view=findViewById(R.id.title_view);
        title_view?.setBackPic(R.mipmap.ic_back_black)
        recyclerView = findViewById(R.id.rv_node)
        layoutManger = LinearLayoutManager(this)
         nodeAdapter = NodeAdapter(this)
        recyclerView.layoutManager = layoutManger
        nodeAdapter.initData(AppConfig.getNodes())
        recyclerView.adapter = nodeAdapter

        swipeRefresh = findViewById(R.id.swipe_refresh)
        swipeRefresh.setOnRefreshListener {
            getLines()
        }

        title_view?.setBackListener {
            finish()
        }
    }

    // Messages carry "ip&&pingTime" from the ping threads
    private val mHandler = Handler { msg ->
        if (msg.what==1){
            // Splits at the first "&&": "hostA&&35" gives ip "hostA" and pingTime "35", and every
            // node with that ip gets the time. Each result rebinds the whole list, so N nodes
            // refresh the adapter N times.
            val str=msg.obj as String
            val indexI = str.indexOf("&&")
            for (node in AppConfig.getNodes()!!) {

                if (node.ip==str.substring(0,indexI)){
                    node.pingTime=str.substring(indexI+2)
                }
            }
            nodeAdapter.initData(AppConfig.getNodes())
            nodeAdapter.notifyDataSetChanged()
        }

        // Returning false lets the Handler also run its own empty handleMessage. The Handler
        // belongs to the thread that built the activity, so the adapter is only touched there.
        false
    }

    fun setStatusBar(color: Int, isBlack: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isBlack)
    }

    private fun getLines() {
        BusinessService.getInstance().appLines(BaseMsg.getUserToken()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<RetData1>(this, true) {
            override fun onSuccess(t: RetData1) {
                println("appVer------>" + t.data)

                var data = t.data
                // A null or empty list only shows the no-data label; the nodes already cached stay
                // in AppConfig and on screen.
                if (data !=null && data.size > 0) {
                    lblNodata.visibility=View.GONE
                    AppConfig.setNodes(data)
                    nodeAdapter.initData(AppConfig.getNodes())
                    nodeAdapter.notifyDataSetChanged()
                    getIpSpeed()
                    // There is no paging, so the refresh ends as "no more data" and load-more is
                    // switched off.
                    swipeRefresh.finishRefreshWithNoMoreData()
                    swipeRefresh.setEnableLoadMore(false)
                }else{
                    lblNodata.visibility=View.VISIBLE
                    swipeRefresh.finishRefresh()
                }

            }

            override fun onFailing(response: RetData1) {
                super.onFailing(response)
                swipeRefresh.finishRefresh(false)
            }
        })
    }

    private fun getIpSpeed() {
        for (node in AppConfig.getNodes()!!) {
            // One thread per node, each posting what=1; replies arrive in any order and are
            // matched by ip, not by position.
            Thread {
                val pingNetEntity = PingNetEntity(node.ip, 6, 6, StringBuffer())

                val ping = PingNetUtil.ping(pingNetEntity)
                val message = Message()
                message.obj = ping.ip+"&&"+ping.pingTime
                message.what=1
                mHandler.sendMessage(message)

            }.start()
        }
    }

    fun refreshData(bind: Boolean) {
        val header = mapOf("Authorization" to BaseMsg.getUserToken())

        Util.DoGet(
            AppConfig.API.lineUrl,

            fun(result: String) {

                val str = Util.AESDecrypt(result)
                // A reply whose data is an empty object (spaces ignored) is parsed as
                // CommonRetData. Any other reply is parsed as RetLineData, and only its code and
                // msg are copied into a placeholder starting at code -1.
                val retData = if (str.replace(" ", "").contains(",\"data\":{},"))
                    Util.gson.fromJson(str, CommonRetData::class.java)
                else {
                    val lineRetData = Util.gson.fromJson(str, RetLineData::class.java)
                    val commonRetData: CommonRetData = CommonRetData(-1, Unit, "")
                    commonRetData.code = lineRetData.code
                    commonRetData.msg = lineRetData.msg
                    commonRetData
                }
                // Code 0 means success: the text is parsed again as RetLineData to get the node
                // list, which replaces the cache and the adapter data.
                if (retData.code == 0) {
                    val lineRetData = Util.gson.fromJson(str, RetLineData::class.java)

                    AppConfig.setNodes(lineRetData.data)

                    nodeAdapter.initData(AppConfig.getNodes())
                    nodeAdapter.notifyDataSetChanged()

                } else {
                    Toasty.warning(this, retData.msg, Toast.LENGTH_LONG).show()
                }
                swipeRefresh.finishRefreshWithNoMoreData()
                swipeRefresh.setEnableLoadMore(false)

            },
            fun(_: String, _: Int) {
                // Both arguments are ignored; every failure shows the same timeout warning.
                Toasty.warning(this, "TimeOut！", Toast.LENGTH_LONG).show()
            },
            header
        )
    }


}
