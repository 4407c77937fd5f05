/*
 * Holds the user's current selections and the known country list as one process-wide instance,
 * created lazily by getInstance because the constructor is private. WebService.sync appends each
 * supplier's countries to the list returned by getCountries and sorts that list in place, so every
 * caller shares the same list object until setCountries replaces it. The other fields are plain
 * values with getters and setters.
 */
package mobe.com.wwts.model;

import java.util.ArrayList;

public class AppState {
    public static final String[] CATEGORIES = {"cucina", "salotto", "saladapranzo", "bagno", "camera", "cameretta",
            "cabina", "studio", "luce", "accessori", "outdor", "rivestimenti"};
    private static AppState instance = null;
    /**
     * Starts as an empty list rather than null, so sync can add countries to it without calling
     * setCountries first.
     */
    private ArrayList<String> countries = new ArrayList<String>();
    private String selectedCountry;
    private boolean downloaded;
    private String selectedCategory;
    private int selectedCategoryIndex;
    private Supplier selectedSupplier;


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    private AppState() {
    }


    public ArrayList<String> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<String> countries) {
        this.countries = countries;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public int getSelectedCategoryIndex() {
        return selectedCategoryIndex;
    }

    public void setSelectedCategoryIndex(int selectedCategoryIndex) {
        this.selectedCategoryIndex = selectedCategoryIndex;
    }

    public Supplier getSelectedSupplier() {
        return selectedSupplier;
    }

    public void setSelectedSupplier(Supplier selectedSupplier) {
        this.selectedSupplier = selectedSupplier;
    }
}
