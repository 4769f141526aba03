// Stand-in for androidx.fragment.app.FragmentManager: records the transactions it begins.
package androidx.fragment.app

open class FragmentManager {
    val transactions = mutableListOf<FragmentTransaction>()

    fun beginTransaction(): FragmentTransaction = FragmentTransaction().also { transactions.add(it) }
}
