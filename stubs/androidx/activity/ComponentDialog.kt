/* Stand-in for AndroidX's ComponentDialog (AndroidX is served by no registry here): a Dialog. */
package androidx.activity

import android.app.Dialog
import android.content.Context

open class ComponentDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) :
    Dialog(context, themeResId)
