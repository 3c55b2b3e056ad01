/*
 * Robolectric tests for SettingsActivity and AdminActivity that reach each screen as a user would.
 * The test launches MainActivity, taps a menu item, takes the intent that was started and builds
 * the target activity from that intent. The intent therefore carries whatever extras the menu item
 * sets, such as "directus", and the tests also check that each item opens the right class.
 */
package click.puresourcing.app

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps the main screen's menu item and starts the screen that it asks for. */
private fun <T : Activity> open(screen: Class<T>, menuTitle: Int): T {
    val main = launchMain().get()
    main.tapMenu(menuTitle)
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(screen.name, intent.component!!.className)
    // Building from the captured intent, not a new one, keeps its extras.
    return Robolectric.buildActivity(screen, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun SettingsActivity.save(text: String) {
        findViewById<EditText>(R.id.editUrl).setText(text)
        findViewById<View>(R.id.btnSave).performClick()
    }

    @Test
    fun presetFillsTheFieldAndSaveStoresAValidAddress() = with(open(SettingsActivity::class.java, R.string.menu_settings)) {
        val field = findViewById<EditText>(R.id.editUrl)
        // Nothing is stored yet, so the field opens with HOME.
        assertEquals(HOME, field.text.toString())
        findViewById<View>(R.id.btnPresetDuck).performClick()
        assertEquals("https://storefront.duckdns.org", field.text.toString())
        // The surrounding spaces are trimmed before the address is checked and stored.
        save(" http://shop.test:8080 ")
        assertEquals("http://shop.test:8080", prefs.getString("base_url", null))
        assertEquals(getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(isFinishing)
    }

    @Test
    fun emptyOrInvalidAddressIsRefused() = with(open(SettingsActivity::class.java, R.string.menu_settings)) {
        // "" parses with no scheme and no host, and ftp has the wrong scheme; both are refused.
        listOf("", "ftp://shop.test").forEach {
            save(it)
            assertEquals(getString(R.string.settings_invalid), ShadowToast.getTextOfLatestToast())
        }
        // A refused address leaves base_url unset and the screen open.
        assertFalse(prefs.contains("base_url") || isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    @Test
    fun menuItemsOpenTheAdminAndDirectusPages() {
        store("http://shop.test:8080/shop")
        val admin = open(AdminActivity::class.java, R.string.menu_admin).findViewById<WebView>(R.id.webView)
        assertEquals("http://shop.test:8080/admin", shadowOf(admin).lastLoadedUrl)
        val directus = open(AdminActivity::class.java, R.string.menu_directus).findViewById<WebView>(R.id.webView)
        assertEquals("http://shop.test:8080/directus/admin", shadowOf(directus).lastLoadedUrl)
    }

    @Test
    fun onlyAFailedPageShowsTheUnreachableMessage() = with(open(AdminActivity::class.java, R.string.menu_admin)) {
        val web = findViewById<WebView>(R.id.webView)
        shadowOf(web).webViewClient.onReceivedError(web, request("$HOME/admin/app.js", false), null)
        // A failed script is a sub-resource and produces no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(web).webViewClient.onReceivedError(web, request("$HOME/admin"), null)
        // The message names the address that failed, here HOME plus /admin.
        assertEquals(getString(R.string.admin_unreachable, "$HOME/admin"), ShadowToast.getTextOfLatestToast())
    }
}
