package fnlib.core.cloud.ota.model;

/**
 * Newest app release as the update server describes it.
 */
public class SoftwareInfo {
    public String name;
    public String version;
    public String date;
    public String url;
}
