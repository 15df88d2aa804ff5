/*
 * Returns the subtitle only when it is a non-blank string, otherwise null.
 */
@file:JvmName("DownloadsModuleKt")

package com.dratavan.app.bridge.modules

import org.json.JSONObject

fun JSONObject.optionalSubtitle(): String? =
  (opt("subtitle") as? String)?.takeIf { it.isNotBlank() }
