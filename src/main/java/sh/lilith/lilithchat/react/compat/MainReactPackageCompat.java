/*
 * Only forwards the given MainPackageConfig to MainReactPackage, so the core modules and views use
 * whatever configuration the caller built into it.
 */
package sh.lilith.lilithchat.react.compat;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;

/**
 * React Native's main package (core modules and views), with the chat's Fresco configuration.
 */
public class MainReactPackageCompat extends MainReactPackage {
    public MainReactPackageCompat(MainPackageConfig config) {
        super(config);
    }
}
