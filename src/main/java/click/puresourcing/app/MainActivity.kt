/*
 * Hosts a website inside a full-screen WebView and wraps it with native controls: a toolbar, a
 * bottom navigation bar, pull-to-refresh, an offline panel and an options menu. The site address
 * is stored in SharedPreferences under base_url. currentUrl, saveUrl and the retry button keep
 * baseHost in step with it, so link routing knows which host counts as in-app. WebView callbacks
 * drive the progress bar, the offline panel, the title and the bottom-nav highlight, while nav
 * taps and menu items load pages back into the same WebView. Toolbar and nav colours also come
 * from preferences; a dialog previews them live and writes them only on save.
 */
package click.puresourcing.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    /**
     * Fallback address used whenever base_url has never been saved, and the target of the domain
     * button.
     */
    private val defaultUrl = "https://storefront.example"

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var offlinePanel: LinearLayout
    private lateinit var offlineHint: TextView
    private lateinit var progress: ProgressBar
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var prefs: SharedPreferences
    /**
     * Host that counts as in-app in shouldOverrideUrlLoading. It must be updated whenever base_url
     * changes, or links to the new host would be sent to outside apps.
     */
    private var baseHost: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // prefs must be assigned before currentUrl() and before applyNativeUi's default arguments
        // read it; either would otherwise hit an uninitialised lateinit.
        prefs = getSharedPreferences("ps_prefs", Context.MODE_PRIVATE)
        baseHost = Uri.parse(currentUrl()).host ?: "storefront.example"

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.app_name)

        webView = findViewById(R.id.webView)
        bottomNav = findViewById(R.id.bottomNav)
        // Runs only after bottomNav is assigned, because applyNativeUi styles it.
        applyNativeUi()
        findViewById<View>(R.id.toolbar).setOnLongClickListener { showNativeUiEditor(); true }
        bottomNav.setOnLongClickListener { showNativeUiEditor(); true }
        swipe = findViewById(R.id.swipe)
        offlinePanel = findViewById(R.id.offlinePanel)
        offlineHint = findViewById(R.id.offlineHint)
        progress = findViewById(R.id.progressBar)

        // JavaScript and DOM storage let the site run as in a browser, and LOAD_DEFAULT uses the
        // HTTP cache according to response headers.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // Set when the main document fails, so the onPageFinished that follows keeps the panel.
            private var mainFrameFailed = false

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                // Returning false keeps the load inside this WebView. Same-host pages and file
                // URLs, such as the bundled dev-record asset, stay in-app. The match is exact, so
                // a different subdomain counts as external.
                if (uri.host == baseHost || uri.scheme == "file") return false
                // Other hosts go to an outside app. If none can handle the intent, startActivity
                // throws, and returning false lets the WebView load the page itself.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (e: Exception) {
                    false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                offlinePanel.visibility = View.GONE
                mainFrameFailed = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                swipe.isRefreshing = false
                if (!mainFrameFailed) offlinePanel.visibility = View.GONE
                syncBottomNav(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failed main document shows the offline panel; failed images or scripts
                // leave the page as it is.
                if (request?.isForMainFrame == true) {
                    mainFrameFailed = true
                    swipe.isRefreshing = false
                    progress.visibility = View.GONE
                    offlineHint.text = getString(R.string.offline_hint, currentUrl())
                    offlinePanel.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // newProgress runs from 0 to 100, so 100 means the load is complete.
                if (newProgress == 100) progress.visibility = View.GONE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Blank titles are ignored, so the app name stays instead of an empty bar.
                if (!title.isNullOrBlank()) supportActionBar?.title = title
            }
        }

        bottomNav.setOnItemSelectedListener { item ->
            val path = when (item.itemId) {
                R.id.nav_home -> "/"
                R.id.nav_products -> "/products"
                R.id.nav_blog -> "/blog"
                R.id.nav_quote -> "/contact"
                R.id.nav_about -> "/about"
                else -> return@setOnItemSelectedListener false
            }
            val u = Uri.parse(currentUrl())
            val base = "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
            val target = base + path
            val current = webView.url
            // Skips the load when the page already has exactly this path, so re-tapping the
            // current tab does not reload it.
            if (current == null || Uri.parse(current).path != path) {
                webView.loadUrl(target)
            }
            true
        }

        swipe.setOnRefreshListener { webView.reload() }

        // Re-reads the host from base_url before retrying, so routing follows whatever address is
        // stored now; it keeps the old host if parsing yields none.
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            baseHost = Uri.parse(currentUrl()).host ?: baseHost
            webView.loadUrl(currentUrl())
        }
        // Both buttons persist their address through saveUrl, which also moves baseHost, before
        // loading it.
        findViewById<View>(R.id.btnLan).setOnClickListener {
            saveUrl(LAN_URL)
            webView.loadUrl(LAN_URL)
        }
        findViewById<View>(R.id.btnDomain).setOnClickListener {
            saveUrl(defaultUrl)
            webView.loadUrl(defaultUrl)
        }

        // On a fresh start it loads the stored site; after recreation the WebView history saved in
        // onSaveInstanceState is restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl(currentUrl())
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    private fun currentUrl(): String =
        prefs.getString("base_url", defaultUrl) ?: defaultUrl

    private fun syncBottomNav(url: String?) {
        // A null url, a parse failure or a URL without a path all return early and leave the
        // selection unchanged.
        val path = runCatching { Uri.parse(url ?: return).path } .getOrNull() ?: return
        // Prefix matching lets sub-pages light their section: /products/42 selects products and
        // /blog/post selects blog. Unknown paths change nothing.
        val id = when {
            path == "/" || path.isEmpty() -> R.id.nav_home
            path.startsWith("/product") -> R.id.nav_products
            path.startsWith("/blog") -> R.id.nav_blog
            path.startsWith("/contact") -> R.id.nav_quote
            path.startsWith("/about") -> R.id.nav_about
            else -> return
        }
        // Checks the item only when different, and does not select it: selecting runs the tab
        // listener, which would replace the sub-page with the section's index.
        if (bottomNav.selectedItemId != id) bottomNav.menu.findItem(id).isChecked = true
    }

    private fun saveUrl(url: String) {
        prefs.edit().putString("base_url", url).apply()
        // If the new URL has no host, the previous baseHost is kept.
        baseHost = Uri.parse(url).host ?: baseHost
    }

    /**
     * With no arguments it applies the saved colours or the built-in defaults. The editor passes
     * explicit values to preview them without writing preferences.
     */
    private fun applyNativeUi(
        toolbarBg: Int = prefs.getInt("ui_toolbar_bg", Color.rgb(15, 42, 67)),
        navBg: Int = prefs.getInt("ui_nav_bg", Color.rgb(15, 42, 67)),
        navFg: Int = prefs.getInt("ui_nav_fg", Color.WHITE),
        labels: Boolean = prefs.getBoolean("ui_nav_labels", true)
    ) {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setBackgroundColor(toolbarBg)
            setTitleTextColor(navFg)
        }
        bottomNav.apply {
            setBackgroundColor(navBg)
            itemIconTintList = ColorStateList.valueOf(navFg)
            itemTextColor = ColorStateList.valueOf(navFg)
            labelVisibilityMode = if (labels) {
                BottomNavigationView.LABEL_VISIBILITY_LABELED
            } else {
                BottomNavigationView.LABEL_VISIBILITY_UNLABELED
            }
        }
    }

    /**
     * Works on local copies of the settings. The original values are captured first, so cancel or
     * dismiss can restore the look that was in place when the dialog opened.
     */
    private fun showNativeUiEditor() {
        val originalToolbar = prefs.getInt("ui_toolbar_bg", Color.rgb(15, 42, 67))
        val originalNav = prefs.getInt("ui_nav_bg", Color.rgb(15, 42, 67))
        val originalFg = prefs.getInt("ui_nav_fg", Color.WHITE)
        val originalLabels = prefs.getBoolean("ui_nav_labels", true)
        var toolbarBg = originalToolbar
        var navBg = originalNav
        var navFg = originalFg
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 4) }
        val palette = intArrayOf(
            Color.rgb(15, 42, 67), Color.rgb(22, 64, 95), Color.rgb(240, 123, 38),
            Color.WHITE, Color.rgb(28, 39, 51), Color.rgb(39, 112, 106)
        )
        val labelSwitch = Switch(this).apply { text = "显示底部文字"; isChecked = originalLabels }

        // Adds a titled row of color swatches; tapping one previews it immediately.
        fun colorRow(title: String, setColor: (Int) -> Unit) {
            box.addView(TextView(this).apply { text = title; textSize = 16f; setPadding(0, 12, 0, 4) })
            box.addView(LinearLayout(this).apply {
                palette.forEach { color ->
                    addView(View(this@MainActivity).apply {
                        setBackgroundColor(color)
                        // Uses the last six hex digits, dropping alpha; white 0xFFFFFFFF becomes
                        // ffffff.
                        contentDescription = "$title #${Integer.toHexString(color).takeLast(6)}"
                        setOnClickListener {
                            setColor(color)
                            // Previews all current choices at once, including the switch state, so
                            // each tap shows the combined result.
                            applyNativeUi(toolbarBg, navBg, navFg, labelSwitch.isChecked)
                        }
                    }, LinearLayout.LayoutParams(0, 48, 1f).apply { setMargins(3, 0, 3, 0) })
                }
            })
        }
        colorRow("顶部工具栏颜色") { toolbarBg = it }
        colorRow("底部导航颜色") { navBg = it }
        colorRow("图标与文字颜色") { navFg = it }
        box.addView(labelSwitch)
        labelSwitch.setOnCheckedChangeListener { _, checked -> applyNativeUi(toolbarBg, navBg, navFg, checked) }

        AlertDialog.Builder(this)
            .setTitle("编辑 APK 界面")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                prefs.edit().putInt("ui_toolbar_bg", toolbarBg).putInt("ui_nav_bg", navBg)
                    .putInt("ui_nav_fg", navFg).putBoolean("ui_nav_labels", labelSwitch.isChecked).apply()
                // Runs after the values are written, so the no-argument call reads back what was
                // just saved.
                applyNativeUi()
            }
            .setNegativeButton("取消") { _, _ -> applyNativeUi(originalToolbar, originalNav, originalFg, originalLabels) }
            .setNeutralButton("恢复默认") { _, _ ->
                prefs.edit().remove("ui_toolbar_bg").remove("ui_nav_bg").remove("ui_nav_fg").remove("ui_nav_labels").apply()
                // With the keys removed, the default arguments fall back to the built-in colours
                // and labels.
                applyNativeUi()
            }
            .setOnCancelListener { applyNativeUi(originalToolbar, originalNav, originalFg, originalLabels) }
            .show()
    }

    override fun onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The third argument sets display order, which is separate from the item id; MENU_DIRECTUS
        // shows fourth although its id is 6.
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
        menu.add(0, MENU_SHARE, 1, R.string.menu_share)
        menu.add(0, MENU_ADMIN, 2, R.string.menu_admin)
        menu.add(0, MENU_DIRECTUS, 3, R.string.menu_directus)
        menu.add(0, MENU_SETTINGS, 4, R.string.menu_settings)
        menu.add(0, MENU_DEV_RECORD, 5, R.string.menu_dev_record)
        menu.add(0, MENU_VISUAL, 6, R.string.menu_visual)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_REFRESH -> {
                webView.reload()
                return true
            }
            MENU_SHARE -> {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Shares the stored base address rather than the page currently shown.
                    putExtra(Intent.EXTRA_TEXT, currentUrl())
                }
                startActivity(Intent.createChooser(intent, getString(R.string.menu_share)))
                return true
            }
            MENU_ADMIN -> {
                startActivity(Intent(this, AdminActivity::class.java))
                return true
            }
            MENU_DIRECTUS -> {
                startActivity(Intent(this, AdminActivity::class.java).putExtra("directus", true))
                return true
            }
            MENU_SETTINGS -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            MENU_DEV_RECORD -> {
                webView.loadUrl("file:///android_asset/dev-record.html")
                return true
            }
            MENU_VISUAL -> {
                showNativeUiEditor()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState)
    }

    companion object {
        internal const val LAN_URL = "http://192.168.5.144:8199"
        /**
         * Menu item ids must be distinct, since onOptionsItemSelected tells items apart only by
         * these values.
         */
        private const val MENU_REFRESH = 1
        private const val MENU_SHARE = 2
        private const val MENU_ADMIN = 3
        private const val MENU_SETTINGS = 4
        private const val MENU_DEV_RECORD = 5
        private const val MENU_DIRECTUS = 6
        private const val MENU_VISUAL = 7
    }
}
