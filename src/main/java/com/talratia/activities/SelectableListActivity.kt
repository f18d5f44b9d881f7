/*
 * Base for check-in screens that show a list of items and let the user select some of them.
 * Subclasses supply the layout ids, the items, the saved selection and how to save it. onCreate
 * loads the items, drops saved selections that are no longer among them, and binds a
 * SelectableArrayAdapter that is given the same selectedItems set. A global layout listener sizes
 * the list to fit its rows, capped by the space the filler view had, and gives the rest to the
 * filler. The selection is saved again on pause, and check-in is ready only while something is
 * selected.
 */
package com.talratia.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.talratia.model.SelectableArrayAdapter
import com.talratia.valleymedlabs.R

@Suppress("UNUSED")
abstract class SelectableListActivity<E> : CheckInStepActivity() {
  private lateinit var resourceIds: ResourceIds
  private var adapter: ArrayAdapter<E>? = null
  private var lastFillerHeight: Int = 0

  protected var items: List<E> = listOf()
    private set

  protected var selectedItems: MutableSet<E> = hashSetOf()
    private set

  protected interface ResourceIds {
    @get:LayoutRes
    val layoutResId: Int
    @get:LayoutRes
    val cellLayoutResId: Int
    @get:IdRes
    val listResId: Int
    @get:IdRes
    val headerTextResId: Int
    @get:IdRes
    val checkboxResId: Int
  }

  protected fun observeListLayout(listview: ListView) {
    listview.getViewTreeObserver().addOnGlobalLayoutListener { resizeListAndFiller(listview) }
  }

  protected fun setHeaderRightWeight(fill: Boolean) {
    val view: View = findViewById(R.id.list_header_right)
    val params = view.layoutParams as LinearLayout.LayoutParams
    // With fill, the view gets weight 0 and no share of the spare room; otherwise weight 1 gives
    // it that share.
    params.weight = if (fill) 0f else 1f
    view.layoutParams = params
  }

  protected open fun onItemBound(view: View?, item: E?) {
    // do nothing
  }

  /** Redraws the list after its items changed in place, and the wait shown above it. */
  protected open fun refreshItems() {
    adapter?.notifyDataSetChanged()
    refreshWaitDisplay()
  }

  /** Selects item, and saves that, when nothing is selected yet. */
  protected fun setInitialSelection(item: E?) {
    if (selectedItems.isEmpty() && item != null) {
      selectedItems.add(item)
      saveSelection(selectedItems)
      refreshSelection()
    }
  }

  override fun isReadyToCheckIn(showError: Boolean): Boolean = selectedItems.isNotEmpty()

  protected abstract fun createResourceIds(): ResourceIds

  protected abstract fun initViews()

  protected abstract fun loadItems(): List<E>

  protected abstract fun loadSelectedItems(): MutableSet<E>

  protected abstract fun saveSelection(selection: Set<E>)

  protected fun refreshSelection() {
    // Drops selections that are no longer among the items, so a stale entry can't keep
    // isReadyToCheckIn true.
    selectedItems.retainAll(items.toSet())
    adapter?.notifyDataSetChanged()
    updateCheckInButton()
  }

  protected fun resizeListAndFiller(listview: ListView) {
    val fillerView: View = findViewById(R.id.checkin_filler)
    val cellHeight = getResources().getDimension(R.dimen.cell_height).toInt()
    val cellPadding = getResources().getDimension(R.dimen.cell_padding).toInt()
    // Example: 5 items with a 40 px cell and 8 px padding need 240 px; if the filler had 200 px,
    // the list gets 200 and the filler 0.
    var listHeight = items.size.times(cellHeight + cellPadding)

    // After a resize the filler may be 0 px high, so the larger of its current and last height
    // keeps the original free space as the cap.
    var fillerHeight = Math.max(fillerView.height, lastFillerHeight)
    listHeight = Math.min(listHeight, fillerHeight)
    // Setting heights causes another layout pass, which fires this listener again; resizing only
    // when the height differs stops that repeating.
    if (listHeight != listview.height) {
      setViewHeight(listview, listHeight, true)
      setViewHeight(fillerView, fillerHeight - listHeight, false)
    }

    lastFillerHeight = fillerHeight
  }

  protected fun setViewHeight(view: View, height: Int, reuseParams: Boolean) {
    var params: ViewGroup.LayoutParams = view.layoutParams
    if (!reuseParams) {
      // The filler gets a new LinearLayout.LayoutParams copied from its own, while the list's
      // params are changed in place.
      params = LinearLayout.LayoutParams(params)
    }
    params.height = height
    view.layoutParams = params
  }

  @Suppress("DEPRECATION")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val resourceIds = createResourceIds()
    this.resourceIds = resourceIds
    setContentView(resourceIds.layoutResId)
    initViews()

    items = loadItems()
    selectedItems = loadSelectedItems()
    // retainAll returns true only when something was removed, so the selection is saved only when
    // it changed.
    if (selectedItems.retainAll(items.toSet())) {
      saveSelection(selectedItems)
    }

    val listView: ListView = findViewById(resourceIds.listResId)
    observeListLayout(listView)

    val listAdapter = object : SelectableArrayAdapter<E>(
      this,
      resourceIds.cellLayoutResId,
      resourceIds.headerTextResId,
      resourceIds.checkboxResId,
      items,
      selectedItems,
      Runnable {
        updateCheckInButton()
      }
    ) {

      override fun bindItem(view: View, item: E?) {
        val checkbox: CheckBox? = view?.findViewById<View>(resourceIds.checkboxResId) as? CheckBox
        val background = checkbox?.background
        if (background != null) {
          val brandingConfig = brandingStore.resolver
          // Falls back to blue when no branding accent color is resolved.
          val color = brandingConfig?.accentColor ?: Color.BLUE
          background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }

        onItemBound(view, item)
      }
    }
    listView.adapter = listAdapter
    adapter = listAdapter

    checkInButton.visibility = View.VISIBLE
    updateCheckInButton()
  }

  override fun onPause() {
    saveSelection(selectedItems)
    super.onPause()
  }
}
