// Stand-in for the expandable-layout library's ExpandableLayoutListener
// (com.github.aakira.expandablelayout): the callbacks ExpandableLinearLayout makes around each
// animated expand/collapse. Small local replacement.
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {
    void onAnimationStart();

    void onAnimationEnd();

    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
