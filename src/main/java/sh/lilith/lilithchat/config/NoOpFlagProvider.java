/*
 * Flag provider whose isEnabled always answers false.
 */
package sh.lilith.lilithchat.config;

public class NoOpFlagProvider implements UiConfigs.FlagProvider {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
