/*
 * When the user closes the message, passes the result state and appliance back to the adding
 * activity.
 */
package jp.co.welrirel.hms.smartlink.activity;

class ApplianceAddTaskCallback implements BaseDialogActivity.MessageListener
{
	final ApplianceAddTask task;
	final ApplianceAddActivity.Result result;
	ApplianceAddTaskCallback(ApplianceAddTask task, ApplianceAddActivity.Result result) {
		this.task = task;
		this.result = result;
	}
	@Override
	public void onResult(int button) 
	{
		task.activity.onRegistrationResult(this.result.state, task.appliance);			
	}
}
