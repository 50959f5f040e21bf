/*
 * Small replacement for the emoji library's EmojiconTextView (hani.momanii.supernova_emoji_library),
 * which no registry here serves: a TextView that shows each emoji of its text as the drawable whose
 * id app.emoji.ids.EmojiResourceIds holds, sized to the text. Only what the app uses.
 */
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import app.emoji.ids.EmojiResourceIds;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EmojiconTextView extends TextView {
    // Joined families, the longest names, run to eight code points.
    private static final int LONGEST = 8;
    private static Map<String, Integer> ids;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names without the variation selector FE0F and the keycap mark 20E3: in a text both may
     * follow an emoji or stand inside a sequence, and the span covers them.
     */
    private static synchronized Map<String, Integer> ids() {
        if (ids == null) {
            ids = new HashMap<>();
            for (Field field : EmojiResourceIds.class.getFields()) {
                if (!field.getName().startsWith("emoji_")) continue;
                try {
                    ids.put(field.getName().replaceAll("_fe0f|_20e3", ""), field.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ids;
    }

    private static boolean isMark(int codePoint) {
        return codePoint == 0xFE0F || codePoint == 0x20E3;
    }

    /**
     * The longest name matching from each position wins. '#', '*' and the digits count only as
     * keycaps, followed by 20E3.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) text = "";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int size = Math.round(getTextSize());
        int start = 0;
        while (start < text.length()) {
            int matchEnd = start;
            int id = 0;
            StringBuilder name = new StringBuilder("emoji");
            int end = start;
            for (int count = 0; count < LONGEST && end < text.length(); ) {
                int codePoint = Character.codePointAt(text, end);
                end += Character.charCount(codePoint);
                if (isMark(codePoint)) continue;
                name.append(String.format(Locale.US, "_%04x", codePoint));
                count++;
                Integer found = ids().get(name.toString());
                if (found != null) {
                    matchEnd = end;
                    id = found;
                }
            }
            while (matchEnd > start && matchEnd < text.length() && isMark(text.charAt(matchEnd))) matchEnd++;
            if (matchEnd > start && text.charAt(start) < 0x80 && text.subSequence(start, matchEnd).toString().indexOf('\u20E3') < 0) {
                matchEnd = start;
            }
            if (matchEnd > start) {
                Drawable drawable = getContext().getDrawable(id);
                drawable.setBounds(0, 0, size, size);
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = matchEnd;
            } else {
                start += Character.charCount(Character.codePointAt(text, start));
            }
        }
        super.setText(builder, BufferType.SPANNABLE);
    }
}
