package com.lorrinor.database.models;

import android.content.Context;

import com.lorrinor.R;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.util.Utility;

import java.util.Calendar;

import app.model.CarProperty;

/**
 * A user's car (a CarProperty row) together with the CarInfo row it is joined to. The per-car
 * settings are packed into the Flag column: bits 0-1 distance unit (0 km, 1 mile), bits 2-3
 * volume unit (0 liter, 1 US gallon, 2 UK gallon), bits 4-7 fuel economy type, bits 8-11 kind
 * (position in car_kind), bit 12 inspection alarm, bit 13 insurance alarm, bits 16-23 alarm
 * period in days.
 */
public class CarPropertyObject extends CarProperty {
    public CarInfo carInfo;

    public final int getFlagBits(int shift, int mask) {
        return (flag >> shift) & mask;
    }

    public final void setFlagBits(int shift, int mask, int value) {
        flag = (flag & ~(mask << shift)) | ((value & mask) << shift);
    }

    public final int getDistanceUnit() { return getFlagBits(0, 0x3); }

    public final void setDistanceUnit(int unit) { setFlagBits(0, 0x3, unit); }

    public final int getVolumeUnit() { return getFlagBits(2, 0x3); }

    public final void setVolumeUnit(int unit) { setFlagBits(2, 0x3, unit); }

    public final int getFuelEconomyType() { return getFlagBits(4, 0xF); }

    public final void setFuelEconomyType(int type) { setFlagBits(4, 0xF, type); }

    public final int getKind() { return getFlagBits(8, 0xF); }

    public final void setKind(int kind) { setFlagBits(8, 0xF, kind); }

    public final boolean isAlarmInspection() { return getFlagBits(12, 0x1) != 0; }

    public final void setAlarmInspection(boolean on) { setFlagBits(12, 0x1, on ? 1 : 0); }

    public final boolean isAlarmInsuranceExpire() { return getFlagBits(13, 0x1) != 0; }

    public final void setAlarmInsuranceExpire(boolean on) { setFlagBits(13, 0x1, on ? 1 : 0); }

    /**
     * Days before a due date that the alarm fires; 0 is off.
     */
    public final int getAlarmPeriod() { return getFlagBits(16, 0xFF); }

    public final void setAlarmPeriod(int days) { setFlagBits(16, 0xFF, days); }

    public final int getCarType() {
        return carInfo == null ? 0 : carInfo.type;
    }

    /**
     * The odometer in the car's distance unit (it is stored in kilometers).
     */
    public final int getOdometer() {
        return getDistanceUnit() == 0 ? odometer : Utility.kilometersToMilesRounded(odometer);
    }

    /**
     * Liters kept as reserve: the reserve percentage of the tank capacity.
     */
    public final double getReserveFuel() {
        return fuelCapacity * reserveFuelPCT / 100.0;
    }

    /**
     * Liters in the tank at a gauge level in percent. A fuel curve of n points gives the filled
     * percentage at gauge levels 0, 100/(n-1), …, 100 and is interpolated; without one the gauge
     * is linear.
     */
    public final double pct2fuelVolume(int pct) {
        double level = Math.max(0, Math.min(100, pct));
        Double[] curve = fuelCurve;
        if (curve == null || curve.length < 2) {
            return fuelCapacity * level / 100.0;
        }
        double step = 100.0 / (curve.length - 1);
        int i = Math.min((int) (level / step), curve.length - 2);
        double lo = curve[i] == null ? 0 : curve[i];
        double hi = curve[i + 1] == null ? 0 : curve[i + 1];
        double filled = lo + (hi - lo) * (level - i * step) / step;
        return fuelCapacity * filled / 100.0;
    }

    /**
     * The gauge level in percent (0 to 100) at which the tank holds this many liters: the inverse
     * of pct2fuelVolume, found by bisection since the curve only rises.
     */
    public final int volume2pct(double volume) {
        if (volume <= pct2fuelVolume(0)) return 0;
        if (volume >= pct2fuelVolume(100)) return 100;
        int lo = 0, hi = 100;
        while (hi - lo > 1) {
            int mid = (lo + hi) / 2;
            if (pct2fuelVolume(mid) < volume) lo = mid; else hi = mid;
        }
        return volume - pct2fuelVolume(lo) < pct2fuelVolume(hi) - volume ? lo : hi;
    }

    /**
     * Age since the register date (yyyy-MM or yyyy-MM-dd), in years and months; "none" without a
     * date.
     */
    public final String getAgeString(Context context) {
        if (registerDate == null || registerDate.length() < 7) {
            return context.getString(R.string.none);
        }
        int year, month;
        try {
            year = Integer.parseInt(registerDate.substring(0, 4));
            month = Integer.parseInt(registerDate.substring(5, 7));
        } catch (NumberFormatException e) {
            return context.getString(R.string.none);
        }
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - year) * 12 + (now.get(Calendar.MONTH) + 1 - month);
        if (months < 0) months = 0;
        if (months < 12) {
            return context.getString(R.string.date_for_month, months);
        }
        if (months % 12 == 0) {
            return context.getString(R.string.date_for_year, months / 12);
        }
        return context.getString(R.string.date_for_year_month, months / 12, months % 12);
    }

    public final String getInspectionDate(Context context) {
        return inspExpireDate == null ? context.getString(R.string.none) : inspExpireDate;
    }

    public final String getInsuranceExpireDate(Context context) {
        return insuranceExpireDate == null ? context.getString(R.string.none) : insuranceExpireDate;
    }
}
