/*
 * Opens the site's admin page, or the Directus admin when the extra "directus" is true, in a
 * WebView of its own. The address is built from base_url the way MainActivity's bottom navigation
 * builds its tab addresses, and a main document that fails to load is reported by a toast.
 */
package click.puresourcing.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class AdminActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        setTitle(R.string.admin_title)

        val prefs = getSharedPreferences("ps_prefs", Context.MODE_PRIVATE)
        val u = Uri.parse(prefs.getString("base_url", SettingsActivity.DEFAULT_URL))
        val base = "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
        val target = base + if (intent.getBooleanExtra("directus", false)) "/directus/admin" else "/admin"

        val webView = findViewById<WebView>(R.id.webView)
        // Admin pages are web apps, so they need JavaScript and DOM storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A WebViewClient that does not override shouldOverrideUrlLoading keeps every link here.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Failed images or scripts are left alone; only the page itself is reported.
                if (request?.isForMainFrame == true) {
                    Toast.makeText(this@AdminActivity, getString(R.string.admin_unreachable, target), Toast.LENGTH_LONG).show()
                }
            }
        }
        webView.loadUrl(target)
    }
}
