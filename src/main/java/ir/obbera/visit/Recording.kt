/*
 * Pairs a content Uri with its display name.
 */
package ir.obbera.visit

import android.net.Uri

data class Recording(val uri: Uri, val name: String)
