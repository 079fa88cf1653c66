package model;

import java.io.Serializable;
import java.util.ArrayList;

import app.car.ModelName;

/** A forum category with its sub-categories (Forum?M=Category). */
public class ForumClass implements Serializable {
    public String name;
    public final ArrayList<ModelName> subClasses = new ArrayList<>();
}
