// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

/**
 * The button the user pressed in a confirm box. getValue() is the key of the button-name map passed to
 * IFormView.showConfirm; nothing in the module shows the numbers, so the usual message-box result numbers are used.
 */
public enum MessageBoxResult {
    Cancel(2),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
