package click.puresourcing.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ps_prefs", Context.MODE_PRIVATE)

    /** Starts MainActivity through the launcher intent that the manifest declares. */
    private fun start() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    private fun MainActivity.lastLoaded() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun launchShowsToolbarNavAndStoredAddress() {
        assertEquals("https://storefront.example", start().lastLoaded())

        prefs.edit().putString("base_url", "https://shop.test").putInt("ui_toolbar_bg", Color.RED).apply()
        val activity = start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("PureSourcing", toolbar.title)
        assertEquals(Color.RED, (toolbar.background as ColorDrawable).color)
        assertEquals(5, activity.findViewById<BottomNavigationView>(R.id.bottomNav).menu.size())
        assertEquals("https://shop.test", activity.lastLoaded())
    }
}
