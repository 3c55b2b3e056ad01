/*
 * Edits the site address that MainActivity loads. The field opens with base_url from ps_prefs;
 * the preset buttons fill it with a known address, and Save stores it only when it is an http or
 * https address with a host.
 */
package click.puresourcing.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(R.string.settings_title)

        val prefs = getSharedPreferences("ps_prefs", Context.MODE_PRIVATE)
        val editUrl = findViewById<EditText>(R.id.editUrl)
        editUrl.setText(prefs.getString("base_url", DEFAULT_URL))

        findViewById<View>(R.id.btnPresetDomain).setOnClickListener { editUrl.setText(DEFAULT_URL) }
        findViewById<View>(R.id.btnPresetDuck).setOnClickListener { editUrl.setText(DUCKDNS_URL) }
        findViewById<View>(R.id.btnPresetLan).setOnClickListener { editUrl.setText(MainActivity.LAN_URL) }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            val url = editUrl.text.toString().trim()
            val uri = Uri.parse(url)
            // An empty field parses to no scheme and no host, so it is refused like any other
            // address that is not http(s) with a host.
            if ((uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
                prefs.edit().putString("base_url", url).apply()
                Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, R.string.settings_invalid, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /** MainActivity's fallback address, also read by AdminActivity when none is stored. */
        internal const val DEFAULT_URL = "https://storefront.example"
        private const val DUCKDNS_URL = "https://storefront.duckdns.org"
    }
}
