/*
 * These tests start MainActivity through Robolectric with a launcher or VIEW intent, then read
 * back what it did: the data URI of the next started activity, whether the activity is finishing,
 * its visible texts, its toasts, and the "list" entry of the "shops" preferences. Helpers seed
 * that entry as a JSON array of objects with "u" and "n" keys and read it back as "url name"
 * strings, so stored order is checked directly. Views are walked depth-first from the content
 * root, so expected texts follow layout order. The manifest test polls a local HTTP server because
 * the app's request completes after start returns.
 */
package net.pellatra.staff

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as Android starts it, one test a job of the app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Mode 0 is MODE_PRIVATE; these are the file and key that MainActivity's results are read
     * from, and Start.kt prints the same entry.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("shops", 0)

    /**
     * commit writes synchronously, so the seeded list is in place before start() builds the
     * activity; the first pair is the head of the list.
     */
    private fun store(vararg sites: Pair<String, String>) = prefs().edit()
        .putString("list", JSONArray(sites.map { JSONObject().put("u", it.first).put("n", it.second) }).toString()).commit()

    private fun stored() = JSONArray(prefs().getString("list", "[]"))
        .let { list -> (0 until list.length()).map { list.getJSONObject(it).run { optString("u") + " " + optString("n") } } }

    /**
     * The default intent mimics a launcher tap; setup() drives the activity to resumed, and the
     * controller is returned so a test can still deliver newIntent.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * nextStartedActivity removes the intent it returns, so two calls in a row give the first
     * launch and then null.
     */
    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity?.data?.toString()

    /**
     * A group is listed before its children; a null view yields an empty list.
     */
    private fun views(v: View?): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOfNotNull(v)

    /**
     * An empty text falls back to the hint, so the input field appears as its hint string.
     */
    private fun texts(a: Activity) =
        views(a.findViewById(android.R.id.content)).filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint }.toString() }

    /**
     * first throws if no button has exactly this text.
     */
    private fun button(a: Activity, text: String) =
        views(a.findViewById(android.R.id.content)).filterIsInstance<Button>().first { it.text == text }

    /**
     * Seeded B then A, and the screen shows B ✕ A ✕ after the fixed strings: stored order is kept,
     * each site a name button followed by its remove button.
     */
    @Test fun homeShowsHowToScanFieldAndSavedSitesNewestFirst() {
        store("https://b.example/" to "B", "https://a.example/x/" to "A")
        val a = start().get()
        val s = listOf(R.string.app_name, R.string.how, R.string.scan, R.string.hint, R.string.open, R.string.mine).map { a.getString(it) }
        assertEquals(s + listOf("B", "✕", "A", "✕"), texts(a))
        assertEquals(a.getString(R.string.remove), button(a, "✕").contentDescription)
        assertNull(opened(a))
    }

    /**
     * The link's target lies under the stored Shop directory, so that entry moves to the front,
     * keeps the name Shop rather than the host, and is not duplicated.
     */
    @Test fun pellatraLinkStoresSiteOnceAtHeadKeepingItsNameAndOpensPage() {
        store("https://b.example/" to "B", "https://shop.example/a/" to "Shop")
        val a = start(link("pellatra://open?u=https://shop.example/a/page.html")).get()
        assertEquals("https://shop.example/a/page.html", opened(a))
        assertTrue(a.isFinishing)
        assertEquals(listOf("https://shop.example/a/ Shop", "https://b.example/ B"), stored())
    }

    /**
     * Each URI gets a fresh activity; none of them may open a page, finish, or store anything.
     */
    @Test fun linksWithoutWebPageShowHome() {
        for (uri in listOf("pellatra://open", "pellatra://open?u=ftp://shop.example/", "mailto:a@shop.example")) {
            val a = start(link(uri)).get()
            assertNull(uri, opened(a))
            assertFalse(uri, a.isFinishing)
            assertTrue(uri, texts(a).contains(a.getString(R.string.scan)))
        }
        assertEquals(listOf<String>(), stored())
    }

    @Test fun webLinkOpensWholeUriAndStoresItsDirectoryUnderItsHost() {
        val a = start(link("https://shop.example/a/page.html?x=1")).get()
        assertEquals("https://shop.example/a/page.html?x=1", opened(a))
        assertTrue(a.isFinishing)
        assertEquals(listOf("https://shop.example/a/ shop.example"), stored())
    }

    @Test fun linkToRunningActivityTakesSamePathAsStart() {
        val c = start()
        c.newIntent(link("https://shop.example/a/page.html"))
        assertEquals("https://shop.example/a/page.html", opened(c.get()))
        assertEquals(listOf("https://shop.example/a/ shop.example"), stored())
    }

    /**
     * The scan button must start a scanner asking for QR_CODE; receiveResult hands back the given
     * result code and intent.
     */
    @Test fun scanOpensWebAddressToastsOtherTextAndIgnoresCancel() {
        val a = start().get()
        fun scan(code: Int, result: Intent?) {
            button(a, a.getString(R.string.scan)).performClick()
            val scanner = shadowOf(a).nextStartedActivity
            assertEquals("QR_CODE", scanner.getStringExtra("SCAN_FORMATS"))
            shadowOf(a).receiveResult(scanner, code, result)
        }
        scan(Activity.RESULT_CANCELED, null)
        assertNull(ShadowToast.getLatestToast())
        assertNull(opened(a))
        scan(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "table 4"))
        assertEquals(a.getString(R.string.notSite), ShadowToast.getTextOfLatestToast())
        assertNull(opened(a))
        scan(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://shop.example/a/page.html"))
        assertEquals("https://shop.example/a/page.html", opened(a))
        assertEquals(listOf("https://shop.example/a/ shop.example"), stored())
    }

    @Test fun typedHostGetsSchemeAndSlashAndBlankOpensNothing() {
        val a = start().get()
        val field = views(a.findViewById(android.R.id.content)).filterIsInstance<EditText>().single()
        field.setText("  ")
        button(a, a.getString(R.string.open)).performClick()
        assertNull(opened(a))
        field.setText("shop.example")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://shop.example/", opened(a))
        assertEquals(listOf("https://shop.example/ shop.example"), stored())
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://shop.example/", opened(a))
        assertNull(opened(a))
    }

    @Test fun savedSiteOpensItsDirectoryAndMovesToHead() {
        store("https://b.example/" to "B", "https://a.example/x/" to "A")
        val a = start().get()
        button(a, "A").performClick()
        assertEquals("https://a.example/x/", opened(a))
        assertEquals(listOf("https://a.example/x/ A", "https://b.example/ B"), stored())
    }

    @Test fun removeDropsSiteAndRebuildsHome() {
        store("https://b.example/" to "B", "https://a.example/x/" to "A")
        val a = start().get()
        (button(a, "B").parent as ViewGroup).getChildAt(1).performClick()
        assertEquals(listOf("https://a.example/x/ A"), stored())
        assertFalse(texts(a).contains("B"))
        assertTrue(texts(a).contains("A"))
    }

    @Test fun siteNameComesFromWebManifestUnlessBlank() {
        var body = """{"name":"  "}"""
        val paths = ConcurrentLinkedQueue<String>()
        // Port 0 lets the system pick a free port; the path is recorded only after the response is
        // written.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { e ->
            val bytes = body.toByteArray()
            e.sendResponseHeaders(200, bytes.size.toLong())
            e.responseBody.use { it.write(bytes) }
            paths.add(e.requestURI.path)
        }
        server.start()
        try {
            val site = "http://127.0.0.1:${server.address.port}/s/"
            fun waitFor(done: () -> Boolean) {
                val end = System.currentTimeMillis() + 5000
                while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
            }
            start(link(site + "page.html"))
            waitFor { paths.size == 1 }
            // The pause gives any further request time to arrive, so a single recorded path shows
            // only the manifest was fetched; its blank name leaves the host as name.
            Thread.sleep(300)
            assertEquals(listOf("/s/manifest.webmanifest"), paths.toList())
            assertEquals(listOf("$site 127.0.0.1"), stored())
            body = """{"name":" Real Shop "}"""
            start(link(site + "page.html"))
            // The padded name " Real Shop " must be stored trimmed.
            waitFor { stored() != listOf("$site 127.0.0.1") }
            assertEquals(listOf("$site Real Shop"), stored())
        } finally {
            server.stop(0)
        }
    }
}
