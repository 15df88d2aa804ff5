/*
 * Returns the caller's marker unchanged as the distribution part of the user-agent token.
 */
package com.dratavan.app.distribution

import android.content.Context

/** Distribution-specific part of the user-agent token. */
object Distribution {
    fun userAgentSuffix(context: Context, marker: String) = marker
}
