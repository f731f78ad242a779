// Stand-in for the wheel module (android-wheel) OnWheelChangedListener: current item of a WheelView changed.
package widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
