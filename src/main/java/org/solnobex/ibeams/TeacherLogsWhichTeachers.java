/*
 * Lets an administrator choose which teachers appear on the logging screen and clear a teacher's
 * stored PIN. The teacher list comes from the cached "ibeamsData" JSON, and each row's checkbox
 * starts ticked if the saved filter includes that teacher, or if no filter has been saved yet.
 * Ticks change the shared TeachersSelector objects held by the adapter. The save button writes the
 * ticked ids as a JSON array under "whichTeachers", which the logging screen reads the next time
 * it builds its buttons.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherLogsWhichTeachers extends Activity {

    ListView lstTeachers;
    SharedPreferences sharedPrefs;
    /**
     * Set in loadTeachers; the save button and the context menu both read its teacherList, so they
     * depend on loadTeachers having run.
     */
    MyCustomAdapter dataAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs_which_teachers);

        /**
         * Display the list of teachers for selection
         */
        lstTeachers = findViewById(R.id.lstTeachers);
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(lstTeachers);

        sharedPrefs = getSharedPreferences("IBEAMS", MODE_PRIVATE);

        String jsonString = sharedPrefs.getString("ibeamsData", "");
        if ("".equals(jsonString)) {
            Toast.makeText(this, "Information not synchronised. Please synchronise data first from the server.", Toast.LENGTH_LONG).show();
            // Without synchronised data there is nothing to list, so the screen closes after the
            // message.
            finish();
        } else {
            loadTeachers(jsonString);
        }

        checkButtonClick();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lstTeachers) {
            // create the menu
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_teacher_classes, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, used to index the adapter's list in the same
        // order as the rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.removePin:
                ArrayList<TeachersSelector> teacherList = dataAdapter.teacherList;
                TeachersSelector teacher = teacherList.get(info.position);
                SharedPreferences sharedPrefs = getSharedPreferences("IBEAMS", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // PINs are stored under "pin" plus the teacher id; removing the key is all it
                // takes to clear one.
                editor.remove("pin" + teacher.getTeacherID()); // delete the teacher's stored PIN
                editor.commit(); // commit changes
                Toast.makeText(this, "Pin removed for Teacher ID " + teacher.getTeacherID() + ". The teacher will be asked to set a new one when they open their register", Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Load custom listview
     *
     * @param jsonString
     */
    private void loadTeachers(String jsonString) {
        ArrayList<TeachersSelector> teacherList = new ArrayList<>();
        JSONObject jsonTeachers;
        try {
            // Parses the data the same way as the logging screen, so both screens agree on which
            // ids are selected.
            jsonTeachers = new JSONObject(jsonString).getJSONObject("teachers_only");
            String whichTeachers = sharedPrefs.getString("whichTeachers", "");
            Boolean sel = true;
            Boolean ignoreFilter = false;
            JSONArray appTeachers = null;
            if ("".equals(whichTeachers)) {// no filter saved yet, show all the teachers
                ignoreFilter = true;
            }
            if (!ignoreFilter) {
                appTeachers = new JSONArray(whichTeachers);
            }

            for (Iterator<String> it = jsonTeachers.keys(); it.hasNext(); ) {
                String key = it.next();
                sel = true;
                JSONObject teacherInfo = jsonTeachers.getJSONObject(key);

                int teacherID = teacherInfo.getInt("id");
                String teacherName = teacherInfo.getString("name");
                if (!ignoreFilter) {
                    sel = false;
                    for (int c = 0; c < appTeachers.length(); c++) {
                        if (appTeachers.getString(c).equals(teacherID + "")) {
                            sel = true;
                        }
                    }
                }
                // Every teacher is listed, ticked or not, so the filter can be widened as well as
                // narrowed.
                TeachersSelector teacherData = new TeachersSelector(teacherID + "", teacherName, sel);
                teacherList.add(teacherData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON", e.getMessage());
        }

        // create the adapter from the teacher list
        dataAdapter = new MyCustomAdapter(this,
                R.layout.activity_logs_which_teachers, teacherList);
        lstTeachers.setAdapter(dataAdapter);
        lstTeachers.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                    }
                });

    }

    private class MyCustomAdapter extends ArrayAdapter<TeachersSelector> {

        /**
         * The adapter keeps its own list, but it holds the same TeachersSelector objects, so
         * checkbox changes are visible to the save button.
         */
        private ArrayList<TeachersSelector> teacherList = new ArrayList();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<TeachersSelector> teacherList) {
            super(context, textViewResourceId, teacherList);
            this.teacherList.addAll(teacherList);
        }

        private class ViewHolder {
            TextView teacherName;
            CheckBox chkTeacher;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Rows are recycled: a new view is inflated and given a ViewHolder only when none is
            // passed in; otherwise the stored holder is reused.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.logs_teacher_select, null);

                holder = new ViewHolder();
                holder.teacherName = convertView.findViewById(R.id.tvTeacherName);
                holder.chkTeacher = convertView.findViewById(R.id.chkTeacher);
                convertView.setTag(holder);

                // The listener is attached once per inflated row and reads the teacher from the
                // checkbox tag, so it updates the right teacher after the row is recycled.
                holder.chkTeacher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        TeachersSelector teacher = (TeachersSelector) cb.getTag();
                        teacher.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TeachersSelector selectedTeacher = teacherList.get(position);
            holder.teacherName.setText(" (" + selectedTeacher.getTeacherName() + ")");
            holder.chkTeacher.setText(selectedTeacher.getTeacherName());
            holder.chkTeacher.setChecked(selectedTeacher.isSelected());
            // The tag is updated on every bind, so it always points at the teacher currently shown
            // in this row.
            holder.chkTeacher.setTag(selectedTeacher);

            return convertView;
        }
    }

    /**
     * Registers the save handler, which turns the ticked teachers into the filter string the
     * logging screen reads.
     */
    private void checkButtonClick() {

        Button btnSave = findViewById(R.id.btnSaveTeachers);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonTeachers = new JSONArray();

                ArrayList<TeachersSelector> teacherList = dataAdapter.teacherList;
                for (int i = 0; i < teacherList.size(); i++) {
                    TeachersSelector teacher = teacherList.get(i);
                    // Ids are saved in list order; for example, ticking the 2nd and 5th teachers
                    // saves a two-element array with their ids.
                    if (teacher.isSelected()) {
                        jsonTeachers.put(teacher.getTeacherID());
                    }

                }
                // save selected teachers
                SharedPreferences.Editor editor = sharedPrefs.edit(); // add or update vars to the preferences
                // Ticking nobody saves "[]", which the logging screen treats as a filter that
                // matches no teacher.
                editor.putString("whichTeachers", jsonTeachers.toString());
                editor.commit(); // commit changes

                finish();
            }
        });
    }
}
