package fnlib.core.cloud.ota.model;

/**
 * Newest camera firmware for one model as the update server describes it.
 */
public class FirmwareInfo {
    public String model;
    public String name;
    public String version;
    public String date;
    public String url;
}
