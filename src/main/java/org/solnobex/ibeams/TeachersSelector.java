package org.solnobex.ibeams;

/**
 * One teacher in the admin teacher list, with whether the teacher logger shows them.
 */
public class TeachersSelector {
	String teacherID = null;
	String teacherName = null;
	boolean selected = false;

	public TeachersSelector(String teacherID, String teacherName, boolean selected) {
		this.teacherID = teacherID;
		this.teacherName = teacherName;
		this.selected = selected;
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
