/*
 * Adds spacing to a RecyclerView grid laid out in a fixed number of columns, computing each item's
 * offsets from its adapter position alone: the column comes from the position modulo the span
 * count, and every row after the first gets the vertical space above it.
 */
package ly.warp.sdk.views;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given spaces between the columns and between the rows of a grid, sharing each column
 * gap between the two items beside it so that all columns keep the same width.
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mHorizontalSpace;
    private final int mVerticalSpace;

    public GridSpaceItemDecoration(int spanCount, int horizontalSpace, int verticalSpace) {
        mSpanCount = spanCount;
        mHorizontalSpace = horizontalSpace;
        mVerticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // A view on its way out, such as one being removed, has no adapter position, so it keeps
        // whatever offsets it already has.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final int column = position % mSpanCount;
        // Each item gets left + right = space - space/span. With span 2 and space 10, column 0
        // gets left 0 and right 5, column 1 gets left 5 and right 0, giving a gap of 10 and equal
        // widths; with span 3 and space 12 the pairs are 0/8, 4/4 and 8/0.
        outRect.left = column * mHorizontalSpace / mSpanCount;
        outRect.right = mHorizontalSpace - (column + 1) * mHorizontalSpace / mSpanCount;
        // Positions below the span count fill the first row, so that row keeps no space above it.
        if (position >= mSpanCount) {
            outRect.top = mVerticalSpace;
        }
    }
}
