/*
 * Builds a bottom sheet dialog around a vertical list fed by the caller's adapter and shows it at
 * once.
 */
package com.ralrinix.fps.utils;

import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;

/**
 * Shows a list as a bottom sheet.
 */
public class BottomSheetHelper {

    /**
     * Inflates the layout, which must hold a RecyclerView with the id recyclerView, shows the
     * adapter's rows in it and returns the shown dialog, so the caller can dismiss it when a row
     * is picked.
     */
    public static BottomSheetDialog showBottomSheet(AppCompatActivity activity, BaseRecyclerAdapter adapter, int layoutResId) {
        // The layout is inflated with no parent because the sheet's root only gets one in
        // setContentView below.
        View sheetView = activity.getLayoutInflater().inflate(layoutResId, null);
        // Null when the layout has no view with that id, in which case the next line throws
        // NullPointerException.
        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(sheetView);
        // The dialog is already showing when returned; the caller only keeps it to dismiss it.
        dialog.show();
        return dialog;
    }
}
