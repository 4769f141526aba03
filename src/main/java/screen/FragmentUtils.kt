/*
 * Starts a fragment transaction with reordering allowed, letting the manager optimise its
 * operations.
 */
package screen

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentManager.beginReorderedTransaction(): FragmentTransaction {
    return this.beginTransaction().setReorderingAllowed(true)
}
