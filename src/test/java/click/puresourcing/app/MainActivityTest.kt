/*
 * Robolectric tests that drive MainActivity the way a user would. Each test first stores an
 * address in ps_prefs with store, then starts the activity through launchMain, because the
 * activity reads base_url when it is created. The test then calls the WebView client and chrome
 * client callbacks directly with request objects and reads back the shadow WebView, the bottom
 * navigation, the toolbar and the started intents. The top-level helpers are internal so that
 * SettingsAndAdminTest.kt can reuse them.
 */
package click.puresourcing.app

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Same text as SettingsActivity.DEFAULT_URL, so it is the address loaded when base_url has never
 * been stored.
 */
internal const val HOME = "https://storefront.example"
/**
 * A getter rather than a stored value, so each access returns the application of the test that is
 * running.
 */
internal val app get() = RuntimeEnvironment.getApplication()
internal val prefs get() = app.getSharedPreferences("ps_prefs", Context.MODE_PRIVATE)
/**
 * apply updates the in-memory preferences at once, so a launchMain call on the next line already
 * sees the new address.
 */
internal fun store(url: String) = prefs.edit().putString("base_url", url).apply()

/** Starts MainActivity through the launcher intent that the manifest declares. */
internal fun launchMain() = Robolectric.buildActivity(
    MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
).setup()

/** Taps the options-menu item with this title, as the toolbar's overflow menu does. */
internal fun MainActivity.tapMenu(title: Int) {
    val menu = findViewById<Toolbar>(R.id.toolbar).menu
    // single throws when no item, or more than one item, has the title, so a missing or duplicated
    // menu title fails the test instead of tapping some other item.
    menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).single { it.title == getString(title) }.itemId, 0)
}

/**
 * Builds the request that the client callbacks receive; mainFrame = false marks a sub-resource
 * such as an image or script, and true marks the page itself.
 */
