// Stand-in for the wheel module BirthdayAdapter: a list of strings that can be replaced (days of a month).
package widget.adapters;

import android.content.Context;

import java.util.ArrayList;

public class BirthdayAdapter extends AbstractWheelTextAdapter {

    private ArrayList<String> data;

    public BirthdayAdapter(Context context, ArrayList<String> data) {
        super(context);
        this.data = data;
    }

    public void setdata(ArrayList<String> data) {
        this.data = data;
        notifyDataChangedEvent();
    }

    @Override
    public int getItemsCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        return data.get(index);
    }
}
