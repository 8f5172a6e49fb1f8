/*
 * Full-screen dialog that back presses and outside taps cannot close; it is dismissed only through
 * its close image. Tapping the main image sends a logged-out user to registration. For a logged-in
 * user it asks for storage permissions and, once they are granted, builds a share image.
 * shareInviteImg inflates a layout off screen, getBitmapByView renders it to a bitmap, a worker
 * thread writes it to the cache directory through saveBitmap, and sendShareFile hands the file to
 * a share chooser. The LoadingDialog opened at the start is kept in a field so dismissDialog can
 * close it from that worker thread.
 */
package com.prinono.scan.cn.views

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.views.LoadingDialog
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.RegisterActivity
import com.prinono.scan.cn.utils.FileUtils
import com.prinono.scan.cn.utils.LanguageUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class CzSuccessDialog : Dialog {

    /**
     * Activity used for inflation, permission requests, starting activities and posting back to
     * the UI thread.
     */
    var context: FragmentActivity


    private var close_img: ImageView? = null
    /**
     * Created in shareInviteImg and reset to null by dismissDialog, so each share run opens its
     * own loading dialog.
     */
    private var loadingDialog: LoadingDialog? = null

    constructor(context: FragmentActivity) : super(context, R.style.LoadingDialogStyle) {
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_cz_success)


        //点击灰色空白处不隐藏
        setCanceledOnTouchOutside(false)
        //点返回键不隐藏
        this.setCancelable(false)
        val window = this.window
        if (window != null) {
            val rootview = window.decorView
            rootview.measure(0, 0)
            val layoutParams = window.attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = layoutParams
        }

        // The close image is wired only if the layout contains it; its click handler is the only
        // place this dialog calls dismiss.
        close_img = this.findViewById<ImageView>(R.id.close_img)
        if (null != close_img) {
            close_img!!.setOnClickListener {
                this.dismiss()
            }
        }

        val imageView = this.findViewById<ImageView>(R.id.image_view)
        // The popup art follows the UI language: the Chinese image for "zh" and the English image
        // for any other value.
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            CommonUtils.imageLoad(
                imageView,
                R.mipmap.mc_tanchuang_img
            )
        } else {
            CommonUtils.imageLoad(imageView, R.mipmap.lc_tanchuang_img_en)
        }

        imageView.setOnClickListener {

            if (!BaseMsg.isLogin()) {
                RegisterActivity.goIntent(context, "home")
                return@setOnClickListener
            }

            // RxPermissions emits true only when both storage permissions are granted. A false
            // result does nothing, and no loading dialog has been shown yet at that point.
            RxPermissions(context)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(status: Boolean) {
                        if (status) {
                            shareInviteImg("1234")
                        }
                    }
                })
        }

    }

    fun shareInviteImg(invite: String) {
        loadingDialog = LoadingDialog(context)
        loadingDialog?.show()
        // The share layout is inflated without a parent and never attached to a window; it exists
        // only to be drawn into a bitmap.
        val contentView = LayoutInflater.from(context).inflate(R.layout.share_invite_photo, null)
        val invite_txt = contentView.findViewById<TextView>(R.id.invite_txt)
        if (invite_txt != null) {
            invite_txt.text = invite
        }
        val scrollView = contentView.findViewById<ScrollView>(R.id.scrollView)
        val msg_photo = contentView.findViewById<ImageView>(R.id.msg_photo)
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            CommonUtils.imageLoad(msg_photo, R.mipmap.lc_share_img)
        } else {
            CommonUtils.imageLoad(msg_photo, R.mipmap.lc_share_img_en)
        }
        // The file name joins the invite text and the language code, so "1234" with "zh" becomes
        // 1234zh.jpg, giving each language its own cached file.
        getBitmapByView(context, scrollView, invite + LanguageUtils.currentZhOrEn())
    }

    /*
     * 将当前的布局绘制成 Bitmap 并保存
     */
    fun getBitmapByView(context: Context, scrollView: ScrollView, fileName: String) {
        // A detached view must be measured and laid out before it can draw; UNSPECIFIED specs let
        // it take its full natural size.
        scrollView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        scrollView.layout(0, 0, scrollView.measuredWidth, scrollView.measuredHeight)

        val width = scrollView.measuredWidth
        val scrollContent = scrollView.getChildAt(0)
        // The height comes from the scroll view's first child, so the bitmap covers the whole
        // scrollable content, not just a viewport.
        val height = scrollContent.measuredHeight
        val bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565) //使用RGB_565比使用ARGB_8888要节省大量内存
        val canvas = Canvas(bitmap)
        // RGB_565 has no alpha channel, so the canvas is filled white before the view draws over
        // it.
        canvas.drawColor(Color.WHITE)

        scrollView.draw(canvas)
        // Saving runs on a new thread after a one-second sleep; exceptions that escape saveBitmap
        // are only printed here.
        Thread(Runnable {
            try {
                Thread.sleep(1000)
                saveBitmap(bitmap, fileName)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }).start()
    }

    fun saveBitmap(bm: Bitmap, fileName: String?) {
        val cacheDir = FileUtils.getCacheDir()
        val f = File(cacheDir, "$fileName.jpg")
        // An existing file is shared as it is, without being rewritten, so the first image saved
        // under a name is reused on later shares.
        if (!f.exists()) {
            try {
                FileOutputStream(f).use { out ->
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                }
                sendShareFile(f)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                dismissDialog()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed write deletes the partial file so the existence check does not reuse it
                // later. FileNotFoundException, a subclass of IOException, is caught by the
                // earlier clause.
                f.delete()
                dismissDialog()
            }
        } else {
            sendShareFile(f)
        }
    }

    private fun sendShareFile(f: File) {
        if (context != null) {
            // This runs on the save thread; the loading dialog is closed first through
            // dismissDialog's UI-thread post.
            dismissDialog()
            val intent = Intent(Intent.ACTION_SEND)
            // The authority must match the FileProvider declared in the manifest, and the
            // read-permission flag lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(context, "com.prinono.scan.cn.fileprovider", f)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, "Share to"))
        }
    }

    private fun dismissDialog() {

        if (context != null) {
            // This is posted to the UI thread because saveBitmap calls it from the worker thread;
            // nulling the field makes a second call do nothing.
            context.runOnUiThread {
                if (loadingDialog != null) {
                    loadingDialog!!.dismiss()
                    loadingDialog = null
                }
            }
        }
    }

}
