package com.zaltavex.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cat of the user. Built from the server JSON, stored as CatRealm and passed to screens as a
 * Parcelable.
 */
public class Cat implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public Cat createFromParcel(Parcel source) {
            return new Cat(source);
        }

        @Override
        public Cat[] newArray(int size) {
            return new Cat[size];
        }
    };

    private int id;
    private int primaryOwner;
    private String name;
    private Date dob;
    private String race;
    private String gender;
    private boolean sterilized;
    private int weight;
    private String image;
    private String tag;
    private boolean isNew;

    public Cat() {

    }

    /**
     * Only "id" is required. The strings come from optString, so a JSON null becomes the text
     * "null", which the screens treat as missing for image, tag and race. "dob" is read as
     * yyyy-MM-dd; anything else leaves dob null. "weight" is in grams.
     */
    public Cat(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setPrimaryOwner(jsonObject.optInt("primary_owner"));
        setName(jsonObject.optString("name"));
        try {
            setDob(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(jsonObject.optString("dob")));
        } catch (ParseException e) {
            setDob(null);
        }
        setRace(jsonObject.optString("race"));
        setGender(jsonObject.optString("gender"));
        setSterilized(jsonObject.optBoolean("sterilized"));
        setWeight(jsonObject.optInt("weight"));
        setImage(jsonObject.optString("image"));
        setTag(jsonObject.optString("tag"));
        setNew(jsonObject.optBoolean("is_new"));
    }

    /**
     * Reads in the order writeToParcel writes. A null dob travels as -1.
     */
    private Cat(Parcel source) {
        this.id = source.readInt();
        this.primaryOwner = source.readInt();
        this.name = source.readString();
        long dobTime = source.readLong();
        this.dob = dobTime == -1 ? null : new Date(dobTime);
        this.race = source.readString();
        this.gender = source.readString();
        this.sterilized = source.readInt() == 1;
        this.weight = source.readInt();
        this.image = source.readString();
        this.tag = source.readString();
        this.isNew = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(primaryOwner);
        dest.writeString(name);
        dest.writeLong(dob == null ? -1 : dob.getTime());
        dest.writeString(race);
        dest.writeString(gender);
        dest.writeInt(sterilized ? 1 : 0);
        dest.writeInt(weight);
        dest.writeString(image);
        dest.writeString(tag);
        dest.writeInt(isNew ? 1 : 0);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrimaryOwner() {
        return primaryOwner;
    }

    public void setPrimaryOwner(int primaryOwner) {
        this.primaryOwner = primaryOwner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean getSterilized() {
        return sterilized;
    }

    public void setSterilized(boolean sterilized) {
        this.sterilized = sterilized;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Named getNew rather than isNew so that Kotlin reads it as the property "new".
     */
    public boolean getNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * The name, as shown by the cat spinner.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Equality uses only id, so a Cat holding just an id finds the full one in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cat cat = (Cat) o;
        return id == cat.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
