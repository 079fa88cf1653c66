/*
 * Keeps the device's car data in step with the backend from a background service. onCreate starts
 * one shared handler thread and a repeating alarm. Start commands, boot-completed binds,
 * package-addressed work and binder requests all go through startSyncTask, which uses the static
 * syncing flag to queue at most one SyncTask at a time. SyncTask signs in, then syncs the car
 * catalog, car properties and forms in that order, and reports each stage to the registered
 * callbacks through the notify methods. ResetTask, queued on the same thread, drops the local
 * tables and signs out. The static fields are shared by every service instance in the process.
 */
package com.lorrinor.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.lorrinor.R;
import com.lorrinor.appwidget.AppWidget;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.account.FuelEntry;
import app.account.ItemGroup;
import app.account.SimpleItem;
import app.account.UserAccount;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.json.CarApi;
import app.json.RequestWriter;
import app.json.ServerApi;
import app.model.CarProperty;
import app.model.CarItem;
import app.model.CarStatus;
import app.model.DetailedItem;
import app.net.ApiClient;
import app.net.ItemMeta;
import app.parser.CarInfoListParser;
import app.parser.CarListReader;
import app.parser.FuelLogListParser;
import app.parser.EtagRecordListParser;
import app.parser.ServerResponse;
import app.parser.UserInfoParser;
import app.util.Helpers;

import com.lorrinor.server.ServerException;

/** 
 * A <code>Service</code> for data synchronization with the backend. Synchronization runs on a background
 * handler thread and is also scheduled periodically through an alarm. For managed access to the
 * <code>Service</code>, the <code>Binder</code> derived from the <code>ISyncServiceBinder.Stub</code>
 * abstract interface should be used.
 */
public class SyncService extends JobIntentService {
	/**
	 * The binder for the service, which implements the ISyncServiceBinder interface.
	 */
	public final SyncServiceBinder binder = new SyncServiceBinder();
	/**
	 * Wall-clock milliseconds of the last accepted trigger. onStartCommand compares against it to
	 * skip triggers within a day, and onHandleWork, the boot path of onBind and onStartCommand
	 * overwrite it even when no user is signed in.
	 */
	public static long lastSyncTime = 0L;
	/**
	 * Set once in onCreate and then reused, because it is static. Every SyncTask and ResetTask is
	 * posted to its single looper thread, so they run one after another and never overlap;
	 * startSyncTask and stopSync need it to be non-null.
	 */
	public static Handler handler = null;
	/**
	 * Set to true by startSyncTask before posting and reset in SyncTask.run's finally block. While
	 * it is true, further requests are dropped instead of queued. isSyncing returns it.
	 */
	public static boolean syncing = false;
	/**
	 * Shared by the notify methods, ResetTask and the binder; callers register and unregister
	 * through SyncServiceBinder.
	 */
	public static final RemoteCallbackList<ISyncServiceCallback> callbacks = new RemoteCallbackList<>();

