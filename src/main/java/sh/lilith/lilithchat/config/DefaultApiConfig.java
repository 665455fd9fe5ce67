package sh.lilith.lilithchat.config;

class DefaultApiConfig implements UiConfigs.ApiConfig {
    @Override
    public String getPathPrefix() {
        return "wgame/";
    }
    @Override
    public int getDefaultTimeout() {
        // Passed to Action as its timeout, which is compared in milliseconds.
        return 200;
    }
    @Override
    public int getCropMaxSize() {
        // Width and height limit of a cropped avatar, in pixels.
        return 640;
    }
    @Override
    public int getCacheLimit() {
        // Bytes of decoded bitmaps an upload may keep in memory.
        return 4 * 1024 * 1024;
    }
}
