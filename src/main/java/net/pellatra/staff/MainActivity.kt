/*
 * Sends incoming links, QR scans and typed addresses to shop sites opened in a trusted web
 * activity, and otherwise shows a screen to scan, type or pick a saved site. Each intent goes
 * through handle, which either passes an http(s) page to use or builds that screen with list. use
 * stores the page's site directory at the head of a JSON array in the "shops" preferences, starts
 * a background lookup of the site's name, then opens the page and finishes the activity. The
 * screen reads the same stored array, and its remove buttons rewrite the array and rebuild the
 * screen.
 */
package net.pellatra.staff

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.androidbrowserhelper.trusted.TwaLauncher
import com.google.zxing.integration.android.IntentIntegrator

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens shop sites in a trusted web activity and keeps a list of the
 * sites used, most recent first.
 */
class MainActivity : Activity() {

    /**
     * Held so the previous launcher can be destroyed before a new launch, and again in onDestroy.
     */
    private var launcher: TwaLauncher? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while the activity is already running take the same path as a fresh
        // start.
        handle(intent)
    }

    // pellatra: links carry the page address in their "u" parameter.
    private fun handle(intent: Intent?) {
        val data = intent?.data
        // A pellatra link uses only its "u" value; any other data URI is used whole. A missing "u"
        // or a missing URI gives null, which shows the list.
        val target = if (data?.scheme == "pellatra") data.getQueryParameter("u") else data?.toString()
        val found = web(target)
        if (found != null) use(found) else list()
    }

    private fun web(url: String?): String? {
        val u = url?.trim() ?: return null
        // The prefix check is case-sensitive, and any other scheme gives null.
        return if (u.startsWith("https://") || u.startsWith("http://")) u else null
    }

    // The directory of the page, ending in "/", identifies the site.
    private fun siteOf(page: String): String {
        val u = Uri.parse(page)
        val path = (u.path ?: "/").substringBeforeLast('/') + "/"
        return u.scheme + "://" + u.authority + path
    }

    /**
     * Missing or unreadable stored text gives an empty array, so callers never see a parse
     * failure.
     */
    private fun shops(): JSONArray =
        try { JSONArray(getSharedPreferences("shops", MODE_PRIVATE).getString("list", "[]")) }
        catch (e: Exception) { JSONArray() }

    private fun keep(list: JSONArray) {
        getSharedPreferences("shops", MODE_PRIVATE).edit().putString("list", list.toString()).apply()
    }

    private fun use(page: String) {
        val site = siteOf(page)
        val list = shops()
        val others = JSONArray()
        // The host is the name only when the site has no earlier entry.
        var name = Uri.parse(site).host ?: site
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            // An earlier entry for this site keeps its name and is left out of others, so the site
            // appears once.
            if (item.optString("u") == site) name = item.optString("n", name)
            else others.put(item)
        }
        // Most recent used first.
        keep(JSONArray().put(JSONObject().put("u", site).put("n", name)).also { for (i in 0 until others.length()) it.put(others.get(i)) })
        // The lookup runs on its own thread, separate from the activity's lifecycle, so it goes on
        // after open finishes the activity.
        named(site)
        open(page)
    }

    // Ask the site for its own name from its web manifest. Best effort:
    // the list is correct without it.
    private fun named(site: String) {
        Thread {
            try {
                val connection = URL(site + "manifest.webmanifest").openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // A missing or blank name leaves the stored list unchanged.
                val name = try { JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("name").trim() } finally { connection.disconnect() }
                if (name.isNotEmpty()) {
                    // The list is read again here rather than reusing the copy from use, so it
                    // reflects what is stored at this point.
                    val list = shops()
                    for (i in 0 until list.length()) if (list.getJSONObject(i).optString("u") == site) list.getJSONObject(i).put("n", name)
                    keep(list)
                }
            } catch (e: Exception) {}
        }.start()
    }

    private fun open(url: String) {
        // Any earlier launcher is destroyed before it is replaced.
        launcher?.destroy()
        launcher = TwaLauncher(this).also { it.launch(Uri.parse(url)) }
        // The activity closes once the page is launched, so its screen is not left behind.
        finish()
    }

    private fun scan() {
        // The scan result comes back through onActivityResult.
        IntentIntegrator(this)
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt(getString(R.string.scanHint)).setBeepEnabled(false).setOrientationLocked(false)
            .initiateScan()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // Results that are not from a scan go to the default handling.
        if (result == null) { super.onActivityResult(requestCode, resultCode, data); return }
        // A cancelled scan has no contents and does nothing.
        val address = result.contents ?: return
        val url = web(address)
        if (url != null) use(url) else Toast.makeText(this, R.string.notSite, Toast.LENGTH_LONG).show()
    }

    // Adds https:// when no scheme was typed, and "/" when only the host was.
    private fun typed(text: String): String? {
        val address = text.trim()
        if (address.isEmpty()) return null
        var url = if (address.startsWith("http://") || address.startsWith("https://")) address else "https://$address"
        if (Uri.parse(url).path.isNullOrEmpty()) url += "/"
        return url
    }

    private fun list() {
        val ink = Color.parseColor("#111827")
        val grey = Color.parseColor("#f6f6f8")
        val scale = resources.displayMetrics.density
        // At density 2, dp(20) is 40 pixels.
        fun dp(v: Int) = (v * scale).toInt()
        val pad = dp(20)
        val half = pad / 2

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
        }
        panel.addView(TextView(this).apply {
            text = getString(R.string.app_name); textSize = 26f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink)
        })
        panel.addView(TextView(this).apply {
            text = getString(R.string.how); textSize = 16f; setTextColor(Color.parseColor("#374151"))
            setPadding(0, half, 0, pad)
        })
        panel.addView(Button(this).apply {
            text = getString(R.string.scan); textSize = 17f
            minHeight = dp(56); setOnClickListener { scan() }
        })
        // Typed address, as an alternative to scanning.
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val field = EditText(this@MainActivity).apply {
                hint = getString(R.string.hint)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                imeOptions = EditorInfo.IME_ACTION_GO
                setSingleLine(true)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Blank text gives null, so nothing opens.
            val go = { typed(field.text.toString())?.let { use(it) } }
            // Every editor action opens the address once (a hardware Enter's key-up is skipped) and
            // is reported as handled.
            field.setOnEditorActionListener { _, _, event -> if (event?.action != KeyEvent.ACTION_UP) go(); true }
            addView(field)
            addView(Button(this@MainActivity).apply {
                text = getString(R.string.open)
                setOnClickListener { go() }
            })
        })
        // Sites opened before, most recent first.
        val mine = shops()
        if (mine.length() > 0) {
            panel.addView(TextView(this).apply {
                text = getString(R.string.mine); textSize = 18f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(ink); setPadding(0, pad, 0, half)
            })
            for (i in 0 until mine.length()) {
                val site = mine.getJSONObject(i)
                val url = site.optString("u")
                panel.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(Button(this@MainActivity).apply {
                        // Entries without a name show their address.
                        text = site.optString("n", url); isAllCaps = false; textSize = 17f
                        minHeight = dp(56)
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        // Opens the stored site directory, not the page first scanned.
                        setOnClickListener { use(url) }
                    })
                    // Removes this site from the list and redraws it.
                    addView(Button(this@MainActivity).apply {
                        text = "✕"
                        contentDescription = getString(R.string.remove)
                        setOnClickListener {
                            val all = shops(); val kept = JSONArray()
                            // Reads the stored list again and keeps every entry whose address
                            // differs from this one.
                            for (j in 0 until all.length()) if (all.getJSONObject(j).optString("u") != url) kept.put(all.get(j))
                            keep(kept); list()
                        }
                    })
                })
            }
        }
        // Each call replaces the whole content view, so redrawing after a removal rebuilds the
        // screen from storage.
        setContentView(ScrollView(this).apply { setBackgroundColor(grey); addView(panel) })
    }

    /**
     * Destroys any launcher still held before the activity goes away.
     */
    override fun onDestroy() { launcher?.destroy(); super.onDestroy() }
}
