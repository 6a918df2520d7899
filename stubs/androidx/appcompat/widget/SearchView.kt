/*
 * Stand-in for AndroidX's SearchView and its SearchAutoComplete (AndroidX is served by no registry
 * here). SearchAutoComplete is the platform's AutoCompleteTextView, whose refreshAutoCompleteResults
 * filters the typed text and shows the drop-down once enough of it is typed.
 */
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

open class SearchView(context: Context) : LinearLayout(context) {
    open class SearchAutoComplete @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AutoCompleteTextView(context, attrs)
}
