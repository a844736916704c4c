package unnamed;

/**
 * One row of the launcher menu: the label shown and the action AppLauncher.handleItem runs.
 */
final class MenuItem {
    private final String label;
    private final String action;

    /**
     * The action is a "cmd:" string that AppLauncher.handleItem compares and turns into a request
     * path.
     */
    MenuItem(String label, String action) {
        this.label = label;
        this.action = action;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getAction() {
        return this.action;
    }
}
