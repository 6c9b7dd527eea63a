/*
 * Gson TypeToken subclass that keeps the element type of List<ShareFragment.AppItem> available at
 * runtime.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.google.gson.reflect.TypeToken

internal class AppItemListType : TypeToken<List<ShareFragment.AppItem>>()
