// Stand-in for the expandable-layout library's ExpandableLayout interface
// (com.github.aakira.expandablelayout). Small local replacement.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;

public interface ExpandableLayout {
    int DEFAULT_DURATION = 300;

    void toggle();

    void expand();

    void collapse();

    void setExpanded(boolean expanded);

    boolean isExpanded();

    void setDuration(int duration);

    void setInterpolator(TimeInterpolator interpolator);

    void setListener(ExpandableLayoutListener listener);
}
