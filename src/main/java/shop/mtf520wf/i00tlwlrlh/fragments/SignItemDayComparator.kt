/*
 * Orders SignItem entries by ascending day via compareValues; null days, if the type allows them,
 * come first.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

internal class SignItemDayComparator : Comparator<ShareFragment.SignItem> {
    override fun compare(a: ShareFragment.SignItem, b: ShareFragment.SignItem): Int =
        compareValues(a.day, b.day)
}
