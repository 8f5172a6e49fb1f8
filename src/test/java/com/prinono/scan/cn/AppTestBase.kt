/*
 * Shared setup for Robolectric app tests: one server per test class, held in the companion, plus
 * app configuration and services before each test. After each test, every activity the test opened
 * is torn down. Tests open screens through open or opened so that their controllers are recorded.
 * Helpers wait on the main looper, read the latest toast and create logged-in accounts through the
 * app's own BusinessService.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.Intent
import com.lc.net.http.api.BusinessService
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import standin.Store

/**
 * Runs the app under Robolectric against the stand-in server, started once per test class.
 * Activities opened through [open] are destroyed after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        /**
         * Set by startServer. A test may stop it and assign a new one, which stopServer then
         * stops.
         */
        lateinit var server: StandInServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StandInServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val controllers = ArrayList<ActivityController<out Activity>>()
    /**
     * A getter, so it follows the current server after a restart.
     */
    val store: Store get() = server.store

    @Before
    fun device() {
        // Before each test, services run, the channel's properties are read, first open is set and
        // the version info is fetched from the server synchronously, so screens find it already
        // set.
        Host.runServices()
        AppConfig.readPropertiesFile(Host.app, BuildConfig.channel)
        AppConfig.firstOpen = true
        AppConfig.linkCNAppInfo = BusinessService.getInstance().appVer().blockingFirst().data
    }

    @After
    fun closeActivities() {
        // Reversed, so later screens are torn down before the ones that opened them. runCatching
        // keeps one failing teardown from skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /** Opens the activity the app started last and checks its class. */
    fun <T : Activity> opened(type: Class<T>): T {
        var last: Activity? = null
        // Opens every pending activity in order and keeps the last one. With none pending, last is
        // null and the assertion fails.
        while (Host.hasNext()) last = Host.openNext()!!.also { controllers.add(it) }.get()
        assertTrue("expected ${type.simpleName}, got $last", type.isInstance(last))
        return type.cast(last)!!
    }

    /**
     * Fails the test after 15 seconds instead of returning false.
     */
    fun waitFor(activity: Activity?, done: () -> Boolean) = assertTrue("timed out", Host.waitFor(activity, 15, done))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** An account registered and logged in as the app would; [memberDays] of membership given here. */
    fun loggedIn(email: String = "u${System.nanoTime()}@example.com", pwd: String = "abc12345", memberDays: Int = 0): Store.Account {
        val api = BusinessService.getInstance()
        // Registration uses the code that the store recorded for the address. expireTime is then
        // set to now plus memberDays days in seconds, so memberDays 0 expires at once.
        val captchaId = api.mailRegisterCode(email, true).blockingFirst().data!!.captchaId
        api.register(email, pwd, captchaId, store.lastMailCode(email), "").blockingFirst()
        val account = store.accounts[email]!!
        account.expireTime = System.currentTimeMillis() / 1000 + memberDays * 86400L
        val user = api.appLogin(email, pwd).blockingFirst().data
        // The login reply and the password are stored as the app stores them, so screens see a
        // logged-in user.
        BaseMsg.putUserInfoDataSp(Host.app, user)
        BaseMsg.putString(Host.app, "user_pwd", pwd)
        BaseMsg.putInt(Host.app, "isNewPayer", user!!.isNewPayer)
        BaseMsg.putInt(Host.app, "uid", user.uid)
        return account
    }
}
