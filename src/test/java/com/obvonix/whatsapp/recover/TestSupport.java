package com.obvonix.whatsapp.recover;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Map;

/** What several tests set up. */
public final class TestSupport {
    public static final String[] PERMISSIONS = {Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Robolectric's clock starts in 1970, and the day labels read it: set it to the real time. */
    public static long now() {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        return now;
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own files folder. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The row at a list position, laid out tall enough to hold every row of a test. */
    public static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls a list one short screen high to a position, and gives that row. */
    public static View shown(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 120);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether a row's background is the grey of a selected row. */
    public static boolean grey(View view) {
        return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == Color.argb(70, 185, 185, 185);
    }
}
