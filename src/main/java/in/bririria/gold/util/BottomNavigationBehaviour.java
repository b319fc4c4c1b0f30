/*
 * A CoordinatorLayout behavior that slides the bottom navigation view off screen when content
 * scrolls down and back when it scrolls up. onStartNestedScroll accepts vertical nested scrolls.
 * onNestedPreScroll then animates translationY from the sign of dy without consuming any of the
 * scroll.
 */
package in.bririria.gold.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import in.bririria.gold.util.customviews.BottomNavigationView;

class BottomNavigationBehaviour extends CoordinatorLayout.Behavior<BottomNavigationView> {

    /**
     * This two-argument constructor lets the behavior be created from layout attributes.
     */
    public BottomNavigationBehaviour(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BottomNavigationBehaviour() {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Any FrameLayout sibling counts as a dependency.
        return dependency instanceof FrameLayout;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View directTargetChild, @NonNull View target,
                                       int nestedScrollAxes) {
        // Because this is an equality test, a scroll reporting both axes is refused; only purely
        // vertical scrolls are followed.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        // A dy of 0 changes nothing. consumed stays untouched, so the content still scrolls the
        // full distance.
        if (dy < 0) {
            showBottomNavigationView(child);
        } else if (dy > 0) {
            hideBottomNavigationView(child);
        }
    }

    private void hideBottomNavigationView(BottomNavigationView view) {
        view.animate().translationY(view.getHeight());
    }

    private void showBottomNavigationView(BottomNavigationView view) {
        view.animate().translationY(0);
    }
}
