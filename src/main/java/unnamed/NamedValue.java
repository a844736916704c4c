package unnamed;

/**
 * A form control that carries a name and a value to send.
 */
interface NamedValue {
    String getName();

    /**
     * The value sent under getName, which may differ from the label shown.
     */
    String getValue();
}
