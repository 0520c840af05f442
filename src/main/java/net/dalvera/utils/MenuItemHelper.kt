/*
 * Connects a NavigationView drawer menu to callbacks that the caller supplies, and lets the caller
 * push state back into that menu. init runs first. It installs the selection listener, restyles
 * the three header titles, hooks up the boot switch and the cache-size field, and adjusts the
 * cache item's action view. The other public methods find the same menu items by id and update the
 * checked item, a text or the switch. Orientation choices travel as resource strings, so
 * itemSelected and the String overload of changeStateOfOrientationItem must use the same strings.
 */
package net.dalvera.utils

import android.content.Context
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.navigation.NavigationView
import net.dalvera.R

object MenuItemHelper {

    /**
     * itemClick receives a resource string naming the chosen entry, itemBoot receives the switch
     * state, maxCache receives the parsed number from the cache field, and clearCache runs when
     * the clear-all item is picked.
     */
    fun init(
        navView: NavigationView,
        context: Context,
        itemClick: (String) -> Unit,
        itemBoot: (Boolean) -> Unit,
        maxCache: (Int) -> Unit,
        clearCache: () -> Unit
    ) {
        // *** SET NavigationView.OnNavigationItemSelectedListener SO AS TO BE ABLE TO REACT ON CLICK EVENTS FROM MENU
        navView.setNavigationItemSelectedListener(itemSelected(context, itemClick, clearCache))
        val cacheItem = navView.menu.findItem(R.id.cacheItem)
        val bootItem = navView.menu.findItem(R.id.bootItem)
        // The cast requires the boot item's action view to be a SwitchCompat, or it throws
        // ClassCastException.
        val bootSwitch = bootItem.actionView as SwitchCompat
        // SET HEADERS STYLE
        run {
            // The title is copied into a SpannableString so that one TextAppearanceSpan can cover
            // indices 0 to length. The same steps repeat below for the cache and other headers.
            val headerOrientation = navView.menu.findItem(R.id.headerOrientation)
            val title = SpannableString(headerOrientation.title)
            title.setSpan(TextAppearanceSpan(context, R.style.TextDrawerMenu), 0, title.length, 0)
            navView.menu.findItem(R.id.headerOrientation).title = title
        }
        run {
            val headerCache = navView.menu.findItem(R.id.headerCache)
            val title = SpannableString(headerCache.title)
            title.setSpan(TextAppearanceSpan(context, R.style.TextDrawerMenu), 0, title.length, 0)
            navView.menu.findItem(R.id.headerCache).title = title
        }
        run {
            val headerOther = navView.menu.findItem(R.id.headerOther)
            val title = SpannableString(headerOther.title)
            title.setSpan(TextAppearanceSpan(context, R.style.TextDrawerMenu), 0, title.length, 0)
            navView.menu.findItem(R.id.headerOther).title = title
        }
        // *** SET SWITCHES LISTENERS
        bootSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // This also runs when changeBootState changes isChecked in code, so itemBoot hears
                // about that change as well.
                itemBoot(isChecked)
            }
        })
        val ed = cacheItem.actionView.findViewById<EditText>(R.id.edMenuItemCache)
        ed.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // A hardware Enter key or the keyboard's Done action both commit the typed value.
                if((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Empty text is sent as 0. The field takes digits only, so text that is not an
                    // Int is too large for one and is sent as the largest Int.
                    if(view.text.toString().isNotEmpty()) maxCache(view.text.toString().toIntOrNull() ?: Int.MAX_VALUE) else maxCache(0)
                    // For example, "250" sends 250, "" sends 0, and "99999999999" fails
                    // toIntOrNull and sends Int.MAX_VALUE.
                    view.clearFocus()
                }
                // Returning false leaves the action unconsumed, so the default handling for it
                // still runs.
                return false
            }
        })
        // This runs after the listeners are attached, and it also clears the cache item's title.
        fillActionView(cacheItem)
    }

    /**
     * Only the exact degree values 0, 90, 180 and 270 match. A value such as 45f leaves the
     * checked item unchanged.
     */
    fun changeStateOfOrientationItem(navView: NavigationView, orientation: Float){
        when (orientation){
            0f -> navView.setCheckedItem(R.id.landscape)
            90f -> navView.setCheckedItem(R.id.portrait)
            180f -> navView.setCheckedItem(R.id.landscapeReverse)
            270f -> navView.setCheckedItem(R.id.portraitReverse)
            else -> {}
        }
    }
    /**
     * The strings compared here are the ones itemSelected passes to itemClick, so a value received
     * there maps back to the same menu item. An unknown string changes nothing.
     */
    fun changeStateOfOrientationItem(navView: NavigationView, orientation: String){
        val context = navView.context
        when (orientation){
            context.resources.getString(R.string.menu_landscape) -> {
                navView.setCheckedItem(R.id.landscape)
            }
            context.resources.getString(R.string.menu_portrait) -> {
                navView.setCheckedItem(R.id.portrait)
            }
            context.resources.getString(R.string.menu_landscape_reverse) -> {
                navView.setCheckedItem(R.id.landscapeReverse)
            }
            context.resources.getString(R.string.menu_portrait_reverse) -> {
                navView.setCheckedItem(R.id.portraitReverse)
            }
            else -> {}
        }
    }

    /**
     * setText does not raise an editor action, so maxCache is not called here.
     */
    fun setInitMaxCache(navView: NavigationView, value: Int){
        val cacheItem = navView.menu.findItem(R.id.cacheItem)
        val ed = cacheItem.actionView.findViewById<EditText>(R.id.edMenuItemCache)
        ed.setText(value.toString())
    }

    /**
     * The resource string is the format pattern, and value is its single argument, formatted in
     * the default locale.
     */
    fun setAvailableDeviceStorage(navView: NavigationView, value: String){
        val cacheItem = navView.menu.findItem(R.id.cacheItem)
        val tv = cacheItem.actionView.findViewById<TextView>(R.id.txtMenuItemCacheAvailable)
        val context = navView.context
        tv.text = java.lang.String.format(
            context.resources.getString(R.string.menu_cache_available),
            value)
    }
    /**
     * The Float is the only argument passed to the resource pattern, so that pattern decides how
     * many decimals appear.
     */
    fun setUsedStorage(navView: NavigationView, value: Float){
        val cacheItem = navView.menu.findItem(R.id.cacheItem)
        val tv = cacheItem.actionView.findViewById<TextView>(R.id.txtMenuItemCacheUsed)
        val context = navView.context
        tv.text = java.lang.String.format(
            context.resources.getString(R.string.menu_cache_used_storage),
            value)
    }


    /**
     * If the state really changes, the listener set in init fires and forwards it to itemBoot.
     */
    fun changeBootState(navView: NavigationView, state: Boolean){
        val bootItem = navView.menu.findItem(R.id.bootItem)
        val bootSwitch = bootItem.actionView as SwitchCompat
        bootSwitch.isChecked = state
    }



    /**
     * Ids not handled below, such as the headers, produce no callback.
     */
    private fun itemSelected(
        context: Context,
        itemClick: (String) -> Unit,
        clearCache: () -> Unit): NavigationView.OnNavigationItemSelectedListener{
        return object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.landscape -> {
                        itemClick(context.resources.getString(R.string.menu_landscape))
                    }
                    R.id.portrait -> {
                        itemClick(context.resources.getString(R.string.menu_portrait))
                    }
                    R.id.landscapeReverse -> {
                        itemClick(context.resources.getString(R.string.menu_landscape_reverse))
                    }
                    R.id.portraitReverse -> {
                        itemClick(context.resources.getString(R.string.menu_portrait_reverse))
                    }
                    // Tapping the boot row sends a string, while flipping its switch goes through
                    // itemBoot instead.
                    R.id.bootItem -> {
                        itemClick(context.resources.getString(R.string.menu_other_start_at_boot))
                    }
                    R.id.reloadItem -> {
                        itemClick(context.resources.getString(R.string.menu_reload))
                    }
                    R.id.exitItem -> {
                        itemClick(context.resources.getString(R.string.menu_exit))
                    }
                    R.id.clearAllCacheItem -> {
                        // Unlike the other entries, this item calls its own callback and passes no
                        // string.
                        clearCache()
                    }
                }
                // Returning true for every id lets the drawer mark the tapped item as selected.
                return true
            }
        }
    }


    // Drops the item title and lets the action view's container wrap its content while attached
    private fun fillActionView(menuItem: MenuItem) {
        // With the title cleared, the row shows only the action view's content.
        menuItem.title = null
        val actionView: View = menuItem.actionView
        actionView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                /** Container height before attaching; non-null while it is overridden.  */
                private var originalHeight: Int? = null
                override fun onViewAttachedToWindow(v: View) {
                    // The listener is only registered on actionView, so this check just guards
                    // against other views.
                    if (v === actionView) {
                        // The view two levels up holds the action view in the menu row, and its
                        // height is what limits how much of the row shows.
                        val trueParent: View? = v.parent?.parent as? View
                        if (trueParent != null) {
                            val layoutParams =
                                trueParent.layoutParams
                            // The previous height is saved so that detaching can restore it. For
                            // example, a fixed height is stored here and replaced by WRAP_CONTENT.
                            originalHeight = layoutParams.height
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            trueParent.layoutParams = layoutParams
                        }
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // The height is restored only if attaching overrode it. Clearing the saved
                    // value makes a repeated detach do nothing until the next attach.
                    if (originalHeight != null) {
                        val trueParent: View? = v.parent?.parent as? View
                        if (trueParent != null) {
                            val layoutParams =
                                trueParent.layoutParams
                            layoutParams.height = originalHeight!!
                            originalHeight = null
                            // Assigning layoutParams again makes the view lay itself out with the
                            // restored height.
                            trueParent.layoutParams = layoutParams
                        }
                    }
                }
            })
    }

}
