/*
 * Runs on the activity's thread to show an appliance-add result message, then dismisses the
 * progress indicator.
 */
package jp.co.welrirel.hms.smartlink.activity;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;

class ApplianceAddTask implements Runnable
{
	final ApplianceAddActivity activity;
	final String target;
	final int state;
	final String message;
	final ApplianceInfo appliance;
	ApplianceAddTask(ApplianceAddActivity activity, String target, int state, String message, ApplianceInfo appliance) {
		this.activity = activity;
		this.target = target;
		this.state = state;
		this.message = message;
		this.appliance = appliance;
	}
	@Override
	public void run() 
	{
		// The target, state and message are turned into a Result; its state is handed on through
		// the callback once the user closes the message.
		final ApplianceAddActivity.Result result = activity.buildCommandResult(target, state, message);
		activity.showMessage(result.message, new ApplianceAddTaskCallback(this, result));
		activity.dismissProgress();
	}
}
