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
}
