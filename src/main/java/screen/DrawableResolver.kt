/*
 * Looks up a drawable by resource name, first in the app's own package and then in the platform's
 * android package. It returns null, and logs a warning when the name is non-null, if neither
 * package has the drawable.
 */
package screen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat

@SuppressLint("DiscouragedApi")
fun resolveDrawable(context: Context, resourceName: String?): Drawable? {
    if (resourceName == null) {
        return null
    }
    val id: Int = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    if (id > 0) {
        return ContextCompat.getDrawable(context, id)
    }
    // getIdentifier returns 0 for an unknown name, so this fallback lets framework drawable names
    // resolve.
    val resolveAndroidId: Int = context.resources
        .getIdentifier(resourceName, "drawable", "android")
    if (resolveAndroidId > 0) {
        return ContextCompat.getDrawable(context, resolveAndroidId)
    }
    Log.w(
        "TabScreen",
        "TabScreen could not resolve drawable resource with the name $resourceName"
    )
    return null
}
