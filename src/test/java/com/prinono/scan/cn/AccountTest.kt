/*
 * Robolectric tests of the register, login, forgotten-password and new-password screens, run
 * against the server that AppTestBase starts. Each test fills fields and taps buttons through the
 * Activity helpers below, then waits for the app's network replies with waitFor. It checks both
 * what the screen shows and what the server's store recorded. Each account gets a fresh email
 * built from nanoTime, so tests sharing one server do not collide.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.ui.activity.*
import com.prinono.scan.cn.views.UnRegisterDialog
import com.prinono.scan.cn.views.UpdatePsSuccessDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * These helpers find a view by id and set its text, click it, test its visibility or read its
 * text. They throw if the id is not in the current layout.
 */
private fun Activity.put(id: Int, s: String) = findViewById<EditText>(id).setText(s)
private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

class AccountTest : AppTestBase() {
    // System.nanoTime makes each address unique within the run, so a registration never hits an
    // existing account.
    private fun mail() = "u${System.nanoTime()}@example.com"

    /** A registered account that is not stored in the app. */
    private fun account() = mail().also { loggedIn(it); BaseMsg.clearUserInfo(Host.app) }

    // Each pair becomes one string extra on the intent. open records the controller, so the screen
    // is destroyed after the test.
    private fun <T : Activity> screen(type: Class<T>, vararg extras: Pair<String, String>) =
        open(type, Intent(Host.app, type).apply { extras.forEach { putExtra(it.first, it.second) } })

    // Waits up to 15 seconds until the app has started another activity, since the screens move on
    // only after a network reply.
    private fun next(a: Activity) = waitFor(a) { Host.hasNext() }

    // Focus goes into the field and then to the email field, so the field loses focus;
    // registerChecks relies on this to make the invite check run.
    private fun blur(a: Activity, id: Int) {
        a.findViewById<View>(id).requestFocus()
        a.findViewById<View>(R.id.edit_email).requestFocus()
    }

    // Captcha, email code with countdown, register with an invite code, auto login to home.
    @Test fun register() {
        val a = screen(RegisterActivity::class.java, "comefrom" to "")
        // The form is used only after the captcha image has arrived as a bitmap in code_img.
        waitFor(a) { (a.findViewById<ImageView>(R.id.code_img).drawable as? BitmapDrawable)?.bitmap?.width == 120 }
        val email = mail()
        a.put(R.id.edit_email, email)
        a.tap(R.id.send_txt)
        // Both conditions must hold: the server has issued a code for this address, and the app
        // has shown its success toast after the reply.
        waitFor(a) { store.lastMailCode(email) != null && toast() == "Verification code sent" }
        val send = a.findViewById<TextView>(R.id.send_txt)
        // While the countdown runs, the button shows seconds and ignores taps.
        assertTrue(send.text.matches(Regex("\\d+s")) && !send.isClickable)
        // Advancing the main looper's clock by 61 seconds runs the whole countdown without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(send.text == "Resend" && send.isClickable)
        a.put(R.id.edit_code, store.lastMailCode(email))
        a.put(R.id.edit_ps, "abc12345")
        a.put(R.id.edit_invite, "FRIEND1")
        a.tap(R.id.comform_txt)
        next(a)
        opened(HomeActivity::class.java)
        assertEquals(email, BaseMsg.getUserEmail())
        assertTrue(store.sessions.containsKey(BaseMsg.getUserToken()))
        // The server must have stored the typed password and the invite code given at
        // registration.
        assertEquals("abc12345" to "FRIEND1", store.accounts[email]!!.let { it.pwd to it.invitedBy })
    }

