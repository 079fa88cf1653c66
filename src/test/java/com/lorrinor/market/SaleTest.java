/*
 * Runs the car-sale flow under Robolectric against a fresh stub server. Before each test a seller
 * signs up and registers a car, whose id is kept in carId, and device storage is reported free.
 * openEditor starts the sale editor on that car with the server's current sale record. The record
 * is filled, given photos and saved; a buyer then searches for it, opens it and keeps it as a
 * favourite; the seller clears the for-sale switch and the search finds no listing. saleInfo reads
 * the record for carId from the server, so assertions check what was stored. A second test stops
 * the server while the address list loads.
 */
package com.lorrinor.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoFavoriteFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoSearchFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoUploadPhotoFragment;
import com.lorrinor.fragments.userinfo.UserAddressListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.config.ConfigClient;
import app.json.RequestWriter;
import app.model.CarProperty;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.Order;
import app.parser.AddressListParser;
import app.parser.SaleCarDetailReader;
import stubserver.StubServer;

/** A sells a car, B searches for it, opens it and keeps it in favourites; A takes it off sale. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
    private StubServer server;
    private Context context;
    private long carId;

    @Before
    public void aSignsUpWithACar() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // The device has free storage (the photo import checks it).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ApiClient client = new ApiClient(context);
        // The seller is stored as the signed-in user until the first switch to the buyer.
        ConfigClient.instance.putUserInfo(client.signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        CarProperty car = new CarProperty();
        // carInfoId 101 is the same model id openEditor gives the car.
        car.carInfoId = 101;
        car.plate = "ABC-1234";
        // The car is created on the server; its id ties the editor, saleInfo and the buyer's
        // listing together.
        carId = Dart.createCar(context, car).cars.get(0).id;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sellFindFavouriteAndTakeOffSale() throws Exception {
        // A: the sale form of the car (as "my cars for sale" opens it).
        NavigationActivity edit = openEditor();
        // The editor's current fragment must be the sale form.
        LorlaVoEditFragment form = (LorlaVoEditFragment) current(edit);
        ((Spinner) form.getView().findViewById(R.id.transmission)).setSelection(1);
        ((Spinner) form.getView().findViewById(R.id.color)).setSelection(1);
        ((Spinner) form.getView().findViewById(R.id.ridership)).setSelection(5);
        // The registration date is set on the form's model directly, skipping its date picker.
        form.lorlaVoInfo.registerDate = "2020-05-01";
        // The address as A picks it from her saved addresses.
        Bundle chosen = new Bundle();
        // savedAddress stores an address on the server and returns it, so the chosen address is a
        // real saved one.
        chosen.putSerializable("Address", savedAddress());
        // Delivers the address as a fragment result under "UserAddressListBundle" on the form's
        // parent manager.
        form.getParentFragmentManager().setFragmentResult("UserAddressListBundle", chosen);
        form.readyForSaleSwitch.setChecked(true);
        // Lets the switch change and the fragment result take effect before saving.
        Dart.idle(300);

        // Without a price the form refuses to save.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(500);
        // Saving with no price shows the required-fields alert and sends nothing to the server.
        assertEquals(context.getString(R.string.alert_fill_required_fields),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The server record is still not for sale, proving the refused save stored nothing.
        assertFalse(saleInfo().forSale);

        // Two photos, then the price, then save.
        form.getView().findViewById(R.id.bt_upload_photo).performClick();
        // The photo button navigates to the upload page inside the same activity.
        Dart.idle(500);
        LorlaVoUploadPhotoFragment photos = (LorlaVoUploadPhotoFragment) current(edit);
        // Request code 123 with a file Uri plays the picker's result; each import is given 1.5 s.
        photos.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("one"))));
        Dart.idle(1500);
        photos.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("two"))));
        Dart.idle(1500);
        // Both imports must be kept before going back.
        assertEquals(2, photos.photos.size());
        edit.getOnBackPressedDispatcher().onBackPressed();
        Dart.idle(500);
        // current is read again because going back shows the editor again, and the earlier
        // reference is not reused.
        form = (LorlaVoEditFragment) current(edit);
        // The switch is set again on the form now shown.
        form.readyForSaleSwitch.setChecked(true);
        // onNumberSet puts 350000 into the sale_price field, the one required field left.
        form.onNumberSet(350000, R.id.sale_price);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(1500);
        CarSpecData listed = saleInfo();
        // The server record is now for sale at 350000 with both photos.
        assertTrue(listed.forSale);
        assertEquals(350000, listed.price, 0.01);
        assertEquals(2, listed.images.size());

        // B: search cars of brand Auster, open the listing, keep it as a favourite.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Bob", "bob@x.example", "pass2").getUserInfo());
        // With the buyer stored, searchAuster filters by the first brand and lays out the results.
        LorlaVoInfoSearchFragment search = searchAuster();
        // The seller's car is the only result.
        assertEquals(1, search.recyclerView.getAdapter().getItemCount());
        clickRow(search.recyclerView, 0);
        // The result's click opens the detail in the search's own activity.
        NavigationActivity searchActivity = (NavigationActivity) search.getActivity();
        LorlaVoInfoFragment info = (LorlaVoInfoFragment) current(searchActivity);
        // The detail shown is the seller's car.
        assertEquals(carId, info.lorlaVo.carId);
        info.getView().findViewById(R.id.favorite).performClick();
        Dart.idle(1500);
        // The favourite flag flips once the request completes within the 1.5 s idle.
        assertTrue(info.lorlaVo.favorite);
        // Navigates from the detail to the favourites destination with no arguments.
        NavigationActivity.navigateFromFragment(info, R.id.sale_favorite, null);
        Dart.idle(1500);
        LorlaVoFavoriteFragment favourites = (LorlaVoFavoriteFragment) current(searchActivity);
        RecyclerView favouriteRows = favourites.getView().findViewById(R.id.recycler_view);
        layout(favouriteRows);
        assertEquals(1, favourites.adapter.cars.size());
        // Favourites are keyed by car id; the only key is the seller's car.
        assertEquals(carId, favourites.adapter.cars.keyAt(0));

        // A takes the car off sale; B's search no longer finds it.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn("ann@x.example", "pass1", null).getUserInfo());
        // Signed in again as the seller, a new editor opens on the saved sale record.
        form = (LorlaVoEditFragment) current(openEditor());
        form.readyForSaleSwitch.setChecked(false);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(1500);
        // The server record is no longer for sale.
        assertFalse(saleInfo().forSale);
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn("bob@x.example", "pass2", null).getUserInfo());
        // The buyer, signed in again, gets no listing rows from a fresh search.
        assertEquals(0, countListings(searchAuster()));
    }

    @Test
    public void leavingTheAddressListAfterItsLoadFailedKeepsTheChosenAddress() throws Exception {
        NavigationActivity edit = openEditor();
        LorlaVoEditFragment form = (LorlaVoEditFragment) current(edit);
        // A has picked one of her saved addresses for the sale.
        Bundle chosen = new Bundle();
        chosen.putSerializable("Address", savedAddress());
        form.getParentFragmentManager().setFragmentResult("UserAddressListBundle", chosen);
        // Keeps the uuid of the address owner the form now holds, for comparison after going back.
        String uuid = form.lorlaVoInfo.owner.uuid;

        // The server is gone: the address list cannot load, and A goes back to the form.
        server.stop();
        // With the server stopped, the address list's load must fail.
        form.getView().findViewById(R.id.bt_address_choose).performClick();
        Dart.idle(500);
        UserAddressListFragment list = (UserAddressListFragment) current(edit);
        // Polls for up to 200 steps of 50 ms until the list's task is cleared, so going back
        // happens after the failure.
        for (int i = 0; i < 200 && list.listTask != null; i++) Dart.idle(50);
        edit.getOnBackPressedDispatcher().onBackPressed();
        Dart.idle(500);

        form = (LorlaVoEditFragment) current(edit);
        // The form must still hold the earlier address, with the same owner uuid, after the failed
        // load.
        assertNotNull(form.lorlaVoInfo.owner);
        assertEquals(uuid, form.lorlaVoInfo.owner.uuid);
    }

    private NavigationActivity openEditor() throws Exception {
        CarPropertyObject car = new CarPropertyObject();
        car.id = carId;
        car.plate = "ABC-1234";
        car.carInfo = new CarInfo(101);
        // Type 2 is set on the car info passed to the editor.
        car.carInfo.type = 2;
        Bundle args = new Bundle();
        args.putSerializable("CarPropertyObject", car);
        // The current server record is passed in, so each editor starts from what was last saved.
        args.putParcelable("LorlaVoInfo", saleInfo());
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.sale_car_edit)
                .putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // A full second lets the editor load before use.
        Dart.idle(1000);
        return activity;
    }

    private LorlaVoInfoSearchFragment searchAuster() {
        Bundle args = new Bundle();
        // Type 3 is passed to the search as its argument.
        args.putInt("Type", 3);
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.sale_car_info_search)
                .putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(1500);
        LorlaVoInfoSearchFragment search = (LorlaVoInfoSearchFragment) current(activity);
        // Opens the filter panel so its brand spinner and search button can be used.
        search.getView().findViewById(R.id.filter).performClick();
        // Position 0 is "all", so position 1 is the first brand.
        search.brandSpinner.setSelection(1);   // the first brand after "all": Auster
        Dart.idle(1500);
        // Runs the filtered search; its results are laid out below.
        search.getView().findViewById(R.id.filter_search).performClick();
        Dart.idle(500);
        layout(search.recyclerView);
        return search;
    }

    private static int countListings(LorlaVoInfoSearchFragment search) {
        RecyclerView.Adapter<?> adapter = search.recyclerView.getAdapter();
        int n = 0;
        // Only rows of view type 0 are counted as listings; rows of other types do not change the
        // count, so an empty result gives 0.
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItemViewType(i) == 0) n++;
        return n;
    }

    private Order savedAddress() throws Exception {
        RequestWriter put = new RequestWriter();
        put.beginRequest();
        // CountryId 158, CountyId 1 and CityId 1 with one contact of Scheme 1 make a complete
        // address for the update.
        put.writer.name("Put").beginObject().name("Name").value("Ann").name("Address").value("No. 1, Some Road")
                .name("CountryId").value(158).name("CountyId").value(1).name("CityId").value(1)
                .name("Contacts").beginArray().beginObject().name("Scheme").value(1).name("Uri").value("0912345678")
                .endObject().endArray().endObject();
        put.endRequest();
        try (InputStream in = new ApiClient(context).postJson("UserAddress?M=Update", put, true).getInputStream()) {
            // The response's first address is the one just stored.
            return new AddressListParser(in).addresses.get(0);
        }
    }

    private CarSpecData saleInfo() throws Exception {
        // Reads the sale record for carId; the reader's car holds forSale, price and images.
        try (InputStream in = new ApiClient(context).postForm("LorlaVo?M=GetSaleInfo&CarId=" + carId, null, true).getInputStream()) {
            return new SaleCarDetailReader(in).car;
        }
    }

    private File jpeg(String name) throws Exception {
        // Each photo is a blank 640 by 480 bitmap saved as a JPEG at quality 90 in the cache
        // directory.
        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void layout(RecyclerView rows) {
        // Three measure and layout passes, each followed by 700 ms idle, let rows that arrive late
        // be bound too.
        for (int i = 0; i < 3; i++) {
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 3000);
            Dart.idle(700);
        }
    }

    private static void clickRow(RecyclerView rows, int position) {
        layout(rows);
        // Clicks the holder at this position after layout, then idles 1.5 s for the screen it
        // opens.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dart.idle(1500);
    }
}
