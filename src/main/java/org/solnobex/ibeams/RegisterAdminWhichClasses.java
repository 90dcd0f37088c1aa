/*
 * Lets an administrator choose which classes this device shows, and remove a teacher's stored PIN.
 * loadClasses turns the teachers array from the synced data into ClassesSelector entries, one per
 * teacher row. Each entry is pre-ticked if its class id is in the saved whichClasses filter, or
 * when no filter is saved at all. The adapter shows each entry as a checkbox whose clicks flip
 * that entry's selected flag. The save button writes the ids of all ticked entries back to
 * whichClasses as a JSON array before closing, and the long-press menu acts on the same adapter
 * list by position.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAdminWhichClasses extends Activity {

    /**
     * Set by loadClasses; the save button and the context menu read their entries from its list.
     */
    MyCustomAdapter dataAdapter = null;
    ListView lstClasses;
    SharedPreferences sharedPrefs;
    Boolean pinRequired;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_which_classes);


        lstClasses = findViewById(R.id.lstSMS);
        registerForContextMenu(lstClasses);

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
        pinRequired = sharedSettings.getBoolean("teacher_pin", true);

        sharedPrefs = getSharedPreferences("IBEAMS", Activity.MODE_PRIVATE);
        String jsonString = sharedPrefs.getString("ibeamsData", "");

        if ("".equals(jsonString)) {
            // The ibeams data isn't loaded yet, so finish here
            Toast.makeText(this, "Information not synchronised. Please synchronise data first from the server.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            loadClasses(jsonString);
        }

        checkButtonClick();


    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Shows the contextual menu if the class list has been long pressed
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId()==R.id.lstSMS) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_teacher_classes, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, which indexes the adapter's list in display
        // order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.removePin:
                ArrayList<ClassesSelector> classList = dataAdapter.classList;
                ClassesSelector classData = classList.get(info.position);

                SharedPreferences sharedPrefs = getSharedPreferences("IBEAMS", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // For teacher 12 this removes the key pin12; other teachers' PINs stay stored.
                editor.remove("pin" + classData.getTeacherID());
                editor.commit();

                Toast.makeText(this, "Pin removed for Teacher ID " + classData.getTeacherID() + ". The teacher will be asked to set a new one when they open their register", Toast.LENGTH_LONG).show();

                return true;
            case R.id.writeCardCode:
                Toast.makeText(this, "This is for future possible implementation", Toast.LENGTH_SHORT).show();

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void loadClasses(String jsonString) {
        JSONArray jsonTeachers;


        ArrayList<ClassesSelector> classList = new ArrayList<>();

        try {
            jsonTeachers = new JSONObject(jsonString).getJSONArray("teachers");
            // whichClasses holds a JSON array of class id strings saved by the button below; an
            // empty string means no filter has been saved, so every class starts ticked.
            String whichClasses = sharedPrefs.getString("whichClasses", "");
            Boolean ignoreFilter = false;
            Boolean addThisClass = true;
            JSONArray appClasses = null;
            if ("".equals(whichClasses)) {
                ignoreFilter = true;
            }

            if (!ignoreFilter) {
                appClasses = new JSONArray(whichClasses);
            }

            for (int i=0;i<jsonTeachers.length();i++) {
                // Reset for each teacher row so one row's result does not carry into the next.
                addThisClass = true;
                JSONObject teacherInfo = jsonTeachers.getJSONObject(i);
                int teacherID = teacherInfo.getInt("id");
                Integer teacherClassID = teacherInfo.getInt("class_id");
                String teacherName = teacherInfo.getString("name");
                String teacherClassName = teacherInfo.getString("class_name");

                if (!ignoreFilter) {
                    addThisClass = false;
                    for (int c=0;c<appClasses.length();c++) {
                        // Ids are compared as strings, so class_id 5 matches the stored "5"; a
                        // filter of ["3","5"] ticks only rows whose class id is 3 or 5.
                        if (appClasses.getString(c).equals("" + teacherClassID)) {
                            addThisClass = true;
                        }
                    }
                }

                // One entry per teacher row, so a class listed under two teachers appears twice,
                // each with its own tick.
                ClassesSelector classData = new ClassesSelector("" + teacherClassID, teacherClassName, "" + teacherID, teacherName, addThisClass);
                classList.add(classData);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The layout id passed here is not used for rows; getView inflates class_admin_select
        // itself.
        dataAdapter = new MyCustomAdapter(RegisterAdminWhichClasses.this,
                R.layout.activity_admin_which_classes, classList);
        lstClasses.setAdapter(dataAdapter);

        lstClasses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    private void checkButtonClick() {

        Button btnSave = findViewById(R.id.btnSendSMS);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                JSONArray jsonClasses = new JSONArray();

                // The adapter's list holds the same ClassesSelector objects whose flags the row
                // checkboxes update, so it reflects the current ticks.
                ArrayList<ClassesSelector> classList = dataAdapter.classList;
                for(int i=0;i<classList.size();i++){
                    ClassesSelector classData = classList.get(i);
                    if(classData.isSelected()){
                        // Ticked duplicates are each added. An empty selection saves [], which is
                        // not the empty string, so both this screen and the class select screen
                        // then treat it as a filter that matches no class.
                        jsonClasses.put(classData.getClassID());
                    }
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("whichClasses", jsonClasses.toString());
                editor.commit();

                finish();

            }
        });

    }

    /**
     * Binds ClassesSelector entries to checkbox rows and keeps its own list for the activity to
     * read selections from.
     */
    private class MyCustomAdapter extends ArrayAdapter<ClassesSelector> {

        private ArrayList<ClassesSelector> classList;

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<ClassesSelector> classList) {
            super(context, textViewResourceId, classList);
            // addAll copies the references, so the entries are shared with the list passed to the
            // super constructor while this ArrayList is separate.
            this.classList = new ArrayList<ClassesSelector>();
            this.classList.addAll(classList);
        }

        private class ViewHolder {
            TextView teacherName;
            CheckBox chkClass;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Row views are recycled: only a new view inflates the layout and gets a click
            // listener, and both cases rebind the data below.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.class_admin_select, null);

                holder = new ViewHolder();
                holder.teacherName = convertView.findViewById(R.id.txtRecipient);
                holder.chkClass = convertView.findViewById(R.id.chkClass);
                convertView.setTag(holder);

                // The listener reads the entry from the checkbox tag at click time, so a recycled
                // row updates whichever entry it was last bound to.
                holder.chkClass.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        ClassesSelector classData = (ClassesSelector) cb.getTag();
                        classData.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            ClassesSelector selectedClass = classList.get(position);
            holder.teacherName.setText(" (" +  selectedClass.getTeacherName() + ")");
            holder.chkClass.setText(selectedClass.getClassName());
            // setChecked from code does not fire the OnClickListener, so rebinding leaves the
            // entry's flag unchanged.
            holder.chkClass.setChecked(selectedClass.isSelected());
            holder.chkClass.setTag(selectedClass);

            return convertView;

        }

    }

}