	/**
	 * Notifies the registered callbacks of the synchronization progress. The callback interface is exposed by the ISyncServiceCallback interface.
	 * 
	 * @param data	A flag to indicate synchronization result.
	 */
	public static void notifyProgress(SyncService context, int data) {
		// finishBroadcast must follow every beginBroadcast. A RemoteException from one
		// callback does not stop the remaining callbacks from being notified of this event.
		final int N = callbacks.beginBroadcast();
		// run sends these codes: -4 for no network, -3 for no account or error -3, -1 for a failed
		// sign-in or error -2, -5 for error -7, -6 for an attachment failure (-11), and -2 for
		// anything else.
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onProgress(data);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Notifies the registered callbacks of the start of the synchronization procedure.
	 */
	public static void notifyStart(SyncService context) {
		// Uses the same broadcast pattern as notifyProgress. run calls it once per pass, after an
		// account has been found and before any network call.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onStart();
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Notifies the registered callbacks of the completion of the synchronization procedure.
	 */
	public static void notifyStateChanged(SyncService context, boolean succeed) {
		// run passes whether any local data changed during the pass, and calls this only when the
		// whole sequence completed without an exception.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onStateChanged(succeed);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Runnable thread for the synchronization.
	 *
	 */
	public final class SyncTask implements Runnable {
		/**
		 * Loaded in run from ConfigClient before any sync step. syncAccount reads its certificate,
		 * email, password and avatar URL.
		 */
		public UserAccount account;
		/**
		 * Created fresh for each run once an account is present; all requests in the pass go
		 * through it.
		 */
		public ApiClient api;
		/**
		 * Opened in run and closed in its finally block. It stays null when run returns early for
		 * lack of network, which is why the close is guarded.
		 */
		public CarDatabase database = null;

		/**
		 * Create a new thread for synchronization.
		 */
		public SyncTask() {
			// Installs a process-wide cookie store that accepts every cookie. HttpURLConnection
			// then sends cookies set by the sign-in response on the later requests of the pass. It
			// is re-installed each time startSyncTask builds a task.
			CookieHandler.setDefault(new CookieManager(null,CookiePolicy.ACCEPT_ALL));
		}

		/**
		 * Synchronize user profile information between the device and the backend.
		 *
		 * @return True if the sign-in succeeded.
		 * @throws ServerException
		 */
		public final boolean syncAccount() throws ServerException {
			// The two branches differ only in the credential sent: the stored certificate when
			// there is one, otherwise the password. Avatar handling and storing the profile are
			// the same in both.
			if (account.certificate != null) {
				final UserInfoParser parser = api.signIn(account.email, null, account.certificate);
				// A nonzero server code ends the pass without syncing any data; run then reports
				// progress -1.
				if (parser.code != 0) return false;
				final UserAccount userInfo = parser.getUserInfo();
				File avatarFile = Utility.getAvatarFile(SyncService.this);
				// A profile with no avatar URL removes any cached avatar file.
				if (userInfo.avatar == null) {
					if (avatarFile.exists()) {
						avatarFile.delete();
					}
				} else if (!userInfo.avatar.equals(account.avatar) || !avatarFile.exists()) {
					// The image is downloaded only when the URL differs from the stored one or the
					// file is missing. For example, an unchanged URL with the file present skips
					// the network entirely.
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						connection = ApiClient.openGetConnection(userInfo.avatar);
						inputStream = connection.getInputStream();
						inputStream = new BufferedInputStream(inputStream, 8192);
						outputStream = new FileOutputStream(avatarFile);
						int bytesRead = -1;
						byte[] buffer = new byte[4096];

						// Copies the response in 4096-byte chunks until read returns -1,
						// overwriting any previous file.
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.flush();
					} catch (IOException e) {
						e.getMessage();
						// A failed download deletes the partial file, so the next pass sees it
						// missing and tries again even if the URL is unchanged.
						avatarFile.delete();
					} finally {
						// Both streams are closed in one try, so an exception closing the input
						// stream skips closing the output stream. The connection is disconnected
						// regardless.
						try {
							if (inputStream != null) inputStream.close();
							if (outputStream != null) outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
				// Stores the fetched profile, including the new avatar URL, even when the avatar
				// download failed.
				ConfigClient.instance.putUserInfo(userInfo);
			} else {
				// Password sign-in, used when no certificate is stored. The response is handled
				// the same way as in the certificate branch.
				final UserInfoParser parser = api.signIn(account.email, account.password, null);
				if (parser.code != 0) return false;
				final UserAccount userInfo = parser.getUserInfo();
				File avatarFile = Utility.getAvatarFile(SyncService.this);
				if (userInfo.avatar == null) {
					if (avatarFile.exists()) {
						avatarFile.delete();
					}
				} else if (!userInfo.avatar.equals(account.avatar) || !avatarFile.exists()) {
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						connection = ApiClient.openGetConnection(userInfo.avatar);
						inputStream = connection.getInputStream();
						inputStream = new BufferedInputStream(inputStream, 8192);
						outputStream = new FileOutputStream(avatarFile);
						int bytesRead = -1;
						byte[] buffer = new byte[4096];

						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.flush();
					} catch (IOException e) {
						e.getMessage();
						avatarFile.delete();
					} finally {
						try {
							if (inputStream != null) inputStream.close();
							if (outputStream != null) outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
				ConfigClient.instance.putUserInfo(userInfo);
			}
			return true;
		}

		/**
		 * Synchronize car property information between the device and the backend.
		 *
		 * @return True if local data changed.
		 * @throws ServerException
		 */
		public final boolean syncCarProperties() throws ServerException {
			// Passed to deletePropertyData with every property id removed in this method.
			File carPictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			boolean hasChanges = false;
			final ArrayList<Long> carPropertyIds = new ArrayList<>();
			// Rows flagged Remove=1 are local deletions that the server has not yet confirmed.
			Cursor removedCursor = database.db.rawQuery("SELECT Id FROM CarProperty WHERE Remove=1", null);
			while (removedCursor.moveToNext()) {
				carPropertyIds.add(removedCursor.getLong(0));
			}
			removedCursor.close();
			if (carPropertyIds.size() > 0) {
				RequestWriter requestWriter = new RequestWriter();
				requestWriter.writeDeleteIds(carPropertyIds);
				HttpURLConnection connection = null;
				EtagRecordListParser parser;
				try {
					// Only the ids echoed back in the response are deleted locally. Ids the server
					// leaves out stay flagged and are sent again on the next pass.
					connection = api.postJson("DeleteCar", requestWriter, true);
					BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
					parser = new EtagRecordListParser(stream);
					stream.close();
				} catch (IOException e) {
					// Every I/O failure in this class becomes ServerException(-10), which run's
					// default branch reports as progress -2.
					throw new ServerException(-10);
				} finally {
					if (connection != null) connection.disconnect();
				}
				for (ItemMeta meta : parser.records) {
					database.deletePropertyData(meta.id, carPictures);
					hasChanges = true;
				}
			}
			ArrayList<CarProperty> changedCarProperties = new ArrayList<>();
			// Inner join: a dirty property whose CarInfoId has no CarInfo row is neither read nor
			// uploaded. The columns are read by CarDatabase.readCarProperty.
			Cursor changedCursor = database.db.rawQuery("SELECT CarProperty.Id,CarProperty.Etag,CarProperty.Owner,CarProperty.Permission,CarProperty.Flag,CarProperty.Plate,CarProperty.Status,CarProperty.Nickname,CarProperty.Odometer,CarProperty.OdometerOffset,CarProperty.ReserveFuelPCT,CarProperty.AlertFuelPCT,CarProperty.FuelCapacity,CarProperty.FuelCurve,CarProperty.PurchaseDate,CarProperty.RegisterDate,CarProperty.InspExpireDate,CarProperty.IdNumber,CarProperty.Birthday,CarProperty.InsuranceCompany,CarProperty.InsuranceExpireDate,CarProperty.ShareFlag,CarProperty.Remove,CarProperty.Dirty,CarInfo.Id AS CarInfoId,CarInfo.Etag AS CarInfoEtag,CarInfo.Brand,CarInfo.Model,CarInfo.Variant,CarInfo.Type,CarInfo.Fuel,CarInfo.Year,CarInfo.Displacement,CarInfo.FuelCapacity,CarInfo.Horsepower,CarInfo.AvgRating,CarInfo.Locale,CarInfo.Comment FROM CarProperty JOIN CarInfo ON CarInfo.Id=CarProperty.CarInfoId  WHERE Remove=0 AND Dirty=1",
					null);
			while (changedCursor.moveToNext()) {
				changedCarProperties.add(CarDatabase.readCarProperty(changedCursor));
			}
			changedCursor.close();
			if (changedCarProperties.size() > 0) {
				RequestWriter requestWriter = new RequestWriter();
				// An IOException while building the body is swallowed, and the request is still
				// posted with whatever was written.
				try {
					requestWriter.beginRequest();
					requestWriter.beginNamedArray("MultiPut");

					for(CarProperty carPropertyObject: changedCarProperties) {
						requestWriter.writeCarInfo(carPropertyObject);
					}

					requestWriter.endArray();
					requestWriter.endRequest();

				} catch (IOException e) {
					e.getMessage();
				}
				HttpURLConnection connection = null;
				EtagRecordListParser parser;
				try {
					connection = api.postJson("PutCarProperty", requestWriter, true);
					BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
					parser = new EtagRecordListParser(stream);
					stream.close();
				} catch (IOException e) {
					throw new ServerException(-10);
				} finally {
					if (connection != null) connection.disconnect();
				}
				// For each record, exists means the server accepted it: the new etag is stored and
				// Dirty cleared. Otherwise the property is deleted locally. Either outcome counts
				// as a change.
				for (ItemMeta meta : parser.records) {
					if (meta.exists) {
						database.db.execSQL("UPDATE CarProperty SET Etag=?,Dirty=0 WHERE Id=?",
								new Object[]{meta.etag, Long.valueOf(meta.id)});
					} else {
						database.deletePropertyData(meta.id, carPictures);
					}
					hasChanges = true;
				}
			}

			HashMap<Long, String> localETags = new HashMap<>();
			// Map of every local property id to its etag, including rows still flagged for
			// removal.
			Cursor etagCursor = database.db.rawQuery("SELECT Id,Etag FROM CarProperty ORDER BY Etag ASC", null);
			while (etagCursor.moveToNext()) {
				localETags.put(etagCursor.getLong(0), etagCursor.getString(1));
			}
			etagCursor.close();

			ArrayList<Long> outdatedProperties = new ArrayList<>();
			HttpURLConnection connection = null;
			EtagRecordListParser parser;
			try {
				// Asks the server for its full list of property ids and etags.
				connection = api.postForm("CarProperty", null, true);
				BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
				parser = new EtagRecordListParser(stream);
				stream.close();
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) connection.disconnect();
			}
			// A server id whose etag differs from the local one, or that is missing locally
			// (equals(null) is false), is queued for download. Every server id is removed from the
			// map, so what remains is local only. Example: server {7:"b", 9:"c"} against local
			// {7:"a", 8:"x"} queues 7 and 9 and leaves 8.
			for (ItemMeta meta : parser.records) {
				String etag = localETags.get(meta.id);
				if (!meta.etag.equals(etag)) {
					outdatedProperties.add(meta.id);
				}
				localETags.remove(meta.id);
			}
			// Remove the stale properties as well as the related local data.
			if (localETags.size() > 0) {
				// The leftover ids are copied to an array first, then each is deleted locally with
				// its data.
				Long[] keysToDelete = localETags.keySet().toArray(new Long[localETags.size()]);
				for (Long carPropertyId : keysToDelete) {
					database.deletePropertyData(carPropertyId, carPictures);
					hasChanges = true;
				}
			}
			if (outdatedProperties.size() > 0) {
				RequestWriter requestWriter = new RequestWriter();
				requestWriter.writeMultiGetIds(outdatedProperties);
				HttpURLConnection multiGetConnection = null;
				CarListReader reader;
				try {
					// Downloads the full records for the outdated ids.
					multiGetConnection = api.postJson("CarProperty?M=Multiget", requestWriter, true);
					BufferedInputStream stream = new BufferedInputStream(multiGetConnection.getInputStream());
					reader = new CarListReader(stream);
					stream.close();
				} catch (IOException e) {
					throw new ServerException(-10);
				} finally {
					if (multiGetConnection != null) multiGetConnection.disconnect();
				}
				// Saving any received car returns true at once; hasChanges from the earlier phases
				// only matters when nothing was received.
				if (reader.cars.size() > 0) {
					database.saveCarProperties(reader.cars);
					return true;
				}
			}
			return hasChanges;
		}

		/**
		 * Synchronize car information between the device and the backend.
		 *
		 * @return True if local data changed.
		 * @throws ServerException
		 */
		public final boolean syncCarInfos() throws ServerException {
			boolean hasChanges = false;
			// Keys are Integer, so the long server ids are cast with (int) in the lookup and the
			// removal below to match them.
			HashMap<Integer, String> localCarInfos = new HashMap<>();
			Cursor cursor = database.db.rawQuery("SELECT Id,Etag FROM CarInfo ORDER BY Etag ASC", null);
			while (cursor.moveToNext()) {
				localCarInfos.put(cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();
			final ArrayList<Long> outdatedCarInfos = new ArrayList<Long>();
			HttpURLConnection connection = null;
			EtagRecordListParser carReader;
			try {
				// Fetches the server's full catalog id/etag list; the comparison below follows the
				// same rules as in syncCarProperties.
				connection = api.postForm("CarInfo", null, true);
				BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
				carReader = new EtagRecordListParser(stream);
				stream.close();
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) connection.disconnect();
			}
			for (ItemMeta meta : carReader.records) {
				String etag = localCarInfos.get((int)meta.id);
				if (!meta.etag.equals(etag)) {
					outdatedCarInfos.add(meta.id);
				}
				localCarInfos.remove((int)meta.id);
			}
			// Catalog rows the server no longer lists are deleted. The ids are copied out of the
			// key set first.
			if (localCarInfos.size() > 0) {
				Set<Integer> keysToDelete = localCarInfos.keySet();
				ArrayList<Integer> outdatedCarInfoIds = new ArrayList<>();
				for (Integer carInfoId: keysToDelete) {
					outdatedCarInfoIds.add(carInfoId);
				}
				if (outdatedCarInfoIds.size() > 0) {
					// All deletes share one transaction. An exception is swallowed, and ending
					// without setTransactionSuccessful rolls them all back; hasChanges is still
					// set to true.
					database.db.beginTransaction();
					try {
						// One compiled statement is reused for every id, clearing its bindings
						// after each execute.
						SQLiteStatement statement = database.db.compileStatement("DELETE FROM CarInfo WHERE Id=?");
						for (Integer carInfoId : outdatedCarInfoIds) {
							statement.bindLong(1, carInfoId.intValue());
							statement.execute();
							statement.clearBindings();
						}
						database.db.setTransactionSuccessful();
					} catch (Exception e) {
						e.getMessage();
					} finally {
						database.db.endTransaction();
					}
					hasChanges = true;
				}
			}
			if (outdatedCarInfos.size() > 0) {
				RequestWriter requestWriter = new RequestWriter();
				requestWriter.writeMultiGetIds(outdatedCarInfos);
				HttpURLConnection multiGetConnection = null;
				CarInfoListParser infoReader;
				try {
					// Downloads the full catalog entries for ids that are new or have a changed
					// etag, then saves them.
					multiGetConnection = api.postJson("CarInfo?M=Multiget", requestWriter, true);
					InputStream stream = new BufferedInputStream(multiGetConnection.getInputStream());
					infoReader = new CarInfoListParser(stream);
					stream.close();
				} catch (IOException e) {
					throw new ServerException(-10);
				} finally {
					if (multiGetConnection != null) multiGetConnection.disconnect();
				}
				if (infoReader.carInfos.size() > 0) {
					database.saveCarInfos(infoReader.carInfos);
					hasChanges = true;
				}
			}
			return hasChanges;
		}

		/**
		 * Synchronize car form (sales receipt) information between the device and the backend.
		 *
		 * @return True if local data changed.
		 * @throws ServerException
		 */
		public final boolean syncForms() throws ServerException {
			boolean hasChanges = false;
			boolean requestSucceed = true;
			// Each local property is handled in turn: push local form deletions, push dirty forms,
			// then upload pending attachments. The pull phase runs afterwards over every property.
			for(CarPropertyObject carProperty: database.getAllCarProperties()) {
				ArrayList<Long> formIds = new ArrayList<>();
				// The property id is concatenated into the SQL and, below, into the request paths.
				Cursor removedCursor = database.db.rawQuery("SELECT Id FROM CarForm WHERE Remove=1 AND CarPropertyId=" + carProperty.id, null);
				while (removedCursor.moveToNext()) {
					formIds.add(removedCursor.getLong(0));
				}
				removedCursor.close();
				// Delete locally removed forms on the server
				if (formIds.size() > 0) {
					RequestWriter requestWriter = new RequestWriter();
					requestWriter.writeDeleteIds(formIds);
					HttpURLConnection connection = null;
					EtagRecordListParser parser;
					try {
						// Only ids the server returns are deleted locally through deleteForms; the
						// rest stay flagged for the next pass.
						connection = api.postJson("DeleteCarForm?Id=" + carProperty.id, requestWriter, true);
						BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
						parser = new EtagRecordListParser(stream);
						stream.close();
					} catch (IOException e) {
						throw new ServerException(-10);
					} finally {
						if (connection != null) connection.disconnect();
					}
					ArrayList<Long> recordIds = new ArrayList<>();
					for (ItemMeta meta : parser.records) {
						recordIds.add(meta.id);
					}
					if (recordIds.size() > 0) {
						database.deleteForms(recordIds);
						hasChanges = true;
					}
				}
				ArrayList<CarStatus> changedForms = new ArrayList<>();
				// The transaction wraps only local reads of the dirty forms and their child rows.
				database.db.beginTransaction();
				try {
					// Columns are read by position; the assignments below depend on this exact
					// column order.
					Cursor formCursor = database.db.rawQuery("SELECT Type,No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment,Title,Comment,Location,LastModifiedUser FROM CarForm WHERE Dirty=1 AND CarPropertyId="
							+ carProperty.id, null);
					while (formCursor.moveToNext()) {
						int type = formCursor.getInt(0);
						CarStatus form;
						// Type 1 builds an ItemGroup, type 2 a FuelEntry, and any other value a
						// SimpleItem carrying that type.
						if (type == 1) {
							form = new ItemGroup();
						} else if (type == 2) {
							form = new FuelEntry();
						} else {
							form = new SimpleItem(type);
						}
						// kind receives the No column. The CarFuel, CarComponent and
						// CarFormAttachment lookups below key on it.
						form.kind = formCursor.getInt(1);
						form.startTime = formCursor.getLong(2);
						form.endTime = formCursor.getLong(3);
						form.place = formCursor.getString(4);
						form.memo = formCursor.getString(5);
						form.title = formCursor.getString(6);
						form.timestamp = formCursor.getString(7);
						form.score = formCursor.getInt(8);
						form.distance = formCursor.getDouble(9);
						form.count = formCursor.getInt(10);
						form.label = formCursor.getString(11);
						form.category = formCursor.getString(12);
						form.owner = formCursor.getString(13);
						form.location = formCursor.getString(14);
						form.notifyEnabled = true;
						changedForms.add(form);
					}
					formCursor.close();
					// Attaches child rows to each form: fuel details for a FuelEntry, components
					// for an ItemGroup, and attachments for every form.
					for (CarStatus form : changedForms) {
						if (form instanceof FuelEntry) {
							FuelEntry fuelEntry = (FuelEntry) form;
							Cursor fuelCursor = database.db.rawQuery("SELECT UUID,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID FROM CarFuel WHERE CarFormNo="
									+ fuelEntry.kind, null);
							// Only the first matching CarFuel row is read; a form without one
							// keeps its default fuel fields.
							if (fuelCursor.moveToNext()) {
								fuelEntry.name = fuelCursor.getString(0);
								fuelEntry.notes = fuelCursor.getString(1);
								fuelEntry.startLevel = fuelCursor.getInt(2);
								fuelEntry.endLevel = fuelCursor.getInt(3);
								fuelEntry.fuelAmount = fuelCursor.getFloat(4);
								fuelEntry.totalCost = fuelCursor.getFloat(5);
								fuelEntry.averageCost = fuelCursor.getFloat(6);
								fuelEntry.tripDistance = fuelCursor.getInt(7);
								fuelEntry.fuelUsed = fuelCursor.getFloat(8);
								fuelEntry.consumption = fuelCursor.getFloat(9);
								fuelEntry.reference = fuelCursor.getString(10);
							}
							fuelCursor.close();
						} else if (form instanceof ItemGroup) {
							ItemGroup itemGroup = (ItemGroup) form;
							Cursor componentCursor = database.db.rawQuery("SELECT UUID,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime FROM CarComponent WHERE CarFormNo="
									+ itemGroup.kind + " ORDER BY Name ASC", null);
							while (componentCursor.moveToNext()) {
								DetailedItem component = new DetailedItem();
								// Each component gets the owning form's No in its year field, and
								// components are added in name order.
								component.year = itemGroup.kind;
								component.make = componentCursor.getString(0);
								component.name = componentCursor.getString(1);
								component.specification = componentCursor.getString(2);
								component.model = componentCursor.getString(3);
								component.scale = componentCursor.getFloat(4);
								component.price = componentCursor.getDouble(5);
								component.property = componentCursor.getInt(6);
								component.validDistance = componentCursor.getInt(7);
								component.lifeTime = componentCursor.getInt(8);
								itemGroup.addItem(component);
							}
							componentCursor.close();
						}
						// Attachments are added in title order; a nonzero Uploaded value makes the
						// attachment enabled.
						Cursor attachmentCursor = database.db.rawQuery("SELECT UUID,Size,MimeType,Title,Uploaded,StatusCode FROM CarFormAttachment WHERE CarFormNo=? ORDER BY Title ASC",
								new String[]{String.valueOf(form.kind)});
						while (attachmentCursor.moveToNext()) {
							CarItem attachment = new CarItem();
							attachment.idKey = attachmentCursor.getString(0);
							attachment.size = attachmentCursor.getInt(1);
							attachment.value = attachmentCursor.getString(2);
							attachment.name = attachmentCursor.getString(3);
							attachment.enabled = attachmentCursor.getInt(4) != 0;
							attachment.order = attachmentCursor.getInt(5);
							form.addItem(attachment);
						}
						attachmentCursor.close();
					}
					database.db.setTransactionSuccessful();
				} catch (Exception e) {
					e.getMessage();
				} finally {
					database.db.endTransaction();
				}
				if (changedForms.size() > 0) {
					RequestWriter requestWriter = new RequestWriter();
					requestWriter.writeMultiPut(changedForms);
					HttpURLConnection connection = null;
					EtagRecordListParser parser;
					try {
						connection = api.postJson("PutCarForm?Id=" + carProperty.id, requestWriter, true);
						BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
						parser = new EtagRecordListParser(stream);
						stream.close();
					} catch (IOException e) {
						throw new ServerException(-10);
					} finally {
						if (connection != null) connection.disconnect();
					}
					// Only records carrying a Tag in extra are applied. The tag is parsed as an
					// int position and passed with the id and etag to updateFormEtag. A
					// non-numeric tag throws NumberFormatException, which run reports as -2.
					for (ItemMeta meta : parser.records) {
						String tag = meta.extra != null ? (String) meta.extra.get("Tag") : null;
						if (tag != null) {
							int position = Integer.parseInt(tag);
							database.updateFormEtag(position, meta.id, meta.etag);
							hasChanges = true;
						}
					}
				}
				// Picks attachments still marked not uploaded whose form row has Dirty=0, for this
				// property only.
				File carPictureDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				ArrayList<String> uuids = new ArrayList<>();
				Cursor uuidCursor = database.db.rawQuery("SELECT UUID FROM CarFormAttachment LEFT JOIN CarForm ON CarFormAttachment.CarFormNo=CarForm.No WHERE Dirty = 0 AND uploaded = 0 AND CarPropertyID =? ",
						new String[]{String.valueOf(carProperty.id)});
				while (uuidCursor.moveToNext()) {
					uuids.add(uuidCursor.getString(0));
				}
				uuidCursor.close();
				for (String uuid : uuids) {
					// The local file name is the attachment UUID followed by ".jpeg".
					File attachmentFile = new File(carPictureDirectory, Helpers.concatTwo(uuid, ".jpeg"));
					if (attachmentFile.exists()) {
						String query = "CarFormAttachment?M=Upload&CarId=" + carProperty.id + "&UUID=" + uuid;
						int status = CarApi.defaultCode;
						HttpURLConnection connection = null;
						ServerResponse parser;
						try {
							// The whole file is read into memory and sent as one request body.
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							int reading = 0;
							byte[] buffer = new byte[4096];
							FileInputStream inFile = new FileInputStream(attachmentFile);
							while ((reading = inFile.read(buffer)) > 0) {
								bytes.write(buffer, 0, reading);
							}
							inFile.close();
							byte[] data = bytes.toByteArray();
							connection = api.executeRequest(query, "image/jpeg;charset=utf-8", data, true);
							InputStream inputStream = new BufferedInputStream(connection.getInputStream());
							parser = new ServerResponse(inputStream);
							inputStream.close();
						} catch (IOException ex) {
							throw new ServerException(-10);
						} finally {
							if (connection != null) connection.disconnect();
						}
						// Code 0 marks the attachment uploaded. Any other code is stored as its
						// status and marks the pass as failed, though the remaining uploads still
						// run.
						if (parser.code == 0) {
							database.updateAttachmentStatus(0, uuid, true);
						} else {
							status = parser.getCode();
							requestSucceed = false;
							database.updateAttachmentStatus(status, uuid, false);
						}
						hasChanges = true;
					} else {
						// A missing file records status 500 and marks the pass as failed.
						requestSucceed = false;
						database.updateAttachmentStatus(500, uuid, false);
					}
				}
			}
			// Checked only after every property has been pushed. One failed upload anywhere skips
			// the whole pull phase and throws -11, which run reports as -6, so the true hasChanges
			// is never returned.
			if (!requestSucceed) throw new ServerException(-11);

			HashMap<Long, String> syncIds = new HashMap<>();
			// The LEFT JOIN yields a null token for properties that have never been synced; those
			// request the full form list.
			Cursor tokenCursor = database.db.rawQuery("SELECT Id,Token FROM CarProperty LEFT JOIN CarFormSyncToken ON CarFormSyncToken.CarPropertyId=CarProperty.Id",
					null);
			while (tokenCursor.moveToNext()) {
				syncIds.put(tokenCursor.getLong(0), tokenCursor.getString(1));
			}
			tokenCursor.close();
			Set<Long> propertyIds = syncIds.keySet();
			for (Long key: propertyIds) {
				String syncToken = syncIds.get(key);
				HttpURLConnection connection = null;
				EtagRecordListParser parser;
				try {
					if (syncToken == null) {
						connection = api.postForm("CarForm?Id=" + key, null, true);
					} else {
						connection = api.postForm("CarForm?Id=" + key + "&SyncToken=" + syncToken, null, true);
					}
					BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
					parser = new EtagRecordListParser(stream);
					stream.close();
				} catch (IOException e) {
					throw new ServerException(-10);
				} finally {
					if (connection != null) connection.disconnect();
				}
				ArrayList<Long> outdatedIds = new ArrayList<Long>();
				ArrayList<Long> deletedIds = new ArrayList<Long>();
				LongSparseArray<String> formEtags = new LongSparseArray<>();
				// Records the server marks as not existing are deleted locally. The rest become
				// candidates, with their server etags kept in formEtags.
				for (ItemMeta meta : parser.records) {
					if (!meta.exists) {
						deletedIds.add(meta.id);
					} else {
						formEtags.put(meta.id, meta.etag);
						outdatedIds.add(meta.id);
					}
				}
				// Remove local forms that were removed on the server
				if (deletedIds.size() > 0) {
					database.deleteForms(deletedIds);
					hasChanges = true;
				}
				// Collect local forms whose etag differs from the server's
				ArrayList<Long> fuelLogIds = new ArrayList<Long>();
				// getEtagsByIds returns local etags for the candidates stored locally. Those with
				// a different etag go to fuelLogIds for an update, and every matched id leaves
				// outdatedIds, so the remainder are forms with no local row. Example: server ids
				// 10 and 11, local 10 with an older etag: 10 is updated and 11 is inserted.
				Map<Long, String> localEtags = database.getEtagsByIds(outdatedIds);
				java.util.Set<Map.Entry<Long, String>> entries = localEtags.entrySet();
				for (Map.Entry<Long, String> entry : entries) {
					Long formId = entry.getKey();
					// oldVal holds the server's etag and newVal the local one.
					String oldVal = formEtags.get(formId);
					String newVal = entry.getValue();
					if (!oldVal.equals(newVal)) {
						fuelLogIds.add(formId);
					}
					outdatedIds.remove(formId);
				}
				// Fetch and update the changed forms
				if(fuelLogIds.size() > 0) {
					RequestWriter requestWriter = new RequestWriter();
					requestWriter.writeMultiGetIds(fuelLogIds);
					// The same call fetches full forms for both the update list and the insert
					// list; upserting and inserting are then kept separate.
					final FuelLogListParser reader = api.getCarInfo(key, requestWriter);
					if (reader.fuelLogs.size() > 0) {
						database.upsertForms(reader.getFuelLogs());
						hasChanges = true;
					}
				}
				// Fetch and insert the forms missing locally
				if (outdatedIds.size() > 0) {
					RequestWriter requestWriter = new RequestWriter();
					requestWriter.writeMultiGetIds(outdatedIds);
					final FuelLogListParser reader = api.getCarInfo(key, requestWriter);
					if (reader.fuelLogs.size() > 0) {
						database.insertForms(reader.getFuelLogs());
						hasChanges = true;
					}
				}
				// The token from this response is stored after the property's changes are applied;
				// the next request for this property carries it.
				database.saveSyncToken(key, parser.getSyncToken());
			}
			return hasChanges;
		}

		/**
		 * The main logic of data synchronization is implemented in the method. Synchronizations are done in the following sequences:
		 * 1. User profile information
		 * 2. Predefined car information (car catalog)
		 * 3. Car properties
		 * 4. Car receipt records
		 *
		 * Errors are reported from the server as response code contained in a ServerException.
		 */
		@Override
		@SuppressLint("SuspiciousIndentation")
		public final void run() {
			try {
				boolean changed = false;
				// Returning here still runs finally: database is null so no close happens, syncing
				// is cleared and the service stops.
				if (!Utility.isNetworkAvailable(SyncService.this)) { // no network access
					notifyProgress(SyncService.this, -4);
					return;
				}
				database = new CarDatabase(SyncService.this);
				database.open();
				account = ConfigClient.instance.getUserInfo();
				if (account != null) {
					notifyStart(SyncService.this);
					api = new ApiClient(SyncService.this);
					// The order is fixed: sign in, catalog, properties, then forms. Each call sits
					// left of || so it always runs, even once changed is true.
					if(syncAccount()) {
						changed = syncCarInfos() || changed;
						changed = syncCarProperties() || changed;
						changed = syncForms() || changed;
						if (changed) {
							// After any change, the profile is refetched and stored, a toast is
							// shown and the widgets are refreshed.
							final UserInfoParser parser = api.getProfile();
							ConfigClient.instance.putUserInfo(parser.getUserInfo());
							Toast.makeText(getApplicationContext(), R.string.synchronize_finish, Toast.LENGTH_SHORT).show();
							// Post synchronization update to widget
							AppWidget.updateAll(getApplicationContext());
						}
						// The sync time is saved after every pass that completes, whether or not
						// data changed.
						ConfigClient.instance.putLong(System.currentTimeMillis(), "LastSyncTime");
						notifyStateChanged(SyncService.this, changed);
					} else {
						notifyProgress(SyncService.this, -1);
					}
				} else {
					notifyProgress(SyncService.this, -3);
				}
			}
			catch(ServerException e) {
				// Maps server error codes to progress codes for the callbacks; see notifyProgress
				// for the meanings.
				switch (e.errorCode) {
				case -11:
					notifyProgress(SyncService.this, -6);
					break;
				case -7:
					notifyProgress(SyncService.this, -5);
					break;
				case -3:
					notifyProgress(SyncService.this, -3);
					break;
				case -2:
					notifyProgress(SyncService.this, -1);
					break;
				default:
					notifyProgress(SyncService.this, -2);
				}			
			}
			catch(Exception ex) {
				notifyProgress(SyncService.this, -2);
			}
			finally {
				// Runs on every exit path, so a failure can never leave syncing stuck at true and
				// block later requests.
				if (database != null)  database.close();
				syncing = false;
				SyncService.this.stopSelf();
			}
		}
	}

	/**
	 *  Task performed to reset all the local data and sign out.
	 */
	public final class ResetTask implements Runnable {
		@Override
		public final void run () {
			// Uses its own database instance, separate from any SyncTask's.
			CarDatabase database = new CarDatabase(SyncService.this);
			database.open();
			// All drops share one transaction. If one fails, the exception is swallowed,
			// everything is rolled back, and onCreate below still runs.
			database.db.beginTransaction();
			try {
				database.db.execSQL("DROP TABLE IF EXISTS System");

				// Car related tables
				database.db.execSQL("DROP TABLE IF EXISTS CarInfo");
				database.db.execSQL("DROP TABLE IF EXISTS CarProperty");

				// Car related tables
				database.db.execSQL("DROP TABLE IF EXISTS CarRecord");
				database.db.execSQL("DROP INDEX IF EXISTS CarRecordIxDate");

				database.db.execSQL("DROP TABLE IF EXISTS CarFormSyncToken");
				database.db.execSQL("DROP TABLE IF EXISTS CarForm");

				database.db.execSQL("DROP TABLE IF EXISTS CarFormAttachment");
				database.db.execSQL("DROP TABLE IF EXISTS CarComponent");
				database.db.execSQL("DROP INDEX IF EXISTS CarComponentIxCarFormNoUUID");

				database.db.execSQL("DROP TABLE IF EXISTS CarFuel");
				database.db.execSQL("DROP TABLE IF EXISTS CarFuelIxUUID");

				// Notification table
				database.db.execSQL("DROP TABLE IF EXISTS Notification");

				// Message table
				database.db.execSQL("DROP TABLE IF EXISTS Message");
				database.db.execSQL("DROP TABLE IF EXISTS MessageMemberInfo");
				database.db.execSQL("DROP TABLE IF EXISTS MessageGroupMember");
				database.db.execSQL("DROP TABLE IF EXISTS EventInfo;");
				database.db.setTransactionSuccessful();
			}
			catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}
			finally {
				database.db.endTransaction();
			}
			// Calls the database's onCreate on the emptied database after the transaction has
			// ended, then closes it.
			database.onCreate(database.db);
			database.close();
			File avatar = Utility.getAvatarFile(SyncService.this);
			if (avatar.exists()) {
				avatar.delete();
			}
			// Signing out and notifying callbacks happen after the local data is gone, whatever
			// the result of the drops.
			ServerApi.signOut(new ApiClient(SyncService.this), null);
			// Reports the reset through onError. Unlike the notify methods, a RemoteException here
			// stops the broadcast for the remaining callbacks.
			final int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callbacks.getBroadcastItem(i).onError();
				}
				catch (RemoteException e) {
					e.printStackTrace();
					break;
				}
			}
			callbacks.finishBroadcast();
		}
	}

	/**
	 * Starts a synchronization for intents addressed to this package, provided that a user is signed in.
	 */
	@Override
	public final void onHandleWork(Intent intent) {
		// Intents addressed to another package are ignored. For this package, lastSyncTime is
		// updated even when no user is signed in.
		if (this.getPackageName().equals(intent.getPackage())) {
			// Synchronize data if the session has been initialized.
			if (ConfigClient.instance.hasUserInfo()) {
				startSyncTask();
			}
			// Reset the last sync time.
			lastSyncTime = System.currentTimeMillis();
		}
	}

	/**
	 * Synchronized on the service instance, so the check and set of syncing cannot interleave
	 * between two callers on the same instance. Each accepted call posts a new SyncTask.
	 */
	public final synchronized void startSyncTask() {
		if (!syncing) {
			syncing = true;
			handler.post(new SyncTask());
		}
	}

	/**
	 * Return the binder for intents addressed to this package. A boot-completed intent starts a
	 * synchronization instead, and no binder is returned.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		// Only intents addressed to this package receive the binder. Any other intent returns
		// null, after optionally starting a sync on boot.
		if (this.getPackageName().equals(intent.getPackage())) {
			return binder;
		}
		else {
			// Boot completion starts a sync for a signed-in user and updates lastSyncTime either
			// way.
			if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) { 
				if (ConfigClient.instance.hasUserInfo()) {
					startSyncTask();
				}
				// Reset the last sync time.
				lastSyncTime = System.currentTimeMillis();
			}
			return null;
		}
	}

	/**
	 * Initialize the synchronization service when it is being created. At this moment, it will register an alarm manager to run service periodically for synchronization.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		// Because handler is static, the thread and the alarm are set up once per process; later
		// service instances skip this block.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("PostThread");
			thread.start();
			handler = new Handler(thread.getLooper());
			// The calendar holds the current time, so the first alarm fires right away and later
			// ones follow at the repeat interval.
			Calendar calendar = Calendar.getInstance();
			// Create the service intent
			Intent serviceIntent = new Intent(this, SyncService.class);
			serviceIntent.setPackage(getPackageName());
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Create the service alarm manager
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// The immutable flag is added only above API level M. FLAG_UPDATE_CURRENT reuses the
			// same pending intent for request code 0.
			PendingIntent alarmIntent = PendingIntent.getService(this, 0, serviceIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			// Start the service every three days
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 259200000L, alarmIntent);
		}
	}

	/**
	 * Only calls the superclass. The static handler and its thread keep running for the next
	 * instance.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}	

	/**
	 * Starts a synchronization if the last one was more than a day ago.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		long currentTime = System.currentTimeMillis();
		// 0x5265C00 is 86,400,000 ms, or 24 hours. A trigger 10 hours after the last does nothing;
		// one 25 hours after starts a sync for a signed-in user and resets the timer.
		if (currentTime - lastSyncTime > 0x5265C00) {
			// Do not sync if the user is not signed in.
			if (ConfigClient.instance.hasUserInfo()) {
				startSyncTask();
			}
			// Reset the last sync time.
			lastSyncTime = currentTime;
		}
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Client interface to schedule synchronization operations or to register a callback object with the service.
	 */
	public final class SyncServiceBinder extends ISyncServiceBinder.Stub {
		/**
		 * Request a reset of all the local data.
		 */
		@Override
		public final void stopSync() {
			// The reset is posted to the same handler thread, so it runs only after any sync
			// already queued or running has finished.
			synchronized(SyncService.this) {
				handler.post(new ResetTask());
			}
		}

		/**
		 * Forward the request to all the registered callbacks.
		 */
		@Override
		public final void startSync() {
			// Starts nothing itself; it asks each callback through onSyncRequested. A
			// RemoteException stops the remaining callbacks.
			final int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callbacks.getBroadcastItem(i).onSyncRequested();
				}
				catch (RemoteException e) {
					e.printStackTrace();
					break;
				}
			}
			callbacks.finishBroadcast();
		}

		/**
		 * Request the query of the synchronization status.
		 * 
		 * @return True if synchronization is already in progress.
		 */
		@Override
		public final boolean isSyncing() {
			// Reads the static flag without locking.
			return syncing;
		}

		/**
		 * Request synchronization to be performed asynchronously.
		 */
		@Override
		public final void requestSync() {
			// Subject to the same guard as every other trigger: ignored while a sync is pending or
			// running.
			startSyncTask();
		}

		/**
		 * Register a callback to be invoked with required synchronization result.
		 */
		@Override
		public final void registerCallback(ISyncServiceCallback callback) {
			// A null callback is ignored instead of being registered.
			if (callback != null) callbacks.register(callback);
		}

		/**
		 * Deregister a callback when the synchronization result is no longer needed.
		 */
		@Override
		public final void unregisterCallback(ISyncServiceCallback callback) {
			// A null callback is ignored.
			if (callback != null) callbacks.unregister(callback);
		}
	}

	/**
	 * Load our native library.
	 */
	static {
		// Runs once when the class is first loaded: the native library is loaded before the native
		// LoadLibrary method is called.
		System.loadLibrary("Iknow99");
		LoadLibrary();
	}

	public static native void LoadLibrary();
}
