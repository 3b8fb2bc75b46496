package ai.welratec.typeless2;

/**
 * Base of the settings pages. MainActivity calls buildHome, then buildSettingsPages, then
 * updateState on every page; a page overrides only the steps it takes part in.
 */
abstract class SettingsPage {
    final MainActivity host;

    SettingsPage(MainActivity host) {
        this.host = host;
    }

    public void buildHome() {}

    public void buildSettingsPages() {}

    public void updateState() {}
}
