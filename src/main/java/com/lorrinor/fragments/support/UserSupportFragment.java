/*
 * Shows a support request form and sends it as a DeviceReport through a MultiRequestTask. The
 * email field is visible only when ConfigClient has no user info, and send checks that field only
 * when it is visible, so the visibility set in onCreateView decides whether an email is required.
 * The trimmed message becomes the report content, the email or null becomes its title, and the
 * position of the request type spinner picks the report type.
 */
package com.lorrinor.fragments.support;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import taltezo.UserSupportReportCallback;

import app.net.DeviceReport;

import app.lorlavo.task.MultiRequestTask;

import app.config.ConfigClient;

public class UserSupportFragment extends Fragment {
    public EditText emailEdit;
    public EditText contentEdit;
    public Spinner requestTypeSpinner;

    public UserSupportFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables the options menu so the send action from car_report appears.
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        activity.setTitle(R.string.support);
        View view = inflater.inflate(R.layout.fm_user_support, container, false);

        emailEdit = view.findViewById(R.id.email);
        if (ConfigClient.instance.getUserInfo() == null) {
            emailEdit.setVisibility(View.VISIBLE);
        } else {
            emailEdit.setVisibility(View.GONE);
        }

        // Position 0 is a prompt. Positions 1 to 5 are mapped to report types when sending.
        String[] requestTypes = {getString(R.string.spinner_request_type),
                getString(R.string.request_car_spec_mistake),
                getString(R.string.request_system_problem),
                getString(R.string.request_suggestion),
                getString(R.string.request_alter_car_data),
                getString(R.string.request_register_problem),
                getString(R.string.other)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_item, requestTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestTypeSpinner = view.findViewById(R.id.request_type);
        requestTypeSpinner.setAdapter(adapter);
        contentEdit = view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.car_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                String email = null;
                // When the field is hidden, email stays null and becomes the report title. A
                // visible field must be non-empty and pass Utility.isValidEmail, and each failure
                // shows its own dialog and returns true.
                if (emailEdit.getVisibility() == View.VISIBLE) {
                    email = emailEdit.getText().toString();
                    if (email.isEmpty() ) {
                        Utility.showResourceDialog(R.string.please_input_email, getContext());
                        return true;
                    } else if (!Utility.isValidEmail(email)) {
                        Utility.showResourceDialog(R.string.invalid_email, getContext());
                        return true;
                    }
                }
                // Emptiness is checked on the trimmed text, and the trimmed content is stored
                // in the report.
                String content = contentEdit.getText().toString();
                if (content.trim().isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_not_type_content, getContext());
                    return true;
                }

                DeviceReport deviceReport = new DeviceReport(getContext(), 0);
                deviceReport.content = content.trim();
                deviceReport.title = email;

                // Positions 1 to 5 map to types 2 to 6. The prompt at 0 and "other" at 6 leave
                // whatever type the DeviceReport constructor set.
                switch (requestTypeSpinner.getSelectedItemPosition()) {
                    case 1:
                        deviceReport.type = 2;
                        break;
                    case 2:
                        deviceReport.type = 3;
                        break;
                    case 3:
                        deviceReport.type = 4;
                        break;
                    case 4:
                        deviceReport.type = 5;
                        break;
                    case 5:
                        deviceReport.type = 6;
                        break;
                }
                // Sends the single report, with a callback built with this fragment.
                MultiRequestTask task = new MultiRequestTask(getContext(), 5);
                task.callback = new UserSupportReportCallback(this);
                task.execute(new DeviceReport[] { deviceReport });

                return true;
        }
        // Menu items other than action_send are not handled here.
        return false;
    }
}
