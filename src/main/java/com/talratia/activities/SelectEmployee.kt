/*
 * Second check-in step: lists the providers from brandingId with a "next" entry in front, shows
 * each one's next appointment or a bucketed wait time, and stores the single choice in
 * app.employee. The base SelectableListActivity drives the list through the load, bind and
 * resource hooks overridden here. While resumed, one ChangeListener follows employee, hours and
 * wait-time changes and redraws the list. proceedCheckIn saves the selection and moves on to
 * SelectService.
 */
package com.talratia.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.library.android.common.data.ChangeListener
import com.library.android.common.data.LimitedSet
import com.talratia.model.Customer
import com.talratia.model.DataUtils
import com.talratia.valleymedlabs.R
import java.util.AbstractList

class SelectEmployee : SelectableListActivity<Customer>() {

	/**
	 * Kept as a field so that onPause removes the very instance onResume added.
	 */
	private val refreshCallback = ChangeListener { this.refreshWaitDisplay() }

	override fun createResourceIds(): SelectableListActivity.ResourceIds = EmployeeLayout()

	override fun initViews() {
		// A custom label replaces the header and switches the right column weighting. Otherwise
		// the right header reads Next Appt or Wait Time, matching what onItemBound displays.
		val label = brandingStore.employeeSelectLabel
		if (label != null) {
			setViewText(R.id.list_header_left, label)
			setHeaderRightWeight(true)
		} else {
			setViewText(R.id.list_header_left, getString(R.string.Provider))
			val hasAppTimes = brandingId?.isAppointmentBased == true
			setViewText(R.id.list_header_right, getString(if (hasAppTimes) R.string.Next_Appt else R.string.Wait_Time))
			setHeaderRightWeight(false)
		}
	}

	override fun getStepTitle(): String {
		return brandingStore.employeeSelectLabel ?: ""
	}

	override fun getCurrentStep(): Int {
		return 2
	}

	override fun loadItems(): List<Customer> {
		// If brandingId is missing, the list holds only the leading entry from
		// Customer.getNextCustomer().
		return ProviderList(brandingId?.employees?: ArrayList())
	}

	override fun loadSelectedItems(): MutableSet<Customer> {
		// Built with capacity one and seeded with the employee already chosen, so that employee
		// shows as checked on return.
		val result = LimitedSet<Customer>(1)
		val selectedEmployee = app.employee
		if (selectedEmployee != null) {
			result.add(selectedEmployee)
		}
		return result
	}

	override fun getLogTag(): String {
		return "SelectEmployee"
	}

	override fun onItemBound(convertView: View?, item: Customer?) {
		val waitTimeView = convertView?.findViewById<View>(R.id.empwait) as TextView
		val employeesStore = brandingId
		val timeText = if (employeesStore != null && employeesStore.isAppointmentBased && item != null) {
			//display the employee's next available appointment
			val dateTime = if (item.id > 0) item.nextAppointment else employeesStore.date
			DataUtils.formatTime(dateTime)
		} else {
			//display the employee's current wait time
			if (item == null) {
				return
			}
			// Without a store the time is -1, which formatWaitTime renders as N/A.
			val waitTime = employeesStore?.getWaitTime(item.id) ?: -1
			formatWaitTime(waitTime)
		}
		waitTimeView.text = timeText
	}

	override fun onResume() {
		super.onResume()
		brandingId?.addEmployeeListener(refreshCallback)
		brandingId?.addHoursListener(refreshCallback)
		brandingId?.addWaitTimeListener(refreshCallback)
		// Fires once right away so the list reflects data that changed while the screen was
		// paused.
		refreshCallback.onChanged()
	}

	override fun onPause() {
		brandingId?.removeEmployeeListener(refreshCallback)
		brandingId?.removeHoursListener(refreshCallback)
		brandingId?.removeWaitTimeListener(refreshCallback)
		super.onPause()
	}

	override fun refreshWaitDisplay() {
		super.refreshWaitDisplay()
		// Re-applies the selection after the base class redraws.
		refreshSelection()
	}

	override fun proceedCheckIn() {
		if (!selectedItems.isEmpty()) {
			saveSelection(selectedItems)
			val intent = Intent(this, SelectService::class.java)
			// Uses request code 1; refreshUi runs immediately, not after the result comes back.
			startActivityForResult(intent, 1)
			refreshUi()
		}
	}

	override fun saveSelection(selection: Set<Customer>) {
		if (selection.isEmpty()) {
			app.employee = null
		}
		else{
			// Only the first element the iterator yields is stored.
			val employee = selection.iterator().next()
			app.employee = employee
		}

	}

	// Groups the wait time in minutes into 5-minute slots
	private fun formatWaitTime(time: Int): String {
		return if (time < 0) {
			"N/A"
		} else {
			// Integer division: 27 minutes gives slot 5 and "20-30 ", 4 gives slot 0 and "< 5 ",
			// and 60 gives slot 12 and "60+ ". Each prefix ends in a space before the localized
			// mins string.
			val slot = time / 5
			val prefix = when (slot) {
				0 ->    "< 5 "
				1 ->    "5-10 "
				2 ->    "10-15 "
				3 ->    "15-20 "
				4, 5 -> "20-30 "
				6, 7, 8 -> "30-45 "
				9, 10, 11 -> "45-60 "
				else ->   "60+ "
			}
			prefix + getString(R.string.mins)
		}
	}

	// Provider list with the "next provider" entry in front
	class ProviderList(private val list: List<Customer>) : AbstractList<Customer>() {

		/**
		 * Fixed at construction, so later changes to the wrapped list's length are not reflected.
		 */
		private val itemCount = list.size + 1

		override val size: Int get() = itemCount

		override fun contains(element: Customer): Boolean {
			return super.contains(element)
		}

		override operator fun get(index: Int): Customer {
			// Index 0 is always Customer.getNextCustomer() and index i maps to list[i - 1], so
			// list element 0 appears at position 1.
			return if (index == 0) Customer.getNextCustomer() else list[index - 1]
		}

		override fun indexOf(element: Customer): Int {
			return super.indexOf(element)
		}

		override fun lastIndexOf(element: Customer): Int {
			return super.lastIndexOf(element)
		}

		override fun remove(element: Customer): Boolean {
			return super.remove(element)
		}
	}

	/**
	 * Supplies the layout and view ids that the base class inflates and looks up.
	 */
	private class EmployeeLayout : SelectableListActivity.ResourceIds {
		override val layoutResId: Int
			get() = R.layout.selectemployee
		override val cellLayoutResId: Int
			get() = R.layout.employeecell
		override val checkboxResId: Int
			get() = R.id.check

		override val listResId: Int
			get() = R.id.selectemployeelistview

		override val headerTextResId: Int
			get() = R.id.empname

	}
}
