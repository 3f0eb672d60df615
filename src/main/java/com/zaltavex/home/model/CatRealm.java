/*
 * Keeps a cat as a Realm row with one column per Cat field, and toCat turns a row back into a
 * plain Cat. Realm backs each managed object with its own subclass, so the getters and setters on
 * such an object read and write the database, and a setter must run inside a write transaction.
 */
package com.zaltavex.home.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Database copy of Cat. Queries name the Java fields "id", "name" and "tag".
 */
public class CatRealm extends RealmObject {

    /**
     * Primary key: the database holds at most one cat per id.
     */
    @PrimaryKey
    private int id;
    @RealmField("primary_owner")
    private int primaryOwner;
    @RealmField("name")
    private String name;
    @RealmField("dob")
    private Date dob;
    @RealmField("race")
    private String race;
    @RealmField("gender")
    private String gender;
    @RealmField("sterilized")
    private boolean sterilized;
    @RealmField("weight")
    private int weight;
    @RealmField("image")
    private String image;
    @RealmField("tag")
    private String tag;
    /**
     * A Java field cannot be called "new"; getNew()/setNew() give Kotlin the property "new".
     */
    @RealmField("is_new")
    private boolean isNew;

    /**
     * Realm needs a public no-argument constructor to build objects when it reads rows.
     */
    public CatRealm() {
    }

    public int getId() {
        return id;
    }

    /**
     * id is the primary key, so set it before the object is added to Realm; Realm refuses a change
     * to it on a managed object.
     */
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

    public boolean getNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Copies every field, id included, into a new Cat. A field added here must be copied too.
     */
    public Cat toCat() {
        // The result is an ordinary, unmanaged object, so it can outlive the Realm instance and be
        // used on other threads, and edits to it leave the stored row as it was.
        final Cat cat = new Cat();
        cat.setId(id);
        cat.setPrimaryOwner(primaryOwner);
        cat.setName(name);
        cat.setDob(dob);
        cat.setRace(race);
        cat.setGender(gender);
        cat.setSterilized(sterilized);
        cat.setWeight(weight);
        cat.setImage(image);
        cat.setTag(tag);
        cat.setNew(isNew);
        return cat;
    }
}
