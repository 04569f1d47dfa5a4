/*
 * Pairs text with a display kind, both set only in the constructor; BaseFragment shows TOAST as a
 * short toast and DIALOG as a message dialog.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

public class UiMessage {
    private Kind kind;
    private String text;

    public UiMessage(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public Kind getKind() {
        return this.kind;
    }

    public enum Kind {
        TOAST, DIALOG
    }
}
