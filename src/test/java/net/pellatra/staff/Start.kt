/*
 * Starts MainActivity under Robolectric as Android would, with the link given as -Dlink (none:
 * the launcher), and prints the screen's texts, or the page that was opened and the stored sites.
 * Not a test: run it as the README says.
 */
package net.pellatra.staff

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test fun start() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val opened = shadowOf(activity).nextStartedActivity
        if (opened != null) {
            println("opened: ${opened.action} ${opened.data}")
            println("stored: " + activity.getSharedPreferences("shops", 0).getString("list", "[]"))
        } else texts(activity.findViewById<View>(android.R.id.content)).forEach { println(it) }
    }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
