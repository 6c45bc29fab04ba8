/*
 * Draws a grid of white 3-pixel lines over its area, spaced from the real display size rather than
 * from the view's own size. The column count comes from the gridColumns attribute in the res-auto
 * namespace, with 16 as the default. The row count is derived from the column width, so cells come
 * out only as square as integer division allows.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class GridOverlayView extends LinearLayout {

    public final int screenWidth;
    public final int screenHeight;
    public final int gridColumns;
    public final int gridRows;
    public final Paint gridPaint;

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing this flag is what lets the grid lines render
        // at all.
        this.setWillNotDraw(false);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Point size = new Point();
        if (windowManager != null) {
            // getRealSize includes the system bar areas, so the spacing follows the full physical
            // display.
            windowManager.getDefaultDisplay().getRealSize(size);
        }

        this.screenWidth = size.x;
        this.screenHeight = size.y;

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(3);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.argb(255, 255, 255, 255));

        int tmpColumns;
        int tmpRows;
        if (attrs != null) {
            tmpColumns = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "gridColumns", 16);
            // Example: on a 2400x1080 display with 16 columns, the cell width is 150 and rows =
            // 1080 / 150 = 7. That gives a cell height of 1080 / 7 = 154, so the cells are only
            // roughly square.
            tmpRows = screenHeight / (screenWidth / tmpColumns);
        } else {
            // Default values
            tmpColumns = 16;
            tmpRows = screenHeight / (screenWidth / tmpColumns);
        }
        gridColumns = tmpColumns;
        gridRows = tmpRows;
    }

    public int getGridCellHeight() {
        return screenHeight / gridRows;
    }

    public int getGridCellWidth() {
        return screenWidth / gridColumns;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cellWidth = getGridCellWidth();
        int cellHeight = getGridCellHeight();
        // Both loops start at 1 and stop before the count, so only interior lines are drawn and
        // none lie on the outer edges. Each line still spans the view's own width or height.
        for (int column = 1; column < gridColumns; column++) {
            canvas.drawLine(column * cellWidth, 0, column * cellWidth, getHeight(), gridPaint);
        }
        for (int row = 1; row < gridRows; row++) {
            canvas.drawLine(0, row * cellHeight, getWidth(), row * cellHeight, gridPaint);
        }
    }
}
