// Stand-in for the TextStylePlus module TextStyleItem: a piece of text with an optional colour and click listener.
package textstyleplus;

public class TextStyleItem {

    public interface OnClickListener {
        void onClick(String text);
    }

    final String text;
    Integer textColor;
    OnClickListener clickListener;

    public TextStyleItem(String text) {
        this.text = text == null ? "" : text;
    }

    public TextStyleItem setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public TextStyleItem setClickListener(OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
