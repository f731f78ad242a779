// Stand-in for the wheel module ArrayWheelAdapter: shows each item's toString().
package widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final List<T> items;

    public ArrayWheelAdapter(Context context, List<T> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index out of range throws here, while the library returns null.
        T item = items.get(index);
        return item == null ? "" : item.toString();
    }
}
