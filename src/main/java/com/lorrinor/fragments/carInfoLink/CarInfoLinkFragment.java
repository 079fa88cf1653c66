/*
 * Lets the user view, create, share or delete a server-side info link for one car. onCreateView
 * starts LoadLinkTask, which posts the car id to "CarInfoLink?M=Info", stores the parsed
 * CarInfoLink in carInfoLink, and calls refreshLinkState to update the button, the link text and
 * the share menu. After that, the single button runs CreateLinkTask when there is no address, or
 * DeleteLinkTask once the user confirms a dialog. Each task posts to its own method and replaces
 * carInfoLink with the server's reply. Until the first load succeeds, carInfoLink stays null, and
 * taps on the button or the link do nothing.
 */
package com.lorrinor.fragments.carInfoLink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import app.car.CarInfoLink;
import app.net.ApiClient;
import app.parser.CarInfoLinkParser;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public class CarInfoLinkFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the "CarProperty" argument; onCreateView uses its plate and id without checks, so
     * the argument must be supplied.
     */
    public CarPropertyObject carProperty;
    public TextView linkView;
    public Button okButton;
    public CarInfoLink carInfoLink;
    /**
     * Made visible only when LoadLinkTask delivers a valid response.
     */
    public LinearLayout infoBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收傳進來的參數，透過 CarPropertyObject 可以取得車輛資料
        Bundle bundle = getArguments();
        if (bundle != null)
            carProperty = (CarPropertyObject) bundle.getSerializable("CarProperty");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_car_info_link, container, false);

        infoBox = view.findViewById(R.id.car_info_box);

        NavigationActivity.setTitleText(getActivity(), carProperty.plate);

        linkView = view.findViewById(R.id.car_info_link);

        // Opens the link's address with ACTION_VIEW. refreshLinkState disables this view when
        // there is no address, and the null check covers taps that come before loading ends.
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carInfoLink == null) {
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(carInfoLink.address)));
            }
        });

        okButton = view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);

        LoadLinkTask loadTask = new LoadLinkTask(getContext());
        // The car id is the task's only parameter and is read back as params[0] in request.
        loadTask.execute(carProperty.id);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Taps before the first successful load are ignored, because the current link state is
        // still unknown.
        if (carInfoLink == null)
            return;

        // A null address means the car has no link yet, so the button creates one. Otherwise it
        // deletes the link, but only after the user confirms.
        if (carInfoLink.address == null) {
            CreateLinkTask task = new CreateLinkTask(getContext());
            task.execute(carProperty.id);
        } else {
            Utility.showResourceDialogWithOptions(getContext(),
                    R.string.r_u_shure_delete_car_info_link, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeleteLinkTask task = new DeleteLinkTask(getContext());
                    task.execute(carProperty.id);
                }
            });
        }
    }

    /**
     * Syncs the button text, link text and share menu with carInfoLink.address. carInfoLink must be
     * non-null when this is called.
     */
    public static void refreshLinkState(CarInfoLinkFragment fragment) {

        if (fragment.carInfoLink.address == null) {
            fragment.okButton.setText(R.string.create_car_info_link);
            fragment.linkView.setText(R.string.none);
            fragment.linkView.setEnabled(false);
            // Toggling setHasOptionsMenu controls whether onCreateOptionsMenu is used, so the
            // share item appears only while an address exists.
            fragment.setHasOptionsMenu(false);
        } else {
            fragment.okButton.setText(R.string.delete_car_info_link);
            fragment.linkView.setText(fragment.carInfoLink.address);
            fragment.linkView.setEnabled(true);
            fragment.setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fm_car_info_link, menu);
        return;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Shares the address as plain text. The menu exists only while an address is set, so
            // the address is non-null here.
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, carInfoLink.address);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            default:
                // Returning false leaves other menu items to other handlers.
                return false;
        }
    }

    /**
     * Fetches the car's current link state. Its reply is the only thing that reveals infoBox and
     * makes the button usable.
     */
    public final class LoadLinkTask extends ServerAsyncTask<Long, Integer> {
        public LoadLinkTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient cli, Long[] params) throws ServerException {
            long carId = params[0];
            HashMap<String, String> map = new HashMap<>();
            map.put("CarId", String.valueOf(carId));
            HttpURLConnection connection = null;
            CarInfoLinkParser parser;
            try {
                // The parser is built from the stream before the stream is closed, so it must read
                // everything it needs in its constructor.
                connection = cli.postForm("CarInfoLink?M=Info", map, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                parser = new CarInfoLinkParser(stream);
                stream.close();
            } catch (IOException e) {
                // Any I/O failure becomes ServerException(-10); the finally block still
                // disconnects the connection.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The returned parser reaches deliverResult as reader, which is why that method can
            // cast it back to CarInfoLinkParser.
            return parser;
        }

        @Override
        public void deliverResult(boolean isValidResponse, ServerResponse reader) {
            // On an invalid response, carInfoLink and the screen stay as they were; after a failed
            // first load the button stays inert.
            if (!isValidResponse) {
                return;
            }

            infoBox.setVisibility(View.VISIBLE);
            CarInfoLinkParser parser = (CarInfoLinkParser) reader;
            carInfoLink = parser.carInfoLink;
            refreshLinkState(CarInfoLinkFragment.this);
        }
    }

    /**
     * Same request shape as LoadLinkTask, posted to "M=Create". It is reachable only after a load
     * has succeeded, so infoBox is already visible and is not touched here.
     */
    public final class CreateLinkTask extends ServerAsyncTask<Long, Integer> {
        public CreateLinkTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient cli, Long[] params) throws ServerException {
            long carId = params[0];
            HashMap<String, String> map = new HashMap<>();
            map.put("CarId", String.valueOf(carId));
            HttpURLConnection connection = null;
            CarInfoLinkParser parser;
            try {
                connection = cli.postForm("CarInfoLink?M=Create", map, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                parser = new CarInfoLinkParser(stream);
                stream.close();
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return parser;
        }

        @Override
        public void deliverResult(boolean isValidResponse, ServerResponse reader) {
            if (!isValidResponse) {
                return;
            }

            CarInfoLinkParser parser = (CarInfoLinkParser) reader;
            // The reply replaces the local state, and refreshLinkState then switches the button to
            // delete and shows the new address.
            carInfoLink = parser.carInfoLink;
            refreshLinkState(CarInfoLinkFragment.this);
        }
    }

    /**
     * Posted to "M=Delete". Whatever link state the reply holds becomes carInfoLink, so the screen
     * shows what the server returned rather than assuming the link is gone.
     */
    public final class DeleteLinkTask extends ServerAsyncTask<Long, Integer> {
        public DeleteLinkTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient cli, Long[] params) throws ServerException {
            long carId = params[0];
            HashMap<String, String> map = new HashMap<>();
            map.put("CarId", String.valueOf(carId));
            HttpURLConnection connection = null;
            CarInfoLinkParser parser;
            try {
                connection = cli.postForm("CarInfoLink?M=Delete", map, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                parser = new CarInfoLinkParser(stream);
                stream.close();
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return parser;
        }

        @Override
        public void deliverResult(boolean isValidResponse, ServerResponse reader) {
            if (!isValidResponse) {
                return;
            }

            CarInfoLinkParser parser = (CarInfoLinkParser) reader;
            carInfoLink = parser.carInfoLink;
            refreshLinkState(CarInfoLinkFragment.this);
        }
    }
}
