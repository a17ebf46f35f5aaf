/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.IronSourceSegment): the
 * user segment sent with ad requests. Each setter keeps a value only if it is valid (age 1-199,
 * gender "male"/"female", level 1-999999, a positive creation date, in-app total 0-999999.99,
 * names and custom pairs of at most 32 letters or digits, at most 5 custom pairs), as the SDK does;
 * the getters read the segment back.
 */
package com.ironsource.mediationsdk;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class IronSourceSegment {
    private static final String TAG = "IronSourceSegment";
    private static final int MAX_CUSTOMS = 5;

    private int age = -1;
    private String gender;
    private int level = -1;
    private long userCreationDate = -1;
    private double iapTotal = -1;
    private Boolean isPaying;
    private String segmentName;
    private final List<Pair<String, String>> customs = new ArrayList<>();

    private static boolean isValidName(String value) {
        return value != null && !value.isEmpty() && value.length() <= 32 && value.matches("[A-Za-z0-9]+");
    }

    public void setAge(int age) {
        if (age > 0 && age <= 199) this.age = age; else Log.w(TAG, "invalid age " + age);
    }

    public void setGender(String gender) {
        if (gender != null && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
            this.gender = gender.toLowerCase();
        } else {
            Log.w(TAG, "invalid gender " + gender);
        }
    }

    public void setLevel(int level) {
        if (level > 0 && level <= 999999) this.level = level; else Log.w(TAG, "invalid level " + level);
    }

    public void setUserCreationDate(long date) {
        if (date > 0) this.userCreationDate = date; else Log.w(TAG, "invalid user creation date " + date);
    }

    public void setIAPTotal(double total) {
        if (total >= 0 && total <= 999999.99) this.iapTotal = total; else Log.w(TAG, "invalid iap total " + total);
    }

    public void setIsPaying(boolean isPaying) {
        this.isPaying = isPaying;
    }

    public void setSegmentName(String name) {
        if (isValidName(name)) this.segmentName = name; else Log.w(TAG, "invalid segment name " + name);
    }

    public void setCustom(String key, String value) {
        if (isValidName(key) && isValidName(value) && customs.size() < MAX_CUSTOMS) {
            customs.add(Pair.create(key, value));
        } else {
            Log.w(TAG, "custom segment parameter refused: " + key);
        }
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public int getLevel() {
        return level;
    }

    public long getUserCreationDate() {
        return userCreationDate;
    }

    public double getIAPTotal() {
        return iapTotal;
    }

    public Boolean getIsPaying() {
        return isPaying;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public List<Pair<String, String>> getCustoms() {
        return customs;
    }
}
