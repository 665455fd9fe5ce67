/*
 * Plain holder of the values a JS bundle load is made for; its caller fills the public fields
 * directly, and nothing checks them.
 */
package sh.lilith.lilithchat.react.loader.model;

/**
 * What the JS bundle is loaded for: the access type, SDK version, user and device.
 */
public class BundleLoadParams {
    public int accessType;
    public String sdkVersion;
    public String userId;
    public String androidId;
    public String storagePath;
    public String brand;
    public String model;
    public String osVersion;
}
