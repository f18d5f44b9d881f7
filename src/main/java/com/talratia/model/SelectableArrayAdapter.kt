/*
 * An ArrayAdapter whose rows each show a CheckBox that mirrors whether that row's item is in a
 * caller-owned set. A click on either the row or the checkbox toggles membership in that set in
 * place, updates the checkbox and then runs the optional callback. getView wires the listeners and
 * restores the checkbox state before delegating to bindItem, which subclasses must override.
 */
package com.talratia.model

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox

open class SelectableArrayAdapter<E>(
  context: Context,
  resource: Int,
  textViewResourceId: Int,
  private val checkBoxId: Int,
  objects: List<E>,
  private val selection: MutableSet<E>,
  private val onSelectionChanged: Runnable?
) : ArrayAdapter<E>(context, resource, textViewResourceId, objects) {

  protected open fun bindItem(view: View, item: E?) {
    // getView calls this for every row, so a subclass that does not override it fails on the first
    // row drawn.
    throw NullPointerException()
  }

  /**
   * Each listener captures the position at bind time, and getView installs a fresh one whenever a
   * recycled row is rebound.
   */
  private inner class PositionClickListener(private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
      toggleItem(view, position)
    }
  }

  protected fun toggleItem(view: View, position: Int) {
    val checkbox: CheckBox
    // The click may come from the checkbox itself or from the whole row, so the checkbox is found
    // either way.
    if (view !is CheckBox) {
      checkbox = view.findViewById<CheckBox>(checkBoxId)
    } else {
      checkbox = view
    }
    val item = getItem(position)
    // A null item is never added. The callback below runs even when nothing changed.
    if (selection.contains(item)) {
      selection.remove(item)
      checkbox.isChecked = false
    } else if (item != null) {
      selection.add(item)
      checkbox.isChecked = true
      // Only adding an item triggers a full refresh; removing one just unchecks the box.
      notifyDataSetChanged()
    }
    if (onSelectionChanged != null) {
      onSelectionChanged.run()
    }
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val row = super.getView(position, convertView, parent)
    val item = getItem(position)
    val checkbox = row.findViewById<CheckBox>(checkBoxId)
    val listener = PositionClickListener(position)
    checkbox.setOnClickListener(listener)
    // Rows are recycled, so the checked state must be reset from the set every time.
    checkbox.isChecked = selection.contains(item)
    row.setOnClickListener(listener)
    bindItem(row, item)
    return row
  }
}
