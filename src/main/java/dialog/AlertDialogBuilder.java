/*
 * Fluent builder that only records settings into a Params object and leaves every system call to
 * show. Each setter returns this so calls can chain. show builds a fresh AlertDialog.Builder from
 * whatever Params holds at that moment, so Params can also be filled directly.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框构建器：先把标题、内容、列表和按钮记在 params 里，show() 时交给系统 AlertDialog。
 */
public final class AlertDialogBuilder {

    /** What the dialog shows; callers may fill it directly before show(). */
    public static final class Params {
        public CharSequence title;
        public CharSequence message;
        public CharSequence[] items;
        public DialogInterface.OnClickListener itemsListener;
        /** -1 gives a plain list; 0 or more gives a single-choice list with that row checked. */
        public int checkedItem = -1;
        public View view;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
    }

    public final Context context;
    public final Params params = new Params();

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        params.message = message;
        return this;
    }

    public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        params.items = items;
        params.itemsListener = listener;
        // Resetting checkedItem means a later setItems turns an earlier single-choice list back
        // into a plain one.
        params.checkedItem = -1;
        return this;
    }

    /**
     * Alias for setItems that resets the checked row in the same way.
     */
    public AlertDialogBuilder items(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return setItems(items, listener);
    }

    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        // setItems runs first because it resets checkedItem; the checked row is stored after it.
        setItems(items, listener);
        params.checkedItem = checkedItem;
        return this;
    }

    public AlertDialogBuilder setView(View view) {
        params.view = view;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveText = text;
        params.positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeText = text;
        params.negativeListener = listener;
        return this;
    }

    public AlertDialog show() {
        Params p = params;
        // The title, message and view are passed on as they are, null included.
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(p.title).setMessage(p.message).setView(p.view);
        if (p.items != null) {
            if (p.checkedItem >= 0) b.setSingleChoiceItems(p.items, p.checkedItem, p.itemsListener);
            else b.setItems(p.items, p.itemsListener);
        }
        // A button is added only when its text is set, so a listener given without text is
        // dropped.
        if (p.positiveText != null) b.setPositiveButton(p.positiveText, p.positiveListener);
        if (p.negativeText != null) b.setNegativeButton(p.negativeText, p.negativeListener);
        // Each call builds and shows a new dialog from the current Params and returns it.
        return b.show();
    }
}
