package reflex.smartcafe.coffee_tea_brewing.CountryPicker;

/**
 * One built-in region: its name and the flag drawables for a plain and a selected row.
 */
public class CountryObject {
    private final String regionName;
    private final int regionImageid;
    private final int regionImageSelectedid;

    public CountryObject(String regionName, int regionImageid, int regionImageSelectedid) {
        this.regionName = regionName;
        this.regionImageid = regionImageid;
        this.regionImageSelectedid = regionImageSelectedid;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getRegionImageid() {
        return regionImageid;
    }

    public int getRegionImageSelectedid() {
        return regionImageSelectedid;
    }
}
