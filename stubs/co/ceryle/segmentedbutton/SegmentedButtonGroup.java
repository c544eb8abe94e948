/*
 * Stand-in for co.ceryle.segmentedbutton.SegmentedButtonGroup, which no registry here serves: a
 * row of segments (its child views). A tap selects that segment and tells the listener its
 * position; the selected segment has its own background colour.
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    /**
     * Fixed colours in this stub, unlike the library, which takes its selector and background
     * colours from layout attributes.
     */
    private static final int COLOR_SELECTED = Color.parseColor("#451F0C");
    private static final int COLOR_NORMAL = Color.parseColor("#E0E0E0");

    private int position;
    private OnClickedButtonListener onClickedButtonListener;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int segment = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition(segment, true);
                    if (onClickedButtonListener != null) {
                        onClickedButtonListener.onClickedButton(segment);
                    }
                }
            });
        }
        setPosition(position, false);
    }

    /**
     * The animate flag is ignored here, unlike the library, which can slide its selector to the
     * new segment.
     */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
            child.setBackgroundColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
            if (child instanceof android.widget.TextView) {
                ((android.widget.TextView) child).setTextColor(i == position ? Color.WHITE : Color.BLACK);
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setOnClickedButtonListener(OnClickedButtonListener onClickedButtonListener) {
        this.onClickedButtonListener = onClickedButtonListener;
    }
}
