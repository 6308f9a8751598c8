// Stand-in for the Toasty library: a plain android.widget.Toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    fun normal(context: Context, message: CharSequence): Toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
}
