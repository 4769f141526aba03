// Stand-in for androidx.fragment.app.FragmentTransaction: keeps whether reordering is allowed.
package androidx.fragment.app

open class FragmentTransaction {
    var reorderingAllowed = false

    fun setReorderingAllowed(reorderingAllowed: Boolean): FragmentTransaction {
        this.reorderingAllowed = reorderingAllowed
        return this
    }
}
