/*
 * Runs on the UI thread and sets the checkbox to the opposite of the state the drawing task tried
 * to send, restoring its previous value.
 */
package de.calrenix.poibase.gui;

import android.widget.CheckBox;

public class RevertCheckboxTask implements Runnable 
{
	public final SetCommunityDrawingTask task;

	public RevertCheckboxTask(SetCommunityDrawingTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		((CheckBox)task.view).setChecked(!task.checked);
	}
}