    // The register form's checks (email, code, password length and characters, optional invite code).
    @Test fun registerChecks() {
        val a = screen(RegisterActivity::class.java, "comefrom" to "")
        a.put(R.id.edit_email, "not-an-email")
        a.tap(R.id.send_txt)
        // An invalid email is caught locally: the error shows and the button keeps its get-code
        // text, so no countdown started.
        assertTrue(a.shown(R.id.error_email))
        assertEquals(a.getString(R.string.get_code), a.text(R.id.send_txt))
        a.tap(R.id.comform_txt)
        assertTrue(a.shown(R.id.error_email))
        val email = mail()
        a.put(R.id.edit_email, email)
        a.tap(R.id.comform_txt)
        assertFalse(a.shown(R.id.error_email))
        // Once the email is valid, the next missing field, the code, is reported.
        assertTrue(a.shown(R.id.error_code) && toast() == "Please enter the verification code")
        a.put(R.id.edit_code, "123456")
        // Passwords of 5 and 17 characters fail the length check. Eight letters with no digit
        // fails the content check.
        for ((pw, msg) in listOf("abc12" to R.string.toast_pw_length, "abcd1234abcd12345" to R.string.toast_pw_length, "abcdefgh" to R.string.toast_pw_error)) {
            a.put(R.id.edit_ps, pw)
            a.tap(R.id.comform_txt)
            // pw is the assertion message, so a failure names the password that did not get the
            // expected error.
            assertTrue(pw, a.shown(R.id.error_ps) && toast() == a.getString(msg))
        }
        // The invite code is checked when its field loses focus. Clearing the field removes the
        // error, so an empty code is accepted.
        a.put(R.id.edit_invite, "abcdef")
        blur(a, R.id.edit_invite)
        assertTrue(a.shown(R.id.error_invite))
        a.put(R.id.edit_invite, "")
        blur(a, R.id.edit_invite)
        assertFalse(a.shown(R.id.error_invite))
        // After pending work has run, the server has no account for the email, so none of the
        // rejected submits registered it.
        Host.pump(a)
        assertFalse(store.accounts.containsKey(email))
    }

    // Login stores the user and opens home.
    @Test fun login() {
        // account() leaves the account registered on the server while the app holds no user, so
        // login starts logged out.
        val email = account()
        val a = screen(LoginActivity::class.java, "comefrom" to "")
        a.put(R.id.edit_email, email)
        a.put(R.id.edit_ps, "abc12345")
        a.tap(R.id.login_txt)
        next(a)
        opened(HomeActivity::class.java)
        assertEquals(email to "abc12345", BaseMsg.getUserEmail() to BaseMsg.getUserPwd())
        assertTrue(store.sessions.containsKey(BaseMsg.getUserToken()))
    }

    // Email and password checks; wrong password and unregistered email give their own texts.
    @Test fun loginChecksAndErrors() {
        val email = account()
        val a = screen(LoginActivity::class.java, "comefrom" to "")
        a.put(R.id.edit_email, "bad@")
        a.tap(R.id.login_txt)
        assertTrue(a.shown(R.id.error_email))
        a.put(R.id.edit_email, email)
        a.tap(R.id.login_txt)
        // A valid email with an empty password is stopped with a toast, and no dialog appears.
        assertTrue(!a.shown(R.id.error_email) && toast() == "Please enter your password")
        assertNull(ShadowDialog.getLatestDialog())
        for ((mail, msg) in listOf(email to "Incorrect password", mail() to "This email is not registered")) {
            a.put(R.id.edit_email, mail)
            a.put(R.id.edit_ps, "wrong1234")
            // error_txt is cleared before each attempt, so waitFor cannot pass on the previous
            // attempt's message.
            a.findViewById<TextView>(R.id.error_txt).text = ""
            a.tap(R.id.login_txt)
            waitFor(a) { a.text(R.id.error_txt) == msg }
            assertTrue(a.shown(R.id.error_ps))
        }
        // Neither failed attempt opened a screen or stored a token.
        assertFalse(Host.hasNext())
        assertEquals("", BaseMsg.getUserToken())
    }

