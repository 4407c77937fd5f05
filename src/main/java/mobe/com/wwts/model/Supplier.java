/*
 * Serializable record of one catalogue supplier: its id, display name, logo URL, country and
 * category names, last update and a map of languages. The collection getters hand out the live
 * lists and map, which start empty rather than null, so callers fill them in place.
 */
package mobe.com.wwts.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Supplier implements Serializable{
    private String id;
    private String name;
    private String logoUrl;
    private ArrayList<String> countries = new ArrayList<String>();
    private ArrayList<String> categories = new ArrayList<String>();
    /**
     * This stays null until set; the tests expect it set after a supplier's archive downloads and
     * still null after a 404.
     */
    private Date lastUpdate;
    private HashMap<String,String> languages = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public ArrayList<String> getCountries() {
        return countries;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public HashMap<String, String> getLanguages() {
        return languages;
    }
}
