/*
 * Collects a car's plate number and nickname as one step of the add-car flow, checking the plate
 * against plateRegex on every edit and telling the parent AddCarFragment whether to show its next
 * box. The nested PlateExistLoader sends the plate to the server's PlateExist call in the
 * background and, once the request completes, advances the parent flow. Both addCarFragment and
 * plateRegex are read by the text watcher, so they must be set before the user starts typing.
 */
package com.lorrinor.fragments.addCar;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import app.net.ApiClient;

import app.parser.ServerResponse;

import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public class CarDataFragment extends Fragment implements AddCarFragment.PlateValidatable {

    public EditText plateEdit;
    public ImageView typeImage;
    public TextView plateFormatView;
    public EditText nicknameEdit;

    public AddCarFragment addCarFragment;

    /**
     * Pattern that a plate must match; String.matches requires the whole text to match, not just a
     * part of it.
     */
    public String plateRegex;
    /**
     * Result of the latest check; it stays false until a non-empty plate matches.
     */
    public boolean plateValid = false;

    public CarDataFragment() {
        // Required empty public constructor
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fm_car_data, container, false);
        plateEdit = view.findViewById(R.id.plate);
        plateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start,
                                                int count, int after) {
                // Do nothing
            }

            @Override
            public final void onTextChanged(CharSequence s, int start,
                                            int before, int count) {
                // Empty text is marked invalid without consulting the regex, so a pattern that
                // accepts the empty string still cannot unlock the next step.
                if (s.length() == 0) {
                    plateValid = false;
                } else {
                    plateValid = s.toString().matches(plateRegex);
                }
                // Runs on every edit, so the parent's next box follows the current text: typing a
                // matching plate shows it, and deleting one character that breaks the match hides
                // it again.
                addCarFragment.setNextBoxVisible(plateValid);
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Do nothing
            }
        });
        nicknameEdit = view.findViewById(R.id.nickname);
        plateFormatView = view.findViewById(R.id.plate_format);
        typeImage = view.findViewById(R.id.type_image);
        return view;
    }

    /**
     * Background request that posts the plate to the server; the result is handed to
     * deliverResult.
     */
    public final class PlateExistLoader extends ServerAsyncTask<String, Integer> {

        public PlateExistLoader(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, String... args) throws ServerException {
            String plate = args[0];
            HttpURLConnection connection = null;
            ServerResponse response;
            try {
                // The plate is concatenated into the query string exactly as given in args[0].
                connection = client.postForm("CarProperty?M=PlateExist&Plate=" + plate, null, true);
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                response = new ServerResponse(stream);
                stream.close();
            } catch (IOException e) {
                // Any I/O failure while connecting or reading is reported as ServerException with
                // code -10.
                throw new ServerException(-10);
            } finally {
                // Runs on success and on failure alike, so the connection is released either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }

        @Override
        public final void deliverResult(boolean completed, ServerResponse response) {
            // An incomplete request leaves the flow on this step; a completed one moves the parent
            // to its next step.
            if (!completed) return;
            addCarFragment.advance();
        }
    }
}
