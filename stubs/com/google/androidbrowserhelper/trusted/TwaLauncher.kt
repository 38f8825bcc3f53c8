/*
 * Stand-in for Android Browser Helper's TwaLauncher, which no registry here serves. It has only
 * the members MainActivity calls, and hands the page to the browser with a VIEW intent instead of
 * a trusted web activity.
 */
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.content.Intent
import android.net.Uri

class TwaLauncher(private val context: Context) {

    fun launch(url: Uri) = context.startActivity(Intent(Intent.ACTION_VIEW, url))

    // The real launcher lets go of its browser connection here; this one holds none.
    fun destroy() {}
}
