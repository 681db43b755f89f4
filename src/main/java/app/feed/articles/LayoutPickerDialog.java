/*
 * The caller sets module, moduleId and listener on the instance before showing it. onCreateDialog
 * looks up the module's layout in the layout values to decide which row starts checked. A tap
 * saves the chosen value for moduleId in the database, then tells the listener and dismisses the
 * dialog. onDismiss then forwards to the dismiss listener.
 */
package app.feed.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.Arrays;

/**
 * Lists the article layouts with the module's current one marked. A choice is stored for the
 * module and handed to the listener.
 */
public class LayoutPickerDialog extends DialogFragment {

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] values = getResources().getStringArray(R.array.layout_values);
        // A null module, or a layout missing from the values, gives -1, so no row starts checked.
        int checked = module != null ? Arrays.asList(values).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout_picker_title)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                    appContext.database.setModuleLayout(moduleId, values[which]);
                    if (listener != null) {
                        listener.onLayoutSelected(values[which]);
                    }
                    // Dismissing runs onDismiss below, which also reaches the dismiss listener.
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // DialogFragment's own dismissal runs before the caller's listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