    // Show/hide password, forget link, register link.
    @Test fun loginEyeAndLinks() {
        val a = screen(LoginActivity::class.java, "comefrom" to "")
        val ps = a.findViewById<EditText>(R.id.edit_ps)
        // Each tap on the eye switches between showing and masking the password.
        a.tap(R.id.eye_img)
        assertTrue(ps.transformationMethod is HideReturnsTransformationMethod)
        a.tap(R.id.eye_img)
        assertTrue(ps.transformationMethod is PasswordTransformationMethod)
        a.tap(R.id.forget_txt)
        opened(ForgetActivity::class.java)
        // The register link is the right-hand item inside the title bar, found through title_view.
        a.findViewById<View>(R.id.title_view).findViewById<View>(R.id.rl_right).performClick()
        opened(RegisterActivity::class.java)
    }

    // Email code, reset request opens the new-password screen with its token, pwreset changes the password.
    @Test fun forgottenPassword() {
        val email = account()
        val f = screen(ForgetActivity::class.java)
        f.put(R.id.edit_email, email)
        f.tap(R.id.send_txt)
        waitFor(f) { store.lastMailCode(email) != null && toast() == "Verification code sent" }
        // On this screen the emailed code goes into the field whose id is edit_ps.
        f.put(R.id.edit_ps, store.lastMailCode(email))
        f.tap(R.id.comform_txt)
        next(f)
        val u = opened(UpdatePasswordActivity::class.java)
        // The new-password screen receives the reset token as an extra, and the token must be one
        // that the server issued.
        assertTrue(store.resetTokens.containsKey(u.intent.getStringExtra("token")))
        u.put(R.id.ps_edit1, "newpass123")
        u.put(R.id.ps_edit2, "newpass123")
        u.tap(R.id.comform_txt)
        // Success is shown with UpdatePsSuccessDialog and does not open another screen.
        waitFor(u) { ShadowDialog.getLatestDialog().let { it is UpdatePsSuccessDialog && it.isShowing } }
        assertEquals("newpass123", store.accounts[email]!!.pwd)
    }

    // An unregistered email shows UnRegisterDialog, whose button opens register.
    @Test fun forgetUnregistered() {
        val f = screen(ForgetActivity::class.java)
        f.put(R.id.edit_email, mail())
        f.tap(R.id.send_txt)
        // An unknown email yields a dialog and starts no activity until its button is pressed.
        waitFor(f) { ShadowDialog.getLatestDialog().let { it is UnRegisterDialog && it.isShowing } }
        assertFalse(Host.hasNext())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.comform_txt).performClick()
        opened(RegisterActivity::class.java)
    }

    // New password checks: length, letters and digits, both equal; nothing is sent until they pass.
    @Test fun updatePasswordChecks() {
        val email = account()
        // Puts a reset token for the account straight into the store, skipping the email step.
        val token = "t${System.nanoTime()}".also { store.resetTokens[it] = store.accounts[email] }
        val u = screen(UpdatePasswordActivity::class.java, "token" to token)
        // Four characters fails the length check, letters only fails the content check, and two
        // different valid passwords fail the match check.
        for ((pair, msg) in listOf(("abc1" to "abc1") to R.string.toast_pw_length, ("abcdefgh" to "abcdefgh") to R.string.toast_pw_error,
                ("newpw1234" to "newpw1235") to R.string.toast_pw_un)) {
            u.put(R.id.ps_edit1, pair.first)
            u.put(R.id.ps_edit2, pair.second)
            u.tap(R.id.comform_txt)
            assertEquals(u.getString(msg), toast())
            // Only the content and match failures also show the inline error with the same text; a
            // length failure is checked by its toast alone.
            if (msg != R.string.toast_pw_length) assertTrue(u.shown(R.id.error_ps) && u.text(R.id.error_txt) == u.getString(msg))
        }
        // Runs the looper for one second with a condition that never holds, so any request has
        // time to land before the unchanged password is checked.
        Host.waitFor(u, 1) { false }
        assertEquals("abc12345", store.accounts[email]!!.pwd)
    }
}