internal fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected default toolbar colour, which is #0f2a43.
     */
    private val navy = Color.rgb(15, 42, 67)
    /**
     * The orange swatch in the look editor: 240, 123 and 38 are f0, 7b and 26, so #f07b26.
     */
    private val orange = Color.rgb(240, 123, 38)

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)
    /**
     * Changes only on loadUrl, so an unchanged value shows that nothing was loaded.
     */
    private val MainActivity.lastLoaded get() = shadowOf(web).lastLoadedUrl
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.nav get() = findViewById<BottomNavigationView>(R.id.bottomNav)
    private val MainActivity.toolbarColor get() = (findViewById<View>(R.id.toolbar).background as ColorDrawable).color
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * True when shouldOverrideUrlLoading returns false, meaning the WebView keeps the link itself.
     */
    private fun MainActivity.stays(url: String) = !client.shouldOverrideUrlLoading(web, request(url))
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Runs every task posted to the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchShowsToolbarNavAndStoredAddress() {
        assertEquals(HOME, launchMain().get().lastLoaded)
        // Both values go in one edit so that the second launch reads them together.
        prefs.edit().putString("base_url", "https://shop.test").putInt("ui_toolbar_bg", Color.RED).apply()
        with(launchMain().get()) {
            assertEquals("PureSourcing", supportActionBar!!.title)
            assertEquals(Color.RED, toolbarColor)
            // Five tabs, matching the five paths tried in tabsLoadTheirPathOnTheStoredAddress.
            assertEquals(5, nav.menu.size())
            assertEquals("https://shop.test", lastLoaded)
        }
    }

    @Test
    fun progressBarAndTitleFollowThePage() = with(launchMain().get()) {
        val chrome = shadowOf(web).webChromeClient
        // A page start shows the bar; progress 100, or a finished page, hides it again.
        client.onPageStarted(web, HOME, null)
        assertTrue(shown(R.id.progressBar))
        chrome.onProgressChanged(web, 100)
        assertFalse(shown(R.id.progressBar))
        client.onPageStarted(web, HOME, null)
        client.onPageFinished(web, HOME)
        assertFalse(shown(R.id.progressBar))

        // A blank title keeps the app name in the action bar.
        chrome.onReceivedTitle(web, " ")
        assertEquals("PureSourcing", supportActionBar!!.title)
        chrome.onReceivedTitle(web, "Shop")
        assertEquals("Shop", supportActionBar!!.title)
    }

    @Test
    fun subPageLightsItsSectionWithoutLoadingIt() = with(launchMain().get()) {
        web.loadUrl("$HOME/products/42")
        client.onPageFinished(web, "$HOME/products/42")
        // The path /products/42 lights the products tab, and lastLoaded still being the same URL
        // shows that selecting the tab loaded nothing.
        assertEquals(R.id.nav_products, nav.selectedItemId)
        assertEquals("$HOME/products/42", lastLoaded)
        client.onPageFinished(web, "$HOME/cart")
        // /cart lies under no tab's path other than "/", yet the products tab stays lit rather
        // than falling back to Home.
        assertEquals(R.id.nav_products, nav.selectedItemId)
    }

    @Test
    fun linksToOtherHostsGoToAnOutsideApp() = with(launchMain().get()) {
        assertTrue(stays("$HOME/blog") && stays("file:///android_asset/dev-record.html"))
        assertNull(shadowOf(this).nextStartedActivity)
        // A different host is handed to an ACTION_VIEW intent whose data is that link.
        assertFalse(stays("https://maps.test/a"))
        val view = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://maps.test/a"), view.data)
        // With no app to take it, the link loads in place.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes the shadow application refuse a start that no activity
        // resolves, which is the case in which the link is expected to stay in the WebView.
        assertTrue(stays("https://maps.test/a"))
    }

    @Test
    fun tabsLoadTheirPathOnTheStoredAddress() {
        store("http://shop.test:8080")
        with(launchMain().get()) {
            // mapOf keeps insertion order, so Home is selected last, after another tab, and every
            // assignment moves the selection.
            mapOf(R.id.nav_products to "/products", R.id.nav_blog to "/blog", R.id.nav_quote to "/contact",
                R.id.nav_about to "/about", R.id.nav_home to "/").forEach { (id, path) ->
                nav.selectedItemId = id
                assertEquals("http://shop.test:8080$path", lastLoaded)
            }
            // Tapping the tab whose path is shown loads nothing.
            web.loadUrl("http://shop.test:8080/?ref=mail")
            nav.selectedItemId = R.id.nav_home
            // "/?ref=mail" has the path "/", the same path as Home, so the query string does not
            // count as a different page.
            assertEquals("http://shop.test:8080/?ref=mail", lastLoaded)
        }
    }

    @Test
    fun pullToRefreshReloadsUntilThePageFinishes() = with(launchMain().get()) {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe)
        // SwipeRefreshLayout exposes no getter for its listener, so the private field is read by
        // reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Set by hand so that the test can see onPageFinished clear it.
        swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageFinished(web, HOME)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun offlinePanelShowsForTheDocumentAndItsButtonsLoadAnAddress() {
        store("https://shop.test")
        with(launchMain().get()) {
            // A failed image is a sub-resource, so the offline panel stays hidden.
            client.onReceivedError(web, request("https://shop.test/logo.png", false), null)
            assertFalse(shown(R.id.offlinePanel))
            client.onReceivedError(web, request("https://shop.test/"), null)
            // The panel is checked after the page finishes, following the main-frame error.
            client.onPageFinished(web, "https://shop.test/")
            assertTrue(shown(R.id.offlinePanel))
            assertEquals(getString(R.string.offline_hint, "https://shop.test"),
                findViewById<TextView>(R.id.offlineHint).text.toString())

            // Retry re-reads the stored address, and its host becomes the in-app one.
            store("https://other.test")
            click(R.id.btnRetry)
            // Retry loads the newly stored address rather than the one the activity started with.
            assertEquals("https://other.test", lastLoaded)
            assertTrue(stays("https://other.test/blog"))
            click(R.id.btnLan)
            // The LAN button both stores LAN_URL and loads it; the domain button does the same
            // with HOME.
            assertEquals(MainActivity.LAN_URL, prefs.getString("base_url", null))
            assertEquals(MainActivity.LAN_URL, lastLoaded)
            click(R.id.btnDomain)
            assertEquals(HOME, prefs.getString("base_url", null))
            assertEquals(HOME, lastLoaded)
        }
    }

    @Test
    fun menuRefreshReloadsAndShareSendsTheStoredAddress() {
        store("https://shop.test")
        with(launchMain().get()) {
            tapMenu(R.string.menu_refresh)
            assertEquals(1, shadowOf(web).reloadInvocations)
            tapMenu(R.string.menu_share)
            val chooser = shadowOf(this).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the send intent in EXTRA_INTENT, and the text it carries is the
            // stored address.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("https://shop.test", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun menuDevRecordShowsTheBundledPage() = with(launchMain().get()) {
        tapMenu(R.string.menu_dev_record)
        assertEquals("file:///android_asset/dev-record.html", lastLoaded)
        // The bundled asset must exist and be an HTML page with a title.
        assertTrue(assets.open("dev-record.html").reader().readText().contains("<title>"))
    }

    /**
     * The most recently shown dialog, which is the look editor once it has been opened.
     */
    private val editor get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the look editor's swatch or switch whose description or text is [label]. */
    private fun tap(label: String) {
        val found = ArrayList<View>()
        // Searches both content descriptions and visible text, and single then requires exactly
        // one match for the label.
        editor.window!!.decorView.findViewsWithText(found, label,
            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /** Dialog buttons post their listener to the main looper. */
    private fun press(button: Int) {
        editor.getButton(button).performClick()
        idle()
    }

    @Test
    fun lookEditorPreviewsAndCancelOrDismissRestores() = with(launchMain().get()) {
        tapMenu(R.string.menu_visual)
        // The swatch previews at once: the toolbar turns orange before anything is saved.
        tap("顶部工具栏颜色 #f07b26")
        assertEquals(orange, toolbarColor)
        press(BUTTON_NEGATIVE)
        assertEquals(navy, toolbarColor)

        // A long press on the toolbar opens the same editor as the menu item.
        findViewById<View>(R.id.toolbar).performLongClick()
        tap("顶部工具栏颜色 #f07b26")
        editor.cancel()
        idle()
        assertEquals(navy, toolbarColor)
        // Cancelling restores navy and writes nothing to prefs.
        assertFalse(prefs.contains("ui_toolbar_bg"))
    }

    @Test
    fun lookEditorSaveStoresAndRestoreDefaultsRemoves() {
        // A long press on the bottom navigation also opens the editor; the second tap toggles the
        // label switch.
        launchMain().get().nav.performLongClick()
        tap("顶部工具栏颜色 #f07b26")
        tap("显示底部文字")
        press(BUTTON_POSITIVE)
        assertEquals(orange, prefs.getInt("ui_toolbar_bg", 0))
        // A fresh launch reads the saved orange and the unlabeled mode.
        with(launchMain().get()) {
            assertEquals(orange, toolbarColor)
            assertEquals(BottomNavigationView.LABEL_VISIBILITY_UNLABELED, nav.labelVisibilityMode)
            tapMenu(R.string.menu_visual)
            // The neutral button removes both keys and restores navy on the open screen.
            press(BUTTON_NEUTRAL)
            assertFalse(prefs.contains("ui_toolbar_bg") || prefs.contains("ui_nav_labels"))
            assertEquals(navy, toolbarColor)
        }
    }

    /** Robolectric's WebView keeps the history that a real one builds as its pages load. */
    private fun MainActivity.visit(vararg urls: String) = urls.forEach { shadowOf(web).pushEntryToHistory(it) }

    @Test
    fun backWalksHistoryThenLeaves() = with(launchMain().get()) {
        // With two history entries, the first back goes to HOME; the second has no history left
        // and finishes the activity.
        visit(HOME, "$HOME/blog")
        onBackPressed()
        assertEquals(HOME, web.url)
        assertFalse(isFinishing)
        onBackPressed()
        assertTrue(isFinishing)
    }

    @Test
    fun recreationRestoresHistoryInsteadOfTheStartPage() {
        val controller = launchMain()
        controller.get().visit(HOME, "$HOME/blog")
        controller.recreate()
        // After recreate, the WebView shows the last visited page, not HOME.
        assertEquals("$HOME/blog", controller.get().web.url)
    }
}
