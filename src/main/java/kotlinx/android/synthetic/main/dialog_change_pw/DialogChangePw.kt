package kotlinx.android.synthetic.main.dialog_change_pw

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.prinono.scan.cn.R

// The views of layout dialog_change_pw, found by id on the dialog that shows it.
val Dialog.iv: ImageView get() = findViewById(R.id.iv)
val Dialog.ps_edit1: EditText get() = findViewById(R.id.ps_edit1)
val Dialog.ps_edit2: EditText get() = findViewById(R.id.ps_edit2)
val Dialog.error_pw1: View get() = findViewById(R.id.error_pw1)
val Dialog.error_pw2: View get() = findViewById(R.id.error_pw2)
val Dialog.comform_txt: TextView get() = findViewById(R.id.comform_txt)
