package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Names the task a request runs: project, task and branch. Its JSON holds projectName, taskName
 * and branchName.
 */
public class TaskIdentifier {

	private String projectName;
	private String taskName;
	private String branchName;

	public TaskIdentifier() {
	}

	public TaskIdentifier(String taskName) {
		this.taskName = taskName;
	}

	public static TaskIdentifier from(ObjectNode json) {
		TaskIdentifier taskIdentifier = new TaskIdentifier(json.path("taskName").textValue());
		taskIdentifier.projectName = json.path("projectName").textValue();
		taskIdentifier.branchName = json.path("branchName").textValue();
		return taskIdentifier;
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.put("projectName", projectName);
		json.put("taskName", taskName);
		json.put("branchName", branchName);
		return json;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * project.task, followed by the branch in brackets when one is set.
	 */
	@Override
	public String toString() {
		return projectName + "." + taskName + (branchName == null ? "" : " [" + branchName + "]");
	}
}
