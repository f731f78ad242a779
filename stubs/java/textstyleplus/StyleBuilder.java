// Stand-in for the TextStylePlus module StyleBuilder: joins TextStyleItems into one styled, clickable text.
package textstyleplus;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StyleBuilder {

    private final List<TextStyleItem> items = new ArrayList<TextStyleItem>();

    public StyleBuilder addStyleItem(TextStyleItem item) {
        items.add(item);
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (final TextStyleItem item : items) {
            int start = sb.length();
            sb.append(item.text);
            int end = sb.length();
            if (item.textColor != null) {
                sb.setSpan(new ForegroundColorSpan(item.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (item.clickListener != null) {
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        item.clickListener.onClick(item.text);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // 保留颜色，不加下划线
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    public void show(TextView textView) {
        textView.setText(build());
        for (TextStyleItem item : items) {
            if (item.clickListener != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setHighlightColor(Color.TRANSPARENT);
                break;
            }
        }
    }
}
