/*
 * Holds one class row for the admin class list: the class and teacher IDs and names, set once by
 * the constructor, and a selected flag that setSelected changes in place.
 */
package org.solnobex.ibeams;

/**
 * One teacher's class in the admin class list, with whether this device shows it.
 */
public class ClassesSelector {
	String classID = null;
	String className = null;
	String teacherID = null;
	String teacherName = null;
	/**
	 * This is the only field with a setter, so the list can tick or untick a row without building
	 * a new object.
	 */
	boolean selected = false;

	public ClassesSelector(String classID, String className, String teacherID,
			String teacherName, boolean selected) {
		this.classID = classID;
		this.className = className;
		this.teacherID = teacherID;
		this.teacherName = teacherName;
		this.selected = selected;
	}

	public String getClassID() {
		return this.classID;
	}

	public String getClassName() {
		return this.className;
	}

	public String getTeacherID() {
		return this.teacherID;
	}

	public String getTeacherName() {
		return this.teacherName;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
