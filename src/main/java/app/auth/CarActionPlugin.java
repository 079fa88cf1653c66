/*
 * Turns Flutter method calls into native screen launches. onMethodCall reads the "Name" argument,
 * looks it up in the static handlers table and runs the matching ActionHandler synchronously with
 * the current activity and the call. It then replies {"Result": true} whether or not a handler
 * matched or chose to navigate. Most handlers end in NavigationActivity.startGraph or launch, some
 * after loading a car record through a CarDatabase that is opened and closed around the lookup. If
 * a handler throws, the reply is never sent.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.carSetting.CarSettingFragment;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewDetailFragment;

import app.account.FuelEntry;
import app.database.CarDatabase;
import model.ForumTopic;
import app.model.CarProperty;
import app.model.CarStatus;
import app.net.CarSpecData;
import app.parser.SaleCarDetailReader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class CarActionPlugin extends BaseHandler {

    public CarActionPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @SuppressLint("ResourceType")
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A missing or unknown Name gives a null handler, so nothing opens but the caller still
        // gets a true reply.
        String name = call.argument("Name");
        ActionHandler handler = handlers.get(name);
        Objects.toString(call.arguments);
        if (handler != null)
            handler.handle(getActivity(), call);
        // The reply is built only after handle returns, so any database work in a handler finishes
        // before Flutter hears back.
        HashMap<String, Object> results = new HashMap<>();
        results.put("Result", true);
        result.success(results);
    }

    /**
     * Shared by all instances and filled once when the class loads; keys are the Name strings sent
     * from Flutter, e.g. "CreateForm" selects CreateFormHandler. Several keys differ from their
     * class names, such as "SaleVehicleEdit" for LorlaVoEditHandler.
     */
    public static final HashMap<String, ActionHandler> handlers = new HashMap<>();

    static {
        handlers.put("AddVehicle", new AddVehicleHandler());
        handlers.put("GasPriceList", new GasPriceListHandler());
        handlers.put("CarManager", new CarManagerHandler());
        handlers.put("FuelAnalytics", new FuelAnalyticsHandler());
        handlers.put("Subscription", new SubscriptionHandler());
        handlers.put("VehicleSetting", new VehicleSettingHandler());
        handlers.put("TransferVehicle", new TransferCarHandler());
        handlers.put("VehicleInfoLink", new VehicleInfoLinkHandler());
        handlers.put("SaleVehicleEdit", new LorlaVoEditHandler());
        handlers.put("SaleVehicleInfo", new LorlaVoInfoHandler());
        handlers.put("SaleVehicleFavoriteView", new SaleFavoriteHandler());
        handlers.put("SaleVehicleInfoSearchView", new LorlaVoInfoSearchHandler());
        handlers.put("ComponentHistory", new ComponentHistoryHandler());
        handlers.put("CreateForm", new CreateFormHandler());
        handlers.put("OpenForm", new OpenFormHandler());
        handlers.put("UserInfo", new UserInfoHandler());
        handlers.put("FacebookFans", new FacebookFansHandler());
        handlers.put("Feedback", new FeedbackHandler());
        handlers.put("Message", new MessageHandler());
        handlers.put("Notification", new NotificationHandler());
        handlers.put("StoreView", new StoreListHandler());
        handlers.put("VehicleReviewDetailView", new VehicleReviewDetailHandler());
        handlers.put("VehicleModelTableView", new VehicleModelTableHandler());
        handlers.put("VehicleSpecChange", new VehicleSpecChangeHandler());
        handlers.put("ForumTopicEditView", new ForumTopicEditHandler());
        handlers.put("ForumTopicPostView", new ForumTopicPostHandler());
        handlers.put("ForumPostedView", new ForumPostedHandler());
        handlers.put("MapView", new MapHandler());
        handlers.put("ReportCar", new ReportCarHandler());
    }

    /**
     * Implementations hold no fields, so the single instance of each in handlers is reused for
     * every call.
     */
    public interface ActionHandler {
        void handle(Activity activity, MethodCall call);
    }

    /**
     * Handlers that only call startGraph ignore the call arguments: AddVehicle, GasPriceList,
     * CarManager, Subscription, SaleVehicleFavoriteView, UserInfo, Feedback, Message and
     * Notification work this way.
     */
    public static final class AddVehicleHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.add_car);
        }
    }

    public static final class GasPriceListHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.gas_price_list);
        }
    }

    public static final class CarManagerHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.car_fragment);
        }
    }

    public static final class FuelAnalyticsHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // CarId is read through Number so it works whether the codec delivers an Integer or a
            // Long; a missing CarId throws NullPointerException before the database is touched.
            long carId = ((Number) call.argument("CarId")).longValue();
            CarPropertyObject carProperty;
            CarDatabase database = new CarDatabase(activity);
            // The database is opened only for this one lookup and closed before any navigation.
            database.open();
            carProperty = database.getCarProperty(carId);
            database.close();
            // An unknown car id ends the handler quietly: no screen opens, yet onMethodCall still
            // replies true.
            if (carProperty == null) return;
            Bundle args = new Bundle();
            // "CarPropertyObject" is the same key used by the edit, form, spec-change and
            // component-history handlers.
            args.putSerializable("CarPropertyObject", carProperty);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.car_fuel_analytics,
                    args);
        }
    }

    public static final class SubscriptionHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.purchase);
        }
    }

    public static final class VehicleSettingHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            long carId = ((Number) call.argument("CarId")).longValue();
            CarPropertyObject carProperty;
            CarDatabase database = new CarDatabase(activity);
            database.open();
            carProperty = database.getCarProperty(carId);
            database.close();
            if (carProperty == null) return;
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.car_setting,
                    CarSettingFragment.createArguments(carProperty));
        }
    }

    public static final class TransferCarHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            CarProperty carInfo;
            long carId = ((Number) call.argument("CarId")).longValue();
            CarDatabase database = new CarDatabase(activity);
            database.open();
            carInfo = database.getCarProperty(carId);
            database.close();
            if (carInfo == null) return;
            // Only a car whose status is 0 opens the transfer screen; any other status falls
            // through with no navigation, and the reply is still true.
            if (carInfo.status == 0) {
                Bundle args = new Bundle();
                args.putSerializable("CarProperty", carInfo);
                NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.transfer_car,
                        args);
            }
        }
    }

    public static final class VehicleInfoLinkHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            CarProperty carInfo;
            long carId = ((Number) call.argument("CarId")).longValue();
            CarDatabase database = new CarDatabase(activity);
            database.open();
            carInfo = database.getCarProperty(carId);
            database.close();
            if (carInfo == null) return;
            // Same status-0 gate as TransferCarHandler; the two differ only in the destination id.
            if (carInfo.status == 0) {
                Bundle args = new Bundle();
                args.putSerializable("CarProperty", carInfo);
                NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.car_info_link,
                        args);
            }
        }
    }

    public static final class LorlaVoEditHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // The Data map is parsed before the car is looked up, so malformed data ends in the
            // catch without the database ever being opened.
            long carId = ((Number) call.argument("CarId")).longValue();
            HashMap<String, Object> dataJson = call.argument("Data");
            try {
                // The map is wrapped as {"Data": {...}} and serialised to bytes because
                // SaleCarDetailReader reads from a stream. getBytes uses the platform default
                // charset, which is UTF-8 on Android.
                JSONObject params = new JSONObject(dataJson), json = new JSONObject();
                json.put("Data", params);
                ByteArrayInputStream stream = new ByteArrayInputStream(json.toString().getBytes());
                CarSpecData carSpecData = new SaleCarDetailReader(stream).car;
                CarPropertyObject carProperty;
                CarDatabase database = new CarDatabase(activity);
                database.open();
                carProperty = database.getCarProperty(carId);
                database.close();
                if (carProperty == null) return;
                Bundle args = new Bundle();
                args.putSerializable("CarPropertyObject", carProperty);
                args.putParcelable("LorlaVoInfo", carSpecData);
                NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.sale_car_edit,
                        args);
            } catch (IOException | JSONException e) {
                e.getLocalizedMessage();
            }
        }
    }

    public static final class LorlaVoInfoHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // Same Data wrapping and parsing as LorlaVoEditHandler, but with no car lookup; the
            // parsed details go straight into LorlaVoInfoFragment.newArguments.
            HashMap<String, Object> dataJson = call.argument("Data");
            try {
                JSONObject params = new JSONObject(dataJson), json = new JSONObject();
                json.put("Data", params);
                ByteArrayInputStream stream = new ByteArrayInputStream(json.toString().getBytes());
                CarSpecData carSpecData = new SaleCarDetailReader(stream).car;
                NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.sale_car_info,
                        LorlaVoInfoFragment.newArguments(carSpecData, true));
            } catch (IOException | JSONException e) {
                e.getLocalizedMessage();
            }
        }
    }

    public static final class SaleFavoriteHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.sale_favorite);
        }
    }

    public static final class LorlaVoInfoSearchHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // The Integer cast means VehicleType must be present and arrive as an Integer; a null
            // throws NullPointerException on unboxing, and a Long throws ClassCastException.
            int type = ((Integer) call.argument("VehicleType"));
            Bundle args = new Bundle();
            args.putInt("Type", type);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.sale_car_info_search,
                    args);
        }
    }

    public static final class ComponentHistoryHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            int componentId = ((Integer) call.argument("PropertyId"));
            long carId = ((Number) call.argument("CarId")).longValue();
            CarPropertyObject carProperty;
            CarDatabase database = new CarDatabase(activity);
            database.open();
            carProperty = database.getCarProperty(carId);
            database.close();
            // Unlike the other car lookups here, there is no null check, so an unknown CarId still
            // opens the history screen with a null car record in the bundle.
            Bundle args = new Bundle();
            args.putSerializable("CarPropertyObject", carProperty);
            args.putInt("Property", componentId);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.car_component_history,
                    args);
        }
    }

    public static final class CreateFormHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // CarId is unboxed before Type is checked, so it must be present; a missing Type then
            // returns before the database is opened, leaving nothing to close.
            long carId = ((Number) call.argument("CarId")).longValue();
            Integer formType = ((Integer) call.argument("Type"));
            if (formType == null)
                return;
            Map<String, Object> formParams = call.argument("Form");
            CarPropertyObject carProperty;
            CarStatus carStatus;
            // From here on, the database stays open for the whole method, and the finally block
            // closes it on every exit, including the early return for an unknown car.
            CarDatabase database = new CarDatabase(activity);
            database.open();
            try {
                carProperty = database.getCarProperty(carId);
                if (carProperty == null) return;
                // A Form map means the screen gets a new record from createForm filled with the
                // given values; without it the screen gets CarFormFragment.createArguments with
                // form id 0.
                if (formParams != null) {
                    carStatus = database.createForm(carProperty, formType);
                    carStatus.label = (String) formParams.get("Title");
                    // Amount must arrive as a Double and Payment as an Integer; a whole number
                    // sent for Amount comes through the codec as an Integer, and this cast throws
                    // ClassCastException.
                    Double formDistance = ((Double) formParams.get("Amount"));
                    if (formDistance != null)
                        carStatus.distance = formDistance;
                    Integer formOwner = ((Integer) formParams.get("Payment"));
                    if (formOwner != null)
                        carStatus.count = formOwner;
                    // timestamp must be set before the score line, because the neighbouring-forms
                    // lookup uses it.
                    carStatus.timestamp = (String) formParams.get("Date");
                    carStatus.score = database.getNeighbourFormsByDate(carProperty.id,
                            carStatus.timestamp).getScore();
                    carStatus.category = (String) formParams.get("Comment");
                } else {
                    carStatus = null;
                }
                // Type 1 goes to the maintenance form, always with createArguments(carProperty, 0,
                // 1) even when a Form map was given; type 2 goes to the fuel form; any other
                // value, e.g. 0 or 3, goes to the expense form.
                switch (formType) {
                    case 1:
                        NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_maintenance,
                                CarFormFragment.createArguments(carProperty, 0, 1));
                        break;
                    default:
                        Bundle args = null;
                        if (formType == 2) {
                            if (carStatus != null) {
                                // The cast assumes createForm returned a FuelEntry for type 2;
                                // Price and Quantity are narrowed from double to float, and
                                // FuelType is stored in notes.
                                FuelEntry fuelEntry = (FuelEntry) carStatus;
                                Double formPrice = ((Double) formParams.get("Price"));
                                if (formPrice != null) fuelEntry.totalCost = formPrice.floatValue();
                                Double formQuantity = ((Double) formParams.get("Quantity"));
                                if (formQuantity != null) fuelEntry.fuelAmount = formQuantity.floatValue();
                                fuelEntry.notes = ((String) formParams.get("FuelType"));
                                args = new Bundle();
                                args.putSerializable("CarPropertyObject", carProperty);
                                args.putSerializable("CarForm", carStatus);
                            } else {
                                args = CarFormFragment.createArguments(carProperty, 0, 2);
                            }
                            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_fuel,
                                    args);
                        } else {
                            if (carStatus != null) {
                                args = new Bundle();
                                args.putSerializable("CarPropertyObject", carProperty);
                                args.putSerializable("CarForm", carStatus);
                            } else {
                                // The last createArguments argument follows the form kind: 1 for
                                // maintenance, 2 for fuel, 0 for expense, the same as in
                                // OpenFormHandler.
                                args = CarFormFragment.createArguments(carProperty, 0, 0);
                            }
                            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_expense,
                                    args);
                        }
                }
            } finally {
                database.close();
            }
        }
    }

    public static final class OpenFormHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            long carId = ((Number) call.argument("CarId")).longValue();
            Integer type = ((Integer) call.argument("Type"));
            if (type == null)
                return;
            // FormNo is unboxed after the Type check, so it must be present whenever Type is; e.g.
            // Type 2 with FormNo 7 launches the fuel form with createArguments(car, 7, 2).
            int formId = ((Integer) call.argument("FormNo"));
            CarPropertyObject carProperty;
            CarDatabase database = new CarDatabase(activity);
            database.open();
            try {
                // The car record is not null-checked here, so an unknown CarId reaches
                // createArguments as null.
                carProperty = database.getCarProperty(carId);
                switch (type) {
                    case 1:
                        NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_maintenance,
                                CarFormFragment.createArguments(carProperty, formId, 1));
                        break;
                    case 2:
                        NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_fuel,
                                CarFormFragment.createArguments(carProperty, formId, 2));
                        break;
                    default:
                        NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.form_expense,
                                CarFormFragment.createArguments(carProperty, formId, 0));
                        break;
                }
            } finally {
                database.close();
            }
        }
    }

    public static final class UserInfoHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.user_info);
        }
    }

    public static final class FacebookFansHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // The custom-scheme page URI resolves only if some installed app handles that scheme;
            // otherwise ActivityNotFoundException switches to opening the web page with a plain
            // ACTION_VIEW intent.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/100000000000000")));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("http://m.facebook.com/examplecarapp")));
            }
        }
    }

    public static final class FeedbackHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.user_support);
        }
    }

    public static final class MessageHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.messagem);
        }
    }

    public static final class NotificationHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.startGraph(activity, R.id.notification);
        }
    }

    public static final class StoreListHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // Category names map to numeric store types for StoreListFragment.newInstance, e.g.
            // "GasStation" gives 5, "Detailing" gives 2 and "CarDealer" gives 1.
            int type;
            String category = call.argument("Category");
            // Car care and unrecognised categories share the same store type
            switch (category) {
                case "CarCare":
                    type = 3;
                    break;
                case "GasStation":
                    type = 5;
                    break;
                case "Detailing":
                    type = 2;
                    break;
                case "CarDealer":
                    type = 1;
                    break;
                case "MotorCare":
                    type = 4;
                    break;
                default:
                    type = 3;
                    break;
            }
            // ServiceItems is forwarded as given and is null if the caller leaves it out.
            ArrayList<Integer> serviceItems = call.argument("ServiceItems");
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.store_list,
                    StoreListFragment.newInstance(type, serviceItems));
        }
    }

    public static final class VehicleReviewDetailHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // intValue narrows whatever Number arrives, so a Long outside int range would wrap
            // rather than fail.
            int id = ((Number) call.argument("CarInfoId")).intValue();
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.vehicle_review_detail,
                    VehicleReviewDetailFragment.createArguments(id));
        }
    }

    public static final class VehicleModelTableHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // PageType goes into the bundle under "Type" and BrandName under "Brand"; only BrandId
            // keeps its own key name.
            int pageIndex = ((Number) call.argument("PageType")).intValue();
            int brandId = ((Number) call.argument("BrandId")).intValue();
            String brandName = call.argument("BrandName");
            Bundle args = new Bundle();
            args.putString("Brand", brandName);
            args.putInt("Type", pageIndex);
            args.putInt("BrandId", brandId);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.vehicle_model_page,
                    args);
        }
    }

    public static final class VehicleSpecChangeHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            long id = ((Number) call.argument("CarId")).longValue();
            CarPropertyObject object;
            CarDatabase database = new CarDatabase(activity);
            database.open();
            object = database.getCarProperty(id);
            database.close();
            if (object == null) return;
            Bundle args = new Bundle();
            args.putSerializable("CarPropertyObject", object);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.car_spec_change,
                    args);
        }
    }

    public static final class ForumTopicEditHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            NavigationActivity.launch(activity, R.navigation.forum_graph, 0, null);
        }
    }

    public static final class ForumTopicPostHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // Casting to boolean unboxes the value, so a missing Draft throws NullPointerException
            // and no reply is sent.
            boolean isDraft = ((boolean) call.argument("Draft"));
            Bundle args = new Bundle();
            args.putBoolean("Draft", isDraft);
            NavigationActivity.launch(activity, R.navigation.forum_graph, R.id.forum_topic_post,
                    args);
        }
    }

    public static final class ForumPostedHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // Topic must be present and Id must arrive as an Integer; only these three fields are
            // set on the new ForumTopic.
            Map<String, Object> topicMap = call.argument("Topic");
            ForumTopic topic = new ForumTopic();
            topic.classPath = (String) topicMap.get("ClassPath");
            topic.id = (Integer) topicMap.get("Id");
            topic.subject = (String) topicMap.get("Subject");
            Bundle args = new Bundle();
            args.putSerializable("ForumTopicObject", topic);
            NavigationActivity.launch(activity, R.navigation.forum_graph, R.id.forum_posted,
                    args);
        }
    }

    public static final class MapHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // The Address string is forwarded unchanged under the same key.
            String latLng = call.argument("Address");
            Bundle args = new Bundle();
            args.putString("Address", latLng);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.map,
                    args);
        }
    }

    public static final class ReportCarHandler implements ActionHandler {
        @Override
        public void handle(Activity activity, MethodCall call) {
            // CarType is unboxed, so it must be present and arrive as an Integer.
            int type = ((Integer) call.argument("CarType"));
            Bundle args = new Bundle();
            args.putInt("CarType", type);
            NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.report_car,
                    args);
        }
    }
}
